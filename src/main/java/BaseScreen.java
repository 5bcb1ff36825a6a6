/*
 * Abstract screen whose key handlers do nothing by default; subclasses must implement paint.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
    public void keyPressed(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
    }

    public void keyRepeated(int keyCode)
    {
    }

    public abstract void paint(Graphics g);
}
