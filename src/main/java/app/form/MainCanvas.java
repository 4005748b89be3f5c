package app.form;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Single slot shared by the event callbacks and the run loop; 0 means none, and a second press
   * before the next frame replaces the first.
   */
  private volatile int pendingKey;
  
  public MainCanvas()
  {
    setFullScreenMode(true);
    FormScreen.touchInput = hasPointerEvents();
    new StringBuffer("==== is Support Touch = ").append(FormScreen.touchInput).toString();
    ScreenManager.display.setCurrent(this);
    // The busy flag keeps a second MainCanvas from starting another loop thread; clearing it ends
    // the loop.
    if (!ScreenManager.busy)
    {
      ScreenManager.busy = true;
      new Thread(this).start();
    }
  }
  
  public final void run()
  {
    while (ScreenManager.busy) {
      try
      {
        int key = pendingKey;
        if (key != 0)
        {
          // Taken before handling, so a press during handling stays for the next frame.
          pendingKey = 0;
          ScreenManager.screen.handleKey(key);
        }
        if (ScreenManager.screen != null)
        {
          ScreenManager.screen.tick();
          ScreenManager.screen.repaintIfNeeded();
          // Advances once per frame that reaches a canvas.
          FormScreen.frameCount += 1;
        }
        Thread.sleep(50);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  public final void keyPressed(int paramInt)
  {
    pendingKey = paramInt;
  }
  
  protected final void pointerPressed(int paramInt1, int paramInt2)
  {
    paramInt1 = hitTestKey(paramInt1, paramInt2);
    if (paramInt1 == -100) {
      return;
    }
    pendingKey = paramInt1;
  }
  
  protected final void pointerReleased(int paramInt1, int paramInt2)
  {
    paramInt1 = hitTestKey(paramInt1, paramInt2);
    if (paramInt1 == -100) {
      return;
    }
    keyReleased(paramInt1);
  }
  
  // maps a tap on the left or right corner of the bottom bar to a soft-key code, -100 otherwise
  private int hitTestKey(int paramInt1, int paramInt2)
  {
    int i = FormScreen.screenHeight;
    int j = FormScreen.screenWidth;
    int k = FormScreen.barHeight;
    int result = -100;
    if (inRect(paramInt1, paramInt2, 0, i - k, 24, k)) {
      result = ScreenManager.leftSoftKey;
    } else if (inRect(paramInt1, paramInt2, j - 24, i - k, 24, k)) {
      result = ScreenManager.rightSoftKey;
    }
    return result;
  }
  
  private static boolean inRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    // Every comparison is strict, so a tap exactly on an edge is a miss.
    return (paramInt1 > paramInt3) && (paramInt1 < paramInt3 + 24) && (paramInt2 > paramInt4) && (paramInt2 < paramInt4 + paramInt6);
  }
  
  public final void paint(Graphics paramGraphics)
  {
    ScreenManager.screen.paintScreen(paramGraphics);
  }
}
