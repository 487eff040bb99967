package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.util.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;

/**
 * The analysis pass: stores the class name, superclass, interfaces and class annotation
 * descriptors in the context, and writes nothing.
 */
public final class ClassAnalyzerVisitor extends ClassVisitor {
    private final ClassContext context;

    public ClassAnalyzerVisitor(ClassContext clsContext, Logger logger) {
        super(327680);
        this.context = clsContext;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.context.setClassName(name);
        this.context.setSuperClassName(superName);
        this.context.setInterfaces(interfaces);
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        this.context.addAnnotation(descriptor);
        return null;
    }
}
