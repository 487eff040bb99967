/*
 * Checks rewritten bytecode against flat instruction strings produced by TestClasses.code. In
 * those strings, varN is a load of slot N, ldc shows its type, and "return throw" are the input's
 * own exits. A generated onCreate is the exception: it has a trailing return and no throw.
 */
package com.nc.compile;

import com.nc.compile.util.Logger;
import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import java.util.Arrays;
import java.util.List;

import static com.nc.compile.TestClasses.build;
import static com.nc.compile.TestClasses.code;
import static com.nc.compile.TestClasses.read;
import static com.nc.compile.TestClasses.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What ClassWriteDispatcher does to lifecycle, listener and WebViewClient classes, and the guard
 * against duplicate methods. Each input body calls mark(), then returns or throws.
 */
public class RewriteTest {
    /**
     * These are name plus descriptor keys, the form used by code and methods to find one method.
     */
    private static final String ON_CREATE = "onCreate(Landroid/os/Bundle;)V";
    private static final String ON_CREATE_VIEW = "onCreateView(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;";
    private static final String ON_ITEM_SELECTED = "onItemSelected(Landroid/widget/AdapterView;Landroid/view/View;IJ)V";
    /**
     * This is the instruction text for loading this and taking its class name, which every
     * lifecycle report starts with.
     */
    private static final String TRACE = "var0 getClass getName ";

    static {
        // targetClasses is static and shared by the whole JVM, so the two targets are registered
        // before any test rewrites a class.
        MyPremain.targetClasses.addAll(Arrays.asList("app/MainActivity", "app/MainFragment"));
    }

    /**
     * A fresh dispatcher and logger are created for each rewrite, so one test's state cannot carry
     * into another.
     */
    private static ClassNode rewrite(byte[] bytes) {
        return read(new ClassWriteDispatcher(new Logger()).visitClassBytes(bytes));
    }

    @Test
    public void declaredLifecycleMethodsAreWrappedAndMissingOnesGenerated() {
        // onCreate and onResume are declared, and each is wrapped around mark(). The five
        // lifecycle methods it lacks must appear exactly once.
        ClassNode node = rewrite(build("app/MainActivity", "android/app/Activity", null, ON_CREATE, "onResume()V"));
        assertTrue(tagged(node));
        assertEquals(TRACE + "startTraceActivity mark " + TRACE + "endTraceActivity return throw", code(node, ON_CREATE));
        assertEquals(TRACE + TRACE + "resumeActivity mark " + TRACE + "endResumeTrace return throw", code(node, "onResume()V"));
        for (String generated : Arrays.asList("onStart()V", "onPause()V", "onStop()V", "onRestart()V", "finish()V")) {
            assertEquals(generated, 1, TestClasses.methods(node, generated).size());
        }
    }

    @Test
    public void withCommonVisitorOffOnCreateIsLeftAsWrittenAndResumeHasNoEnd() {
        // The flag is static and is restored in finally, so later tests see the default even when
        // an assertion fails.
        ClassWriteDispatcher.commonVisitorEnabled = false;
        try {
            ClassNode node = rewrite(build("app/MainActivity", "android/app/Activity", null, ON_CREATE, "onResume()V"));
            assertEquals("mark return throw", code(node, ON_CREATE));
            assertEquals(TRACE + TRACE + "resumeActivity mark return throw", code(node, "onResume()V"));
        } finally {
            ClassWriteDispatcher.commonVisitorEnabled = true;
        }
    }

    @Test
    public void fragmentGetsNoFinishAndItsOnCreateViewTheTracePair() {
        // A fragment target gets no finish, and its onCreateView carries the same trace pair as
        // onCreate.
        ClassNode node = rewrite(build("app/MainFragment", "android/support/v4/app/Fragment", null, ON_CREATE_VIEW));
        assertNull(code(node, "finish()V"));
        assertEquals(TRACE + "startTraceActivity mark " + TRACE + "endTraceActivity return throw", code(node, ON_CREATE_VIEW));
    }

    @Test
    public void anonymousClickListenerReportsItsOuterClass() {
        // For the anonymous class app/Main$1, the ldc operand is the outer class app/Main, not the
        // listener itself.
        ClassNode node = rewrite(build("app/Main$1", "java/lang/Object", new String[]{"android/view/View$OnClickListener"}, "onClick(Landroid/view/View;)V"));
        assertTrue(tagged(node));
        assertEquals("getInstance var1 ldc Lapp/Main; onClickEventEnter mark return throw", code(node, "onClick(Landroid/view/View;)V"));
    }

    @Test
    public void targetActivityImplementingAListenerGetsBreadcrumbAndLifecycle() {
        // With no declared onCreate, the generated one calls super.onCreate with this and the
        // Bundle between the trace pair. It has only the normal return.
        ClassNode node = rewrite(build("app/MainActivity", "android/app/Activity", new String[]{"android/widget/AdapterView$OnItemSelectedListener"}, ON_ITEM_SELECTED));
        assertEquals("getInstance var2 var3 ldc Lapp/MainActivity; onItemSelectedEnter mark return throw", code(node, ON_ITEM_SELECTED));
        assertEquals(TRACE + "startTraceActivity var0 var1 onCreate " + TRACE + "endTraceActivity return", code(node, ON_CREATE));
    }

    @Test
    public void withManualInstrumentationOffAListenerGetsNoBreadcrumb() {
        ClassWriteDispatcher.manualInstrumentationEnabled = false;
        try {
            ClassNode node = rewrite(build("app/Main$1", "java/lang/Object", new String[]{"android/view/View$OnClickListener"}, "onClick(Landroid/view/View;)V"));
            assertEquals("mark return throw", code(node, "onClick(Landroid/view/View;)V"));
        } finally {
            ClassWriteDispatcher.manualInstrumentationEnabled = true;
        }
    }

    @Test
    public void webViewClientReportsPageFinishedUnlessItsHookIsOff() {
        String finished = "onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V";
        // The same input bytes are rewritten twice: once with the hook on, once with it off. With
        // the hook off, the class comes back untagged and unchanged.
        byte[] client = build("app/Client", "android/webkit/WebViewClient", null, finished);
        ClassNode node = rewrite(client);
        assertTrue(tagged(node));
        assertEquals("var1 var2 onPageFinished mark return throw", code(node, finished));
        ClassWriteDispatcher.webViewClientHookEnabled = false;
        try {
            node = rewrite(client);
            assertFalse(tagged(node));
            assertEquals("mark return throw", code(node, finished));
        } finally {
            ClassWriteDispatcher.webViewClientHookEnabled = true;
        }
    }

    @Test
    public void guardKeepsTheDeclaredNativeOnPauseAndDropsTheGeneratedOne() {
        // The activity declares onPause as native. The guard keeps that one and drops the
        // generated body, so exactly one onPause remains and it keeps ACC_NATIVE.
        ClassNode node = rewrite(build("app/MainActivity", "android/app/Activity", null, "native onPause()V"));
        List onPause = TestClasses.methods(node, "onPause()V");
        assertEquals(1, onPause.size());
        assertTrue((((MethodNode) onPause.get(0)).access & Opcodes.ACC_NATIVE) != 0);
    }
}
