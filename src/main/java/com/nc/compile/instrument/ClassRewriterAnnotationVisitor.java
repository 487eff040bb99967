/*
 * Marks each class it passes with a ClassRewriter annotation that records the agent version and
 * the three ClassWriteDispatcher switches. visitAnnotation filters out any ClassRewriter or
 * Instrumented annotation already on the class, and visitEnd writes the fresh ClassRewriter
 * annotation and then calls context.onVisitEnd. The class header and methods pass through
 * unchanged.
 */
package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.ClassWriteDispatcher;
import com.nc.compile.MyPremain;
import com.nc.compile.util.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public final class ClassRewriterAnnotationVisitor extends ClassVisitor {
    private ClassContext context;

    public ClassRewriterAnnotationVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger) {
        super(327680, cv);
        this.context = clsContext;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
    }

    /**
     * Drops existing rewriter/instrumented markers so they are not duplicated.
     */
    @Override
    public final AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        // With no downstream visitor there is nowhere to write the annotation, so returning null
        // makes ASM skip its values.
        if (this.cv == null) {
            return null;
        }
        if ("Lcom/nc/agent/android/instrumentation/ClassRewriter;".equals(descriptor) || "Lcom/nc/agent/android/instrumentation/Instrumented;".equals(descriptor)) {
            return null;
        }
        return this.cv.visitAnnotation(descriptor, visible);
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        // Passing visible=true requests a runtime-visible annotation, which reflection can read.
        AnnotationVisitor annotationVisitor = this.cv.visitAnnotation("Lcom/nc/agent/android/instrumentation/ClassRewriter;", true);
        // The version comes from MyPremain.getVersion. The three booleans are read when the class
        // ends, not when this visitor is built.
        annotationVisitor.visit("version", MyPremain.getVersion());
        annotationVisitor.visit("interact", ClassWriteDispatcher.commonVisitorEnabled);
        annotationVisitor.visit("crash", ClassWriteDispatcher.manualInstrumentationEnabled);
        annotationVisitor.visit("webview", ClassWriteDispatcher.webViewClientHookEnabled);
        annotationVisitor.visitEnd();
        this.context.onVisitEnd();
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        return this.cv.visitMethod(access, name, descriptor, signature, exceptions);
    }
}
