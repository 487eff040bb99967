/*
 * Inserts, at the start of an onItemClick body, a call to
 * CrashTrail.getInstance().onItemClickEnter(view, position, label). The label is a class literal
 * picked the same way as for onClick.
 */
package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

final class OnItemClickAdapter extends AdviceAdapter {
    private ListenerClassVisitor listenerVisitor;

    protected OnItemClickAdapter(ListenerClassVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(327680, methodVisitor, access, name, descriptor);
        this.listenerVisitor = visitor;
    }

    @Override
    protected final void onMethodEnter() {
    	this.mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/nc/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/nc/agent/android/harvest/crash/CrashTrail;", false);
        // Slot 2 is the clicked View and slot 3 the int position. Slot 1 (the AdapterView) and the
        // trailing long id are not passed.
        this.mv.visitVarInsn(ALOAD, 2);
        this.mv.visitVarInsn(ILOAD, 3);
        // The order is the enclosing class, then the InnerClasses outer name, then the listener's
        // own name.
        if(this.listenerVisitor.outerClassName != null){
        	this.mv.visitLdcInsn(Type.getType("L" + this.listenerVisitor.outerClassName + ";"));
        }else if(this.listenerVisitor.innerClassName != null){
        	this.mv.visitLdcInsn(Type.getType("L" + this.listenerVisitor.innerClassName + ";"));
        }else{
        	this.mv.visitLdcInsn(Type.getType("L" + this.listenerVisitor.className + ";"));
        }
        this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/nc/agent/android/harvest/crash/CrashTrail", "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
    }
}
