/*
 * Inserts, at the start of an onClick body, a call to
 * CrashTrail.getInstance().onClickEventEnter(view, label). The label is a class literal naming the
 * listener's enclosing class as worked out by ListenerClassVisitor.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

final class OnClickAdapter extends AdviceAdapter {
    private ListenerClassVisitor listenerVisitor;

    protected OnClickAdapter(ListenerClassVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
        this.listenerVisitor = visitor;
    }

    @Override
    protected final void onMethodEnter() {
    	this.mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/nc/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/nc/agent/android/harvest/crash/CrashTrail;", false);
        this.mv.visitVarInsn(ALOAD, 1);
        // The label falls back in order: the EnclosingMethod owner, then the InnerClasses outer
        // name, then the listener class itself. For example, an anonymous a/Main$1 declared inside
        // a/Main pushes a/Main.class.
        if(this.listenerVisitor.outerClassName != null){
        	// Type.getType on an L...; descriptor makes LDC push a Class constant, not a string.
        	this.mv.visitLdcInsn(Type.getType("L" + this.listenerVisitor.outerClassName + ";"));
        }else if(this.listenerVisitor.innerClassName != null){
        	this.mv.visitLdcInsn(Type.getType("L" + this.listenerVisitor.innerClassName + ";"));
        }else{
        	this.mv.visitLdcInsn(Type.getType("L" + this.listenerVisitor.className + ";"));
        }
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/nc/agent/android/harvest/crash/CrashTrail", "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
    }
}
