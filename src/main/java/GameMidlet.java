/*
 * Ties the MIDlet lifecycle to GameScreen: the constructor builds the screen and starts its static
 * game thread, startApp shows it and clears the static paused flag, pauseApp sets that flag, and
 * destroyApp stops the game and releases the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

  
  private static GameScreen canvas = null;
  public static Display display;
  
  public GameMidlet() {

    display = Display.getDisplay(this);
    
    try {
        // If this constructor throws, the error is only printed and canvas stays null, which
        // startApp still passes to setCurrent.
        canvas = new GameScreen(this);
        GameScreen.gameThread.start();
    } catch (Exception e) {
        e.printStackTrace();
    }
    
    
  }
  
    public final void startApp() 
    {
        display.setCurrent(canvas);
        GameScreen.paused = false;
    }
    
    public final void pauseApp() 
    {
        canvas.hideNotify();            
        notifyPaused();        
        GameScreen.paused = true;
    }
    
    public final void destroyApp(boolean unconditional) 
    {
        // The null check covers the case where building the screen failed, so stopGame runs only
        // when a screen exists.
        if(canvas != null) GameScreen.stopGame();
        canvas = null;
        if(display != null) display.setCurrent(null);
        display = null;
        notifyDestroyed();        
    }				

}
