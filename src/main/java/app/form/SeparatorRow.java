package app.form;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a horizontal separator, either a text pattern repeated across the row or a two-line rule
 * when no pattern is given.
 */
public final class SeparatorRow
  extends LayoutItem
{
  private String text;
  private int rowHeight;
  int fontHeight;
  private int color;
  private int margin;
  
  public SeparatorRow(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, byte paramByte)
  {
    super(paramBoolean, paramInt1, paramInt2, paramInt3, paramByte);
  }
  
  protected final void setup(String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramString != null)
    {
      text = "";
      fontHeight = AppUtils.font.getHeight();
      int i = AppUtils.font.stringWidth(paramString);
      // repeat the pattern across the width left between both margins
      int count = (ScreenManager.width - (paramInt1 << 1)) / i;
      for (int j = 0; j < count; j++) {
        text = new StringBuffer(String.valueOf(text)).append(paramString).toString();
      }
    }
    else
    {
      // With no pattern the text stays null and the row draws two one-pixel lines, so 2 is the
      // height used for centring.
      fontHeight = 2;
    }
    margin = paramInt1;
    rowHeight = paramInt2;
    color = paramInt3;
  }
  
  final void paint(int paramInt1, int paramInt2, Graphics paramGraphics)
  {
    // Centres the content vertically: the shift applies after the subtraction, so a 20-pixel row
    // with 14-pixel font starts 3 pixels down.
    paramInt1 += (rowHeight - fontHeight >> 1);
    if (text != null)
    {
      // 0xFF000000 selects ScreenManager.textColor instead of the row's own colour.
      if (color != 0xFF000000) {
        paramGraphics.setColor(color);
      } else {
        paramGraphics.setColor(ScreenManager.textColor);
      }
      paramGraphics.drawString(text, margin, paramInt1, Graphics.TOP | Graphics.LEFT);
      return;
    }
    paramGraphics.setColor(271688);
    paramGraphics.drawLine(margin, paramInt1, ScreenManager.width - margin, paramInt1);
    paramGraphics.setColor(2119314);
    paramGraphics.drawLine(margin, paramInt1 + 1, ScreenManager.width - margin, paramInt1 + 1);
  }
}
