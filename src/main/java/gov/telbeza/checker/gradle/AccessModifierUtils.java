/*
 * Maps the access level names public, protected, private and package to ASM access flag bits, and
 * tests class or member access flags against those names. Unknown names never match, and they can
 * be listed ahead of time to reject bad configuration.
 */
package gov.telbeza.checker.gradle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;

public class AccessModifierUtils {

    /**
     * Only these three visibility bits are compared, so flags such as static or final never affect
     * a match.
     */
    private static final int COMPARISON_MASK = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED;
    private static final Map<String, Integer> NAME_TO_MASK;
    private static final String NAME_PACKAGE = "package";

    static {
        NAME_TO_MASK = new HashMap<>();
        // Package access has no flag bit, so it maps to zero and is handled separately in
        // hasAccess.
        NAME_TO_MASK.put(NAME_PACKAGE, 0);
        NAME_TO_MASK.put("public", Opcodes.ACC_PUBLIC);
        NAME_TO_MASK.put("protected", Opcodes.ACC_PROTECTED);
        NAME_TO_MASK.put("private", Opcodes.ACC_PRIVATE);
    }

    // Check whether any of the access level strings indicates given access level bitmask (ex. ACC_PUBLIC)
    public static boolean hasAccess(String[] modifierNames, int accessFlags) {
        return Arrays.stream(modifierNames)
                .anyMatch(modifier -> hasAccess(modifier, accessFlags));
    }

    // Check whether access level string indicates given access level bitmask (ex. ACC_PUBLIC)
    public static boolean hasAccess(String modifierName, int accessFlags) {
        Integer mask = NAME_TO_MASK.get(modifierName);
        if (mask == null) {
            return false;
        }

        if (modifierName.equals(NAME_PACKAGE)) {
            // Package access means none of the three visibility bits is set: ACC_STATIC alone
            // matches, ACC_PUBLIC|ACC_STATIC does not.
            return ((accessFlags & COMPARISON_MASK) == 0);
        }

        return ((accessFlags & COMPARISON_MASK & mask) != 0);
    }

    public static Collection<String> findUnknownModifiers(String[] modifierNames) {
        if (modifierNames == null) {
            return Collections.emptyList();
        }

        return Arrays.stream(modifierNames)
                .filter(flagName -> !isFlagRecognized(flagName))
                .collect(Collectors.toList());
    }

    public static boolean isFlagRecognized(String modifier) {
        return NAME_TO_MASK.containsKey(modifier);
    }
}
