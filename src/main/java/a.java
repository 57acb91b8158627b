import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class a extends MIDlet
{
  public static b canvas;

  public a()
  {
    canvas = new b(this, Display.getDisplay(this));
  }

  public void startApp()
  {
    canvas.start();
  }

  public void pauseApp()
  {
    b.pause();
  }

  public void destroyApp(boolean unconditional)
  {
    b.destroy();
  }

  public void exitRequested()
  {
    // Runs the same cleanup as a platform-initiated destroy, since notifyDestroyed tells the
    // platform not to call destroyApp itself.
    destroyApp(false);
    notifyDestroyed();
  }
}
