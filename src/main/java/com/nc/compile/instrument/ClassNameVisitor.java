package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import org.objectweb.asm.ClassVisitor;

/**
 * Stores the class and superclass internal names in the shared context for later visitors, and
 * passes everything through unchanged.
 */
public final class ClassNameVisitor extends ClassVisitor {
    private final ClassContext context;

    public ClassNameVisitor(ClassVisitor cv, ClassContext clsContext) {
        super(327680, cv);
        this.context = clsContext;
    }

    @Override
    public final void visit(int i, int i2, String str, String str2, String str3, String[] strArr) {
        this.context.setClassName(str);
        this.context.setSuperClassName(str3);
        super.visit(i, i2, str, str2, str3, strArr);
    }
}
