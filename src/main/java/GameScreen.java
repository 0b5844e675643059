/*
 * Runs the game's menu screens as a state machine keyed by the byte in state, drawn on the wrapped
 * canvas. A 100 ms Timer calls tick, which advances the per-state counters and animations and then
 * repaints. Key presses go through onKeyPressed, which moves the cursor and calls setState. paint
 * draws the background and frame, the title, the menu rows, the soft keys and then each state's
 * own panel. setState is the only place state changes: it runs entry work, rebuilds menuItems and
 * resets the tick and cursor counters. Shared fields such as selectionIndex, mapId, selectedCar
 * and speedRace carry choices from one state to the next, while saving, sound and race launch go
 * to the midlet and challenge data stays in gameData.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every menu choice and loaded image in instance fields. The canvas it wraps supplies the
 * screen size, game-action mapping and repaint calls.
 */
public class GameScreen
  implements CanvasScreen
{
  /**
   * State bytes for setState and the paint, key and tick switches.
   */
  private final byte STATE_BOOT = 0;
  private final byte STATE_BLANK = 1;
  private final byte STATE_SPLASH = 2;
  /**
   * The logo state is 31, outside the 0..30 run. drawSoftKeyLabels' early return for values up to
   * STATE_SPLASH does not cover it, so that switch needs its own empty logo case.
   */
  private final byte STATE_LOGO = 31;
  public final byte STATE_MAIN_MENU = 3;
  private final byte STATE_SUB_MENU = 4;
  private final byte STATE_ARCADE_MENU = 5;
  private final byte STATE_CAR_SELECT = 6;
  private final byte STATE_MAP_PICK = 7;
  private final byte STATE_OPPONENT_COUNT = 8;
  private final byte STATE_START_GAME = 9;
  private final byte STATE_CHALLENGE_MENU = 10;
  private final byte STATE_GARAGE = 11;
  private final byte STATE_OPPONENTS = 12;
  private final byte STATE_RACE_DETAILS = 13;
  private final byte STATE_OPPONENT_REPLY = 14;
  private final byte STATE_STATUS = 15;
  private final byte STATE_UPGRADES = 16;
  private final byte STATE_GARAGE_CAR = 17;
  private final byte STATE_WIN = 18;
  private final byte STATE_HELP_MENU = 19;
  private final byte STATE_INSTRUCTIONS = 20;
  private final byte STATE_CONTROLS = 21;
  private final byte STATE_ARCADE_HELP = 22;
  private final byte STATE_CHALLENGE_HELP = 23;
  private final byte STATE_SETTINGS = 24;
  private final byte STATE_RESET_GAME = 25;
  private final byte STATE_BEST_TIMES = 26;
  private final byte STATE_RESET_TIMES = 27;
  private final byte STATE_ABOUT = 28;
  private final byte STATE_EXIT = 29;
  private final byte STATE_FINISH = 30;
  /**
   * 127 is the largest value a byte can hold.
   */
  private final byte STATE_FINAL = 127;
  private final byte TIMEOUT_TICKS = 100;
  private final String labelFormat = "{0}:";
  private final String statsFormat = "{0} {1} {2}";
  private final String pairFormat = "{0} ({1})";
  /**
   * The main menu rows are drawn only once slideOffset equals this value. Starting from 0 at 20
   * per tick it goes 0, 20 … 120, then 140 is clamped to 132, so the slide takes 7 ticks. The
   * upgrade popup also uses it as its height.
   */
  private short slideTarget = 132;
  /**
   * tick raises bottomBarOffset by 3 per tick until it reaches 18, which takes 6 ticks.
   * drawBackground then draws the bottom bar that far above the screen's bottom edge.
   */
  private short barTargetY = 18;
  /**
   * This is the pixel step between menu rows, and the step by which drawMenu moves the cursor bar
   * for each index.
   */
  private byte rowHeight;
  private int panelWidth;
  private int buttonWidth;
  /**
   * The panel is centred on the screen. On a 240-pixel-wide screen it sits at (240 − 156) / 2 =
   * 42.
   */
  private int panelX;
  /**
   * This is the second line of the upgrade popup. It is set empty after a purchase and to a fixed
   * literal when money is short.
   */
  public String subMessage = "";
  /**
   * setState rebuilds this on every state change. It is null for states with no selectable list,
   * which makes drawMenu draw nothing and keeps selectPrevious and selectNext from moving the
   * cursor.
   */
  private String[] menuItems = null;
  /**
   * These are the description words of the shown upgrade page. paint wraps them word by word into
   * rows 85 pixels wide.
   */
  private String[] itemLines = null;
  /**
   * These are the wrapped lines of a help or about page. paint shows six of them, starting at
   * selectionIndex.
   */
  private String[] listItems = null;
  /**
   * There are three rows from midlet.loadTime for the shown mode. Element 1 is drawn under the row
   * label and element 0 is drawn right-aligned.
   */
  private String[][] detailRows = null;
  private GameMidlet midlet;
  private GameCanvas canvas;
  /**
   * This object holds the saved challenge data: money, progress, owned parts and the chosen car.
   * destroy writes it back through the midlet.
   */
  private Character gameData = null;
  private Timer tickTimer;
  /**
   * This car is drawn as the preview in car select, the garage and upgrades. Its flags hold the
   * fitted parts and colours.
   */
  private Car board = null;
  /**
   * It is fetched again from the Graphics passed to every paint call.
   */
  private DirectGraphics directGraphics = null;
  /**
   * This title is drawn centred at the top. A null value draws no title.
   */
  private String statusText = null;
  /**
   * While this is non-null the upgrade popup is drawn, upgrade keys are ignored and the soft keys
   * are hidden. tick clears it 15 ticks after it is set.
   */
  private String popupText = null;
  private Image cachedImage;
  private Image backgroundImage;
  private Image logoImage;
  private Image tilesImage;
  private Image arrowImage;
  private Image topBarImage;
  private Image bottomBarImage;
  private Image mapImage;
  /**
   * This is the current progress of the main menu's slide-in, compared against slideTarget.
   */
  private int slideOffset;
  private int bottomBarOffset;
  private byte state;
  /**
   * This is the menu cursor. Some states also use it as their own value: the opponent count minus
   * one, the upgrade page 0..4, the best-times mode 0..3 and the first visible help line.
   */
  private byte selectionIndex;
  /**
   * This byte counts ticks since the last setState. Only small thresholds such as 10 and 15 are
   * tested against it.
   */
  private byte stateTicks;
  private byte selectedCar;
  private byte moveState;
  /**
   * This is the horizontal pixel offset of the car preview while it slides between cars. It
   * returns to 0 when the slide ends.
   */
  private byte animOffset;
  /**
   * The value is +1 after a LEFT press and −1 after a RIGHT press. It picks the stopping angle and
   * the sign of each slide step.
   */
  private byte moveDirection;
  private byte opponentCount;
  /**
   * This is the map index 0..3. In race details it is loaded from gameData.getRank instead.
   */
  private byte mapId;
  /**
   * This is the second number in the "/mapN_V.png" image name. Variant 2 has no preview image.
   */
  private byte mapVariant;
  private byte pendingOpponent;
  /**
   * This is the colour row 0..3 highlighted on the upgrade page for index 4.
   */
  private byte cursorRow;
  /**
   * It is set from gameData.maxSlots when the arcade menu is entered. Maps with mapId at or above
   * it are shown as locked and cannot be confirmed.
   */
  private byte unlockedCount;
  /**
   * This is true between show and hide. onKeyPressed ignores keys while it is false, except in the
   * boot, blank and splash states.
   */
  private boolean running;
  private boolean won;
  private boolean speedRace;
  /**
   * This is true when the shown upgrade is already owned. In that case the buy key does nothing
   * and its soft-key label is not drawn.
   */
  private boolean partOwned;
  /**
   * This chooses which main menu buildMenuItems returns: the longer one that starts with label 1,
   * or the one without it.
   */
  private boolean keepMenu;
  /**
   * While this is set, paint returns at once. onKeyPressed sets it around a car flag change.
   */
  private boolean drawLocked;
  /**
   * This single shared instance draws and handles the splash, logo and final exit prompt.
   */
  public static SplashScreen splashScreen = null;

  /**
   * setState runs here before gameData, board and splashScreen exist. That works only because
   * entering state 2 or 3 touches none of them: the splash case does nothing, and the main menu
   * case only consults midlet sound and builds a list of strings.
   */
  public GameScreen(GameMidlet midlet, GameCanvas canvas, boolean keepMenu, boolean showSplash)
  {
    this.keepMenu = keepMenu;
    this.midlet = midlet;
    this.canvas = canvas;
    this.rowHeight = 20;
    this.panelWidth = 156;
    this.buttonWidth = 96;
    // This is computed once, so a later change in canvas width does not move the panel.
    this.panelX = ((getScreenWidth() - this.panelWidth) / 2);
    if (showSplash)
    {
      this.slideOffset = 0;
      this.midlet.setStage(1);
      setState(STATE_SPLASH);
    }
    else
    {
      // Starting at the target means the main menu appears at once, with no slide.
      this.slideOffset = this.slideTarget;
      setState(STATE_MAIN_MENU);
    }
    this.backgroundImage = GameUtil.loadImage("/bg.png");
    this.tilesImage = GameUtil.loadImage("/mods.png");
    this.arrowImage = GameUtil.loadImage("/rightArrow.png");
    this.topBarImage = GameUtil.loadImage("/menuBarTop.png");
    this.bottomBarImage = GameUtil.loadImage("/menuBarBottom.png");
    this.gameData = new Character(this.midlet, this, this.midlet.getLevel());
    this.gameData.reset();
    this.gameData.loadLines();
    this.drawLocked = false;
    this.board = new Car(this.midlet, null, false, getScreenWidth(), getScreenHeight());
    // The splash size is fixed at 240×320, the same size as paint's clip.
    splashScreen = new SplashScreen(this.midlet, 240, 320, this);
    splashScreen.loadImages();
    // These are the same soft-key codes that onKeyPressed treats as confirm (−6) and back (−7).
    splashScreen.setChoiceCodes(-6, -7);
  }

  /**
   * This returns to the main menu with its slide already finished.
   */
  public void showMainMenu(boolean keepMenu)
  {
    this.keepMenu = keepMenu;
    this.slideOffset = this.slideTarget;
    setState(STATE_MAIN_MENU);
  }

  /**
   * The raw save bytes are handed to gameData unchanged.
   */
  public void loadData(byte[] data)
  {
    this.gameData.fromBytes(data);
  }

  /**
   * Both fields must be set before setState(14), because entering state 14 passes them to
   * gameData.select.
   */
  public void setPendingState(byte result, boolean won)
  {
    this.won = won;
    this.pendingOpponent = result;
    // Clearing this makes the next main menu the shorter list.
    this.keepMenu = false;
    setState(STATE_OPPONENT_REPLY);
  }

  public Image getArrowImage()
  {
    return this.arrowImage;
  }

  /**
   * The timer is stopped and pending repaints are flushed before the images that paint reads are
   * dropped. The gameData bytes are saved through the midlet before it is released. midlet is
   * nulled last, which is why hide checks it for null.
   */
  public void destroy()
  {
    stopTimer();
    serviceRepaints();
    this.running = false;
    this.tickTimer = null;
    this.menuItems = null;
    this.itemLines = null;
    this.backgroundImage = null;
    this.cachedImage = null;
    this.topBarImage = null;
    this.bottomBarImage = null;
    this.logoImage = null;
    this.tilesImage = null;
    this.statusText = null;
    this.popupText = null;
    this.listItems = null;
    this.board = null;
    this.directGraphics = null;
    this.statusText = null;
    this.popupText = null;
    this.arrowImage = null;

    if (this.gameData != null)
    {
      this.midlet.saveState(this.gameData.getData());
      this.gameData.release();
      this.gameData = null;
    }
    this.midlet = null;
    Runtime.getRuntime().gc();
  }

  /**
   * This returns gameData's current bytes, the same bytes destroy saves.
   */
  public byte[] getSaveData()
  {
    return this.gameData.getData();
  }

  // Rendering
  public void paint(Graphics g)
  {
    // onKeyPressed sets this around a car flag change, and while it is set paint returns before
    // drawing anything.
    if (this.drawLocked)
      return;
    try
    {
      // The clip is fixed at 240×320, and many coordinates below are absolute positions that
      // assume this size.
      g.setClip(0, 0, 240, 320);
      this.directGraphics = DirectUtils.getDirectGraphics(g);
      drawBackground(g, this.directGraphics);
      g.setFont(GameUtil.plainFont);
      drawStatusText(g, 30);

      switch (this.state) {
      case STATE_MAIN_MENU:
        // The main menu rows stay hidden until the slide-in reaches slideTarget.
        if (this.slideOffset == this.slideTarget) {
          drawMenu(g, 57);
        }
        break;
      case STATE_MAP_PICK:
        drawMenu(g, 70);
        break;
      case STATE_GARAGE:
        drawMenu(g, 123);
        break;
      // The instructions page has no menu rows, and its lines are drawn in the second switch.
      case STATE_INSTRUCTIONS:
        break;
      default:
        drawMenu(g, 58);
      }

      drawSoftKeyLabels(g);
      switch (this.state)
      {
      case STATE_CAR_SELECT:
      case STATE_GARAGE_CAR:
        // Anchor 17 is Graphics.HCENTER | TOP, so the text is centred on half the screen width.
        g.drawString(this.board.getCarName(), getScreenWidth() >> 1, 140, 17);
        // A car whose type is at or above the unlocked count gets the locked caption, label 102.
        if (this.board.getCarType() >= this.gameData.getUnlockedCarCount()) {
          g.drawString(GameUtil.getString(102), getScreenWidth() >> 1, 120, 17);
        }
        // animOffset is the slide offset that tick drives when switching cars.
        this.board.draw(g, this.directGraphics, this.animOffset, 70, false, 0, 0);
        // The clip is restored after board.draw so the arrows and later drawing are not cut off.
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
        // 8192 is DirectGraphics.FLIP_HORIZONTAL, so the same right-arrow image points left on
        // this side. Anchor 20 is TOP | LEFT and anchor 24 is TOP | RIGHT.
        this.directGraphics.drawImage(this.arrowImage, this.panelX + 5, 90, 20, 8192);
        this.directGraphics.drawImage(this.arrowImage, getScreenWidth() - this.panelX - 5, 90, 24, 0);
        break;
      case STATE_MAP_PICK:
        g.drawString(GameUtil.getModeName(this.mapId), getScreenWidth() >> 1, 50, 17);
        // In speed-race mode no map preview is drawn.
        if (!this.speedRace) {
          g.drawImage(this.mapImage, getScreenWidth() / 2, 120, 17);
        }
        // The locked caption appears for maps at or above unlockedCount, which is the same test
        // that blocks confirm.
        if (this.mapId >= this.unlockedCount) {
          g.drawString(GameUtil.getString(102), getScreenWidth() >> 1, 155, 17);
        }
        this.directGraphics.drawImage(this.arrowImage, this.panelX + 5, 60, 20, 8192);
        this.directGraphics.drawImage(this.arrowImage, getScreenWidth() - this.panelX - 5, 60, 24, 0);
        break;
      case STATE_OPPONENT_COUNT:
        // The number shown is selectionIndex + 1, the value stored as opponentCount on confirm.
        g.drawString(Integer.toString(this.selectionIndex + 1), getScreenWidth() >> 1, 60, 17);
        this.directGraphics.drawImage(this.arrowImage, this.panelX + 5, 60, 20, 8192);
        this.directGraphics.drawImage(this.arrowImage, getScreenWidth() - this.panelX - 5, 60, 24, 0);
        break;
      case STATE_GARAGE:
        this.board.draw(g, this.directGraphics, 0, 60, false, 0, 0);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
        g.setFont(GameUtil.boldFont);
        GameUtil.objectCache[0] = GameUtil.getString(44);
        g.drawString(GameUtil.format("{0}:", GameUtil.objectCache), getScreenWidth() >> 1, 49, 17);
        g.setFont(GameUtil.plainFont);
        g.drawString(this.board.getCarName(), getScreenWidth() >> 1, 65, 17);
        break;
      case STATE_OPPONENTS:
        this.gameData.drawSlots(g, this.directGraphics, false, this.panelX, 18);
        break;
      case STATE_RACE_DETAILS:
        this.gameData.paintStats(g, this.panelX);
        if (this.mapVariant != 2) {
          g.drawImage(this.mapImage, getScreenWidth() - this.panelX - 5 + 10, 80, 24);
        }
        break;
      case STATE_OPPONENT_REPLY:
        this.gameData.drawSlots(g, this.directGraphics, true, this.panelX, 18);
        break;
      case STATE_STATUS:
        g.drawString(GameUtil.getString(60), getScreenWidth() >> 1, 50, 17);
        g.drawString(Integer.toString(this.gameData.getMoney()), getScreenWidth() >> 1, 64, 17);
        g.drawString(GameUtil.getString(61), getScreenWidth() >> 1, 90, 17);
        // The clip width equals the progress value, so that many pixels of the loader image show.
        // For example, progress 40 reveals the left 40 pixels inside the 100-pixel outline drawn
        // below.
        g.setClip((getScreenWidth() - GameUtil.loaderImage.getWidth()) / 2, 120, this.gameData.getProgress(), 8);
        g.drawImage(GameUtil.loaderImage, getScreenWidth() / 2, 120, 17);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        g.setColor(15451397);
        g.drawRect((getScreenWidth() - GameUtil.loaderImage.getWidth()) / 2, 120, 100, 8);
        GameUtil.objectCache[0] = Integer.toString(this.gameData.getProgress());
        g.drawString(GameUtil.format("{0}%", GameUtil.objectCache), getScreenWidth() >> 1, 132, 17);
        break;
      case STATE_UPGRADES:
        g.drawString(this.gameData.getLabel(this.selectionIndex).toUpperCase(), (getScreenWidth() >> 1) + 5, 50, 17);
        // Pages 0..3 show a part tile, and page 4 shows the colour rows.
        if (this.selectionIndex < 4)
        {
          g.setClip(this.panelX, 54, 32, 32);
          // The tiles image is a strip of 32-pixel tiles. Shifting it left by index × 32 inside
          // the 32×32 clip shows one tile. For example, index 2 draws at panelX − 64 and shows the
          // strip's pixels 64..95.
          g.drawImage(this.tilesImage, this.panelX - this.selectionIndex * 32, 54, 20);
          g.setClip(0, 0, getScreenWidth(), getScreenHeight());
          g.setColor(16777215);
          g.drawRect(this.panelX - 1, 53, 34, 34);
          g.setColor(11447993);
          g.drawRect(this.panelX - 2, 52, 36, 36);
          g.setColor(15451397);
          int row = 0;
          int x = 0;
          int maxWidth = 85;
          // This is a greedy word wrap. Each word is measured, a new 18-pixel row starts when the
          // word would pass 85 pixels, and a 3-pixel gap follows every word.
          for (int w = 0; w < this.itemLines.length; w++)
          {
            byte wordWidth = (byte)g.getFont().stringWidth(this.itemLines[w]);
            if (wordWidth + x > maxWidth)
            {
              row++;
              x = 0;
            }
            g.drawString(this.itemLines[w], this.panelX + 54 + x, 67 + row * 18, 20);
            x += wordWidth + 3;
          }
        }
        else
        {
          g.setColor(0);
          // The dark bar marks cursorRow among four 18-pixel rows.
          g.fillRoundRect(this.panelX + 36, 68 + this.cursorRow * 18, 85, 18, 3, 3);
          g.setColor(15451397);
          g.drawString(GameUtil.getString(79), this.panelX + 40, 70, 20);
          // The four swatches show the car's sprite values 4..7, turned into RGB by expandNibbles.
          // Key 53 changes them in onKeyPressed.
          g.setColor(GameUtil.expandNibbles(this.board.getSprite((short)4)));
          g.fillRect(getScreenWidth() - this.panelX - 55, 72, 15, 8);
          g.setColor(16777215);
          g.drawRect(getScreenWidth() - this.panelX - 55, 72, 15, 8);
          g.setColor(15451397);
          g.drawString(GameUtil.getString(80), 80, 88, 20);
          g.setColor(GameUtil.expandNibbles(this.board.getSprite((short)5)));
          g.fillRect(getScreenWidth() - this.panelX - 55, 90, 15, 8);
          g.setColor(16777215);
          g.drawRect(getScreenWidth() - this.panelX - 55, 90, 15, 8);
          g.setColor(15451397);
          g.drawString(GameUtil.getString(81), 80, 106, 20);
          g.setColor(GameUtil.expandNibbles(this.board.getSprite((short)6)));
          g.fillRect(getScreenWidth() - this.panelX - 55, 108, 15, 8);
          g.setColor(16777215);
          g.drawRect(getScreenWidth() - this.panelX - 55, 108, 15, 8);
          g.setColor(15451397);
          g.drawString(GameUtil.getString(82), 80, 124, 20);
          g.setColor(GameUtil.expandNibbles(this.board.getSprite((short)7)));
          g.fillRect(getScreenWidth() - this.panelX - 55, 126, 15, 8);
          g.setColor(16777215);
          g.drawRect(getScreenWidth() - this.panelX - 55, 126, 15, 8);
          g.setColor(15451397);
          this.board.draw(g, this.directGraphics, 62, 30, false, 0, 0);
          g.setClip(0, 0, getScreenWidth(), getScreenHeight());
          g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
        }
        GameUtil.objectCache[0] = GameUtil.getString(60);
        GameUtil.objectCache[1] = Integer.toString(this.gameData.getMoney());
        // Anchor 0 is treated as TOP | LEFT.
        g.drawString(GameUtil.format("{0} {1}", GameUtil.objectCache), 11, 146, 0);
        GameUtil.objectCache[0] = GameUtil.getString(67);
        GameUtil.objectCache[1] = Integer.toString(this.gameData.getPrice(this.board.getKind(), this.selectionIndex));
        GameUtil.objectCache[2] = GameUtil.getString(69);
        // The price line is drawn only while the part is not yet owned.
        if (!this.gameData.isOwned(this.selectedCar, this.selectionIndex)) {
          g.drawString(GameUtil.format("{0} {1} {2}", GameUtil.objectCache), 150, 146, 17);
        }
        // The popup covers the page until tick clears popupText.
        if (this.popupText != null)
        {
          g.setColor(5929190);
          g.fillRect(this.panelX, 24, this.panelWidth, this.slideTarget);
          g.setColor(15451397);
          g.drawRect(this.panelX, 24, this.panelWidth, this.slideTarget);
          g.drawString(this.popupText, getScreenWidth() >> 1, 85, 17);
          g.drawString(this.subMessage, getScreenWidth() >> 1, 105, 17);
        }
        // On this page the arrows sit at the screen edges rather than at the panel edges.
        this.directGraphics.drawImage(this.arrowImage, 2, 80, 20, 8192);
        this.directGraphics.drawImage(this.arrowImage, getScreenWidth() - 2, 80, 24, 0);
        break;
      case STATE_WIN:
        g.drawString(GameUtil.getString(70), getScreenWidth() >> 1, 60, 17);
        GameUtil.objectCache[0] = Integer.toString(this.gameData.costFor(this.pendingOpponent));
        GameUtil.objectCache[1] = GameUtil.getString(69);
        g.drawString(GameUtil.format("{0} {1}", GameUtil.objectCache), getScreenWidth() >> 1, 80, 17);
        GameUtil.objectCache[0] = Integer.toString(this.gameData.progressGain(this.pendingOpponent));
        GameUtil.objectCache[1] = GameUtil.getString(83);
        g.drawString(GameUtil.format("{0} {1}", GameUtil.objectCache), getScreenWidth() >> 1, 100, 17);
        // The extra line, label 84, appears only when gameData reports that this result unlocks a
        // slot.
        if (this.gameData.canUnlockSlot((int)this.pendingOpponent)) {
          g.drawString(GameUtil.getString(84), getScreenWidth() >> 1, 120, 17);
        }
        break;
      case STATE_ABOUT:
      case STATE_INSTRUCTIONS:
      case STATE_CONTROLS:
      case STATE_ARCADE_HELP:
      case STATE_CHALLENGE_HELP:
      {
        for (int line = this.selectionIndex; line <= Math.min(this.listItems.length - 1, this.selectionIndex + 5); line++)
        {
          g.drawString(this.listItems[line], 20, 50 + (line - this.selectionIndex) * 19, 0);
        }

        // Each scroll step moves the thumb by 120 / (lines − 5) pixels, with a minimum of 1. For
        // example, 17 lines give a 10-pixel thumb on a 120-pixel track, and at index 3 the thumb
        // starts 30 pixels down.
        int thumb = Math.max(1, 120 / (this.listItems.length - 5));
        int barX = getScreenWidth() - 10;
        g.drawLine(barX, 30, barX, 30 + (this.listItems.length - 5) * thumb);
        g.fillRect(barX - 1, 30 + this.selectionIndex * thumb, 3, thumb);
        break;
      }
      case STATE_SETTINGS:
      {
        // The check box sits beside the sound item. Its tick mark is drawn only while sound is on.
        int boxX = getScreenWidth() - this.panelX - 44;
        g.drawRect(boxX, 59, 8, 7);
        if (this.midlet.isSoundOn()) {
          g.drawLine(boxX + 2, 63, boxX + 3, 65);
          g.drawLine(boxX + 3, 64, boxX + 6, 61);
        }
        break;
      }
      case STATE_BEST_TIMES:
        this.directGraphics.drawImage(this.arrowImage, this.panelX + 5, 47, 20, 8192);
        this.directGraphics.drawImage(this.arrowImage, getScreenWidth() - this.panelX - 5, 47, 24, 0);
        // On this page selectionIndex is the mode index 0..3 whose times are in detailRows.
        g.drawString(GameUtil.getModeName(this.selectionIndex), getScreenWidth() >> 1, 47, 17);
        for (int row = 0; row < this.detailRows.length; row++)
        {
          // The three rows use labels 35, 36 and 37 in order.
          g.drawString(GameUtil.getString(35 + row), this.panelX + 15, 65 + row * 30, 20);
          g.drawString(this.detailRows[row][1], this.panelX + 25, 80 + row * 30, 20);
          g.drawString(this.detailRows[row][0], getScreenWidth() - this.panelX - 25, 65 + row * 30, 24);
        }
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The title is drawn centred in the title colour at the given y, and a null title draws nothing.
   */
  public void drawStatusText(Graphics g, int y)
  {
    if (this.statusText != null)
    {
      g.setColor(15451397);
      g.drawString(this.statusText, getScreenWidth() >> 1, y, 17);
    }
  }

  /**
   * Game actions 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT and FIRE. Key -6 is handled as confirm
   * and -7 as back, the same pair given to setChoiceCodes.
   */
  public void onKeyPressed(int keyCode)
  {
    // Boot, blank and splash keys go to splashScreen even while the screen is paused.
    if ((this.state == STATE_BLANK) || (this.state == STATE_SPLASH) || (this.state == STATE_BOOT))
    {
      splashScreen.handleChoice(keyCode);
      return;
    }
    if (!this.running) {
      return;
    }
    // gameAction stays 0 for key codes that have no game action.
    int gameAction = 0;
    try
    {
      gameAction = ((FullCanvas)this.canvas).getGameAction(keyCode);
      // UP and DOWN move the menu cursor in every state before the switch below. In states whose
      // menuItems is null the index is left alone, so those states keep any value stored in
      // selectionIndex.
      if (gameAction == 1)
        selectPrevious();
      else if (gameAction == 6) {
        selectNext();
      }

      switch (this.state)
      {
      case STATE_MAIN_MENU:
        // Keys are ignored until the slide finishes, which is also when paint first shows the
        // rows.
        if (this.slideOffset != this.slideTarget)
        {
          return;
        }

        if ((keyCode == -6) || (gameAction == 8))
        {
          // Items are matched by their text rather than by index, because the keepMenu variant
          // shifts every position by one.
          if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(1)))
          {
            this.midlet.startNewGame();
          }
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(2)))
          {
            setState(STATE_SUB_MENU);
          }
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(3)))
          {
            setState(STATE_BEST_TIMES);
          }
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(4)))
          {
            setState(STATE_SETTINGS);
          }
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(5)))
          {
            setState(STATE_HELP_MENU);
          }
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(110)))
          {
            setState(STATE_ABOUT);
          }
          else if (this.menuItems[this.selectionIndex].equals("退出游戏"))
          {
            setState(STATE_EXIT);
          }
          else if (this.menuItems[this.selectionIndex].equals("更多游戏"))
          {
            // A background thread asks the midlet to open a fixed portal address through
            // platformRequest. The key handler then sleeps two seconds and quits the game.
            new Thread(new Runnable() {
              public void run() {
                try {
                  GameScreen.getMidlet(GameScreen.this)
                    .platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
                }
                catch (ConnectionNotFoundException e)
                {
                  e.printStackTrace();
                }
              }
            }).start();

            Thread.sleep(2000L);
            this.midlet.quitGame();
          }
        }
        break;
      // In this case and in several below, the break shares a line with the final else but is not
      // part of it, so the case ends either way.
      case STATE_SUB_MENU:
        if ((keyCode == -6) || (gameAction == 8))
        {
          if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(6)))
            setState(STATE_ARCADE_MENU);
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(7)))
            setState(STATE_CHALLENGE_MENU);
        }
        else if (keyCode == -7)
          setState(STATE_MAIN_MENU); break;
      case STATE_ARCADE_MENU:
        if ((keyCode == -6) || (gameAction == 8))
        {
          if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(5)))
            setState(STATE_ARCADE_HELP);
          else {
            // The second item (label 12) turns on speed-race mode. State 13 derives the same flag
            // by comparing against label 12.
            this.speedRace = (this.selectionIndex == 1);
            setState(STATE_CAR_SELECT);
          }
        }
        else if (keyCode == -7)
          setState(STATE_SUB_MENU); break;
      case STATE_CAR_SELECT:
      case STATE_GARAGE_CAR:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // Confirm is ignored for a locked car.
          if (this.selectedCar >= this.gameData.getUnlockedCarCount())
            return;
          if (this.state == STATE_CAR_SELECT)
            setState(STATE_MAP_PICK);
          else {
            // From the garage, the chosen car is stored as gameData's mode and the preview is
            // turned back to angle 0.
            this.gameData.setMode(this.selectedCar);
            setState(STATE_GARAGE);
            this.board.setAngleIndex((byte)0);
          }
        }
        else if (keyCode == -7)
        {
          if (this.state == STATE_CAR_SELECT)
            setState(STATE_ARCADE_MENU);
          else {
            setState(STATE_GARAGE);
            this.board.setAngleIndex((byte)0);
          }
        }
        else if ((gameAction == 2) && (this.moveState == 0))
        {
          // LEFT and RIGHT act only while no animation runs. selectedCar changes at once, but
          // board keeps showing the previous car until tick reloads it mid-slide.
          if (--this.selectedCar < 0) {
            this.selectedCar = 3;
          }
          this.moveState = 1;
          this.moveDirection = 1;
        }
        else if ((gameAction == 5) && (this.moveState == 0)) {
          if (++this.selectedCar >= 4)
            this.selectedCar = 0;
          this.moveState = 1;
          this.moveDirection = -1;
        }
        break;
      case STATE_MAP_PICK:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // Speed-race mode always uses variant 2, which has no preview image.
          if (this.speedRace)
            this.mapVariant = 2;
          else {
            this.mapVariant = this.selectionIndex;
          }
          // mapVariant is set even for a locked map. Only unlocked maps move on.
          if (this.mapId < this.unlockedCount)
            setState(STATE_OPPONENT_COUNT);
        }
        else if (keyCode == -7)
        {
          setState(STATE_CAR_SELECT);
        }
        else if (gameAction == 2)
        {
          // The map wraps between 0 and 3, and the variant and cursor go back to 0. The old image
          // is dropped and gc runs before loading the next one. For example, map 2 loads
          // "/map2_0.png".
          if (--this.mapId < 0) {
            this.mapId = 3;
          }
          this.selectionIndex = 0;
          this.mapVariant = 0;
          this.mapImage = null;
          Runtime.getRuntime().gc();
          this.mapImage = 
            GameUtil.loadImage(new StringBuffer().append("/map").append(this.mapId)
            .append("_").append(this.mapVariant).append(".png")
            .toString());
        } else if (gameAction == 5)
        {
          if (++this.mapId >= 4) {
            this.mapId = 0;
          }
          this.selectionIndex = 0;
          this.mapVariant = 0;
          this.mapImage = null;
          Runtime.getRuntime().gc();
          this.mapImage = 
            GameUtil.loadImage(new StringBuffer().append("/map").append(this.mapId)
            .append("_").append(this.mapVariant).append(".png")
            .toString());
        }

        break;
      case STATE_OPPONENT_COUNT:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // This gives 1..4 opponents, or 1..2 in speed-race mode.
          this.opponentCount = (byte)(this.selectionIndex + 1);
          setState(STATE_START_GAME);
        }
        else if (keyCode == -7)
        {
          setState(STATE_MAP_PICK);
        }
        else if (gameAction == 2)
        {
          // Speed-race mode offers two difficulties, otherwise four, and wraps at either end.
          if (--this.selectionIndex < 0) {
            if (this.speedRace) {
              this.selectionIndex = 1; } else {
              this.selectionIndex = 3;
            }
          }
        }
        else if (gameAction == 5) {
          if (this.speedRace) {
            if (++this.selectionIndex >= 2)
              this.selectionIndex = 0;
          }
          else if (++this.selectionIndex >= 4) {
            this.selectionIndex = 0;
          }
        }
        break;
      case STATE_START_GAME:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // The seventh argument is true when the chosen row is label 14.
          this.midlet.startRace(this.mapId, this.mapVariant, this.selectedCar, 
            this.gameData.getCarSetup(this.selectedCar), 
            this.opponentCount, this.selectedCar, 
            this.menuItems[this.selectionIndex].equals(GameUtil.getString(14)), true, this.speedRace, (byte)0);
        }
        else if (keyCode == -7)
          setState(STATE_OPPONENT_COUNT); break;
      case STATE_CHALLENGE_MENU:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // startsWith is used because this item is formatted as the label with a count in
          // brackets.
          if (this.menuItems[this.selectionIndex].startsWith(GameUtil.getString(16)))
            setState(STATE_OPPONENTS);
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(17)))
            setState(STATE_STATUS);
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(15)))
            setState(STATE_GARAGE);
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(5)))
            setState(STATE_CHALLENGE_HELP);
        }
        else if (keyCode == -7)
          setState(STATE_SUB_MENU); break;
      case STATE_GARAGE:
        if ((keyCode == -6) || (gameAction == 8))
        {
          if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(41)))
            setState(STATE_UPGRADES);
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(27)))
            setState(STATE_GARAGE_CAR);
        }
        else if (keyCode == -7)
          setState(STATE_CHALLENGE_MENU); break;
      case STATE_OPPONENTS:
        if ((keyCode == -6) || (gameAction == 8))
          setState(STATE_RACE_DETAILS);
        else if (keyCode == -7)
          setState(STATE_CHALLENGE_MENU);
        else if ((gameAction == 2) || (gameAction == 5)) {
          // The argument is true for LEFT and false for RIGHT.
          this.gameData.step(gameAction == 2);
        }

        break;
      case STATE_RACE_DETAILS:
        if ((keyCode == -6) || (gameAction == 8))
          this.gameData.report();
        else if (keyCode == -7)
          setState(STATE_OPPONENTS); break;
      case STATE_OPPONENT_REPLY:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // A won race leads to the reward page; a lost one goes back to the challenge menu.
          if (this.won)
            setState(STATE_WIN);
          else
            setState(STATE_CHALLENGE_MENU); 
        }
        break;
      case STATE_STATUS:
        if (keyCode == -7)
          setState(STATE_CHALLENGE_MENU); break;
      case STATE_UPGRADES:
        // While the popup is shown, every key is swallowed, and the early return also skips
        // repaint.
        if (this.popupText != null)
          return;
        // Here key code −5 is accepted alongside −6, instead of the FIRE game action that other
        // states use.
        if ((keyCode == -6) || (keyCode == -5)) {
          if (!this.partOwned)
          {
            // A purchase fits the part on pages 0..3 by setting its flag to 1, then writes all
            // board flags to gameData. On page 4 the flags written include any colours changed
            // with key 53. The price is then deducted and the item lines are refreshed.
            if (this.gameData.getMoney() >= this.gameData.getPrice(this.board.getKind(), this.selectionIndex))
            {
              if (this.selectionIndex < 4)
                this.board.setFlag(this.selectionIndex, 1);
              this.gameData.setSlot(this.board.getKind(), this.board.getFlags());
              this.gameData.setMoney(this.gameData.getMoney() - this.gameData.getPrice(this.board.getKind(), this.selectionIndex));
              this.popupText = GameUtil.getString(78);
              this.subMessage = "";
              this.itemLines = this.gameData.getItemLines(this.board.getKind(), this.selectionIndex);
            }
            else
            {
              this.popupText = GameUtil.getString(77);
              this.subMessage = "可参加比赛赢奖金";
            }
            // Resetting the counter keeps the popup up for 15 ticks, about 1.5 seconds.
            this.stateTicks = 0;
          }
        }
        else if (keyCode == -7)
        {
          setState(STATE_GARAGE);
        }
        else if (gameAction == 2) {
          // LEFT and RIGHT cycle the five pages 0..4, refresh the words and put the colour cursor
          // back on row 0.
          if (--this.selectionIndex < 0)
            this.selectionIndex = 4;
          this.itemLines = this.gameData.getItemLines(this.board.getKind(), this.selectionIndex);
          this.cursorRow = 0;
        }
        else if (gameAction == 5) {
          if (++this.selectionIndex >= 5)
            this.selectionIndex = 0;
          this.itemLines = this.gameData.getItemLines(this.board.getKind(), this.selectionIndex);
          this.cursorRow = 0;
        }
        else if (gameAction == 1) {
          // UP and DOWN move the colour row 0..3. selectPrevious and selectNext did nothing before
          // this, because this state has no menuItems.
          if (--this.cursorRow < 0)
            this.cursorRow = 3;
        }
        else if (gameAction == 6) {
          if (++this.cursorRow >= 4)
            this.cursorRow = 0;
        }
        else if ((keyCode == 53) && (this.selectionIndex >= 4))
        {
          // cycle the colour value of the selected row through 0..7
          byte flagValue;
          if ((flagValue = (byte)(this.board.getFlagBit(this.selectionIndex + this.cursorRow) + 1)) > 7)
            flagValue = 0;
          // paint skips drawing while the flag is being changed.
          this.drawLocked = true;
          this.board.setFlag(this.selectionIndex + this.cursorRow, flagValue);
          this.drawLocked = false;
        }
        // This is recomputed after every key so the buy label and price line follow the shown
        // page.
        this.partOwned = this.gameData.isOwned(this.board.getKind(), this.selectionIndex);
        break;
      case STATE_WIN:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // Progress is checked before advance, so the finish page shows only on the win that
          // first brings progress from below 100 to exactly 100.
          boolean wasIncomplete = this.gameData.getProgress() < 100;
          this.gameData.advance(this.pendingOpponent);
          if ((this.gameData.getProgress() == 100) && (wasIncomplete))
            setState(STATE_FINISH);
          else
            setState(STATE_CHALLENGE_MENU); 
        }
        break;
      case STATE_HELP_MENU:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // Any row other than label 91 opens the controls page.
          if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(91)))
            setState(STATE_INSTRUCTIONS);
          else
            setState(STATE_CONTROLS); 
        }
        else if (keyCode == -7)
          setState(STATE_MAIN_MENU); break;
      case STATE_INSTRUCTIONS:
      case STATE_CONTROLS:
      case STATE_ARCADE_HELP:
      case STATE_CHALLENGE_HELP:
      case STATE_ABOUT:
        // Back returns to the page's parent: help pages go to the help menu, about goes to the
        // main menu, and the arcade and challenge help pages go to their own menus. The wrapped
        // lines are then dropped.
        if (keyCode == -7) {
          if ((this.state == STATE_INSTRUCTIONS) || (this.state == STATE_CONTROLS)) {
            setState(STATE_HELP_MENU);
          }
          if (this.state == STATE_ABOUT) {
            setState(STATE_MAIN_MENU);
          } else if (this.state == STATE_ARCADE_HELP)
            setState(STATE_ARCADE_MENU);
          else if (this.state == STATE_CHALLENGE_HELP) {
            setState(STATE_CHALLENGE_MENU);
          }
          this.listItems = null;
        }
        else if (gameAction == 6) {
          if (this.selectionIndex + 1 < this.listItems.length - 5)
            this.selectionIndex = (byte)(this.selectionIndex + 1);
        } else if ((gameAction == 1) && 
          (this.selectionIndex - 1 >= 0)) {
          this.selectionIndex = (byte)(this.selectionIndex - 1); } break;
      case STATE_SETTINGS:
        if ((keyCode == -6) || (gameAction == 8))
        {
          // The sound item flips the setting and starts or stops track 0 at once.
          if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(85))) {
            this.midlet.setSoundOn(!this.midlet.isSoundOn());
            if (this.midlet.isSoundOn())
              this.midlet.playSound(0);
            else
              this.midlet.stopSound(0);
          } else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(87))) {
            setState(STATE_RESET_GAME);
          }
          else if (this.menuItems[this.selectionIndex].equals(GameUtil.getString(99)))
            setState(STATE_RESET_TIMES); 
        }
        else if (keyCode == -7)
          setState(STATE_MAIN_MENU); break;
      case STATE_RESET_GAME:
        if ((keyCode == -6) || (gameAction == 8)) {
          // The level is reset in the midlet and gameData is replaced with a new level-0 object,
          // and the view returns to settings.
          this.midlet.resetLevel();
          this.gameData = new Character(this.midlet, this, 0);
          setState(STATE_SETTINGS);
        }
        else if (keyCode == -7)
        {
          setState(STATE_SETTINGS);
        }
        break;
      case STATE_BEST_TIMES:
        if (keyCode == -7) {
          this.detailRows = null;
          setState(STATE_MAIN_MENU);
        }
        else if (gameAction == 2) {
          if (--this.selectionIndex < 0) {
            this.selectionIndex = 3;
          }
          this.detailRows = new String[3][];
          for (int row = 0; row < this.detailRows.length; row++)
            this.detailRows[row] = this.midlet.loadTime(this.selectionIndex, row);
        }
        else if (gameAction == 5) {
          if (++this.selectionIndex >= 4) {
            this.selectionIndex = 0;
          }
          this.detailRows = new String[3][];
          for (int row = 0; row < this.detailRows.length; row++)
            this.detailRows[row] = this.midlet.loadTime(this.selectionIndex, row);
        }
        break;
      case STATE_RESET_TIMES:
        if ((keyCode == -6) || (gameAction == 8)) {
          // The best times are cleared in the midlet, and then the view returns to settings.
          this.midlet.clearBestTimes();
          setState(STATE_SETTINGS);
        }
        else if (keyCode == -7)
        {
          setState(STATE_SETTINGS);
        }
        break;
      case STATE_EXIT:
        // Confirming exit moves to the final state, where splashScreen draws its prompt.
        if ((keyCode == -6) || (gameAction == 8))
          setState(STATE_FINAL);
        else if (keyCode == -7)
          setState(STATE_MAIN_MENU); break;
      case STATE_FINISH:
        // Confirm leads from the finish page to the status page with its progress bar.
        if ((keyCode == -6) || (gameAction == 8))
          setState(STATE_STATUS);
        break;
      case STATE_FINAL:
        // Confirm stops the music, opens the portal address in a background thread, waits two
        // seconds and quits. Back quits at once.
        if ((keyCode == -6) || (gameAction == 8)) {
          if (this.midlet.isSoundOn())
            this.midlet.stopSound(0);
          new Thread(new Runnable() {
            public void run() {
              try {
                GameScreen.getMidlet(GameScreen.this)
                  .platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
              }
              catch (ConnectionNotFoundException e)
              {
                e.printStackTrace();
              }
            }
          }).start();

          Thread.sleep(2000L);
          this.midlet.quitGame();
        }
        else if (keyCode == -7) {
          this.midlet.quitGame();
        }
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
    // Every key handled without an early return ends in a repaint.
    repaint();
  }

  /**
   * This marks the screen as running, starts the 100 ms tick timer and starts the music when sound
   * is on.
   */
  public void show()
  {
    this.running = true;
    startTimer();
    if (this.midlet.isSoundOn())
      this.midlet.playSound(0);
  }

  /**
   * midlet is checked because destroy sets it to null.
   */
  public void hide()
  {
    if (this.midlet != null) {
      this.midlet.stopSound(0);
    }
    stopTimer();
    this.running = false;
  }

  /**
   * The canvas queues a repaint, and paint later draws the current state.
   */
  public void repaint()
  {
    ((Canvas)this.canvas).repaint();
  }

  /**
   * This blocks until any queued paint of the canvas has run.
   */
  public void serviceRepaints()
  {
    ((Canvas)this.canvas).serviceRepaints();
  }

  /**
   * Both getters read the live canvas size. Most layout also assumes the fixed 240×320 area.
   */
  public int getScreenWidth()
  {
    return ((Displayable)this.canvas).getWidth();
  }

  public int getScreenHeight()
  {
    return ((Displayable)this.canvas).getHeight();
  }

  public boolean isShowing()
  {
    return this.running;
  }

  /**
   * Key releases are not used.
   */
  public void onKeyReleased(int keyCode)
  {
  }

  /**
   * The base colour always fills the screen. Background and bar images are skipped in the boot,
   * blank and splash states. The main menu gets a tall 200-pixel panel with the logo above it, and
   * other states get a 224×150 frame.
   */
  private void drawBackground(Graphics g, DirectGraphics dg)
  {
    g.setColor(5929190);
    g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    if ((this.state != STATE_BLANK) && (this.state != STATE_BOOT) && (this.state != STATE_SPLASH))
    {
      g.drawImage(this.backgroundImage, getScreenWidth() / 2, getScreenHeight() / 2, 3);
      g.drawImage(this.topBarImage, getScreenWidth() / 2, 0, 17);
      g.drawImage(this.bottomBarImage, getScreenWidth() / 2, getScreenHeight() - this.bottomBarOffset, 33);
    }
    switch (this.state)
    {
    // The boot and blank states show plain white.
    case STATE_BOOT:
      g.setColor(16777215);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      break;
    case STATE_BLANK:
      g.setColor(16777215);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      break;
    case STATE_SPLASH:
      // The splash and logo states are drawn entirely by splashScreen.
      splashScreen.paint(g);
      break;
    case STATE_MAIN_MENU:
      g.setColor(5929190);
      g.fillRect(this.panelX, 24, this.panelWidth, 200);
      g.setColor(15451397);
      g.drawRect(this.panelX, 24, this.panelWidth, 200);
      g.drawImage(GameUtil.logoImage, getScreenWidth() / 2, 20, 17);
      break;
    case STATE_LOGO:
      splashScreen.paint(g);
      break;
    default:
      g.setColor(5929190);
      g.fillRect(10, 24, 224, 150);
      g.setColor(15451397);
      g.drawRect(10, 24, 224, 150);
    }
  }

  /**
   * A label id of −1 leaves that side empty. Anchor 36 is BOTTOM | LEFT and anchor 40 is BOTTOM |
   * RIGHT, which pins the labels to the bottom corners.
   */
  private void drawSoftKeys(Graphics g, int leftLabel, int rightLabel)
  {
    g.setFont(GameUtil.plainFont);
    g.setColor(15451397);
    if (leftLabel != -1)
      g.drawString(GameUtil.getString(leftLabel), 1, getScreenHeight() - 1, 36);
    if (rightLabel != -1)
      g.drawString(GameUtil.getString(rightLabel), getScreenWidth() - 1, getScreenHeight() - 1, 40);
  }

  private void drawSoftKeyLabels(Graphics g)
  {
    // States 0..2 draw no soft keys.
    if (this.state <= STATE_SPLASH) return;
    switch (this.state)
    {
    case STATE_MAIN_MENU:
      // Only the left label shows on the main menu, and only once the slide is done.
      if (this.slideOffset == this.slideTarget)
        drawSoftKeys(g, 8, -1);
      break;
    case STATE_CAR_SELECT:
    case STATE_GARAGE_CAR:
      // The confirm label shows only for an unlocked car, the same test paint uses for the locked
      // caption.
      if (this.board.getCarType() < this.gameData.getUnlockedCarCount())
        drawSoftKeys(g, 8, 10);
      else
        drawSoftKeys(g, -1, 10);
      break;
    case STATE_MAP_PICK:
      if (this.mapId < this.unlockedCount)
        drawSoftKeys(g, 8, 10);
      else
        drawSoftKeys(g, -1, 10);
      break;
    case STATE_OPPONENTS:
      drawSoftKeys(g, 49, 10);
      break;
    case STATE_RACE_DETAILS:
      drawSoftKeys(g, 46, 10);
      break;
    case STATE_OPPONENT_REPLY:
    case STATE_WIN:
    case STATE_FINISH:
      drawSoftKeys(g, 55, -1);
      break;
    case STATE_STATUS:
    case STATE_INSTRUCTIONS:
    case STATE_CONTROLS:
    case STATE_ARCADE_HELP:
    case STATE_CHALLENGE_HELP:
    case STATE_BEST_TIMES:
    case STATE_ABOUT:
      drawSoftKeys(g, -1, 10);
      break;
    case STATE_UPGRADES:
      // The soft keys are hidden while the popup is up, and the buy label, 76, shows only while
      // the part is not owned.
      if (this.popupText != null)
        break;
      if (!this.partOwned)
        drawSoftKeys(g, 76, 10);
      else
        drawSoftKeys(g, -1, 10);
      break;
    case STATE_EXIT:
      drawSoftKeys(g, 55, 10);
      break;
    case STATE_LOGO:
      break;
    case STATE_FINAL:
      splashScreen.drawExitPrompt(g);
      break;
    default:
      // Every other state gets the label 8 and label 10 pair.
      drawSoftKeys(g, 8, 10);
    }
  }

  /**
   * The cursor bar is drawn behind the selected row. In the reset, exit and finish states the rows
   * are drawn as plain lines with no bar. For example, with y = 58 and index 2 the bar top is at
   * 58 − 2 + 40 = 96.
   */
  private void drawMenu(Graphics g, int y)
  {
    if (this.menuItems == null) return;

    if ((this.state != STATE_RESET_GAME) && (this.state != STATE_RESET_TIMES) && (this.state != STATE_EXIT) && (this.state != STATE_FINISH))
    {
      g.setColor(0);
      g.fillRoundRect((getScreenWidth() - this.buttonWidth) / 2, y - 2 + this.selectionIndex * this.rowHeight, this.buttonWidth, 20, 3, 3);

      g.setColor(15451397);
    }
    for (int item = 0; item < this.menuItems.length; item++)
      if (this.state == STATE_SETTINGS) {
        // Settings rows are left-aligned so the sound check box drawn in paint sits beside them.
        g.drawString(this.menuItems[item], this.panelX + 34, y + item * this.rowHeight, 20);
      }
      else
        g.drawString(this.menuItems[item], getScreenWidth() >> 1, y + item * this.rowHeight, 17);
  }

  /**
   * This runs on the Timer thread every 100 ms, swallows exceptions from any state and always
   * repaints and waits for the paint.
   */
  private void tick()
  {
    try
    {
      this.stateTicks = (byte)(this.stateTicks + 1);

      switch (this.state)
      {
      case STATE_BOOT:
        // The boot state waits 10 ticks, about one second, then loads the logo and moves to the
        // logo state. The blank state waits the same time before boot.
        if (this.stateTicks >= 10)
        {
          this.logoImage = GameUtil.loadImage("/logo.png");
          setState(STATE_LOGO);
        }
        break;
      case STATE_BLANK:
        if (this.stateTicks >= 10)
        {
          setState(STATE_BOOT);
        }
        break;
      case STATE_SPLASH:
        splashScreen.runSequence(); break;
      case STATE_MAIN_MENU:
        // The menu panel and the bottom bar grow in steps toward their targets and are clamped so
        // they never pass them.
        if (this.slideOffset < this.slideTarget)
        {
          this.slideOffset += 20;

          if (this.slideOffset > this.slideTarget)
            this.slideOffset = this.slideTarget;
        }
        if (this.bottomBarOffset < this.barTargetY)
        {
          this.bottomBarOffset += 3;

          if (this.bottomBarOffset > this.barTargetY)
            this.bottomBarOffset = this.barTargetY;
        }
        break;
      case STATE_UPGRADES:
        // The popup closes on the 15th tick after the purchase key reset stateTicks.
        if ((this.popupText != null) && (this.stateTicks == 15))
          this.popupText = null;
        break;
      case STATE_CAR_SELECT:
      case STATE_GARAGE_CAR:
        // 0 idle, 1 rotating until the side view, 2 sliding out, 3 sliding in
        if (this.moveState < 2)
        {
          // The preview turns every tick while idle. During a switch, turning stops at angle 4
          // when moving right and at angle 12 when moving left, and then the slide begins.
          this.board.stepAngle();
          if (this.moveState == 1)
          {
            if ((this.moveDirection == -1) && (this.board.getAngle() == 4))
              this.moveState = 2;
            else if ((this.moveDirection == 1) && (this.board.getAngle() == 12))
              this.moveState = 2;
          }
        }
        else if (this.moveState == 2)
        {
          // The preview slides 4 pixels per tick. At ±48, after 12 ticks, the new car is loaded
          // and moved to the opposite side at ∓44, then it slides 11 more ticks back to 0. Exact
          // equality works because both distances are multiples of 4.
          this.animOffset = ((byte)(this.animOffset + this.moveDirection * 4));

          if (this.animOffset == this.moveDirection * 48)
          {
            // By this point selectedCar already holds the new choice made in onKeyPressed.
            this.board.reset(this.selectedCar, getScreenWidth() >> 1, getScreenHeight() >> 1, this.gameData.getCarSetup(this.selectedCar), (byte)0, false, 0, false);

            this.moveState = 3;
            this.animOffset = ((byte)(this.moveDirection * -44));
          }
        }
        else if (this.moveState == 3)
        {
          this.animOffset = ((byte)(this.animOffset + this.moveDirection * 4));

          if (this.animOffset == 0)
            this.moveState = 0;
        }
        break;
      case STATE_LOGO:
        splashScreen.runSequence();
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
    repaint();
    serviceRepaints();
  }

  /**
   * Each call creates a new Timer running tick after 100 ms and then every 100 ms with fixed
   * delay. stopTimer cancels it.
   */
  private void startTimer()
  {
    this.tickTimer = new Timer();
    this.tickTimer.schedule(new TimerTask() {
      public void run() {
        GameScreen.tickFrame(GameScreen.this);
      }
    }
    , 100L, 100L);
  }

  /**
   * Repeated calls are harmless because the timer is nulled after cancel.
   */
  private void stopTimer()
  {
    if (this.tickTimer != null)
    {
      this.tickTimer.cancel();
      this.tickTimer = null;
    }
  }

  /**
   * The entry work runs while this.state still holds the old state, which the car-select case
   * reads. The menu is built after that work, and the counters and the new state are set last, so
   * the new state starts at tick 0 with the cursor on row 0.
   */
  public void setState(byte newState)
  {
    switch (newState)
    {
    case STATE_SETTINGS:
      this.statusText = GameUtil.getString(4);
      break;
    case STATE_BEST_TIMES:
      this.statusText = GameUtil.getString(3);
      // The view opens on mode 0, matching the cursor reset to 0 below.
      this.detailRows = new String[3][];
      for (int row = 0; row < this.detailRows.length; row++)
        this.detailRows[row] = this.midlet.loadTime(0, row);
      break;
    case STATE_MAIN_MENU:
      this.statusText = null;
      // Every entry to the main menu starts the music again when sound is on.
      if (this.midlet.isSoundOn())
        this.midlet.playSound(0);
      break;
    case STATE_OPPONENT_REPLY:
      // Reads pendingOpponent and won, so callers set both first.
      this.gameData.select(this.pendingOpponent, this.won);
      this.statusText = GameUtil.getString(48);
      break;
    case STATE_STATUS:
      this.statusText = GameUtil.getString(17);
      break;
    case STATE_UPGRADES:
      this.statusText = GameUtil.getString(41);
      // These use selectionIndex before it is reset below. Entering from the garage, it is the
      // garage row for label 41, which is row 0.
      this.partOwned = this.gameData.isOwned(this.board.getKind(), this.selectionIndex);
      this.itemLines = this.gameData.getItemLines(this.board.getKind(), this.selectionIndex);
      break;
    case STATE_WIN:
      this.statusText = GameUtil.getString(18);
      break;
    case STATE_ABOUT:
    case STATE_INSTRUCTIONS:
    case STATE_CONTROLS:
    case STATE_ARCADE_HELP:
    case STATE_CHALLENGE_HELP:
      // There is no break here, so the list states also fall into the title choice below. About
      // gets label 110, controls label 92, instructions label 91, and the rest label 5.
      loadListItems(newState);
    case STATE_HELP_MENU:
      if (newState == STATE_ABOUT)
        this.statusText = GameUtil.getString(110);
      else if (newState == STATE_CONTROLS)
        this.statusText = GameUtil.getString(92);
      else
        this.statusText = GameUtil.getString(5);

      if (newState == STATE_INSTRUCTIONS)
        this.statusText = GameUtil.getString(91);
      break;
    case STATE_MAP_PICK:
      // Map pick always opens on map 0, variant 0. Its menu, built below, depends on speedRace
      // having been set in state 5.
      this.mapVariant = 0;
      this.mapId = 0;
      this.mapImage = null;
      Runtime.getRuntime().gc();

      this.mapImage = 
        GameUtil.loadImage(new StringBuffer().append("/map").append(this.mapId).append("_").append(this.mapVariant)
        .append(".png").toString());

      this.statusText = GameUtil.getString(32);
      break;
    case STATE_OPPONENT_COUNT:
      this.statusText = GameUtil.getString(28);
      break;
    case STATE_SUB_MENU:
      this.statusText = GameUtil.getString(30);
      break;
    case STATE_ARCADE_MENU:
      // The count of open maps is read again each time the arcade menu opens.
      this.unlockedCount = this.gameData.maxSlots();
      this.statusText = GameUtil.getString(31);
      break;
    case STATE_CAR_SELECT:
    case STATE_GARAGE_CAR:
      this.statusText = GameUtil.getString(27);
      this.animOffset = 0;
      this.moveState = 0;
      // The car is reset to 0 only when car select is entered from the arcade menu. Returning from
      // map pick keeps the chosen car and its preview.
      if ((newState == STATE_CAR_SELECT) && (this.state == STATE_ARCADE_MENU)) {
        this.selectedCar = 0;
        this.board.reset(this.selectedCar, getScreenWidth() >> 1, getScreenHeight() >> 1, this.gameData.getCarSetup(this.selectedCar), (byte)0, false, 0, true);
      }

      break;
    case STATE_START_GAME:
      this.statusText = GameUtil.getString(29);
      break;
    case STATE_CHALLENGE_MENU:
      this.statusText = GameUtil.getString(47);
      // gameData is reset and its lines are reloaded every time the challenge menu opens.
      this.gameData.reset();
      this.gameData.loadLines();
      break;
    case STATE_RACE_DETAILS:
      this.statusText = GameUtil.getString(53);
      // The race details map comes from gameData's rank and kind rather than from the arcade
      // choice.
      this.mapId = this.gameData.getRank();
      this.mapVariant = this.gameData.getKind();
      this.mapImage = null;
      Runtime.getRuntime().gc();

      this.mapImage = 
        GameUtil.loadImage(new StringBuffer().append("/map").append(this.mapId).append("_").append(this.mapVariant)
        .append(".png").toString());

      // Speed-race mode follows whether the saved variant's label equals label 12.
      this.speedRace = GameUtil.getString(12).equals(GameUtil.getLabel(this.mapVariant));
      break;
    case STATE_GARAGE:
      this.statusText = GameUtil.getString(15);
      // The garage shows the car stored as gameData's mode and resets the preview to it.
      this.selectedCar = this.gameData.getMode();
      this.board.reset(this.selectedCar, getScreenWidth() >> 1, getScreenHeight() >> 1, this.gameData.getCarSetup(this.selectedCar), (byte)0, false, 0, true);
      break;
    case STATE_OPPONENTS:
      this.statusText = GameUtil.getString(48);
      break;
    case STATE_EXIT:
      if (this.midlet.isSoundOn())
        this.midlet.stopSound(0);
      this.statusText = GameUtil.getString(9);
      break;
    case STATE_FINISH:
      this.statusText = GameUtil.getString(18);
      break;
    case STATE_FINAL:
      // The final state only loads splashScreen's last image, which drawSoftKeyLabels then draws
      // through drawExitPrompt.
      splashScreen.loadLastImage();
      break;
    case STATE_SPLASH:
    case STATE_BLANK:
    case STATE_RESET_GAME:
    case STATE_RESET_TIMES:
    case STATE_LOGO:
    }

    // Built after the side effects above, which some menus depend on: speedRace for 7, slot count
    // for 10.
    this.menuItems = buildMenuItems(newState);
    this.stateTicks = 0;
    this.selectionIndex = 0;
    this.state = newState;
  }

  /**
   * This returns the row labels for a state, or null for states drawn without a selectable list.
   */
  private String[] buildMenuItems(int forState)
  {
    switch (forState)
    {
    case STATE_MAIN_MENU:
      // While an interrupted race waits in store "2", its resume item comes first.
      if (this.keepMenu)
        return new String[] { GameUtil.getString(1), GameUtil.getString(2), GameUtil.getString(3), GameUtil.getString(4), "更多游戏", GameUtil.getString(5), GameUtil.getString(110), "退出游戏" };
      return new String[] { GameUtil.getString(2), GameUtil.getString(3), GameUtil.getString(4), "更多游戏", GameUtil.getString(5), GameUtil.getString(110), "退出游戏" };
    case STATE_SUB_MENU:
      return new String[] { GameUtil.getString(6), GameUtil.getString(7) };
    case STATE_ARCADE_MENU:
      return new String[] { GameUtil.getString(11), GameUtil.getString(12), GameUtil.getString(5) };
    case STATE_MAP_PICK:
      if (this.speedRace)
        return new String[] { GameUtil.getString(57) };

      return new String[] { GameUtil.getString(35), GameUtil.getString(36) };
    case STATE_START_GAME:
      return new String[] { GameUtil.getString(13), GameUtil.getString(14) };
    case STATE_CHALLENGE_MENU:
      // The text goes through the shared objectCache array, giving label 16 followed by the
      // unlocked car count in brackets.
      GameUtil.objectCache[0] = GameUtil.getString(16);
      GameUtil.objectCache[1] = Integer.toString(this.gameData.getUnlockedCarCount());
      return new String[] { GameUtil.getString(15), 
        GameUtil.format("{0} ({1})", GameUtil.objectCache), GameUtil.getString(17), GameUtil.getString(5) };
    case STATE_GARAGE:
      return new String[] { GameUtil.getString(41), GameUtil.getString(27) };
    case STATE_EXIT:
      return new String[] { GameUtil.getString(107) };
    case STATE_FINISH:
      return new String[] { GameUtil.getString(108), GameUtil.getString(109) };
    case STATE_SETTINGS:
      return new String[] { GameUtil.getString(85), GameUtil.getString(87), GameUtil.getString(99) };
    case STATE_RESET_TIMES:
      return new String[] { GameUtil.getString(96), GameUtil.getString(97), GameUtil.getString(98) };
    case STATE_RESET_GAME:
      return new String[] { GameUtil.getString(88), GameUtil.getString(89), GameUtil.getString(90) };
    case STATE_HELP_MENU:
      return new String[] { GameUtil.getString(91), GameUtil.getString(92) };
    case STATE_OPPONENT_COUNT:
    case STATE_OPPONENTS:
    case STATE_RACE_DETAILS:
    case STATE_OPPONENT_REPLY:
    case STATE_STATUS:
    case STATE_UPGRADES:
    case STATE_GARAGE_CAR:
    case STATE_WIN:
    case STATE_INSTRUCTIONS:
    case STATE_CONTROLS:
    case STATE_ARCADE_HELP:
    case STATE_CHALLENGE_HELP:
    case STATE_BEST_TIMES:
    case STATE_ABOUT:
    }
    return null;
  }

  /**
   * The cursor wraps from the top row to the last. In map pick the variant follows the cursor and
   * the image is dropped and reloaded, except for variant 2, which keeps no image.
   */
  private void selectPrevious()
  {
    if ((this.menuItems != null) && 
      (--this.selectionIndex < 0)) {
      this.selectionIndex = ((byte)(this.menuItems.length - 1));
    }

    if (this.state == STATE_MAP_PICK) {
      this.mapVariant = this.selectionIndex;
      this.mapImage = null;
      Runtime.getRuntime().gc();
      if (this.mapVariant != 2)
        this.mapImage = 
          GameUtil.loadImage(new StringBuffer().append("/map").append(this.mapId).append("_").append(this.mapVariant)
          .append(".png").toString());
    }
  }

  /**
   * The cursor wraps from the last row to 0. The map pick handling matches selectPrevious.
   */
  private void selectNext()
  {
    if ((this.menuItems != null) && 
      (++this.selectionIndex >= this.menuItems.length)) {
      this.selectionIndex = 0;
    }

    if (this.state == STATE_MAP_PICK) {
      this.mapVariant = this.selectionIndex;
      this.mapImage = null;
      Runtime.getRuntime().gc();
      if (this.mapVariant != 2)
        this.mapImage = 
          GameUtil.loadImage(new StringBuffer().append("/map").append(this.mapId).append("_").append(this.mapVariant)
          .append(".png").toString());
    }
  }

  /**
   * Each help page maps to a help text id: instructions 2, arcade help 0, about 6 and challenge
   * help 1. The controls text, id 3, is used as ready-made lines without wrapping.
   */
  private void loadListItems(int listState)
  {
    switch (listState)
    {
    case STATE_INSTRUCTIONS:
      this.listItems = wrapText(GameUtil.splitWords(GameUtil.getHelpText(2)[0]));
      break;
    case STATE_ARCADE_HELP:
      this.listItems = wrapText(GameUtil.splitWords(GameUtil.getHelpText(0)[0]));
      break;
    case STATE_CONTROLS:
      this.listItems = GameUtil.getHelpText(3);
      break;
    case STATE_ABOUT:
      this.listItems = wrapText(GameUtil.splitWords(GameUtil.getHelpText(6)[0]));
      Runtime.getRuntime().gc();
      break;
    default:
      this.listItems = wrapText(GameUtil.splitWords(GameUtil.getHelpText(1)[0]));
    }
  }

  /**
   * This is a greedy wrap to panelWidth − 26 pixels, 130 with the current panel. A word that is a
   * backslash followed by n forces a line break. The first word starts the first line unmeasured.
   * For example, a, b, the break word and c give the lines "a b" and "c".
   */
  private String[] wrapText(String[] words)
  {
    // The Vector starts with room for 50 lines and grows by 50.
    Vector lines = new Vector(50, 50);
    int maxWidth = this.panelWidth - 26;
    String line = new String(words[0]);
    for (int w = 1; w < words.length; w++)
    {
      if (words[w].equals("\\n")) {
        lines.addElement(line);
        line = new String("");
      }
      else if (GameUtil.plainFont.stringWidth(new StringBuffer().append(line).append(" ").append(words[w]).toString()) > maxWidth) {
        lines.addElement(line);
        line = new String(words[w]);
      } else {
        if (line.length() > 0)
          line = new StringBuffer().append(line).append(" ").toString();

        line = new StringBuffer().append(line).append(words[w]).toString();
      }
    }

    lines.addElement(line);
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    Object previousLine = null;
    Object previousLines = null;

    return result;
  }

  /**
   * This static accessor lets the anonymous Runnable threads reach the private midlet field.
   */
  public static GameMidlet getMidlet(GameScreen screen)
  {
    return screen.midlet;
  }

  /**
   * The TimerTask calls this to reach the private tick method.
   */
  public static void tickFrame(GameScreen screen)
  {
    screen.tick();
  }
}
