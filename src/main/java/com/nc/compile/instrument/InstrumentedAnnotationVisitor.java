/*
 * At the end of a class, adds an invisible Instrumented annotation when the shared context reports
 * the class as modified and not already tagged. It records the tag in the context and logs it.
 */
package com.nc.compile.instrument;

import com.nc.compile.ClassContext;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassVisitor;

import java.text.MessageFormat;

public final class InstrumentedAnnotationVisitor extends ClassVisitor {
    private final ClassContext context;
    private final Logger logger;

    public InstrumentedAnnotationVisitor(ClassVisitor cv, ClassContext clsContext, Logger logger) {
        super(327680, cv);
        this.context = clsContext;
        this.logger = logger;
    }

    @Override
    public final void visitEnd() {
        if (!this.context.hasAnnotation("Lcom/nc/agent/android/instrumentation/Instrumented;") && this.context.isModified()) {
            // Recording the tag first makes the hasAnnotation check reject a second tag through
            // the same context.
            this.context.addAnnotation("Lcom/nc/agent/android/instrumentation/Instrumented;");
            // Passing visible=false requests a runtime-invisible annotation, which reflection
            // cannot read.
            super.visitAnnotation("Lcom/nc/agent/android/instrumentation/Instrumented;", false);
            this.logger.info(MessageFormat.format("[{0}] tagging as instrumented", this.context.getClassName()));
        }
        super.visitEnd();
    }
}
