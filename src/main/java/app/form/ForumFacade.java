package app.form;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ForumFacade
{
  /**
   * Static, so it is shared by all instances; methods that check it do nothing until a constructor
   * has built it.
   */
  protected static ScreenManager core = null;
  public static final int INDEX_FIRST = 0;
  public static final int INDEX_SECOND = 1;
  public static final int INDEX_THIRD = 2;
  public static final int INDEX_FOURTH = 3;
  
  public ForumFacade(MIDlet paramMIDlet, Display paramDisplay, Displayable paramDisplayable, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // ScreenManager is built only while the ready flag is false, but initTheme runs on every
    // construction and resets all theme values.
    if (!ScreenManager.ready) {
      core = new ScreenManager(paramMIDlet, paramDisplay, paramDisplayable, paramInt1, paramInt2, paramInt3, paramInt4);
    }
    initTheme();
    ScreenManager.ready = true;
  }
  
  public ForumFacade(MIDlet paramMIDlet, Display paramDisplay, Displayable paramDisplayable, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, String paramString)
  {
    if (!ScreenManager.ready) {
      core = new ScreenManager(paramMIDlet, paramDisplay, paramDisplayable, paramInt1, paramInt2, paramInt3, paramInt4);
    }
    initTheme();
    ScreenManager.ready = true;
    // Same effect as setEndpoint.
    ScreenManager.pendingCount = paramInt5;
    ScreenManager.pendingKind = paramInt6;
    ScreenManager.pendingText = paramString;
  }
  
  public void update()
  {
    if (core != null) {
      ScreenManager.showHome();
    }
  }
  
  public void setCallback(PageListener paramPageListener)
  {
    if (core != null) {
      ScreenManager.showPage(paramPageListener);
    }
  }
  
  public void tick()
  {
    if (core != null) {
      ScreenManager.showHome();
    }
  }
  
  public void loadPage(int paramInt1, int paramInt2, PageListener paramPageListener)
  {
    if (core != null) {
      ScreenManager.showPageAt(paramInt1, paramInt2, paramPageListener);
    }
  }
  
  public void setViewport(int paramInt1, int paramInt2)
  {
    if (core != null) {
      ScreenManager.showPageIndex(paramInt1, paramInt2);
    }
  }
  
  public void reset()
  {
    if (core != null) {
      ScreenManager.showLoading();
    }
  }
  
  public boolean isReady()
  {
    return FormScreen.loadingFlag;
  }
  
  /**
   * Exceptions are printed and swallowed, so the caller sees no failure.
   */
  public void fetch(String paramString1, String paramString2, int paramInt1, int paramInt2, PageListener paramPageListener)
  {
    try
    {
      ScreenManager.showLinkPage(paramString1, paramString2, paramPageListener);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public void query(String paramString1, String paramString2, int paramInt1, int paramInt2, PageListener paramPageListener)
  {
    try
    {
      ScreenManager.showTextPageSized(paramString1, paramString2, paramInt1, paramInt2, paramPageListener);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public static void setEndpoint(int paramInt1, int paramInt2, String paramString)
  {
    ScreenManager.pendingCount = paramInt1;
    ScreenManager.pendingKind = paramInt2;
    ScreenManager.pendingText = paramString;
  }
  
  /**
   * Returns null before core exists, else a two-element array of code and message.
   */
  public String[] getResponseStatus()
  {
    if (core == null) {
      return null;
    }
    String[] arrayOfString1 = new String[2];
    // Assumes "msg" is cached whenever "respCode" is; toString on a missing entry throws.
    if ((ScreenManager.cache != null) && (ScreenManager.cache.get("respCode") != null))
    {
      arrayOfString1[0] = ScreenManager.cache.get("respCode").toString();
      arrayOfString1[1] = ScreenManager.cache.get("msg").toString();
    }
    else if (ScreenManager.canvas.exitFlag)
    {
      arrayOfString1[0] = new String("");
      arrayOfString1[1] = new String("");
      ScreenManager.canvas.exitFlag = false;
    }
    return arrayOfString1;
  }
  
  public void submit(String paramString1, String paramString2, PageListener paramPageListener)
  {
    try
    {
      ScreenManager.showTextPage(paramString1, paramString2, paramPageListener);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public boolean validate(String paramString1, String paramString2, String paramString3, String paramString4, PageListener paramPageListener)
  {
    return ScreenManager.showForm(paramString1, paramString2, paramString3, paramString4, paramPageListener);
  }
  
  public static boolean sendRequest(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, PageListener paramPageListener)
  {
    return ScreenManager.showFormSized(paramString1, paramString2, paramString3, paramString4, paramInt1, paramInt2, paramPageListener);
  }
  
  private void initTheme()
  {
    ScreenManager.textColor = 8829414;
    ScreenManager.linkColor = 3702457;
    ScreenManager.focusedLinkTextColor = 16777215;
    ScreenManager.linkTextColor = 12706301;
    ScreenManager.backgroundColor = 1397123;
    ScreenManager.menuBorderColor = 1991325;
    ScreenManager.menuColor = 731458;
    ScreenManager.menuTextColor = 8829158;
    ScreenManager.selectedMenuTextColor = 16777215;
    ScreenManager.barTextColor = 8829414;
    ScreenManager.buttonColor = 4760831;
    ScreenManager.buttonTextColor = 9295103;
    ScreenManager.focusedButtonTextColor = 16777215;
    ScreenManager.scrollTrackColor = 1782338;
    ScreenManager.scrollBorderColor = 865624;
    ScreenManager.titleColor = 16213002;
    ScreenManager.focusedFieldBorderColor = 11719149;
    ScreenManager.fieldColor = 7918079;
    ScreenManager.focusedFieldColor = 1397123;
    ScreenManager.editingTextColor = 1397123;
    // setVerbose actually sets HttpCommunicator.useProxy, so every construction turns it off.
    setVerbose(false);
    // With a 16-pixel font n2 is 18, giving a divider size of 16; a 20-pixel font gives 22, capped
    // at 16.
    int n2 = AppUtils.font.getHeight() + 2;
    ScreenManager.barGradient = AppUtils.gradientColors(12, 3164256, 1650754);
    ScreenManager.barEdgeGradient = AppUtils.gradientColors(ScreenManager.width / 4, 2311520, 7709902);
    ScreenManager.progressGradient = AppUtils.gradientColors(30, 666954, 1462661);
    ScreenManager.selectionGradient = AppUtils.gradientColors(n2 > 18 ? 16 : n2 - 2, 2915263, 1264507);
    ScreenManager.buttonGradient = AppUtils.gradientColors(n2, 3318527, 1133951);
    ScreenManager.promptTitleGradient = AppUtils.gradientColors(n2, 42492, 92087);
    ScreenManager.textColors = AppUtils.gradientColors(n2 + 4, 1208241, 731974);
    // If the image cannot be loaded the exception is ignored and no background region is set.
    try
    {
      // The region sits between the top inset and the bottom bar; on a 320-pixel screen with
      // insets 20 and 30 it is 270 tall.
      drawBackground(Image.createImage("/QQForum/background.png"), 0, getTopInset(), ScreenManager.width, ScreenManager.height - getBottomInset() - getTopInset(), 0);
    }
    catch (Exception localException) {}
  }
  
  public void drawBackground(Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    ScreenManager.setTiledRegion(paramImage, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5);
  }
  
  public void showPage(int paramInt)
  {
    ScreenManager.clearTiles(paramInt);
  }
  
  /**
   * Despite the name, this switches the proxy setting.
   */
  public void setVerbose(boolean paramBoolean)
  {
    HttpCommunicator.useProxy = paramBoolean;
  }
  
  public int getTopInset()
  {
    return FormScreen.textOffset;
  }
  
  public int getBottomInset()
  {
    return FormScreen.barHeight;
  }
}
