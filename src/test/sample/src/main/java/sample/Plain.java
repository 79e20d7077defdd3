/*
 * A class with no annotated parameters, used as the unchanged case.
 */
package sample;

public class Plain {
    public String echo(String text) {
        return text;
    }
}
