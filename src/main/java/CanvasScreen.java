/*
 * Contract each screen meets so GameCanvas can paint it and route input to it.
 */
import javax.microedition.lcdui.Graphics;

public interface CanvasScreen
{
    void onKeyPressed(int key);
    void onKeyReleased(int key);
    void hide();
    void show();
    boolean isShowing();
    void paint(Graphics g);
}
