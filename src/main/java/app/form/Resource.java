package app.form;

/**
 * A Message node that the parser builds for each element.
 */
public class Resource extends Message {
}
