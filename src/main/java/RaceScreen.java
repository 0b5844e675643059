/*
 * Runs one race screen on a Nokia MIDP canvas: start() records the race settings and loads the
 * minimap image, then loadTrack() cuts the tile images, reads the track grid and checkpoints,
 * places the cars on the grid and enters the countdown. show() starts a 130 ms Timer whose tick()
 * moves the state machine, updates and collides the cars, computes the player's placement, moves
 * the camera and repaints. paint() and drawHud() draw whatever the current state needs, and
 * onKeyPressed() steers the car or moves through the pause, sound, help and exit menus.
 * saveState() and loadState() write and read the same field sequence, and loadState() rebuilds the
 * track before it overwrites the camera and car positions.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 赛车GameScreen类
 */
public class RaceScreen implements CanvasScreen {
	/**
	 * 加载状态
	 */
	private final byte STATE_LOADING = 0;

	/**
	 * 空闲状态
	 */
	private final byte STATE_IDLE = 0;

	/**
	 * 倒计时状态
	 */
	private final byte STATE_COUNTDOWN = 1;

	/**
	 * 比赛状态.
	 */
	private final byte STATE_RACING = 2;

	/**
	 * 结束状态.
	 */
	private final byte STATE_FINISH = 3;

	/**
	 * 暂停菜单.
	 */
	private final byte STATE_PAUSE_MENU = 4;

	/**
	 * 声音菜单.
	 */
	private final byte STATE_SOUND_MENU = 5;

	/**
	 * 帮助状态.
	 */
	private final byte STATE_HELP = 6;

	/**
	 * 退出状态.
	 */
	private final byte STATE_EXIT_CONFIRM = 7;

	/**
	 * 圈数格式
	 */
	private final String lapFormat = "{0} {1}/{2}";
	/**
	 * 进度格式
	 */
	private final String progressFormat = "{0}/{1}";
	/**
	 * 起点X坐标(以16像素为单位)
	 */
	private final short[] trackLengths = {3, 121, 3, 4, 4, 4, 44, 63, 3, 45, 6, 6};

	/**
	 * 对手数组
	 */
	private Car[] opponents = null;
	/**
	 * 粒子
	 */
	private TrailParticle[] trailParticles = null;
	/**
	 * 帮助文本
	 */
	private String[] helpLines = null;
	/**
	 * 检查点
	 */
	private short[][] checkpoints = null;
	/**
	 * trackData(地图数据)
	 */
	private short[] trackTiles = null;
	/**
	 * tileImages(素材图片)
	 */
	private Image[][] tileImages = null;
	/**
	 * 碰撞数据
	 */
	private short[] collisionMap = null;
	/**
	 * map图片
	 */
	private Image mapImage = null;
	/**
	 * MIDLET
	 */
	private GameMidlet midlet = null;
	/**
	 * canvas
	 */
	private GameCanvas canvas = null;
	/**
	 * 定时器
	 */
	private Timer timer = null;
	/**
	 * 玩家
	 */
	private Car player = null;
	/**
	 * drawGraphics
	 */
	private Graphics drawGraphics = null;
	/**
	 * directGraphics
	 */
	private DirectGraphics directGraphics = null;
	/**
	 * 信息
	 */
	private String toastMessage = null;
	/**
	 * Rebuilt in every drawHud call from the player's placement and the field size through
	 * progressFormat, e.g. "2/4" when three opponents are racing.
	 */
	private String positionText = null;
	/**
	 * 转弯图片
	 */
	private Image turnImage = null;
	/**
	 * hudImage
	 */
	private Image hudImage = null;
	/**
	 * nosImage
	 */
	private Image nosImage = null;
	/**
	 * smokeImage
	 */
	private Image smokeImage = null;
	/**
	 * wetFilterImage
	 */
	private Image wetFilterImage = null;

	/**
	 * Set by loadTrack and on each tick; the car updates are passed the fixed 130 ms timer period,
	 * not the measured gap.
	 */
	private long lastFrameTime;

	/**
	 * trackTiles is row-major with this many cells per row, so tile (x, y) sits at index y *
	 * mapWidthTiles + x.
	 */
	private int mapWidthTiles; // in tiles
	/**
	 * getTile returns 0 for any row at or past this count or below zero, and drawTiles then draws
	 * tile value 32 there.
	 */
	private int mapHeightTiles; // in tiles

	/**
	 * 摄像机-X轴
	 */
	private int cameraX;
	/**
	 * 摄像机-Y轴
	 */
	private int cameraY;

	/**
	 * Counts 130 ms ticks only while state is below STATE_PAUSE_MENU, so menus freeze it; the
	 * countdown ends at 15 ticks and the finish screen is held for more than 20.
	 */
	private int elapsedTicks;

	/**
	 * 开始位置-X.
	 */
	private int trackOffsetX;

	/**
	 * 开始位置-Y.
	 */
	private int trackOffsetY;

	/**
	 * Passed to player.reset, and opponents get Car.pickPaint(playerSetup); it is saved and
	 * restored with the race.
	 */
	private int playerSetup;
	/**
	 * Holds the game action of the last pressed key, or -1 for key 3 in time attack when that key
	 * maps to action 6; any key release sets it back to 0.
	 */
	public int lastKeyAction;

	/**
	 * Derived as cupIndex * 3 + trackSlot, e.g. cup 2, slot 1 gives 7. Below 9 the tiles are
	 * single bytes with rotation bits under mask 192 (shift 6); from 9 on they are shorts with
	 * rotation under mask 768 (shift 8).
	 */
	public int trackId;
	/**
	 * The minimap's pixel size is also the size of collisionMap, which is indexed row *
	 * mapPixelWidth + column.
	 */
	private short mapPixelWidth;
	private short mapPixelHeight;
	/**
	 * Index of the car the camera follows: the value opponentCount means the player, any other
	 * value means opponents[playerSlot].
	 */
	private short playerSlot;
	/**
	 * Screen width in whole tiles, rounded up: 240 pixels give 15, 250 pixels give 16.
	 */
	private byte tilesAcross;
	private byte tilesDown;
	/**
	 * Holds one of the STATE_ constants; STATE_IDLE and STATE_LOADING are both 0, and the code
	 * compares states by order, so the values 1 to 3 are the race states and 4 and above are
	 * menus.
	 */
	private byte state;
	/**
	 * Only carried through to midlet.onRaceFinished and the save data.
	 */
	private byte opponentId;
	/**
	 * Ticks the current toast has been shown; tick clears the toast once this passes 15, about two
	 * seconds at 130 ms.
	 */
	private byte messageTimer;
	/**
	 * Lap total needed to finish; loadTrack sets 2, and tick ends the race when the player's lap
	 * index reaches it.
	 */
	private byte phase;
	/**
	 * Written by probeSurface when caching is asked for, as 15 minus the matching nibble;
	 * getArrowRotation turns the values 1 to 3 into an arrow angle.
	 */
	private byte surfaceType;
	/**
	 * Highlighted row in the pause menu (0 to 3) and the sound menu, and first visible line in the
	 * help text.
	 */
	private byte menuIndex;
	/**
	 * Race state to go back to when the pause menu closes; saveState writes it in place of a menu
	 * state.
	 */
	private byte returnState;
	private byte cupIndex;
	private byte trackSlot;
	/**
	 * Number of used entries in opponents, which holds four cars; it is also the index the player
	 * takes in playerSlot.
	 */
	private byte opponentCount;
	private byte playerCar;
	/**
	 * Percent shown by the loading bar, whose clip width is this many pixels.
	 */
	private byte loadProgress;
	private byte opponentCar;
	/**
	 * Time attack only: starts at 1 and grows by one for each opponent that crosses the line, so
	 * it is the player's placement when the player finishes.
	 */
	private byte finishedCount;
	/**
	 * Player's probeSurfaceAround result: bit 1 and bit 2 pick the right or left turn arrow, and
	 * the value 4 marks the finish surface.
	 */
	private byte hintFlags;
	/**
	 * Holds the probe result of the opponent being handled in tick; 4 means that car is on the
	 * finish surface.
	 */
	private byte lapCounter;

	/**
	 * True between show and hide; onKeyPressed ignores keys while it is false.
	 */
	private boolean running;
	/**
	 * Set from the hasWetFilter argument; it turns on the falling particles and lets loadTrackData
	 * swap some tiles.
	 */
	private boolean hasTrail;
	private boolean allowBoost;
	private boolean isTimeAttack;
	private boolean showBonusHint;

	/**
	 * 构造方法.
	 */
	public RaceScreen(GameMidlet midlet, GameCanvas canvas) {
		// The constructor needs the canvas, because the particles and cars read its width and
		// height straight away.
		this.midlet = midlet;
		this.canvas = canvas;

		// Begin in the loading state so that paint shows the loading screen until loadTrack
		// switches to the countdown.
		state = STATE_LOADING;
		loadProgress = 0;

		// The HUD images are loaded once here and reused for every race this screen runs.
		turnImage = GameUtil.loadImage("/rightTurn.png");
		hudImage = GameUtil.loadImage("/hud.png");
		nosImage = GameUtil.loadImage("/nos.png");
		smokeImage = GameUtil.loadImage("/smoke.png");
		wetFilterImage = GameUtil.loadImage("/wetFilter.png");

		// Fifteen particles are seeded from the canvas size; they are drawn and advanced only when
		// hasTrail is set.
		trailParticles = new TrailParticle[15];
		for (int i = 0; i < trailParticles.length; i++) trailParticles[i] = new TrailParticle();

		// Four opponent cars are built up front and reused; opponentCount picks how many take
		// part, so it cannot be more than 4.
		opponents = new Car[4];
		for (int i = 0; i < opponents.length; i++)
			opponents[i] = new Car(this.midlet, this, true, getWidth(), getHeight());

		player = new Car(this.midlet, this, false, getWidth(), getHeight());
	}

	/**
	 * 粒子-位置.
	 */
	private class TrailParticle {
		/**
		 * X
		 */
		private int baseX;
		/**
		 * Y
		 */
		private int posY;
		/**
		 * 到目标X
		 */
		private int targetX;
		/**
		 * 到目标Y
		 */
		private int targetY;
		/**
		 * 到达门槛长度
		 */
		private int limit;
		/**
		 * 阶段
		 */
		private byte phase;
		/**
		 * Outer screen, used for the screen size whenever the particle is placed again.
		 */
		public final RaceScreen owner;

		public TrailParticle() {
			owner = RaceScreen.this;
			this.baseX = GameUtil.randomInt(owner.getWidth());
			// Starting y lies between -height and height / 2, so the first drops are staggered
			// rather than falling as one row.
			this.posY = GameUtil.randomInt(owner.getHeight() >> 1) - GameUtil.randomInt(owner.getHeight());
			this.phase = 0;
			// Each drop lands somewhere between half the screen height and the full screen height.
			this.limit = (owner.getHeight() >> 1) + GameUtil.randomInt(owner.getHeight() >> 1);
		}

		/**
		 * 设置x/y
		 *
		 * @param x x坐标.
		 * @param y y坐标.
		 */
		public void hit(int x, int y) {
			// A falling drop moves 8 pixels per tick until it passes limit; then it stores the
			// camera position and counts up in phase, and reset starts a new drop when phase
			// passes 15, so each splash lasts 15 ticks.
			if (this.phase == 0 && this.posY > limit) {
				this.targetX = x;
				this.targetY = y;
				++this.phase;
			} else if (this.phase > 0) {
				if (++this.phase > 15) reset();
			} else this.posY += 8;
		}

		/**
		 * 重置
		 */
		public void reset() {
			this.baseX = GameUtil.randomInt(owner.getWidth());
			this.posY = -GameUtil.randomInt(owner.getHeight());
			this.phase = 0;
			this.limit = (owner.getHeight() >> 1) + GameUtil.randomInt(owner.getHeight() >> 1);
		}

		/**
		 * 绘图
		 *
		 * @param g graphics
		 * @param x x坐标.
		 * @param y y坐标.
		 */
		public void draw(Graphics g, int x, int y) {
			// A falling drop is a 1x4 streak in screen coordinates.
			if (this.phase == 0) g.fillRect(this.baseX, this.posY, 1, 4);
			else {
				int drawpx = this.baseX;
				int drawpy = this.posY;
				// The splash is shifted by how far the camera has moved since it landed, so it
				// stays fixed on the ground while the view scrolls.
				drawpx += this.targetX - x;
				drawpy += this.targetY - y;
				g.fillRect(drawpx, drawpy, 3, 3);
			}
		}
	}

	/**
	 * 游戏开始(菜单)
	 */
	public void start(byte cupIndex, byte trackSlot, byte playerCar, int playerSetup, byte opponentCount, byte opponentCar, boolean hasWetFilter, boolean nosEnabled, boolean timeAttack, byte opponentId) {
		// Only records the settings and loads the minimap; loadTrack must run afterwards to build
		// the track and place the cars.
		this.hasTrail = hasWetFilter;
		this.allowBoost = nosEnabled;
		this.opponentId = opponentId;
		this.isTimeAttack = timeAttack;

		this.cupIndex = cupIndex;
		this.trackSlot = trackSlot;
		this.opponentCount = opponentCount;
		this.playerCar = playerCar;
		this.opponentCar = opponentCar;
		this.playerSetup = playerSetup;

		// Same trackId formula as loadState, which picks the tile format and the trackLengths
		// entry.
		trackId = cupIndex * 3 + trackSlot;
		state = STATE_IDLE;
		loadProgress = 0;
		elapsedTicks = 0;
		messageTimer = 0;

		hintFlags = 0;
		toastMessage = null;

		// The old minimap is released and garbage is collected before the new one is loaded, so
		// both are never held together; cup 1, slot 2 loads "/map1_2.png".
		mapImage = null;
		Runtime.getRuntime().gc();
		mapImage = GameUtil.loadImage("/map" + cupIndex + "_" + trackSlot + ".png");
	}

	/**
	 * 场景设置.
	 */
	public void loadTrack() {
		// Whole and partial tiles are counted so that drawTiles covers the screen edges.
		tilesAcross = (byte) (getWidth() / 16);
		if (getWidth() % 16 > 0) ++tilesAcross;

		tilesDown = (byte) (getHeight() / 16);
		if (getHeight() % 16 > 0) ++tilesDown;

		int i;
		// The previous track's arrays are dropped before the gc call so that their memory is free
		// for the new load.
		trackTiles = null;
		tileImages = null;
		checkpoints = null;
		collisionMap = null;
		Runtime.getRuntime().gc();

		// Order matters: loadTiles fills column 0 of tileImages, loadTrackData reads trackTiles,
		// and buildTileFrames needs both to make the rotated copies.
		loadTiles();
		loadProgress = 30;
		loadTrackData();
		loadProgress = 60;
		buildTileFrames();
		loadProgress = 80;

		if (!isTimeAttack) {
			// Collision records are indexed cupIndex * 2 + trackSlot, not by trackId; the scale
			// values come from mapImage, so start or loadState must have loaded it.
			collisionMap = GameUtil.loadShortResource(null, "/maps.dat", cupIndex * 2 + trackSlot);
			mapPixelWidth = (short) mapImage.getWidth();
			mapPixelHeight = (short) mapImage.getHeight();
		} else {
			// In time attack the player's placement starts at 1 and each opponent that finishes
			// first pushes it down.
			finishedCount = 1;
		}

		// Runs after collisionMap is loaded, since the start row is found by scanning it.
		findStartOffset();

		// Time attack has no checkpoint file; every car is aimed at entry 1, just above the finish
		// line at y 100.
		if (isTimeAttack) checkpoints = new short[][]{new short[2], new short[]{(short) (trackOffsetX + 16), 100}};

		loadProgress = 85;

		// Initialize opponent cars
		for (i = 0; i < opponentCount; i++) {
			// Time attack lines the cars up 24 pixels apart in one row; a race uses two columns 32
			// pixels apart with rows 48 pixels apart, e.g. opponent 3 starts at (trackOffsetX +
			// 56, trackOffsetY + 208).
			if (isTimeAttack)
				opponents[i].reset(opponentCar, trackOffsetX + 16 + i * 24, trackOffsetY + 64, Car.pickPaint(playerSetup),
						(byte) i, true, trackId, true);
			else
				opponents[i].reset(opponentCar, trackOffsetX + 24 + i % 2 * 32, trackOffsetY + i * 48 + 64,
						Car.pickPaint(playerSetup), (byte) i, false, trackId, true);
			// Each car starts aimed at checkpoint 1.
			if (checkpoints != null) opponents[i].setOffset(checkpoints[1]);
		}

		loadProgress = 95;

		// The player takes the next grid slot after the opponents, with index opponentCount + 1.
		if (isTimeAttack) player.reset(playerCar, trackOffsetX + 16 + opponentCount * 24,
				trackOffsetY + 64, playerSetup, (byte) (opponentCount + 1), true, trackId, true);
		else
			player.reset(playerCar, trackOffsetX + 24 + opponentCount % 2 * 32, trackOffsetY + opponentCount * 48 + 64, playerSetup, (byte) (opponentCount + 1), false, trackId, true);

		if (checkpoints != null) player.setOffset(checkpoints[1]);

		// The camera follows the player, because playerSlot equal to opponentCount selects the
		// player in tick.
		playerSlot = (short) opponentCount;
		loadProgress = 100;

		// The view is centred on the player so that the countdown shows the grid.
		cameraX = player.getX() - (getWidth() >> 1);
		cameraY = player.getY() - (getHeight() >> 1);

		// phase 2 sets a two-lap race; the countdown starts from tick 0.
		state = STATE_COUNTDOWN;
		phase = 2;
		elapsedTicks = 0;

		// Resetting the frame time here stops the loading time from counting as one long first
		// frame.
		lastFrameTime = System.currentTimeMillis();
	}

	public Image getNosImage() {
		return nosImage;
	}

	public Image getSmokeImage() {
		return smokeImage;
	}

	/**
	 * The clip is set to a fixed 240x320 area before each frame.
	 */
	public void paint(Graphics graphics2) {
		graphics2.setClip(0, 0, 240, 320);
		directGraphics = DirectUtils.getDirectGraphics(graphics2);
		switch (state) {
			case STATE_LOADING:
				graphics2.setColor(0x5a78e6);
				graphics2.fillRect(0, 0, getWidth(), getHeight() + 5);
				graphics2.setColor(0xebc505);
				graphics2.setFont(GameUtil.plainFont);
				graphics2.drawString(GameUtil.getString(45), getWidth() >> 1, 5, 17);
				graphics2.drawString(GameUtil.getModeName(cupIndex), getWidth() >> 1, 30, 17);

				String label = GameUtil.getLabel(trackSlot);
				// With boost allowed, the label matching string 56 is swapped for string 11.
				if (allowBoost && label.equals(GameUtil.getString(56))) label = GameUtil.getString(11);
				graphics2.drawString(label, getWidth() >> 1, 50, 17);

				// objectCache is a shared scratch array that GameUtil.format fills its {n} slots
				// from.
				GameUtil.objectCache[0] = GameUtil.getString(51);
				GameUtil.objectCache[1] = GameUtil.getString(hasTrail ? 14 : 13);
				graphics2.drawString(GameUtil.format("{0} {1}", GameUtil.objectCache), getWidth() >> 1, 70, 17);

				GameUtil.objectCache[0] = GameUtil.getString(52);
				GameUtil.objectCache[1] = Integer.toString(opponentCount);
				graphics2.drawString(GameUtil.format("{0} {1}", GameUtil.objectCache), getWidth() >> 1, 90, 17);

				if (isTimeAttack) {
					graphics2.drawString(GameUtil.getString(58), getWidth() >> 1, 110, 17);
					graphics2.drawString(GameUtil.getString(59), getWidth() >> 1, 123, 17);
				} else if (!isTimeAttack && mapImage != null) {
					graphics2.drawImage(mapImage, getWidth() >> 1, 115, 17);
				}

				// Clipping the loader image to loadProgress pixels makes the bar grow from 0 to
				// 100 pixels.
				graphics2.setClip((getWidth() - GameUtil.loaderImage.getWidth()) / 2, 150, loadProgress, 8);
				graphics2.drawImage(GameUtil.loaderImage, getWidth() / 2, 150, 17);
				graphics2.setClip(0, 0, getWidth(), getHeight());
				GameUtil.objectCache[0] = Integer.toString(Math.min(100, loadProgress));
				graphics2.drawString(Math.min(100, loadProgress) + "%", getWidth() >> 1, 165, 17);
				graphics2.drawString(GameUtil.format("{0}%", GameUtil.objectCache), getWidth() >> 1, 165, 17);
				graphics2.setColor(0x000000);
				graphics2.drawRect((getWidth() - GameUtil.loaderImage.getWidth()) / 2, 150, 100, 8);
				break;
			case STATE_COUNTDOWN:
			case STATE_RACING:
			case STATE_FINISH:
			case STATE_PAUSE_MENU:
			case STATE_SOUND_MENU:
			case STATE_HELP:
			case STATE_EXIT_CONFIRM:
				int camX = cameraX;
				int camY = cameraY;
				// While the player boosts during the race, the view is jolted by a random offset
				// on each axis from GameUtil.randomInt(5).
				if ((player.isBoosting() && state == STATE_RACING)) {
					camX += GameUtil.randomInt(5);
					camY += GameUtil.randomInt(5);
				}

				// Draw order puts tiles first, then the start line, cars, particles and HUD, so
				// each layer covers the one before.
				drawTiles(graphics2, directGraphics, camX, camY);

				graphics2.setColor(0xffffff);
				// White start line, 76 pixels wide, 48 pixels below the start offset.
				graphics2.fillRect(trackOffsetX - camX, trackOffsetY - camY + 48, 76, 2);

				// Time-attack finish line near world y 110; tick ends the run once the player's y
				// falls below 100.
				if (isTimeAttack) graphics2.fillRect(trackOffsetX - camX, 110 - camY, 76, 2);

				// Opponents are drawn before the player so that the player car shows on top where
				// they overlap.
				for (int n = 0; n < opponentCount; n++)
					opponents[n].draw(graphics2, directGraphics, camX, camY, false, 0, 0);

				player.draw(graphics2, directGraphics, camX, camY, false, 0, 0);

				if (hasTrail) {
					graphics2.setColor(0x98e6ff);
					for (byte i = 0; i < trailParticles.length; i++)
						trailParticles[i].draw(graphics2, camX, camY);
				}

				graphics2.setFont(GameUtil.plainFont);
				graphics2.setColor(0xffffff);

				drawHud(graphics2, directGraphics);

				// The toast is hidden on the finish screen and the pause, sound and help menus,
				// but still shown in the countdown, the race and the exit prompt.
				if (toastMessage != null && state != STATE_FINISH && state != STATE_PAUSE_MENU && state != STATE_SOUND_MENU
						&& state != STATE_HELP) {
					graphics2.setColor(0xFF, 0x00, 0x00);
					graphics2.drawString(toastMessage, getWidth() >> 1, 30, Graphics.HCENTER | Graphics.TOP);
				}
				break;
		}
	}

	/**
	 * 绘制速度表.
	 *
	 * @param g graphics
	 */
	public void drawSpeedometer(Graphics g) {
		// 计算指针的位置
		int centerx = getWidth() - 19;
		// The needle runs from the dial centre to the centre plus an offset picked by speed level:
		// level 0 gives (-14, 0), level 4 gives (0, -14) and level 8 gives (11, 0), a sweep from
		// left through up to right; other levels keep (11, 0).
		int centery = getHeight() - 21;
		int startx = 11;
		int starty = 0;
		switch (player.getSpeedLevel()) {
			case 0:
				startx = startx - 25;
				starty = starty - 0;
				break;
			case 1:
				startx = startx - 23;
				starty = starty - 4;
				break;
			case 2:
				startx = startx - 20;
				starty = starty - 10;
				break;
			case 3:
				startx = startx - 16;
				starty = starty - 12;
				break;
			case 4:
				startx = startx - 11;
				starty = starty - 14;
				break;
			case 5:
				startx = startx - 7;
				starty = starty - 12;
				break;
			case 6:
				startx = startx - 2;
				starty = starty - 10;
				break;
			case 7:
				startx = startx + 0;
				starty = starty - 4;
				break;
			case 8: {
				startx = startx + 0;
				starty = starty - 0;
			}
			break;
		}
		g.drawLine(startx + centerx, starty + centery, centerx, centery);

	}

	/**
	 * Used after loadState, which leaves the screen idle and keeps the saved race state in
	 * returnState.
	 */
	public void restoreState() {
		state = returnState;
	}

	/**
	 * Player y minus opponent y, with no sign change.
	 */
	public int getGapTo(Car opponent) {
		return player.getY() - opponent.getY();
	}

	/**
	 * Returns the value that tick stores through player.setLane, which is the player's current
	 * placement.
	 */
	public byte getLap() {
		return player.getLane();
	}

	/**
	 * One plus the number of cars, player included, with a smaller y than this car; the car never
	 * counts itself because the test is strict.
	 */
	public byte getRank(Car opponent) {
		byte carRank = 1;
		if (opponent.getY() > player.getY()) ++carRank;
		for (int i = 0; i < opponentCount; i++)
			if (opponent.getY() > opponents[i].getY()) ++carRank;
		return carRank;
	}

	/**
	 * Returns 0 when no collision map is loaded, which is the case in time attack.
	 */
	public byte probeSurface(int x, int y, boolean cacheType) {
		int worldX;
		int worldY;
		byte terrainType = 0;
		if (collisionMap == null) return 0;
		try {
			// World pixels are scaled to minimap pixels in percent steps: a 100-tile (1600-pixel)
			// track with an 80-pixel map turns x = 800 into 800*100/1600 = 50, then 50*80/100 =
			// 40.
			worldX = (x * 100 / (mapWidthTiles * 16) * mapPixelWidth) / 100;
			worldY = (y * 100 / (mapHeightTiles * 16) * mapPixelHeight) / 100;
			// Each collision cell packs three nibbles; a cell counts only when exactly one nibble
			// is set.
			short collision = collisionMap[worldY * mapPixelWidth + worldX];
			// Only bits 8 to 11 give flag 1, only bits 4 to 7 give flag 2, and only bits 0 to 3
			// give flag 4; mixed or empty cells give 0.
			if ((collision & 0xf00) > 0 && (collision & 0xff) == 0) {
				terrainType |= 1;
				if (cacheType) surfaceType = (byte) (15 - ((collision & 0xf00) >> 8));
			} else if ((collision & 0xf0) > 0 && (collision & 0xf0f) == 0) {
				terrainType |= 2;
				if (cacheType) surfaceType = (byte) (15 - ((collision & 0xf0) >> 4));
			} else if ((collision & 0xf) > 0 && (collision & 0xff0) == 0) terrainType |= 4;
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return terrainType;
	}

	/**
	 * Only in caching mode, and only if the exact point has nothing, it also tries 16 pixels
	 * right, left, down and up, and the first non-zero result wins; opponents therefore use the
	 * exact point alone.
	 */
	public byte probeSurfaceAround(int x, int y, boolean cacheType) {
		byte t = probeSurface(x, y, cacheType);
		if (cacheType) {
			if (t == 0) t = probeSurface(x + 16, y, cacheType);
			if (t == 0) t = probeSurface(x - 16, y, cacheType);
			if (t == 0) t = probeSurface(x, y + 16, cacheType);
			if (t == 0) t = probeSurface(x, y - 16, cacheType);

		}
		return t;
	}

	/**
	 * Resets the timer so the new text gets its full display time.
	 */
	public void showMessage(String message) {
		toastMessage = message;
		messageTimer = 0;
	}

	/**
	 * Outside the grid it returns 0, which drawTiles treats as tile value 32.
	 */
	public final short getTile(int tileX, int tileY) {
		if (tileX < 0 || tileY < 0 || tileX >= mapWidthTiles
				|| tileY >= mapHeightTiles) return 0;
		return trackTiles[(tileY * mapWidthTiles + tileX)];
	}

	/**
	 * Takes a flat index into trackTiles rather than a pixel position, and returns 0 outside the
	 * array.
	 */
	public short getTileAt(int pixelIndex) {
		if (pixelIndex < 0 || pixelIndex >= trackTiles.length) return 0;
		return trackTiles[pixelIndex];
	}

	/**
	 * Nothing happens unless show() has run and hide() has not.
	 */
	public void onKeyPressed(int keyCode) {
		if (!running) return;

		int action = canvas.getGameAction(keyCode);
		lastKeyAction = action;
		// In time attack, key 3 reported as action 6 is stored as -1.
		if (keyCode == Canvas.KEY_NUM3 && lastKeyAction == 6 && isTimeAttack) lastKeyAction = -1;

		switch (state) {
			case STATE_COUNTDOWN:
				// Key code -7 is the pause key during the countdown and the race.
				if (keyCode == -7) openPauseMenu();

				break;
			case STATE_RACING:
				if (keyCode == -7) {
					openPauseMenu();
				} else if (action == Canvas.LEFT) player.turnLeft(0, true);
				else if (action == Canvas.RIGHT) player.turnRight(0, true);
				else if (keyCode == Canvas.KEY_NUM3 && player.isRacing()) {
					// Key 3 calls steerDirection only when canAccelerate allows it, and clears the
					// toast timer; key 1 below calls decelerate only above gear 1.
					if (state == STATE_RACING && player.canAccelerate()) {
						player.steerDirection();
						messageTimer = 0;
					}
				} else if (keyCode == Canvas.KEY_NUM1 && player.isRacing() && player
						.getGear() > 1 && state == STATE_RACING) player.decelerate();
				break;
			case STATE_PAUSE_MENU:
				// Key -7 resumes; selecting row 0 resumes, row 1 opens the sound menu, row 2 loads
				// help text 3, and row 3 asks to exit.
				if (keyCode == -7) state = returnState;
				else if (keyCode == -6 || action == Canvas.FIRE) {
					if (menuIndex == 3) state = STATE_EXIT_CONFIRM;
					else if (menuIndex == 1) {
						menuIndex = 0;
						state = STATE_SOUND_MENU;
					} else if (menuIndex == 2) {
						helpLines = GameUtil.getHelpText(3);
						menuIndex = 0;
						state = STATE_HELP;
					} else {
						state = returnState;
					}
				} else if (action == Canvas.DOWN) {
					if (++menuIndex > 3) menuIndex = 0;
				} else if (action == Canvas.UP) {
					// menuIndex is a byte, so going up from row 0 gives -1, which wraps to row 3.
					if (--menuIndex < 0) menuIndex = 3;
				}
				break;
			case STATE_SOUND_MENU:
				// The sound menu has one row, so up and down do nothing.
				if (action == Canvas.DOWN || action == Canvas.UP) {
				} else if (keyCode == -6 || action == Canvas.FIRE) {
					if (menuIndex == 0) midlet.setSoundOn(!midlet.isSoundOn());
				} else if (keyCode == -7) {
					menuIndex = 0;
					state = STATE_PAUSE_MENU;
				}
				break;
			case STATE_HELP:
				if (keyCode == -7) {
					menuIndex = 0;
					state = STATE_PAUSE_MENU;
					helpLines = null;
				} else if (action == Canvas.DOWN) {
					if ((menuIndex + 1) < helpLines.length - 6) ++menuIndex;
				} else if (action == Canvas.UP) {
					if ((menuIndex - 1) >= 0) --menuIndex;
				}
				break;
			case STATE_EXIT_CONFIRM:
				// Confirming quits with no win, no bonus hint and a best lap of 0.
				if (keyCode == -6 || action == Canvas.FIRE)
					midlet.onRaceFinished(cupIndex, trackSlot, allowBoost, false, opponentId, false, 0);
				else if (keyCode == -7) {
					menuIndex = 0;
					state = STATE_PAUSE_MENU;
				}
				break;
			default:
				break;
		}
	}

	public void openPauseMenu() {
		// Only the countdown, race and finish states (1 to 3) can pause, so returnState is never a
		// menu or the idle state.
		if (state < STATE_PAUSE_MENU && state > STATE_IDLE) {
			returnState = state;
			state = STATE_PAUSE_MENU;
			menuIndex = 0;
		}
	}

	/**
	 * Any release clears the stored action, whichever key it was.
	 */
	public void onKeyReleased(int keyCode) {
		lastKeyAction = 0;
	}

	public boolean isTimeAttack() {
		return isTimeAttack;
	}

	public boolean hasTrail() {
		return hasTrail;
	}

	public void show() {
		running = true;
		startTimer();
	}

	/**
	 * Hiding stops the timer and opens the pause menu, so the race is paused when the screen comes
	 * back.
	 */
	public void hide() {
		running = false;
		stopTimer();
		openPauseMenu();
	}

	public void vibrate(int duration) {
	}

	public void playSound(int type) {
		midlet.playSound(type);
	}

	public boolean isShowing() {
		return running;
	}

	public int getWidth() {
		return canvas.getWidth();
	}

	public int getHeight() {
		return canvas.getHeight();
	}

	public void repaint() {
		canvas.repaint();
	}

	public void flushRepaint() {
		canvas.serviceRepaints();
	}

	public int getMapWidth() {
		return mapWidthTiles;
	}

	public boolean allowsBoost() {
		return allowBoost;
	}

	public byte getCupIndex() {
		return cupIndex;
	}

	/**
	 * Write order must match the read order in loadState field for field.
	 */
	public byte[] saveState() {
		byte[] data = (byte[]) null;
		ByteArrayOutputStream byteStream;
		DataOutputStream outputStream;
		try {
			byteStream = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(byteStream);
			outputStream.writeInt(cameraX);
			outputStream.writeInt(cameraY);
			outputStream.writeInt(elapsedTicks);
			outputStream.writeInt(playerSetup);
			outputStream.writeInt(lastKeyAction);

			// A menu state is saved as the race state under it, so a restore goes back into the
			// race.
			if (state < STATE_PAUSE_MENU) outputStream.writeByte(state);
			else outputStream.writeByte(returnState);

			outputStream.writeByte(hintFlags);
			outputStream.writeByte(lapCounter);
			outputStream.writeByte(opponentId);
			outputStream.writeByte(messageTimer);
			outputStream.writeByte(surfaceType);
			outputStream.writeByte(menuIndex);
			outputStream.writeByte(cupIndex);
			outputStream.writeByte(trackSlot);
			outputStream.writeByte(opponentCount);
			outputStream.writeByte(playerCar);
			outputStream.writeByte(opponentCar);
			outputStream.writeBoolean(hasTrail);
			outputStream.writeBoolean(allowBoost);
			outputStream.writeBoolean(isTimeAttack);

			// The car records follow the header, one per active opponent after the player.
			player.writeState(outputStream);
			for (int i = 0; i < opponentCount; i++)
				opponents[i].writeState(outputStream);

			data = byteStream.toByteArray();
			byteStream.close();
			byteStream = null;
			outputStream = null;
			return data;
		} catch (Exception e2) {
			// If writing fails before the array is built, the result is null.
			return data;
		}
	}

	public void loadState(byte[] data) {
		ByteArrayInputStream inputStream;
		DataInputStream dataStream;
		try {
			inputStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(inputStream);
			int scrollX = dataStream.readInt();
			int scrollY = dataStream.readInt();
			int ticks = dataStream.readInt();
			playerSetup = dataStream.readInt();
			lastKeyAction = dataStream.readInt();
			// Every saved state byte goes into returnState, and state stays 0 until restoreState
			// is called.
			state = 0;
			returnState = dataStream.readByte();
			hintFlags = dataStream.readByte();
			lapCounter = dataStream.readByte();
			opponentId = dataStream.readByte();
			messageTimer = dataStream.readByte();
			surfaceType = dataStream.readByte();
			menuIndex = dataStream.readByte();
			cupIndex = dataStream.readByte();
			trackSlot = dataStream.readByte();
			// The minimap has to be loaded before loadTrack, which reads its size.
			mapImage = null;
			Runtime.getRuntime().gc();
			mapImage = GameUtil.loadImage("/map" + cupIndex + "_" + trackSlot + ".png");
			opponentCount = dataStream.readByte();
			playerCar = dataStream.readByte();
			opponentCar = dataStream.readByte();
			trackId = cupIndex * 3 + trackSlot;
			hasTrail = dataStream.readBoolean();
			allowBoost = dataStream.readBoolean();
			isTimeAttack = dataStream.readBoolean();
			// loadTrack places the cars on the grid, centres the camera and starts a countdown;
			// the saved values below overwrite the positions.
			loadTrack();
			// Back to idle, so tick neither counts down nor races until restoreState applies
			// returnState.
			state = 0;
			// The camera and tick count are restored only after loadTrack, because loadTrack
			// re-centres the camera on the reset player and zeroes the count. readState then
			// overrides the grid positions loadTrack assigned.
			cameraX = scrollX;
			cameraY = scrollY;
			elapsedTicks = ticks;
			player.readState(dataStream);
			for (int j = 0; j < opponentCount; j++)
				opponents[j].readState(dataStream);

			inputStream.close();
			inputStream = null;
			dataStream = null;
		} catch (Exception e3) {
		}
	}

	/**
	 * Each row of tileImages holds one tile with four rotation slots; column 0 gets the unrotated
	 * base tiles from row 0 and the cup's extra tiles from row 32.
	 */
	private void loadTiles() {
		Image src = null;
		// Tracks below trackId 9 get 64 tile rows and later ones get 80.
		tileImages = new Image[trackId < 9 ? 64 : 80][4];
		src = GameUtil.loadImage("/baseTiles.png");
		int t = src.getWidth() / 16;
		int factor = t / 15;
		for (int i = 0; i < t; ++i) {
			tileImages[i][0] = Image.createImage(16, 16);
			// Each 16x16 tile is cut out by drawing the strip shifted left by i * 16 pixels into a
			// fresh image.
			tileImages[i][0].getGraphics().drawImage(src, -(i * 16), 0, 20);
			// Progress reaches about 15 over the base strip and 30 over the extra strip.
			loadProgress = (byte) (i / factor);
		}
		src = null;
		Runtime.getRuntime().gc();
		src = GameUtil.loadImage("/extraTiles" + cupIndex + ".png");
		t = src.getWidth() / 16;
		factor = t / 15;
		for (int i = 0; i < t; ++i) {
			tileImages[i + 32][0] = Image.createImage(16, 16);
			tileImages[i + 32][0].getGraphics().drawImage(src, -(i * 16), 0, 20);
			loadProgress = (byte) (15 + i / factor);
		}
		src = null;
		src = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Tile 30 gets all three rotations in advance, since loadTrackData can put wet tile value 31
	 * (index 30 after the decrement) anywhere.
	 */
	private void buildTileFrames() {
		int t = 30;
		for (int j = 1; j < tileImages[t].length; ++j) {
			tileImages[t][j] = Image.createImage(16, 16);
			DirectUtils.getDirectGraphics(tileImages[t][j].getGraphics())
					.drawImage(tileImages[t][0], 0, 0, 20, getTileRotation(j));
		}
		int factor = trackTiles.length / 20;
		for (int i = 0; i < trackTiles.length; ++i) {
			// The rotation field sits in the high bits and the image index is the value minus one,
			// masked; e.g. below trackId 9, value 74 has 74 & 192 = 64, so n = 1, which is 270
			// degrees.
			int highMode = (trackId > 8) ? 1 : 0;
			int tile = trackTiles[i] & ((highMode != 0) ? 768 : 192);
			int tileGID = (short) ((short) (trackTiles[i] - 1) & ((highMode != 0) ?
					GameUtil.highMask : GameUtil.lowMask));
			int n = tile >> (highMode != 0 ? 8 : 6);
			int tileRotation = getTileRotation(n);
			// A rotated copy is made only the first time a tile and rotation pair appears, so
			// repeated tiles share one image.
			if (tileRotation != 0 && tileImages[tileGID][n] == null) {
				tileImages[tileGID][n] = Image.createImage(16, 16);
				DirectUtils.getDirectGraphics(tileImages[tileGID][n].getGraphics()).drawImage(tileImages[tileGID][0],
						0, 0, 20, tileRotation);
			}
			// Progress climbs from 60 toward 80 across the grid.
			loadProgress = (byte) (60 + i / factor);
		}
	}

	/**
	 * tracks.dat
	 */
	private void loadTrackData() {
		// Each record in tracks.dat holds a width short, a height short and width*height cells,
		// one byte per cell for the first nine tracks and two bytes after that.
		InputStream trackStream;
		DataInputStream trackInputStream;
		InputStream checkpointStream;
		DataInputStream checkpointInputStream;
		try {
			int t1;
			trackStream = new Object().getClass().getResourceAsStream("/tracks.dat");
			trackInputStream = new DataInputStream(trackStream);
			for (int i = 0; i < trackId; ++i) {
				t1 = trackInputStream.readShort() * trackInputStream.readShort();
				// Tracks from index 9 on store shorts, so twice as many bytes are skipped.
				if (i >= 9) t1 *= 2;
				GameUtil.skipFully(trackInputStream, t1);
			}
			mapWidthTiles = trackInputStream.readShort();
			mapHeightTiles = trackInputStream.readShort();
			trackTiles = new short[mapWidthTiles * mapHeightTiles];
			int factor = trackTiles.length / 30;
			for (int i = 0; i < trackTiles.length; ++i) {
				if (trackId < 9) trackTiles[i] = trackInputStream.readByte();
				else trackTiles[i] = trackInputStream.readShort();

				// In wet mode, tiles 17 and 19 are swapped for tile 31 whenever
				// GameUtil.randomInt(10) returns 0, keeping their rotation bits.
				if (hasTrail) {
					t1 = (short) (trackTiles[i] & ((trackId < 9)? GameUtil.lowMask : GameUtil.highMask));
					if (((t1 == 19) || (t1 == 17))&& (GameUtil.randomInt(10) == 0))
						trackTiles[i] = (short) (31 | (trackTiles[i] & ((trackId < 9) ? 192 : 768)));
				}
				loadProgress = (byte) (30 + i / factor);
			}
			trackStream.close();
			trackInputStream = null;
			trackStream = null;
			if (!isTimeAttack) {
				// Each checkpoint record is a count short followed by that many x,y short pairs (4
				// bytes each); records are indexed cupIndex * 2 + trackSlot.
				checkpointStream = new Object().getClass().getResourceAsStream("/checkpoints.dat");
				checkpointInputStream = new DataInputStream(checkpointStream);
				t1 = cupIndex * 2 + trackSlot;
				for (int i = 0; i < t1; ++i)
					GameUtil.skipFully(checkpointInputStream, checkpointInputStream
							.readShort() * 4);

				checkpoints = new short[checkpointInputStream.readShort()][];
				for (int i = 0; i < checkpoints.length; ++i)
					checkpoints[i] = new short[]{checkpointInputStream.readShort(),
							checkpointInputStream.readShort()};

				checkpointStream.close();
				checkpointInputStream = null;
				checkpointStream = null;
			}
		} catch (Exception e) {
		}

	}

	public static void runTick(RaceScreen screen) {
		screen.tick();
	}

	private void startTimer() {
		timer = new Timer();
		// tick runs on the Timer's own thread, first after 130 ms and then every 130 ms.
		timer.schedule(new TimerTask() {
			public void run() {
				RaceScreen.runTick(RaceScreen.this);
			}
		}, 130L, 130L);
	}

	/**
	 * Cancelling drops the pending ticks; show makes a new Timer.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			Runtime.getRuntime().gc();
		}
	}

	private void drawHud(Graphics graphics2, DirectGraphics directGraphics) {
		graphics2.setColor(0xffffff);
		graphics2.setFont(GameUtil.plainFont);
		// Anchor 40 is BOTTOM|RIGHT, placing the HUD panel in the lower right corner.
		graphics2.drawImage(hudImage, getWidth() - 2, getHeight() - 2, 40);
		graphics2.setColor(0x333333);
		// A dark bar covers the empty part of the fuel gauge: height 13*(200-fuel)/200 gives 0 at
		// fuel 200, 6 at fuel 100 and 13 at fuel 0.
		graphics2.fillRect(getWidth() - 15, getHeight() - 55, 12,
				13 * (200 - player.getFuel()) / 200);
		graphics2.setColor(0x000000);
		drawSpeedometer(graphics2);
		graphics2.setColor(0xffffff);
		graphics2.drawString(Integer.toString(player.getProgress()), getWidth() - 50, getHeight() - 3, 36);
		graphics2.drawString(Integer.toString(player.getGear()), getWidth() - 12, getHeight() - 3, 36);
		GameUtil.drawText(graphics2, player.getTimeText(), 1, 2);

		GameUtil.objectCache[0] = Integer.toString(player.getLane());
		GameUtil.objectCache[1] = Integer.toString(opponentCount + 1);
		positionText = GameUtil.format(progressFormat, GameUtil.objectCache);
		// The position text is right-aligned by subtracting its measured width.
		GameUtil.drawText(graphics2, positionText, (getWidth() - 1) - GameUtil.textWidth(positionText), 2);

		graphics2.setClip(0, 0, getWidth(), getHeight());
		// Hint bit 1 shows the turn arrow, and bit 2 shows it mirrored; both are rotated by
		// getArrowRotation from surfaceType.
		if ((hintFlags & 1) > 0)
			directGraphics.drawImage(turnImage, getWidth() / 2, 10, 17, getArrowRotation(true));
		else if ((hintFlags & 2) > 0)
			directGraphics.drawImage(turnImage, getWidth() / 2, 10, 17,
					getArrowRotation(false) | DirectGraphics.FLIP_HORIZONTAL);
		// The minimap exists only outside time attack; the player's red dot is drawn after the
		// blue opponent dots so it stays visible.
		if (!isTimeAttack) {
			graphics2.drawImage(mapImage, 2, getHeight() - 2, 36);
			graphics2.setColor(0x0000FF);
			for (int i = 0; i < opponentCount; ++i)
				drawMinimapDot(graphics2, opponents[i].getX(), opponents[i].getY());
			graphics2.setColor(0xff0000);
			drawMinimapDot(graphics2, player.getX(), player.getY());
		}
		// Menus and the finish screen share one framed panel drawn over the race view.
		if (state == STATE_PAUSE_MENU || state == STATE_SOUND_MENU || state == STATE_HELP
				|| state == STATE_FINISH || state == STATE_EXIT_CONFIRM) {
			graphics2.setColor(0x5a78e6);
			graphics2.fillRect(20, 20, 200, 180);
			graphics2.setColor(0xebc505);
			graphics2.drawRect(20, 20, 200, 180);
			graphics2.drawImage(GameUtil.logoImage, getWidth() >> 1, 8, 17);
		}

		// Left edge of a 136-pixel column centred on the screen, used by the menu text.
		int left = (getWidth() - 136) / 2;

		if (state == STATE_COUNTDOWN) {
			// Countdown digit 3 - ticks/5: ticks 0 to 4 show 3, ticks 5 to 9 show 2, ticks 10 to
			// 14 show 1, and tick 15 starts the race.
			GameUtil.drawText(graphics2, Integer.toString(3 - elapsedTicks / 5),
					(getWidth() >> 1) - 4, 40);
			graphics2.setClip(0, 0, getWidth(), getHeight());
		} else if (state == STATE_FINISH) {
			graphics2.setColor(0xebc505);
			graphics2.setFont(GameUtil.plainFont);
			graphics2.drawString(GameUtil.getString(38), getWidth() >> 1, 75, 17);

			GameUtil.objectCache[0] = GameUtil.getString(39);
			GameUtil.objectCache[1] = Integer.toString(player.getLane());
			GameUtil.objectCache[2] = Integer.toString(opponentCount + 1);
			graphics2.drawString(GameUtil.format(lapFormat, GameUtil.objectCache),
					getWidth() >> 1, 95, 17);

			GameUtil.objectCache[0] = GameUtil.getString(40);
			GameUtil.objectCache[1] = player.getBestText();
			graphics2.drawString(GameUtil.format("{0} {1}", GameUtil.objectCache),
					getWidth() >> 1, 115,
					17);

			if (showBonusHint)
				graphics2.drawString(GameUtil.getString(94),
						getWidth() >> 1, 135,
						17);

		} else if (state == STATE_PAUSE_MENU) {
			graphics2.setColor(0);
			// The highlight sits at 73 + 20 * row, just behind the labels, which land at 75, 95,
			// 115 and 135 because y gains 20 before each draw.
			graphics2.fillRoundRect((getWidth() - 96) / 2,
					73 + menuIndex * 20, 96, 18, 3, 3);
			graphics2.setColor(0xebc505);
			int y = 55;
			graphics2.drawString(GameUtil.getString(1),
					getWidth() >> 1, y += 20, 17);
			graphics2.drawString(GameUtil.getString(4),
					getWidth() >> 1, y += 20, 17);
			graphics2.drawString(GameUtil.getString(5),
					getWidth() >> 1, y += 20, 17);
			graphics2
					.drawString(GameUtil.getString(43),
							getWidth() >> 1, y += 20, 17);
			drawButtonBar(graphics2);
		} else if (state == STATE_SOUND_MENU) {
			graphics2.setColor(0);
			graphics2.fillRoundRect((getWidth() - 116) / 2,
					73 + menuIndex * 20, 116, 18, 3, 3);
			graphics2.setColor(0xebc505);
			graphics2.drawString(GameUtil.getString(85),
					left + 16, 75, 20);
			int x = getWidth() - left - 24;
			// Checkbox for the sound setting; the two lines draw a tick when sound is on.
			graphics2.drawRect(x, 76, 8, 7);
			if (midlet.isSoundOn()) {
				graphics2.drawLine(x + 2, 80, x + 3, 81);
				graphics2.drawLine(x + 3, 81, x + 6, 78);
			}
			drawButtonBar(graphics2);
		} else if (state == STATE_EXIT_CONFIRM) {
			graphics2.setColor(0xebc505);
			graphics2.drawString("是否返回菜单?",
					left + 10, 60, 20);
			int barLength = Math.max(1, 24);
			int barX = getWidth() - left - 6;
			graphics2.drawLine(215, 30, 215, 30 + 5 * barLength);
			graphics2.fillRect(215, 30 + menuIndex * barLength,
					3, barLength);
			drawButtonBar(graphics2);
		} else if (state == STATE_HELP) {
			graphics2.setColor(0xebc505);
			// Up to seven help lines are drawn 18 pixels apart, starting at the scroll offset.
			for (int i = menuIndex; i <= Math.min(helpLines.length - 1,
					menuIndex + 6); ++i)
				graphics2.drawString(helpLines[i], left + 10,
						60 + (i - menuIndex) * 18, 20);

			// Scrollbar thumb length is 120 / (lines - 6), at least 1: sixteen lines give 12
			// pixels on a 120-pixel track.
			int barLength = Math.max(1, 120 / (helpLines.length - 6));
			int barX = getWidth() - left - 6;
			graphics2.drawLine(215, 30, 215, 30 + (helpLines.length - 6) * barLength);
			graphics2.fillRect(215, 30 + menuIndex * barLength, 3, barLength);
			drawButtonBar(graphics2);
		}
	}

	/**
	 * 绘制按钮
	 *
	 * @param g Graphics
	 */
	private void drawButtonBar(Graphics g) {
		// Bottom bar 25 pixels tall; the left label is left out on the help screen, and the right
		// label is always drawn.
		g.setColor(0x5a78e6);
		g.fillRect(0, getHeight() - 25, getWidth(), 25);
		g.setFont(GameUtil.plainFont);
		g.setColor(0x000000);
		g.setColor(0xebc505);
		if (state != STATE_HELP) g.drawString(GameUtil.getString(8), 1, getHeight() - 1, 36);

		g.drawString(GameUtil.getString(10), getWidth() - 1, getHeight() - 1, 40);
	}

	/**
	 * Maps surfaceType to the arrow angle: 1 gives 270 to the right or 90 to the left, 2 gives
	 * 180, 3 gives 90 to the right or 270 to the left, and anything else gives 0.
	 */
	private int getArrowRotation(boolean right) {
		switch (surfaceType) {
			case 1:
				return right ? 270 : 90;
			case 2:
				return 180;
			case 3:
				return right ? 90 : 270;

		}
		return 0;
	}

	/**
	 * Uses the same percent scaling as probeSurface, with y measured from screen row 291.
	 */
	private void drawMinimapDot(Graphics graphics2, int x, int y) {
		graphics2.fillRect(x * 100 / (mapWidthTiles * 16) * mapPixelWidth / 100
				+ 1, 320 - 29 + ((y * 100 / (mapHeightTiles * 16) * mapPixelHeight) / 100), 2, 2);
	}

	private void tick() {
		byte nextPhase;
		long currentTime = System.currentTimeMillis();
		long deltaTime = currentTime - lastFrameTime;
		lastFrameTime = currentTime;
		// Menu states do not advance elapsedTicks, so the countdown and finish delay stop while
		// paused.
		if (state < STATE_PAUSE_MENU) ++elapsedTicks;
		// The toast is cleared after 16 ticks.
		if (toastMessage != null && ++messageTimer > 15) {
			toastMessage = null;
			messageTimer = 0;
		}
		// Drops keep falling in every state except idle and the pause menu.
		if (state > STATE_IDLE && hasTrail && trailParticles != null && state != STATE_PAUSE_MENU)
			for (int i = trailParticles.length - 1; i >= 0; --i)
				trailParticles[i].hit(cameraX, cameraY);

		switch (state) {
			case STATE_COUNTDOWN:
				// Only the player is updated during the countdown; at tick 15 the race starts and
				// every car begins to accelerate.
				player.update(130);
				if (elapsedTicks == 15) {
					state = STATE_RACING;
					for (int n = 0; n < opponentCount; n++)
						opponents[n].startAccel();

					player.startAccel();
				}
				break;
			case STATE_RACING:
				// Caching mode keeps surfaceType current for the turn arrow.
				hintFlags = probeSurfaceAround(player.getX(), player.getY(), true);
				if (isTimeAttack) {
					// Time attack ends as soon as the player passes above y 100.
					if (player.getY() < 100) {
						player.countLap();
						showBonusHint = midlet.isBetterTime(cupIndex, trackSlot, player.getBestLap());
						state = STATE_FINISH;
						elapsedTicks = 0;
						toastMessage = null;
					}
				} else if (hintFlags == 4 && player.getPhase() == 0) {
					// A lap counts when the player is on the finish surface while aiming at
					// checkpoint 0; the race ends when the lap index reaches phase.
					player.countLap();
					toastMessage = GameUtil.getString(23);
					if (player.getLapIndex() >= phase) {
						showBonusHint = midlet.isBetterTime(cupIndex, trackSlot, player.getBestLap());
						state = STATE_FINISH;
						elapsedTicks = 0;
						toastMessage = null;
					}
				}
				// A car on any marked surface for which isSlow() is true moves on to the next
				// checkpoint, wrapping from the last back to 0.
				if (!isTimeAttack && hintFlags > 0 && player.isSlow()) {
					nextPhase = (byte) (player.getPhase() + 1);
					if (nextPhase >= checkpoints.length) nextPhase = 0;
					player.setPhase(nextPhase);
					player.setOffset(checkpoints[nextPhase]);
				}
				player.update(130);
				// A player who has just finished stops accelerating.
				if (state == STATE_FINISH) player.stopAccel();

				for (int i = opponentCount - 1; i >= 0; --i) {
					Car opponent = opponents[i];
					lapCounter = probeSurfaceAround(opponent.getX(), opponent.getY(), false);
					if (lapCounter == 4 && opponent.getPhase() == 0) opponent.countLap();
					if (isTimeAttack) {
						// An opponent above y 100 that is not idle finishes, stops accelerating
						// and raises the finished count.
						if (opponent.getY() < 100 && !opponent.isIdle()) {
							opponent.countLap();
							opponent.stopAccel();
							finishedCount++;
						}
					} else if (lapCounter > 0 && opponent.isSlow()) {
						nextPhase = (byte) (opponent.getPhase() + 1);
						if (nextPhase >= checkpoints.length) nextPhase = 0;
						opponent.setPhase(nextPhase);
						opponent.setOffset(checkpoints[nextPhase]);
					}
					opponent.update(130);
				}
				// At a time-attack finish the placement is the finished count, otherwise
				// computePlacement ranks the cars.
				if (state == STATE_FINISH && isTimeAttack) player.setLane(finishedCount);
				else player.setLane(computePlacement());

				// All opponents are put on hold before the collision pass.
				for (int i = 0; i < opponentCount; i++) opponents[i].setHold(true);

				// The player is checked against opponents with hitboxes shrunk by 6 pixels, and
				// only the first hit is handled; a crash slows that opponent.
				for (int i = opponentCount - 1; i >= 0; i--) {
					Car opponent = opponents[i];
					if (player.checkCollision(opponent.getX(), opponent.getY(), opponent.getWidth() - 6,
							opponent.getHeight() - 6, opponent.getAngle())) {
						if (player.isCrashed()) opponent.slowAfterHit();

						break;
					}
				}
				// Each opponent stops at its first collision with another opponent.
				for (int m = opponentCount - 1; m >= 0; --m)
					for (int n = opponentCount - 1; n >= 0; --n) {
						if (m == n) continue;
						if (opponents[m].checkCollision(opponents[n]
								.getX(), opponents[n].getY(), opponents[n]
								.getWidth() - 6, opponents[n]
								.getHeight() - 6, opponents[n].getAngle())) break;
					}


				player.updateSteering();
				for (int i = opponentCount - 1; i >= 0; --i)
					opponents[i].updateSteering();

				// The stopped message is re-posted on every tick the player is not moving, so it
				// stays up until the car moves.
				if (!player.isMoving()) showMessage(GameUtil.getString(42));
				// The camera centres on the followed car after all cars have moved.
				if (playerSlot == opponentCount) {
					cameraX = player.getX() - (getWidth() >> 1);
					cameraY = player.getY() - (getHeight() >> 1);
				} else {
					cameraX = opponents[playerSlot].getX() - (getWidth() >> 1);
					cameraY = opponents[playerSlot].getY() - (getHeight() >> 1);
				}
				break;
			case STATE_FINISH:
				// The finish screen stays up for 21 ticks (about 2.7 seconds) before the result is
				// reported; the return skips the repaint.
				if (elapsedTicks > 20) {
					midlet.onRaceFinished(cupIndex, trackSlot, allowBoost, player
							.getLane() == 1, opponentId, showBonusHint, player.getBestLap());
					return;
				}
				break;
			default:
				break;
		}

		repaint();
		flushRepaint();
	}

	/**
	 * Starts at 1 and adds one for each opponent on a later lap, further along on the same lap, or
	 * on the same checkpoint with a smaller getLastDelta.
	 */
	private byte computePlacement() {
		byte rank = 1;
		for (int i = 0; i < opponentCount; i++) {
			if (player.getLapIndex() < opponents[i].getLapIndex())
				rank = (byte) (rank + 1);
			else if (player.getLapIndex() == opponents[i].getLapIndex()) {
				// Checkpoint 0 counts as furthest along on a lap, so a player on 0 outranks a
				// higher checkpoint, and an opponent on 0 outranks the player.
				if (player.getPhase() < opponents[i].getPhase()) {
					if (player.getPhase() != 0) rank = (byte) (rank + 1);
				} else if (player.getPhase() == opponents[i].getPhase()) {
					if (player.getLastDelta() > opponents[i].getLastDelta())
						rank = (byte) (rank + 1);
				} else if (opponents[i].getPhase() == 0) rank = (byte) (rank + 1);
			}
		}
		return rank;
	}

	private void findStartOffset() {
		// Start x is 2 + trackLengths entry * 16, e.g. trackId 1 gives 2 + 121*16 = 1938.
		trackOffsetX = 2 + (trackLengths[cupIndex * 3 + trackSlot] * 16);
		if (collisionMap != null) {
			for (int i = 0; i < collisionMap.length; ++i) {
				// The first cell whose low 12 bits equal 15 is the start row.
				if ((collisionMap[i] & 0xfff) == 15) {
					// Converts the minimap row to world pixels: row 40 on a 100-tile map with an
					// 80-pixel minimap gives 40*100*100*16/(80*100) = 800.
					trackOffsetY = (((i / mapPixelWidth) * 100 * mapHeightTiles) * 16) / (mapPixelHeight * 100);
					break;
				}
			}
		} else trackOffsetY = 1750;
	}

	private void drawTiles(Graphics g, DirectGraphics dg, int lostX, int lostY) {
		try {
			// A camera x of 37 gives offsetX -5 and col 2, so tile column 2 begins 5 pixels
			// off-screen.
			int offsetX = 0 - lostX % 16;
			int offsetY = 0 - lostY % 16;
			int col = lostX / 16;
			int row = lostY / 16;
			// One extra tile on every side covers the partial tiles at the edges.
			for (int n = -1; n <= tilesAcross; n++)
				for (int m = -1; m <= tilesDown; m++) {
					int tile = getTile(col + n, row + m);
					// Empty or off-map cells are drawn with tile value 32.
					if (tile == 0) tile = 32;
					// The rotation bits are taken before the decrement, and the image index is the
					// value minus one, masked.
					int tileRotation = tile & ((trackId < 9) ? 192 : 768);
					tile--;
					tileRotation >>= (trackId < 9) ? 6 : 8;
					int lowMask = (trackId < 9) ? GameUtil.lowMask : GameUtil.highMask;
					g.drawImage(tileImages[(tile & lowMask)][tileRotation], offsetX + n * 16, offsetY + m * 16, 20);
				}
		} catch (Exception e) {
		}
	}

	/**
	 * Maps the 2-bit rotation field to the DirectGraphics angle: 1 gives 270, 2 gives 180, 3 gives
	 * 90, and other values give 0.
	 */
	private final int getTileRotation(int rotation) {
		switch (rotation) {
			case 1:
				return 270;
			case 2:
				return 180;
			case 3:
				return 90;
			default:
				return 0;
		}
	}


}
