/*
 * Full-screen canvas that drives the form UI from one background thread. That thread loops about
 * every 50 ms while ScreenManager.busy stays true. Key and pointer events only store a code in
 * pendingKey; the loop passes the code to the current screen, then ticks and repaints that screen.
 */
package app.form;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Holds one key per frame, and zero means none. A second press before the loop reads it replaces
   * the first.
   */
  private volatile int pendingKey;
  
  public MainCanvas()
  {
    setFullScreenMode(true);
    FormScreen.touchInput = hasPointerEvents();
    ScreenManager.display.setCurrent(this);
    // The busy flag stops a second canvas from starting another loop thread.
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
          FormScreen.frameCount += 1;
        }
        Thread.sleep(50);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public final void keyPressed(int keyCode)
  {
    pendingKey = keyCode;
  }
  
  protected final void pointerPressed(int x, int y)
  {
    int keyCode = hitTestKey(x, y);
    if (keyCode == -100) {
      return;
    }
    pendingKey = keyCode;
  }
  
  protected final void pointerReleased(int x, int y)
  {
    int keyCode = hitTestKey(x, y);
    if (keyCode == -100) {
      return;
    }
    keyReleased(keyCode);
  }
  
  // maps a tap on the left or right corner of the bottom bar to a soft-key code, -100 otherwise
  private int hitTestKey(int x, int y)
  {
    int height = FormScreen.screenHeight;
    int width = FormScreen.screenWidth;
    int barHeight = FormScreen.barHeight;
    int result = -100;
    if (inRect(x, y, 0, height - barHeight, 24, barHeight)) {
      result = ScreenManager.leftSoftKey;
    } else if (inRect(x, y, width - 24, height - barHeight, 24, barHeight)) {
      result = ScreenManager.rightSoftKey;
    }
    return result;
  }
  
  private static boolean inRect(int x, int y, int left, int top, int width, int height)
  {
    // The comparisons are strict, so the edges fall outside: a tap at x 0 or x 24 misses the left
    // key area.
    return (x > left) && (x < left + width) && (y > top) && (y < top + height);
  }
  
  public final void paint(Graphics g)
  {
    ScreenManager.screen.paintScreen(g);
  }
}
