/*
 * Abstract base for positioned page elements. It holds position, size, the line index and a kind
 * byte, and subclasses paint themselves from a top coordinate and the focused link index.
 */
package app.form;

import javax.microedition.lcdui.Graphics;

public abstract class LayoutItem {
   byte kind;
   int y;
   int height;
   int x;
   boolean isLink;
   int line;
   int width;
   int linkIndex = -1;

   protected LayoutItem(boolean isLink, int linkIndex, int line, int order, byte kind) {
      try {
         this.isLink = isLink;
         this.linkIndex = linkIndex;
         this.line = line;
         this.kind = kind;
      } catch (Exception e) {
      }

   }

   int getWidth() {
      return this.width;
   }

   int getHeight() {
      return this.height;
   }

   abstract void paint(int top, int focusIndex, Graphics g);
}
