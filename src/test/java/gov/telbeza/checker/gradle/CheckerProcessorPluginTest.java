/*
 * Builds copies of the sample project in a temporary directory through ExampleStart with various
 * checkerProcessing settings, then loads the resulting classes in a fresh URLClassLoader and calls
 * them reflectively to see which null arguments are rejected and with what message. All builds in
 * one test share the directory, so each build recompiles over the previous classes before any
 * rewriting runs. A few tests instead drive Processor or ProcessTask directly, and one captures
 * Gradle's log output.
 */
package gov.telbeza.checker.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.internal.logging.events.OutputEventListener;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.work.FileChange;
import org.gradle.work.InputChanges;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.slf4j.LoggerFactory;

/**
 * Runs builds of the sample sources in src/test/sample through ExampleStart, as shared/JOBS.md
 * describes, and calls the rewritten classes in a fresh class loader.
 */
class CheckerProcessorPluginTest {

    private static final String APPLY = "apply plugin: 'java'\napply plugin: 'gov.telbeza.checker'\n";

    @TempDir
    File dir;

    @Test
    void checksNonNullParametersAtTheEndOfCompileJava() throws Exception {
        // An empty checkerProcessing block, so the defaults apply: @Nonnull parameters are checked
        // with the message "'NAME' must not be null".
        final ClassLoader loader = build("");
        // by default the super(...) call runs first
        assertRejected("'name' must not be null", () -> call(loader, "new", (Object) null));
        // Base's counter reads 1 because the superclass constructor ran before the check threw.
        assertEquals(1, constructed(loader));
        // The primitive count gets no check despite its @Nonnull, since only object and array
        // parameters are checked; "x" + 2 + 0 gives "x20".
        assertEquals("x20", call(loader, "join", "x", new Object[2], 0));
        assertEquals("1x2.0", call(loader, "wide", 1L, "x", 2.0));
        // The name comes from the LocalVariableTable slot: this is 0, text is 1 and parts is 2.
        assertRejected("'parts' must not be null", () -> call(loader, "join", "x", null, 0));
        // the long before it takes two local slots
        assertRejected("'text' must not be null", () -> call(loader, "wide", 1L, null, 2.0));
        // an inner class constructor's annotations do not count its outer instance
        assertRejected("'text' must not be null", () -> call(loader, "Inner", (Object) null));

        // the task named in the build script takes the rewriting instead of compileJava
        final Project classesFirst = project(APPLY + "checkerProcessing { runAfterTask = 'classes' }\n");
        // This recompile overwrites the classes rewritten above, and compileJava's later actions
        // no longer rewrite, so the next call accepts null.
        final File classes = ExampleStart.build(classesFirst);
        // Each call gets a new loader because a loader keeps the bytes of a class it has already
        // loaded.
        call(loader(classes), "new", (Object) null);
        final Task task = classesFirst.getTasks().getByName("classes");
        // Runs the classes task's first action, which the next assertion expects to be the rewrite
        // of the classes directory.
        task.getActions().get(0).execute(task);
        assertRejected("'name' must not be null", () -> call(loader(classes), "new", (Object) null));

        // a class file the processor cannot read, here one of a newer class version, fails the build
        final Path plain = dir.toPath().resolve("build/classes/java/main/sample/Plain.class");
        // Bytes 6 and 7 hold the class file's major version, and overwriting its low byte gives
        // version 99.
        final byte[] newer = Files.readAllBytes(plain);
        newer[7] = 99;
        Files.write(plain.resolveSibling("Newer.class"), newer);
        // The next build recompiles but leaves Newer.class in the classes directory, so processing
        // reads it and the build fails with a message naming that version.
        assertTrue(assertThrows(RuntimeException.class, () -> build("")).getMessage().contains("major version 99"));
    }

    @Test
    void preConstructorCheckRunsBeforeSuperCall() throws Exception {
        // With the checks placed before super(name), Base's counter stays at 0 when the null is
        // rejected.
        final ClassLoader loader = build("allowPreConstructor = true");
        assertRejected("'name' must not be null", () -> call(loader, "new", (Object) null));
        assertEquals(0, constructed(loader));
    }

    @Test
    void skippedAccessLevelsStayUnchecked() throws Exception {
        // Configuring with an unknown modifier fails, and the loop below digs out the root cause's
        // message.
        final Exception unknown = assertThrows(Exception.class,
                () -> project(APPLY + "checkerProcessing { skippedAccessModifiers = ['public', 'friend'] }"));
        Throwable cause = unknown;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertEquals("Unknown access modifiers specified: friend", cause.getMessage());

        final ClassLoader loader = build("skippedAccessModifiers = ['private']");
        // The private method is left unchecked and returns the null it was given.
        assertEquals(null, call(loader, "hidden", (Object) null));
        // The public static method is still checked.
        assertRejected("'text' must not be null", () -> call(loader, "wide", 1L, null, 2.0));
    }

    @Test
    void messageFormatAndAnnotationsAreConfigurable() throws Exception {
        // The configured list replaces the default annotations, and sample.NotNull is stored among
        // the invisible annotations.
        final ClassLoader loader = build("nullParameterMessageFormat = '%TYPE% %NAME% is null'\n"
                + "nonNullAnnotations = ['sample.NotNull']");
        // %TYPE% is filled in as "String" from the descriptor of the text parameter.
        assertRejected("String text is null", () -> call(loader, "custom", (Object) null));
        // The constructor's @Nonnull is no longer among the annotations, so null passes.
        call(loader, "new", (Object) null);
    }

    @Test
    void offSwitchLeavesClassesUnchecked() throws Exception {
        call(build("checkNullMethodParameters = false"), "new", (Object) null);
    }

    @Test
    void processorLeavesClassesWithNothingToCheckAndNamesParametersWithoutDebugInfo() throws Exception {
        final Path classes = ExampleStart.compile(project(APPLY)).toPath().resolve("sample");
        final Processor processor = new Processor(new CheckerProcessorExtension());
        // Plain has no annotated parameter, so processClass returns no bytecode.
        assertFalse(processor.processClass(Files.readAllBytes(classes.resolve("Plain.class"))).hasProcessedBytecode());

        // without a LocalVariableTable the names are the ones reflection gives
        final ClassWriter stripped = new ClassWriter(0);
        // SKIP_DEBUG drops the LocalVariableTable; ClassWriter(0) suffices because the code itself
        // is copied unchanged.
        new ClassReader(Files.readAllBytes(classes.resolve("Sample.class"))).accept(stripped, ClassReader.SKIP_DEBUG);
        final byte[] processed = processor.processClass(stripped.toByteArray()).getProcessedBytecode();
        // Index 1 falls back to arg1, as for join's parts. The message is ASCII, so ISO_8859_1
        // finds it among the class file's constant bytes.
        assertTrue(new String(processed, StandardCharsets.ISO_8859_1).contains("'arg1' must not be null"));
    }

    @Test
    void warnsWithoutCompileJava() throws Exception {
        // The build script applies no java plugin, so no compileJava task exists.
        Files.write(new File(dir, "build.gradle").toPath(), "apply plugin: 'gov.telbeza.checker'\n".getBytes(StandardCharsets.UTF_8));
        final OutputEventListenerBackedLoggerContext context = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        final OutputEventListener console = context.getOutputEventListener();
        final StringBuilder log = new StringBuilder();
        // Swaps Gradle's slf4j output listener to collect log events as text, and the finally
        // block restores the console listener for later tests.
        context.setOutputEventListener(log::append);
        try {
            ExampleStart.project(dir);
        } finally {
            context.setOutputEventListener(console);
        }
        assertTrue(log.toString().contains("Cannot insert checker processor, could not find task by name 'compileJava'"));
    }

    @Test
    void processTaskRewritesClassesUnderBuild() throws Exception {
        // Registers ProcessTask by hand with the checkerProcessing extension, and compile() runs
        // none of compileJava's actions.
        final Project project = project(APPLY + "tasks.register('checkerProcess', gov.telbeza.checker.gradle.ProcessTask, checkerProcessing)\n");
        final File classes = ExampleStart.compile(project);
        final ProcessTask task = (ProcessTask) project.getTasks().getByName("checkerProcess");

        // an incremental run handles only the changed files
        task.execute(changes(true, new File(classes, "sample/Plain.class")));
        // Only Plain.class is handed over as changed, so Sample stays unrewritten and accepts
        // null.
        call(loader(classes), "new", (Object) null);

        // A non-incremental run processes every class file in the directory.
        task.execute(changes(false));
        assertRejected("'name' must not be null", () -> call(loader(classes), "new", (Object) null));
    }

    /**
     * Writes build.gradle beside a copy of the sample sources and configures the project.
     */
    private Project project(String buildScript) throws IOException {
        // Rewritten on every call, while the copy below keeps files that already exist.
        Files.write(new File(dir, "build.gradle").toPath(), buildScript.getBytes(StandardCharsets.UTF_8));
        // Resolved against the working directory, which is expected to be the module root.
        final Path sample = Paths.get("src/test/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk lists each directory before its contents; the first entry, the sample
            // root, maps onto dir itself and is skipped.
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path target = dir.toPath().resolve(sample.relativize(file).toString());
                if (!Files.exists(target)) {
                    Files.copy(file, target);
                }
            }
        }
        return ExampleStart.project(dir);
    }

    private ClassLoader build(String options) throws IOException {
        // Wraps the options in a checkerProcessing block after the plugin lines.
        return loader(ExampleStart.build(project(APPLY + "checkerProcessing {\n" + options + "\n}\n")));
    }

    private ClassLoader loader(File classesDir) throws IOException {
        // The test loader as parent supplies javax.annotation and the rest of the test classpath.
        return new URLClassLoader(new URL[]{classesDir.toURI().toURL()}, getClass().getClassLoader());
    }

    /**
     * Calls a method of sample.Sample by name, "new" for its constructor and "Inner" for its inner
     * class's, and throws what the call threw.
     */
    private static Object call(ClassLoader loader, String name, Object... args) throws Exception {
        final Class<?> sample = loader.loadClass("sample.Sample");
        try {
            if (name.equals("new")) {
                // Callers cast null to Object so that args is a one-element array holding null,
                // not a null array.
                return sample.getConstructor(String.class).newInstance(args);
            }
            // Instance methods need a receiver, built here with a non-null name.
            final Object instance = sample.getConstructor(String.class).newInstance("s");
            if (name.equals("Inner")) {
                // The inner class constructor takes the outer instance first, then text.
                return loader.loadClass("sample.Sample$Inner").getConstructors()[0].newInstance(instance, args[0]);
            }
            // Takes the first declared method with that name, so overloads are not told apart.
            for (Method method : sample.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException ex) {
            // Unwraps the reflective wrapper so assertRejected sees the NullPointerException
            // itself.
            throw (Exception) ex.getCause();
        }
    }

    private static Object constructed(ClassLoader loader) throws ReflectiveOperationException {
        // The counter is package-private in sample.Base and is read in the given loader,
        // separately from other loaders.
        final Field field = loader.loadClass("sample.Base").getDeclaredField("constructed");
        field.setAccessible(true);
        return field.get(null);
    }

    private static void assertRejected(String message, Executable call) {
        assertEquals(message, assertThrows(NullPointerException.class, call).getMessage());
    }

    /**
     * What Gradle hands an incremental task; ProjectBuilder cannot give one.
     */
    private static InputChanges changes(boolean incremental, File... changed) {
        // isIncremental returns the flag, and any other method returns the changed files wrapped
        // as FileChange proxies whose every method returns the file.
        return (InputChanges) Proxy.newProxyInstance(InputChanges.class.getClassLoader(), new Class<?>[]{InputChanges.class},
                (proxy, method, args) -> method.getName().equals("isIncremental") ? incremental : Arrays.stream(changed)
                        .map(file -> Proxy.newProxyInstance(FileChange.class.getClassLoader(), new Class<?>[]{FileChange.class}, (change, getFile, none) -> file))
                        .collect(Collectors.toList()));
    }
}
