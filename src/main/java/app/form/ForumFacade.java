/*
 * Front end over the static ScreenManager. The constructors build its shared instance once, apply
 * a fixed colour theme and tiled background, and optionally store a game id, a cp id and endpoint
 * text. The other methods forward to ScreenManager screens: home, upload, score page, coin
 * payment, and goods or score submission. All state lives in ScreenManager and FormScreen statics,
 * so every facade instance reads and writes the same values. A constructor must run first, because
 * the methods that test core do nothing while it is null.
 */
package app.form;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ForumFacade
{
  /**
   * Set only by a constructor that runs while ScreenManager.ready is false; later instances reuse
   * it.
   */
  protected static ScreenManager core = null;
  public static final int INDEX_FIRST = 0;
  public static final int INDEX_SECOND = 1;
  public static final int INDEX_THIRD = 2;
  public static final int INDEX_FOURTH = 3;
  
  public ForumFacade(MIDlet midlet, Display display, Displayable displayable, int leftSoftKey, int rightSoftKey, int width, int height)
  {
    // Later facades keep the existing manager but still reapply the theme and background.
    if (!ScreenManager.ready) {
      core = new ScreenManager(midlet, display, displayable, leftSoftKey, rightSoftKey, width, height);
    }
    initTheme();
    // Raised only after initTheme has run.
    ScreenManager.ready = true;
  }
  
  public ForumFacade(MIDlet midlet, Display display, Displayable displayable, int leftSoftKey, int rightSoftKey, int width, int height, int gameId, int cpId, String text)
  {
    if (!ScreenManager.ready) {
      core = new ScreenManager(midlet, display, displayable, leftSoftKey, rightSoftKey, width, height);
    }
    initTheme();
    ScreenManager.ready = true;
    // These are the same writes setEndpoint makes, and they overwrite values stored by an earlier
    // facade.
    ScreenManager.gameId = gameId;
    ScreenManager.cpId = cpId;
    ScreenManager.endpointText = text;
  }
  
  public void update()
  {
    if (core != null) {
      ScreenManager.showHome();
    }
  }
  
  public void setCallback(PageListener listener)
  {
    if (core != null) {
      ScreenManager.showUpload(listener);
    }
  }
  
  public void tick()
  {
    if (core != null) {
      ScreenManager.showHome();
    }
  }
  
  public void loadPage(int gameId, int cpId, PageListener listener)
  {
    if (core != null) {
      ScreenManager.showUpload(gameId, cpId, listener);
    }
  }
  
  public void setViewport(int gameId, int cpId)
  {
    if (core != null) {
      ScreenManager.showScorePage(gameId, cpId);
    }
  }
  
  public void reset()
  {
    if (core != null) {
      ScreenManager.showScorePage();
    }
  }
  
  /**
   * Returns FormScreen.loadingFlag as is, without checking core.
   */
  public boolean isReady()
  {
    return FormScreen.loadingFlag;
  }
  
  /**
   * Exceptions from the payment screen are printed and swallowed, so the caller gets no failure
   * signal; query and submit behave the same way.
   */
  public void fetch(String coinCount, String goodsId, int paramInt1, int paramInt2, PageListener listener)
  {
    try
    {
      ScreenManager.showPayCoins(coinCount, goodsId, listener);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void query(String goodsId, String count, int gameId, int cpId, PageListener listener)
  {
    try
    {
      ScreenManager.showSubmitGoods(goodsId, count, gameId, cpId, listener);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static void setEndpoint(int gameId, int cpId, String text)
  {
    ScreenManager.gameId = gameId;
    ScreenManager.cpId = cpId;
    ScreenManager.endpointText = text;
  }
  
  /**
   * Returns null before initialisation. Otherwise it returns a two-slot array: respCode and msg
   * from the cache when a respCode is cached; else two empty strings if the screen was exited,
   * clearing exitFlag; else two nulls. For example, after one exit with nothing cached, the first
   * call gives {"", ""} and the second gives {null, null}.
   */
  public String[] getResponseStatus()
  {
    if (core == null) {
      return null;
    }
    String[] status = new String[2];
    if ((ScreenManager.cache != null) && (ScreenManager.cache.get("respCode") != null))
    {
      status[0] = ScreenManager.cache.get("respCode").toString();
      status[1] = ScreenManager.cache.get("msg").toString();
    }
    else if (ScreenManager.screen.exitFlag)
    {
      status[0] = "";
      status[1] = "";
      ScreenManager.screen.exitFlag = false;
    }
    return status;
  }
  
  public void submit(String goodsId, String count, PageListener listener)
  {
    try
    {
      ScreenManager.showSubmitGoods(goodsId, count, listener);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Unlike submit, this lets exceptions reach the caller and returns showSubmitScore's result
   * directly.
   */
  public boolean validate(String score, String gateId, String gateDesc, String gateCount, PageListener listener)
  {
    return ScreenManager.showSubmitScore(score, gateId, gateDesc, gateCount, listener);
  }
  
  public static boolean sendRequest(String score, String gateId, String gateDesc, String gateCount, int gameId, int cpId, PageListener listener)
  {
    return ScreenManager.showSubmitScore(score, gateId, gateDesc, gateCount, gameId, cpId, listener);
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
    // Clears HttpCommunicator.useProxy on every theme setup, overriding any earlier
    // setVerbose(true).
    setVerbose(false);
    // With a 16-pixel font rowHeight is 18, giving a divider size of 16; a 20-pixel font gives 22, capped
    // at 16.
    int rowHeight = AppUtils.font.getHeight() + 2;
    // The selection, button, prompt-title and text gradients take their size from rowHeight, so
    // they follow the font; the bar-edge gradient uses a quarter of the screen width.
    ScreenManager.barGradient = AppUtils.gradientColors(12, 3164256, 1650754);
    ScreenManager.barEdgeGradient = AppUtils.gradientColors(ScreenManager.width / 4, 2311520, 7709902);
    ScreenManager.progressGradient = AppUtils.gradientColors(30, 666954, 1462661);
    ScreenManager.selectionGradient = AppUtils.gradientColors(rowHeight > 18 ? 16 : rowHeight - 2, 2915263, 1264507);
    ScreenManager.buttonGradient = AppUtils.gradientColors(rowHeight, 3318527, 1133951);
    ScreenManager.promptTitleGradient = AppUtils.gradientColors(rowHeight, 42492, 92087);
    ScreenManager.textColors = AppUtils.gradientColors(rowHeight + 4, 1208241, 731974);
    try
    {
      // Tiles region 0 between the title bar and the bottom bar: on a 320-pixel screen with
      // 20-pixel bars, the tiled height is 280. If the image cannot be loaded, the error is
      // ignored and the theme stays without a background.
      drawBackground(Image.createImage("/QQForum/background.png"), 0, getTopInset(), ScreenManager.width, ScreenManager.height - getBottomInset() - getTopInset(), 0);
    }
    catch (Exception e) {}
  }
  
  public void drawBackground(Image image, int x, int y, int width, int height, int region)
  {
    ScreenManager.setTiledRegion(image, x, y, width, height, region);
  }
  
  public void showPage(int region)
  {
    ScreenManager.clearTiles(region);
  }
  
  /**
   * Its only effect is writing HttpCommunicator.useProxy.
   */
  public void setVerbose(boolean useProxy)
  {
    HttpCommunicator.useProxy = useProxy;
  }
  
  public int getTopInset()
  {
    return FormScreen.titleBarHeight;
  }
  
  public int getBottomInset()
  {
    return FormScreen.barHeight;
  }
}
