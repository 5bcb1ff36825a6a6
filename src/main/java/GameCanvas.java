/*
 * Runs the whole title flow on one canvas by advancing animation state inside paint, so each
 * repaint moves the art, figures, logo fade, selection lines or story one step. The run thread
 * drives frames with repaint and serviceRepaints, and idles once nothing is moving. Flags switch
 * phases: selectionShown, set by showSelection, brings up the character choice; the first FIRE
 * sets leaving for the story; finished, set by a second FIRE or by the story's end, makes run call
 * enterGame to pass selectedCharacter to the midlet. The key handlers and the paint path read and
 * write the same public fields without locking, and each phase releases the screens and images it
 * no longer draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen title sequence: the logo slides and fades in, then character selection, then
 * the story. A thread started in the constructor repaints it.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Logical drawing size. It is static, so every instance shares it, and the constructor
     * overwrites the 128 defaults with 240 by 320.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public Image monteImage = null;
    public byte continuing = 0;
    public int artX = 0;
    /**
     * Start x of the three intro figures, past the right side of the 240-wide area. drawIntro
     * slides them left; the FIRE key and drawStory then reuse introX and xIntroX for the story.
     */
    public int introX = 176;
    public int xIntroX = 176;
    public int zeroLoadX = 176;
    public int offsetX;
    public int offsetY;

    private BaseScreen currentScreen;
    private GameMenu mainMenu = null;
    private OptionsScreen optionsScreen = null;
    private TextPanel helpScreen = null;
    private TextPanel aboutScreen = null;
    private TextPanel storyPanel = null;
    public Main midlet;

    private boolean stopped = false;
    public boolean returning = false;

    public Image menuImage = null;
    public Image logoImage = null;
    /**
     * Logo fade step: 0, then 25, 50, 75 and 100 once the slide ends. 75 is the threshold for
     * keys, for menu painting and for run's idle test.
     */
    public int loadProgress = 0;
    public boolean selectionShown = false;
    /**
     * Chosen figure. LEFT and RIGHT keep it between 1 and 3, and drawStory maps it to a figure
     * image.
     */
    public byte selectedCharacter = 1;
	/**
	 * ARGB copy of the logo that fadeIn changes in place and drawRGB paints; it is nulled once the
	 * selection shows.
	 */
	private int[] logoPixels;
    public Image introdImage = null;
    public byte languageCode = (byte) 0;
    public Image zeroIntroImage = null;
    public Image zeroLoadImage = null;
    public Image xIntroImage = null;
    public Image baseImage = null;
    public boolean leaving = false;
    public boolean finished = false;
    public int logoWidth = 0;
    public int logoHeight = 0;
    /**
     * introX stops sliding once it is at or below this value.
     */
    public byte slideLimit = -16;
    public int menuY = 0;
    public int fadeTimer = 0;
    public boolean introDone = false;
    /**
     * Counts story frames and times both the text scrolling and the figure's entry.
     */
    public int frameCounter = 0;
    public Image overlayImage = null;
    /**
     * Length of the two selection lines. paint grows it, and it also sets where the portraits are
     * drawn.
     */
    public int lineLength = 0;
    public Image bufferImage = null;
    public static int textAnchor = Graphics.TOP | Graphics.HCENTER;
    public int alphaLevels;
    public int flame = 0;

    public GameCanvas(Main m, boolean bReturning)
    {
        setFullScreenMode(true);
        returning = bReturning;
        midlet = m;
        screenWidth = 240;
        screenHeight = 320;
        // setFullScreenMode ran first, so getWidth and getHeight give the full-screen size; e.g. a
        // 176-wide canvas gives (176 - 240) / 2 = -32.
        offsetX = (getWidth() - screenWidth) / 2;
        offsetY = (getHeight() - screenHeight) / 2;
        // The main menu becomes current before the images load; paint only draws it after the art
        // slide and the fade.
        setScreen(getMainMenu());

        // Any load failure is swallowed: images after the failing one stay null and the logo sizes
        // stay 0.
        try
        {
            menuImage = Image.createImage("/menu.png");
            logoImage = Image.createImage("/logo.png");
            zeroIntroImage = Image.createImage("/zerointro.png");
            zeroLoadImage = Image.createImage("/zeroload.png");
            xIntroImage = Image.createImage("/xintro.png");
            baseImage = Image.createImage("/base.png");
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();

            // With the height fixed at 320 just above, this branch is taken, giving slideLimit 38
            // and menuY 160.
            if (screenHeight > 160)
            {
                slideLimit = 38;
                menuY = screenHeight / 2;
            }
            else
            {
                slideLimit = 0;
                menuY = screenHeight / 3;
            }
        }

        catch (Exception e)
        {
        }

        Image bufferImage = isDoubleBuffered() ? null : Image.createImage(getWidth(), getHeight());
        // The logo is copied to ARGB ints so its alpha can be changed per pixel. The Image is
        // dropped afterwards, since only the array is drawn.
        logoPixels = new int[logoWidth * logoHeight];
        logoImage.getRGB(logoPixels, 0, logoWidth, 0, 0, logoWidth, logoHeight);
        logoImage = null;
        // The thread starts last, once every field it reads has been set.
        new Thread(this).start();
    }
    
    // Método para configurar el idioma seleccionado
    public void setLanguage(byte language)
    {
        languageCode = language;
    }

    /**
     * This loop ends only once stopped is set, by quit() or enterGame().
     */
    public void run()
    {
        while (!stopped)
        {
            // finished comes from a second FIRE or from the end of the story text.
            if (finished)
            {
                // enterGame acts only while the selection is off. It sets stopped, which ends this
                // loop.
                enterGame();
            }
            else
            {
                // Stop repainting once the logo is loaded and the selection lines are fully drawn
                if (loadProgress < 75 || lineLength <= screenWidth || leaving)
                {
                    // serviceRepaints returns only after the pending paint has run, so each pass
                    // is one finished frame plus 10 ms. Each step of animation state in paint
                    // therefore maps to one pass.
                    repaint();
                    serviceRepaints();
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                else
                {
                    // Idle until a key changes what needs painting; the call makes this thread
                    // see the fields the key thread sets.
                    sleep(10);
                }
            }
        }
    }

    public void quit()
    {
        // stopped ends run's loop before the midlet is destroyed; destroyApp receives true.
        stopped = true;
        System.gc();
        midlet.destroyApp(stopped);
    }

    /**
     * Builds a 240 by 160 image, half the screen height, with every pixel set to one fixed ARGB
     * value. createRGBImage with processAlpha true keeps that value's alpha.
     */
    public void createOverlay(int p_alpha)
    {
        try
        {
        	int x;
            // 240 * 320 / 2 = 38400 ints.
            int[] colors = new int[screenWidth * screenHeight / 2];

            for (x = colors.length - 1; x >= 0; --x)
            {
                colors[x] = -1946157056;
            }

            this.overlayImage = Image.createRGBImage(colors, screenWidth, screenHeight / 2, true);
            colors = null;
        }
        catch (Exception e)
        {
            // overlayImage stays null on failure, so the next selection frame tries to build it
            // again.
            e.printStackTrace();
        }
    }

    /**
     * Paints one intro frame and advances the figure slide and the logo fade. paint calls it
     * before moving artX. Exceptions are swallowed, so a failing frame simply ends early.
     */
    public void drawIntro(Graphics g)
    {
        try
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
            // When the menu art is shorter than the screen, a two-tone backdrop fills the rest.
            // The art then moves at half the artX rate.
            if (screenHeight - menuImage.getHeight() > 0)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(106, 26, 2);
                g.fillRect(0, 0, screenWidth, screenHeight / 2);
                g.setColor(20, 6, 12);
                g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
                // e.g. art 200 tall on the 320 screen is drawn at y 56.
                g.drawImage(menuImage, artX / 2, screenHeight - menuImage.getHeight() - 64, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
            	// Art at least as tall as the screen sits at y 66 and moves at the full artX rate.
            	g.drawImage(menuImage, artX, 66, Graphics.TOP | Graphics.LEFT);
            }
            // Figures appear once the art has moved a third of the display width, e.g. artX <=
            // -80 on a 240-wide display, after 9 steps of -9.
            if (artX <= -getWidth() / 3)
            {
            	// The base sits under the figures, placed from menuY and the figure height.
            	g.drawImage(baseImage, introX, menuY + zeroIntroImage.getHeight() - 48, Graphics.TOP | Graphics.LEFT);

                if (selectionShown)
                {
                    // The faded logo is no longer drawn once the selection is up, so its pixels are
                    // released.
                    logoPixels = null;

                    // The overlay is built on the first selection frame and reused after that.
                    if (overlayImage == null)
                    {
                        createOverlay(200);
                    }

                    g.setColor(1677721600);
                    g.fillRect(0, 0, screenWidth, screenHeight / 3);                    

                    // In each choice block, the chosen figure is drawn after the overlay, so it
                    // alone stays above the dimming. It is the same figure drawStory uses for that
                    // choice, e.g. xIntroImage for choice 2.
                    if (selectedCharacter == 2)
                    {
                    	g.drawImage(zeroIntroImage, introX + 12, menuY, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(zeroLoadImage, zeroLoadX + 7, menuY - 20, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(overlayImage, 0, screenHeight / 3, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(xIntroImage, xIntroX + 10, menuY - 8, Graphics.TOP | Graphics.LEFT);
                    	g.setColor(1677721600);
                    	g.fillRect(0, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight);
                    	g.setColor(77, 91, 6);
                    	// Portraits are loaded from their resource on every frame; this one stays
                    	// centred.
                    	g.drawImage(Image.createImage("/Kamau.png"), screenWidth / 2, screenHeight / 5, Graphics.BOTTOM | Graphics.HCENTER);
                    	// The top line grows rightward from the left edge at y 106, and the bottom
                    	// one grows leftward from the right edge at y 266. Both reach lineLength.
                    	g.drawLine(0, screenHeight / 3, lineLength, screenHeight / 3);
                    	g.drawLine(screenWidth - lineLength, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight / 2 + screenHeight / 3);
                    }
                    if (selectedCharacter == 3)
                    {
                    	g.drawImage(xIntroImage, xIntroX + 10, menuY - 8, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(zeroIntroImage, introX + 12, menuY, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(overlayImage, 0, screenHeight / 3, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(zeroLoadImage, zeroLoadX + 7, menuY - 20, Graphics.TOP | Graphics.LEFT);
                    	g.setColor(1677721600);
                    	g.fillRect(0, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight);
                    	g.setColor(120, 140, 148);
                    	// x = screenWidth - lineLength / 2, so as lineLength runs from 0 to 270
                    	// the portrait moves from 240 to 105.
                    	g.drawImage(Image.createImage("/Bakari.png"), screenWidth - lineLength / 2, screenHeight / 5, Graphics.BOTTOM | Graphics.HCENTER);
                    	g.drawLine(0, screenHeight / 3, lineLength, screenHeight / 3);
                    	g.drawLine(screenWidth - lineLength, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight / 2 + screenHeight / 3);
                    }

                    if (selectedCharacter == 4)
                    {
                    	g.drawImage(xIntroImage, xIntroX + 10, menuY - 8, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(zeroIntroImage, introX + 12, menuY, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(overlayImage, 0, screenHeight / 3, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(zeroLoadImage, zeroLoadX + 7, menuY - 20, Graphics.TOP | Graphics.LEFT);
                    	g.setColor(1677721600);
                    	g.fillRect(0, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight);
                    	g.setColor(120, 140, 148);
                    	g.drawImage(Image.createImage("/Bakari.png"), screenWidth - lineLength / 2, screenHeight / 5, Graphics.BOTTOM | Graphics.HCENTER);
                    	g.drawLine(0, screenHeight / 3, lineLength, screenHeight / 3);
                    	g.drawLine(screenWidth - lineLength, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight / 2 + screenHeight / 3);
                    }

                    if (selectedCharacter == 1)
                    {
                    	g.drawImage(zeroLoadImage, zeroLoadX + 10, menuY - 20, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(xIntroImage, xIntroX + 7, menuY - 8, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(overlayImage, 0, screenHeight / 3, Graphics.TOP | Graphics.LEFT);
                    	g.drawImage(zeroIntroImage, introX + 12, menuY, Graphics.TOP | Graphics.LEFT);
                    	g.setColor(1677721600);
                    	g.fillRect(0, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight);
                    	g.setColor(102, 102, 102);
                    	// x = lineLength / 2, so the portrait moves in from the left edge to 135.
                    	g.drawImage(Image.createImage("/Ayana.png"), lineLength / 2, screenHeight / 5, Graphics.BOTTOM | Graphics.HCENTER);
                    	g.drawLine(0, screenHeight / 3, lineLength, screenHeight / 3);
                    	g.drawLine(screenWidth - lineLength, screenHeight / 2 + screenHeight / 3, screenWidth, screenHeight / 2 + screenHeight / 3);
                    }

                    g.setColor(1694498815);
                    // String 45 is drawn at the bottom centre for every choice.
                    g.drawString(LocalizedStrings.getString(45), screenWidth / 2, screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else
                {
                	// Before the selection, the figures are drawn at their raw slide positions.
                	g.drawImage(zeroIntroImage, introX, menuY, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(xIntroImage, xIntroX, menuY - 8, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(zeroLoadImage, zeroLoadX, menuY - 20, Graphics.TOP | Graphics.LEFT);

                    // Trace: introX drops 5 a frame from 176 and reaches 36 after 28 frames.
                    // xIntroX drops 4 a frame from the first frame. zeroLoadX drops 3 a frame,
                    // also from the first frame, because xIntroX reaches 172 on that step. They
                    // end at 64 and 92.
                    if (introX > slideLimit)
                    {
                        if (introX <= 182)
                        {
                            xIntroX -= 4;
                            if (xIntroX <= 172)
                            {
                                zeroLoadX -= 3;
                            }
                        }
                        introX -= 5;
                    }
                    else
                    {
                        // Runs on four frames, as loadProgress becomes 25, 50, 75 and 100. Each
                        // value is added into the logo pixels' alpha, so the additions build on
                        // one another.
                        if (loadProgress <= 75)
                        {
                            loadProgress += 25;
                            logoImage = null;

							FrameSet.fadeIn(logoPixels, loadProgress);
							

                            // With more than 2 alpha levels, the fade is applied twice per frame.
                            if (alphaLevels > 2)
                            {
    							FrameSet.fadeIn(logoPixels, loadProgress);
                            }
                        }
                        // With screenWidth 240, the logo goes at x 240 / 11 = 21, y 0.
                        if (screenWidth > 160)
                        	g.drawRGB(logoPixels, 0, logoWidth, screenWidth / 11, 0, logoWidth, logoHeight, true);
                        else
                        	g.drawRGB(logoPixels, 0, logoWidth, 10, 3, logoWidth, logoHeight, true);                                                     
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Paints by phase and advances the shared animation state, so animation speed follows how
     * often run requests a paint.
     */
    public void paint(Graphics g)
    {
    	if (!isDoubleBuffered())
    	{
        }
        // When bufferImage is null, drawing goes straight to g.
        Graphics bufferGraphics = bufferImage == null ? g : bufferImage.getGraphics();

        // On a 240 width, lineLength climbs 0, 30, ... 270 over nine paints. LEFT and RIGHT reset
        // it, which replays the lines.
        if (lineLength <= screenWidth && selectionShown)
        {
            lineLength += 30;
        }
        // leaving false is the intro; leaving without finished is the story; finished gives a
        // black screen until enterGame runs.
        if (!leaving)
        {
            drawIntro(bufferGraphics);

            // drawIntro has already drawn with the old artX. On a 240-wide canvas, the art moves 9
            // a paint until artX <= -160, reaching -162 after 18 paints.
            if (artX > -(getWidth() - getWidth() / 3))
            {
            	artX -= 9;
            }
            else if (loadProgress >= 75 && !selectionShown)
            {
                // The current screen is painted only after the slide ends and the fade has reached
                // 75. showSelection clears it.
                currentScreen.paint(bufferGraphics);
            }
        }
        else if (!finished)
        {
            drawStory(bufferGraphics);
        }
        else
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * The screen is created once and cached. keyPressed drops the cache once the selection shows.
     */
    public BaseScreen getMainMenu()
    {
        if (mainMenu == null)
        {
            mainMenu = new GameMenu(this);
        }
        return mainMenu;
    }
    
    /**
     * languageCode is applied on every call. Values other than 0 and 1 keep the screen's current
     * language.
     */
    public OptionsScreen getOptionsScreen()
    {
        if (optionsScreen == null)
        {
            optionsScreen = new OptionsScreen(this);
        }        
        // Seleccionar el idioma basado en languageCode: 0 = Español, 1 = Inglés
        switch (languageCode)
        {
            case 0:
                optionsScreen.setLanguage("spanish");
                break;
            case 1:
                optionsScreen.setLanguage("english");
                break;
        }
        return optionsScreen;
    }

    public BaseScreen getHelpScreen()
    {
        if (helpScreen == null)
        {
            helpScreen = new TextPanel(this);
        }
        // Title and text are reread on every call, so they follow whatever LocalizedStrings
        // returns at that moment; getAboutScreen does the same.
        helpScreen.setTitle(LocalizedStrings.getString(5));
        helpScreen.setText(LocalizedStrings.getString(15));
        return helpScreen;
    }

    public BaseScreen getAboutScreen()
    {
        if (aboutScreen == null)
        {
            aboutScreen = new TextPanel(this);
        }
        aboutScreen.setTitle(LocalizedStrings.getString(6));
        aboutScreen.setText(LocalizedStrings.getString(16));
        return aboutScreen;
    }

    public void showSelection()
    {
        // selectionShown routes keyPressed to the selection keys and starts the line growth in
        // paint. Clearing currentScreen stops paint from drawing the menu and stops the release
        // and repeat forwarding.
        selectionShown = true;
        currentScreen = null;
    }

    public void setScreen(BaseScreen screen)
    {
        currentScreen = screen;
        repaint();
    }

    public void continueGame()
    {
        // continuing stays set even when enterGame does nothing because the selection is showing.
        continuing = 1;
        enterGame();
    }

    /**
     * Releases the intro images and hands selectedCharacter to the midlet, then drops the midlet
     * reference. It does nothing while the selection is shown.
     */
    private void enterGame()
    {
        if (!selectionShown)
        {
            zeroIntroImage = null;
            zeroLoadImage = null;
            xIntroImage = null;
            baseImage = null;
            introdImage = null;
            monteImage = null;
            // Ending the run loop also ends repainting after the handover.
            stopped = true;
            lineLength = 0;
            midlet.setMode(selectedCharacter);
            midlet = null;
            System.gc();
        }
    }

    /**
     * Interrupts and other exceptions end the pause early without being reported.
     */
    public void sleep(long ms)
    {
        try
        {
        	Thread.sleep(ms);
        }
        catch (Exception e)
        {
        	
        }
    }

    /**
     * Before the selection, keys go to currentScreen as game actions, but only once loadProgress
     * reaches 75. After that, only RIGHT, LEFT and FIRE are handled.
     */
    public void keyPressed(int keyCode)
    {
        if (!selectionShown && !introDone)
        {
            if (this.loadProgress >= 75 && currentScreen != null)
            {
                currentScreen.keyPressed(getGameAction(keyCode));
            }
        }
        else if (selectionShown || introDone)
        {
            if (this.loadProgress >= 75)
            {
                mainMenu = null;
                switch (getGameAction(keyCode))
                {
                    // The selection goes up to at most 3.
                    case RIGHT:
                        // !leaving keeps the choice fixed once the story has started.
                        if (!leaving && selectedCharacter < 3)
                        {
                        	selectedCharacter++;
                            // Resetting lineLength replays the line animation. Because run keeps
                            // repainting while lineLength <= screenWidth, it also wakes the
                            // repaint loop.
                            lineLength = 0;
                            repaint();
                        }
                        break;
                    // The selection goes down to at most 1.
                    case LEFT:
                        if (!leaving && selectedCharacter > 1)
                        {
                        	selectedCharacter--;
                            lineLength = 0;
                            repaint();
                        }
                        break;
                    // The first press starts the story; the second sets
                    // finished for the run loop.
                    case FIRE:
                        // A second FIRE only reaches here once drawStory has set introDone. Until
                        // then selectionShown and introDone are both false, so the first branch
                        // takes the key, and currentScreen is null.
                        if (leaving)
                        {
                            finished = true;
                        }
                        else
                        {
                            // Clearing selectionShown and setting leaving moves paint to
                            // drawStory, and lets enterGame act later. The menu screens and art
                            // are released.
                            selectionShown = false;
                            leaving = true;
                            menuImage = null;
                            currentScreen = null;
                            mainMenu = null;
                            optionsScreen = null;
                            helpScreen = null;
                            aboutScreen = null;
                            // These are the story's start points. introX makes the chosen figure
                            // enter from the right edge, and xIntroX -50 drives the side image's
                            // slide.
                            introX = screenWidth;
                            this.xIntroX = -50;
                        }
                        break;
                }
            }
        }
    }

    public void keyReleased(int keyCode)
    {
        if (currentScreen != null)
        {
            // Screens receive the game action from getGameAction, not the raw key code.
            currentScreen.keyReleased(getGameAction(keyCode));
        }
    }

    public void keyRepeated(int keyCode)
    {
        if (currentScreen != null)
        {
            currentScreen.keyRepeated(getGameAction(keyCode));
        }
    }

    /**
     * Draws the story: a title card, a fade, then the scene with scrolling text. fadeTimer runs
     * 25, 50, 75, then the card is drawn and it is set to 76. A 500 ms pause then sets introDone
     * and 75, and the next three frames bring it to 50, 25, 0.
     */
    public void drawStory(Graphics g)
    {
        try
        {
            // The panel is built on the first story frame, using the no-argument constructor. Its
            // text area is the bottom quarter, e.g. textY 236 and panelHeight 80 on a 320 height.
            if (storyPanel == null)
            {
                storyPanel = new TextPanel();
                storyPanel.setTitle("");
                storyPanel.setText(LocalizedStrings.getString(21));
                storyPanel.setScrollEnabled(false);
                storyPanel.textY = screenHeight - screenHeight / 4 - 4;
                storyPanel.panelHeight = screenHeight / 4;
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (fadeTimer < 75 && !introDone)
            {
                fadeTimer += 25;
            }
            else
            {
                if (fadeTimer >= 76)
                {
                    // The sleep runs inside paint, holding the title card on screen for 500 ms.
                    sleep(500);
                    if (!introDone)
                	{
                        System.gc();
                	}
                    introDone = true;
                    --fadeTimer;
                }
            }
            if (introDone)
            {
                // The scene images load on the first frame after the pause and are reused
                // afterwards.
                if (introdImage == null)
                {
                    introdImage = Image.createImage("/introd.png");    
                }
                if (monteImage == null)
                {
                    monteImage = Image.createImage("/monte.png");
                }
                g.drawImage(introdImage, 0, screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                // fadeTimer reaches 0 three frames after introDone is set. frameCounter has
                // counted those frames too, so it is 3 when this block first runs.
                if (fadeTimer == 0)
                {
                    // xIntroX, set to -50 by FIRE, climbs 2 a frame and hits 24 after 37 frames.
                    // That frame fills the whole screen white once; setting 25 afterwards stops
                    // the flash from repeating, while a white bar stays at x 63.
                    if (xIntroX < 24)
                    {
                        xIntroX += 2;
                    }
                    else
                    {
                        g.setColor(0xFFFFFF);
                        if (xIntroX == 24)
                        {
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        g.fillRect(xIntroX + 38, 16, 8, screenHeight / 2 - 8);
                        xIntroX = 25;
                    }
                    // monteImage follows xIntroX and ends at x -7.
                    g.drawImage(monteImage, xIntroX - 32, screenHeight / 4, Graphics.TOP | Graphics.LEFT);
                    // From frameCounter 60, the chosen figure enters from introX = screenWidth. It
                    // moves 2 a frame until introX is at or below screenWidth minus the image's
                    // height. Choice 1 uses zeroIntroImage, 2 uses xIntroImage and 3 uses
                    // zeroLoadImage.
                    if (frameCounter >= 60)
                    {
                    	g.drawImage(baseImage, introX - 12, screenHeight - screenHeight / 2 + screenHeight / 10 - zeroIntroImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        switch (selectedCharacter)
                        {
                            case 1:
                                if (introX > screenWidth - zeroIntroImage.getHeight()
                                ) { introX -= 2; }
                                // On a 320 height, the figure's bottom edge sits at y 192.
                                g.drawImage(zeroIntroImage, introX, screenHeight - screenHeight / 2 + screenHeight / 10 - zeroIntroImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                            break;
                            case 2:
                                if (introX > screenWidth - xIntroImage.getHeight()
                                ) { introX -= 2; }
                                g.drawImage(xIntroImage, introX, screenHeight - screenHeight / 2 + screenHeight / 10 - xIntroImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                if (introX > screenWidth - zeroLoadImage.getHeight()
                                ) { introX -= 2; }
                                g.drawImage(zeroLoadImage, introX, screenHeight - screenHeight / 2 + screenHeight / 10 - zeroLoadImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                }
                // Dark bands cover the top fifth and the bottom third; drawLines later draws the
                // text over them.
                g.setColor(1677721600);
                g.fillRect(0, 0, screenWidth, screenHeight / 5);
                g.setColor(1677721600);
                g.fillRect(0, screenHeight - screenHeight / 3 - 4, screenWidth, screenHeight);
                // Before frame 430, the panel scrolls one step at frames 70, 140, ... 420, six
                // steps in all.
                if (frameCounter < 430)
                {
                    if (frameCounter == 70 || frameCounter == 140 || frameCounter == 210 || frameCounter == 280 || frameCounter == 350 || frameCounter == 420)
                    {
                        storyPanel.scroll(1);
                    }
                }
                else
                {
                    // After that it scrolls once every 20 frames: subtracting 20 gives 410, the
                    // increment below makes 411, and 430 comes round again 20 frames later. Once
                    // the last page is reached, finished is set and run hands over.
                    if (storyPanel.scrollOffset >= storyPanel.lines.length - storyPanel.getVisibleLines())
                    {
                        finished = true;
                    }
                    else
                    {
                        storyPanel.scroll(1);
                        frameCounter -= 20;
                    }
                }
                storyPanel.drawLines(g);
                ++frameCounter;
            }
            // Once introDone is set, fadeTimer drops 25 per frame down to 0.
            if (introDone && fadeTimer >= 25)
            {
                fadeTimer -= 25;
            }
            // While fadeTimer is positive, only the top third is dimmed.
            if (fadeTimer > 0)
            {
                g.setColor(1677721600);
                g.fillRect(0, 0, screenWidth, screenHeight / 3);
                if (!introDone && fadeTimer == 75)
                {
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0xFFFFFF);
                    g.drawString(LocalizedStrings.getString(19), screenWidth / 2, screenHeight / 2, GameCanvas.textAnchor);
                    g.drawString(LocalizedStrings.getString(20), screenWidth / 2, screenHeight / 2 + 16, GameCanvas.textAnchor);
                    // 76 marks the card as shown, so the next frame takes the pause branch.
                    fadeTimer = 76;
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
