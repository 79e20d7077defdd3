package gov.telbeza.checker.gradle;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.Action;
import org.gradle.api.Describable;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Runs a Gradle project directory in-process: ProjectBuilder applies its build.gradle and runs the
 * afterEvaluate actions, the JDK compiler stands in for Gradle's own compile step, then
 * compileJava's later actions run.
 */
public class ExampleStart {

    public static void main(String[] args) {
        // Without an argument, the directory "example" is built.
        final File classesDir = build(project(new File(args.length > 0 ? args[0] : "example")));
        if (classesDir != null) {
            // Null where the build has no compileJava task.
            System.out.println("Compiled classes handed to compileJava's actions: " + classesDir);
        }
        // Gradle's worker threads outlive the project, so the JVM is ended here
        System.exit(0);
    }

    public static Project project(@Nonnull File projectDir) {
        final File dir = projectDir.getAbsoluteFile();
        final Project project = ProjectBuilder.builder()
                .withProjectDir(dir)
                .withGradleUserHomeDir(new File(dir, "build/gradle-home"))
                .build();
        project.apply(Collections.singletonMap("from", new File(dir, "build.gradle")));
        // runs the afterEvaluate actions, as Gradle does once the build script is done; a full
        // evaluate() needs Gradle's module manifests, which the gradle-api jar lacks
        final ProjectInternal evaluated = (ProjectInternal) project;
        // Runs only the afterEvaluate actions here, since a full evaluate() needs module manifests
        // the gradle-api jar lacks.
        evaluated.getProjectEvaluationBroadcaster().afterEvaluate(evaluated, evaluated.getState());
        return project;
    }

    /**
     * Compiles the main source set, then runs what compileJava holds after its own compile
     * action. Returns the classes directory, or null where the build has no compileJava task.
     */
    public static File build(@Nonnull Project project) {
        final Task compileJava = project.getTasks().findByName("compileJava");
        if (compileJava == null) {
            return null;
        }
        final File classesDir = compile(project);
        boolean afterCompile = false;
        for (Action<? super Task> action : compileJava.getActions()) {
            // Actions up to and including "Execute compile" are skipped; the flag is set after
            // this check, so the compile action itself never runs here.
            if (afterCompile) {
                action.execute(compileJava);
            }
            afterCompile |= "Execute compile".equals(((Describable) action).getDisplayName());
        }
        return classesDir;
    }

    /**
     * Gradle's own compile step: the main source set into its classes directory, with -g as
     * Gradle compiles by default.
     */
    public static File compile(@Nonnull Project project) {
        final SourceSet main = project.getExtensions().getByType(SourceSetContainer.class).getByName("main");
        final File classesDir = main.getJava().getDestinationDirectory().get().getAsFile();
        classesDir.mkdirs();
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        final StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null);
        // The running JVM's classpath lets the sources resolve javax.annotation.Nonnull.
        final boolean compiled = compiler.getTask(null, files, null,
                Arrays.asList("-g", "-d", classesDir.getPath(), "-classpath", System.getProperty("java.class.path")),
                null, files.getJavaFileObjectsFromFiles(main.getJava().getFiles())).call();
        if (!compiled) {
            // A failed compile stops here rather than returning a classes directory with missing
            // classes.
            throw new IllegalStateException("Compiling " + main.getJava().getSrcDirs() + " failed");
        }
        return classesDir;
    }
}
