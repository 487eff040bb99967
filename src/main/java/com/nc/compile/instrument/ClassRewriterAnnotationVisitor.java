package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.ClassWriteDispatcher;
import com.nc.compile.MyPremain;
import com.nc.compile.util.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Strips earlier marker annotations and writes a new ClassRewriter annotation that records the
 * version and the enabled feature flags.
 */
public final class ClassRewriterAnnotationVisitor extends ClassVisitor {
    private ClassContext context;

    public ClassRewriterAnnotationVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger) {
        super(327680, cv);
        getClass().getSimpleName();
        this.context = clsContext;
    }

    @Override
    public final void visit(int i, int i2, String str, String str2, String str3, String[] strArr) {
        super.visit(i, i2, str, str2, str3, strArr);
    }

    /**
     * Drops existing rewriter/instrumented markers so they are not duplicated.
     */
    @Override
    public final AnnotationVisitor visitAnnotation(String str, boolean z) {
        if (this.cv == null) {
            return null;
        }
        // Returning null drops the annotation from the output, so at most the new one remains.
        if ("Lcom/nc/agent/android/instrumentation/ClassRewriter;".equals(str) || "Lcom/nc/agent/android/instrumentation/Instrumented;".equals(str)) {
            return null;
        }
        return this.cv.visitAnnotation(str, z);
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        // The annotation is runtime-visible (true). The flag values are the ones in effect when
        // this class finishes.
        AnnotationVisitor visitAnnotation = this.cv.visitAnnotation("Lcom/nc/agent/android/instrumentation/ClassRewriter;", true);
        visitAnnotation.visit("version", MyPremain.getVersion());
        visitAnnotation.visit("interact", ClassWriteDispatcher.commonVisitorEnabled);
        visitAnnotation.visit("crash", ClassWriteDispatcher.manualInstrumentationEnabled);
        visitAnnotation.visit("webview", ClassWriteDispatcher.webViewClientHookEnabled);
        visitAnnotation.visitEnd();
        this.context.onVisitEnd();
    }

    @Override
    public final MethodVisitor visitMethod(int i, String str, String str2, String str3, String[] strArr) {
        return this.cv.visitMethod(i, str, str2, str3, strArr);
    }
}
