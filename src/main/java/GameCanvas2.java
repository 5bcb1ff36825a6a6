/*
 * Runs a game on a full-screen canvas whose constructor fills a GameScreen's level table and
 * starts a thread running run(). Each loop pass calls tick() while play is active, then repaints
 * synchronously; paint() picks the intro, dialog or play view from GameScreen flags. On top of
 * that it draws either the four-item pause menu or the two-item game-over list, chosen from
 * menuDirection and lives. keyPressed() flips menuDirection with the soft keys, sends game actions
 * to GameScreen while it is 1, and moves selectedItem while it is -1. stopGame() ends the loop,
 * and run() then hands control back to the midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas implements Runnable{
	
	/**
	 * Shared game model: created in the constructor, read by paint, tick and the key handlers, and
	 * set to null when run() finishes.
	 */
	public GameScreen gameState = null;
	public byte menuPosition = 1;
	public byte menuPositionPrev = -1;
	/**
	 * Loop condition of run(); only stopGame() clears it.
	 */
	private boolean running = true;
	/**
	 * Stays false until gameState reports introDone after an intro paint; tick() only updates the
	 * game, and keyPressed only acts on the menu or game, once it is true.
	 */
	private boolean started = false;
	public boolean paused = false;
	public Main midlet = null;
	public static int lineSpacing = 24;
	
	/**
	 * Static and fixed by the constructor at 240 by 320 pixels, with soft key codes -6 and -7.
	 */
	public static int screenWidth, screenHeight, leftSoftKey, rightSoftKey;
	
	/**
	 * verticalOffset shifts every menu text line down; extraWidth widens the menu panel.
	 */
	public int verticalOffset = 0;
  public int extraWidth = 0;
  public byte startMode = 0;
  /**
   * 1 means play and -1 means the menu is shown; the soft keys negate it, run() calls tick() only
   * while it is positive, and tick() holds it at -1 while music is swapped.
   */
  public byte menuDirection = 1;
  
  public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font boldItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
  
  /**
   * One-based menu row: 1 to 4 in the pause menu, 1 to 2 in the game-over list; drawMenu and
   * drawDialog place the white marker from it.
   */
  public byte selectedItem = 1;
  
  public String soundLabel = "ON";
  public String vibrationLabel = "OFF";
  
  /**
   * Set to 1 once lives drop below zero, so the up key wraps the two-item game-over list to item 2
   * instead of item 4; Retry sets it back to 0 for the pause menu.
   */
  public byte wrapped = 0;
  
  public GameCanvas2(){
  }
  
  public void paint(Graphics g){
  	if(gameState != null){
  		if(started){
  			try{
  				// needsReload selects the intro view over the play view on each frame once
  				// started.
  				if (!gameState.needsReload)
  				{
  					if (gameState.transitionPending){
  						gameState.paintDialog(g);
  						// Clearing musicLoaded lets tick() reload music once scrollX reaches 200.
  						gameState.musicLoaded = false;
  					}else{
  						gameState.paintPlay(g);
  					}
  				}else{
  					gameState.paintIntro(g);
  				}  				
  			}catch(Exception ex){
  			}
  		}else{
  			try{
  				// Until started, every frame repeats this intro step, so the intro keeps being
  				// painted until introDone turns true.
  				if(startMode == 0){
  					gameState.startIntro(g);
  				}else{
  					// startMode other than 0 skips startIntro and jumps to stage resumeStage on
  					// level 1.
  					gameState.stage = gameState.resumeStage;
						gameState.currentLevel = 1;
  					gameState.paintIntro(g);
  				}
  				if(gameState.introDone){
  					started = true;
  				}
  				System.gc();
  			}catch(Exception ex){
  			}
  		}
  		// The pause menu needs lives >= 0; the game-over list needs lives < 0 and respawnTimer ==
  		// -1; in every other case no overlay is drawn.
  		if (menuDirection < 0 && gameState.lives >= 0){
  			drawMenu(g);
  		}else{
  			if (gameState.respawnTimer == -1 && gameState.lives < 0){
  				wrapped = 1;
  				drawDialog(g);
  			}
  		}
  	}
  	// Drawn after every other layer, so the bottom 32 rows are black in every mode; at height 320
  	// the rectangle spans rows 288 to 327.
  	g.setColor(0);
  	g.fillRect(0, screenHeight - 32, screenWidth, 40);
  }
  
  public void tick()
  {
  	// The scrollX test is exact, so the music swap only happens on a tick where scrollX equals 200
  	// while musicLoaded is false.
  	if ((!gameState.musicLoaded) && (gameState.scrollX == 200))
  	{
  		try{
  			// While menuDirection is -1, game-action keys are ignored and paint draws the menu,
  			// for the two 30 ms sleeps of the swap.
  			menuDirection = -1;
  			if (gameState.musicOn)
  			{
  				gameState.stopMusic();
  				Thread.sleep(30L);
  				// A level state of 0 or below plays the intro tune; otherwise the state number
  				// picks the track, e.g. state 2 gives "battle2.mid".
  				if (gameState.levelStates[gameState.currentLevel] <= 0){				
  					gameState.playMusic("intrro.mid");
  				}else{
  					gameState.playMusic("battle" + gameState.levelStates[gameState.currentLevel] + ".mid");
  				}
  			}
  			gameState.musicLoaded = true;
    		Thread.sleep(30L);
  			menuDirection = 1;
  		}catch(Exception ex){
  		}
  	}
  	// vibrate == 1 triggers a 200 ms vibration on every tick it stays 1.
  	if (gameState.vibrate == 1){
  		try{
    	 	Display.getDisplay(midlet).vibrate(200);
    	}catch(Exception ex){
    	}
    }
    if (gameState != null){
    	// With lives left the game advances by 10 per tick; once lives are negative and
    	// respawnTimer is -1, the game-over list opens with row 1 selected and the up key wrapping
    	// to row 2.
    	if (gameState.lives >= 0){
    		try{
    		 	if (this.started){
    		 		gameState.update(10L);   		 		
    		 	}
    		 }catch(Exception ex){
    		 }
    	}else if (gameState.respawnTimer == -1){
    		wrapped = 1;
    		menuDirection = -1;
  		  selectedItem = 1;
  		}
  	}
  }
  
  /**
   * Draws the pause panel: a black frame, an orange body 24 px lower, a white title, and four rows
   * 18 px apart, each with a black box and label. Music and vibration rows show an on or off
   * label. The marker y is 27 + screenHeight/5 + 18 * selectedItem; at height 320, row 1 gives
   * 109, which sits 3 px inside its box at 106 to 118.
   */
  public void drawMenu(Graphics g){
  	if (gameState.musicOn){
  		soundLabel = LocalizedStrings.getString(35);
  	}else{
  		soundLabel = LocalizedStrings.getString(36);
  	}
  	if (gameState.vibrationOn){
  		vibrationLabel = LocalizedStrings.getString(35);
  	}else{
  		vibrationLabel = LocalizedStrings.getString(36);
  	}
  	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
  	g.setColor(0);
  	// Panel width reaches past the italic string drawn at screenWidth/2 + 18, so it grows with
  	// that string's width plus extraWidth; height runs from screenHeight/4 down to screenHeight/5
  	// + 110 plus the font height.
  	g.fillRect((screenWidth / 3 - 32) - 14, screenHeight / 4, screenWidth / 2 + 18 + boldItalicFont.stringWidth(LocalizedStrings.getString(42)) + extraWidth, screenHeight / 5 + 110 + g.getFont().getHeight() - screenHeight / 4);
    g.setColor(255, 181, 0);
    g.fillRect((screenWidth / 3 - 32) - 10, 24 + screenHeight / 4, screenWidth / 2 + 18 + boldItalicFont.stringWidth(LocalizedStrings.getString(42)) - 8 + extraWidth, screenHeight / 5 + 110 + g.getFont().getHeight() - 4 - (24 + screenHeight / 4));
    g.setColor(16777215);
    g.drawString(LocalizedStrings.getString(37), screenWidth / 2, 4 + screenHeight / 4 + verticalOffset, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0);
    
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.fillRect(screenWidth / 3 - 32, 42 + screenHeight / 5, 12, 12);
    g.drawString(LocalizedStrings.getString(38), screenWidth / 3 - 16, 42 + screenHeight / 5 + verticalOffset, Graphics.TOP | Graphics.LEFT);
    g.fillRect(screenWidth / 3 - 32, 60 + screenHeight / 5, 12, 12);
    g.drawString(LocalizedStrings.getString(39) + soundLabel, screenWidth / 3 - 16, 60 + screenHeight / 5 + verticalOffset, Graphics.TOP | Graphics.LEFT);
    g.fillRect(screenWidth / 3 - 32, 78 + screenHeight / 5, 12, 12);
    g.drawString(LocalizedStrings.getString(40) + vibrationLabel, screenWidth / 3 - 16, 79 + screenHeight / 5 + verticalOffset, Graphics.TOP | Graphics.LEFT);
    g.fillRect(screenWidth / 3 - 32, 96 + screenHeight / 5, 12, 12);
    
    g.drawString(LocalizedStrings.getString(41), screenWidth / 3 - 16, 98 + screenHeight / 5 + verticalOffset, Graphics.TOP | Graphics.LEFT);
    
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
    g.drawString(LocalizedStrings.getString(42), screenWidth / 2 + 18, 99 + screenHeight / 5 + verticalOffset, Graphics.TOP | Graphics.LEFT);
    
    g.setColor(16777215);
    g.fillRect(screenWidth / 3 - 29, 27 + screenHeight / 5 + 18 * selectedItem, 6, 6);
  }
  
  /**
   * Draws the full-width game-over panel with two rows 14 px apart; the marker y is 31 +
   * screenHeight/5 + 14 * selectedItem, so at height 320 rows 1 and 2 give 109 and 123, 3 px
   * inside boxes at 106 and 120.
   */
  public void drawDialog(Graphics g){
  	g.setColor(0);
    g.fillRect(0, screenHeight / 4, screenWidth, screenHeight / 5 + 90 - screenHeight / 4);
    g.setColor(255, 181, 0);
    
    g.fillRect(0, 24 + screenHeight / 4, screenWidth, screenHeight / 5 + 86 - (24 + screenHeight / 4));
    g.setColor(16777215);
    
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    
    g.drawString(LocalizedStrings.getString(43), screenWidth / 2, 6 + screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    
    g.fillRect(screenWidth / 3 - 32, 42 + screenHeight / 5, 12, 12);
    g.drawString(LocalizedStrings.getString(44), screenWidth / 3 - 16, 42 + screenHeight / 5, Graphics.TOP | Graphics.LEFT);
    
    g.fillRect(screenWidth / 3 - 32, 56 + screenHeight / 5, 12, 12);
    g.drawString(LocalizedStrings.getString(41), screenWidth / 3 - 16, 56 + screenHeight / 5, Graphics.TOP | Graphics.LEFT);
    g.setColor(16777215);
    g.fillRect(screenWidth / 3 - 29, 31 + screenHeight / 5 + 14 * selectedItem, 6, 6);
  }
  
  public void keyPressed(int keyCode)
  {
  	if (gameState != null)
    {
      // Only levels with a non-negative state take input here; negative states go to the branch
      // below.
      if (gameState.levelStates[gameState.currentLevel] >= 0)
      {
        if ((this.started) && (!gameState.needsReload)){
          // Soft keys toggle between play and menu, reset the row to 1, and return before any
          // other handling.
          if ((keyCode == leftSoftKey)||(keyCode == rightSoftKey))
          {
            menuDirection = ((byte)(menuDirection * -1));
            selectedItem = 1;
            return;
          }
          // In play the game action runs first and then falls into the menu switch; -1 goes
          // straight to the menu switch; any other value ignores the key.
          switch (menuDirection)
          {
          case -1:
            break;
          case 1: 
            switch (getGameAction(keyCode))
            {
            case DOWN: 
              this.gameState.crouch();
              break;
            case FIRE: 
              this.gameState.shoot();
              break;
            case RIGHT: 
              this.gameState.shoot();
              break;
            case UP: 
              this.gameState.tryJump();
              break;
            case LEFT: 
              this.gameState.activateBeastMode();
              break;
            default: 
              this.gameState.stopMovement();
              break;
            }
            break;
          default:
            return;
          }
          // Menu keys are handled in both modes; the menu actions check menuDirection themselves
          switch (getGameAction(keyCode))
          {
          // Moves up in the menu; at row 1, or from play, it wraps to row 4 in the pause menu or
          // to row 2 in the game-over list.
          case UP:
            if ((selectedItem > 1)&&(menuDirection<0)){
              selectedItem = ((byte)(selectedItem - 1));
            }else if (wrapped == 0)
            {
              selectedItem = 4;
            }
            else
            {
              selectedItem = 2;
            }
            break;
          // Moves down and wraps to row 1 after row 4 with lives left, or after row 2 on game
          // over; from play it resets the row to 1.
          case DOWN: 
            if (this.gameState.lives >= 0)
            {
              if ((selectedItem < 4)&&(menuDirection<0))
              {
                selectedItem = ((byte)(selectedItem + 1));
              }
              else
              {
                selectedItem = 1;
              }
            }
            else if ((selectedItem < 2)&&(menuDirection<0))
            {
              selectedItem = ((byte)(selectedItem + 1));
            }
            else
            {
              selectedItem = 1;
            }
            break;
          // Pause menu: row 4 stops the game and row 1 resumes play. Game over: row 2 stops the
          // game and row 1 retries, with two lives, respawnTimer at 0 and the map restored.
          case FIRE: 
            if (this.gameState.lives >= 0)
            {
              if ((selectedItem == 4) && (menuDirection < 0)){
                stopGame();
              }
              if ((selectedItem == 1) && (menuDirection < 0)){
                menuDirection = ((byte)(menuDirection * -1));
                selectedItem = 1;                 
              }
            }
            else
            {
              if ((selectedItem == 2)&&(menuDirection<0)){
                stopGame();
              }
              if ((selectedItem == 1)&&(menuDirection<0)){
                menuDirection = ((byte)(menuDirection * -1));
                selectedItem = 1;
                wrapped = 0;
                gameState.lives = 2;
                gameState.respawnTimer = 0;
                gameState.restoreMap();
              }
            }
            break;
            // Left and right toggle item 2 (music) or item 3 (vibration) in the pause menu.
            case LEFT:
            if ((selectedItem == 2)&&(menuDirection<0)&&(gameState.lives >= 0))
            {
              if (gameState.musicOn){
                gameState.musicOn = false;
                gameState.stopMusic();
              }else{
                gameState.musicOn = true;
                // Same track choice as in tick(): the intro tune for a level state of 0 or below,
                // otherwise the numbered battle track.
                if (gameState.levelStates[gameState.currentLevel] <= 0){
                  gameState.playMusic("intrro.mid");
                }else{
                  gameState.playMusic("battle" + 
                    gameState.levelStates[gameState.currentLevel] + ".mid");
                }
              }
            }
            if ((selectedItem == 3)&&(menuDirection<0)&&(gameState.lives >= 0))
            {
              if (gameState.vibrationOn){
               gameState.vibrationOn = false;
              }else{
                gameState.vibrationOn = true;
              }
            }
            break;
            // Same toggles as LEFT.
            case RIGHT:
            if ((selectedItem == 2)&&(menuDirection<0)&&(gameState.lives >= 0))
            {
              if (this.gameState.musicOn){
                this.gameState.musicOn = false;
                this.gameState.stopMusic();
              }else{
                this.gameState.musicOn = true;
                if (this.gameState.levelStates[this.gameState.currentLevel] <= 0){
                  this.gameState.playMusic("intrro.mid");
                }else{
                  this.gameState.playMusic("battle" + 
                  this.gameState.levelStates[this.gameState.currentLevel] + 
                  ".mid");
                }
              }
            }
            if ((selectedItem == 3)&&(menuDirection<0)&&(gameState.lives >= 0))
            {
              if (gameState.vibrationOn){
               gameState.vibrationOn = false;
              }else{
                gameState.vibrationOn = true;
              }
            }
            break;
            default: 
            break;
          }
        }
      }else if ((keyCode == leftSoftKey || keyCode == rightSoftKey||getGameAction(keyCode) == FIRE ))
      {
        // Among negative level states, only a state of -10 lets a soft key or fire end the game.
        if (gameState.levelStates[gameState.currentLevel] == -10){
          stopGame();
        }
      }
    }
  }
  
  /**
   * After running ends, gameState is dropped and control goes back to the midlet through
   * returnToMenu().
   */
  public void run()
  {
    // Before started there is no sleep, so the loop repaints back to back until the intro
    // finishes; afterwards each pass sleeps 60 ms.
    while (this.running)
    {
      try
      {
        if (this.started)
        {
        	if (this.menuDirection > 0){          	
          	tick();
          }
          Thread.sleep(60L);
         
        }
      }
      catch (Exception ex) {}
      // serviceRepaints() blocks until paint has run, so each frame is drawn before the next tick.
      repaint();
      serviceRepaints();
    }
    this.gameState = null;
    System.gc();
    midlet.returnToMenu(); 
  }
  
  /**
   * Losing focus opens the menu from play and keeps it open if it was already shown.
   */
  public void hideNotify()
  {
  	menuDirection = -1;
  	selectedItem = 1;
  }
  
  
  /**
   * Releasing a key stops movement when the player is on the ground or playerState is 2, and only
   * on levels with a non-negative state.
   */
  public void keyReleased(int keyCode)
  {
    if ((this.started) && (this.gameState != null))
    {
      if (this.gameState.levelStates[this.gameState.currentLevel] >= 0)
      {
        if ((!this.gameState.inAir) || 
          (GameScreen.playerState == 2)) {
          this.gameState.stopMovement();
        }
      }
    }
  }
  
  
  public GameCanvas2(Main midlet, byte levelID,byte startAt)
  {
  	this.setFullScreenMode(true);
  	startMode = startAt;
    try
    {
      this.midlet = midlet;
      if (this.gameState == null) {
        this.gameState = new GameScreen();
      }
      // levelID is stored both as fadeCounter and as savedRecord.
      this.gameState.fadeCounter = levelID;
      this.gameState.savedRecord = levelID;
      // Slots 0 and 4 to 6 are fixed at 0, 4, -1 and -10; slots 1 to 3 rotate by levelID, e.g.
      // levelID 2 gives 2, 3, 1, and levelID 4 fills them all with 4.
      this.gameState.levelStates[0] = 0;
      this.gameState.levelStates[4] = 4;
      this.gameState.levelStates[5] = -1;
      this.gameState.levelStates[6] = -10;
      this.gameState.resumeStage = 1;
      switch (levelID){
      case 1:
        this.gameState.levelStates[1] = 1;
        this.gameState.levelStates[2] = 2;
        this.gameState.levelStates[3] = 3;
        break;
      case 2:
        this.gameState.levelStates[1] = 2;
        this.gameState.levelStates[2] = 3;
        this.gameState.levelStates[3] = 1;
        break;
      case 3:
        this.gameState.levelStates[1] = 3;
        this.gameState.levelStates[2] = 1;
        this.gameState.levelStates[3] = 2;
        break;
      case 4:
        this.gameState.levelStates[1] = 4;
        this.gameState.levelStates[2] = 4;
        this.gameState.levelStates[3] = 4;
        break;
      }
      screenWidth = 240;
    	leftSoftKey = -6;
    	rightSoftKey = -7;  
    	screenHeight = 320;
      
      // Height is passed before width.
      this.gameState.setScreenSize(screenHeight, screenWidth);
      this.gameState.lives = 2;
      System.gc();
      // The loop thread starts only after the level table, screen size and lives are set, since
      // run() and paint read them.
      new Thread(this).start();
    
    }
    catch (Exception ex) {}
  }
  
  /**
   * Clearing running lets run() finish its current pass and then call returnToMenu(); the music
   * and vibration settings are copied back to the midlet first.
   */
  public void stopGame()
  {
    this.running = false;
    if (this.gameState != null)
    {
      this.gameState.stopMusic();
      this.midlet.musicOn = this.gameState.musicOn;
      this.midlet.vibrationOn = this.gameState.vibrationOn;
    }
  }
}
