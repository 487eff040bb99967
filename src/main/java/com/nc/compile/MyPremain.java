package com.nc.compile;

import com.nc.compile.instrument.ClassAnalyzerVisitor;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The Java agent start: finds the target classes under the project folder given as the agent
 * argument, then rewrites each class as the JVM loads it.
 */
public class MyPremain {
    /**
     * Internal names of the app's activity and fragment classes, direct or indirect subclasses.
     */
    public static HashSet targetClasses = new HashSet();
    private static String projectPath;

    public static void premain(String args, Instrumentation inst) throws IOException {
        // Set before ClassWriteDispatcher is first used: it reads the path once.
        projectPath = args;
        final Logger logger = new Logger();
        if (args != null) {
            addTargetClasses(listClassFiles(new File(args), new ArrayList()), logger);
        }
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                return new ClassWriteDispatcher(logger).visitClassBytes(classfileBuffer);
            }
        });
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public static String getProjectPath() {
        return projectPath;
    }

    /**
     * Analyses every given class file, then adds to targetClasses each class whose
     * superclass chain, followed through the registry, reaches a known activity or fragment type.
     */
    static void addTargetClasses(ArrayList classFiles, Logger logger) throws IOException {
        ClassRegistry registry = ClassRegistry.getInstance();
        ClassContext context = new ClassContext(registry, logger);
        ArrayList names = new ArrayList();
        for (Object file : classFiles) {
            try (InputStream in = new FileInputStream((File) file)) {
                context.reset();
                // as in the dispatcher's analysis pass
                new ClassReader(in).accept(new ClassAnalyzerVisitor(context, logger),
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                names.add(context.getClassName());
            }
        }
        for (Object name : names) {
            for (String superName = registry.getSuperName((String) name); superName != null;
                 superName = registry.getSuperName(superName)) {
                if (ClassWriteDispatcher.isActivityClass(superName)) {
                    targetClasses.add(name);
                    break;
                }
            }
        }
    }

    static ArrayList listClassFiles(File folder, ArrayList files) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    listClassFiles(child, files);
                } else if (child.getName().endsWith(".class")) {
                    files.add(child);
                }
            }
        }
        return files;
    }
}
