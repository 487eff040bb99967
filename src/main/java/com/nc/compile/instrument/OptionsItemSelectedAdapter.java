/*
 * Inserts, at the start of an activity's onOptionsItemSelected, a call to
 * CrashTrail.getInstance().onOptionsItemSelectedEnter(item, cls), where cls is the class literal
 * of the class being rewritten.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

final class OptionsItemSelectedAdapter extends AdviceAdapter {
    private ActivityLifecycleVisitor classVisitor;

    protected OptionsItemSelectedAdapter(ActivityLifecycleVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
        this.classVisitor = visitor;
    }

    @Override
    protected final void onMethodEnter() {
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/nc/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/nc/agent/android/harvest/crash/CrashTrail;", false);
        this.mv.visitVarInsn(ALOAD, 1);
        // Unlike the listener hooks, this uses ActivityLifecycleVisitor's className alone, with no
        // enclosing-class lookup.
        this.mv.visitLdcInsn(Type.getType("L" + this.classVisitor.className + ";"));
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/nc/agent/android/harvest/crash/CrashTrail", "onOptionsItemSelectedEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
    }
}
