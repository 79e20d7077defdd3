package gov.telbeza.checker.gradle;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.gradle.api.Project;
import org.objectweb.asm.Type;

public class CheckerProcessorExtension {

    private static final String RUN_AFTER = "compileJava";
    private static final String KEY_NAME = "%NAME%";
    private static final String KEY_TYPE = "%TYPE%";

    // name of Gradle task that should be modified to run checker method processing
    private String runAfterTask = RUN_AFTER;

    // annotations that should be treated as indicating non-null values
    private String[] nonNullAnnotations = new String[]{"javax.annotation.Nonnull", "jakarta.annotation.Nonnull"};

    // format of message to add to new exception if null parameters are checked with inserted logic
    private String nullParameterMessageFormat = "'" + KEY_NAME + "' must not be null";

    // array containing the names of access levels that should be skipped when processing (can be passed to 'AccessModifierUtils#hasAccess(String[], int)')
    private String[] skippedAccessModifiers;

    // flag indicating whether null-checks go before a constructor's super(...) or this(...) call
    private boolean allowPreConstructor;

    // flag indicating whether null-checks should be added to @Nonnull parameters
    private boolean checkNullMethodParameters = true;

    /**
     * Substitutes the parameter name and simple type name into the configured format; a format
     * without the keys is returned unchanged.
     */
    public String formatNullMessage(String varName, String varDesc) {
        // varDesc is a JVM descriptor, e.g. "Ljava/lang/String;" becomes "java.lang.String" and
        // then "String" after the last dot is cut.
        String varSimpleDesc = Type.getType(varDesc).getClassName();
        // For types without a package, lastIndexOf returns -1, so substring(0) keeps the whole
        // name.
        varSimpleDesc = varSimpleDesc.substring(varSimpleDesc.lastIndexOf('.') + 1);

        return nullParameterMessageFormat
                .replace(KEY_NAME, varName)
                .replace(KEY_TYPE, varSimpleDesc);
    }

    /**
     * With no skipped modifiers configured, no access level is ever skipped.
     */
    public boolean shouldSkipAccessLevel(int access) {
        if (skippedAccessModifiers == null) {
            return false;
        }
        return AccessModifierUtils.hasAccess(skippedAccessModifiers, access);
    }

    public String getRunAfterTask() {
        return runAfterTask;
    }

    public void setRunAfterTask(String runAfterTask) {
        this.runAfterTask = runAfterTask;
    }

    public String[] getNonNullAnnotations() {
        return nonNullAnnotations;
    }

    public void setNonNullAnnotations(String[] nonNullAnnotations) {
        this.nonNullAnnotations = nonNullAnnotations;
    }

    public String getNullParameterMessageFormat() {
        return nullParameterMessageFormat;
    }

    public void setNullParameterMessageFormat(String nullParameterMessageFormat) {
        this.nullParameterMessageFormat = nullParameterMessageFormat;
    }

    public String[] getSkippedAccessModifiers() {
        return skippedAccessModifiers;
    }

    /**
     * Rejects unknown names at configuration time so a typo fails the build instead of silently
     * matching nothing; null is accepted and means skip nothing.
     */
    public void setSkippedAccessModifiers(String[] skippedAccessModifiers) {
        Collection<String> unknownModifiers = AccessModifierUtils.findUnknownModifiers(skippedAccessModifiers);
        if (!unknownModifiers.isEmpty()) {
            throw new IllegalArgumentException("Unknown access modifiers specified: " + String.join(", ", unknownModifiers));
        }
        this.skippedAccessModifiers = skippedAccessModifiers;
    }

    public boolean isAllowPreConstructor() {
        return allowPreConstructor;
    }

    public void setAllowPreConstructor(boolean allowPreConstructor) {
        this.allowPreConstructor = allowPreConstructor;
    }

    public boolean isCheckNullMethodParameters() {
        return checkNullMethodParameters;
    }

    public void setCheckNullMethodParameters(boolean checkNullMethodParameters) {
        this.checkNullMethodParameters = checkNullMethodParameters;
    }

    /**
     * Each call creates a new helper with its own thread pool, which is shut down when that run
     * ends.
     */
    public void process(@Nonnull Project project) {
        new ProcessingHelper(project, this).execute();
    }

    /**
     * Only the null-check option is reported; an empty string means no checks are enabled.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        if (checkNullMethodParameters) {
            sb.append(" - Checking @Nonnull parameters\n");
        }

        return sb.toString();
    }
}
