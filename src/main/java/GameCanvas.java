/*
 * Sits between the MIDlet and the active CanvasScreen, so screens can be swapped at runtime
 * without each one handling platform visibility callbacks.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Shows one CanvasScreen at a time and forwards paint, key and visibility events to it.
 */
public class GameCanvas extends FullCanvas
{
    private GameMidlet midlet;
    private CanvasScreen screen;

    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;
    }

    public void paint(Graphics g)
    {
        if (this.screen != null)
        {
            this.screen.paint(g);
        }
    }

    /**
     * Hides the outgoing screen first. The incoming one is shown only while the canvas is visible;
     * otherwise showNotify shows it later. Null clears the screen.
     */
    public void setScreen(CanvasScreen gs)
    {
        if (this.screen != null)
        {
            this.screen.hide();
        }
        this.screen = gs;
        if (this.screen != null && this.isShown())
        {
            this.screen.show();
        }
        this.repaint();
    }

    public void keyPressed(int key)
    {
        this.screen.onKeyPressed(key);
    }

    public void keyReleased(int key)
    {
        this.screen.onKeyReleased(key);
    }

    /**
     * Losing visibility also pauses the MIDlet, but only when a screen is set.
     */
    public void hideNotify()
    {
        if (this.screen != null)
        {
            this.screen.hide();
            this.midlet.pauseApp();
        }
    }

    /**
     * The isShowing check keeps a screen already shown by setScreen from being shown twice.
     */
    public void showNotify()
    {
        if (this.screen != null && !this.screen.isShowing())
        {
            this.screen.show();
        }
    }
}
