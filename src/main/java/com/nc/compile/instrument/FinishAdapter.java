/*
 * Injects a call to ActivityInfo.finishActivity at the start of an activity's own finish method,
 * passing its runtime class name.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * A declared finish reports finishActivity at entry, before its body runs.
 */
final class FinishAdapter extends AdviceAdapter {
    protected FinishAdapter(ActivityLifecycleVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
        // This is slot 0, and getClass reads the runtime type, so a subclass such as
        // app.DetailActivity reports its own name. The static call consumes that String, leaving
        // the stack as the original body expects.
        this.mv.visitVarInsn(ALOAD, 0);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "finishActivity", "(Ljava/lang/String;)V", false);
    }
}
