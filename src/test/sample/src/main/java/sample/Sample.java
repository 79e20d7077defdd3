/*
 * Gives the tests a constructor, instance, static, private and inner-class methods with annotated
 * parameters. Base counts constructor runs, so tests can tell whether super ran before a check.
 */
package sample;

import javax.annotation.Nonnull;

public class Sample extends Base {

    public Sample(@Nonnull String name) {
        super(name);
    }

    public String join(@Nonnull String text, @Nonnull Object[] parts, @Nonnull int count) {
        return text + parts.length + count;
    }

    public static String wide(long first, @Nonnull String text, double last) {
        return first + text + last;
    }

    private String hidden(@Nonnull String text) {
        return text;
    }

    public String custom(@NotNull String text) {
        return text;
    }

    public class Inner {
        public Inner(@Nonnull String text) {
        }
    }
}

class Base {
    /**
     * Incremented by each Base constructor run and read reflectively by the tests.
     */
    static int constructed;

    Base(String name) {
        constructed++;
    }
}
