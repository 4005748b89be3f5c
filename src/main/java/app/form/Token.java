/*
 * A Message subtype that adds no fields or behavior.
 */
package app.form;

public final class Token extends Message {
}
