/*
 * Holds the root Message of a tree; root starts out null.
 */
package app.form;

public final class Document {
   Message root = null;

   public Document() {
   }
}
