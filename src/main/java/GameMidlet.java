/*
 * Boots the game: the constructor builds the one GameScreen and keeps it in a static field. The
 * platform's start, pause and destroy callbacks are then forwarded to that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
  public static GameScreen canvas;

  public GameMidlet()
  {
    canvas = new GameScreen(this, Display.getDisplay(this));
  }

  public void startApp()
  {
    canvas.start();
  }

  public void pauseApp()
  {
    GameScreen.markHidden();
  }

  public void destroyApp(boolean unconditional)
  {
    GameScreen.stopGame();
  }

  public void exitRequested()
  {
    // Runs the same cleanup as a platform-initiated destroy, since notifyDestroyed tells the
    // platform not to call destroyApp itself.
    destroyApp(false);
    notifyDestroyed();
  }
}
