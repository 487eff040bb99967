package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * A declared onCreate reports startTraceActivity at entry, before its body runs, and
 * endTraceActivity at each return, as the generated override does around super.
 */
class OnCreateAdapter extends AdviceAdapter {
    protected OnCreateAdapter(ActivityLifecycleVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
        this.mv.visitVarInsn(ALOAD, 0);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "startTraceActivity", "(Ljava/lang/String;)V", false);
    }

    /**
     * Runs before each return; a throw adds nothing.
     */
    @Override
    protected final void onMethodExit(int opcode) {
        if (opcode != ATHROW) {
            this.mv.visitVarInsn(ALOAD, 0);
            this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endTraceActivity", "(Ljava/lang/String;)V", false);
        }
    }
}
