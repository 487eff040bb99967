/*
 * Inserts a no-argument ActivityInfo.onReStartTrace call at the start of a declared onRestart
 * body, ahead of its own code, including any super.onRestart call.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

final class RestartAdapter extends AdviceAdapter {
    protected RestartAdapter(ActivityLifecycleVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
    	this.mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/nc/agent/android/harvest/ActivityInfo", "onReStartTrace", "()V", false);
    }
}
