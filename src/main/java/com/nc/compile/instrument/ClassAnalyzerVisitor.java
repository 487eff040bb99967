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
    public final void visit(int i, int i2, String str, String str2, String str3, String[] strArr) {
        this.context.setClassName(str);
        this.context.setSuperClassName(str3);
        this.context.setInterfaces(strArr);
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String str, boolean z) {
        this.context.addAnnotation(str);
        return null;
    }
}
