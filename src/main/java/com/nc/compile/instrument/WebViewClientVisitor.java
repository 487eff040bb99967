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
    public final MethodVisitor visitMethod(int i, String str, String str2, String str3, String[] strArr) {
        MethodVisitor visitMethod = this.cv.visitMethod(i, str, str2, str3, strArr);
        // native methods have no body to instrument
        if (visitMethod == null || (i & Opcodes.ACC_NATIVE) > 0) {
            return visitMethod;
        }
        if (str.equals("onPageStarted") && str2.equals("(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V")) {
            return new OnPageStartedAdapter(this, visitMethod, i, str, str2);
        } else if (str.equals("onPageFinished") && str2.equals("(Landroid/webkit/WebView;Ljava/lang/String;)V")) {
            return new OnPageFinishedAdapter(this, visitMethod, i, str, str2);
        }
        return visitMethod;
    }

    @Override
    public final void visitEnd() {
        this.context.onVisitEnd();
        super.visitEnd();
    }
}
