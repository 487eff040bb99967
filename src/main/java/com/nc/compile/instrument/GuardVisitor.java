package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

/**
 * Guards the writer behind it: passes every event on unchanged, but drops a method whose name and
 * descriptor it has already passed on, so a rewritten class never holds a duplicate method.
 */
public final class GuardVisitor extends ClassVisitor {
    private final ClassContext context;
    private final Logger logger;
    private final HashSet methods = new HashSet();

    public GuardVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger) {
        super(327680, cv);
        this.context = clsContext;
        this.logger = logger;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        if (this.methods.add(name + descriptor)) {
            // The next visitor's own MethodVisitor, so an unchanged method is still copied as it was.
            return this.cv.visitMethod(access, name, descriptor, signature, exceptions);
        }
        this.logger.error("[" + this.context.getClassName() + "] duplicate method dropped: " + name + descriptor);
        // Not null: ActivityLifecycleVisitor writes generated code into what it gets back.
        return new MethodVisitor(327680) {
        };
    }
}
