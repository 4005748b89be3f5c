package app.form;

import java.util.Vector;

public final class Document {
   /**
    * Stays null until a root message is assigned.
    */
   Message root = null;

   public Document() {
      new Vector();
   }
}
