/*
 * Declares a single method that draws onto a supplied Graphics context.
 */
import javax.microedition.lcdui.Graphics;

interface Renderable {
    void render(Graphics g);
}
