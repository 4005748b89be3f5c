/*
 * Row that draws a horizontal divider, either a text pattern repeated between two margins or a
 * two-pixel double line. Either one is centred vertically in a row of set height.
 */
package app.form;

import javax.microedition.lcdui.Graphics;

public final class SeparatorRow
  extends LayoutItem
{
  private String text;
  private int rowHeight;
  int fontHeight;
  private int color;
  private int margin;
  
  public SeparatorRow(boolean isLink, int linkIndex, int line, int order, byte kind)
  {
    super(isLink, linkIndex, line, order, kind);
  }
  
  protected final void setup(String pattern, int space, int height, int lineColor)
  {
    if (pattern != null)
    {
      text = "";
      fontHeight = AppUtils.font.getHeight();
      int patternWidth = AppUtils.font.stringWidth(pattern);
      // repeat the pattern across the width left between both margins
      int count = (ScreenManager.width - (space << 1)) / patternWidth;
      for (int j = 0; j < count; j++) {
        text = new StringBuffer(String.valueOf(text)).append(pattern).toString();
      }
    }
    else
    {
      // With no pattern, text stays null, and height 2 matches the two lines paint draws.
      fontHeight = 2;
    }
    margin = space;
    rowHeight = height;
    color = lineColor;
  }
  
  final void paint(int top, int focusIndex, Graphics g)
  {
    // Centres the content: a 20-pixel row holding a 2-pixel line shifts it down 9 pixels.
    top += (rowHeight - fontHeight >> 1);
    if (text != null)
    {
      // 0xFF000000 selects ScreenManager.textColor instead of the row's own colour.
      if (color != 0xFF000000) {
        g.setColor(color);
      } else {
        g.setColor(ScreenManager.textColor);
      }
      g.drawString(text, margin, top, Graphics.TOP | Graphics.LEFT);
      return;
    }
    g.setColor(271688);
    g.drawLine(margin, top, ScreenManager.width - margin, top);
    g.setColor(2119314);
    g.drawLine(margin, top + 1, ScreenManager.width - margin, top + 1);
  }
}
