/*
 * Inserts, at the start of an onPageSelected(int) body, a call to
 * CrashTrail.getInstance().onPageSelectedEnter(position, this).
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

final class PageSelectedAdapter extends AdviceAdapter {
    protected PageSelectedAdapter(ListenerClassVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/nc/agent/android/harvest/crash/CrashTrail;", false);
        // ILOAD reads slot 1 as the int page index. The listener instance is pushed second to
        // match the (I,Object) descriptor.
        this.mv.visitVarInsn(ILOAD, 1);
        this.mv.visitVarInsn(ALOAD, 0);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/nc/agent/android/harvest/crash/CrashTrail", "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
    }
}
