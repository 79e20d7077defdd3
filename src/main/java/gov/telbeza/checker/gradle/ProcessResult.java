/*
 * Holds the rewritten bytecode of one processed class, or null when there is nothing to write
 * back.
 */
package gov.telbeza.checker.gradle;

import javax.annotation.Nullable;

public class ProcessResult {

    private final byte[] processedBytecode;

    public ProcessResult(@Nullable byte[] processedBytecode) {
        this.processedBytecode = processedBytecode;
    }

    public boolean hasProcessedBytecode() {
        return processedBytecode != null;
    }

    @Nullable
    public byte[] getProcessedBytecode() {
        return processedBytecode;
    }
}
