package gov.telbeza.checker.gradle;

import javax.annotation.Nonnull;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;

/**
 * Registers the "checkerProcessing" extension and appends class rewriting to the end of the
 * configured task.
 */
public class CheckerProcessorPlugin implements Plugin<Project> {

    private static final String EXTENSION_NAME = "checkerProcessing";

    @Override
    public void apply(@Nonnull Project project) {
        // configure project with checker processing extension
        final CheckerProcessorExtension extension = project
                .getExtensions()
                .create(EXTENSION_NAME, CheckerProcessorExtension.class);

        // the build script's checkerProcessing block runs after apply, so the task is looked up
        // once the project is evaluated
        project.afterEvaluate(evaluated -> {
            // fetch name of Gradle task after which processing will execute
            String runAfterTaskName = extension.getRunAfterTask();

            if (runAfterTaskName != null) {
                try {
                    // find task and add processing logic to end of it (after configuring) using "doLast" phase
                    project.getTasks().named(runAfterTaskName).configure(task -> task.doLast(new Action<Task>() {
                        // An anonymous Action rather than a lambda keeps the type explicit for Gradle.
                        @Override
                        public void execute(@Nonnull Task ignored) {
                            // Runs after the task's outputs exist, so the freshly compiled class files
                            // are rewritten in place.
                            extension.process(project);
                        }
                    }));
                } catch (UnknownTaskException ex) {
                    project
                            .getLogger()
                            .warn("Cannot insert checker processor, could not find task by name '{}'", runAfterTaskName);
                }
            } else {
                project
                        .getLogger()
                        .warn("Cannot insert checker processor, no task specified as 'runAfterTask'");
            }
        });
    }
}
