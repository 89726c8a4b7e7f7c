import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It puts the canvas on the display, starts it on the intro and drives
 * its frames: paint() moves every animation one step per call and nothing else repaints.
 */
public final class GameMIDlet
  extends MIDlet
  implements Runnable
{
  static GameMIDlet midlet;
  private ChineseChessCanvas canvas;
  private volatile boolean running = false;
  
  public GameMIDlet()
  {
    midlet = this;
  }
  
  protected void startApp()
  {
    if (this.canvas == null)
    {
      this.canvas = new ChineseChessCanvas();
      ChineseChessCanvas.setGameState((byte)-5);
      Display.getDisplay(this).setCurrent(this.canvas);
      this.running = true;
      new Thread(this).start();
    }
  }
  
  public void run()
  {
    // About twelve frames a second until exit() stops the loop.
    while (this.running)
    {
      this.canvas.repaint();
      this.canvas.serviceRepaints();
      try
      {
        Thread.sleep(80);
      }
      catch (InterruptedException e) {}
    }
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional) {}
  
  static void exit()
  {
    midlet.running = false;
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
}
