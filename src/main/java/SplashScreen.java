/*
 * Runs a game's opening sequence: a logo screen, a prompt asking whether to play music, and then a
 * scripted logo animation, all drawn by paint() on a shared GameScreen. runSequence() drives
 * everything from its own loop, changing the static state and repainting, while handleChoice()
 * ends the prompt when a key arrives. The script table holds one row per animation frame, and
 * frameIndex selects the row that drawAnimation() draws. When the sequence ends, or an exception
 * stops it, control passes to the game's main menu and the splash images and the music player are
 * released.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SplashScreen
{
  public int screenWidth;
  public int screenHeight;
  public GameMidlet midlet;
  public GameScreen game;
  /**
   * Set only in the finally block of runSequence(), so it becomes true however the sequence ends.
   */
  public static boolean finished = false;
  /**
   * Static like the flags below it, so these values are shared by every instance and survive after
   * one instance is done.
   */
  public static boolean animating = true;
  public static boolean firstRun = true;
  public static boolean awaitingChoice = false;
  public Image titleImage = null;//标题图片
  public Image soundAskImage = null;
  public String resourcePath = "/g";//图片资源所在包的路径
  private static boolean active = true;
  public Image logoImage = null;//定义资源包中logo图片
  public Image heartImage = null;//定义资源包中爱心图片heart
  public Image redHeartImage = null;//定义资源包中红心图片r_heart
  public Image bottomImage = null;//定义资源包中bottom图片bottom
  public boolean imagesLoaded;
  public int yesCode;
  public int noCode;
  private static final int[][] frameTable = { { 0, 295, 48, 25 }, { 192, 295, 48, 25 } };
  public static boolean musicOn = false;
  public long lastFrameTime = 0L;
  /**
   * The minimum gap runSequence() keeps between frames, and the delay used by most script rows.
   */
  public static int frameDelay = 40;
  /**
   * The current row of script; both runSequence() and drawAnimation() read it.
   */
  public static int frameIndex = 0;
  public Image logoPartOneImage = null;
  public Image logoPartTwoImage = null;
  
  public Player musicPlayer;
  public Image backgroundImage = null;//动画背景图片
  public Image[] logoFrames;//logo动画的图片集合
 

  /**
   * Centre x of the three animation columns on screens narrower than 240 pixels; slotXWide is used
   * from 240 up.
   */
  public int[] slotX = { 35, 88, 140 };
  public int[] slotXWide = { 48, 119, 191 };
  public int[] stepOffsets = { 16, 14, 5, 1, -3, -2, 2 };
  public int[] bounceOffsets = { 16, 12, 2, -8, -12 };
  public int[] typeIds = { 18, 15, -2, 0 };
  public int baseY = 72;
  /**
   * Each row holds three (kind, value) pairs, one per column, read at indices 0–5, and a delay in
   * ms at index 6. Kind -1 draws nothing, and kind 5 means the value is one of typeIds. Any other
   * kind is an index into logoFrames, and its value is a y offset. Row 0 is {2,2,0,2,1,2,500}, so
   * the narrow columns draw logoFrames[2], [0] and [1] at x 35, 88 and 140, y 136, and the frame
   * is held for 500 ms.
   */
  public int[][] script = { { 2, stepOffsets[6], 0, stepOffsets[6], 1, stepOffsets[6], 500 }, { 2, stepOffsets[2], 0, stepOffsets[2], 1, stepOffsets[2], frameDelay }, { 2, stepOffsets[1], 0, stepOffsets[1], 1, stepOffsets[1], frameDelay }, { 2, stepOffsets[0], 0, stepOffsets[0], 1, stepOffsets[0], frameDelay, 2 }, { -1, typeIds[0], -1, typeIds[0], -1, typeIds[0], frameDelay }, { -1, typeIds[0], 5, typeIds[0], -1, typeIds[0], frameDelay }, { -1, typeIds[0], 5, typeIds[1], -1, typeIds[0], frameDelay }, { -1, typeIds[0], 5, typeIds[2], -1, typeIds[0], frameDelay }, { -1, typeIds[0], 5, typeIds[3], -1, typeIds[0], frameDelay }, { -1, typeIds[0], 5, typeIds[0], -1, typeIds[0], frameDelay }, { -1, typeIds[0], 5, typeIds[1], 5, typeIds[0], frameDelay, 1 }, { -1, typeIds[0], 5, typeIds[2], 5, typeIds[1], frameDelay }, { 5, typeIds[0], 5, typeIds[3], 5, typeIds[2], frameDelay }, { 5, typeIds[1], 5, typeIds[0], 5, typeIds[3], frameDelay }, { 5, typeIds[2], 5, typeIds[1], 5, typeIds[0], frameDelay }, { 5, typeIds[3], 5, typeIds[2], 5, typeIds[1], frameDelay }, { 5, typeIds[0], 5, typeIds[3], 5, typeIds[2], frameDelay }, { 5, typeIds[1], 5, typeIds[0], 5, typeIds[3], frameDelay }, { 5, typeIds[2], 2, stepOffsets[0], 5, typeIds[0], frameDelay }, { 5, typeIds[3], 2, stepOffsets[1], 5, typeIds[1], frameDelay }, { 5, typeIds[0], 2, stepOffsets[2], 5, typeIds[2], frameDelay }, { 5, typeIds[1], 2, stepOffsets[3], 5, typeIds[3], frameDelay }, { 5, typeIds[2], 2, stepOffsets[4], 5, typeIds[0], frameDelay }, { 5, typeIds[3], 2, stepOffsets[5], 5, typeIds[1], frameDelay }, { 3, stepOffsets[0], 2, stepOffsets[6], 5, typeIds[2], frameDelay }, { 3, stepOffsets[1], 2, stepOffsets[6], 5, typeIds[3], frameDelay }, { 3, stepOffsets[2], 2, stepOffsets[6], 5, typeIds[0], frameDelay }, { 3, stepOffsets[3], 2, stepOffsets[6], 5, typeIds[1], frameDelay }, { 3, stepOffsets[4], 2, stepOffsets[6], 5, typeIds[2], frameDelay }, { 3, stepOffsets[5], 2, stepOffsets[6], 5, typeIds[3], frameDelay }, { 4, stepOffsets[0], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay }, { 4, stepOffsets[1], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay }, { 4, stepOffsets[2], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay }, { 4, stepOffsets[6], 2, stepOffsets[6], 3, stepOffsets[6], 1000 } };

  /**
   * The state is static, so this changes the screen for every instance. 0 is the logo, 1 is the
   * music prompt and 2 is the animation.
   */
  public void setState(int newState) { //设置页面状态
    if (state != newState) state = newState; 
  }
  
  /**
   * Only images that are still null are loaded. One IOException drops all four images, and paint()
   * then skips straight to the prompt.
   */
  public void loadImages() //加载欢迎页相关图片
  {
	  imagesLoaded = true;
	  try {
		  if(logoImage == null){
			  logoImage = Image.createImage(this.resourcePath + "/logo.png");//加载资源包中logo图片
		  }
		  if(heartImage == null){
			  heartImage = Image.createImage(this.resourcePath + "/h_xin.png");//加载资源包中h_xin爱心图片
		  }
		  if(redHeartImage == null){
			  redHeartImage = Image.createImage(this.resourcePath + "/r_xin.png");//加载资源包中r_xin红心图片
		  }
		  if(bottomImage == null){
			  bottomImage = Image.createImage(this.resourcePath + "/b.png");//加载资源包中b图片
		  }                           
	  }catch(IOException ex){
		  logoImage = null;
		  heartImage = null;
		  redHeartImage = null;
		  bottomImage = null;
		  System.out.println("asd" + ex);
	      this.imagesLoaded = false;
	  }
  }
  
  /**
   * The image is cached after its first load. Returning false makes paint() fall back to drawn
   * text.
   */
  private boolean loadSoundAskImage() {
	    try {
	    	if (this.soundAskImage == null) {
	    		this.soundAskImage = Image.createImage(this.resourcePath + "/soundAsk.png");
	      }

	    	return true;
	    } catch (IOException e) {
	    	this.soundAskImage = null;
	    }return false;
	  }
  
  public SplashScreen(GameMidlet midlet, int screenWidth, int screenHeight, GameScreen game)
  {
    this.midlet = midlet;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.game = game;

    // If the resource is missing, the exception is swallowed and musicPlayer stays null.
    loadMusic();

    setState(0);
  }

  public void setChoiceCodes(int yesCode, int noCode) { this.yesCode = yesCode; this.noCode = noCode; }

  /**
   * Does nothing unless runSequence() is waiting in its prompt loop. Keys other than the two codes
   * set by setChoiceCodes() are ignored.
   */
  public void handleChoice(int keyCode)
  {
    if (awaitingChoice) {
      if (keyCode == this.yesCode) {
        musicOn = true;
        animating = true;
        awaitingChoice = false;
        this.midlet.setSoundOn(true);
      }
      else if (keyCode == this.noCode) {
        musicOn = false;
        animating = true;
        awaitingChoice = false;
        this.midlet.setSoundOn(false);
      }
      // Either answer moves to the animation and frees the logo and prompt images, which are not
      // needed after this point.
      if ((keyCode == this.yesCode) || (keyCode == this.noCode)) {
    	setState(2);
		logoImage = null;//定义资源包中logo图片
		heartImage = null;//定义资源包中爱心图片heart
		redHeartImage = null;//定义资源包中红心图片r_heart
		bottomImage = null;
      	this.soundAskImage = null;
      }
    }
  }

  private static int state = -1;
  private static byte logoSpacing = 5;

  /**
   * Clears to black, then draws by state. In state 2, paint() draws nothing more when the
   * animation images fail to load, and it also stops the animation.
   */
  public void paint(Graphics g) {
	  g.setColor(0);
	  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      switch (state) {
      case 0:
		case 1:
			if (imagesLoaded) {//绘制logo图相关内容
				int hl = 5;//绘制的logo与爱心之间距
				int hh = bottomImage.getHeight();
				int cy = 0;
				g.drawImage(logoImage, (screenWidth / 2) - (logoImage.getWidth() / 2), (screenHeight / 2) - (logoImage.getHeight()) - hl, Graphics.LEFT | Graphics.TOP);//绘制logo
				int heartX = (screenWidth / 2) - (logoImage.getWidth() / 2) - hl;
				// The bottom image drops by its own height only when the screen height is between
				// 129 and 176. At 176 it drops, and at 128 or 208 it sits at mid-height.
				cy = screenHeight > 128 ? (screenHeight > 176 ? 0 : hh) : 0 ;
				g.drawImage(bottomImage, (screenWidth / 2) - (bottomImage.getWidth() / 2), (screenHeight / 2) + cy , Graphics.LEFT | Graphics.TOP);//绘制底部图片
			}else{
	    	    // With no logo images there is nothing to show in state 0, so the screen goes
	    	    // straight to the prompt.
	    	    setState(1);//如果没有加载logo图则直接进入
			}
			if(!active){
				setState(2);
				logoImage = null;//定义资源包中logo图片
				heartImage = null;//定义资源包中爱心图片heart
				redHeartImage = null;//定义资源包中红心图片r_heart
				bottomImage = null;
			}else{
				if (state == 1) {
					boolean bool = loadSoundAskImage();
					if (bool) {
						// Anchor 36 is BOTTOM|LEFT, so the image sits along the bottom edge. The
						// fallback text uses 33 (BOTTOM|HCENTER) and 40 (BOTTOM|RIGHT) so that the
						// yes and no labels match the left and right soft keys.
						g.drawImage(this.soundAskImage, 0, this.screenHeight, 36);
					}
					else {
		        		g.setColor(255, 255, 255);
						g.drawString("是否开启音乐", this.screenWidth / 2, this.screenHeight - 25, 33);
						g.drawString("是", 1, this.screenHeight - 1, 36);
						g.drawString("否", this.screenWidth - 1, this.screenHeight - 1, 40);
					}
				}
			}
			return;
		case 2:
	    if (!loadBackgroundImages()) {
	            animating = false;
	            return;
	    }

	    if (animating) {
	            drawAnimation(g);
	    }
	    return;
		}
  }
  public synchronized void onStop()
  {
  }

  /**
   * Meant to run on its own thread, because it sleeps between repaints while key events reach
   * handleChoice().
   */
  public void runSequence()
  {
    try
    {
      // The logo stays on screen for 2 s before the prompt. firstRun is cleared, so a later call
      // skips this pause.
      if (firstRun) {
        this.game.repaint();//重绘
        this.game.serviceRepaints();
        Thread.sleep(2000L);//延长logo页显示的时间，默认2000ms
        setState(1);//延期显示，让用户有时间看到界面内容，所以设置状态为1
        firstRun = false;
        awaitingChoice = true;
      }

      // Polls every 200 ms until handleChoice() clears the flag.
      while (awaitingChoice) {
        this.game.repaint();
        this.game.serviceRepaints();
        Thread.sleep(200L);
      }

      while (animating) {
        // Music starts, or the player is closed, only on the first frame, after the user has
        // chosen.
        if (frameIndex == 0) toggleMusic();

        this.game.repaint();
        this.game.serviceRepaints();
        // The repaint comes before the increment, so drawAnimation() draws the row whose delay is
        // being waited out.
        Thread.sleep(script[frameIndex][6]);
        frameIndex += 1;

        // The first pass only records the time. Later passes sleep the rest of frameDelay if less
        // than 40 ms has passed since the last timestamp.
        if (lastFrameTime == 0L) {
          lastFrameTime = System.currentTimeMillis();
        } else {
          long l = System.currentTimeMillis() - lastFrameTime;
          if (l < frameDelay) Thread.sleep(frameDelay - l);
          lastFrameTime = System.currentTimeMillis();
        }

        // After the last row (row 33 of 34), the loop ends and the finally block hands off to the
        // menu.
        if (frameIndex >= script.length) animating = false;
      }
    }
    catch (Exception e)
    {
    }
    finally {
      // These steps run even after an exception or an interrupt, so the game always leaves the
      // splash screen.
      onStop();
      this.game.setState(this.game.STATE_MAIN_MENU); 
      this.midlet.restoreSavedGame(); 
      release(); 
      finished = true; 
    }
  }

  /**
   * Loads the images lazily. Any exception returns false, and images loaded before the failure are
   * kept.
   */
  public boolean loadBackgroundImages() {
	  try
	  {
		  if (this.backgroundImage == null) {
			  this.backgroundImage = Image.createImage(this.resourcePath + "/bg.png");
		  }
		  if (this.logoFrames == null) {
			  this.logoFrames = new Image[6];
			  for (int i = 0; i < 6; i++) {
				  this.logoFrames[i] = Image.createImage(this.resourcePath + "/logo" + i + ".png");
			  }
		  }
	      if (this.logoPartOneImage == null) {
	    	  this.logoPartOneImage = Image.createImage(this.resourcePath + "/logo51.png");
	      }
	      if (this.logoPartTwoImage == null) {
	    	  this.logoPartTwoImage = Image.createImage(this.resourcePath + "/logo52.png");
	      }
	   
	      return true;
	  }
	  catch (Exception e) {
		  return false; } 
	}

  public void loadMusic() {
    try {
    	InputStream inpStr = getClass().getResourceAsStream(resourcePath + "/sound1.mid"); 
    	this.musicPlayer = Manager.createPlayer(inpStr, "audio/midi");
    	this.musicPlayer.realize();
    	// A loop count of 1 plays the tune once.
    	this.musicPlayer.setLoopCount(1);
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Starts the player if music is on; otherwise it closes and drops it. Any exception is
   * swallowed.
   */
  public void toggleMusic() {
	  try {
		  if (musicOn) {
			  if (this.musicPlayer != null)
				  this.musicPlayer.start(); 
		  }
		  else {
			  this.musicPlayer.close();
			  this.musicPlayer = null;
		  } 
		  return; 
		  }
	  catch (Exception e) { 
	  } 
  }
  
  /**
   * Drops the animation images and releases the player. runSequence() calls this once the sequence
   * is over.
   */
  public void release() {
	    this.titleImage = null;
	    this.soundAskImage = null;//弹出提示画面图片
	    this.backgroundImage = null;
	    this.logoPartOneImage = null;
	    this.logoPartTwoImage = null;
	    for (byte b = 0; this.logoFrames != null && b < this.logoFrames.length; b++) {
	      this.logoFrames[b] = null;
	    }
	    if (this.musicPlayer != null) {
	      this.musicPlayer.deallocate();
	      this.musicPlayer.close();
	    }
	    this.musicPlayer = null;
	  }
  
  /**
   * Fills the screen white and draws the background. Then, for each column, it reads that column's
   * pair from the current script row.
   */
  public void drawAnimation(Graphics g) {
	  g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());//设置绘图区域的矩形  
	  g.setColor(16777215);// 设置画笔颜色为白色  
	  g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());//填充矩形  
	  g.drawImage(this.backgroundImage, 0, 0, 0);//绘制首页背景  
	  for (int i = 0; i < 3; i++)
		  if (script[frameIndex][(i * 2)] != -1)
		  {
			  int j = this.screenWidth < 240 ? this.slotX[i] : this.slotXWide[i];
			  // Kinds 3 and 4 place the frame in the first or third column. In the row {4,16,...},
			  // column 0 draws logoFrames[4] at the third column's x (140 on narrow screens), y
			  // 150.
			  if (script[frameIndex][(i * 2)] == 3)
				  j = this.screenWidth < 240 ? this.slotX[0] : this.slotXWide[0];
			  else if (script[frameIndex][(i * 2)] == 4) {
				  j = this.screenWidth < 240 ? this.slotX[2] : this.slotXWide[2];
			  }
			  // For kind 5, 18 draws the first logo part, 15 draws logoFrames[5], and -2 draws the
			  // second part. The value 0 draws nothing, which makes the column blink empty.
			  if (script[frameIndex][(i * 2)] == 5) {
				  int[] columnNudge = { 0, -1, -1 };

				  if (script[frameIndex][(i * 2 + 1)] == typeIds[0]) {
					  g.drawImage(logoPartOneImage, j + columnNudge[i], 107, Graphics.HCENTER | Graphics.TOP);
				  }
				  else if (script[frameIndex][(i * 2 + 1)] == typeIds[1]) {
					  g.drawImage(logoFrames[script[frameIndex][(i * 2)]], j, 134, Graphics.HCENTER | Graphics.VCENTER);
				  }
				  else if (script[frameIndex][(i * 2 + 1)] == typeIds[2]) {
					  g.drawImage(logoPartTwoImage, j + columnNudge[i], 106, Graphics.HCENTER | Graphics.TOP);
				  }
			  }
			  else {
				  // The y is value + 134, so a step offset of 16 draws at 150 and -3 at 131,
				  // giving the bounce.
				  g.drawImage(logoFrames[script[frameIndex][(i * 2)]], 
						  j, script[frameIndex][(i * 2 + 1)] + 100 + 34, 
						  Graphics.HCENTER | Graphics.VCENTER);
			  }
		  }
	}
  
  public Image lastImage;//退出提示图片
  public boolean paused = false;
  
  /**
   * Must run before drawExitPrompt(), which draws lastImage.
   */
  public void loadLastImage() {
	  try {
		lastImage = Image.createImage(resourcePath + "/last.png");//加载退出提示图片
	} catch (IOException e) {
		e.printStackTrace();
	}
  }
  
  public static String portalUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://wap.example/wap/s.do?j=3channel";
  
  /**
   * Draws the exit screen with lastImage centred on black and confirm and exit labels at the
   * bottom corners.
   */
  public void drawExitPrompt(Graphics graphics)
  {
	graphics.setColor(0x00000000);
	graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(lastImage, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER|Graphics.VCENTER);
	graphics.setColor(0x00ffFFFF);
	graphics.drawString("确认", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
	graphics.drawString("退出", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
  }
}
