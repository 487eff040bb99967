/*
 * Rewrites an Android activity or fragment class with ASM so its lifecycle callbacks report to the
 * agent's ActivityInfo class. visit records the class and superclass names. visitMethod wraps each
 * declared lifecycle method that has the expected descriptor in an adapter and sets a matching
 * has-flag. visitEnd then, when shouldInstrument is set, writes forwarding overrides for the
 * callbacks the class did not declare. visit must run before the other two, because the finish and
 * onCreateView choices and every generated super call read superName. Two switches read from
 * ClassWriteDispatcher at construction gate several hooks, and both branches of visitEnd call
 * context.onVisitEnd before passing the end event on.
 */
package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.ClassWriteDispatcher;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements Opcodes so constants such as ALOAD, INVOKESPECIAL and ACC_PUBLIC can be used
 * unqualified.
 */
public final class ActivityLifecycleVisitor extends ClassVisitor implements Opcodes {

    /**
     * Copied once from ClassWriteDispatcher.manualInstrumentationEnabled. When it is false,
     * onOptionsItemSelected passes through unwrapped.
     */
    private final boolean crashEnabled;
    /**
     * Copied once from ClassWriteDispatcher.commonVisitorEnabled. It gates the onCreate,
     * onCreateView and onStart hooks in both visitMethod and visitEnd, and the endResumeTrace call
     * in a generated onResume.
     */
    final boolean interactEnabled;
    private ClassContext context;
    /**
     * Internal slash-separated name set in visit. OptionsItemSelectedAdapter reads it to push the
     * class literal.
     */
    String className;
	/**
	 * Owner of every generated INVOKESPECIAL super call and the key for the fragment checks. It is
	 * null until visit runs.
	 */
	private String superName;
    private Logger logger;

    /**
     * Each flag is set in visitMethod when the class declares that method with the exact
     * descriptor. visitEnd generates an override only where the flag is still false, so a declared
     * method is not emitted a second time. The onCreate, onCreateView and onStart flags stay false
     * when interactEnabled is off, and visitEnd skips those methods under the same condition.
     */
    private boolean hasOnCreate = false;
    private boolean hasOnCreateView = false;
    private boolean hasOnPause = false;
    private boolean hasOnStart = false;
    private boolean hasOnResume = false;
    private boolean hasOnRestart = false;
    private boolean hasOnStop = false;
    private boolean hasFinish = false;
    /**
     * When false, visitEnd emits no methods, but visitMethod still wraps the declared ones.
     */
    private boolean shouldInstrument = true;
    /**
     * Internal names compared against the direct superclass only, so a class that extends a
     * subclass of one of these is not treated as a fragment here.
     */
    private ArrayList fragmentSuperclasses = null;

    public ActivityLifecycleVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger, boolean shouldInstrument) {
        super(327680, cv);
        this.crashEnabled = ClassWriteDispatcher.manualInstrumentationEnabled;
        this.interactEnabled = ClassWriteDispatcher.commonVisitorEnabled;
        // Membership decides two opposite things: finish is hooked only for classes whose
        // superclass is not listed, and onCreateView is generated only for classes whose
        // superclass is listed.
        this.fragmentSuperclasses = new ArrayList(Arrays.asList("android/app/Fragment", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment"));
        this.context = clsContext;
        this.logger = logger;
        this.shouldInstrument = shouldInstrument;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.superName = superName;
        this.logger.debug("===>internalName: " + this.className);
        this.logger.debug("===>superName: " + superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // The downstream method visitor is obtained first so that every return path still writes
        // the original bytecode; the adapters only insert calls around it.
        MethodVisitor methodVisitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
        // native methods (ACC_NATIVE) have no body to instrument
        if (methodVisitor != null && (access & ACC_NATIVE) <= 0) {
            // The branches are tried in order, and at most one adapter wraps a method. Both name
            // and descriptor must match exactly, so an overload such as onCreate(Bundle,
            // PersistableBundle) passes through unwrapped.
            if (this.interactEnabled && name.equals("onCreate") && descriptor.equals("(Landroid/os/Bundle;)V")) {
                this.hasOnCreate = true;
                return new OnCreateAdapter(this, methodVisitor, access, name, descriptor);
            } else if (this.interactEnabled && name.equals("onCreateView") && descriptor.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
                this.hasOnCreateView = true;
                return new OnCreateViewAdapter(this, methodVisitor, access, name, descriptor);
            } else if (name.equals("finish") && descriptor.equals("()V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.hasFinish = true;
                return new FinishAdapter(this, methodVisitor, access, name, descriptor);
            } else if (this.interactEnabled && name.equals("onStart") && descriptor.equals("()V")) {
                this.hasOnStart = true;
                return new OnStartAdapter(this, methodVisitor, access, name, descriptor);
            } else if (name.equals("onResume") && descriptor.equals("()V")) {
                this.hasOnResume = true;
                return new OnResumeAdapter(this, methodVisitor, access, name, descriptor);
            } else if (name.equals("onRestart") && descriptor.equals("()V")) {
                this.hasOnRestart = true;
                return new RestartAdapter(this, methodVisitor, access, name, descriptor);
            } else if (name.equals("onPause") && descriptor.equals("()V")) {
                this.hasOnPause = true;
                return new OnPauseAdapter(this, methodVisitor, access, name, descriptor);
            } else if (name.equals("onStop") && descriptor.equals("()V")) {
                this.hasOnStop = true;
                return new StopAdapter(this, methodVisitor, access, name, descriptor);
            } else if (this.crashEnabled && name.equals("onOptionsItemSelected") && descriptor.equals("(Landroid/view/MenuItem;)Z")) {
                return new OptionsItemSelectedAdapter(this, methodVisitor, access, name, descriptor);
            }
        }
        // Unmatched methods, native methods and a null downstream visitor all return the
        // downstream visitor as is.
        return methodVisitor;
    }

    /**
     * Adds traced overrides for every lifecycle method the class did not declare itself.
     */
    @Override
    public final void visitEnd() {
        // With shouldInstrument false, control skips every generated method and reaches the tail,
        // which only notifies the context and ends the class.
        if (this.shouldInstrument) {
            // Generated onCreate calls startTraceActivity(class name), then
            // super.onCreate(bundle), then endTraceActivity(class name). ACC_PUBLIC may widen a
            // protected superclass method; the JVM allows that.
            if (this.interactEnabled && !this.hasOnCreate) {
                MethodVisitor onCreate = this.cv.visitMethod(ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
                onCreate.visitCode();
                onCreate.visitVarInsn(ALOAD, 0);
                // getClass().getName() yields the runtime class, so a further subclass reports its
                // own name rather than this class's name.
                onCreate.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                onCreate.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                onCreate.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "startTraceActivity", "(Ljava/lang/String;)V", false);
                onCreate.visitVarInsn(ALOAD, 0);
                onCreate.visitVarInsn(ALOAD, 1);
                // INVOKESPECIAL on the superclass makes a non-virtual super call. A virtual
                // call here would dispatch back into this override.
                onCreate.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
                onCreate.visitVarInsn(ALOAD, 0);
                onCreate.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                onCreate.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                onCreate.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endTraceActivity", "(Ljava/lang/String;)V", false);
                onCreate.visitInsn(RETURN);
                // Stack depth peaks at 2 (this plus the bundle) at the super call; the two locals
                // are this and the bundle.
                onCreate.visitMaxs(2, 2);
                onCreate.visitEnd();
            }
            // Only fragment subclasses get onCreateView. It forwards all three arguments to super
            // and returns the View with ARETURN; four slots cover this plus three arguments.
            if (this.interactEnabled && !this.hasOnCreateView && this.fragmentSuperclasses.contains(this.superName)) {
                MethodVisitor onCreateView = this.cv.visitMethod(ACC_PUBLIC, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", null, null);
                onCreateView.visitCode();
                onCreateView.visitVarInsn(ALOAD, 0);
                onCreateView.visitVarInsn(ALOAD, 1);
                onCreateView.visitVarInsn(ALOAD, 2);
                onCreateView.visitVarInsn(ALOAD, 3);
                onCreateView.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", false);
                onCreateView.visitInsn(ARETURN);
                onCreateView.visitMaxs(4, 4);
                onCreateView.visitEnd();
            }
            // The generated finish calls super.finish first and then reports finishActivity with
            // the runtime class name.
            if (!(this.hasFinish || this.fragmentSuperclasses.contains(this.superName))) {
                MethodVisitor finish = this.cv.visitMethod(ACC_PUBLIC, "finish", "()V", null, null);
                finish.visitCode();
                finish.visitVarInsn(ALOAD, 0);
                finish.visitMethodInsn(INVOKESPECIAL, this.superName, "finish", "()V", false);
                finish.visitVarInsn(ALOAD, 0);
                finish.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                finish.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                finish.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "finishActivity", "(Ljava/lang/String;)V", false);
                finish.visitInsn(RETURN);
                // One stack slot is enough, because this and the name string are never on the
                // stack at the same time.
                finish.visitMaxs(1, 1);
                finish.visitEnd();
            }
            // The generated onStart places onStartTrace before super.onStart and endStartTrace
            // after it. Both receive getSimpleName, the unqualified name (a.b.Main gives Main),
            // whereas the other hooks use the full getName.
            if (this.interactEnabled && !this.hasOnStart) {
                MethodVisitor onStart = this.cv.visitMethod(ACC_PUBLIC, "onStart", "()V", null, null);
                onStart.visitCode();
                onStart.visitVarInsn(ALOAD, 0);
                onStart.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                onStart.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
                onStart.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "onStartTrace", "(Ljava/lang/String;)V", false);
                onStart.visitVarInsn(ALOAD, 0);
                onStart.visitMethodInsn(INVOKESPECIAL, this.superName, "onStart", "()V", false);
                onStart.visitVarInsn(ALOAD, 0);
                onStart.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                onStart.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
                onStart.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endStartTrace", "(Ljava/lang/String;)V", false);
                onStart.visitInsn(RETURN);
                onStart.visitMaxs(1, 1);
                onStart.visitEnd();
            }
            // The generated onResume is produced even with both switches off. It passes the
            // runtime class name twice to resumeActivity, then calls super.onResume, and appends
            // endResumeTrace only when interactEnabled is true.
            if (!this.hasOnResume) {
                MethodVisitor onResume = this.cv.visitMethod(ACC_PUBLIC, "onResume", "()V", null, null);
                onResume.visitCode();
                onResume.visitVarInsn(ALOAD, 0);
                onResume.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                onResume.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                onResume.visitVarInsn(ALOAD, 0);
                onResume.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                onResume.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                onResume.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "resumeActivity", "(Ljava/lang/String;Ljava/lang/String;)V", false);
                onResume.visitVarInsn(ALOAD, 0);
                onResume.visitMethodInsn(INVOKESPECIAL, this.superName, "onResume", "()V", false);
                if (this.interactEnabled) {
                    onResume.visitVarInsn(ALOAD, 0);
                    onResume.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                    onResume.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                    onResume.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endResumeTrace", "(Ljava/lang/String;)V", false);
                }
                onResume.visitInsn(RETURN);
                // Depth 2 is reached while both name strings are pushed for resumeActivity.
                onResume.visitMaxs(2, 1);
                onResume.visitEnd();
            }
            // The generated onRestart and onStop run super first and call the static ActivityInfo
            // method afterwards with no arguments.
            if (!this.hasOnRestart) {
                MethodVisitor onRestart = this.cv.visitMethod(ACC_PUBLIC, "onRestart", "()V", null, null);
                onRestart.visitCode();
                onRestart.visitVarInsn(ALOAD, 0);
                onRestart.visitMethodInsn(INVOKESPECIAL, this.superName, "onRestart", "()V", false);
                onRestart.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "onReStartTrace", "()V", false);
                onRestart.visitInsn(RETURN);
                onRestart.visitMaxs(1, 1);
                onRestart.visitEnd();
            }
            if (!this.hasOnStop) {
                MethodVisitor onStop = this.cv.visitMethod(ACC_PUBLIC, "onStop", "()V", null, null);
                onStop.visitCode();
                onStop.visitVarInsn(ALOAD, 0);
                onStop.visitMethodInsn(INVOKESPECIAL, this.superName, "onStop", "()V", false);
                onStop.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "stopActivity", "()V", false);
                onStop.visitInsn(RETURN);
                onStop.visitMaxs(1, 1);
                onStop.visitEnd();
            }
            // The generated onPause reports pauseActivity with the runtime class name before
            // calling super.onPause.
            if (!this.hasOnPause) {
                MethodVisitor onPause = this.cv.visitMethod(ACC_PUBLIC, "onPause", "()V", null, null);
                onPause.visitCode();
                onPause.visitVarInsn(ALOAD, 0);
                onPause.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                onPause.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                onPause.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V", false);
                onPause.visitVarInsn(ALOAD, 0);
                onPause.visitMethodInsn(INVOKESPECIAL, this.superName, "onPause", "()V", false);
                onPause.visitInsn(RETURN);
                onPause.visitMaxs(3, 3);
                onPause.visitEnd();
            }
            // The context is notified before the end event travels down the chain, the same as in
            // the uninstrumented path below.
            this.context.onVisitEnd();
            super.visitEnd();
            return;
        }
        this.context.onVisitEnd();
        super.visitEnd();
    }
}
