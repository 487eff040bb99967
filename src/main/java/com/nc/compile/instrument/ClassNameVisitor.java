/*
 * Copies the class's internal name and superclass name into the shared ClassContext when the
 * header arrives, then passes the header on unchanged so other code can read both from the
 * context.
 */
package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import org.objectweb.asm.ClassVisitor;

public final class ClassNameVisitor extends ClassVisitor {
    private final ClassContext context;

    public ClassNameVisitor(ClassVisitor cv, ClassContext clsContext) {
        super(327680, cv);
        this.context = clsContext;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.context.setClassName(name);
        this.context.setSuperClassName(superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }
}
