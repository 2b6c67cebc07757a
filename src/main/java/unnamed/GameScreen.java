/*
 * Top-level canvas for the game. It routes lifecycle events, frame updates, painting and input
 * either to the menu screen (gameState 0) or to the level screen (gameState 1). While the midlet's
 * checkingSubscription flag is set, a subscription check screen takes over instead. Touches are
 * hit-tested against button coordinates shared through LevelScreen and turned into small key
 * codes. In the menu these codes are queued in pendingKey; in a level they go straight to
 * handleKeyDown and handleKeyRelease. One static SoundPlayer serves the static sound helpers. The
 * static block fixes a 640 by 360 design size, which paint and the size-change event compare with
 * the real canvas.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen {
  /**
   * Created by initSound. volumeUp and volumeDown dereference it directly, so initSound must have
   * run before them.
   */
  private static SoundPlayer soundPlayer;
  public static int designWidth;
  public static int designHeight;
  public static int centerX;
  public static int centerY;
  public static int rowHeightSmall;
  public static int rowHeightMedium;
  public static int rowHeightLarge;
  public static int rowHeightXLarge;
  public static int rowHeightXXLarge;
  public static int rowHeightTiny;
  /**
   * 0 while the menu is shown and 1 during a level. Most input and paint branches switch on it.
   */
  public byte gameState;
  public MainScreen menuScreen;
  public LevelScreen gameplayScreen;
  public BloonsMIDlet midlet;
  public static boolean soundAvailable;
  public static boolean soundPlaying;
  /**
   * The last sound requested other than 7. resumeGame replays it.
   */
  public static int currentSound;
  public static int soundVolume;
  public boolean clearBackground;
  boolean menuLoaded;
  boolean gameLoaded;
  /**
   * The last pointer command: 0 to 5 for control hits, 6 for a tap on empty space or a drag, 7
   * once released.
   */
  public static int pointerAction;
  private static int lastPointerX;
  private static int lastPointerY;
  public static boolean debugMode;
  /**
   * A key code queued by a menu tap or key press. update hands it to the menu once, while
   * keyPending is set.
   */
  public int pendingKey;
  public boolean keyPending;
  public String subscriptionUrl;
  public boolean needsRedraw;
  /**
   * 1 while the request is outstanding, 2 for an invalid subscription, 3 for a valid one that is
   * launching.
   */
  public static int subscriptionState;
  static boolean subscriptionValid;
  /**
   * 0 before the request is posted, 1 while waiting, 2 once onSubscriptionResponse has run.
   */
  private int requestState;
  private int lastWidth;
  private boolean screenVisible;
  /**
   * Time of the last counted tap, and the length of the current tap sequence kept by
   * registerClick.
   */
  private long lastClickTime;
  private int clickCount;
  public static Unit[] units;
  /**
   * Set by a level tap that hit no control. pointerReleased forwards the release to the level
   * panel only while this is set.
   */
  boolean pendingTap;
  /**
   * Cleared by event 1 and set by events 0 and 5. Size changes pause or resume only while it is
   * true.
   */
  boolean active;
  long resumeTime;
  public boolean textsLoaded;

  public GameScreen(BloonsMIDlet midlet) {
    super(midlet);
    gameState = 0;
    clearBackground = true;
    pendingKey = 0;
    keyPending = false;
    needsRedraw = false;
    requestState = 0;
    lastWidth = 0;
    screenVisible = true;
    lastClickTime = 0L;
    clickCount = 0;
    pendingTap = false;
    active = true;
    resumeTime = 0L;
    textsLoaded = false;
    setFullScreen(true);
    this.midlet = midlet;
    requestState = 0;
    // Starts true; updateSubscription clears it when launching.
    needsRedraw = true;
  }

  /**
   * Event dispatcher. 0 builds units and screens, 1 pauses, 5 resumes, 3 stops sound and leaves
   * the gameplay view, and 4 reacts to a size change. Every code is then passed to the base class.
   */
  public void handleEvent(int code) {
    if(code == 0) {
      active = true;
      // Three units are recreated on every event 0. updateEntities then updates the active ones
      // and may spawn the idle ones.
      units = new Unit[3];
      for(int i = 0; i < 3; i++)
        units[i] = new Unit();

      menuLoaded = false;
      gameLoaded = false;
      setFrameDelay(100);
      setMinFrameDelay(40);
      // If gameState is already 1, the menu is rebuilt with ten init calls plus initViews, texts
      // are loaded and a new LevelScreen is created. Otherwise only a fresh MainScreen is built.
      if(gameState != 0) {
        menuScreen = new MainScreen(this);
        for(int j = 0; j < 10; j++)
          menuScreen.init();

        menuScreen.initViews();
        loadTexts(0x2400);
        gameplayScreen = new LevelScreen(this, 5133);
      } else {
        menuScreen = new MainScreen(this);
      }
      setReady(true);
    } else if(code == 1) {
      active = false;
      pauseGame();
    } else if(code == 2) {
      // do nothing here
    } else if(code == 5) {
      active = true;
      // Resumes only while the canvas has the design width. A later size change back to that width
      // resumes instead.
      if(screenVisible)
        resumeGame();
    } else if(code == 3) {
      if(!BloonsMIDlet.checkingSubscription)
        soundPlayer.setLoop(0xffffffff);
      if(menuScreen != null && menuScreen.gameplayView != null && !BloonsMIDlet.checkingSubscription)
        menuScreen.gameplayView.onExit();
    } else if(code == 4) {
      System.out.println((new StringBuffer()).append("in size change ").append(getWidth()).toString());
      // Any width other than designWidth counts as the wrong orientation. Play pauses, and update
      // does nothing until the width matches again.
      if(designWidth != getWidth()) {
        screenVisible = false;
        if(active)
          pauseGame();
      } else {
        screenVisible = true;
        if(active)
          resumeGame();
      }
    }
    super.handleEvent(code);
  }

  /**
   * Resets fast forward. If a level is running and nothing else holds it, it opens the level menu
   * with sound stopped. It then sets the sound loop to 1, disables the player and records the
   * pause time in resumeTime.
   */
  private void pauseGame() {
    if(gameState == 1) {
      if(gameplayScreen != null && gameplayScreen.levelPanel != null &&
         gameplayScreen.levelPanel.fastForward) {
        // Returns the level to normalSpeed, so play after a resume does not continue
        // fast-forwarded.
        gameplayScreen.levelPanel.fastForward = false;
        gameplayScreen.levelPanel.speed = gameplayScreen.levelPanel.normalSpeed;
      }
      // The menu opens only in a level that is neither lost nor won, with no countdown running,
      // not paused and the menu not already open.
      if(!gameplayScreen.levelPanel.isLost() && !gameplayScreen.levelPanel.isWon() &&
         Config.countdown == 0 && !gameplayScreen.levelPanel.isPaused() &&
         !LevelScreen.menuOpen) {
        stopSound();
        LevelScreen.menuOpen = true;
        gameplayScreen.menuX = -221;
        gameplayScreen.gameCanvas.menuScreen.subState = 39;
      }
    }
    if(soundPlayer != null) {
      soundPlayer.setLoop(1);
      soundPlayer.setEnabled(false);
    }
    resumeTime = System.currentTimeMillis();
  }

  /**
   * Menu states 1 and 3 get a fresh timestamp. The remembered sound restarts unless it is 8 or 9
   * or the screen is not visible.
   */
  private void resumeGame() {
    System.out.println((new StringBuffer()).append("resum code called ").append(
        screenVisible).toString());
   if(gameState == 0 && (menuScreen.state == 1 || menuScreen.state == 3)) {
      menuScreen.timestamp = System.currentTimeMillis();
    }
    if(soundPlaying && currentSound != 8 && currentSound != 9 && screenVisible)
      playSound(currentSound);
  }

  /**
   * Polled by update each frame while the subscription check runs. In state 1 the first call posts
   * the request, and later calls wait until onSubscriptionResponse sets requestState to 2, then
   * move to state 3 or 2. State 3 launches the midlet on the next frame. State 2 does nothing
   * here; a tap there leads to stopGameplay through pointerPressed.
   */
  private void updateSubscription() {
    switch(subscriptionState) {
    case 1:
      if(requestState == 1)
        return;
      if(requestState == 0) {
        // requestState moves to 1 before the post, so later frames return early and the request is
        // sent once.
        requestState = 1;
        postRequest(subscriptionUrl, "Content-Type: application/x-www-form-urlencoded\r\nConnection: close\r\n");
      }
      if(requestState == 2)
        if(subscriptionValid)
          subscriptionState = 3;
        else
          subscriptionState = 2;
      break;

    case 3:
      midlet.launch();
      needsRedraw = false;
      break;
    }
  }

  /**
   * The bottom-left corner region: MainScreen.topMargin wide and bottomMargin high.
   */
  private boolean isExitHit(int x, int y) {
    if(x <= MainScreen.topMargin && y >= designHeight - MainScreen.bottomMargin)
      return true;
    return false;
  }

  // Hit test with a 7 pixel horizontal and 5 pixel vertical tolerance
  public static boolean isInside(int x, int y, int left, int top, int width, int height) {
    // Example: with left 100 and width 50, x values from 93 to 157 count as inside.
    if(x >= left - 7 && x <= left + width + 7 && y >= top - 5 && y <= top + height + 5)
      return true;
    return false;
  }

  private boolean isFirstButtonHit(int x, int y) {
    // Uses button 0's position with image 2's size. The second test pairs button 1 with image 3,
    // while the fourth and fifth use index 4 and index 5 for both.
    if(isInside(x, y,
                LevelScreen.activeButtonXs[0], LevelScreen.activeButtonYs[0],
                LevelScreen.buttonImages[2].width, LevelScreen.buttonImages[2].height))
      return true;
    return false;
  }

  private boolean isFourthButtonHit(int x, int y) {
    if(isInside(x, y, LevelScreen.activeButtonXs[4],
                LevelScreen.activeButtonYs[4], LevelScreen.buttonImages[4].width,
                LevelScreen.buttonImages[4].height))
      return true;
    return false;
  }

  private boolean isFifthButtonHit(int x, int y) {
    if(isInside(x, y, LevelScreen.activeButtonXs[5],
                LevelScreen.activeButtonYs[5], LevelScreen.buttonImages[5].width,
                LevelScreen.buttonImages[5].height))
      return true;
    return false;
  }

  /**
   * The bottom-right counterpart of isExitHit, using the same margins.
   */
  private boolean isCornerHit(int x, int y) {
    if(x >= designWidth - MainScreen.topMargin &&
       y >= designHeight - MainScreen.bottomMargin)
      return true;
    return false;
  }

  private boolean isSecondButtonHit(int x, int y) {
    if(isInside(x, y, LevelScreen.activeButtonXs[1],
                LevelScreen.activeButtonYs[1], LevelScreen.buttonImages[3].width,
                LevelScreen.buttonImages[3].height))
      return true;
    return false;
  }

  /**
   * Per-frame step. It stops early while the screen is not visible, delivers one queued menu key,
   * and runs either the subscription poll or the screens and units. It then advances moveCounter,
   * expires a tap sequence, repeats a held level press and ticks the level panel.
   */
  public void update() {
    getFrameTime();
    if(!screenVisible)
      return;
    if(keyPending && gameState == 0) {
      menuScreen.onKeyPressed((byte)pendingKey);
      keyPending = false;
    }
    if(BloonsMIDlet.checkingSubscription)
      updateSubscription();
    else
      updateEntities();
    Config.moveCounter++;
    // moveCounter cycles 0..5, and the banner and dot animations key off it.
    if(Config.moveCounter >= 6)
      Config.moveCounter = 0;
    // 0x7d0 is 2000 ms. A gap that long since the last counted tap drops the sequence.
    if(clickCount > 0 && System.currentTimeMillis() - lastClickTime > 0x7d0L)
      clickCount = 0;
    // While a press is held in a level, the last pressed point is hit-tested again every frame. So
    // holding a button calls handleKeyDown repeatedly until release sets action 7.
    if(pointerAction != 7 && gameState == 1)
      handleTouch(lastPointerX, lastPointerY);
    if(gameplayScreen != null && gameplayScreen.levelPanel != null)
      gameplayScreen.levelPanel.onTick();
  }

  public void pointerPressed(int i, int j) {
    // During the subscription check a press matters only in the invalid state, where it exits
    // through stopGameplay.
    if(BloonsMIDlet.checkingSubscription) {
      if(subscriptionState == 2)
        stopGameplay();
      return;
    }
    lastPointerX = i;
    lastPointerY = j;
    // In the menu the press is hit-tested at once and keyPending is set even when the queued key
    // is 0. In a level only action 6 is recorded, and update does the hit test on the next frame.
    if(gameState != 1) {
      handleTouch(i, j);
      keyPending = true;
    } else if(gameState == 1)
      pointerAction = 6;
  }

  /**
   * Order matters: exit and corner win over overlapping buttons. The fourth and fifth buttons
   * count only with the menu open or buttons enabled. l marks a hit on any control, so that tap
   * never starts stateStep.
   */
  public void handleTouch(int i, int j) {
    // l stays 0 on the branch that reaches the stateStep check, because that branch runs only when
    // no control was hit.
    int l = 0;
    int i1 = 0;
    if(gameState == 1) {
      if(isExitHit(i, j) ||
         isCornerHit(i, j) ||
         isFirstButtonHit(i, j) ||
         isSecondButtonHit(i, j))
        l = 1;
      if(isExitHit(i, j)) {
        pointerAction = 4;
        gameplayScreen.handleKeyDown((byte)27);
      } else if(isCornerHit(i, j)) {
        pointerAction = 5;
        gameplayScreen.handleKeyDown((byte)29);
      } else if((LevelScreen.menuOpen || Config.menuOpen) &&
                isFourthButtonHit(i, j)) {
        pointerAction = 2;
        gameplayScreen.handleKeyDown((byte)1);
      } else if((LevelScreen.menuOpen || Config.menuOpen) &&
                isFifthButtonHit(i, j)) {
        pointerAction = 3;
        gameplayScreen.handleKeyDown((byte)6);
      } else if(isFirstButtonHit(i, j)) {
        pointerAction = 0;
        gameplayScreen.handleKeyDown((byte)2);
      } else if(isSecondButtonHit(i, j)) {
        pointerAction = 1;
        gameplayScreen.handleKeyDown((byte)5);
      } else if(!LevelScreen.menuOpen) {
        // A tap on empty space with the menu closed. pendingTap lets the matching release reach
        // the level panel, and stateStep only advances from 0 to 1.
        pendingTap = true;
        pointerAction = 6;
        if(gameplayScreen != null &&
           gameplayScreen.levelPanel != null && l == 0 && gameState == 1 &&
           gameplayScreen.levelPanel.stateStep == 0)
            gameplayScreen.levelPanel.stateStep = 1;
      }
    } else {
      // In the menu nothing is sent directly; the key lands in pendingKey and update delivers it.
      // The first and second buttons count only in menu state 8, the same state in which
      // updateEntities switches to the alternate button coordinates. State 9 passes the raw point
      // to the gameplay view, and state 6 turns any other tap into key 8.
      if(isExitHit(i, j)) {
        pointerAction = 4;
        pendingKey = 27;
      } else if(isCornerHit(i, j)) {
        pointerAction = 5;
        pendingKey = 29;
      } else if(isFourthButtonHit(i, j)) {
        pointerAction = 2;
        pendingKey = 1;
      } else if(isFifthButtonHit(i, j)) {
        pointerAction = 3;
        pendingKey = 6;
      } else if(menuScreen.state == 8 && isFirstButtonHit(i, j)) {
        pointerAction = 0;
        pendingKey = 2;
      } else if(menuScreen.state == 8 && isSecondButtonHit(i, j)) {
        pointerAction = 1;
        pendingKey = 5;
      } else if(menuScreen.state == 9 && menuScreen.gameplayView != null) {
        pendingKey = 0;
        menuScreen.gameplayView.pointerPressed(i, j);
      } else
      if(menuScreen.state == 6)
        pendingKey = 8;
      else
      pendingKey = 0;
    } 
  }

  /**
   * Keys follow the pointer's paths: in the menu a press is queued in pendingKey like a tap; in a
   * level a press and its repeats go to handleKeyDown and the release to handleKeyRelease. A key
   * that comes while the grid is still building the first level screen is dropped.
   */
  protected void keyPressed(int keyCode) {
    if(BloonsMIDlet.checkingSubscription)
      return;
    if(gameState == 0) {
      pendingKey = mapKey(keyCode, false);
      keyPending = true;
    } else
      keyRepeated(keyCode);
  }

  protected void keyRepeated(int keyCode) {
    if(!BloonsMIDlet.checkingSubscription && gameState == 1 && gameplayScreen != null)
      gameplayScreen.handleKeyDown((byte)mapKey(keyCode, true));
  }

  protected void keyReleased(int keyCode) {
    if(!BloonsMIDlet.checkingSubscription && gameState == 1 && gameplayScreen != null)
      gameplayScreen.handleKeyRelease((byte)mapKey(keyCode, true));
  }

  protected void pointerDragged(int i, int j) {
    // The action becomes 6 even with the level menu open. The drag point is not stored, so update
    // keeps hit-testing the original press point.
    pointerAction = 6;
    int k = 0;
    if(LevelScreen.menuOpen)
      return;
    if(gameplayScreen != null && gameplayScreen.levelPanel != null)
      if(isExitHit(i, j) ||
         isCornerHit(i, j) ||
         isFirstButtonHit(i, j) ||
         isSecondButtonHit(i, j))
        k = 1;
    if(gameplayScreen != null && gameplayScreen.levelPanel != null) {
      int l = k;
    }
  }

  /**
   * Ends a press: clearing keyPending and setting action 7 stops update from repeating it. In a
   * level the release goes to whichever control was hit, tested in the same order as handleTouch,
   * and first and second button releases also feed the tap sequence.
   */
  protected void pointerReleased(int i, int j) {
    keyPending = false;
    pointerAction = 7;
    if(gameState == 1) {
      if(isExitHit(i, j) ||
         isCornerHit(i, j) ||
         isFirstButtonHit(i, j) ||
         isSecondButtonHit(i, j)) {
      }
      if(isExitHit(i, j))
        gameplayScreen.handleKeyRelease((byte)27);
      else if(isCornerHit(i, j))
        gameplayScreen.handleKeyRelease((byte)29);
      else if((LevelScreen.menuOpen || Config.menuOpen) &&
              isFourthButtonHit(i, j))
        gameplayScreen.handleKeyRelease((byte)1);
      else if((LevelScreen.menuOpen || Config.menuOpen) &&
              isFifthButtonHit(i, j))
        gameplayScreen.handleKeyRelease((byte)6);
      else if(isFirstButtonHit(i, j)) {
        gameplayScreen.handleKeyRelease((byte)2);
        // The sequence counted is first, first, second, second, first. clickCount 0, 1 and 4
        // accept the first button, and 2 and 3 accept the second; a tap on the other button is not
        // counted.
        if(clickCount == 0 || clickCount == 1 || clickCount == 4) {
          registerClick();
        }
      } else if(isSecondButtonHit(i, j)) {
        gameplayScreen.handleKeyRelease((byte)5);
        if(clickCount == 2 || clickCount == 3)
          registerClick();
      } else if(!LevelScreen.menuOpen) {
        if(pendingTap) {
          // When the game is finished, the level also gets a release of key 21 before the point
          // reaches the level panel.
          if(gameplayScreen.gameFinished)
            gameplayScreen.handleKeyRelease((byte)21);
          gameplayScreen.levelPanel.onPointer(i, j);
        } else {
          return;
        }
      }
    } else if(isExitHit(i, j) || isCornerHit(i, j) || isFourthButtonHit(i, j) ||
              isFifthButtonHit(i, j) ||
              menuScreen.state == 8 && isFirstButtonHit(i, j) ||
              menuScreen.state == 8 && isSecondButtonHit(i, j))
      ;
    else if(menuScreen.state == 9 && menuScreen.gameplayView != null)
      menuScreen.gameplayView.pointerReleased(i, j);
    else
    if(menuScreen.state == 6)
      ;
    // Clearing pendingTap means each tap forwards at most one release to the level panel.
    pendingTap = false;
    return;
  }

  // Counts a tap sequence on the first/second buttons; the fifth tap in time triggers command 16
  public void registerClick() {
    // Taps less than 1000 ms apart extend the sequence. A slower tap resets clickCount to 0
    // without counting itself, but it still moves lastClickTime.
    if(System.currentTimeMillis() - lastClickTime < 1000L || clickCount == 0) {
      clickCount++;
      if(clickCount >= 5) {
        clickCount = 0;
        gameplayScreen.levelPanel.onKey((byte)16);
        return;
      }
    } else {
      clickCount = 0;
    }
    lastClickTime = System.currentTimeMillis();
  }

  /**
   * Creates the player once, passing 10, then loads ten clips into slots 0 to 9. Only slot 0 gets
   * loop count -1; the rest get 1. playSound's number is the slot index given to playClip.
   */
  public void initSound() {
    if(soundPlayer == null)
      soundPlayer = new SoundPlayerImpl(this, 10);
    soundPlayer.loadSound(0, 8198, -1, 1);
    soundPlayer.loadSound(1, 8192, 1, 1);
    soundPlayer.loadSound(2, 8193, 1, 1);
    soundPlayer.loadSound(3, 8195, 1, 1);
    soundPlayer.loadSound(4, 8196, 1, 1);
    soundPlayer.loadSound(5, 8199, 1, 1);
    soundPlayer.loadSound(6, 8202, 1, 1);
    soundPlayer.loadSound(7, 8200, 1, 1);
    soundPlayer.loadSound(8, 8203, 1, 1);
    soundPlayer.loadSound(9, 8197, 1, 1);
    soundPlayer.setEnabled(true);
  }

  /**
   * Clears to black. If either canvas dimension matches the design size, it draws the subscription
   * screen, the menu or the level. Otherwise it marks the screen invisible and draws a two-line
   * rotate message: texts 70 and 71 once fonts exist, or built-in English before that.
   */
  public void paint(Graphics g) {
    String firstLine = null;
    String secondLine = null;
    // Set on every paint and cleared below on a size mismatch, so update runs again as soon as a
    // matching paint happens.
    screenVisible = true;
    lastWidth = getWidth();
    MainScreen.backgroundDrawn = false;
    if(clearBackground) {
      g.setColor(0);
      g.fillRect(0, 0, designWidth, designHeight);
    }
    if( designWidth == getWidth() || designHeight == getHeight()) { 
        if(BloonsMIDlet.checkingSubscription) {
          drawSubscriptionStatus(g);
          return;
        }
        if(gameState == 0)
          menuScreen.paint(g);
        else
        if(gameState == 1)
          gameplayScreen.paint(g);
      return;
    }
    // Portrait orientation: ask the user to rotate the device
    screenVisible = false;
    g.setColor(0);
    fillRect(g, 0, 0, designHeight, designWidth);
    g.setColor(0xffffff);
    if(MainScreen.fonts != null) {
      // Texts are loaded and the archive reset only on the first mismatched paint; textsLoaded
      // stops later paints from reloading them.
      if(!textsLoaded) {
        loadTexts(0x2400);
        ResourceManager.resetArchive();
        textsLoaded = true;
      }
      firstLine = getText(70);
      secondLine = getText(71);
    } else {
      firstLine = "Please rotate the screen";
      secondLine = "to view this application";
    }
    selectFont(2);
    drawString(g, firstLine, centerY, centerX - getFontHeight(), rowHeightSmall);
    drawString(g, secondLine, centerY, centerX, rowHeightSmall);
  }

  /**
   * The default button coordinates are restored every frame before the menu update, so the
   * alternate set applies only in frames where the menu ends in state 8. An idle unit spawns only
   * when MapObject.random(500) returns 99.
   */
  private void updateEntities() {
    int frameTime = getFrameTime();
    LevelScreen.activeButtonXs = LevelScreen.buttonXs;
    LevelScreen.activeButtonYs = LevelScreen.buttonYs;
    if(gameState == 0) {
      menuScreen.update(frameTime);
      if(menuScreen.state == 8) {
        LevelScreen.activeButtonXs = LevelScreen.alternateXs;
        LevelScreen.activeButtonYs = LevelScreen.alternateYs;
      }
    } else
    if(gameState == 1)
      gameplayScreen.update();
    for(int j = 0; j < units.length; j++)
      if(units[j].isActive())
        units[j].update();
      else
      if(MapObject.random(500) == 99)
        units[j].spawn();
  }

  /**
   * Leaves the gameplay view if one is open, then runs handleEvent(3) for the stop steps and the
   * base class's handling.
   */
  public void stopGameplay() {
    if(menuScreen != null && menuScreen.gameplayView != null &&
       !BloonsMIDlet.checkingSubscription)
      menuScreen.gameplayView.onExit();
    handleEvent(3);
  }

  /**
   * Records the sound unless it is 7. Sound 7 plays without being remembered and leaves
   * soundPlaying false, so resumeGame will not restart it. With sound unavailable, only the record
   * happens. Any exception is printed and ignored.
   */
  public static void playSound(int i) {
    try {
      if(i != 7)
        currentSound = i;
      if(!soundAvailable) {
        return;
      }
      // stopSound clears soundPlaying, which is set again just below for every sound except 7.
      stopSound();
      if(i != 7) {
        soundPlaying = true;
      } else {
        soundPlaying = false;
      }
      soundPlayer.setEnabled(true);
      if(i == 0)
        soundPlayer.playClip(0, i);
      else
        soundPlayer.playClip(0, i);
    }
    catch(Exception exception) {
      System.out.println((new StringBuffer()).append(
          "error while playing the sound ").append(exception).toString());
    }
  }

  /**
   * 0xffffffff is -1 as the loop count. A missing player causes an exception that is printed and
   * ignored.
   */
  public static void stopSound() {
    try {
      soundPlaying = false;
      soundPlayer.setLoop(0xffffffff);
      soundPlayer.setEnabled(false);
    }
    catch(Exception exception) {
      System.out.println((new StringBuffer()).append(
          "error while stopping the sound ").append(exception).toString());
    }
  }

  public static void setSoundEnabled(boolean enabled) {
  }

  /**
   * Steps of 30, capped at 100: from 0, repeated calls give 30, 60, 90, 100.
   */
  public static void volumeUp() {
    soundVolume += 30;
    if(soundVolume > 100)
      soundVolume = 100;
    soundPlayer.setChannelVolume(0, soundVolume);
  }

  /**
   * Steps of 30, floored at 0: from 100, repeated calls give 70, 40, 10, 0.
   */
  public static void volumeDown() {
    soundVolume -= 30;
    if(soundVolume < 0)
      soundVolume = 0;
    soundPlayer.setChannelVolume(0, soundVolume);
  }

  /**
   * Draws text 0x40 in a box centered horizontally, with icon 0 for moveCounter 0 to 2 and icon 1
   * for 3 to 5. The box sits at the bottom in the menu and at the top in a level.
   */
  public void drawBanner(Graphics g) {
    if(LevelScreen.effectImages == null || !BloonsMIDlet.showBanner)
      return;
    String text = getText(0x40);
    setFont(MainScreen.fonts);
    int boxWidth = stringWidth(text);
    int iconWidth = LevelScreen.effectImages[0].width;
    int iconHeight = LevelScreen.effectImages[0].height;
    // The box width is text width + icon width + 10. For example 200 + 20 + 10 = 230 gives x =
    // (640 - 230) / 2 = 205.
    boxWidth += iconWidth + 10;
    int lineHeight = getFontHeight();
    int x = (designWidth - boxWidth) / 2;
    // The box starts 2 pixels above y and is 4 pixels taller than a line, so its bottom lands on
    // the screen edge.
    int y = designHeight - lineHeight - 2;
    if(gameState == 1)
      y = 2;
    g.setColor(0x61737f);
    fillRoundRect(g, x, y - 2, boxWidth, lineHeight + 4, 0, 0);
    if(Config.moveCounter == 0 || Config.moveCounter == 1 || Config.moveCounter == 2) {
      LevelScreen.effectImages[0].draw(g, x + 2, y + (lineHeight - iconHeight) / 2, 0);
    } else {
      LevelScreen.effectImages[1].draw(g, x + 2, y + (lineHeight - iconHeight) / 2, 0);
    }
    drawString(g, text, x + iconWidth + 5, y, rowHeightMedium);
  }

  /**
   * x and y are not used; drawBanner places itself.
   */
  public void drawOverlay(Graphics g, int x, int y) {
    drawBanner(g);
  }

  /**
   * The validating text is centered on the width of its one-dot form, so the longer forms grow to
   * the right. The other states center on centerX through the anchor fields.
   */
  private void drawSubscriptionStatus(Graphics g) {
    Font font = Font.getFont(0, 0, 0);
    g.setFont(font);
    g.setColor(0);
    g.fillRect(0, 0, designWidth, designHeight);
    g.setColor(0xffffff);
    int i = font.getHeight();
    int j = font.stringWidth("Validating subscription .");
    switch(subscriptionState) {
      default:
        break;

      case 1:
        // Dots follow moveCounter in pairs: one dot for 0 and 1, two for 2 and 3, three for 4 and
        // 5.
        if(Config.moveCounter == 0 || Config.moveCounter == 1)
          g.drawString("Validating subscription .", centerX -
              (j >> 1), centerY - i, rowHeightMedium);
        else
        if(Config.moveCounter == 2 || Config.moveCounter == 3)
          g.drawString("Validating subscription ..", centerX -
              (j >> 1), centerY - i, rowHeightMedium);
        else
          g.drawString("Validating subscription ...", centerX -
              (j >> 1), centerY - i, rowHeightMedium);
        return;

      case 3:
        g.drawString("Launching application", centerX, centerY - i, rowHeightSmall);
        break;

      case 2:
        g.drawString("Invalid subscription", centerX, centerY - i, rowHeightSmall);
        g.drawString("Please go to your", centerX, centerY, rowHeightSmall);
        g.drawString("account to renew", centerX, centerY + i, rowHeightSmall);
        g.drawString("Tap to exit", centerX, designHeight, rowHeightTiny);
        break;
      }
  }

  // Server reply: "X" marks an invalid subscription, "S20500101" a valid one
  public void onSubscriptionResponse(int i, byte data[]) {
    // A negative status marks the subscription invalid. Any reply other than the two known strings
    // leaves subscriptionValid unchanged. requestState becomes 2 in every case, so
    // updateSubscription stops waiting.
    if(i < 0) {
      subscriptionValid = false;
    } else {
      String s = new String(data);
      if("X".equals(s))
        subscriptionValid = false;
      else
      if("S20500101".equals(s))
        subscriptionValid = true;
    }
    requestState = 2;
  }

  static {
    // handleEvent and paint compare the canvas against this design size.
    designWidth = 640;
    designHeight = 360;
    centerX = designWidth >> 1;
    centerY = designHeight >> 1;
    // drawString takes these values as Graphics anchors: 17 is HCENTER|TOP, 20 is LEFT|TOP and 33
    // is HCENTER|BOTTOM.
    rowHeightSmall = 17;
    rowHeightMedium = 20;
    rowHeightLarge = 24;
    rowHeightXLarge = 36;
    rowHeightXXLarge = 40;
    rowHeightTiny = 33;
    soundAvailable = false;
    soundPlaying = false;
    // Starts in the released state, so update repeats no press before the first touch.
    pointerAction = 7;
    debugMode = false;
    subscriptionState = 1;
    subscriptionValid = false;
  }
}
