/*
 * A form button, kind 2, sized from the shared font and its label. It gathers the ButtonWidgets
 * that share its groupId and paints itself with one gradient when focused and another otherwise.
 */
package app.form;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ButtonItem extends LayoutItem {
   Vector items;
   int groupId;
   private String label;

   ButtonItem(int linkIndex, int line, int order, FormScreen owner) {
      super(true, linkIndex, line, order, (byte)2);
      // groupId stays -1 until set; collectItems matches widgets against it.
      this.groupId = -1;
      this.height = AppUtils.font.getHeight();
      this.width = 48;
   }

   final void setLabel(String label) {
      this.label = label;
      int labelWidth = AppUtils.font.stringWidth(label);
      // Width only grows, so a label narrower than the 48-pixel default keeps 48.
      if (this.width < labelWidth) {
         this.width = labelWidth;
      }

   }

   /**
    * Collects the widgets whose tag equals groupId. RequestData.prepare reads items, so this
    * must run first.
    */
   final void collectItems(Vector widgets) {
      // Replaces any earlier list. Every element must be a ButtonWidget, or the cast throws.
      this.items = new Vector();

      for(int i = 0; i < widgets.size(); ++i) {
         if (((ButtonWidget)widgets.elementAt(i)).groupId == this.groupId) {
            this.items.addElement(widgets.elementAt(i));
         }
      }

   }

   final void paint(int top, int focusIndex, Graphics g) {
      // The button is focused when its linkIndex equals the index passed in by the caller.
      if (this.linkIndex == focusIndex) {
         ScreenManager.paintGradient(g, this.x, top, this.width, this.height, ScreenManager.selectionGradient);
         g.setColor(80737);
         g.drawRoundRect(this.x, top, this.width, this.height, 3, 3);
         g.setColor(ScreenManager.focusedButtonTextColor);
      } else {
         ScreenManager.paintGradient(g, this.x, top, this.width, this.height, ScreenManager.buttonGradient);
         g.setColor(ScreenManager.buttonColor);
         g.setColor(80737);
         g.drawRoundRect(this.x, top, this.width, this.height, 3, 3);
         g.setColor(ScreenManager.buttonTextColor);
      }

      if (this.label != null) {
         // The label is centred and drawn 1 pixel below the top.
         g.drawString(this.label, this.x + (this.width >> 1), top + 1, Graphics.TOP | Graphics.HCENTER);
      }

   }
}
