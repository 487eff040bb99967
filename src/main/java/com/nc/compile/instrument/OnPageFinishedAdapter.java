package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * At onPageFinished entry, reports the WebView and the URL to WebViewInfo.
 */
final class OnPageFinishedAdapter extends AdviceAdapter {
    protected OnPageFinishedAdapter(WebViewClientVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
        // Slot 1 holds the WebView and slot 2 the URL.
        this.mv.visitVarInsn(ALOAD, 1);
        this.mv.visitVarInsn(ALOAD, 2);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/WebViewInfo", "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V", false);
    }
}
