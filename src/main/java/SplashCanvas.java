/*
 * Fades a logo in and then out before starting the game. The constructor copies the logo's pixels
 * into an array and starts a thread. Each time paint sets needsRepaint, run() steps fade,
 * recolours the pixels through FrameSet.fadeIn and draws them into an off-screen buffer that paint
 * copies to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable{
	
	private Image logoImage = null;
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private boolean running = true;
	private boolean needsRepaint = true;
	private int fade = 10;
	private int fadeStep = 20;
	public int logoHeight = 0;
	public int logoWidth = 0;
	private Main midlet;
	private int[] logoPixels;
	
	public SplashCanvas(Main midlet){
		setFullScreenMode(true);
		this.midlet = midlet;
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();	
		
		try{
			logoImage = Image.createImage("/logoCG.png");
			logoWidth = logoImage.getWidth();
			logoHeight = logoImage.getHeight();
		}catch (Exception ex){
		}
		logoPixels = new int[logoWidth*logoHeight];
		logoImage.getRGB(logoPixels, 0, logoWidth, 0, 0, logoWidth, logoHeight);
		new Thread(this).start();
		
	}
	
	public void paint(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0, 0, 140, 180);
		g.drawImage(buffer, 0, 0, 0);
		needsRepaint = true;
	}
	
	public void run(){
		while (running){
			if (needsRepaint){
				// From 10 in steps of 20, fade climbs to 230, reverses, falls back to 10, and ends
				// at -10 by calling midlet.startGame().
				fade += fadeStep;
				if (fade >= 225){
					fadeStep *= -1;
				}else if (fade <= 0){
					running = false;
					midlet.startGame();
					logoImage = null;
					logoPixels = null;
					midlet = null;
					System.gc();
					try{
						Thread.sleep(50);
					}catch (Exception ex){
					}
				}
				if (running){
					FrameSet.fadeIn(logoPixels, fade); 
					// Screens taller than 160 px place the logo a third across and a quarter down;
					// smaller ones use a fixed offset.
					if (getHeight() > 160){ 
						bufferGraphics.drawRGB(logoPixels, 0, logoWidth, getWidth()/3, 
							getHeight()/4, logoWidth, logoHeight, true);
					}else{ 
						bufferGraphics.drawRGB(logoPixels, 0, logoWidth, 32, 18, 
							logoWidth, logoHeight, true);
					}
				}
				needsRepaint = false;
			}
			repaint();
		}
		buffer = null;
	}
	
}
