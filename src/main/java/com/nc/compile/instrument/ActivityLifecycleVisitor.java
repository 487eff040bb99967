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
 * Instruments activity and fragment lifecycle methods. Declared ones are wrapped in adapters.
 * Missing ones get generated overrides that call the superclass and trace around that call.
 */
public final class ActivityLifecycleVisitor extends ClassVisitor implements Opcodes {

    private final boolean crashEnabled;
    final boolean interactEnabled;
    private ClassContext context;
    String className;
	private String superName;
    private Logger logger;

    private boolean hasOnCreate = false;
    private boolean hasOnCreateView = false;
    private boolean hasOnPause = false;
    private boolean hasOnStart = false;
    private boolean hasOnResume = false;
    private boolean hasOnRestart = false;
    private boolean hasOnStop = false;
    private boolean hasFinish = false;
    private boolean shouldInstrument = true;
    private ArrayList fragmentSuperclasses = null;

    public ActivityLifecycleVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger, boolean shouldInstrument) {
        super(327680, cv);
        // Both flags are read once per visitor, so later changes to the dispatcher fields do not
        // affect a class already being visited.
        this.crashEnabled = ClassWriteDispatcher.manualInstrumentationEnabled;
        this.interactEnabled = ClassWriteDispatcher.commonVisitorEnabled;
        getClass().getSimpleName();
        // The constructor argument assigned below replaces this value.
        this.shouldInstrument = true;
        // Only the direct superclass is compared. A class extending a subclass of these is handled
        // as an activity and gets a finish override.
        this.fragmentSuperclasses = new ArrayList(Arrays.asList("android/app/Fragment", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment"));
        this.context = clsContext;
        this.logger = logger;
        this.shouldInstrument = shouldInstrument;
    }

    @Override
    public final void visit(int i, int i2, String str, String str2, String str3, String[] strArr) {
        this.className = str;
        // Every generated super call in visitEnd targets this name.
        this.superName = str3;
        this.logger.debug("===>internalName: " + this.className);
        this.logger.debug("===>superName: " + str3);
        super.visit(i, i2, str, str2, str3, strArr);
    }

    @Override
    public final MethodVisitor visitMethod(int i, String str, String str2, String str3, String[] strArr) {
        // The method is first written to the next visitor, and the returned adapters wrap that
        // writer.
        MethodVisitor visitMethod = this.cv.visitMethod(i, str, str2, str3, strArr);
        // native methods (ACC_NATIVE) have no body to instrument
        if (visitMethod != null && (i & ACC_NATIVE) <= 0) {
            // Only the first matching branch applies. Name and descriptor must both match, so
            // overloads pass through. onCreate, onCreateView and onStart are wrapped only when
            // interaction tracing is on.
            if (this.interactEnabled && str.equals("onCreate") && str2.equals("(Landroid/os/Bundle;)V")) {
                this.hasOnCreate = true;
                return new OnCreateAdapter(this, visitMethod, i, str, str2);
            } else if (this.interactEnabled && str.equals("onCreateView") && str2.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
                this.hasOnCreateView = true;
                return new OnCreateViewAdapter(this, visitMethod, i, str, str2);
            } else if (str.equals("finish") && str2.equals("()V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.hasFinish = true;
                return new FinishAdapter(this, visitMethod, i, str, str2);
            } else if (this.interactEnabled && str.equals("onStart") && str2.equals("()V")) {
                this.hasOnStart = true;
                return new OnStartAdapter(this, visitMethod, i, str, str2);
            } else if (str.equals("onResume") && str2.equals("()V")) {
                this.hasOnResume = true;
                return new OnResumeAdapter(this, visitMethod, i, str, str2);
            } else if (str.equals("onRestart") && str2.equals("()V")) {
                this.hasOnRestart = true;
                return new RestartAdapter(this, visitMethod, i, str, str2);
            } else if (str.equals("onPause") && str2.equals("()V")) {
                this.hasOnPause = true;
                return new OnPauseAdapter(this, visitMethod, i, str, str2);
            } else if (str.equals("onStop") && str2.equals("()V")) {
                this.hasOnStop = true;
                return new StopAdapter(this, visitMethod, i, str, str2);
            } else if (this.crashEnabled && str.equals("onOptionsItemSelected") && str2.equals("(Landroid/view/MenuItem;)Z")) {
                return new OptionsItemSelectedAdapter(this, visitMethod, i, str, str2);
            }
        }
        // Native methods, dropped methods and unmatched methods pass through unchanged.
        return visitMethod;
    }

    /**
     * Adds traced overrides for every lifecycle method the class did not declare itself.
     */
    @Override
    public final void visitEnd() {
        // When this is false, declared methods may still have been wrapped above; only the
        // generated overrides are skipped.
        if (this.shouldInstrument) {
            MethodVisitor visitMethod;
            MethodVisitor visitMethod2;
            MethodVisitor visitMethod3;
            MethodVisitor visitMethod4;
            MethodVisitor visitMethod5;
            MethodVisitor visitMethod6;
            // Generated onCreate calls startTraceActivity(class name), then
            // super.onCreate(bundle), then endTraceActivity(class name). ACC_PUBLIC may widen a
            // protected superclass method; the JVM allows that.
            if (this.interactEnabled && !this.hasOnCreate) {
                visitMethod5 = this.cv.visitMethod(ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
                visitMethod5.visitCode();
                visitMethod5.visitVarInsn(ALOAD, 0);
                visitMethod5.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                visitMethod5.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                visitMethod5.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "startTraceActivity", "(Ljava/lang/String;)V", false);
                visitMethod5.visitVarInsn(ALOAD, 0);
                visitMethod5.visitVarInsn(ALOAD, 1);
                // INVOKESPECIAL on the superclass makes a non-virtual super call. A virtual
                // call here would dispatch back into this override.
                visitMethod5.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
                visitMethod5.visitVarInsn(ALOAD, 0);
                visitMethod5.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                visitMethod5.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                visitMethod5.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endTraceActivity", "(Ljava/lang/String;)V", false);
                visitMethod5.visitInsn(RETURN);
                // Two stack slots hold this and the bundle; two locals hold this and the argument.
                visitMethod5.visitMaxs(2, 2);
                visitMethod5.visitEnd();
            }
            // Only fragment subclasses get onCreateView. It forwards all three arguments to super
            // and returns the View with ARETURN; four slots cover this plus three arguments.
            if (this.interactEnabled && !this.hasOnCreateView && this.fragmentSuperclasses.contains(this.superName)) {
                MethodVisitor visitMethod7 = this.cv.visitMethod(ACC_PUBLIC, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", null, null);
                visitMethod7.visitCode();
                visitMethod7.visitVarInsn(ALOAD, 0);
                visitMethod7.visitVarInsn(ALOAD, 1);
                visitMethod7.visitVarInsn(ALOAD, 2);
                visitMethod7.visitVarInsn(ALOAD, 3);
                visitMethod7.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", false);
                visitMethod7.visitInsn(ARETURN);
                visitMethod7.visitMaxs(4, 4);
                visitMethod7.visitEnd();
            }
            // finish calls super first and reports finishActivity afterwards. Fragment subclasses
            // are excluded, as in visitMethod.
            if (!(this.hasFinish || this.fragmentSuperclasses.contains(this.superName))) {
                MethodVisitor makeMethod2 = this.cv.visitMethod(ACC_PUBLIC, "finish", "()V", null, null);
                makeMethod2.visitCode();
                makeMethod2.visitVarInsn(ALOAD, 0);
                makeMethod2.visitMethodInsn(INVOKESPECIAL, this.superName, "finish", "()V", false);
                makeMethod2.visitVarInsn(ALOAD, 0);
                makeMethod2.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                makeMethod2.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                makeMethod2.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "finishActivity", "(Ljava/lang/String;)V", false);
                makeMethod2.visitInsn(RETURN);
                makeMethod2.visitMaxs(1, 1);
                makeMethod2.visitEnd();
            }
            // onStart traces use getSimpleName, while the other traces use getName.
            if (this.interactEnabled && !this.hasOnStart) {
                visitMethod4 = this.cv.visitMethod(ACC_PUBLIC, "onStart", "()V", null, null);
                visitMethod4.visitCode();
                visitMethod4.visitVarInsn(ALOAD, 0);
                visitMethod4.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                visitMethod4.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
                visitMethod4.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "onStartTrace", "(Ljava/lang/String;)V", false);
                visitMethod4.visitVarInsn(ALOAD, 0);
                visitMethod4.visitMethodInsn(INVOKESPECIAL, this.superName, "onStart", "()V", false);
                visitMethod4.visitVarInsn(ALOAD, 0);
                visitMethod4.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                visitMethod4.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
                visitMethod4.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endStartTrace", "(Ljava/lang/String;)V", false);
                visitMethod4.visitInsn(RETURN);
                visitMethod4.visitMaxs(1, 1);
                visitMethod4.visitEnd();
            }
            // onResume is generated whatever the interaction flag says. resumeActivity receives
            // the class name twice, so two stack slots are needed. endResumeTrace is added only
            // when interaction tracing is on.
            if (!this.hasOnResume) {
                visitMethod6 = this.cv.visitMethod(ACC_PUBLIC, "onResume", "()V", null, null);
                visitMethod6.visitCode();
                visitMethod6.visitVarInsn(ALOAD, 0);
                visitMethod6.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                visitMethod6.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                visitMethod6.visitVarInsn(ALOAD, 0);
                visitMethod6.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                visitMethod6.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                visitMethod6.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "resumeActivity", "(Ljava/lang/String;Ljava/lang/String;)V", false);
                visitMethod6.visitVarInsn(ALOAD, 0);
                visitMethod6.visitMethodInsn(INVOKESPECIAL, this.superName, "onResume", "()V", false);
                if (this.interactEnabled) {
                    visitMethod6.visitVarInsn(ALOAD, 0);
                    visitMethod6.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                    visitMethod6.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                    visitMethod6.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "endResumeTrace", "(Ljava/lang/String;)V", false);
                }
                visitMethod6.visitInsn(RETURN);
                visitMethod6.visitMaxs(2, 1);
                visitMethod6.visitEnd();
            }
            // onRestart and onStop report after the super call and take no arguments. Because the
            // agent calls are static, no receiver is pushed for them.
            if (!this.hasOnRestart) {
                visitMethod2 = this.cv.visitMethod(ACC_PUBLIC, "onRestart", "()V", null, null);
                visitMethod2.visitCode();
                visitMethod2.visitVarInsn(ALOAD, 0);
                visitMethod2.visitMethodInsn(INVOKESPECIAL, this.superName, "onRestart", "()V", false);
                visitMethod2.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "onReStartTrace", "()V", false);
                visitMethod2.visitInsn(RETURN);
                visitMethod2.visitMaxs(1, 1);
                visitMethod2.visitEnd();
            }
            if (!this.hasOnStop) {
                visitMethod3 = this.cv.visitMethod(ACC_PUBLIC, "onStop", "()V", null, null);
                visitMethod3.visitCode();
                visitMethod3.visitVarInsn(ALOAD, 0);
                visitMethod3.visitMethodInsn(INVOKESPECIAL, this.superName, "onStop", "()V", false);
                visitMethod3.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "stopActivity", "()V", false);
                visitMethod3.visitInsn(RETURN);
                visitMethod3.visitMaxs(1, 1);
                visitMethod3.visitEnd();
            }
            // onPause reports before calling super, which is the reverse of onStop.
            if (!this.hasOnPause) {
                visitMethod = this.cv.visitMethod(ACC_PUBLIC, "onPause", "()V", null, null);
                visitMethod.visitCode();
                visitMethod.visitVarInsn(ALOAD, 0);
                visitMethod.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                visitMethod.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                visitMethod.visitMethodInsn(INVOKESTATIC, "com/nc/agent/android/harvest/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V", false);
                visitMethod.visitVarInsn(ALOAD, 0);
                visitMethod.visitMethodInsn(INVOKESPECIAL, this.superName, "onPause", "()V", false);
                visitMethod.visitInsn(RETURN);
                visitMethod.visitMaxs(3, 3);
                visitMethod.visitEnd();
            }
            // All generated methods must be emitted before super.visitEnd, because the class is
            // closed there. The context is notified on both paths.
            this.context.onVisitEnd();
            super.visitEnd();
            return;
        }
        this.context.onVisitEnd();
        super.visitEnd();
    }
}
