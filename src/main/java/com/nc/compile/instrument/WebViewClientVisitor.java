/*
 * Instruments WebViewClient subclasses. Each method is first obtained from the next visitor. An
 * exact match for onPageStarted or onPageFinished is then wrapped in its adapter, and every other
 * method passes through unchanged. At the end the shared context is marked as modified.
 */
package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps the page start and finish callbacks of a WebViewClient subclass in adapters that report
 * them to WebViewInfo.
 */
public final class WebViewClientVisitor extends ClassVisitor {
    private ClassContext context;

    public WebViewClientVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger) {
        super(327680, cv);
        this.context = clsContext;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Asking the next visitor first lets it drop the method by returning null, in which case
        // nothing is wrapped.
        MethodVisitor methodVisitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
        // native methods have no body to instrument
        if (methodVisitor == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return methodVisitor;
        }
        // Both name and full descriptor must match, so an overload with other parameters is copied
        // as it was.
        if (name.equals("onPageStarted") && descriptor.equals("(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V")) {
            return new OnPageStartedAdapter(this, methodVisitor, access, name, descriptor);
        } else if (name.equals("onPageFinished") && descriptor.equals("(Landroid/webkit/WebView;Ljava/lang/String;)V")) {
            return new OnPageFinishedAdapter(this, methodVisitor, access, name, descriptor);
        }
        return methodVisitor;
    }

    @Override
    public final void visitEnd() {
        // This marks the class for every class passed through here, even one declaring neither
        // callback.
        this.context.onVisitEnd();
        super.visitEnd();
    }
}
