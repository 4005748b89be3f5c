package app.form;

import javax.microedition.lcdui.Graphics;

public abstract class LayoutItem {
   /**
    * Set by each subclass: ImageItem uses 5 and ButtonItem uses 2.
    */
   byte kind;
   int y;
   int height;
   int x;
   boolean visible;
   int index;
   int width;
   /**
    * An item paints as focused when this equals the focusIndex passed to paint.
    */
   int selectedIndex = -1;

   protected LayoutItem(boolean visible, int selectedIndex, int index, int reserved, byte kind) {
      try {
         this.visible = visible;
         this.selectedIndex = selectedIndex;
         this.index = index;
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
