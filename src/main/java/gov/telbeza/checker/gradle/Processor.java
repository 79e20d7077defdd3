package gov.telbeza.checker.gradle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Inserts a null check on entry for every parameter carrying one of the configured non-null
 * annotations. Keeps no state between calls, so one instance serves all processing threads.
 */
public class Processor {

    private static final int API = Opcodes.ASM9;
    private static final Type OBJECTS = Type.getType("Ljava/util/Objects;");
    private static final Method REQUIRE_NON_NULL = Method.getMethod("Object requireNonNull(Object, String)");

    private final CheckerProcessorExtension extension;

    public Processor(@Nonnull CheckerProcessorExtension extension) {
        this.extension = extension;
    }

    public ProcessResult processClass(@Nonnull byte[] original) {
        // When switched off, the class is not parsed and the empty result means the original bytes
        // stay as they are.
        if (!extension.isCheckNullMethodParameters()) {
            return new ProcessResult(null);
        }

        final ClassReader reader = new ClassReader(original);
        // ASM visits the LocalVariableTable after the code, so the names are read in a first pass
        final Map<String, String> parameterNames = new HashMap<>();
        // Frames play no part in reading names, so this pass skips them.
        reader.accept(new ClassVisitor(API) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // Keys add the descriptor because overloads share a name, e.g.
                // "wide(JLjava/lang/String;D)Ljava/lang/String;" plus slot "2".
                final String method = name + descriptor;
                return new MethodVisitor(API) {
                    @Override
                    public void visitLocalVariable(String varName, String varDesc, String varSignature, Label start, Label end, int index) {
                        // Keeps the first name recorded for a slot, so a later local that reuses
                        // the slot does not replace it.
                        parameterNames.putIfAbsent(method + index, varName);
                    }
                };
            }
        }, ClassReader.SKIP_FRAMES);

        // COMPUTE_MAXS suffices: the inserted calls add no branch, so no stack map frame changes
        final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // One-element array so the anonymous adapters can set it; it stays false when no parameter
        // is checked.
        final boolean[] changed = {false};
        // AdviceAdapter sorts local variables and needs expanded frames.
        reader.accept(new ClassVisitor(API, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                final MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                // methods without code (abstract, native) and skipped access levels stay as they are
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || extension.shouldSkipAccessLevel(access)) {
                    return visitor;
                }
                return new NullCheckAdapter(visitor, access, name, descriptor, parameterNames, changed);
            }
        }, ClassReader.EXPAND_FRAMES);

        // Null tells the caller nothing was inserted, so the unchanged file is kept.
        return new ProcessResult(changed[0] ? writer.toByteArray() : null);
    }

    private class NullCheckAdapter extends AdviceAdapter {
        private final String method;
        // a constructor whose checks go before its super(...) or this(...) call
        private final boolean beforeSuperCall;
        private final Map<String, String> parameterNames;
        private final boolean[] changed;
        /**
         * Taken from the descriptor, so an inner class constructor's outer instance is included
         * here.
         */
        private final Type[] types = getArgumentTypes();
        private final boolean[] checked = new boolean[types.length];
        private final int[] annotableCounts;
        private final List<String> annotations = Arrays.asList(extension.getNonNullAnnotations());

        NullCheckAdapter(MethodVisitor visitor, int access, String name, String descriptor,
                         Map<String, String> parameterNames, boolean[] changed) {
            super(API, visitor, access, name, descriptor);
            this.method = name + descriptor;
            this.beforeSuperCall = "<init>".equals(name) && extension.isAllowPreConstructor();
            this.parameterNames = parameterNames;
            this.changed = changed;
            // index 0 counts invisible annotations, index 1 visible ones
            this.annotableCounts = new int[]{checked.length, checked.length};
        }

        @Override
        public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
            // Only present where the class file records a smaller count; otherwise the full
            // parameter count set above stands.
            annotableCounts[visible ? 1 : 0] = parameterCount;
            super.visitAnnotableParameterCount(parameterCount, visible);
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
            // annotation indexes skip leading parameters that cannot carry annotations (e.g. an
            // inner class constructor's outer instance)
            final int index = parameter + checked.length - annotableCounts[visible ? 1 : 0];
            final int sort = types[index].getSort();
            // Primitive parameters are never checked even when annotated, as they cannot hold
            // null. Annotations match by dotted class name.
            if ((sort == Type.OBJECT || sort == Type.ARRAY) && annotations.contains(Type.getType(descriptor).getClassName())) {
                checked[index] = true;
            }
            return super.visitParameterAnnotation(parameter, descriptor, visible);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            if (beforeSuperCall) {
                // The checks load only arguments, never this, so they may run before the
                // superclass constructor.
                insertChecks();
            }
        }

        @Override
        protected void onMethodEnter() {
            // for a constructor this runs right after its super(...) or this(...) call
            if (!beforeSuperCall) {
                insertChecks();
            }
        }

        private void insertChecks() {
            // Slot 0 holds this in instance methods.
            int slot = (methodAccess & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            for (int i = 0; i < types.length; i++) {
                if (checked[i]) {
                    // reflection names parameters arg0, arg1, ... where the class has no names
                    final String name = parameterNames.getOrDefault(method + slot, "arg" + i);
                    loadArg(i);
                    push(extension.formatNullMessage(name, types[i].getDescriptor()));
                    invokeStatic(OBJECTS, REQUIRE_NON_NULL);
                    // requireNonNull returns its argument; popping it keeps the stack as the
                    // original code expects.
                    pop();
                    changed[0] = true;
                }
                // long and double take two slots, e.g. static wide(long, String, double) puts text
                // in slot 2.
                slot += types[i].getSize();
            }
        }
    }
}
