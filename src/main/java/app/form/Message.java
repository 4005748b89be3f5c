/*
 * Tree node with a type and an ordered list of child Messages. addChild rejects null, childAt
 * returns null for out-of-range positions, and checkIndex rejects only negative positions.
 */
package app.form;

import java.util.Vector;

public class Message {
   Vector children = new Vector();
   int type;

   public final void setType(int type) {
      this.type = type;
   }

   public final void addChild(Message child) {
      if (child == null) {
         throw new NullPointerException();
      } else {
         this.children.addElement(child);
      }
   }

   public final Message childAt(int position) {
      if (position >= 0 && position < this.children.size()) {
         return (Message)this.children.elementAt(position);
      } else {
         return null;
      }
   }

   public final void checkIndex(int position) {
      if (position < 0) {
         throw new IllegalArgumentException();
      }
   }
}
