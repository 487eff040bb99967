package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps listener callbacks with breadcrumb adapters and tracks which class name each breadcrumb
 * should report.
 */
public final class ListenerClassVisitor extends ClassVisitor {
    private ClassContext context;
    String className;
    String outerClassName;
    String innerClassName;

    public ListenerClassVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger) {
        super(327680, cv);
        this.context = clsContext;
    }

    @Override
    public final void visit(int i, int i2, String str, String str2, String str3, String[] strArr) {
        this.className = str;
        super.visit(i, i2, str, str2, str3, strArr);
    }

    @Override
    public final void visitOuterClass(String owner, String str2, String str3) {      
        // Only an owner containing a package separator is kept, so owners in the default package
        // are ignored.
        if(owner != null && owner.contains("/")){
        	this.outerClassName = owner;
        }
        super.visitOuterClass(owner, str2, str3);
    }

    @Override
    public final void visitInnerClass(String str, String outerName, String str3, int i) {
    	// An InnerClasses entry whose outer name encloses this class, that is this class's name
    	// starts with it and '$', is remembered.
    	if(outerName != null && this.className.startsWith(outerName + "$")){
    		this.innerClassName = outerName;
    	}
        super.visitInnerClass(str, outerName, str3, i);
    }

    @Override
    public final MethodVisitor visitMethod(int i, String str, String str2, String str3, String[] strArr) {
        MethodVisitor visitMethod = this.cv.visitMethod(i, str, str2, str3, strArr);
        // native methods have no body to instrument
        if (visitMethod == null || (i & Opcodes.ACC_NATIVE) > 0) {
            return visitMethod;
        }
        // Each matched callback trims names first. For example, a listener com/x/Main$1$2 then
        // reports com/x/Main.
        if (str.equals("onPageSelected") && str2.equals("(I)V")) {
        	trimNestedNames();
            return new PageSelectedAdapter(this, visitMethod, i, str, str2);
        } else if (str.equals("onItemClick") && str2.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
        	trimNestedNames();
            return new OnItemClickAdapter(this, visitMethod, i, str, str2);
        } else if (str.equals("onItemSelected") && str2.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
        	trimNestedNames();
            return new OnItemSelectedAdapter(this, visitMethod, i, str, str2);
        } else if (str.equals("onClick") && str2.equals("(Landroid/view/View;)V")) {
        	trimNestedNames();
            return new OnClickAdapter(this, visitMethod, i, str, str2);
        } else if (str.equals("onMenuItemClick") && str2.equals("(Landroid/view/MenuItem;)Z")) {
        	trimNestedNames();
            return new MenuItemClickAdapter(this, visitMethod, i, str, str2);
        }
        return visitMethod;
    }
    
    /**
     * Cuts nested class names down to their top-level class (text before the first '$').
     */
    private void trimNestedNames() {
    	// Keeps the text before the first '$', so com/x/Main$Inner becomes com/x/Main. A name
    	// without '$' is unchanged, so repeated calls change nothing.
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
        this.context.onVisitEnd();
        super.visitEnd();
    }
}
