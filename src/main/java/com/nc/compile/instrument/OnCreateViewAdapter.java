package com.nc.compile.instrument;

import org.objectweb.asm.MethodVisitor;

/**
 * A declared fragment onCreateView reports startTraceActivity at entry and endTraceActivity at each
 * return, the same pair as onCreate.
 */
final class OnCreateViewAdapter extends OnCreateAdapter {
    protected OnCreateViewAdapter(ActivityLifecycleVisitor visitor, MethodVisitor methodVisitor, int access, String name, String descriptor) {
        super(visitor, methodVisitor, access, name, descriptor);
    }
}
