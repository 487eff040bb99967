/*
 * Wraps an activity's own onResume. It reports resumeActivity on entry and, when the owning
 * visitor's interactEnabled flag is set, endResumeTrace before each normal return. Both calls use
 * the runtime class name taken from this.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * A declared onResume reports resumeActivity(name, name) at entry, before its body runs, and
 * endResumeTrace at each return when interaction tracing is on, as the generated override does.
 */
final class OnResumeAdapter extends AdviceAdapter {
    /**
     * Read only in onMethodExit, which decides whether the closing call is generated.
     */
    private ActivityLifecycleVisitor classVisitor;

    protected OnResumeAdapter(ActivityLifecycleVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
        this.classVisitor = visitor;
    }

    @Override
    protected final void onMethodEnter() {
        // resumeActivity takes two Strings, so the same name is computed twice. For
        // app.MainActivity both arguments are "app.MainActivity".
        this.mv.visitVarInsn(ALOAD, 0);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        this.mv.visitVarInsn(ALOAD, 0);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "resumeActivity", "(Ljava/lang/String;Ljava/lang/String;)V", false);
    }

    /**
     * Runs before each return; a throw adds nothing.
     */
    @Override
    protected final void onMethodExit(int opcode) {
        // The flag is checked while the code is being generated, so a class rewritten with it off
        // has no closing call at all. A method that only throws gets nothing.
        if (opcode != ATHROW && this.classVisitor.interactEnabled) {
            this.mv.visitVarInsn(ALOAD, 0);
            this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endResumeTrace", "(Ljava/lang/String;)V", false);
        }
    }
}
