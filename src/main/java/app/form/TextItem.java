/*
 * TextItem is a layout item of kind 0 that draws one run of text at its stored x and at a top
 * given by the caller. Its width and height are measured once, when it is built. paint chooses
 * colors from link state and selection, then applyFont may replace the color and font before the
 * string is drawn.
 */
package app.form;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextItem extends LayoutItem {
   private String text;
   int textColor;
   int fontSize;
   int fontStyle;

   TextItem(String text, boolean isLink, int linkIndex, int line, int order, FormScreen owner) {
      super(isLink, linkIndex, line, order, (byte)0);
      this.text = text;
      // Size is measured with the shared AppUtils.font, not with any font that applyFont sets
      // later.
      this.width = AppUtils.font.stringWidth(text);
      this.height = AppUtils.font.getHeight();
   }

   private void applyFont(Graphics g) {
      // -16777216 is the default color parseTag gives text tags; it keeps whatever color paint
      // already chose.
      if(this.textColor != -16777216) {
         g.setColor(this.textColor);
      }

      // The font is replaced unless both codes are -1; a style code outside 1 to 7 is stored back
      // as 0, so later paints see 0.
      if(this.fontStyle != -1 || this.fontSize != -1) {
         switch(this.fontStyle) {
         case 1:
            this.fontStyle = 1;
            break;
         case 2:
            this.fontStyle = 2;
            break;
         case 3:
            this.fontStyle = 3;
            break;
         case 4:
            this.fontStyle = 4;
            break;
         case 5:
            this.fontStyle = 5;
            break;
         case 6:
            this.fontStyle = 6;
            break;
         case 7:
            this.fontStyle = 7;
            break;
         default:
            this.fontStyle = 0;
         }

         // Map the page's size code to a Font size constant.
         int size;
         // Size code 1 gives SIZE_LARGE, 2 gives SIZE_MEDIUM, and any other code, 0 included,
         // gives SIZE_SMALL.
         switch(this.fontSize) {
         case 1:
            size = Font.SIZE_LARGE;
            break;
         case 2:
            size = Font.SIZE_MEDIUM;
            break;
         default:
            size = Font.SIZE_SMALL;
         }

         g.setFont(Font.getFont(Font.FACE_SYSTEM, this.fontStyle, size));
      }

   }

   final void paint(int top, int selected, Graphics g) {
      try {
         if(this.isLink) {
            g.setColor(ScreenManager.linkColor);
            // applyFont runs after the focused color is set, so a custom textColor overrides it.
            if(this.linkIndex == selected) {
               g.fillRect(this.x, top, this.width, this.height);
               g.setColor(ScreenManager.focusedLinkTextColor);
               this.applyFont(g);
               g.drawString(this.text, this.x, top, Graphics.TOP | Graphics.LEFT);
            } else {
               // The underline is drawn in the link color before the text color is set.
               g.drawLine(this.x, top + this.height, this.x + this.width, top + this.height);
               g.setColor(ScreenManager.linkTextColor);
               this.applyFont(g);
               g.drawString(this.text, this.x, top, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            g.setColor(ScreenManager.textColor);
            this.applyFont(g);
            g.drawString(this.text, this.x, top, Graphics.TOP | Graphics.LEFT);
         }
      } catch (Exception e) {
      }

   }
}
