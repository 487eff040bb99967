/*
 * Inserts an ActivityInfo.stopActivity call at the start of a declared onStop body, so it runs
 * before that method's own super.onStop call, unlike the generated onStop, which calls super
 * first.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

final class StopAdapter extends AdviceAdapter {
    protected StopAdapter(ActivityLifecycleVisitor activityLifecycleVisitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/nc/agent/android/harvest/ActivityInfo", "stopActivity", "()V", false);
    }

    /**
     * Inserts nothing before returns or throws.
     */
    @Override
    protected final void onMethodExit(int opcode) {
    }
}
