/*
 * Formats greetings from a fixed prefix, and of() appends an id to that prefix before
 * construction.
 */
package example;

import javax.annotation.Nonnull;

public class Greeter {
    private final String greeting;

    public Greeter(@Nonnull String greeting) {
        this.greeting = greeting;
    }

    public String greet(@Nonnull String name, int times) {
        // With times 3 this gives "Hi, Ann! x3", while a times of 1 or less adds no suffix.
        return greeting + ", " + name + "!" + (times > 1 ? " x" + times : "");
    }

    public static Greeter of(long id, @Nonnull String greeting) {
        return new Greeter(greeting + " #" + id);
    }
}
