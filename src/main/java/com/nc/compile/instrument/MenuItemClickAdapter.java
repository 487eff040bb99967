/*
 * Inserts, at the start of an onMenuItemClick body, a call to
 * CrashTrail.getInstance().onMenuItemClickEnter(item, this), which passes the menu item argument
 * and the listener instance.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

final class MenuItemClickAdapter extends AdviceAdapter {
    protected MenuItemClickAdapter(ListenerClassVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
        // The instance returned by getInstance stays on the stack as the receiver for the
        // INVOKEVIRTUAL below.
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/nc/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/nc/agent/android/harvest/crash/CrashTrail;", false);
        // Slot 1 is the first argument of an instance method, and it must be pushed before this to
        // match (Object,Object).
        this.mv.visitVarInsn(ALOAD, 1);
        this.mv.visitVarInsn(ALOAD, 0);
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/nc/agent/android/harvest/crash/CrashTrail", "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
    }
}
