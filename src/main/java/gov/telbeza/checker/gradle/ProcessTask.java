/*
 * Rewrites compiled class files under the project build directory in place. Gradle's reported
 * changes for that directory or, on a full run, a walk of the whole tree feed each file into one
 * handler. The handler skips anything but regular .class files, passes the bytes to a processor
 * built from the extension, and overwrites the file only when processed bytecode comes back.
 */
package gov.telbeza.checker.gradle;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.FileCollection;
import org.gradle.api.specs.Specs;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.FileChange;
import org.gradle.work.InputChanges;
import org.slf4j.Logger;

@CacheableTask
public class ProcessTask extends DefaultTask {
    /**
     * Used only to form log names relative to the build directory.
     */
    private final Path buildPath = getProject().getBuildDir().toPath();
    private final Logger logger = getLogger();
    private final FileCollection input;
    private final Processor processor;

    @Inject
    public ProcessTask(CheckerProcessorExtension extension) {
        processor = new Processor(extension);
        input = getProject().files(getProject().getBuildDir());
        // This spec never matches, so Gradle never treats the task as up to date and runs the
        // action on every build.
        getOutputs().upToDateWhen(Specs.satisfyNone());
    }

    @TaskAction
    public void execute(InputChanges inputChanges) {
        // Deleted files also arrive here, but handle drops them because they are no longer regular
        // files.
        if (inputChanges.isIncremental()) {
            Iterable<FileChange> fileChanges = inputChanges.getFileChanges(input);
            for(FileChange fileChange : fileChanges) {
                handle(fileChange.getFile());
            }
        } else {
            try {
                Path buildDir = getProject().getBuildDir().toPath();
                // A missing build directory leaves nothing to walk, so the task does nothing.
                if(Files.isDirectory(buildDir)) {
                    Files.walkFileTree(buildDir, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            handle(file.toFile());
                            return FileVisitResult.CONTINUE;
                        }
                    });
                }
            } catch(IOException e) {
                // An IO failure while walking aborts the task, whereas per-file failures in handle
                // are only logged.
                throw new RuntimeException(e);
            }
        }
    }

    private void handle(File file) {
        String name = file.getName();
        Path filePath = file.toPath();
        if(!name.endsWith(".class") || !Files.isRegularFile(filePath)) {
            return;
        }

        // For a file at buildDir/classes/A.class this yields classes/A.class.
        String relativeName = buildPath.relativize(filePath).toString();
        try {
            logger.debug("Applying processing to class: {}", relativeName);
            byte[] original = Files.readAllBytes(filePath);
            ProcessResult processResult = processor.processClass(original);
            // When no processed bytecode is returned, the file is not rewritten.
            if(processResult.hasProcessedBytecode()) {
                Files.write(filePath, processResult.getProcessedBytecode());
            }
        } catch(IOException ex) {
            logger.error("Failed to process class '{}' due to IO error", relativeName, ex);
        }
    }
}
