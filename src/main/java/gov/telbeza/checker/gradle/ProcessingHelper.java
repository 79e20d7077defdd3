package gov.telbeza.checker.gradle;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.gradle.api.Project;
import org.gradle.api.tasks.SourceSetContainer;
import org.slf4j.Logger;

public class ProcessingHelper {

    /**
     * Leaves one core free, but always at least one thread, e.g. 8 cores give 7 workers and 1 core
     * gives 1.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

    private final Project project;
    private final Path buildPath;
    private final Logger logger;
    private final Processor processor;
    private final List<Future<?>> scheduled = new ArrayList<>();

    public ProcessingHelper(@Nonnull Project project, @Nonnull CheckerProcessorExtension extension) {
        this.project = project;
        this.buildPath = project.getBuildDir().toPath();
        this.logger = project.getLogger();
        this.processor = new Processor(extension);
    }

    public void execute() {
        SourceSetContainer sourceSets = project.getExtensions().getByType(SourceSetContainer.class);

        // get list of output class directories containing files we need to process
        List<File> classesDirectories = sourceSets
                .stream()
                .flatMap(sourceSet -> sourceSet.getOutput().getClassesDirs().getFiles().stream())
                .collect(Collectors.toList());

        logger.debug("Processing classes in project '{}'", project.getDisplayName());

        // Walking only schedules work; the files are processed concurrently while the walk
        // continues.
        try {
            // schedule processing of all files in all output class directories
            for (File dir : classesDirectories) {
                // Class directories that do not exist (e.g. a source set with no output) are
                // skipped.
                if (dir.isDirectory()) {
                    Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                            scheduleProcessing(path);
                            return FileVisitResult.CONTINUE;
                        }
                    });
                }
            }
        } catch (IOException e) {
            // On a walk failure, already queued jobs are abandoned and the failure is passed up to
            // fail the build.
            executorService.shutdownNow();
            throw new RuntimeException(e);
        }

        // wait for processing to finish
        executorService.shutdown();

        try {
            // A timeout is only logged; execution continues and files may be partly processed. An
            // interruption is logged and handed back to the caller.
            if (!executorService.awaitTermination(1, TimeUnit.DAYS)) {
                logger.error("Timed out waiting for class processing to finish");
            }
            // a class the processor failed on fails the build, as it does in ProcessTask
            for (Future<?> future : scheduled) {
                if (future.isDone()) {
                    future.get();
                }
            }
        } catch (InterruptedException ex) {
            logger.error("Interrupted waiting for class processing to finish", ex);
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }

        logger.debug("Processing complete for project '{}'", project.getDisplayName());
    }

    // check whether given file path is a class file and schedule parsing/processing of the file if so
    private void scheduleProcessing(@Nonnull Path filePath) {
        final String name = filePath.getFileName().toString();

        // file is a class file and not a directory?
        if (name.endsWith(".class") && Files.isRegularFile(filePath)) {
            scheduled.add(executorService.submit(() -> {
                // The path is shown relative to the build directory only for log messages.
                final String relativeName = buildPath.relativize(filePath).toString();

                try {
                    logger.debug("Applying processing to class: {}", relativeName);
                    byte[] original = Files.readAllBytes(filePath);

                    ProcessResult processResult = processor.processClass(original);
                    if (processResult.hasProcessedBytecode()) {
                        // Each task writes only its own file, so concurrent tasks never touch the
                        // same path.
                        Files.write(filePath, processResult.getProcessedBytecode());
                    }
                } catch (IOException ex) {
                    // IO failures are logged per class and do not stop other classes or fail the
                    // build.
                    logger.error("Failed to process class '{}' due to IO error", relativeName, ex);
                }
            }));
        }
    }
}
