/*
 * MIDlet that moves between the splash, the menu canvas GameCanvas and the game canvas
 * GameCanvas2, carrying settings across each swap. startGame builds the menu and starts looping
 * music. setMode and enterGameScreen copy vibration, music, language and, when continuing, the
 * stored mode, level and resume flag into a new game screen. returnToMenu rebuilds the menu canvas
 * and hands the music and vibration choices back to its options.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Main extends MIDlet {

	public GameCanvas game;	
	public GameCanvas2 gameScreen = null;	
	public byte resumed = 0;
	public byte paused = 0;
    public byte languageCode = 1;

	public boolean musicOn = true;	
    public int savedLevel = 0;
    public Player player;

	public byte mode = 1;
	public boolean vibrationOn = true;

    public void playMidi(String theFile) {
        try {
            
            // A loop count of -1 repeats the tune until stopMidi. Any failure, such as a missing
            // resource, is swallowed and leaves music off.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(theFile),"audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {   }
    }

	public void stopMidi() {
        try {
            
            // With no player this throws and the catch ignores it, so stopping twice has no
            // effect.
            player.stop();
            player.deallocate();
            player = null;

        } catch (Exception e) { }
	}

	public void startApp() {
		if (paused == 0) {
			// A resume after pauseApp keeps the current screen, because paused stays 1 until
			// returnToMenu.
			Display.getDisplay(this).setCurrent(new SplashCanvas(this));
		}
	}

	public void startGame() {
		playMidi("/intrro.mid");
		game = new GameCanvas(this, false);
		game.setLanguage((byte)1); 
		game.alphaLevels = Display.getDisplay(this).numAlphaLevels();
		Display.getDisplay(this).setCurrent(game);
	}

	public void setMode(byte mode) {
		this.mode = mode;
		enterGameScreen();
	}

	public void enterGameScreen() {
        stopMidi();  
		// The options are read here because they come from the game canvas, which is dropped
		// below.
		vibrationOn = game.getOptionsScreen().getVibrationEnabled();

        if (game.getOptionsScreen().getMusicEnabled()) {
            musicOn = true;
        } else {
            musicOn = false;
        }

        languageCode = game.languageCode;
        
		// Restores mode, savedLevel and resumed from record 1 before they are passed to
		// GameCanvas2, so a resumed game starts from the stored values.
		if (game.continuing==1){
           loadSettings();
        }

		game = null;
		System.gc(); 
		// mode comes from setMode or, when continuing, from record 1.
		gameScreen = new GameCanvas2(this, mode, resumed); 
		this.gameScreen.gameState.vibrationOn = vibrationOn;			
		this.gameScreen.gameState.languageCode = this.languageCode;	
		this.gameScreen.gameState.musicOn = musicOn;			
		this.gameScreen.gameState.currentLevel = savedLevel;		

		Display.getDisplay(this).setCurrent(gameScreen);
	}

	/**
	 * Record 1 holds an int (mode, narrowed to a byte), an int level and a byte resume flag, in
	 * that order. Returns false if the store or record is missing or too short, leaving fields
	 * unchanged or partly read.
	 */
	public boolean loadSettings(){   
	    RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Settings", true);
            
            // A missing record 1, as in a freshly created store, throws InvalidRecordIDException,
            // a RecordStoreException, so the method returns false.
            ByteArrayInputStream b = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream d = new DataInputStream(b);
            mode = (byte)d.readInt();
            savedLevel = d.readInt();
            resumed = d.readByte();

            d.close();
            b.close();
            
            rs.closeRecordStore(); 
     
		} catch (IOException ex) {
            return false;
            
        } catch (RecordStoreException ex) {
            return false;
            
        } finally {
            // Runs on every path, including after the close above. Closing a store that is no
            // longer open throws RecordStoreNotOpenException, which is ignored.
            try {
                if (rs != null) {
                	rs.closeRecordStore();
                }
            	
            } catch (RecordStoreNotOpenException ex) {
                
            } catch (RecordStoreException ex) {
                
            }
        }
        
        return true;
    }

	public void pauseApp() {
		paused = 1; 
	}

	public void returnToMenu() {
		stopMidi(); 
		System.gc();
		// Clearing both flags means a later startApp shows the splash again, and the next game
		// screen gets resumed 0 unless it continues.
		resumed = 0;
		paused = 0;
		
		if (musicOn){
			playMidi("/intrro.mid");
		}
		
		game = new GameCanvas(this, true);
		game.languageCode = languageCode;
		game.alphaLevels = Display.getDisplay(this).numAlphaLevels();
		
		// Hands the choices captured in enterGameScreen back to the new menu's options.
		game.getOptionsScreen().setMusicEnabled(musicOn);
		game.getOptionsScreen().setVibrationEnabled(vibrationOn);		

 		Display.getDisplay(this).setCurrent(game);
	}

	public void destroyApp(boolean unconditional) {
		stopMidi(); 
		notifyDestroyed();
	}

}
