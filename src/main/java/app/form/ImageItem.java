/*
 * Image element of a laid-out page, kind 5. Each paint takes the image from PageLayout.images or
 * the error image, places it against the screen width and the height of its line, marks links, and
 * draws the image or a 40-pixel box when no image exists.
 */
package app.form;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageItem extends LayoutItem {
   int horizontalAlign;
   int imageId;
   int verticalAlign;

   ImageItem(boolean isLink, int linkIndex, int line, int order) {
      super(isLink, linkIndex, line, order, (byte)5);
   }

   final void paint(int top, int focusIndex, Graphics g) {
      Image image;
      // image index is 1-based
      if (this.imageId > 0 && this.imageId <= PageLayout.images.size()) {
         image = (Image)PageLayout.images.elementAt(this.imageId - 1);
      } else {
         image = PageLayout.errorImage;
      }

      // Align 2 centres: a screen width of 240 and an item width of 100 give x = 70. Align 3
      // right-aligns with an 8-pixel margin. Other values keep x.
      switch(this.horizontalAlign) {
      case 2:
         this.x = ScreenManager.width - this.width >> 1;
         break;
      case 3:
         this.x = ScreenManager.width - this.width - 8;
      }

      int lineHeight = this.height;
      // Line height is the difference between this line's entry in lineHeights and the next one.
      // The last line uses the item's own height.
      if (this.line < PageLayout.lineHeights.size() - 1) {
         lineHeight = ((Integer)PageLayout.lineHeights.elementAt(this.line + 1)).intValue() - ((Integer)PageLayout.lineHeights.elementAt(this.line)).intValue();
      }

      switch(this.verticalAlign) {
      case 2:
         top += lineHeight - this.height - 2 >> 1;
         break;
      case 3:
         top += lineHeight - this.height;
      }

      if (this.isLink) {
         g.setColor(ScreenManager.imageLinkColor);
         if (this.linkIndex == focusIndex) {
            // A focused link gets a filled rectangle 1 pixel larger on each side. An unfocused
            // link gets an underline 1 pixel below the image.
            g.fillRect(this.x - 1, top - 1, this.width + 2, this.height + 2);
         } else {
            g.drawLine(this.x, top + this.height + 1, this.x + this.width, top + this.height + 1);
         }
      }

      if (image != null) {
         g.drawImage(image, this.x, top, Graphics.TOP | Graphics.LEFT);
      } else {
         g.drawRect(this.x, top, 40, 40);
      }
   }
}
