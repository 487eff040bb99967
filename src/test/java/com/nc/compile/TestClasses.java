/*
 * Generates test input classes with ASM from short method strings, then parses rewritten bytes
 * back into a ClassNode tree and queries it. The bytes from build are fed to the code under test.
 * Its output goes through read, and tagged, methods and code inspect the resulting tree. code
 * flattens one method into a word string that a test can compare with an expected sequence.
 */
package com.nc.compile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds small input classes with ASM and reads rewritten ones back, for the tests.
 */
final class TestClasses {
    /**
     * Descriptor that tagged looks for among the class's invisible annotations; hasAnnotation
     * matches it by exact string equality.
     */
    static final String INSTRUMENTED = "Lcom/nc/agent/android/instrumentation/Instrumented;";

    /**
     * Each method is "name(desc)ret", or "native name(desc)ret". A body calls app/Body.mark(),
     * then either returns or throws. A nested class gets its outer class as OuterClass entry.
     */
    static byte[] build(String name, String superName, String[] interfaces, String... methods) {
        // COMPUTE_FRAMES makes ASM derive stack map frames and maximum sizes, which is why
        // visitMaxs is passed zeros; the jump to the fail label needs such a frame.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, superName, interfaces);
        if (name.contains("$")) {
            // The outer class is the text before the first '$', so "a/B$C$D" records "a/B".
            cw.visitOuterClass(name.substring(0, name.indexOf('$')), null, null);
        }
        for (String method : methods) {
            boolean isNative = method.startsWith("native ");
            // Seven is the length of "native ", so "native f()V" leaves "f()V", which the paren
            // index then splits into name "f" and descriptor "()V".
            String signature = method.substring(isNative ? 7 : 0);
            int paren = signature.indexOf('(');
            String desc = signature.substring(paren);
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | (isNative ? Opcodes.ACC_NATIVE : 0),
                    signature.substring(0, paren), desc, null, null);
            // Native methods get no Code attribute, only the method header.
            if (!isNative) {
                Label fail = new Label();
                mv.visitCode();
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "app/Body", "mark", "()Z", false);
                // A nonzero result from mark jumps to the throwing tail, so each body has both a
                // normal return path and an exceptional exit.
                mv.visitJumpInsn(Opcodes.IFNE, fail);
                Type returnType = Type.getReturnType(desc);
                if (returnType.getSort() == Type.VOID) {
                    mv.visitInsn(Opcodes.RETURN);
                } else if (returnType.getSort() == Type.OBJECT) {
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    mv.visitInsn(Opcodes.ARETURN);
                } else {
                    // Any return sort other than VOID and OBJECT takes this int-zero path.
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                }
                mv.visitLabel(fail);
                // Throwing null raises a NullPointerException when run, which is enough for an
                // exceptional exit.
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ATHROW);
                mv.visitMaxs(0, 0);
            }
            mv.visitEnd();
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags of zero keep code, debug info and frames, so instruction lists also hold labels,
        // line numbers and frames that code skips.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    static boolean tagged(ClassNode node) {
        return hasAnnotation(node.invisibleAnnotations, INSTRUMENTED);
    }

    static boolean hasAnnotation(List annotations, String desc) {
        // A null list, which ASM leaves when a class has no such annotations, counts as having
        // none.
        for (Object annotation : annotations == null ? new ArrayList() : annotations) {
            if (((AnnotationNode) annotation).desc.equals(desc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The methods of that name and descriptor in the class.
     */
    static List methods(ClassNode node, String nameAndDesc) {
        List found = new ArrayList();
        for (Object method : node.methods) {
            // Name and descriptor are joined with no separator, so the key looks like "run()V".
            if ((((MethodNode) method).name + ((MethodNode) method).desc).equals(nameAndDesc)) {
                found.add(method);
            }
        }
        return found;
    }

    /**
     * One method's code as words: a local load "var1", "ldc Lapp/Main;", a called method's name,
     * "return" and "throw"; null when the class has no such method.
     */
    static String code(ClassNode node, String nameAndDesc) {
        // Only the first match is rendered; duplicates show up only through methods.
        List found = methods(node, nameAndDesc);
        if (found.isEmpty()) {
            return null;
        }
        StringBuilder words = new StringBuilder();
        for (AbstractInsnNode insn : ((MethodNode) found.get(0)).instructions) {
            String word = null;
            if (insn instanceof VarInsnNode) {
                word = "var" + ((VarInsnNode) insn).var;
            } else if (insn instanceof LdcInsnNode) {
                word = "ldc " + ((LdcInsnNode) insn).cst;
            } else if (insn instanceof MethodInsnNode) {
                word = ((MethodInsnNode) insn).name;
            } else if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) {
                word = "return";
            } else if (insn.getOpcode() == Opcodes.ATHROW) {
                word = "throw";
            }
            // Labels, jumps and constant pushes other than ldc add nothing, so a void method from
            // build reads "mark return throw".
            if (word != null) {
                words.append(words.length() == 0 ? "" : " ").append(word);
            }
        }
        return words.toString();
    }
}
