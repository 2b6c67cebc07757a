/*
 * Runs one level of play. It loads the sprites and the level, keeps a level panel and two optional
 * extra panels in step with it, paints the map, the buttons, the win, loss and title-scroll
 * overlays and a pause menu, and turns key presses into state changes. Each frame, update() moves
 * state forward and paint() draws it; handleKeyRelease and handleKeyDown take input. All of them
 * read and write shared static flags (menuOpen, scrollX, levelNumber, pendingReward) and statics
 * on Config. loadLevel sets the screen up on first entry, startLevel and resetLevel replay a
 * level, and nextLevel moves on after a win.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Graphics;

public class LevelScreen {
   /**
    * Created once, by loadLevel, and re-initialised by createPanels. Its won, lost and paused
    * flags decide which branch update() and paint() take, in that order of priority.
    */
   public Config levelPanel;
   /**
    * Built fresh by createPanels only while extraPanelsShown is set, and nulled otherwise. They
    * are ticked and painted only when extraPanelsEnabled is set, Config.hideExtras is clear and
    * both panels are non-null.
    */
   public Config extraPanelA;
   public Config extraPanelB;
   public Level level;
   /**
    * Kept between 5133 and 5182 by the clamps in nextLevel and advanceWave. The footer shows it as
    * levelNumber - 5133 + 1, so 5133 shows as 1 and 5182 as 50.
    */
   public static int levelNumber;

   /**
    * The static sprite arrays are shared by every instance. loadResources fills only the ones
    * still null, so they load at most once.
    */
   public static Sprite[] bannerImages;

   public static Sprite[] towerImages;
   public static Sprite[] bloonImages;
   public static Sprite[] dartImages;
   public static Sprite[] popImages;
   public static Sprite[] effectImages;
   public static Sprite[] buttonImages;
   /**
    * In paint, indices 0 to 7 of countdownImages are the frames stepped through after a win, and
    * index 8 is the banner that slides in from the right.
    */
   public Sprite[] countdownImages;
   public Sprite[] titleImages;
   public Sprite[] timerImages;

   /**
    * Scratch string that paint() overwrites. update() also reads it: the paused title scroll does
    * not start until paint has stored a string here at least once.
    */
   String textBuffer;

   /**
    * Frame index from 0 to 7. It advances once every blinkInterval ms after the win banner has
    * stopped at the centre.
    */
   int countdownStep = 0;

   /**
    * 0 means the win frame animation has not started its clock yet.
    */
   long animStartTime = 0L;

   /**
    * Start of the current red-blink cycle over the status icon. loadResources and paint() restart
    * it.
    */
   long blinkStartTime = 0L;

   /**
    * In milliseconds. The red fill shows while fewer than 2x (200 ms) have passed, and the cycle
    * restarts once more than 4x (400 ms) have passed.
    */
   public static byte blinkInterval = 100;
   
   /**
    * Shared x position for the win banner slide and for the paused title scroll. It starts at the
    * right edge (designWidth) and each step subtracts 20.
    */
   public static int scrollX = GameScreen.designWidth;
   
   /**
    * Counts the updates for which the title has been held at the centre; at 13 the hold ends and
    * the title keeps scrolling left.
    */
   public int scrollCount = 0; 
   
   public GameScreen gameCanvas;

   /**
    * Added together with MapObject's origin and offsets, plus 20 and 26, to get every panel
    * position.
    */
   private static int offsetX = -3;
   private static int offsetY = -7;

   public static boolean extraPanelsEnabled = false;
   public static boolean extraPanelsShown = false;
   public static boolean nextLevelPending = false;
   /**
    * Shown in the footer. When the player leaves through the quit prompt, a non-zero value opens
    * the result dialog, and then becomes MainScreen.selectedLevel.
    */
   public static int pendingReward = 0;

   private LevelData titleBuffer;
   private LevelData timerBuffer;
   private LoadingView titleMenu;
   private LoadingView timerMenu;

   private int spareCounter = 0;
  
   /**
    * While set, update() returns at once, and paint() draws the pause menu, or a dialog when
    * quitPrompted or resultShown is set.
    */
   public static boolean menuOpen = false;
   private boolean resultShown = false;
   private boolean quitPrompted = false;
   /**
    * Once set, update() does nothing and paint() stops after the panels and status icon. A release
    * of key 8 or 21 clears it and opens the result dialog.
    */
   public boolean gameFinished = false;
   public boolean finalScreenShown = false;
   /**
    * x offset of the final-screen box. While gameFinished is set, each paint lowers it by 20 until
    * it reaches 0, so the box slides in from the right.
    */
   private int slideOffset = GameScreen.designWidth;


   /**
    * Indexed 0 to 5: paint uses 0 and 1 for the in-play buttons and 4 and 5 for the menu buttons.
    * The active arrays refer to the same array objects as buttonXs and buttonYs; they are not
    * copies.
    */
   public static int[] buttonXs = new int[]{36, 558, 36, 558, 558, 558};
   public static int[] buttonYs = new int[]{144, 144, 311, 311, 100, 200};
   public static int[] alternateXs = new int[]{36, 558, 36, 558, 36, 558};
   public static int[] alternateYs = new int[]{76, 76, 311, 311, 199, 199};
   public static int[] activeButtonXs = buttonXs;
   public static int[] activeButtonYs = buttonYs;
   
   /**
    * The pause menu slides from -221 toward menuTargetX (26). Menu keys are ignored until it
    * arrives.
    */
   int menuX = -221;
   int spareOffset = 0;
   int menuTargetX = 26;


   /**
    * gameCanvas must be assigned before loadLevel, which reads it through gameCanvas.menuScreen
    * and when building the panel.
    */
   public LevelScreen(GameScreen gameCanvas, int number) {
      this.gameCanvas = gameCanvas;
      this.loadLevel(number);
   }

   /**
    * Each block loads only when its target is still null, so repeated calls reload nothing. After
    * all loads the blink timer restarts and ResourceManager.resetArchive is called.
    */
   public void loadResources(){   
	   if (this.countdownImages == null) {
		   this.countdownImages = ResourceManager.loadSprites(5125);
	   }
	   
	   if (this.titleImages == null) {
		   this.titleImages = ResourceManager.loadSprites(5124);
		   this.titleBuffer = ResourceManager.lookupEntry(5120);
		   // The title and timer views are built around their data entries, with the matching
		   // sprites attached before the view receives the data.
		   this.titleBuffer.setSprites(this.titleImages);
		   this.titleMenu = new LoadingView();
		   this.titleMenu.setData(this.titleBuffer);
		   this.resetAnimation();
	   }

	   if (this.timerImages == null) {
		   this.timerImages = ResourceManager.loadSprites(7173);
		   this.timerBuffer = ResourceManager.lookupEntry(7168);
		   this.timerBuffer.setSprites(this.timerImages);
		   this.timerMenu = new LoadingView();
		   this.timerMenu.setData(this.timerBuffer);
		   // The timer view starts in mode 0. While the level is lost, update() moves it to mode 1
		   // and then back to 0 when the level resets.
		   this.timerMenu.setMode(0);
		   this.resetAnimation();
	   }
	
	   if (bannerImages == null) {
		   bannerImages = ResourceManager.loadSprites(2051);
	   }
	
	   if (dartImages == null) {
		   dartImages = ResourceManager.loadSprites(5121);
	   }

	   if (towerImages == null) {
		   towerImages = ResourceManager.loadSprites(5123);
	   }

	   if (bloonImages == null) {
		   bloonImages = ResourceManager.loadSprites(5126);
	   }

	   if (popImages == null) {
		   popImages = ResourceManager.loadSprites(5122);
	   }

	   if (buttonImages == null) {
		   buttonImages = ResourceManager.loadSprites(3072);
	   }
	
	   this.blinkStartTime = System.currentTimeMillis();
	   ResourceManager.resetArchive();
   }
   
   /**
    * Puts the title view back to mode 0, if it exists, and rewinds the win frame animation: step 0
    * with no start time.
    */
   public void resetAnimation(){
	   if (this.titleMenu != null) {
		   this.titleMenu.setMode(0);
	   }
	   this.countdownStep = 0;
	   this.animStartTime = 0L;
   }
   
   /**
    * Stores the number and loads the level before its resources. The panel is built only on the
    * first call. Level 5133 opens a dialog with text 46 + Config.countdown and sets Config.menuOpen, which
    * hides map objects in paint.
    */
   public void loadLevel(int number){
	   // The level is loaded before loadResources, and the panel is created only afterwards,
	   // because the panel position uses MapObject statics.
	   levelNumber = number;
	   GameScreen.stopSound();
	   this.level = LevelLoader.loadLevel(levelNumber);
	   this.loadResources();
	   if (this.levelPanel == null) {
		   // Example: with MapObject origin and offsets all 0, the panel sits at x = 20 - 3 = 17
		   // and y = 26 - 7 = 19.
		   this.levelPanel = new Config(this.gameCanvas, MapObject.originX + 20 + MapObject.offsetX + offsetX, MapObject.originY + 26 + MapObject.offsetY + offsetY);
		   this.levelPanel.setActive(true);
	   }

	   if (levelNumber == 5133) {
		   this.gameCanvas.menuScreen.resetSlide();
		   this.gameCanvas.menuScreen.messageBox.show(46 + Config.countdown, GameScreen.designWidth - (this.gameCanvas.menuScreen.panelBorder << 1), this.gameCanvas.menuScreen.messageSpeed);
		   ++Config.countdown;
		   Config.menuOpen = true;
	   } else {
		   // Every other level starts paused, so its title scrolls across before play begins.
		   this.levelPanel.setPaused(true);
	   }
   }

   /**
    * Re-initialises and repositions the existing level panel. resetLevel and nextLevel both clear
    * extraPanelsShown before calling this, so on those paths the extra panels always end up null.
    */
   public void createPanels() {
	   if (this.levelPanel != null) {
		   this.levelPanel.init();
		   this.levelPanel.setBoardPos(MapObject.originX + 20 + MapObject.offsetX + offsetX, MapObject.originY + 26 + MapObject.offsetY + offsetY);
		   this.levelPanel.setActive(true);
		   if (extraPanelsShown) {
			   this.extraPanelA = new Config(this.gameCanvas, MapObject.originX + 20 + MapObject.offsetX + offsetX, MapObject.originY + 26 + MapObject.offsetY + offsetY);
			   this.extraPanelB = new Config(this.gameCanvas, MapObject.originX + 20 + MapObject.offsetX + offsetX, MapObject.originY + 26 + MapObject.offsetY + offsetY);
			   this.extraPanelA.init();
			   this.extraPanelA.setBoardPos(MapObject.originX + 20 + MapObject.offsetX + offsetX, MapObject.originY + 26 + MapObject.offsetY + offsetY);
			   this.extraPanelB.init();
			   this.extraPanelB.setBoardPos(MapObject.originX + 20 + MapObject.offsetX + offsetX, MapObject.originY + 26 + MapObject.offsetY + offsetY);
		   } else {
			   this.extraPanelA = null;
			   this.extraPanelB = null;
		   }
	   }
   }
   
   /**
    * The old level reference is dropped and System.gc requested before the replacement is loaded
    * under the same levelNumber. The panel counters, won, lost and paused flags and both scroll
    * values are cleared only when the panel exists.
    */
   public void resetLevel(){
	   this.finalScreenShown = false;
	   GameScreen.stopSound();
	   Config.flashing = false;
	   extraPanelsShown = false;
	   nextLevelPending = false;
	   this.level = null;
	   System.gc();
	   this.level = LevelLoader.loadLevel(levelNumber);
	   if (this.levelPanel != null) {
		   Config.bonusReady = false;
		   this.levelPanel.setShots(0);
		   this.levelPanel.setHits(0);
		   this.levelPanel.setWon(false);
		   this.levelPanel.setLost(false);
		   this.levelPanel.setPaused(false);
		   scrollX = GameScreen.designWidth;
		   scrollCount = 0;
	   } 
	   // Runs after the counters are cleared, so the panels are re-initialised for the fresh
	   // level.
	   this.createPanels();
	   menuOpen = false;
	   resultShown = false;
	   quitPrompted = false;
	   this.resetAnimation();
   }
   
   /**
    * levelNumber must be set before resetLevel, which reloads by that number. The tail repeats
    * loadLevel's choice between the opening dialog and a paused title.
    */
   public void startLevel(int number){
	   this.slideOffset = GameScreen.designWidth;
	   levelNumber = number;
	   this.resetLevel();
	   if (levelNumber == 5133) {
		   this.gameCanvas.menuScreen.resetSlide();
		   this.gameCanvas.menuScreen.messageBox.show(46 + Config.countdown, GameScreen.designWidth - (this.gameCanvas.menuScreen.panelBorder << 1), this.gameCanvas.menuScreen.messageSpeed);
		   ++Config.countdown;
		   Config.menuOpen = true;
	   } else {
		   this.levelPanel.setPaused(true);
	   }
   }
   
   /**
    * Does nothing beyond stopping sound while the final screen is up. Unlike resetLevel, it leaves
    * the lost flag and Config.bonusReady unchanged.
    */
   public void nextLevel(){
	   GameScreen.stopSound();
	   if (this.gameFinished) {
		   return;
	   }

	   Config.flashing = false;
	   extraPanelsShown = false;
	   nextLevelPending = false;
	   this.resetAnimation();
	   ++levelNumber;
	   // Example: from 5182 the increment gives 5183, which is clamped back to 5182 with
	   // selectionCount at 50, so the last level loads again.
	   if (levelNumber > 5182) {     
		   levelNumber = 5182;
		   LevelGridMenu.selectionCount = 50;
	   } 

	   this.level = LevelLoader.loadLevel(levelNumber);
	   if (this.levelPanel != null) {
		   this.levelPanel.setShots(0);
		   this.levelPanel.setHits(0);
		   this.levelPanel.setWon(false);
		   this.levelPanel.setPaused(false);
		   scrollX = GameScreen.designWidth;
		   scrollCount = 0;
	   } 

	   // Ends paused, whatever was set just above, so the new level's title scrolls in first.
	   this.levelPanel.setPaused(true);
	   this.createPanels();      
   }
   
   /**
    * Does not move levelNumber forward itself; it updates the grid count, advances the grid cursor
    * and rewinds the scroll and win animation. In demo mode on 5135 it does nothing.
    */
   public void advanceWave(){
	   if (BloonsMIDlet.demoMode && levelNumber == 5135) {
		   return;
	   }
	   
       // Adds one only when the current level is the last one counted. Example: levelNumber 5135
       // with selectionCount 3 gives 5136 - 5133 = 3, which matches, so the count becomes 4.
       if (levelNumber + 1 - 5133 == LevelGridMenu.selectionCount) {
          ++LevelGridMenu.selectionCount;
       }

       if (levelNumber + 1 > 5182) {
          levelNumber = 5182;
          LevelGridMenu.selectionCount = 50;
       } 

       this.gameCanvas.menuScreen.levelGrid.advanceCursor();
       scrollX = GameScreen.designWidth;
       this.countdownStep = 0;
       this.animStartTime = 0L;
   }
   
   /**
    * Drawing order: background, shake offset, final screen, map objects, buttons, panels, status
    * icon, then the menu or the state overlays and footer.
    */
   void paint(Graphics graphics) {

	   MainScreen.paintBackground(graphics, MainScreen.backBuffer);
	   // Graphics.translate adds to the current origin. The sign alternates with the counter and
	   // the size is flashMax - flashCounter: with flashMax 6, counter 2 moves down 4 and counter
	   // 3 moves up 3.
	   if (Config.flashing) {
		   if (Config.flashCounter % 2 == 0) {
			   graphics.translate(0, Config.flashMax - Config.flashCounter);
		   } else {
			   graphics.translate(0, -1 * (Config.flashMax - Config.flashCounter));
		   }
	   } else {
		   graphics.translate(0, 0);
	   }

	   // Drawn before the map, so map objects and panels paint on top of it.
	   if (levelNumber == 5182 && this.finalScreenShown) {
		   drawFinalScreen(graphics);
	   }

	   // A getScrollY() of exactly 100 hides the map objects and buttons, and also the panels
	   // below.
	   if (this.level != null && this.level.getScrollY() != 100) {
		   if (!Config.menuOpen) {
			   IntHashTable entries = this.level.getEntries();
			   // The hash table entries are copied into an array before drawing.
			   MapObject[] objects = new MapObject[entries.size()];
			   entries.toArray(objects);

			   for(int i = 0; i < objects.length; ++i){
				   objects[i].draw(graphics);
			   }
		   }

		   if (menuOpen || Config.menuOpen) {
			   // The menu buttons wait until the message box is ready while Config.menuOpen is
			   // set. Sprites 12 and 13 are the pressed forms of 4 and 5, picked by pointerAction
			   // 2 and 3.
			   if (!Config.menuOpen || MessageBox.ready) {
				   if (GameScreen.pointerAction == 2) {
					   buttonImages[12].draw(graphics, activeButtonXs[4], activeButtonYs[4], 0);
				   } else {
					   buttonImages[4].draw(graphics, activeButtonXs[4], activeButtonYs[4], 0);
				   }

				   if (GameScreen.pointerAction == 3) {
					   buttonImages[13].draw(graphics, activeButtonXs[5], activeButtonYs[5], 0);
				   } else {
					   buttonImages[5].draw(graphics, activeButtonXs[5], activeButtonYs[5], 0);
				   }
			   }
		   } else if (!Config.keyFlag && !Config.dialogOpen && !Config.paused) {
			   if (GameScreen.pointerAction == 0) {
				   buttonImages[10].draw(graphics, activeButtonXs[0], activeButtonYs[0], 0);
			   } else {
				   buttonImages[2].draw(graphics, activeButtonXs[0], activeButtonYs[0], 0);
			   }

			   if (GameScreen.pointerAction == 1) {
				   buttonImages[11].draw(graphics, activeButtonXs[1], activeButtonYs[1], 0);
			   } else {
				   buttonImages[3].draw(graphics, activeButtonXs[1], activeButtonYs[1], 0);
			   }
		   }
	   }

	   if (this.levelPanel != null) {
		   if (this.level.getScrollY() != 100) {
			   this.levelPanel.paint(graphics);
		   }

		   if (extraPanelsEnabled && !Config.hideExtras && this.extraPanelA != null && this.extraPanelB != null && this.level.getScrollY() != 100) {
			   this.extraPanelA.paint(graphics);
			   this.extraPanelB.paint(graphics);
		   } 

		   // Sprite 3's size is read up front, so the blink rectangle below has a size even when
		   // neither branch sets one.
		   int iconWidth = MainScreen.buttonSprites[3].getFrameWidth(0);
		   int iconHeight = MainScreen.buttonSprites[3].getFrameHeight(0);
		   long now = System.currentTimeMillis();
		   if (extraPanelsShown) {
			   iconWidth = MainScreen.buttonSprites[3].getFrameWidth(0);
			   iconHeight = MainScreen.buttonSprites[3].getFrameHeight(0);
			   // The icon is right-aligned with a 30 px margin. Example: designWidth 640 and icon
			   // width 40 give x = 640 - 41 - 30 = 569, with y fixed at 1.
			   MainScreen.buttonSprites[3].draw(graphics, GameScreen.designWidth - (iconWidth + 1) - 30, 1, 0);
		   } else if (Config.bonusReady) {
			   iconWidth = MainScreen.buttonSprites[4].getFrameWidth(0);
			   iconHeight = MainScreen.buttonSprites[4].getFrameHeight(0);
			   MainScreen.buttonSprites[4].draw(graphics, GameScreen.designWidth - (iconWidth + 1) - 30, 1, 0);
		   }

		   // blink a red frame over the status icon
		   if (extraPanelsShown || Config.bonusReady) {
			   // Example: red is drawn for the first 200 ms, nothing from 200 to 400 ms, and just
			   // after 400 ms the cycle restarts.
			   if (now - this.blinkStartTime < (long)(blinkInterval << 1)) {
				   graphics.setColor(16711680);
				   BaseScreen.fillRect(graphics, GameScreen.designWidth - (iconWidth + 1) - 30, 1, iconWidth - 1, iconHeight - 1);
			   } else if (now - this.blinkStartTime > (long)(blinkInterval << 2)) {
				   this.blinkStartTime = System.currentTimeMillis();
			   }
		   } 

		   if (menuOpen) {
			   if (!quitPrompted && !resultShown) {
				   drawMenu(graphics);
			   } else {   
				   drawDialog(graphics);
			   }
		   } else {
			   this.gameCanvas.setFont(MenuPanel.labels);
			   // The font is switched first; with the final screen up, the overlays, footer and
			   // canvas banner are all skipped.
			   if (this.gameFinished) {
				   return;
			   }

			   if (this.levelPanel.isWon()) {
				   // The frame animation runs only once the banner rests exactly at the centre,
				   // centerX - width/2. Because this test comes before the move below, it starts
				   // on the paint after the banner arrives.
				   if (scrollX == GameScreen.centerX - (this.countdownImages[8].getFrameWidth(0) >> 1)) {
					   if (this.countdownStep == 0 && this.animStartTime == 0L) {
						   this.animStartTime = System.currentTimeMillis();
					   } else if (System.currentTimeMillis() - this.animStartTime > (long)blinkInterval) {
						   this.animStartTime = System.currentTimeMillis();
						   ++this.countdownStep;
						   // The step stops at 7, so the last frame stays on screen.
						   if (this.countdownStep > 7) {
							   this.countdownStep = 7;
						   }
					   }

					   this.countdownImages[this.countdownStep].draw(graphics, 125, 0, 0);
				   }

				   this.countdownImages[8].draw(graphics, scrollX, GameScreen.centerY - (this.countdownImages[8].getFrameHeight(0) >> 1), 0);
				   // Example: centerX 320 and banner width 200 give a target of 220. From 640,
				   // subtracting 20 reaches 220 on the 21st paint and clamps there, and the result
				   // text appears.
				   scrollX -= 20;
				   if (scrollX <= GameScreen.centerX - (this.countdownImages[8].getFrameWidth(0) >> 1)) {
					   scrollX = GameScreen.centerX - (this.countdownImages[8].getFrameWidth(0) >> 1);
					   int textY = GameScreen.centerY - (this.gameCanvas.getFontHeight() << 1);
					   this.textBuffer = this.gameCanvas.getText(28);
					   this.gameCanvas.drawString(graphics, this.textBuffer, GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1), textY, GameScreen.rowHeightMedium);
					   this.textBuffer = this.gameCanvas.getText(29);
					   textY += this.gameCanvas.getFontHeight();
					   this.gameCanvas.drawString(graphics, this.textBuffer, GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1), textY, GameScreen.rowHeightMedium);
					   this.gameCanvas.setFont(MainScreen.fonts);
					   // Text 30 is followed by the level's getScrollY() value and a percent sign.
					   this.textBuffer = String.valueOf(this.gameCanvas.getText(30)) + String.valueOf(this.level.getScrollY()) + "%";
					   this.gameCanvas.drawString(graphics, this.textBuffer, GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1), textY + (this.gameCanvas.getFontHeight() << 1), GameScreen.rowHeightMedium);
				   }

				   if (scrollX == GameScreen.centerX - (this.countdownImages[8].getFrameWidth(0) >> 1)) {
					   this.gameCanvas.menuScreen.paintTwoLabels(graphics, 3, 2);
				   }
			   } else if (this.levelPanel.isLost()) {
				   // The message is placed 30 px above the bottom of the bounds of the timer
				   // view's current source frame, so it follows that frame's size.
				   this.textBuffer = String.valueOf(this.gameCanvas.getText(31)) + " " + String.valueOf(this.gameCanvas.getText(32));
				   this.timerMenu.paint(graphics);
				   int[] bounds = new int[4];
				   this.timerBuffer.getBounds(this.timerMenu.getSourceKey(), 0, bounds);
				   int boxY = bounds[1];
				   int boxHeight = bounds[3];
				   this.gameCanvas.drawString(graphics, this.textBuffer, GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1), boxY + boxHeight - 30, GameScreen.rowHeightMedium);
			   } else if (this.levelPanel.isPaused()) {
				   // The title is vertically centred and drawn at the scrollX position that
				   // update() moves.
				   int titleY = GameScreen.centerY - (this.gameCanvas.getFontHeight() >> 1);
				   this.textBuffer = this.level.getTitle();
				   if (this.scrollCount != 0 && this.scrollCount < 10) {
					   this.gameCanvas.drawString(graphics, this.textBuffer, scrollX, titleY, GameScreen.rowHeightMedium);
				   } else {
					   this.gameCanvas.drawString(graphics, this.textBuffer, scrollX, titleY, GameScreen.rowHeightMedium);
				   }
			   } else if (Config.countdown != 0) {
				   this.drawBanner(graphics, 73, 73, 45);
			   } else if (!Config.menuOpen) {
				   this.gameCanvas.menuScreen.paintTwoLabels(graphics, 4, 2);
			   }

			   this.gameCanvas.setFont(MainScreen.fonts);
			   if (!Config.menuOpen) {
				   this.textBuffer = this.gameCanvas.getText(25);
				   // Footer line one: text 25 with the hits out of level.getWidth(). Line two:
				   // text 24 with pendingReward.
				   this.gameCanvas.drawString(graphics, String.valueOf(this.textBuffer) + this.levelPanel.getHits() + "/" + this.level.getWidth(), GameScreen.centerX, GameScreen.designHeight - (this.gameCanvas.getFontHeight() << 1) - 4, GameScreen.rowHeightMedium);
				   this.textBuffer = this.gameCanvas.getText(24);
				   this.gameCanvas.drawString(graphics, String.valueOf(this.textBuffer) + pendingReward, GameScreen.centerX, GameScreen.designHeight - this.gameCanvas.getFontHeight(), GameScreen.rowHeightMedium);
				   this.textBuffer = this.gameCanvas.getText(28);
				   if (this.gameCanvas.menuScreen.levelGrid != null) {
					   int footerX = this.gameCanvas.menuScreen.levelGrid.drawFooter(graphics, this.gameCanvas.stringWidth(this.textBuffer));
					   // Example: levelNumber 5140 shows as 5140 - 5133 + 1 = 8, at the x returned
					   // by drawFooter.
					   this.gameCanvas.drawString(graphics, String.valueOf(this.textBuffer) + (levelNumber - 5133 + 1), footerX, GameScreen.designHeight - (this.gameCanvas.getFontHeight() << 1) - 4, GameScreen.rowHeightMedium);
					   if (!this.gameCanvas.menuScreen.levelGrid.unlimitedShots) {
						   // Remaining shots are level.getHeight() minus the shots used, and are
						   // shown only when the grid does not allow unlimited shots.
						   this.textBuffer = " = " + (this.level.getHeight() - this.levelPanel.getShots());
						   this.gameCanvas.drawString(graphics, this.textBuffer, footerX, GameScreen.designHeight - this.gameCanvas.getFontHeight(), GameScreen.rowHeightMedium);
					   }
				   }
			   }
			   this.gameCanvas.drawBanner(graphics);
		   }
	   }
   }

   /**
    * Picks the scrolling layers when Config.hits has reached level.getScrollX(), and applyLayout
    * otherwise. It then draws a sliding rounded box with an icon, two centred lines and a close
    * button.
    */
   private void drawFinalScreen(Graphics graphics) {
      int arc = 10;
      int inset = 1;
      if (this.levelPanel != null && Config.hits >= this.level.getScrollX()) {
         this.gameCanvas.menuScreen.paintScrollingLayers(graphics);
      } else {
         this.gameCanvas.menuScreen.applyLayout();
      }

      if (this.gameFinished) {
         this.slideOffset -= 20;
         if (this.slideOffset < 0) {
            this.slideOffset = 0;
         }
      }

      this.gameCanvas.setFont(MenuPanel.labels);
      int lineHeight = this.gameCanvas.getFontHeight();
      int iconHeight = MainScreen.buttonSprites[12].getFrameHeight(0);
      int boxHeight = (iconHeight << 1) + 2 * lineHeight + (lineHeight + 2 << 1);
      if (boxHeight % 2 != 0) {
         ++boxHeight;
      }

      int boxTop = GameScreen.centerY - (boxHeight >> 1);
      if (this.gameFinished) {
         graphics.setColor(0);
         // A black rounded rectangle, then a white one inset by 2 px on each side, form a border.
         // Both are shifted by slideOffset and drawn only while gameFinished.
         graphics.fillRoundRect(this.slideOffset + 1 + MainScreen.slideMargin / 2, boxTop, GameScreen.designWidth - 2 - MainScreen.slideMargin, boxHeight, 10, 10);
         graphics.setColor(16777215);
         graphics.fillRoundRect(this.slideOffset + 1 + 2 + MainScreen.slideMargin / 2, boxTop + 2, GameScreen.designWidth - 2 - 4 - MainScreen.slideMargin, boxHeight - 4, 5, 5);
      }

      MainScreen.buttonSprites[12].draw(graphics, GameScreen.centerX - (MainScreen.buttonSprites[12].getFrameWidth(0) >> 1), boxTop + iconHeight, 0);
      this.textBuffer = this.gameCanvas.getText(51);
      int firstX = GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1);
      int textY = GameScreen.centerY;
      this.gameCanvas.drawString(graphics, this.textBuffer, firstX, textY, GameScreen.rowHeightMedium);
      this.textBuffer = this.gameCanvas.getText(52);
      int secondX = GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1);
      this.gameCanvas.drawString(graphics, this.textBuffer, secondX, textY + lineHeight, GameScreen.rowHeightMedium);
      int closeTop = GameScreen.centerY - (boxHeight >> 1);
      // The close button sits at the right edge, slides with the box, and is centred vertically on
      // the box's top edge.
      this.gameCanvas.menuScreen.paintBlinkButton(graphics, GameScreen.designWidth - MainScreen.buttonSprites[1].getFrameWidth(0) - MainScreen.slideMargin / 2 + this.slideOffset, closeTop - (MainScreen.buttonSprites[1].getFrameHeight(0) >> 1));
      if (this.gameFinished) {
         this.gameCanvas.setFont(MainScreen.fonts);
         this.gameCanvas.getFontHeight();
         int bottomY = GameScreen.designHeight;
         // The bottom text appears only after the box has finished sliding to offset 0.
         if (this.slideOffset == 0) {
            this.gameCanvas.drawString(graphics, this.gameCanvas.getText(56), GameScreen.centerX, bottomY, GameScreen.rowHeightTiny);
         }
      }

   }

   /**
    * The menu background scroll advances on every call, even with the pause menu open. Everything
    * else stops while the menu is open or the final screen is up.
    */
   public void update() {
      this.gameCanvas.menuScreen.updateBackgroundScroll();
      if (menuOpen) {
    	  return;
      }
      
      if (this.levelPanel != null) {
         if (this.gameFinished) {
        	 return;
         }
         
         if (!this.levelPanel.isWon()) {
            if (this.levelPanel.isLost()) {
                // When the timer view has no time left, mode 0 switches to mode 1. When mode 1
                // runs out, the level is reset and the view goes back to mode 0. Each update
                // advances the view by 40.
                if (this.timerMenu.remaining() == 0) {
                    if (this.timerMenu.getMode() == 0) {
                       this.timerMenu.setMode(1);
                    } else if (this.timerMenu.getMode() == 1) {
                       this.resetLevel();
                       this.levelPanel.tick();
                       this.timerMenu.setMode(0);
                    }
                }

                this.timerMenu.advance(40);
                return;
            }
            
            if (this.levelPanel.isPaused()) {
                this.levelPanel.tick();
                this.gameCanvas.setFont(MenuPanel.labels);
                // Returns until paint() has stored a string in textBuffer, so the scroll cannot
                // begin before the first paint.
                if (this.textBuffer == null) {
                    return;
                }

                this.textBuffer = this.level.getTitle();
                // Once the title reaches the centre, centerX - width/2, scrollX is pinned there
                // and scrollCount rises each update. After 13 holds, the else branch resumes
                // moving it left by 20.
                if (scrollX <= GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1) && this.scrollCount < 13) {
                    ++this.scrollCount;
                    scrollX = GameScreen.centerX - (this.gameCanvas.stringWidth(this.textBuffer) >> 1);
                } else {
                    scrollX -= 20;
                }

                // Play starts once the title is fully off the left edge at minus twice its width.
                // Example: for width 100 that is scrollX -200 or less.
                if (scrollX <= -(this.gameCanvas.stringWidth(this.textBuffer) << 1)) {
                    this.levelPanel.setPaused(false);
                    return;
                }
            } else {
                this.levelPanel.tick();
                // The extra panels tick under the same conditions that paint() uses to draw them.
                if (extraPanelsEnabled && !Config.hideExtras && this.extraPanelA != null && this.extraPanelB != null) {
                    if (this.extraPanelA != null) {
                        this.extraPanelA.tick();
                    }

                    if (this.extraPanelB != null) {
                        this.extraPanelB.tick();
                    }
                }
            }
        }
      }
   }
   
   /**
    * With the menu open, keys move the selection, answer the open dialog or act on the selected
    * item. Otherwise the release goes to the panel first, then drives the final screen, the win
    * advance, opening the pause menu or a reset.
    */
   public void handleKeyRelease(byte key) {
      if (menuOpen) {
         switch(key) {
         case 1:
         case 18:
            // Selection moves are ignored while a dialog is up or the menu is still sliding in.
            // Items run from 39 to 42 and wrap around: up from 39 goes to 42.
            if (quitPrompted || resultShown || this.menuX < this.menuTargetX) {
               return;
            }

            this.gameCanvas.menuScreen.subState--;
            if (this.gameCanvas.menuScreen.subState < 39) {
               this.gameCanvas.menuScreen.subState = 42;
            }

            return;
         case 6:
         case 24:
            if (quitPrompted || resultShown || this.menuX < this.menuTargetX) {
               return;
            }

            this.gameCanvas.menuScreen.subState++;
            if (this.gameCanvas.menuScreen.subState > 42) {
               this.gameCanvas.menuScreen.subState = 39;
            }

            return;
         case 8:
         case 21:
            break;
         case 27:
            if (quitPrompted) {
               // Dialog keys are ignored while the message box is still sliding (slideX non-zero).
               if (this.gameCanvas.menuScreen.slideX != 0) {
                  return;
               }

               quitPrompted = false;
               // With a reward pending, the quit prompt is swapped for the result dialog, text 38
               // at two thirds of the screen width. Without one, the game returns to menu state 7,
               // sub-state 11, and all menu flags are cleared.
               if (pendingReward != 0) {
                  resultShown = true;
                  this.gameCanvas.menuScreen.resetSlide();
                  this.gameCanvas.menuScreen.messageBox.show(38, (GameScreen.designWidth << 1) / 3, this.gameCanvas.menuScreen.messageSpeed);
               } else {
                  MainScreen.selectedLevel = 0;
                  pendingReward = 0;
                  GameScreen.playSound(0);
                  this.gameCanvas.gameState = 0;
                  this.gameCanvas.menuScreen.state = 7;
                  this.gameCanvas.menuScreen.subState = 11;
                  menuOpen = false;
                  quitPrompted = false;
                  resultShown = false;
               }
               break;
            } else if (resultShown) {
               if (this.gameCanvas.menuScreen.slideX != 0) {
                  return;
               }

               // The pending reward becomes the selected level. A non-zero value starts the
               // gameplay view with it in state 9; zero goes to state 10.
               MainScreen.selectedLevel = pendingReward;
               pendingReward = 0;
               this.gameCanvas.gameState = 0;
               if (MainScreen.selectedLevel != 0) {
                  this.gameCanvas.menuScreen.quitRequested = true;
                  this.gameCanvas.setFont(MainScreen.uiSprites);
                  this.gameCanvas.menuScreen.gameplayView.start(MainScreen.selectedLevel);
                  this.gameCanvas.menuScreen.state = 9;
               } else {
                  this.gameCanvas.menuScreen.quitRequested = true;
                  this.gameCanvas.menuScreen.state = 10;
               }

               menuOpen = false;
               resultShown = false;
               return;
            }
            break;
         case 29:
            // Key 29 closes the quit prompt and returns to the menu. On the result dialog it
            // discards the reward and goes to menu state 7, like a quit with no reward.
            if (quitPrompted) {
               if (this.gameCanvas.menuScreen.slideX != 0) {
                  return;
               }

               quitPrompted = false;
               resultShown = false;
               return;
            } else if (resultShown) {
               if (this.gameCanvas.menuScreen.slideX != 0) {
                  return;
               }

               MainScreen.selectedLevel = 0;
               pendingReward = 0;
               GameScreen.playSound(0);
               this.gameCanvas.gameState = 0;
               this.gameCanvas.menuScreen.state = 7;
               this.gameCanvas.menuScreen.subState = 11;
               menuOpen = false;
               quitPrompted = false;
               resultShown = false;
               return;
            }
            return;
         default:
            return;
         }

         // Keys 8 and 21 reach this point, and 27 while no dialog is open.
         if (quitPrompted || resultShown || this.menuX < this.menuTargetX) {
            return;
         }

         // act on the selected pause menu item
         switch(this.gameCanvas.menuScreen.subState) {
            // Item 39 closes the menu, and item 40 toggles sound, playing sound 7 when turned on.
            // Item 41 switches the menu screen to state 11 and shows the help text for the current
            // language.
            case 39:
               menuOpen = false;
               resultShown = false;
               quitPrompted = false;
               return;
            case 40:
               GameScreen.soundAvailable = !GameScreen.soundAvailable;
               if (GameScreen.soundAvailable) {
                  GameScreen.playSound(7);
                  return;
               }

               GameScreen.stopSound();
               return;
            case 41:
               this.gameCanvas.gameState = 0;
               this.gameCanvas.menuScreen.state = 11;
               this.gameCanvas.menuScreen.resetSlide();
               this.gameCanvas.menuScreen.messageBox.showText(this.gameCanvas.menuScreen.loadHelpText(BloonsMIDlet.language), this.gameCanvas.menuScreen.messageDelay);
               return;
            case 42:
               Config.countdown = 0;
               // Clears Config.countdown and raises the quit prompt. The dialog is two thirds of the
               // screen width.
               quitPrompted = true;
               this.gameCanvas.menuScreen.resetSlide();
               this.gameCanvas.menuScreen.messageBox.show(53, (GameScreen.designWidth << 1) / 3, this.gameCanvas.menuScreen.messageSpeed);
               break;
            default:
               break;
         }
         return;
      } else {
         if (this.levelPanel != null) {
        	 
        	 // The panel receives every release before any screen-level handling.
        	 this.levelPanel.onKeyRelease(key);
        	 
            if (this.gameFinished) {
	               // Keys 8 and 21 leave the final screen. They save entries, clear the win and
	               // final flags, and open the result dialog with menuOpen set, so update()
	               // freezes behind it.
	               if (key == 8 || key == 21) {
	                  this.gameCanvas.menuScreen.gameplayView.saveEntries();
	                  this.levelPanel.setWon(false);
	                  this.finalScreenShown = false;
	                  this.gameFinished = false;
	                  Config.countdown = 0;
	                  resultShown = true;
	                  menuOpen = true;
	                  this.gameCanvas.menuScreen.resetSlide();
	                  this.gameCanvas.menuScreen.messageBox.show(38, (GameScreen.designWidth << 1) / 3, this.gameCanvas.menuScreen.messageSpeed);
	               }
            } else {
               switch(key) {
               case 8:
               case 21:
               case 27:
                  if (this.levelPanel.isWon()) {
                     // Acts only once the win banner has reached its centred position; a key
                     // pressed while it is still sliding is dropped.
                     if (scrollX <= GameScreen.centerX - (this.countdownImages[8].getFrameWidth(0) >> 1)) {
						// In demo mode on 5135, play ends in menu state 18 with message 58 when
						// buying is enabled and 59 otherwise. In every other case the next level
						// loads and its title scroll restarts.
						if (BloonsMIDlet.demoMode && levelNumber == 5135) {		       		
							MainScreen.selectedLevel = 0;
				            pendingReward = 0;
				            this.gameCanvas.menuScreen.loadScene();
				            this.gameCanvas.gameState = 0;
				            this.gameCanvas.menuScreen.state = 18;
				            this.gameCanvas.menuScreen.loadScene();
				            this.gameCanvas.menuScreen.resetSlide();
	
				            if (BloonsMIDlet.buyEnabled) {
				               this.gameCanvas.menuScreen.messageBox.show(58, GameScreen.designWidth - (this.gameCanvas.menuScreen.panelBorder << 2), this.gameCanvas.menuScreen.messageSpeed);
				            } else {
				               this.gameCanvas.menuScreen.messageBox.show(59, GameScreen.designWidth - (this.gameCanvas.menuScreen.panelBorder << 2), this.gameCanvas.menuScreen.messageSpeed);
				            }
	
				            menuOpen = false;
				            quitPrompted = false;
				            resultShown = false;
						} else {                 			
							this.nextLevel();
							this.levelPanel.tick();
							this.levelPanel.setPaused(true);
							scrollX = GameScreen.designWidth;
							this.scrollCount = 0;          			
						}                 
				         
						// Entries are saved on both win paths.
						this.gameCanvas.menuScreen.gameplayView.saveEntries();
						return;
                     }
                     break;
                  }

                  if (key == 27) {
                     // Key 27 opens the pause menu only when there is no countdown, the level is
                     // neither lost nor paused, and no Config menu is open.
                     if (Config.countdown != 0 || this.levelPanel.isLost() || this.levelPanel.isPaused() || key == 8 || key == 8 || Config.menuOpen) {
                        return;
                     }

                     menuOpen = true;
                     GameScreen.stopSound();
                     // menuX is rewound so the menu slides in again, and the selection starts on
                     // item 39.
                     this.menuX = -221;
                     this.gameCanvas.menuScreen.subState = 39;
                     
                     return;
                  }
                  break;
               case 29:
                  if (this.levelPanel.isPaused()) {
                     return;
                  }

                  // After the title scroll ends, scrollX sits far left of the banner target, so
                  // during normal play this test passes and key 29 resets the level and saves
                  // entries.
                  if (scrollX <= GameScreen.centerX - (this.countdownImages[8].getFrameWidth(0) >> 1)) {
                     this.resetLevel();
                     this.gameCanvas.menuScreen.gameplayView.saveEntries();
                  }
                  break;
               default:
                  break;
               }
            }
         }

      }
   }
   
   /**
    * Ignored while the pause menu or final screen is up. Keys 3 and 10 change level.mapHeight only
    * when cheatUnlocked is set and no Config menu is open, and it never goes below 1.
    */
   public void handleKeyDown(byte key){
	   
       if (!menuOpen && !this.gameFinished) {
           switch(key) {
           case 3:
               if (this.level.mapHeight > 1 && !Config.menuOpen && MainScreen.cheatUnlocked) {
                   --this.level.mapHeight;
               }
               break;
           case 10:
               if (!Config.menuOpen && MainScreen.cheatUnlocked) {
                   ++this.level.mapHeight;
               }
               break;
           default:
               break;
           }

           if (this.levelPanel != null) {
               // After a win, key 29 reaches the panel only once the banner has stopped at the
               // centre. Every other key is always passed on.
               if (key == 29) {
                   if (!this.levelPanel.isWon()) {
                       this.levelPanel.onKey(key);
                       return;
                   }

                   if (scrollX <= GameScreen.centerX - (this.countdownImages[8].getFrameWidth(0) >> 1)) {
                       this.levelPanel.onKey(key);
                       return;
                   }
               } else {
                   this.levelPanel.onKey(key);
               }
           }
       }
   }
   
   public Level getLevel(){
      return this.level;
   }
   
   /**
    * Draws a button from a left cap, middleCount middle pieces and a right cap, using normal,
    * header or selected sprites. Widths come from the normal sprites. Example: caps of 20, a
    * middle of 15 and a count of 10 give 190; centred text 90 wide then starts 50 px in, while
    * left text always starts 30 px in.
    */
   private void drawButton(Graphics graphics, int x, int y, int middleCount, boolean selected, String text, int textWidth, int textHeight, String align, boolean header) {
      int padding = 0;
      if (selected) {
         MainScreen.buttonSprites[9].draw(graphics, x, y, 0);
      } else if (header) {
         MainScreen.buttonSprites[16].draw(graphics, x, y, 0);
      } else {
         MainScreen.buttonSprites[6].draw(graphics, x, y, 0);
      }

      int partsWidth = 0 + MainScreen.buttonSprites[6].width;

      for(int i = 0; i < middleCount; ++i) {
         if (selected) {
            MainScreen.buttonSprites[10].draw(graphics, x + partsWidth, y, 0);
         } else if (header) {
            MainScreen.buttonSprites[15].draw(graphics, x + partsWidth, y, 0);
         } else {
            MainScreen.buttonSprites[7].draw(graphics, x + partsWidth, y, 0);
         }

         partsWidth += MainScreen.buttonSprites[7].width;
      }

      if (selected) {
         MainScreen.buttonSprites[11].draw(graphics, x + partsWidth, y, 0);
      } else if (header) {
         MainScreen.buttonSprites[17].draw(graphics, x + partsWidth, y, 0);
      } else {
         MainScreen.buttonSprites[8].draw(graphics, x + partsWidth, y, 0);
      }

      int totalWidth = partsWidth + MainScreen.buttonSprites[8].width;
      if (align.equals("center")) {
         this.gameCanvas.drawString(graphics, text, x + (totalWidth - textWidth) / 2, y + (MainScreen.buttonSprites[7].height - textHeight) / 2, GameScreen.rowHeightMedium);
      } else {
         this.gameCanvas.drawString(graphics, text, x + 30, y + (MainScreen.buttonSprites[7].height - textHeight) / 2, GameScreen.rowHeightMedium);
      }

   }

   /**
    * The menu slides right by 30 per paint and snaps to the target. From -221 it reaches 19 on the
    * eighth paint and 26 on the ninth.
    */
   private void drawMenu(Graphics graphics) {
      this.gameCanvas.setFont(MainScreen.fonts);
      if (this.menuX + 30 < this.menuTargetX) {
         this.menuX += 30;
      } else {
         this.menuX = this.menuTargetX;
      }

      String title = this.gameCanvas.getText(67);
      this.drawButton(graphics, this.menuX, 59, 10, false, title, this.gameCanvas.stringWidth(title), this.gameCanvas.stringHeight(title), "center", true);

      byte rowSpacing = 36;

      // Items 39 to 42 are drawn at y 105, 141, 177 and 213. Item 40 gets suffix text 61 or 63
      // depending on soundAvailable, and the current subState is drawn as selected.
      for(int item = 39; item <= 42; ++item) {
         String label = this.gameCanvas.getText(item);
         if (item == 40) {
            if (GameScreen.soundAvailable) {
               label = String.valueOf(label) + this.gameCanvas.getText(61);
            } else {
               label = String.valueOf(label) + this.gameCanvas.getText(63);
            }
         }

         if (this.gameCanvas.menuScreen.subState == item) {
            this.drawButton(graphics, this.menuX, 105 + (item - 39) * rowSpacing, 10, true, label, this.gameCanvas.stringWidth(label), this.gameCanvas.stringHeight(label), "left", false);
         } else {
            this.drawButton(graphics, this.menuX, 105 + (item - 39) * rowSpacing, 10, false, label, this.gameCanvas.stringWidth(label), this.gameCanvas.stringHeight(label), "left", false);
         }
      }

      // The soft-key label appears only once the menu has fully arrived, the same point at which
      // menu keys start to work.
      if (this.menuX >= this.menuTargetX) {
         this.gameCanvas.menuScreen.paintSoftKeyText(graphics, this.gameCanvas.getText(4), null);
      }

   }

   /**
    * Both helpers draw through menuScreen.paintMessage: the dialog with text 73 and last argument
    * 5, and the banner with a caller-given text and position and last argument 4.
    */
   private void drawDialog(Graphics graphics) {
      this.gameCanvas.menuScreen.paintMessage(graphics, 2, 3, 73, 0, 5);
   }

   private void drawBanner(Graphics graphics, int x, int y, int textId) {
      this.gameCanvas.menuScreen.paintMessage(graphics, x, y, textId, 0, 4);
   }
}
