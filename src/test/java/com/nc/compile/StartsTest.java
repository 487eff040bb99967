/*
 * Covers both entry points against one temporary project. The Java agent is started once with a
 * stub Instrumentation, and the transformer it registers is captured so that tests can call it
 * directly. Other tests run the command-line start on a separate folder, call the dispatcher
 * directly with the white list set, and check the agent class annotation.
 */
package com.nc.compile;

import com.nc.compile.util.Logger;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import static com.nc.compile.TestClasses.build;
import static com.nc.compile.TestClasses.read;
import static com.nc.compile.TestClasses.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The two starts, the agent class, the white list and the already-instrumented rule. The agent
 * starts first, so nc.txt goes into its temporary project folder.
 */
public class StartsTest {
    /**
     * A class-level rule creates the folder before startAgent runs and deletes it after the last
     * test.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    private static File project;
    private static ClassFileTransformer transformer;

    /**
     * MAIN declares no methods and extends Activity directly. DETAIL extends MainActivity and
     * declares only onResume, so it is a target only through the chain.
     */
    private static final byte[] MAIN = build("app/MainActivity", "android/app/Activity", null);
    private static final byte[] DETAIL = build("app/DetailActivity", "app/MainActivity", null, "onResume()V");

    @BeforeClass
    public static void startAgent() throws Exception {
        project = temp.newFolder("project");
        write(project, "app/MainActivity", MAIN);
        write(project, "app/DetailActivity", DETAIL);
        // Only addTransformer is acted on, by keeping its argument. Every other Instrumentation
        // call returns null.
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(StartsTest.class.getClassLoader(),
                new Class[]{Instrumentation.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("addTransformer")) {
                            transformer = (ClassFileTransformer) args[0];
                        }
                        return null;
                    }
                });
        // Both classes are written first, so the agent's analysis sees DetailActivity's superclass
        // link to MainActivity.
        MyPremain.premain(project.getPath(), inst);
    }

    private static File write(File folder, String name, byte[] bytes) throws Exception {
        File file = new File(folder, name + ".class");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Loader, redefined class and protection domain are passed as null; the transformer shown uses
     * only the bytes.
     */
    private static byte[] transform(String name, byte[] bytes) throws Exception {
        return transformer.transform(null, name, null, null, bytes);
    }

    @Test
    public void agentRewritesTargetsAndLeavesExcludedClassesUnchanged() throws Exception {
        // Both must already be targets, which shows that premain resolved the indirect one through
        // the registry.
        assertTrue(MyPremain.targetClasses.containsAll(Arrays.asList("app/MainActivity", "app/DetailActivity")));
        ClassNode main = read(transform("app/MainActivity", MAIN));
        assertTrue(tagged(main));
        assertEquals(1, TestClasses.methods(main, "onCreate(Landroid/os/Bundle;)V").size());
        // The class extends Activity, yet null is expected: a class under com/google comes back
        // unchanged.
        assertNull(transform("com/google/Foo", build("com/google/Foo", "android/app/Activity", null)));
    }

    @Test
    public void commandLineRewritesDirectTargetsWholeAndIndirectOnesInPlace() throws Exception {
        File classes = temp.newFolder("classes");
        File main = write(classes, "app/MainActivity", MAIN);
        File detail = write(classes, "app/DetailActivity", DETAIL);
        MyMain.main(new String[]{classes.getPath()});
        ClassNode mainNode = read(Files.readAllBytes(main.toPath()));
        assertTrue(tagged(mainNode));
        // Seven methods are expected: onCreate, onResume, onStart, onPause, onStop, onRestart and
        // finish, all generated because MAIN declared none.
        assertEquals(7, mainNode.methods.size());
        ClassNode detailNode = read(Files.readAllBytes(detail.toPath()));
        assertTrue(tagged(detailNode));
        // DETAIL keeps its single declared method, whose body now starts with the resumeActivity
        // report before mark.
        assertEquals(1, detailNode.methods.size());
        assertTrue(TestClasses.code(detailNode, "onResume()V").startsWith("var0 getClass getName var0 getClass getName resumeActivity mark"));
    }

    @Test
    public void agentClassGetsClassRewriterAnnotationAndLeavesItsLineInNcTxt() throws Exception {
        ClassNode agent = read(transform("com/nc/agent/android/Agent", build("com/nc/agent/android/Agent", "java/lang/Object", null)));
        AnnotationNode rewriter = (AnnotationNode) agent.visibleAnnotations.get(0);
        assertEquals("Lcom/nc/agent/android/instrumentation/ClassRewriter;", rewriter.desc);
        // AnnotationNode.values alternates each element name with its value.
        assertEquals(Arrays.asList("version", "1.0.0", "interact", true, "crash", true, "webview", true), rewriter.values);
        // nc.txt is read from the project folder given to premain. Its line carries the same
        // version string as MyPremain.getVersion.
        String nc = new String(Files.readAllBytes(new File(project, "nc.txt").toPath()), "UTF-8");
        assertTrue(nc.contains("TDSDK v1.0.0 integration success.\n"));
    }

    @Test
    public void whiteListedAndInstrumentedClassesAreSkippedAndPlainOnesUntagged() throws Exception {
        // SDKConfig.properties sits in the folder above wherever MyMain was loaded from; it is
        // deleted in finally.
        File config = new File(new File(MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "SDKConfig.properties");
        // Entries are separated by semicolons, dots become slashes and an entry starting with # is
        // ignored, so only app/MainActivity is listed.
        System.setProperty("nc_white_list", "app.MainActivity; #app.DetailActivity");
        try {
            assertEquals(Arrays.asList("app/MainActivity"), ClassWriteDispatcher.getWhiteListFromSystem());
            ClassWriteDispatcher dispatcher = new ClassWriteDispatcher(new Logger());
            // A white-listed class yields null.
            assertNull(dispatcher.visitClassBytes(MAIN));
            byte[] detail = dispatcher.visitClassBytes(DETAIL);
            assertNotNull(detail);
            // A class this dispatcher has already rewritten yields null when fed back in.
            assertNull(dispatcher.visitClassBytes(detail));
            // the common path after an instrumented class: copied, never tagged
            assertFalse(tagged(read(dispatcher.visitClassBytes(build("app/Util", "java/lang/Object", null)))));
            // a blank white list, in the property or in SDKConfig.properties beside the classes, skips nothing
            System.setProperty("nc_white_list", " ");
            assertTrue(ClassWriteDispatcher.getWhiteListFromSystem().isEmpty());
            // An empty white_list key in the file also excludes nothing, so MAIN is rewritten.
            Files.write(config.toPath(), "white_list=\n".getBytes("UTF-8"));
            assertNotNull(dispatcher.visitClassBytes(MAIN));
        } finally {
            // Both the property and the file are cleared so the white list cannot leak into other
            // tests.
            System.clearProperty("nc_white_list");
            config.delete();
        }
    }
}
