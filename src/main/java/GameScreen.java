/*
 * Runs one screen of a J2ME side-scrolling platformer: it loads a level's tile grid from a bundled
 * resource, moves an auto-running player through it with gravity and tile collision, and draws the
 * scrolling background, tiles, enemies, player, particles and HUD. levelStates[currentLevel] is
 * the level value, mostly -1 to 4, and it picks assets, sprite sizes and drawing branches almost
 * everywhere. A frame is update() plus a paint method. update ages particles, applies tile hits
 * from the last probe, then runs and applies gravity. The paint method is paintIntro before play,
 * paintPlay during a stage intro or paintDialog at a stage end, and each builds on paintGame. The
 * player mostly moves by changing the camera (scrollX, scrollY) while playerX and playerY stay
 * near fixed screen spots. update dereferences playerSprite, which paintIntro nulls and only its
 * load step rebuilds, so that step must run before play.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen {

  /**
   * Horizontal distance from playerX to the collision probe point; loadLevelSprites sets it to 48
   * or 49 per level value. Divided by tileSize (32) it gives 1, the small inset sampleTiles uses.
   */
  public static int offsetX;
  /**
   * Player sprite height for the current level value (48 to 56), set by loadLevelSprites; the
   * vertical probe, the lowest camera position and the burst centre all derive from it.
   */
  public static int spriteHeight;
  /**
   * Screen x of the player sprite; the world scrolls under it through scrollX. resetGame puts it
   * at -5, or at screenWidth / 3 - 12 on level values 0 and below, where companions stand beside
   * it.
   */
  public static int playerX = -5;
  public int playerY = 96;
  /**
   * Level grid indexed [column][row], one byte per 32-pixel cell, filled by loadLevelFile. 0 is
   * empty; a negative value marks a defeated enemy or used item, and restoreMap turns those
   * positive again on respawn.
   */
  private byte[][] tileMap;
  public byte tileSize = 32;
  private Image bulletImage = null;
  private Image hudIcon = null;
  /**
   * Initialized from the static fields as they stand when the instance is built; resetGame and
   * shoot set it again before use.
   */
  private int bulletX = GameScreen.playerX + GameScreen.offsetX;
  /**
   * World x of the camera; adding playerX + offsetX gives the probe's world x. Running right adds
   * moveStep here rather than moving the sprite.
   */
  public int scrollX = 5;
  private int bulletY = playerY;
  /**
   * Frames left in the current shot, 24 when fired. paintPlayer counts it down, moving the bullet
   * 8 pixels each frame, and holds the shoot pose while it is above 16.
   */
  public byte shootTimer = 0;
  /**
   * World y of the camera; scrollY + spriteHeight is the feet line that sampleTiles probes. Jumps
   * and falls change it by moveStep per step.
   */
  public int scrollY = 96;
  /**
   * Direction of the next step, each -1, 0 or 1; update keeps moveDirX at 1 while the player may
   * run, and applyGravity sets moveDirY from the velocity's sign.
   */
  public byte moveDirX;
  public byte moveDirY;
  /**
   * Grid row under the feet from the last sampleTiles call; tileRowTop, tileColLeft, tileColRight
   * and tileColFar below are the other indices of that same probe.
   */
  public int tileRowBottom;
  private static int anchorFlags = Graphics.TOP | Graphics.LEFT;
  private TextPanel dialog = null;
  private int tileRowTop;
  private int tileColLeft;
  private int tileColFar;
  private int tileColRight;
  /**
   * Pixels per step; resetGame sets it to 6. Each jump, fall and run step moves this much, while
   * tile push-ups and falls below the map floor move multiples of it.
   */
  private int moveStep = 1;
  /**
   * Tile values at the probe corners from the last sampleTiles call. They persist between frames,
   * so checkTileHits at the start of update judges the cells the previous frame's movement probed.
   * tileAtHead reads the same cell as tileAtTopLeft.
   */
  private int tileAtTopLeft = 0, tileAtFarBottom = 0, tileAtTopRight = 0, tileAtBottomRight = 0, tileAtHead = 0, tileAtBottomLeft = 0;
  /**
   * Shared vertical velocity. Only its sign matters for movement: applyGravity adds gravity and
   * then takes one moveStep up, down or not at all.
   */
  private static byte jumpVelocity = -20;
  private static byte gravity = 2;
  /**
   * True during a jump or fall; update applies gravity only while it is set. Landing in
   * moveAndCollide clears it, and tryJump and snapToGround set it.
   */
  public boolean inAir = true;
  /**
   * Jumps since the player last stood; tryJump requires 0, and landing or startWalking resets it.
   */
  public byte jumpCount = 0;
  /**
   * Frames of protection after a hit, 12 at the start; update counts it down. Above 6, paintPlayer
   * draws the red burst and requests vibration.
   */
  public byte hurtCooldown = 0;
  public boolean vibrationOn = true;
  /**
   * Death countdown: -1 when idle, 40 when a death starts. paintPlayer decrements it while it is 0
   * or more; at 0 paintGame restores the map, and the next decrement returns it to -1.
   */
  public byte respawnTimer = -1;
  /**
   * Extra lives; each death takes one, so the third death from the starting 2 leaves -1. At -1
   * update stops the run, and paintGame shows string 33 instead of restoring the map.
   */
  public int lives = 2;
  public byte hurtFlag = 0;
  /**
   * setAnimation ids used here are 0 idle, 1 walking, 2 crouching, 3 jumping or falling, 4 hurt, 5
   * shooting and 6 falling while crouched. They match the order in which loadLevelSprites adds the
   * sequences.
   */
  private Animation playerSprite;
  public byte crouchTimer = 0;
  /**
   * Companion sprites drawn beside the player on level values 0 and -1; update gives them the
   * player's current animation id each frame.
   */
  public Animation sideSprite = null;
  public Animation guardSprite = null;
  public int levelTimer;
  /**
   * Player pose shared by all instances: 0 idle, 1 walking, 2 crouching, 4 hurt and 6 shooting are
   * the values set here. Many rules test it; for example, crouching lets hazards and most enemies
   * be destroyed instead of causing damage.
   */
  public static byte playerState = 0;
  public static byte shootState = 0;
  /**
   * Hit points, 60 when full; paintHudBars draws the health bar this many pixels wide.
   */
  private byte health = 60;
  /**
   * Set when the goal tile starts a stage-end sequence; paintDialog's final step and resetGame
   * clear it.
   */
  public boolean transitionPending = false;
  private byte hitCooldown = 0;
  public boolean introDone = false;
  /**
   * Set once the intro bars are in; the next paintIntro call then runs the level load, and
   * introDone records that it ran.
   */
  public boolean introStarted = false;
  public int blinkTimer = 0;
  public int resumeStage = 0;
  public int fadeCounter = 0;
  /**
   * Powered state started by activateBeastMode: no damage, hazards and enemies are destroyed on
   * contact, and paintGame swaps the background for a yellow screen. update drains energy and ends
   * it at 0.
   */
  public boolean beastMode = false;
  public Image arrowImage = null;
  public static int textAnchor = Graphics.BOTTOM | Graphics.HCENTER;
  public boolean musicOn = true;
  public byte languageCode = 0;
  private int tileScreenX = 0;
  private int tileScreenXEnd = 0;
  /**
   * Grid cell of the boss anchor, the last visible tile 14 found by paintGame, used on level
   * values 0 and 4; bossCol 0 means none.
   */
  public int bossCol = 0;
  public int bossRow = 0;
  /**
   * Frames since the stage started on level value -1. The companions walk in from the right, and a
   * white band widens from the centre, by this count.
   */
  private int roadHomeFrame = 0;
  private Image mountainImage;
  /**
   * Camera offsets added to every tile's screen position; the intro and dialog slides move
   * cameraOffsetY together with playerY so the world stays under the player.
   */
  public static int cameraOffsetX = 4;
  public static int cameraOffsetY = 58;
  public static Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
  public static int defaultAnchor = anchorFlags;
  public int spawnX = 0;
  public int spawnY = 0;
  public int pickupCount = 0;
  public static int difficulty = 1;
  /**
   * One Enemy per enemy tile value 20 to 23, created by loadImages. Each object is reused for
   * every cell of its value, so its x and y hold the cell drawn last.
   */
  public Enemy enemyOne = null;
  public Enemy enemyTwo = null;
  public Enemy enemyThree = null;
  public Enemy enemyFour = null;
  public Image beastModeImage;
  public Image overlayImage = null;
  public int stepCount = 0;
  public int jumpStep = 0;
  public int mapRows = 9;
  public int mapCols = 9;
  public int bonusScore;
  public boolean needsReload = false;
  /**
   * Level value for each position in the level sequence; currentLevel indexes it. The values
   * tested here are -1 to 4, plus -10 and -2 in paintGame's background switch.
   */
  public int[] levelStates = new int[7];
  /**
   * Index into levelStates. startIntro sets 0, paintDialog advances it after stage 0 or 3 and sets
   * 5 after stage 19, and checkTileHits sets 6 on level value -1.
   */
  public int currentLevel;
  /**
   * Stage within the level; loadLevel reads section Nivel<stage>. startIntro sets 0, and
   * checkTileHits sets 19 or -10 for the special endings.
   */
  public int stage = 1;
  /**
   * Background scroll: paintGame adds 1 each frame, and the paintScroll methods wrap it at the
   * image width. bgScrollXEnd places the second copy.
   */
  public int bgScrollX = 0;
  public int bgScrollXEnd = 0;
  /**
   * Sky-strip scroll: paintGame adds 3 per frame, or 14 on level values 0 and 4.
   */
  public int skyScrollX = 0;
  public int skyScrollXEnd = 0;
  public Image backgroundImage = null;
  public Image skyImage = null;
  public boolean pendingMusic = false;
  /**
   * Stage-transition phase: 0 none, 1 bars and portrait sliding in with the dialog, 2 sliding out.
   * showDialog, checkTileHits and paintDialog set it, and resetGame sets 1 unless mapDirty.
   */
  public byte transitionState = 1;
  public Image heroImage = null;
  /**
   * Slide offset of the black bars, -128 when hidden. Steps of 12 take it from -128 to 4 in eleven
   * frames and back to exactly -128 in eleven more, so it stays inside the byte range.
   */
  public byte transitionX = -128;
  /**
   * Portrait x, -56 when hidden; it moves +5 per frame up to -6 on the way in, and -5 per frame
   * down to -61 on the way out.
   */
  public byte heroImageX = -56;
  /**
   * Frame count of the current transition; dialog scrolling and phase changes happen at fixed
   * counts such as 25, 32, 50 and 60. resetGame leaves it at 10.
   */
  public byte transitionTimer = 0;
  public String titleText = null;
  public String subtitleText = null;
  public String hintText = null;
  /**
   * Draw offsets for enemyFour, which paintGame places 8 pixels left of and 24 pixels above its
   * cell.
   */
  public byte fireOffsetY = 24;
  public byte fireOffsetX = -8;
  /**
   * Player y that resetGame restores; the transition slides update it together with playerY.
   */
  public int homeY = playerY;
  public int screenHeight = 0;
  public int screenWidth = 0;
  /**
   * Particle buffer for rain, snow or streaks: slot n holds one particle's coordinate, or -1 for
   * none. update shifts every value one slot per frame, so a particle's slot is its age, and
   * paintRain turns slot and value into a screen position.
   */
  public byte[] columnHeights;
  /**
   * When true, resetGame keeps the current transitionState. restoreMap sets it before a respawn
   * reset, and reaching the goal tile clears it so the next reset opens a new intro.
   */
  public boolean mapDirty = false;
  /**
   * Offset of the afterimage copy in paintPlayer, cycling 0, 8, 16, 0.
   */
  public int playerAnimFrame = 0;
  public Random randomSource = new Random();
  public Image bossImage = null;
  public Image ballImage = null;
  public Image shadowImage = null;
  public Image bladeImage = null;
  public Image worldImage;
  /**
   * Beast energy, 160 when full. Each defeated enemy adds 16 while it is below 160, so it can
   * reach 175, and beast mode spends 3 per frame.
   */
  public int energy = 0;
  /**
   * 0 when the last damage came from an enemy tile, 1 when it came from hazard 5 or 14.
   * moveAndCollide lets the player run through cells during hurtCooldown only when this is 0.
   */
  public byte wallHitFlag = 0;
  /**
   * Beast-mode frame counter: -9 on activation, +1 per frame in beast mode, and 0 once energy runs
   * out. While it is negative the shockwave ring is drawn, and the beast image slides with it.
   */
  public int beastFrame = -9;
  public Player musicPlayer;
  public int backgroundSet = 0;
  public byte frameFlag = 0;
  public boolean musicLoaded = false;
  public byte vibrate = 0;
  /**
   * Pixels the level-4 light bar and mountain have moved left; paintScrollBack adds 3 at certain
   * scroll values.
   */
  public int bossShift = 0;
  /**
   * Width of the level-4 light bar; each destroyed hazard narrows it by one and sets flashColor
   * red, which makes the next paintScrollBack flash the screen white once.
   */
  public int flashBarWidth = 8;
  public int flashColor = 0xffffff;
  /**
   * First int written by saveSettings, ahead of currentLevel.
   */
  public int savedRecord;

  /**
   * Title screen, painted once per frame before play. It fills the sky, loads and draws the
   * level's backdrop and slides black bars in 25 pixels per call. Once the bars are in it shows
   * prompt string 22, and the call after that loads the whole level. Any failed image load ends
   * the call silently in the catch.
   */
  public void paintIntro(Graphics g) {
    try {
      // Old sprites are dropped here; loadLevelSprites rebuilds them during the load step below.
      playerSprite = null;
      sideSprite = null;
      guardSprite = null;
      paintSky(g);
      // Backdrop choice: level value 4 uses the intro image plus the mountain, 1 to 3 use
      // fondo<N>, 0 uses fondo4, and negative values use the intro image with the mountain loaded
      // once.
      if (levelStates[currentLevel] > 0) {
        if (levelStates[currentLevel] == 4) {
          backgroundImage = Image.createImage("/introd.png");
          mountainImage = Image.createImage("/monte.png");
        } else {
          backgroundImage = Image.createImage("/fondo" + levelStates[currentLevel] + ".png");
        }
      } else if (levelStates[currentLevel] == 0) {
        backgroundImage = Image.createImage("/fondo4.png");
      } else {
        backgroundImage = Image.createImage("/introd.png");
        if (mountainImage == null) {
          mountainImage = Image.createImage("/monte.png");
        }
      }
      g.drawImage(backgroundImage, 0, screenHeight / 4, anchorFlags);
      if (transitionState == 1) {
        try {
          if (heroImageX < -10) {
            heroImageX += 5;
          }
          // Steps of 25 from -128 give -103, -78, -53, -28, -3 and 22, so the bars are fully in on
          // the sixth call.
          if (transitionX < 0) {
            transitionX += 25;
          }
          g.setColor(0x000000);
          g.fillRect(transitionX - 34, screenHeight - screenHeight / 3, screenWidth + 32, screenHeight / 2);
          g.setColor(0x000000);
          g.fillRect(-transitionX, 0, screenWidth + 32, screenHeight / 4);
          g.drawImage(Image.createImage("/logo.png"), 0, transitionX, anchorFlags);
          // Runs on the call after the prompt first appears. Order matters: the sprites set
          // offsetX and spriteHeight, the particle array needs the screen size, loadImages creates
          // enemies and zeroes energy, and loadLevel's resetGame then restores energy to 160 and
          // reads the map.
          if (introStarted) {
            loadLevelSprites();
            initColumnHeights();
            loadImages();
            loadLevel(levelStates[currentLevel]);
            // Only level values above 0 save progress.
            if (levelStates[currentLevel] > 0) {
              saveSettings();
            }
            introDone = true;
            scrollY = 30;
            overlayImage = null;
          }
          // The load step's resetGame set transitionX back to -128 and introStarted to false, so
          // after loading this block is skipped and the load does not repeat on the next call.
          if (transitionX >= 0) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.drawString(LocalizedStrings.getString(22), screenWidth - screenWidth / 4, screenHeight - screenHeight / 8, textAnchor);
            introStarted = true;
          }
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Opens the stage-intro dialog when forceShow is above 0, or closes it otherwise. Opening builds
   * the TextPanel once, sized to the bottom quarter of the screen, sets text and portrait by level
   * value, and makes forceShow the transition phase, such as 2 to start the slide-out. A level
   * value outside -1 to 4 changes nothing.
   */
  private void showDialog(int forceShow) {
    try {
      if (forceShow > 0) {
        if (dialog == null) {
          dialog = new TextPanel();
          dialog.setTitle("");
          dialog.setScrollEnabled(false);
          // Example for a 208-pixel screen: textY = 208 - 52 - 6 = 150 and panelHeight = 208 - 150
          // - 24 = 34.
          dialog.textY = screenHeight - (screenHeight / 4) - 6;
          dialog.panelHeight = screenHeight - dialog.textY - 24;
        }

        switch (levelStates[currentLevel]) {
        case -1:
          heroImage = null;
          dialog.setText(LocalizedStrings.getString(28));
          transitionState = (byte) forceShow;
          break;

        case 0:
          heroImage = null;
          dialog.setText(LocalizedStrings.getString(23));
          transitionState = (byte) forceShow;
          break;

        case 1:
          heroImage = Image.createImage("/hero1.png");
          // Levels with a portrait place the text on the right, starting 16 pixels left of centre.
          dialog.textX = screenWidth / 2 - 16;
          dialog.wrapWidth = screenWidth / 2 + 16;
          dialog.setText(LocalizedStrings.getString(24));
          transitionState = (byte) forceShow;
          break;

        case 2:
          heroImage = Image.createImage("/hero2.png");
          dialog.textX = screenWidth / 2 - 16;
          dialog.wrapWidth = screenWidth / 2 + 16;
          dialog.setText(LocalizedStrings.getString(25));
          transitionState = (byte) forceShow;
          break;

        case 3:
          heroImage = Image.createImage("/hero3.png");
          dialog.textX = screenWidth / 2 - 16;
          dialog.wrapWidth = screenWidth / 2 + 16;
          dialog.setText(LocalizedStrings.getString(26));
          transitionState = (byte) forceShow;
          break;

        case 4:
          heroImage = Image.createImage("/hero3.png");
          dialog.textX = screenWidth / 2 - 16;
          dialog.wrapWidth = screenWidth / 2 + 16;
          dialog.setText(LocalizedStrings.getString(27));
          transitionState = (byte) forceShow;
          break;

        default:
          break;
        }
      } else {
        // Closing frees the portrait and sets the phase to forceShow, normally 0; System.gc only
        // requests a collection.
        heroImage = null;
        transitionState = (byte) forceShow;
        System.gc();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Starts at the first entry of the level sequence with stage 0 and paints the first title frame.
   */
  public void startIntro(Graphics g) {
    currentLevel = 0;
    stage = 0;
    paintIntro(g);
  }

  /**
   * Takes height first, then width. Call it before initColumnHeights and the load step, which size
   * and place things from these values.
   */
  public void setScreenSize(int h, int w) {
    screenHeight = h;
    screenWidth = w;
  }

  /**
   * Makes one slot per pixel row below the top 36, all -1 (empty); a 208-pixel screen gives 172
   * slots. update shifts only slots 0 to 91.
   */
  public void initColumnHeights() {
    columnHeights = new byte[screenHeight - 36];
    for (int i = screenHeight - 36; --i >= 0; ) {
      columnHeights[i] = -1;
    }
  }

  /**
   * Builds the player's animation, plus the two companions on level values 0 and -1, and sets the
   * per-level offsetX and spriteHeight. Image files are named zero<set><pose>.png, with pose 1 to
   * 3 walk, 4 shoot, 5 stand, 6 jump, 7 hurt and 8 slide. A missing image ends the method in the
   * catch before the remaining sprites are built.
   */
  public void loadLevelSprites() {
    // zeroSet picks the image set: the level value itself for 1 to 3, set 2 for levels 0 and -1,
    // and set 3 for level 4.
    int zeroSet = levelStates[currentLevel];
    try {
      switch (levelStates[currentLevel]) {
      case -1:
        offsetX = 48;
        spriteHeight = 50;
        zeroSet = 2;
        break;
      case 0:
        offsetX = 48;
        spriteHeight = 48;
        zeroSet = 2;
        break;
      case 1:
        spriteHeight = 49;
        offsetX = 48;
        break;
      case 2:
        offsetX = 48;
        spriteHeight = 50;
        break;
      case 3:
        spriteHeight = 56;
        offsetX = 49;
        break;
      case 4:
        spriteHeight = 56;
        offsetX = 49;
        zeroSet = 3;
        break;
      default:
        break;
      }
      FrameSet playerFrames = new FrameSet(1);
      Image[] walkFrames = {Image.createImage("/zero" + zeroSet + "1.png"),
          Image.createImage("/zero" + zeroSet + "2.png"),
          Image.createImage("/zero" + zeroSet + "3.png")};
      Image[] slideFrames = {Image.createImage("/zero" + zeroSet + "8.png")};
      Image[] standFrames = {Image.createImage("/zero" + zeroSet + "5.png")};
      Image[] jumpFrames = {Image.createImage("/zero" + zeroSet + "6.png")};
      Image[] hurtFrames = {Image.createImage("/zero" + zeroSet + "7.png")};
      Image[] shootFrames = {Image.createImage("/zero" + zeroSet + "4.png")};
      // Sequences are added in the order of the ids passed to setAnimation elsewhere here: stand,
      // walk, stand again for crouch, jump, hurt, shoot, slide.
      playerFrames.addSequence(standFrames, 100);
      playerFrames.addSequence(walkFrames, 1);
      playerFrames.addSequence(standFrames, 100);
      playerFrames.addSequence(jumpFrames, 0);
      playerFrames.addSequence(hurtFrames, 0);
      playerFrames.addSequence(shootFrames, 0);
      playerFrames.addSequence(slideFrames, 0);
      playerSprite = new Animation(playerFrames, 0, 0);
      // By default the companion height equals the player's, so paintPlayer's foot alignment adds
      // no offset; it becomes 60 when the companions are built.
      Animation.companionHeight = spriteHeight;
      if (levelStates[currentLevel] <= 0) {
        Image[] guardWalk = {Image.createImage("/zero31.png"),
            Image.createImage("/zero32.png"),
            Image.createImage("/zero33.png")};
        Image[] guardSlide = {Image.createImage("/zero38.png")};
        Image[] guardStand = {Image.createImage("/zero35.png")};
        Image[] guardJump = {Image.createImage("/zero36.png")};
        Image[] guardHurt = {Image.createImage("/zero37.png")};
        Image[] guardShoot = {Image.createImage("/zero34.png")};
        FrameSet guardFrames = new FrameSet(7);
        guardFrames.addSequence(guardStand, 2);
        guardFrames.addSequence(guardWalk, 1);
        guardFrames.addSequence(guardStand, 100);
        guardFrames.addSequence(guardJump, 0);
        // On level value -1 the companions get only the first four sequences.
        if (levelStates[currentLevel] >= 0) {
          guardFrames.addSequence(guardHurt, 0);
          guardFrames.addSequence(guardShoot, 0);
          guardFrames.addSequence(guardStand, 0);
        }
        guardSprite = new Animation(guardFrames, 0, 0);
        Animation.companionHeight = 60;
        System.gc();
        Image[] sideWalk = {Image.createImage("/zero11.png"),
            Image.createImage("/zero12.png"),
            Image.createImage("/zero13.png")};
        Image[] sideSlide = {Image.createImage("/zero18.png")};
        Image[] sideStand = {Image.createImage("/zero15.png")};
        Image[] sideJump = {Image.createImage("/zero16.png")};
        Image[] sideHurt = {Image.createImage("/zero17.png")};
        Image[] sideShoot = {Image.createImage("/zero14.png")};
        FrameSet sideFrames = new FrameSet(1);
        sideFrames.addSequence(sideStand, 0);
        sideFrames.addSequence(sideWalk, 1);
        sideFrames.addSequence(sideStand, 0);
        sideFrames.addSequence(sideJump, 0);
        if (levelStates[currentLevel] >= 0) {
          sideFrames.addSequence(sideHurt, 0);
          sideFrames.addSequence(sideShoot, 0);
          sideFrames.addSequence(sideStand, 0);
        }
        System.gc();
        sideSprite = new Animation(sideFrames, 0, 0);
        Animation.companionHeight = 60;
      }
      // Loaded last, so a failed sprite image earlier also skips loading the HUD arrow.
      arrowImage = Image.createImage("/arrowd.png");
    } catch (Exception e) {
    }
  }

  /**
   * Draws a burst of one circle and radial lines. Their length scales with (9 - o). With type 1, o
   * is hurtCooldown, which is above 6 whenever this is called. With type 0, o is hitCooldown +
   * 4. For example, hitCooldown 8 gives o 12 and a factor of -3, so the lines point the opposite
   * way.
   */
  public void paintDrawBurst(Graphics g, int type, int xBase, int yPos) {
    byte o;

    if (type == 1) {
      g.setColor(244, 235, 196);
      // The disc shrinks as the cooldown runs: 8 pixels wide at hurtCooldown 12, 13 pixels at 7.
      g.fillArc(xBase - 12, playerY + spriteHeight / 2 - 4, 20 - hurtCooldown, 20 - hurtCooldown, 0, 360);
      g.setColor(255, 0, 0);
      o = hurtCooldown;
    } else {
      g.setColor(244, 235, 196);
      g.fillArc(xBase - 8, playerY + spriteHeight / 2, 15, 15, 0, 360);
      g.setColor(97, 174, 252);
      o = (byte) (hitCooldown + 4);
    }

    // Every shape is centred on xBase and the player's mid-height, playerY + spriteHeight / 2.
    // With type 0, o runs from 12 down to 5 as hitCooldown counts 8 to 1, so the factor 9 - o goes
    // from -3 up to 4.
    g.drawArc(xBase - 2 - (9 - o) * 2, playerY + spriteHeight / 2 + 15 - (9 - o) * 4, (9 - o) * 4, (9 - o) * 4, 0, 360);
    g.drawLine(xBase - 4 + (9 - o) * 3, playerY + spriteHeight / 2 - 2 - (9 - o) * 3, xBase - 4 + (9 - o) * 10, playerY + spriteHeight / 2 - (9 - o) * 10);
    g.drawLine(xBase - 4 + (9 - o) * 2, playerY + spriteHeight / 2 + 2 + (9 - o) * 2, xBase - 4 + (9 - o) * 8, playerY + spriteHeight / 2 + (9 - o) * 8);
    g.drawLine(xBase - 2, playerY + spriteHeight / 2 - 2 - (9 - o) * 4, xBase - 2, playerY + spriteHeight / 2 - (9 - o) * 10);
    g.drawLine(xBase - 2, playerY + spriteHeight / 2 - 2 + (9 - o) * 4, xBase - 2, playerY + spriteHeight / 2 + (9 - o) * 10);
    g.drawLine(xBase - 2 + (9 - o) * 3, playerY + spriteHeight / 2 - 2, xBase + (9 - o) * 8, playerY + spriteHeight / 2 - 2);
    g.drawLine(xBase - 2 - (9 - o) * 3, playerY + spriteHeight / 2 + 2, xBase - (9 - o) * 8, playerY + spriteHeight / 2 + 2);
    g.drawLine(xBase - 4 - (9 - o) * 2, playerY + spriteHeight / 2 - 2 - (9 - o) * 2, xBase - 3 - (9 - o) * 5, playerY + spriteHeight / 2 - (9 - o) * 5);
    g.drawLine(xBase - 4 - (9 - o) * 3, playerY + spriteHeight / 2 + 2 + (9 - o) * 3, xBase - 3 - (9 - o) * 4, playerY + spriteHeight / 2 + (9 - o) * 4);
    g.drawLine(xBase - 4 + (9 - o) * 5, playerY + spriteHeight / 2 + 15 - (9 - o) * 5, xBase - 4 + (9 - o) * 7, playerY + spriteHeight / 2 + 15 - (9 - o) * 7);
    g.drawLine(xBase - 4 + (9 - o) * 5, playerY + spriteHeight / 2 + 15 + (9 - o) * 2, xBase - 4 + (9 - o) * 7, playerY + spriteHeight / 2 + 15 + (9 - o) * 4);
    g.drawLine(xBase - 3, playerY + spriteHeight / 2 - 2 - (9 - o) * 2, xBase - 3 + (9 - o) * 2, playerY + spriteHeight / 2 - 15 - (9 - o) * 3);
    g.drawLine(xBase - 3, playerY + spriteHeight / 2 + 2 + (9 - o) * 2, xBase - 3 + (9 - o) * 2, playerY + spriteHeight / 2 + 15 + (9 - o) * 3);
    g.drawLine(xBase - 4 - (9 - o) * 5, playerY + spriteHeight / 2 - 5 - (9 - o) * 3, xBase - 4 - (9 - o) * 7, playerY + spriteHeight / 2 - 5 - (9 - o) * 5);
  }

  /**
   * Draws the player, any afterimage, the companions, the bullet and the hit bursts, then the
   * rain. It also advances the shot, the road counter and the respawn countdown, so each call
   * counts as one frame of those timers.
   */
  public void paintPlayer(Graphics g) {
    try {
      // Afterimage: a second copy offset by playerAnimFrame. It trails the player when crouching
      // or in beast mode and not rising, and is shifted up-left for the crouch-fall pose or a
      // beast-mode fall.
      if (playerSprite.getAnimationId() != 6 && (playerState == 2 || beastMode) && moveDirY != -1) {
        playerSprite.draw(g, playerX - 12 + playerAnimFrame, playerY);
        if (playerAnimFrame < 12) {
          playerAnimFrame += 8;
        } else {
          playerAnimFrame = 0;
        }
      } else if (playerSprite.getAnimationId() == 6 || beastMode && moveDirY == 1) {
        playerSprite.draw(g, playerX - 5 - playerAnimFrame, playerY - 12 - playerAnimFrame);
        if (playerAnimFrame < 12) {
          playerAnimFrame += 8;
        } else {
          playerAnimFrame = 0;
        }
      }

      // Rising in beast mode adds a copy below instead; its limit of 16 gives the same 0, 8, 16
      // cycle.
      if (moveDirY == -1 && beastMode) {
        playerSprite.draw(g, playerX - 5 - playerAnimFrame, playerY + 10 + playerAnimFrame);
        if (playerAnimFrame < 16) {
          playerAnimFrame += 8;
        } else {
          playerAnimFrame = 0;
        }
      }

      // The crouch pose is drawn 12 pixels further right than the normal pose.
      if (playerState != 2) {
        playerSprite.draw(g, playerX + 4, playerY);
      } else {
        playerSprite.draw(g, playerX + 16, playerY);
      }

      if (levelStates[currentLevel] == -1) {
        roadHomeFrame++;
      }

      // On level value -1 the companions walk in from off-screen right at 2 pixels per frame; on 0
      // they stand at fixed spots. The guard's y puts its feet on the player's foot line.
      if (levelStates[currentLevel] <= 0 && guardSprite != null) {
        if (levelStates[currentLevel] == -1) {
          guardSprite.draw(g, screenWidth + 154 - roadHomeFrame * 2, playerY + spriteHeight - Animation.companionHeight);
        } else {
          guardSprite.draw(g, screenWidth / 3 - 36, playerY + spriteHeight - Animation.companionHeight);
        }
      }

      if (levelStates[currentLevel] <= 0 && sideSprite != null) {
        if (levelStates[currentLevel] == -1) {
          sideSprite.draw(g, screenWidth + 192 - roadHomeFrame * 2, playerY);
        } else {
          sideSprite.draw(g, -12, playerY);
        }
      }

      // Shot timing: frames 24 to 17 hold the shoot pose. On the first frame at 16 or below,
      // playerState is set to 0 before stopActions, because stopActions does nothing while the
      // state is 6.
      if (shootTimer > 0) {
        if (shootTimer > 16) {
          playerSprite.setAnimation(5, false);
          playerState = 6;
        } else if (playerState == 6) {
          playerState = 0;
          stopActions();
        }
        // The bullet only moves right, 8 pixels a frame, so a full 24-frame shot travels 192
        // pixels. moveAndCollide keeps its vertical position in step with the camera.
        bulletX += 8;
        g.drawImage(bulletImage, bulletX, bulletY, anchorFlags);
        shootTimer--;
      } else if (shootTimer == 0) {
        bulletX = playerX;
        bulletImage = null;
      }

      if (hitCooldown > 0) {
        paintDrawBurst(g, 0, playerX + offsetX, playerY + spriteHeight + 72);
      }

      // Only the first six of the twelve hurt frames (hurtCooldown 12 to 7) show the burst and
      // request vibration.
      if (hurtCooldown > 6) {
        paintDrawBurst(g, 1, playerX + offsetX, playerY + spriteHeight + 72);
        updateVibration();
      } else {
        vibrate = 0;
      }
    } catch (Exception e) {
    }
    // Beast mode gets its streaks from paintGame instead.
    if (!beastMode) {
      paintRain(g);
    }
    // This runs outside the try, so the countdown advances even when drawing fails. While the
    // player is dying the camera runs 5 pixels right per frame and the hurt animation is set.
    if (respawnTimer >= 0) {
      respawnTimer--;
      scrollX += 5;
      playerSprite.setAnimation(4, true);
    }
  }

  /**
   * Draws the particle buffer for the level value: short brown dashes on level 1, grey dots on
   * level 3, paired slanted streaks falling on level 2, and orange streaks in beast mode on levels
   * 1 to 4. The slot sets the position along the motion, 9 pixels per slot leftward from the right
   * edge, or 19 and 10 pixels per slot downward on level 2. The stored value sets the other
   * coordinate.
   */
  public void paintRain(Graphics _g) {
    if (levelStates[currentLevel] == 1 && columnHeights != null) {
      int n = 0;

      _g.setColor(132, 49, 0);

      try {
        // Example: slot 10 with value 50 draws at x = screenWidth - 90, y 50; next frame that
        // particle sits in slot 11, 9 pixels further left.
        for (; n < screenHeight - 40; n++) {
          byte v = columnHeights[n];

          // Values -1, 1 and 2 are skipped here; beast-mode streaks also need a slot above 30, so
          // particles younger than 31 frames are not drawn.
          if (v != -1 && v != 1 && v != 2) {
            if (beastMode) {
              if (n > 30) {
                _g.setColor(244, 119, 4);
                _g.drawLine(screenWidth - 32 - (n + n * 8), v + 42, screenHeight - (n + n - 8 + 4), v + 46);
              }
            } else {
              _g.drawLine(screenWidth - (n + n * 8), v, screenWidth - (n + n * 8 + 4), v + 1);
            }
          }
        }
      } catch (Exception e) {
      }
    }
    if (levelStates[currentLevel] == 3 && columnHeights != null) {
      int n = 0;

      _g.setColor(120, 120, 120);

      try {
        for (; n < screenHeight - 40; n++) {
          byte v = columnHeights[n];

          if (v != -1 && v != 1 && v != 2) {
            if (beastMode) {
              _g.setColor(244, 119, 4);
              if (n > 30) {
                _g.drawLine(screenWidth - (n + n * 8), v + 42, screenHeight - (n + n - 8 + 4), v + 46);
              }
            } else {
              _g.drawLine(screenWidth - (n + n * 8), v, screenWidth - (n + n * 8), v);
            }
          }
        }
      } catch (Exception e) {
      }
    }
    if (levelStates[currentLevel] == 4 && columnHeights != null && beastMode) {
      for (int n = 0; n < screenHeight - 40; n++) {
        byte v = columnHeights[n];

        if (v != -1 && v != 1 && v != 2 && n > 30) {
          _g.setColor(244, 119, 4);
          _g.drawLine(screenWidth - (n + n * 8), v + 42, screenHeight - (n + n - 8 + 4), v + 46);
        }
      }
    }
    if (levelStates[currentLevel] == 2 && columnHeights != null) {
      try {
        if (beastMode) {
          _g.setColor(244, 119, 4);
          for (int n = 10; n < screenHeight - 40; n++) {
            byte v = columnHeights[n];

            if (v != -1 && v != 1 && v != 2 && n > 30) {
              _g.drawLine(screenWidth - (n + n * 8), v + 42, screenHeight - (n + n - 8 + 4), v + 46);
            }
          }
        } else {
          _g.setColor(185, 185, 185);

          for (int n = 0; n < screenWidth - 36; n++) {
            byte v = columnHeights[n];

            if (v != -1) {
              _g.drawLine(v + 50, n + n * 18, v + 46, n + n * 18 + 7);
              _g.drawLine(v + 40 - n, n + n * 9, v + 33 - n, n + n * 9 + 14);
            }
          }
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Advances one game frame in order: animations, beast energy, the particle buffer, tile hits
   * from the previous probe, cooldowns, the run step and gravity. Animations advance by a fixed
   * tick of 1.
   */
  public void update(long _time) {
    playerSprite.update(1L);
    // The companions copy the player's pose so they walk, jump and crouch with it.
    if (levelStates[currentLevel] <= 0) {
      if (sideSprite != null) {
        sideSprite.setAnimation(playerSprite.getAnimationId(), false);
        sideSprite.update(1L);
      }
      if (guardSprite != null) {
        guardSprite.setAnimation(playerSprite.getAnimationId(), false);
        guardSprite.update(1L);
      }
    }
    if (beastMode) {
      // Beast mode drains 3 energy per frame, so a full 160 lasts about 54 frames. beastFrame
      // counts up from -9, and the ring is drawn while it is negative.
      energy -= 3;
      beastFrame++;
    }
    if (energy <= 0) {
      beastMode = false;
      beastFrame = 0;
    }
    if (levelStates[currentLevel] == 1 || levelStates[currentLevel] == 3) {
      try {
        // Slots 0 to 90 move up by one so every particle ages a slot, and a new value cast to a
        // byte spawns at slot 0. nextInt can be negative, so the new value can be too; a value at
        // or above screenHeight - 32 becomes -1, an empty slot.
        for (int n = 91; n > 0; n--) {
          columnHeights[n] = columnHeights[n - 1];
        }
        columnHeights[0] = (byte) (randomSource.nextInt() % (3 * (screenHeight - 32)) / 2);
        if (columnHeights[0] >= screenHeight - 32) {
          columnHeights[0] = -1;
        }
      } catch (Exception e) {
      }
    }
    // Level 2 spawns x positions within the screen width instead.
    if (levelStates[currentLevel] == 2) {
      try {
        for (int n = 91; n > 0; n--) {
          columnHeights[n] = columnHeights[n - 1];
        }
        columnHeights[0] = (byte) (randomSource.nextInt() % (3 * (screenWidth - 1)) / 2);
        if (columnHeights[0] >= screenWidth - 1) {
          columnHeights[0] = -1;
        }
      } catch (Exception e) {
      }
    }

    // Runs before this frame's movement, so it acts on the tile values probed by the last
    // moveAndCollide or snapToGround.
    checkTileHits();

    if (hitCooldown > 0) {
      hitCooldown--;
    }
    if (hurtCooldown > 0) {
      hurtCooldown--;
    }
    // Auto-run: the player moves right every frame while lives is 0 or more and the level value is
    // at least -1. moveDirY is passed through unchanged, so a jump or fall keeps its direction.
    if (levelStates[currentLevel] >= -1 && lives >= 0) {
      setMove((byte) 1, moveDirY);
    } else {
      setMove((byte) 0, moveDirY);
    }

    // In an airborne frame moveAndCollide can run twice: here with the direction left from the
    // last frame, and again inside applyGravity.
    if (moveDirX != 0 || moveDirY != 0) {
      moveAndCollide();
    }
    // Gravity runs only while the player is in the air, in a jump or a fall.
    if (inAir) {
      applyGravity();
    }

    // The crouch ends when crouchTimer reaches 0; stopActions still keeps a shot pose.
    if (playerState == 2) {
      if (crouchTimer > 0) {
        crouchTimer--;
      } else {
        stopActions();
      }
    }
  }

  /**
   * Returns to idle unless a shot is showing (state 6); paintPlayer clears state 6 itself when the
   * shot pose ends.
   */
  public void stopActions() {
    if (playerState != 6) {
      playerSprite.setAnimation(0, false);
      shootState = 0;
      playerState = 0;
    }
  }

  /**
   * Called every frame through setMove. It switches to the walk pose only when no shootState is
   * active and the player is neither shooting, crouching nor inside hurtCooldown, and it clears
   * jumpCount each time it does.
   */
  public void startWalking() {
    if (shootState == 0 && playerState != 6 && playerState != 2 && hurtCooldown <= 0) {
      jumpCount = 0;
      playerSprite.setAnimation(1, false);
      playerState = 1;
    }
  }

  /**
   * Starts a shot unless playerState is 3 or shootState is 1 or 2. A new bullet starts only once
   * the previous one has ended (shootTimer 0); otherwise only the pose is set again.
   */
  public void shoot() {
    if (playerState != 3 && shootState != 2 && shootState != 1) {
      playerSprite.setAnimation(5, false);
      playerState = 6;
      if (bulletImage == null) {
        try {
          bulletImage = Image.createImage("/bala.png");
        } catch (Exception e) {
        }
      }

      if (shootTimer == 0) {
        shootTimer = 24;
        bulletX = playerX;
        // The bullet leaves 26 pixels below the sprite top, or 36 on level 3, where the sprite is
        // 56 tall.
        if (levelStates[currentLevel] != 3) {
          bulletY = playerY + 26;
        } else {
          bulletY = playerY + 36;
        }
      }
    }
  }

  /**
   * Crouching lasts 8 frames. update counts crouchTimer down and then calls stopActions.
   */
  public void crouch() {
    if (playerState != 3) {
      playerSprite.setAnimation(2, false);
      playerState = 2;
      crouchTimer = 8;
    }
  }

  /**
   * Turns a hit into a vibration request in the vibrate flag, only when vibration is enabled.
   */
  public void updateVibration() {
    if (vibrationOn) {
      vibrate = 1;
    } else {
      vibrate = 0;
    }
  }

  /**
   * Beast mode ignores damage. Otherwise each hit costs 6 of the 60 health, so 10 hits in all. It
   * also starts 12 frames of hurtCooldown, during which further hits change nothing. The first
   * hit that takes health to 0 or below starts the 40-frame respawn countdown and removes a life.
   */
  private void takeDamage() {
    if (!beastMode) {
      updateVibration();
      // The hurt pose is set on every hit, even inside the cooldown; only health and lives are
      // protected.
      playerSprite.setAnimation(4, false);

      if (hurtCooldown <= 0) {
        playerState = 4;
        health -= 6;
        hurtCooldown = 12;
        // The respawnTimer test keeps a later hit during the countdown from taking another life:
        // health 6 drops to 0 and starts the countdown, and a hit at 0 taking it to -6 changes
        // nothing more.
        if (health <= 0 && respawnTimer == -1) {
          respawnTimer = 40;
          lives--;
        }
      }
    }
  }

  /**
   * Sets both directions and then tries the walk pose; update calls it every frame.
   */
  public void setMove(byte _moveDirX, byte _moveDirY) {
    moveDirX = _moveDirX;
    moveDirY = _moveDirY;
    startWalking();
  }

  /**
   * Converts a probe point in world pixels to grid cells and reads six tile values. spriteHeight /
   * tileSize and offsetX / tileSize are both 1 for every size set here. Feet row is (y + 1) / 32,
   * head row (y - 1 - spriteHeight / 3) / 32; columns are (x - 1) / 32, x / 32 and, one offsetX
   * behind, (x - 1 - offsetX) / 32. Example: x 63, y 85, offsetX 48, spriteHeight 49 give columns
   * 1, 1 and 0 and rows 2 and 2.
   */
  public void sampleTiles(int _tileX, int _tileY) {
    tileRowBottom = (_tileY + spriteHeight / tileSize) / tileSize;
    tileRowTop = (_tileY - spriteHeight / tileSize - (spriteHeight / 3)) / tileSize;
    tileColLeft = (_tileX - (offsetX / tileSize)) / tileSize;
    tileColRight = (_tileX + (offsetX / tileSize) - 1) / tileSize;
    tileColFar = (_tileX - (offsetX / tileSize) - offsetX) / tileSize;
    // There is no bounds check: a cell outside the grid throws ArrayIndexOutOfBoundsException to
    // the caller. Integer division truncates toward zero, so a quotient between -1 and 0 still
    // reads index 0.
    tileAtTopLeft = tileMap[tileColLeft][tileRowTop];
    tileAtFarBottom = tileMap[tileColFar][tileRowBottom];
    tileAtTopRight = tileMap[tileColRight][tileRowTop];
    tileAtBottomRight = tileMap[tileColRight][tileRowBottom];
    tileAtHead = tileMap[tileColLeft][tileRowTop];
    tileAtBottomLeft = tileMap[tileColLeft][tileRowBottom];
  }

  /**
   * Respawn after a death: revives every defeated enemy and used item, then resets the player.
   */
  public void restoreMap() {
    // Set before resetGame so the reset keeps the current transition phase instead of reopening
    // the stage intro.
    mapDirty = true;
    // negative tiles mark defeated enemies and collected items
    for (int aMapY = mapRows; --aMapY >= 0; ) {
      for (int aMapZ = mapCols; --aMapZ >= 0; ) {
        if (tileMap[aMapZ][aMapY] < 0) {
          tileMap[aMapZ][aMapY] = (byte) Math.abs(tileMap[aMapZ][aMapY]);
        }
      }
    }
    resetGame();
    // Overrides the scrollY = playerY that resetGame leaves, putting the camera at 30.
    scrollY = 30;
    Runtime.getRuntime().gc();
    // resetGame sets needsReload, but the map was restored in place here, so it is cleared again.
    needsReload = false;
  }

  /**
   * Resets the player, opens the stage-intro dialog, and reads the grid for section Nivel<stage>
   * of the current level's data file; the section name comes from the stage field.
   */
  public void loadLevel(int _stage) {
    resetGame();
    showDialog(1);
    loadLevelFile("Nivel" + stage);
    Runtime.getRuntime().gc();
  }

  /**
   * Halts both directions and returns to idle unless a shot is showing.
   */
  public void stopMovement() {
    moveDirX = 0;
    moveDirY = 0;
    stopActions();
  }

  /**
   * Starts a jump only when health is above 0, no respawn is running, jumpCount is 0, scrollY is
   * above the lowest camera position, and a foot stands on ground tile 1, 3, 5, 7, 9, 10, 12, 14
   * or 98 in the combinations below. Example for mapRows 9 and spriteHeight 49: scrollY must be
   * under 288 - 64 - 49 - 1 = 174.
   */
  public void tryJump() {
    if (health > 0 && respawnTimer < 0 && jumpCount == 0
        && scrollY < (mapRows << 5) - tileSize * 2 - spriteHeight - 1
        && (tileAtFarBottom == 1 || tileAtBottomLeft == 1 || (tileAtFarBottom == 0 && tileAtBottomRight == 5)
            || (tileAtFarBottom == 1 && tileAtBottomLeft == 12) || tileAtFarBottom == 12 || tileAtBottomLeft == 12
            || tileAtFarBottom == 3 || tileAtBottomLeft == 3
            || tileAtFarBottom == 7 || tileAtBottomLeft == 7
            || tileAtFarBottom == 10 || tileAtBottomLeft == 10
            || tileAtFarBottom == 9 || tileAtBottomLeft == 9
            || tileAtFarBottom == 98 || tileAtBottomRight == 98
            || tileAtFarBottom == 14 || tileAtBottomRight == 14
            || tileAtFarBottom == 5 || tileAtBottomLeft == 5)) {
      // The immediate applyGravity makes the velocity -20 and takes the first rise step. Each call
      // moves one moveStep whatever the velocity's size, so the velocity just counts calls: -20 to
      // -2 rise (ten calls), 0 holds, and positive values fall.
      inAir = true;
      jumpVelocity = -22;
      jumpCount++;
      applyGravity();
    }
  }

  /**
   * Adds gravity (2), then moves one moveStep in the direction of the velocity's sign; a zero
   * velocity moves nothing that call. moveDirY keeps that direction for update's next
   * moveAndCollide.
   */
  public void applyGravity() {
    jumpVelocity += gravity;
    if (jumpVelocity < 0) {
      moveDirY = -1;
      moveAndCollide();
    } else if (jumpVelocity > 0) {
      moveDirY = 1;
      moveAndCollide();
    }
  }

  /**
   * One step of movement with tile collision, vertical first and then horizontal. The vertical
   * probe is offset one step in moveDirY. The horizontal probe is re-sampled one step in moveDirX,
   * replacing the tile values that checkTileHits reads next frame. Movement changes the camera,
   * except below the map floor, where the sprite itself falls.
   */
  public void moveAndCollide() {
    sampleTiles(scrollX + playerX + offsetX, scrollY + spriteHeight + moveStep * moveDirY);
    if (moveDirY == -1) {
      // Rising passes only through head cells that are empty, enemies or defeated enemies (20 to
      // 23, either sign), or tiles 6 to 11. A blocked head zeroes the velocity, so the next
      // applyGravity turns it to +2 and the fall begins.
      if ((tileAtTopRight == 0 || (tileAtTopRight >= -23 && tileAtTopRight <= -20) || (tileAtTopRight >= 20 && tileAtTopRight <= 23) || (tileAtTopRight >= 6 && tileAtTopRight <= 11))
          && (tileAtHead == 0 || (tileAtHead >= -23 && tileAtHead <= -20) || (tileAtHead >= 20 && tileAtHead <= 23) || (tileAtHead >= 6 && tileAtHead <= 11))) {
        scrollY += moveDirY * moveStep;
        // The bullet moves against the camera so it keeps its place in the world.
        bulletY -= moveDirY * moveStep;
        playerSprite.setAnimation(3, false);
      } else {
        jumpVelocity = 0;
      }
    }
    // Tiles 7, 9 and 10 push the player up 3 steps when touched at head height: 7 and 9 unless both
    // feet and only one head corner are on them, 10 only with a foot on it. When all four sampled
    // corners are the same one of these tiles, they push 4 more steps, for 7 in all.
    if ((tileAtTopRight == 7 || tileAtHead == 7) && !(tileAtBottomLeft == 7 && tileAtBottomRight == 7 && (tileAtTopRight != 7 || tileAtHead != 7))
        || (tileAtTopRight == 10 || tileAtHead == 10) && (tileAtBottomLeft == 10 || tileAtBottomRight == 10)
        || (tileAtTopRight == 9 || tileAtHead == 9) && !(tileAtBottomLeft == 9 && tileAtBottomRight == 9 && (tileAtTopRight != 9 || tileAtHead != 9))) {
      scrollY += -1 * (moveStep * 3);
      if ((tileAtTopRight == 7 && tileAtHead == 7 && tileAtBottomLeft == 7 && tileAtBottomRight == 7)
          || (tileAtTopRight == 10 && tileAtHead == 10 && tileAtBottomLeft == 10 && tileAtBottomRight == 10)
          || (tileAtTopRight == 9 && tileAtHead == 9 && tileAtBottomLeft == 9 && tileAtBottomRight == 9)) {
        scrollY += -1 * (moveStep * 4);
      }
    }

    if (moveDirY == 1) {
      // Landing: the front foot's cell is solid when it is nonzero, below 20, not 6, 8 or 11, and
      // not a defeated enemy (-23 to -20); a slippery pair under both feet also counts. The pose
      // and jumpCount reset only when playerState is 0 or less.
      if (tileAtBottomRight != 0 && tileAtBottomRight < 20 && tileAtBottomRight != 6 && tileAtBottomRight != 8 && tileAtBottomRight != 11
          && (tileAtBottomRight < -23 || tileAtBottomRight > -20)
          || isSlippery()) {
        inAir = false;
        if (playerState <= 0) {
          playerSprite.setAnimation(0, false);
          jumpCount = 0;
        }
      } else {
        bulletY -= moveDirY * moveStep;
        // The camera follows the fall down to its lowest position, mapRows * 32 - 64 -
        // spriteHeight. Below that the sprite falls 3 steps (18 pixels at moveStep 6) per call,
        // and reaching playerY 200 starts a death.
        if (scrollY < (mapRows << 5) - tileSize * 2 - spriteHeight) {
          scrollY += moveDirY * moveStep;
        } else {
          playerY += moveDirY * moveStep * 3;
          if (playerY >= 200 && respawnTimer == -1) {
            respawnTimer = 40;
            lives--;
          }
        }

        if (playerState == 2) {
          playerSprite.setAnimation(6, false);
        } else {
          playerSprite.setAnimation(3, false);
        }
      }
    }
    // Second probe: one step ahead horizontally, at the current feet line.
    sampleTiles(scrollX + playerX + offsetX + moveStep * moveDirX, scrollY + spriteHeight);
    // Running left needs the head and back-foot cells to be empty or tiles 6 to 11.
    if (moveDirX == -1
        && (tileAtTopLeft == 0 || (tileAtTopLeft >= 6 && tileAtTopLeft <= 11))
        && (tileAtFarBottom == 0 || (tileAtFarBottom >= 6 && tileAtFarBottom <= 11))) {
      scrollX += moveDirX * moveStep;
      snapToGround();
    }
    if (moveDirX == 1) {
      // Running right passes when both front cells are empty, 6, 8, 11 or -25 to -11. It also
      // passes during hurtCooldown after an enemy hit (wallHitFlag 0), unless the head cell is 12,
      // 13, 98 or 5. A 7 over a 7 in front lifts the player one step instead.
      if ((hurtCooldown > 0 && wallHitFlag == 0 && tileAtTopRight != 12 && tileAtTopRight != 98 && tileAtTopRight != 13 && tileAtTopRight != 5)
          || ((tileAtTopRight == 0 || tileAtTopRight == 6 || tileAtTopRight == 11 || tileAtTopRight == 8 || (tileAtTopRight < -10 && tileAtTopRight >= -25))
              && (tileAtBottomRight == 0 || (tileAtBottomRight < -10 && tileAtBottomRight >= -25) || tileAtBottomRight == 6 || tileAtBottomRight == 11 || tileAtBottomRight == 8))) {
        scrollX += moveDirX * moveStep;
        snapToGround();
      } else if (tileAtTopRight == 7 && tileAtBottomRight == 7) {
        scrollY += -1 * moveStep;
      }
    }
  }

  /**
   * Called after each horizontal step. When not in the air, it probes 8 pixels below the feet and
   * starts a fall from rest when nothing is there or the floor is not slippery.
   */
  public void snapToGround() {
    if (!inAir) {
      sampleTiles(scrollX + playerX + offsetX, scrollY + spriteHeight + 8);
      // On ordinary floor isSlippery is false, so this starts a fall too. The velocity 0 becomes
      // +2 at the next applyGravity, and when floor lies within one step the downward probe lands
      // again at once.
      if (tileAtBottomRight == 0 || !isSlippery()) {
        jumpVelocity = 0;
        inAir = true;
      }
    }
  }

  /**
   * Reads the grid directly at the feet row of the last probe. True for both feet on 7, both on 9,
   * both on 10, or 10 under the right column with 9 under the left; moveAndCollide then counts the
   * player as landed, and snapToGround keeps them standing.
   */
  public final boolean isSlippery() {
    byte tileLeft = tileMap[tileColLeft][tileRowBottom];
    byte tileRight = tileMap[tileColRight][tileRowBottom];

    if (tileRight == 7 && tileLeft == 7
        || (tileRight == 9 && tileLeft == 9)
        || (tileRight == 10 && tileLeft == 10) || (tileRight == 10 && tileLeft == 9)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Draws the game with the level intro over it. transitionState 1 slides the bars and portrait in
   * and scrolls the dialog. transitionState 2 slides them out and then moves the player to the
   * level start.
   */
  public void paintPlay(Graphics g) {
    // The clip is reset to the full screen before the game is drawn underneath the transition.
    g.setClip(0, 0, screenWidth, screenHeight);
    paintGame(g);
    if (transitionState == 1) {
      try {
        g.setColor(0x000000);
        g.fillRect(-transitionX, 0, screenWidth + 32, screenHeight / 4);
        g.setColor(0x000000);
        g.fillRect(transitionX, screenHeight - (screenHeight / 3), screenWidth, screenHeight / 2);
        // The slide-in moves the portrait 5 pixels and the player 3 pixels per frame for 10
        // frames, pinning the player's feet near two thirds of the screen height; a 208-pixel
        // screen with spriteHeight 49 gives playerY 138 - 49 + 2 = 91.
        if (heroImageX < -10) {
          heroImageX += 5;
          playerX += 3;
          playerY = (screenHeight / 3) * 2 - spriteHeight + 2;
          homeY = playerY;
          cameraOffsetY = (screenHeight / 3) * 2 - spriteHeight;
        }
        // Steps of 12 from -128 reach 4 on the eleventh frame; the dialog is drawn only from then
        // on.
        if (transitionX < 0) {
          transitionX += 12;
        }
        if (transitionX >= 0) {
          if (levelStates[currentLevel] <= 0) {
            g.setColor(0x000000);
            g.fillRect(0, screenHeight - (screenHeight / 3), screenWidth, screenHeight / 2);
            this.dialog.textX = 8;
            this.dialog.wrapWidth = screenWidth - 8;
            // The dialog scrolls one step at transitionTimer 32 and on every frame after 52.
            if (transitionTimer == 32 || transitionTimer > 52) {
              this.dialog.scroll(1);
            }
            this.dialog.drawLines(g);
          } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight / 4);
            g.fillRect(0, screenHeight - (screenHeight / 3), screenWidth, screenHeight / 2);
            if (transitionTimer == 32 || transitionTimer > 52) {
              this.dialog.scroll(1);
            }
            this.dialog.drawLines(g);
          }
        }
        if (heroImage != null) {
          g.drawImage(heroImage, heroImageX, screenHeight - 32 - heroImage.getHeight(), anchorFlags);
        }
        // The slide-out starts at timer 60 on level values 0 and below, and at 32 on real levels;
        // from resetGame's start of 10 that is 50 or 22 frames.
        if (levelStates[currentLevel] == 0 && transitionTimer == 60) {
          showDialog(2);
        }
        if (levelStates[currentLevel] < 0 && transitionTimer == 60) {
          showDialog(2);
        }
        if (levelStates[currentLevel] > 0 && transitionTimer == 32) {
          showDialog(2);
        }
        transitionTimer++;
      } catch (Exception e) {
      }
    }
    if (transitionState == 2) {
      try {
        // The slide-out reverses the intro: for 11 frames the portrait and player move back while
        // the player sinks 1 pixel a frame on screens under 128 pixels tall, otherwise 2.
        if (heroImageX > -59) {
          heroImageX -= 5;
          playerX -= 3;
          if (screenHeight <= 128) {
            playerY += 1 + screenHeight / 128;
            homeY = playerY;
            cameraOffsetY += 1 + screenHeight / 128;
          } else {
            playerY += 2;
            homeY = playerY;
            cameraOffsetY += 2;
          }
        }
        // Once the bars are back at -128 (4 minus eleven steps of 12), the player is placed for
        // play, showDialog(0) sets the phase to 0, and the camera resets to 30.
        if (transitionX > -128) {
          transitionX -= 12;
        } else {
          if (levelStates[currentLevel] <= 0) {
            playerX = screenWidth / 3 - 12;
          } else {
            playerX = 0;
          }
          showDialog(0);
          playerY += 4;
          homeY = playerY;
          scrollY = 30;
        }
        g.setColor(0x000000);
        g.fillRect(-transitionX, 0, screenWidth, screenHeight / 4);
        g.setColor(0x000000);
        g.fillRect(transitionX, screenHeight - (screenHeight / 3), screenWidth, screenHeight / 2);
        if (heroImage != null) {
          g.drawImage(heroImage, heroImageX, screenHeight - (screenHeight / 3), anchorFlags);
        }
        frameFlag = 0;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Stage-end sequence. Phase 1 slides the bars in over the game, picks the end text by stage and
   * scrolls it, then moves to phase 2 at transitionTimer 50, except on stage -10, which stays
   * open. Phase 2 frees level resources, advances currentLevel and stage, and resets the player
   * for the next stage's intro.
   */
  public void paintDialog(Graphics g) {
    try {
      g.setClip(0, 0, screenWidth, screenHeight);
      // The portrait is loaded lazily because showDialog(0) and the previous stage end drop it.
      if (heroImage == null) {
        try {
          if (levelStates[currentLevel] > 0) {
            heroImage = Image.createImage("/hero" + levelStates[currentLevel] + ".png");
          } else {
            heroImage = Image.createImage("/hero3.png");
          }
        } catch (Exception e) {
        }
      }
      if (transitionState == 1) {
        try {
          if (heroImageX < -10) {
            heroImageX += 5;
            playerX += 3;
            playerY -= 3;
            homeY = playerY;
            cameraOffsetY -= 3;
          }
          // The game is repainted only while the bars still move; after that this method draws
          // only over the previous frame.
          if (transitionX < 0) {
            transitionX += 12;
            paintGame(g);
          }

          g.setColor(0x000000);
          g.fillRect(-transitionX - 8, screenHeight - (screenHeight / 3), screenWidth + 32, screenHeight / 2);
          g.setColor(0x000000);
          g.fillRect(transitionX - 8, 0, screenWidth + 24, screenHeight / 4);

          if (transitionX >= 4) {
            g.setColor(0xffffff);
            g.setFont(hudFont);
            if (stage > 0) {
              if (stage == 19) {
                // The text is compared first so setText and the layout fields change only when a
                // new text is due, not every frame.
                if (!dialog.getText().equals(LocalizedStrings.getString(30))) {
                  dialog.setText(LocalizedStrings.getString(30));
                  dialog.textX = 8;
                  dialog.wrapWidth = screenWidth - 8;
                }
                // Scrolling starts at timer 25 and then runs every frame from 38.
                if (transitionTimer == 25 || transitionTimer >= 38) {
                  dialog.scroll(1);
                }
                dialog.drawLines(g);
              } else {
                if (!dialog.getText().equals(LocalizedStrings.getString(29))) {
                  dialog.setText(LocalizedStrings.getString(29));
                  dialog.textX = screenWidth / 3 + 28;
                  dialog.wrapWidth = screenWidth - (screenWidth / 3 + 28);
                }
                if (transitionTimer == 25 || transitionTimer >= 38) {
                  dialog.scroll(1);
                }
                dialog.drawLines(g);
              }
            } else {
              if (stage == -10) {
                if (!dialog.getText().equals(LocalizedStrings.getString(32))) {
                  dialog.textX = screenWidth / 2;
                  dialog.wrapWidth = screenWidth - screenWidth / 2;
                  dialog.setText(LocalizedStrings.getString(32));
                }
                if (transitionTimer == 25 || transitionTimer >= 38) {
                  dialog.scroll(1);
                }
                dialog.drawLines(g);
              }
              if (stage == 0) {
                if (!dialog.getText().equals(LocalizedStrings.getString(31))) {
                  dialog.setText(LocalizedStrings.getString(31));
                  dialog.textX = 8;
                  dialog.wrapWidth = screenWidth - 8;
                }
                if (transitionTimer == 25 || transitionTimer >= 38) {
                  dialog.scroll(1);
                }
                dialog.drawLines(g);
              }
            }
          }
          // The portrait is shown only for stages 1 to 18.
          if (stage > 0 && stage < 19) {
            g.drawImage(heroImage, heroImageX, screenHeight - 32 - heroImage.getHeight(), anchorFlags);
          }

          // Stage -10 never reaches phase 2 here, so its text stays up.
          if (transitionTimer >= 50 && stage != -10) {
            transitionState = 2;
          }
          transitionTimer++;
        } catch (Exception e) {
        }
      } else if (transitionState == 2) {
        releaseResources();
        transitionPending = false;
        // Stage 0 moves to the next level value. Stage 3 ends a level and resets to 0, which the
        // stage++ below makes 1. Stage 19 jumps to sequence index 5. Other stages just add one, so
        // 1 becomes 2.
        switch (stage) {
        case 0:
          currentLevel++;
          sideSprite = null;
          guardSprite = null;
          break;
        case 3:
          currentLevel++;
          stage = 0;
          break;
        case 19:
          currentLevel = 5;
          break;
        default:
          break;
        }

        stage++;
        // showDialog(0) sets the phase to 0. resetGame then sets it to 1 again when mapDirty is
        // false, as the goal tile leaves it, and that starts the next stage's intro.
        showDialog(0);
        heroImage = null;
        resetGame();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Applies contact effects for the cells of the last probe: hazards 5 and 14, goal tile 60 and
   * enemies 20 to 23. Crouching or beast mode destroys hazards and enemies (crouching spares enemy
   * 22); otherwise touching them costs health. Destroyed cells are zeroed or negated in tileMap,
   * and the cached value is cleared so later checks this frame see an empty cell.
   */
  public void checkTileHits() {
    // The damage branch also needs standing (not inAir) and a level value of 0 or more. The bounce
    // from tryJump follows the damage.
    if (tileAtTopRight != 5 && tileAtTopRight != 14 || playerState != 2 && !beastMode) {
      if (levelStates[currentLevel] >= 0 && (tileAtTopRight == 5 || tileAtTopRight == 14) && playerState != 2 && !beastMode && !inAir) {
        wallHitFlag = 1;
        takeDamage();
        tryJump();
      }
    } else {
      // Hazard 14 is negated, so restoreMap brings it back; hazard 5 is cleared to 0, which
      // restoreMap does not undo.
      if (tileMap[tileColRight][tileRowTop] > 0 && tileAtTopRight == 14) {
        tileMap[tileColRight][tileRowTop] = (byte) -tileMap[tileColRight][tileRowTop];
      }
      if (tileMap[tileColRight][tileRowTop] > 0 && tileAtTopRight == 5) {
        tileMap[tileColRight][tileRowTop] = 0;
      }
      tileAtTopRight = 0;
      // hitCooldown 8 shows the blue burst for 8 frames; the red flash and the narrower bar show
      // on level value 4's background.
      hitCooldown = 8;
      flashBarWidth--;
      flashColor = 0xff0000;
    }
    if (tileAtBottomRight != 5 && tileAtBottomRight != 14 || playerState != 2 && !beastMode) {
      if (levelStates[currentLevel] >= 0 && (tileAtBottomRight == 5 || tileAtBottomRight == 14) && playerState != 2 && !beastMode && !inAir) {
        wallHitFlag = 1;
        takeDamage();
        tryJump();
      }
    } else {
      if (tileMap[tileColRight][tileRowBottom] > 0 && tileAtBottomRight == 14) {
        tileMap[tileColRight][tileRowBottom] = (byte) -tileMap[tileColRight][tileRowBottom];
      }
      if (tileMap[tileColRight][tileRowBottom] > 0 && tileAtBottomRight == 5) {
        tileMap[tileColRight][tileRowBottom] = 0;
      }
      tileAtBottomRight = 0;
      hitCooldown = 8;
      flashBarWidth--;
      flashColor = 0xff0000;
    }
    // Goal tile 60 at any of three probed cells clears the two right-column cells. Once per
    // transition (transitionState below 1), it starts the stage-end sequence that paintDialog
    // plays.
    if ((tileAtTopRight == 60 || tileAtBottomRight == 60 || tileAtBottomLeft == 60) && health >= 0) {
      mapDirty = false;
      tileMap[tileColRight][tileRowBottom] = 0;
      tileMap[tileColRight][tileRowTop] = 0;

      // Level values 0 to 3 run a normal stage end; -1 jumps to sequence index 6 with stage -10;
      // other values, such as 4, use stage 19.
      if (levelStates[currentLevel] <= 3 && levelStates[currentLevel] >= 0) {
        if (transitionState < 1) {
          transitionX = -128;
          heroImageX = -56;
          transitionTimer = 0;
          transitionPending = true;
          transitionState = 1;
          backgroundSet = 0;
        }
      } else if (levelStates[currentLevel] == -1) {
        if (transitionState < 1) {
          currentLevel = 6;
          stage = -10;
          transitionX = -128;
          heroImageX = -56;
          transitionTimer = 0;
          transitionPending = true;
          transitionState = 1;
          backgroundSet = 0;
        }
      } else if (transitionState < 1) {
        stage = 19;
        transitionX = -128;
        heroImageX = -56;
        transitionTimer = 0;
        transitionPending = true;
        transitionState = 1;
        backgroundSet = 0;
      }
    }

    if (tileAtTopRight == 20 || tileAtTopRight == 21 || tileAtTopRight == 22 || tileAtTopRight == 23) {
      // Crouching defeats enemies 20, 21 and 23 but not 22; beast mode defeats all four. A defeat
      // negates the cell, which paintGame then animates through animateDefeat.
      if ((playerState == 2 && tileAtTopRight != 22 && tileAtTopRight != 14) || beastMode) {
        if (tileMap[tileColRight][tileRowTop] > 0) {
          tileMap[tileColRight][tileRowTop] = (byte) -tileMap[tileColRight][tileRowTop];
          if (energy < 160) {
            energy += 16;
          }
        }
        tileAtTopRight = 0;
        hitCooldown = 8;
      } else {
        // wallHitFlag 0 lets moveAndCollide carry the player through the enemy's cell while
        // hurtCooldown lasts.
        wallHitFlag = 0;
        takeDamage();
      }
    }
    if (tileAtBottomRight == 20 || tileAtBottomRight == 21 || tileAtBottomRight == 22 || tileAtBottomRight == 23) {
      if ((playerState == 2 && tileAtBottomRight != 22 && tileAtBottomRight != 14) || beastMode) {
        if (tileMap[tileColRight][tileRowBottom] > 0) {
          tileMap[tileColRight][tileRowBottom] = (byte) -tileMap[tileColRight][tileRowBottom];
          if (energy < 160) {
            energy += 16;
          }
        }
        tileAtBottomRight = 0;
        hitCooldown = 8;
      } else {
        wallHitFlag = 0;
        takeDamage();
      }
    }
  }

  /**
   * Parses one section of /niveles<N>.dat, where N is the level value and -1 reads as 0. A section
   * is '!', its name and '~', then fixed three-character fields: columns, rows, and rows times
   * columns cells, row by row, each trimmed and parsed as a byte. Example: header "  9 12" gives 9
   * columns and 12 rows. A failure after the header leaves the new grid with zeros past the last
   * cell read; one before it keeps the previous grid.
   */
  public final void loadLevelFile(String levelFileName) {
    InputStream reader = null;
    try {
      int levelNum = levelStates[currentLevel];
      if (levelStates[currentLevel] == -1) {
        levelNum = 0;
      }
      reader = getClass().getResourceAsStream("/niveles" + levelNum + ".dat");

      // a level section starts with '!' followed by its name and '~'
      boolean found = false;
      int c = reader.read();
      while (c != -1 && found == false) {
        // Names compare case-insensitively; readUntil consumes the name and the '~', so the next
        // reads start at the column field.
        if (c == '!' && readUntil(reader, (byte) '~').toLowerCase().equals(levelFileName.toLowerCase())) {
          found = true;
        }
        if (found == false) {
          c = reader.read();
        }
      }
      // End of stream without a match throws, and the catch below swallows it.
      if (c == -1) {
        throw new Exception("Nivel no existente" + levelFileName);
      }

      byte[] buffer = new byte[3];
      reader.read(buffer);
      String colsValue = new String(buffer, 0, 3);
      reader.read(buffer);
      String rowsValue = new String(buffer, 0, 3);
      mapCols = Integer.parseInt(colsValue.trim());
      mapRows = Integer.parseInt(rowsValue.trim());
      tileMap = new byte[mapCols][mapRows];
      for (int row = 0; row < mapRows; row++) {
        for (int col = 0; col < mapCols; col++) {
          // Once the stream is exhausted, read returns -1 and the remaining cells stay 0.
          if (reader.read(buffer) > 0) {
            String cellValue = new String(buffer, 0, 3).trim();
            tileMap[col][row] = Byte.parseByte(cellValue);
          }
        }
      }
      needsReload = false;
      System.gc();
    } catch (Exception e) {
    } finally {
      // Closed on every path; with no stream the null dereference lands in the catch.
      try {
        reader.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Puts the player, camera, physics, counters and transition fields back to stage-start values
   * without touching the grid, lives or respawnTimer. playerY comes from homeY, and the camera
   * ends at scrollY = playerY.
   */
  public void resetGame() {
    beastMode = false;
    health = 60;
    scrollX = 20;
    hurtCooldown = 0;
    energy = 160;
    beastFrame = 0;
    bulletX = playerX + offsetX;
    playerY = homeY;
    scrollY = 30;
    roadHomeFrame = 0;

    if (levelStates[currentLevel] <= 0) {
      playerX = screenWidth / 3 - 12;
    } else {
      playerX = -5;
    }

    bossShift = 0;
    flashBarWidth = 8;
    flashColor = 0xffffff;
    bulletY = playerY + 8;
    shootTimer = 0;
    scrollY = playerY;
    moveDirX = 0;
    moveDirY = 0;
    tileRowBottom = 0;
    tileRowTop = 0;
    tileColLeft = 0;
    tileColRight = 0;
    // Six pixels per step from here on; the field starts at 1 before the first reset.
    moveStep = 6;
    tileAtTopLeft = 0;
    tileAtFarBottom = 0;
    tileAtTopRight = 0;
    tileAtBottomRight = 0;
    tileAtHead = 0;
    tileAtBottomLeft = 0;
    jumpVelocity = 0;
    inAir = true;
    gravity = 2;
    jumpCount = 0;
    cameraOffsetX = 4;
    spawnX = 0;
    spawnY = 0;
    stepCount = 0;
    jumpStep = 0;
    bonusScore = 0;
    levelTimer = 0;
    bgScrollX = 0;
    bgScrollXEnd = 0;
    transitionX = -128;
    heroImageX = -56;
    // Transition timers restart at 10, not 0, so the fixed trigger counts in paintPlay and
    // paintDialog arrive 10 frames sooner.
    transitionTimer = 10;
    playerState = 0;
    shootState = 0;
    needsReload = true;
    introStarted = false;
    transitionPending = false;
    // Only a stage start with mapDirty false reopens the intro phase.
    if (!mapDirty) {
      transitionState = 1;
    }
  }

  /**
   * Reads bytes up to the first ch and returns them as a string, consuming ch. Each byte becomes
   * one char in the range 0 to 255. Returns null at end of stream or on an error, and the caller's
   * toLowerCase then throws into its catch.
   */
  private String readUntil(InputStream reader, byte ch) {
    try {
      StringBuffer result = new StringBuffer();
      int i = reader.read();
      while (i != -1) {
        if (i == ch) {
          return result.toString();
        }
        result.append((char) i);
        i = reader.read();
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }

  /**
   * Drops the enemies, backdrop images and sprites between stages so their memory can be
   * reclaimed; the grid, world atlas, sky strip, HUD images and music are kept.
   */
  public void releaseResources() {
    enemyOne = null;
    enemyTwo = null;
    enemyThree = null;
    enemyFour = null;
    backgroundImage = null;
    mountainImage = null;
    shadowImage = null;
    bladeImage = null;
    playerSprite = null;
    sideSprite = null;
    guardSprite = null;
    System.gc();
  }

  /**
   * Needs full energy (160 or more). beastFrame -9 makes paintGame draw the shockwave ring for the
   * first 9 frames.
   */
  public void activateBeastMode() {
    // crouch also starts the 8-frame crouch, so the power-up begins in the crouch pose with its
    // afterimage; hurtCooldown 0 cancels the current hurt frames.
    if (health > 0 && energy >= 160) {
      hurtCooldown = 0;
      beastFrame = -9;
      beastMode = true;
      crouch();
    }
  }

  /**
   * Loads the per-level images and creates the four enemy objects. Level values 1 to 3 build
   * enemies with their own value; 4 uses 1 for the first two and 3 for the last two; 0 and below
   * create none. Boss parts load only on values 0 and 4. A failed load ends the method in the
   * catch before the remaining images load.
   */
  public void loadImages() {
    try {
      energy = 0;
      hudIcon = null;
      skyImage = null;
      int levelNum = levelStates[currentLevel];
      if (levelStates[currentLevel] > 0 && levelStates[currentLevel] < 4) {
        enemyFour = new Enemy(3, levelStates[currentLevel]);
        enemyOne = new Enemy(0, levelStates[currentLevel]);
        enemyTwo = new Enemy(1, levelStates[currentLevel]);
        enemyThree = new Enemy(2, levelStates[currentLevel]);
      } else if (levelStates[currentLevel] <= 0) {
        // levelNum 4 makes level -1 use ico4; level 0 uses ico1 below.
        levelNum = 4;
      } else {
        enemyOne = new Enemy(0, 1);
        enemyTwo = new Enemy(1, 1);
        enemyThree = new Enemy(2, 3);
        enemyFour = new Enemy(3, 3);
      }
      if (levelStates[currentLevel] != 4 && levelStates[currentLevel] > 0) {
        beastModeImage = Image.createImage("/beastmode" + levelStates[currentLevel] + ".png");
      } else {
        beastModeImage = Image.createImage("/beastmode2.png");
      }

      skyImage = Image.createImage("/fondocielo.png");
      if (levelStates[currentLevel] == 4 || levelStates[currentLevel] == 0) {
        bossImage = Image.createImage("/barrab.png");
        ballImage = Image.createImage("/bola1.png");
        shadowImage = Image.createImage("/ba.png");
        bladeImage = Image.createImage("/bl2.png");
      }

      // 32 matches the << 5 shifts that place tiles throughout this class.
      tileSize = 32;

      if (levelStates[currentLevel] > 0 && levelStates[currentLevel] <= 4) {
        worldImage = Image.createImage("/world" + levelNum + ".png");
      }
      if (levelStates[currentLevel] == 0) {
        worldImage = Image.createImage("/world3.png");
      }
      if (levelStates[currentLevel] < 0) {
        worldImage = Image.createImage("/world4.png");
      }

      if (hudIcon == null) {
        if (levelStates[currentLevel] != 4 && levelStates[currentLevel] != 0) {
          // Example: level value 2 loads /ico2.png.
          hudIcon = Image.createImage("/ico" + levelNum + ".png");
        } else {
          hudIcon = Image.createImage("/ico1.png");
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Fills the top and bottom halves with the level's two sky colours; backgroundSet is set to 1
   * only on values 0 to 3.
   */
  public void paintSky(Graphics g) {
    switch (levelStates[currentLevel]) {
    case -1:
      g.setColor(4, 6, 57);
      g.fillRect(0, 0, screenWidth, screenHeight / 2);
      g.setColor(255, 255, 255);
      g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
      break;
    case 0:
      g.setColor(4, 4, 113);
      g.fillRect(0, 0, screenWidth, screenHeight / 2);
      g.setColor(0, 11, 44);
      g.fillRect(0, screenHeight / 2, screenWidth, screenHeight);
      backgroundSet = 1;
      break;
    case 1:
      g.setColor(233, 150, 6);
      g.fillRect(0, 0, screenWidth, screenHeight / 2);
      g.setColor(63, 4, 0);
      g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
      backgroundSet = 1;
      break;
    case 2:
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, screenWidth, screenHeight / 2);
      g.setColor(93, 105, 17);
      g.fillRect(0, screenHeight / 2, screenWidth, screenHeight);
      backgroundSet = 1;
      break;
    case 3:
      g.setColor(0, 153, 255);
      g.fillRect(0, 0, screenWidth, screenHeight / 2);
      g.setColor(255, 255, 255);
      g.fillRect(0, screenHeight / 2, screenWidth, screenHeight);
      backgroundSet = 1;
      break;
    case 4:
      g.setColor(4, 6, 57);
      g.fillRect(0, 0, screenWidth, screenHeight / 2);
      g.setColor(255, 255, 255);
      g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
      break;
    default:
      break;
    }
  }

  /**
   * Background for level values 4, -1, -2 and -10. On values 0 and above it draws a backdrop
   * scrolling right with bgScrollX, a possible lightning flash, and on value 4 the light bar and
   * mountain; negative values draw the backdrop still.
   */
  public void paintScrollBack(Graphics g) {
    paintSky(g);
    if (levelStates[currentLevel] >= 0) {
      // The first copy sits at +bgScrollX and the second one image width to its left, since
      // bgScrollXEnd holds the previous frame's bgScrollX. With a 176-pixel image, bgScrollX 175
      // wraps to 175 - 177 = -2.
      g.drawImage(backgroundImage, 0 + bgScrollX, screenHeight / 4 + 8, anchorFlags);
      if (bgScrollXEnd != 0) {
        g.drawImage(backgroundImage, 0 + bgScrollXEnd - backgroundImage.getWidth() + 1, screenHeight / 4 + 8, anchorFlags);
        bgScrollXEnd++;
      }
      if (bgScrollX >= 0) {
        bgScrollXEnd = bgScrollX;
      }
      if (bgScrollX >= backgroundImage.getWidth() - 1) {
        bgScrollX = bgScrollXEnd - (backgroundImage.getWidth() + 1);
      }
      // random lightning flash
      if ((bgScrollX < 35 || bgScrollX > 100 && bgScrollX < 110) && randomSource.nextInt() > 20000) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
    } else {
      g.drawImage(backgroundImage, 0, screenHeight / 4, anchorFlags);
    }

    if (levelStates[currentLevel] == 4) {
      try {
        // The bar and mountain step 3 pixels left each time the scroll passes 30, 60, 100 or 120.
        if (bgScrollX == 60 || bgScrollXEnd == 60 || bgScrollX == 100 || bgScrollXEnd == 100
            || bgScrollX == 30 || bgScrollXEnd == 30 || bgScrollX == 120 || bgScrollXEnd == 120) {
          bossShift += 3;
        }
        g.setColor(flashColor);
        // A hazard destroyed since the last paint (flashColor red) whites the screen once;
        // flashColor is reset to white after drawing.
        if (flashColor == 0xff0000) {
          g.setColor(0xffffff);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(flashColor);
        }
        g.fillRect(screenWidth / 3 + 38 - bossShift, 0, flashBarWidth, screenHeight / 2);
        if (levelStates[currentLevel] == -1) {
          g.drawImage(mountainImage, screenWidth / 2, screenHeight - mountainImage.getHeight(), anchorFlags);
        } else {
          g.drawImage(mountainImage, screenWidth / 3 - 30 - bossShift, screenHeight - mountainImage.getHeight(), anchorFlags);
        }
        flashColor = 0xffffff;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Level 1 background: the backdrop scrolls left by bgScrollX, and a second copy is drawn one
   * width to its right. Example with width 176: at bgScrollX 40 the copies start at x -40 and 136
   * (bgScrollXEnd still holds 39), and at 175 bgScrollX wraps to 0.
   */
  public void paintScrollMid(Graphics g) {
    paintSky(g);
    g.drawImage(backgroundImage, 0 - bgScrollX, screenHeight / 2 - 32, anchorFlags);
    if (bgScrollXEnd != 0) {
      g.drawImage(backgroundImage, 0 - bgScrollXEnd + backgroundImage.getWidth() - 1, screenHeight / 2 - 32, anchorFlags);
      bgScrollXEnd++;
    }
    if (bgScrollX >= 0) {
      bgScrollXEnd = bgScrollX;
    }
    if (bgScrollX >= backgroundImage.getWidth() - 1) {
      bgScrollX = bgScrollXEnd - (backgroundImage.getWidth() - 1);
    }
  }

  /**
   * Same scrolling as paintScrollMid, used for level 2, with a lightning flash on about half the
   * frames while bgScrollX is below 35.
   */
  public void paintScrollFront(Graphics g) {
    paintSky(g);
    g.drawImage(backgroundImage, 0 - bgScrollX, screenHeight / 2 - 32, anchorFlags);
    if (bgScrollXEnd != 0) {
      g.drawImage(backgroundImage, 0 - bgScrollXEnd + backgroundImage.getWidth() - 1, screenHeight / 2 - 32, anchorFlags);
      bgScrollXEnd++;
    }
    if (bgScrollX >= 0) {
      bgScrollXEnd = bgScrollX;
      blinkTimer = 0;
    }
    if (bgScrollX >= backgroundImage.getWidth() - 1) {
      bgScrollX = bgScrollXEnd - (backgroundImage.getWidth() - 1);
    }
    if (bgScrollX < 35 && randomSource.nextInt() > 20000) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Same scrolling as paintScrollMid, used for level 3.
   */
  public void paintScrollGround(Graphics g) {
    paintSky(g);
    g.drawImage(backgroundImage, 0 - bgScrollX, screenHeight / 2 - 32, anchorFlags);
    if (bgScrollXEnd != 0) {
      g.drawImage(backgroundImage, 0 - bgScrollXEnd + backgroundImage.getWidth() - 1, screenHeight / 2 - 32, anchorFlags);
      bgScrollXEnd++;
    }
    if (bgScrollX >= 0) {
      bgScrollXEnd = bgScrollX;
    }
    if (bgScrollX >= backgroundImage.getWidth() - 1) {
      bgScrollX = bgScrollXEnd - (backgroundImage.getWidth() - 1);
    }
  }

  /**
   * Level 0 background: the backdrop sits 128 pixels above mid-screen, and a sky strip along the
   * bottom edge scrolls 14 pixels a frame with its own pair of copies. On other level values the
   * strip's y follows the camera at 148 - scrollY / 6.
   */
  public void paintScrollFar(Graphics g) {
    paintSky(g);
    g.drawImage(backgroundImage, 0 - bgScrollX, screenHeight / 2 - 128, anchorFlags);
    if (bgScrollXEnd != 0) {
      g.drawImage(backgroundImage, 0 - bgScrollXEnd + backgroundImage.getWidth() - 1, screenHeight / 2 - 128, anchorFlags);
      bgScrollXEnd++;
    }
    if (bgScrollX >= 0) {
      bgScrollXEnd = bgScrollX;
    }
    if (bgScrollX >= backgroundImage.getWidth() - 1) {
      bgScrollX = bgScrollXEnd - (backgroundImage.getWidth() - 1);
    }

    if (levelStates[currentLevel] != 0) {
      g.drawImage(skyImage, 0 - skyScrollX, 148 - scrollY / 6, anchorFlags);
      if (skyScrollXEnd != 0) {
        g.drawImage(skyImage, 0 - skyScrollXEnd + (skyImage.getWidth() - 14), 148 - scrollY / 6, anchorFlags);
        skyScrollXEnd += 14;
      }
      if (skyScrollX >= 32) {
        skyScrollXEnd = skyScrollX;
      }
      // Wrapping to minus the width places the first copy one width to the right, from where it
      // scrolls back in.
      if (skyScrollX >= skyImage.getWidth()) {
        skyScrollX = -skyImage.getWidth();
      }
    } else {
      g.drawImage(skyImage, 0 - skyScrollX, screenHeight - skyImage.getHeight(), anchorFlags);
      if (skyScrollXEnd != 0) {
        g.drawImage(skyImage, 0 - skyScrollXEnd + (skyImage.getWidth() - 14), screenHeight - skyImage.getHeight(), anchorFlags);
        skyScrollXEnd += 14;
      }
      if (skyScrollX >= 32) {
        skyScrollXEnd = skyScrollX;
      }
      if (skyScrollX >= skyImage.getWidth()) {
        skyScrollX = -skyImage.getWidth();
      }
    }
    if (bgScrollX < 35 && randomSource.nextInt() > 20000) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Same figure as paintDrawBurst, scaled by 5 - beastFrame. It is drawn while beastFrame is
   * negative, so after activation the factor shrinks from 14 to 6.
   */
  public void paintShockwaveRing(Graphics g) {
    g.setColor(100, 253, 238);
    g.setStrokeStyle(Graphics.DOTTED);
    g.drawArc(playerX + offsetX - 2 - (-beastFrame + 5) * 2, playerY + spriteHeight / 2 + 15 - (-beastFrame + 5) * 4, (-beastFrame + 5) * 4, (-beastFrame + 5) * 4, 0, 360);
    g.setStrokeStyle(Graphics.SOLID);
    g.drawLine(playerX + offsetX - 4 + (-beastFrame + 5) * 3, playerY + spriteHeight / 2 - 2 - (-beastFrame + 5) * 3, playerX + offsetX - 4 + (-beastFrame + 5) * 10, playerY + spriteHeight / 2 - (-beastFrame + 5) * 10);
    g.drawLine(playerX + offsetX - 4 + (-beastFrame + 5) * 2, playerY + spriteHeight / 2 + 2 + (-beastFrame + 5) * 2, playerX + offsetX - 4 + (-beastFrame + 5) * 8, playerY + spriteHeight / 2 + (-beastFrame + 5) * 8);
    g.drawLine(playerX + offsetX - 2, playerY + spriteHeight / 2 - 2 - (-beastFrame + 5) * 4, playerX + offsetX - 2, playerY + spriteHeight / 2 - (-beastFrame + 5) * 10);
    g.drawLine(playerX + offsetX - 2, playerY + spriteHeight / 2 - 2 + (-beastFrame + 5) * 4, playerX + offsetX - 2, playerY + spriteHeight / 2 + (-beastFrame + 5) * 10);
    g.drawLine(playerX + offsetX - 2 + (-beastFrame + 5) * 3, playerY + spriteHeight / 2 - 2, playerX + offsetX + (-beastFrame + 5) * 8, playerY + spriteHeight / 2 - 2);
    g.drawLine(playerX + offsetX - 2 - (-beastFrame + 5) * 3, playerY + spriteHeight / 2 + 2, playerX + offsetX - (-beastFrame + 5) * 8, playerY + spriteHeight / 2 + 2);
    g.drawLine(playerX + offsetX - 4 - (-beastFrame + 5) * 2, playerY + spriteHeight / 2 - 2 - (-beastFrame + 5) * 2, playerX + offsetX - 3 - (-beastFrame + 5) * 5, playerY + spriteHeight / 2 - (-beastFrame + 5) * 5);
    g.drawLine(playerX + offsetX - 4 - (-beastFrame + 5) * 3, playerY + spriteHeight / 2 + 2 + (-beastFrame + 5) * 3, playerX + offsetX - 3 - (-beastFrame + 5) * 4, playerY + spriteHeight / 2 + (-beastFrame + 5) * 4);
    g.drawLine(playerX + offsetX - 4 + (-beastFrame + 5) * 5, playerY + spriteHeight / 2 + 15 - (-beastFrame + 5) * 5, playerX + offsetX - 4 + (-beastFrame + 5) * 7, playerY + spriteHeight / 2 + 15 - (-beastFrame + 5) * 7);
    g.drawLine(playerX + offsetX - 4 + (-beastFrame + 5) * 5, playerY + spriteHeight / 2 + 15 + (-beastFrame + 5) * 2, playerX + offsetX - 4 + (-beastFrame + 5) * 7, playerY + spriteHeight / 2 + 15 + (-beastFrame + 5) * 4);
    g.drawLine(playerX + offsetX - 3, playerY + spriteHeight / 2 - 2 - (-beastFrame + 5) * 2, playerX + offsetX - 3 + (-beastFrame + 5) * 2, playerY + spriteHeight / 2 - 15 - (-beastFrame + 5) * 3);
    g.drawLine(playerX + offsetX - 3, playerY + spriteHeight / 2 + 2 + (-beastFrame + 5) * 2, playerX + offsetX - 3 + (-beastFrame + 5) * 2, playerY + spriteHeight / 2 + 15 + (-beastFrame + 5) * 3);
    g.drawLine(playerX + offsetX - 4 - (-beastFrame + 5) * 5, playerY + spriteHeight / 2 - 5 - (-beastFrame + 5) * 3, playerX + offsetX - 4 - (-beastFrame + 5) * 7, playerY + spriteHeight / 2 - 5 - (-beastFrame + 5) * 5);
  }

  /**
   * HUD: an energy bar at (40, 18), energy / 4 pixels wide (40 at a full 160); a 60-pixel health
   * track at (20, 10) with the current health drawn over it and its rounded end at x = health;
   * then the level icon, the lives count and the arrow. Colours depend on the level value, and
   * level 3 also draws the bottom sky strip, moving 3 pixels per frame.
   */
  public void paintHudBars(Graphics g) {
    switch (levelStates[currentLevel]) {
    case 1:
      g.setColor(0, 0, 0);
      g.fillRect(40, 18, energy / 4, 4);
      g.setColor(203, 101, 1);
      g.fillRect(20, 10, 60, 10);
      g.fillArc(60, 10, 27, 20, 0, 90);
      g.setColor(110, 46, 0);
      // Negative health skips the fill, so a dying player's bar shows empty.
      if (health >= 0) {
        g.fillRect(20, 10, health, 10);
        g.fillArc(health, 10, 27, 20, 0, 90);
      }
      g.setColor(0x000000);
      break;
    case 2:
      g.setColor(0, 0, 255);
      g.fillRect(40, 18, energy / 4, 4);
      g.setColor(0, 103, 0);
      g.fillRect(20, 10, 60, 10);
      g.fillArc(60, 10, 27, 20, 0, 90);
      g.setColor(254, 150, 0);
      if (health >= 0) {
        g.fillRect(20, 10, health, 10);
        g.fillArc(health, 10, 27, 20, 0, 90);
      }
      g.setColor(0x000000);
      break;
    case 3:
      g.setColor(255, 0, 0);
      g.fillRect(40, 18, energy / 4, 4);
      g.setColor(0x000000);
      g.fillRect(20, 10, 60, 10);
      g.fillArc(60, 10, 27, 20, 0, 90);
      g.setColor(128, 128, 128);
      if (health >= 0) {
        g.fillRect(20, 10, health, 10);
        g.fillArc(health, 10, 27, 20, 0, 90);
      }
      g.setColor(0x000000);
      g.drawImage(skyImage, 0 - skyScrollX, screenHeight - skyImage.getHeight(), anchorFlags);
      if (skyScrollXEnd != 0) {
        g.drawImage(skyImage, 0 - skyScrollXEnd + skyImage.getWidth() - 3, screenHeight - skyImage.getHeight(), anchorFlags);
        skyScrollXEnd += 3;
      }
      if (skyScrollX >= 0) {
        skyScrollXEnd = skyScrollX;
      }
      if (skyScrollX >= skyImage.getWidth()) {
        skyScrollX = -skyImage.getWidth();
      }
      break;
    default:
      g.setColor(255, 0, 0);
      g.fillRect(40, 18, energy / 4, 4);
      g.setColor(0x000000);
      g.fillRect(20, 10, 60, 10);
      g.fillArc(60, 10, 27, 20, 0, 90);
      g.setColor(128, 128, 128);
      if (health >= 0) {
        g.fillRect(20, 10, health, 10);
        g.fillArc(health, 10, 27, 20, 0, 90);
      }
      g.setColor(0xddddff);
      break;
    }

    g.drawImage(hudIcon, 5, 0, anchorFlags);
    // Lives of 0 or below both show x0.
    if (lives > 0) {
      g.drawString("x" + Integer.toString(lives), 34, 24, Graphics.TOP | Graphics.HCENTER);
    } else {
      g.drawString("x0", 34, 24, Graphics.TOP | Graphics.HCENTER);
    }
    g.drawImage(arrowImage, screenWidth - arrowImage.getWidth(), screenHeight - 32 - arrowImage.getHeight(), anchorFlags);
  }

  /**
   * Plays a MIDI resource on an endless loop (loop count -1). realize and prefetch run before
   * start; any failure leaves the music off without notice.
   */
  public void playMusic(String path) {
    try {
      musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
      musicPlayer.realize();
      musicPlayer.prefetch();
      musicPlayer.setLoopCount(-1);
      musicPlayer.start();
    } catch (Exception e) {
    }
  }

  /**
   * deallocate releases the prefetched resources, and the reference is dropped so playMusic builds
   * a fresh player.
   */
  public void stopMusic() {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Tests the bullet against a box: the bullet's x + 4 must lie between left and right, and its
   * whole y + 4 to y + 8 span must lie inside top to bottom. Example: bulletY 100 hits a box with
   * top 96 and bottom 110, but not one with bottom 106.
   */
  public boolean collides(int left, int right, int top, int bottom) {
    if (left <= bulletX + 4 && right >= bulletX + 4 && top <= bulletY + 4 && bottom >= bulletY + 8) {
      return true;
    }
    return false;
  }

  /**
   * Rewrites the Settings record store with one 9-byte record: int savedRecord, int currentLevel
   * and the byte 1. The store is deleted first, so setRecord(1) on the new store throws
   * InvalidRecordIDException and addRecord creates record 1. Returns false on any I/O or
   * record-store error; the store is closed on every path.
   */
  public boolean saveSettings() {
    RecordStore recordStore = null;

    try {
      try {
        RecordStore.deleteRecordStore("Settings");
      } catch (RecordStoreNotFoundException rsnfe) {
      }

      recordStore = RecordStore.openRecordStore("Settings", true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(savedRecord);
      dos.writeInt(currentLevel);
      dos.writeByte(1);
      dos.flush();
      byte[] r = baos.toByteArray();

      try {
        recordStore.setRecord(1, r, 0, r.length);
      } catch (InvalidRecordIDException e) {
        recordStore.addRecord(r, 0, r.length);
      }

      dos.close();
      baos.close();

      return true;
    } catch (IOException ioe) {
      return false;
    } catch (RecordStoreException rse) {
      return false;
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException RSex) {
      } catch (RecordStoreException Rexc) {
      }
    }
  }

  /**
   * Draws one frame of play: scroll counters, then the background or beast screen, the visible
   * tiles and enemies with bullet hits, the player and boss, the respawn or game-over message, the
   * HUD and the shockwave ring. Any exception ends the frame at that point.
   */
  public void paintGame(Graphics g) {
    try {
      g.setFont(hudFont);
      // Backgrounds scroll 1 pixel per frame; the sky strip scrolls 3, or 14 on level values 0 and
      // 4.
      bgScrollX++;
      if (levelStates[currentLevel] != 0 && levelStates[currentLevel] != 4) {
        skyScrollX += 3;
      } else {
        skyScrollX += 14;
      }
      if (!beastMode) {
        switch (levelStates[currentLevel]) {
        case -10:
          paintScrollBack(g);
          break;
        case -2:
          paintScrollBack(g);
          break;
        case -1:
          paintScrollBack(g);
          break;
        case 0:
          paintScrollFar(g);
          break;
        case 1:
          paintScrollMid(g);
          break;
        case 2:
          paintScrollFront(g);
          break;
        case 3:
          paintScrollGround(g);
          break;
        case 4:
          paintScrollBack(g);
          break;
        default:
          break;
        }

        // On level value -1, while 2 * roadHomeFrame is under half the width, a white band grows 6
        // pixels wider per frame from the centre, with the mountain shown for the first 10 frames.
        if (levelStates[currentLevel] == -1 && screenWidth / 2 + roadHomeFrame * 2 < screenWidth) {
          if (roadHomeFrame < 10) {
            g.drawImage(mountainImage, screenWidth / 2 - 24, screenHeight - mountainImage.getHeight(), anchorFlags);
          }
          g.setColor(0xffffff);
          g.fillRect(screenWidth / 2 - roadHomeFrame * 3, 0, 6 * roadHomeFrame, screenHeight);
          g.setColor(0x000000);
        }
      } else {
        g.setColor(252, 209, 4);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The beast image slides right one pixel a frame with beastFrame, starting 57 pixels left
        // of the edge at activation; the streaks start once beastFrame turns positive.
        g.drawImage(beastModeImage, beastFrame - 48, 0, anchorFlags);
        if (beastFrame > 0) {
          paintRain(g);
        }
      }

      // Tiles are walked from the last column and row down to 0. A cell at column c and row r
      // appears at x = c * 32 - (scrollX + cameraOffsetX) and y = r * 32 - scrollY +
      // cameraOffsetY, and is handled only within one tile of the screen. Example: c 3, scrollX 20
      // and cameraOffsetX 4 give x 72.
      int col = mapCols;
      while (--col >= 0) {
        int row = mapRows;
        while (--row >= 0) {
          if ((col << 5) - (scrollX + cameraOffsetX) >= -tileSize && (col << 5) - (scrollX + cameraOffsetX) <= screenWidth
              && (row << 5) - scrollY + cameraOffsetY >= -tileSize && (row << 5) - scrollY + cameraOffsetY <= screenHeight) {
            byte tile = tileMap[col][row];
            tileScreenX = (col << 5) - (scrollX + cameraOffsetX);
            tileScreenXEnd = tileScreenX + screenWidth;
            // Bullet hits use each enemy object's position from its last drawn cell, since one
            // object serves every cell of its value; enemy 22 cannot be shot. A hit negates the
            // cell, adds energy and sets shootTimer to 2, so the shot ends within two frames.
            if (shootTimer > 0 && (tile == 20 || tile == 21 || tile == 23)) {
              if (tile == 23 && collides(enemyFour.x, enemyFour.x + 50, enemyFour.y, enemyFour.y + 60)) {
                paintDrawBurst(g, 0, bulletX, bulletY);
                tileMap[col][row] = (byte) -tileMap[col][row];
                if (energy < 160) {
                  energy += 16;
                }
                tile = tileMap[col][row];
                shootTimer = 2;
              }
              if (tile == 21 && collides(enemyTwo.x, enemyTwo.x + 32, enemyTwo.y, enemyTwo.y + 32)) {
                paintDrawBurst(g, 0, bulletX, bulletY);
                tileMap[col][row] = (byte) -tileMap[col][row];
                if (energy < 160) {
                  energy += 16;
                }
                tile = tileMap[col][row];
                shootTimer = 2;
              }
              if (tile == 20 && collides(enemyOne.x, enemyOne.x + 32, enemyOne.y, enemyOne.y + 32)) {
                paintDrawBurst(g, 0, bulletX, bulletY);
                tileMap[col][row] = (byte) -tileMap[col][row];
                if (energy < 160) {
                  energy += 16;
                }
                tile = tileMap[col][row];
                shootTimer = 2;
              }
            }
            // For enemy cells, a positive value animates normally, while a negative one plays the
            // defeat, and animateDefeat's return becomes the new cell value. Level value 0 skips
            // enemy cells entirely.
            if (Math.abs(tile) == 20) {
              if (levelStates[currentLevel] != 0) {
                if (tile > 0) {
                  Enemy.frameTick = 0;
                  enemyOne.animate();
                } else if (tile < 0) {
                  Enemy.frameTick = 0;
                  tileMap[col][row] = enemyOne.animateDefeat(tileMap[col][row]);
                }
                enemyOne.x = (col << 5) - (scrollX + 15);
                enemyOne.y = (row << 5) - scrollY + cameraOffsetY;
                enemyOne.draw(g);
                // Touching enemy 20's shot hurts unless crouching and skips the state-4 reset below
                // for that cell.
                if (playerX + offsetX >= enemyOne.drawX && playerX <= enemyOne.drawX + 20
                    && playerY + (spriteHeight - 8) >= enemyOne.drawY && playerY <= enemyOne.drawY + 12) {
                  enemyOne.state = 5;
                  if (playerState != 2) {
                    takeDamage();
                  }
                  continue;
                }
                // Away from an enemy-20 cell, a hurt pose (4) returns to idle.
                if (playerState == 4) {
                  playerState = 0;
                }
              }
            } else if (Math.abs(tile) == 21) {
              if (levelStates[currentLevel] != 0) {
                if (tile > 0) {
                  Enemy.frameTick = 0;
                  enemyTwo.animate();
                } else if (tile < 0) {
                  Enemy.frameTick = 0;
                  tileMap[col][row] = enemyTwo.animateDefeat(tileMap[col][row]);
                }
                enemyTwo.x = (col << 5) - (scrollX + cameraOffsetX);
                enemyTwo.y = (row << 5) - scrollY - 5 + cameraOffsetY;
                enemyTwo.draw(g);
              }
            } else if (Math.abs(tile) == 22) {
              if (levelStates[currentLevel] != 0) {
                if (tile > 0) {
                  Enemy.frameTick = 0;
                  enemyThree.animate();
                } else if (tile < 0) {
                  Enemy.frameTick = 0;
                  tileMap[col][row] = enemyThree.animateDefeat(tileMap[col][row]);
                }
                enemyThree.x = (col << 5) - (scrollX + cameraOffsetX);
                enemyThree.y = (row << 5) - scrollY + cameraOffsetY;
                enemyThree.draw(g);
              }
            } else if (Math.abs(tile) == 23) {
              if (levelStates[currentLevel] != 0) {
                if (tile > 0) {
                  Enemy.frameTick = 0;
                  enemyFour.animate();
                } else if (tile < 0) {
                  Enemy.frameTick = 0;
                  tileMap[col][row] = enemyFour.animateDefeat(tileMap[col][row]);
                }
                enemyFour.x = (col << 5) - (scrollX - fireOffsetX + cameraOffsetX);
                enemyFour.y = (row << 5) - scrollY - fireOffsetY + cameraOffsetY;
                enemyFour.draw(g);
              }
            } else if (tile >= 0) {
              // Atlas draw: worldImage is a strip of 32-pixel cells, and tile t shows cell t - 1.
              // The clip limits drawing to this grid cell while the image is shifted left by (t -
              // 1) * 32; tile 3 shifts it 64 pixels. Values 0, 14, 17, 60, 98 and 99, and negative
              // cells that are not enemies, are not drawn.
              if (tile != 0 && tile != 99 && tile != 60 && tile != 17 && tile != 98 && tile != 14) {
                // draw one 32x32 cell of the tile atlas
                g.setClip((col << 5) - (scrollX + cameraOffsetX), (row << 5) - scrollY + cameraOffsetY, 32, 32);
                g.drawImage(worldImage, (col << 5) - (scrollX + cameraOffsetX) - (tile - 1) * tileSize,
                    (row << 5) - scrollY + cameraOffsetY, anchorFlags);
                g.setClip(0, 0, screenWidth, screenHeight);
                continue;
              }
              // The last visible 14 in this descending walk, the lowest column and then the lowest
              // row, becomes the boss anchor.
              if (tile == 14) {
                bossCol = col;
                bossRow = row;
              }
            }
          }
        }
      }

      // Other levels clear the boss anchor each frame. On 0 and 4 it keeps its last value, the
      // boss pieces are layered around the player, and the boss is drawn last over it. The (x -
      // screenWidth) / 3 and / 4 terms move the pieces at different rates as the anchor crosses
      // the screen.
      if (levelStates[currentLevel] != 4 && levelStates[currentLevel] != 0) {
        paintPlayer(g);
        bossCol = 0;
        bossRow = 0;
      } else if (bossCol != 0) {
        g.drawImage(shadowImage, (bossCol << 5) - (scrollX + cameraOffsetX) - 55 - ((bossCol << 5) - (scrollX + cameraOffsetX) - screenWidth) / 3,
            (bossRow << 5) - scrollY + cameraOffsetY - shadowImage.getHeight() + 32, anchorFlags);
        int bladeY = (bossRow << 5) - scrollY + cameraOffsetY + 4;
        int ballY = (bossRow << 5) - scrollY + cameraOffsetY;
        int bladeY2 = (bossRow << 5) - scrollY + cameraOffsetY;
        g.drawImage(bladeImage, (bossCol << 5) - (scrollX + cameraOffsetX) - 46 - ((bossCol << 5) - (scrollX + cameraOffsetX) - screenWidth) / 4, bladeY, anchorFlags);
        g.drawImage(ballImage, (bossCol << 5) - (scrollX + cameraOffsetX) - 22, ballY, anchorFlags);
        g.drawImage(bladeImage, (bossCol << 5) - (scrollX + cameraOffsetX) + 7 + ((bossCol << 5) - (scrollX + cameraOffsetX) - screenWidth) / 4, bladeY2, anchorFlags);
        paintPlayer(g);
        g.drawImage(bossImage, (bossCol << 5) - (scrollX + cameraOffsetX) + 20 + ((bossCol << 5) - (scrollX + cameraOffsetX) - screenWidth) / 3,
            (bossRow << 5) - scrollY + cameraOffsetY - bossImage.getHeight() + 32, anchorFlags);
      } else {
        paintPlayer(g);
      }

      // Respawn: at 0 with lives left, the map is restored and the screen blacked out. During the
      // countdown a boxed message (string 34) shows while lives remain, or a full-width banner
      // (string 33) once they are gone, and the player drifts 2 pixels left per frame.
      if (respawnTimer == 0) {
        if (lives >= 0) {
          restoreMap();
          g.setColor(0x000000);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
      } else if (respawnTimer > 0) {
        if (lives >= 0) {
          g.setColor(0, 0, 0);
          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
          g.fillRect(screenWidth / 3 - 12, screenHeight / 2 - 20, 12 + g.getFont().stringWidth(LocalizedStrings.getString(34)) + 12,
              10 + g.getFont().getHeight() + 10);
          g.setColor(255, 181, 0);
          g.fillRect(screenWidth / 3 - 8, screenHeight / 2 - 16, 8 + g.getFont().stringWidth(LocalizedStrings.getString(34)) + 8,
              6 + g.getFont().getHeight() + 6);
          g.setColor(0, 0, 0);
          g.drawString(LocalizedStrings.getString(34), screenWidth / 3, screenHeight / 2 - 10, anchorFlags);
        } else {
          g.setColor(0, 0, 0);
          g.fillRect(0, screenHeight / 2 - 18, screenWidth, 8 + g.getFont().getHeight() + 8);
          g.setColor(255, 181, 0);
          g.fillRect(0, screenHeight / 2 - 14, screenWidth, 4 + g.getFont().getHeight() + 4);
          g.setColor(0, 0, 0);
          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
          g.drawString(LocalizedStrings.getString(33), screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
        }
        playerX -= 2;
      }

      // The HUD is hidden during the intro slide-in and on negative level values.
      if (transitionState != 1 && levelStates[currentLevel] >= 0) {
        paintHudBars(g);
      }

      // The ring is drawn for the first nine beast-mode frames.
      if (beastFrame < 0) {
        paintShockwaveRing(g);
      }
    } catch (Exception e) {
    }
  }
}
