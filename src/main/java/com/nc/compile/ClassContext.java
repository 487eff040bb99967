package com.nc.compile;

import com.nc.compile.util.Logger;

import java.util.HashSet;

/**
 * The facts of the class being processed: name, superclass, interfaces and class annotations, and
 * whether an instrumenting visitor has finished with it. reset() clears them for the next class.
 */
public final class ClassContext {
    private final ClassRegistry classRegistry;
    private String className;
    private String superName;
    private String[] interfaces;
    private final HashSet annotations = new HashSet();
    private boolean modified;

    public ClassContext(ClassRegistry classRegistry, Logger logger) {
        this.classRegistry = classRegistry;
    }

    public void reset() {
        className = null;
        superName = null;
        interfaces = null;
        annotations.clear();
        modified = false;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Also records the superclass of the current class in the registry.
     */
    public void setSuperClassName(String superName) {
        this.superName = superName;
        classRegistry.putSuperName(className, superName);
    }

    public String getSuperName() {
        return superName;
    }

    public void setInterfaces(String[] interfaces) {
        this.interfaces = interfaces;
    }

    public String[] getInterfaces() {
        return interfaces;
    }

    public void addAnnotation(String descriptor) {
        annotations.add(descriptor);
    }

    public boolean hasAnnotation(String descriptor) {
        return annotations.contains(descriptor);
    }

    /**
     * Called by an instrumenting visitor when it has finished the class.
     */
    public void onVisitEnd() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }
}
