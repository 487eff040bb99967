/*
 * Inserts a CrashTrail report at the start of common Android listener callbacks. visit records the
 * class name, and visitOuterClass and visitInnerClass pick up an enclosing class from the nesting
 * attributes. visitMethod, on a match with the exact descriptor, trims those names to the
 * top-level class and returns the matching adapter, which later reads the package-private name
 * fields. ASM reports outer- and inner-class attributes before any method, so the names are
 * settled by the time an adapter runs.
 */
package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class ListenerClassVisitor extends ClassVisitor {
    private ClassContext context;
    /**
     * Internal name from visit; the adapters fall back to it when no enclosing class is known.
     */
    String className;
    /**
     * Owner from the EnclosingMethod attribute, which local and anonymous classes carry. The
     * adapters prefer it over innerClassName.
     */
    String outerClassName;
    String innerClassName;

    public ListenerClassVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger) {
        super(327680, cv);
        this.context = clsContext;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final void visitOuterClass(String owner, String name, String descriptor) {      
        // Only owners containing '/' are kept, so an enclosing class in the default package is
        // ignored.
        if(owner != null && owner.contains("/")){
        	this.outerClassName = owner;
        }
        super.visitOuterClass(owner, name, descriptor);
    }

    @Override
    public final void visitInnerClass(String name, String outerName, String innerName, int access) {
    	// An InnerClasses entry whose outer name encloses this class, that is this class's name
    	// starts with it and '$', is remembered.
    	if(outerName != null && this.className.startsWith(outerName + "$")){
    		// For className a/Main$Inner$1, both a/Main and a/Main$Inner match, and the last
    		// matching entry wins; trimNestedNames later reduces a/Main$Inner to a/Main.
    		this.innerClassName = outerName;
    	}
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
        // native methods have no body to instrument
        if (methodVisitor == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return methodVisitor;
        }
        // Only the name and descriptor are compared, not the class's interfaces, so any method
        // with one of these signatures is hooked.
        if (name.equals("onPageSelected") && descriptor.equals("(I)V")) {
        	// Trimming happens before the adapter is built, and the adapter reads the fields only
        	// when the method body starts.
        	trimNestedNames();
            return new PageSelectedAdapter(this, methodVisitor, access, name, descriptor);
        } else if (name.equals("onItemClick") && descriptor.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
        	trimNestedNames();
            return new OnItemClickAdapter(this, methodVisitor, access, name, descriptor);
        } else if (name.equals("onItemSelected") && descriptor.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
        	trimNestedNames();
            return new OnItemSelectedAdapter(this, methodVisitor, access, name, descriptor);
        } else if (name.equals("onClick") && descriptor.equals("(Landroid/view/View;)V")) {
        	trimNestedNames();
            return new OnClickAdapter(this, methodVisitor, access, name, descriptor);
        } else if (name.equals("onMenuItemClick") && descriptor.equals("(Landroid/view/MenuItem;)Z")) {
        	trimNestedNames();
            return new MenuItemClickAdapter(this, methodVisitor, access, name, descriptor);
        }
        return methodVisitor;
    }
    
    /**
     * Cuts nested class names down to their top-level class (text before the first '$').
     */
    private void trimNestedNames() {
    	// Example: a/Main$Inner becomes a/Main. The trimmed value is stored back, so later calls
    	// find no '$' and leave it alone.
    	if(this.outerClassName != null && this.outerClassName.contains("$")){
    		int start = this.outerClassName.indexOf("$");
    		this.outerClassName = this.outerClassName.substring(0, start);
    	}
    	if(this.innerClassName != null && this.innerClassName.contains("$")){
    		int start = this.innerClassName.indexOf("$");
    		this.innerClassName = this.innerClassName.substring(0, start);
    	}
    }

    @Override
    public final void visitEnd() {
        // The context is notified before the end event goes down the chain.
        this.context.onVisitEnd();
        super.visitEnd();
    }
}
