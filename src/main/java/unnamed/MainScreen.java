/*
 * Drives the game's front-end screens as a state machine held in `state`, with `subState` as the
 * cursor inside a screen. While `state` is 0, each paint runs one loading step until fonts,
 * sprites and views exist. Timed splash screens then lead to a loader, the language choice, a
 * sound choice, a setup prompt and the main menu. The level grid, the two HighScoreForm views,
 * help, about, link, quit and purchase dialogs all branch from that menu. Keys enter through
 * onKeyPressed, which routes them to onSelect, onBack, moveSelection and the side-key handlers.
 * update advances timers and background scrolling each tick, paint draws the current state, and
 * the static sprite arrays and offsets are shared with other screens.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the owning GameScreen, which supplies fonts, texts, sound and drawing helpers. The static
 * sprite arrays are filled lazily and read by other screens through their public static fields.
 */
public class MainScreen {

    private GameScreen game;

    /**
     * The state values used here are: 0 loading, 1 and 3 timed splashes, 2 loader, 4 language
     * menu, 5 sound choice, 6 setup prompt, 7 main menu, 8 level grid, 9 and 10 HighScoreForm
     * views, 11 help, 12 link dialog, 14 about text, 16 quit dialog, 18 buy dialog and 19 exit
     * splash.
     */
    public int state = 0;

    /**
     * Holds the highlighted language index in state 4, and the main menu item (11 to 16) that
     * onSelect dispatches on in state 7.
     */
    public int subState = 0;
    /**
     * Loaded in init step 1, or in step 2 if still null, and passed to game.setFont before most
     * text drawing.
     */
    public static Sprite[] fonts;
    public static Sprite[] mapSprites;
    public static Sprite[] hudSprites;
    public static Sprite[] buttonSprites; // button images
    /**
     * Drawn by paintBackground from the last entry down to index 1, and moved by
     * updateBackgroundScroll. Both index bgOffsetX and bgOffsetY, which have six entries, so these
     * loops rely on there being at most six layers.
     */
    private static Sprite[] backgroundSprites;
    /**
     * paintBackground draws entry 1 behind the background layers and entry 0 over them, both at
     * the origin.
     */
    public static Sprite[] frameSprites; // frames for backgrounds
    /**
     * Entries 0, 1 and 2 are the left end, middle and right end of a label bar; 3, 4 and 5 are the
     * same pieces drawn while that soft key is pressed.
     */
    public static Sprite[] textSprites; // soft key bar pieces
    public static Sprite[] uiSprites;

    private Sprite[] splashSprites;
    private Sprite[] helpSprites;
    /**
     * Each sprite j is drawn twice, at slots j and j+4 of scrollX/scrollY, so the ten position
     * slots serve up to six sprites.
     */
    private Sprite[] scrollSprites; // background scrolling sprites

    /**
     * Created in loadResources, filled once with a gradient, and passed to every paintBackground
     * call.
     */
    public static Image backBuffer;

    private LevelData helpTable;
    private LevelData sceneLoader;
    private LoadingView progressView;
    private String[] languageNames;
    private String[] selectLabels;

    private int pendingAction = -1;
    /**
     * Width in pixels of the red bar drawn in state 0. The init steps raise it up to 80, after
     * which each paint adds 2 until update sees it pass designWidth - 265.
     */
    private int progress = 0;
    /**
     * Index of the next runInitStep case. The first paint moves it from 0 to 1 without loading
     * anything, and loading ends once it passes 9.
     */
    private int initStep = 0;
    
    /**
     * Shared by several timers: the splash and exit delays in update, the bounce step in
     * updateTransition and the blink toggle in paintBlinkButton. Resetting it for one timer
     * restarts the clock of any other that reads it in the same state.
     */
    public long timestamp = 0;
    /**
     * Milliseconds that state 3 waits before moving on to the loader, state 2.
     */
    public static int splashDelay = 3500;
    /**
     * Milliseconds that state 1 waits before state 3. Half of it, 1750 ms, is the exit-splash
     * delay in state 19.
     */
    public static int titleDelay = 3500;
    /**
     * Image 1 shows for this long, then image 2 for a tenth of it (200 ms).
     */
    private static int blinkDelay = 2000; // blink period of the button
    private boolean blinkOn = false;

    /**
     * Quadrupled to get the milliseconds between one-pixel bounce steps of the state 6 prompt: 30
     * gives 120 ms.
     */
    public static int bounceInterval = 30;
    /**
     * Read when leaving state 10: true puts the menu cursor on item 11, false on item 13. It is
     * cleared whenever either HighScoreForm view is left.
     */
    public boolean quitRequested = false;

    public int extraOffset = 6;
    /**
     * Top of the language list. With centerY 160 it is 80, and language i is drawn at 80 +
     * rowHeight * (i + 1).
     */
    public int textStartY = GameScreen.centerY >> 1;
    public int lineSpacing = 15;

    public MenuPanel mainMenu;
    public LevelGridMenu levelGrid;
    public HighScoreForm gameplayView;

    /**
     * Horizontal positions of the background layers, advanced each tick by updateBackgroundScroll
     * and wrapped past the right edge.
     */
    public static int[] bgOffsetX;
    public static int[] bgOffsetY;
    /**
     * Both arrays are rebuilt in loadResources and replaced by the default arrays in applyLayout.
     * paintScrollingLayers decrements the Y values in place.
     */
    public static int[] scrollX;
    public static int[] scrollY;
    /**
     * Static, so it survives screen changes. It is 0 after loading and after leaving state 9, and
     * 0 makes main menu item 13 open state 10 instead of starting state 9.
     */
    public static int selectedLevel = 0;
    public MessageBox messageBox;
    /**
     * Passed to messageBox.showText for the help and about texts; init step 9 sets it to 15.
     */
    public int messageDelay = 0;
    public int messageSpeed = 3;
    /**
     * Inset of the white inner panel: it is subtracted from the black outer panel's width and
     * height, and the inner panel starts 2 px in.
     */
    public int panelBorder = 4;
    
    // cheat code variables
    short[] keyBuffer = new short[7];
    /**
     * Number of entries stored in keyBuffer, from 0 to 7. Only resetKeyBuffer sets it back to 0.
     */
    short keyCount = 0;
    public static boolean cheatUnlocked = false;
    /**
     * Each entry is a digit from 0 to 9, or 35 for the '#' key. onKeyPressed compares all seven
     * buffered entries with this sequence only while cheatUnlocked is false.
     */
    short[] cheatCodeA = {1, 4, 7, 4, 7, 6, 35}; // unlock
    /**
     * Compared only while cheatUnlocked is true; a full match clears the flag.
     */
    short[] cheatCodeB = {3, 4, 7, 4, 7, 6, 35}; // lock
    /**
     * 0 means no sequence is in progress. Any other value lets the next key count only within 1000
     * ms, and update in state 14 clears the buffer once 1000 ms have passed.
     */
    long lastKeyTime = 0;
    /**
     * While true, onKeyPressed drops every key after the code check, and paintLevelIntro draws
     * cheatMessage in a box.
     */
    boolean showingCheatMessage;
    String cheatMessage = "";
    
    public static int topMargin = 120,
    bottomMargin = 65;

    public static boolean backgroundDrawn = false;
    /**
     * Second stage of the state 18 dialog. When false, paintDialog shows texts 60 and 5 and select
     * opens the second stage. When true, it shows texts 2 and 3, and the next select starts
     * StoreLinkTask.
     */
    boolean helpOpen = false;
    
    /**
     * Built once by applyLayout and then assigned to scrollX/scrollY by reference. Because the
     * arrays are shared, the decrements in paintScrollingLayers change these defaults too.
     */
    int[] defaultScrollX = null;
    int[] defaultScrollY = null;
    /**
     * Bounce direction of the state 6 prompt: false moves scrollOffset up by one per step, true
     * moves it down.
     */
    boolean scrollReverse = false;
    int textY = 0;
    int scrollOffset = 0;
    /**
     * Horizontal offset of the sliding dialogs. resetSlide sets it to designWidth, and
     * paintMessage and paintDialog take 20 off per paint down to 0, so with designWidth 240 a
     * slide lasts 12 paints. In the dialog states, select and back act only once it reaches 0.
     */
    public int slideX = 0;
    /**
     * A quarter of designWidth. paintMessage shifts its panel right by half of this and narrows it
     * by all of it, which leaves equal margins: with 240 px the margin is 60 and the panel spans x
     * 31 to 209.
     */
    public static int slideMargin = GameScreen.designWidth / 4;

    public MainScreen(GameScreen game) {
        progress = 0;
        this.game = game;
        state = 0;
    }

    /**
     * Called from paintInitProgress on each state 0 paint while initStep is at most 9, so loading
     * is spread over frames. The progress value of 10 set here stays for step 1, which does not
     * set its own.
     */
    public void init() {
        progress = 10;
        runInitStep();
    }

    /**
     * Creates the two menus if they are missing. onSelect also creates them when needed, so either
     * path leaves them ready.
     */
    public void initViews() {
        if (levelGrid == null) {
            levelGrid = new LevelGridMenu(game);
        }
        if (mainMenu == null) {
            mainMenu = new MenuPanel(game);
        }
    }

    /**
     * The first call loads the background layers and their offsets, the gradient back buffer, the
     * scrolling sprites and their start positions, all guarded by backgroundSprites. The frame and
     * label-bar sprites have their own null guards. Init steps 2 and 5 both call this, and the
     * guards keep the second call cheap.
     */
    public void loadResources() {
        if (backgroundSprites == null) {
            backgroundSprites = ResourceManager.loadSprites(2052);
            // Six horizontal offsets; entries 0 and 3 stay at 0 until updateBackgroundScroll moves
            // them.
            bgOffsetX = new int[6];
            bgOffsetX[1] = GameScreen.centerX;
            bgOffsetX[2] = GameScreen.centerX >> 1;
            bgOffsetX[4] = GameScreen.centerX;
            bgOffsetX[5] = GameScreen.centerX >> 1;

            // Vertical offsets stay fixed after this, because only the X offsets are scrolled;
            // entries 0 and 4 remain at 0.
            bgOffsetY = new int[6];
            bgOffsetY[1] = 30;
            bgOffsetY[2] = 40;
            bgOffsetY[3] = 100;
            bgOffsetY[5] = 20;
            
            // Image.createImage with a width and height returns a mutable image, so its Graphics
            // can be drawn into. The gradient runs between the two RGB colours given.
            backBuffer = Image.createImage(GameScreen.designWidth, GameScreen.designHeight);
            game.fillGradient(backBuffer.getGraphics(), 0, 0, GameScreen.designWidth, GameScreen.designHeight, 0x2EABFF, 0xC9E9FF);

            scrollSprites = ResourceManager.loadSprites(2050);
            // spacing, twice the sprite width, keeps the second copy of each object clear
            // of the first horizontally.
            int spriteHeight = scrollSprites[0].getFrameHeight(0);
            int spacing = scrollSprites[0].getFrameWidth(0) << 1;
            // initial positions of the scrolling objects
            scrollX = new int[]{GameScreen.centerX + (GameScreen.centerX >> 1),GameScreen.designWidth-spacing, GameScreen.centerX>>2,  GameScreen.centerX-(GameScreen.centerX >> 1)  , GameScreen.centerX - spacing,  (GameScreen.centerX + (GameScreen.centerX >> 1)) - spacing,
                 GameScreen.designWidth - (spacing >> 1), (GameScreen.centerX >> 2) - spacing,  (GameScreen.centerX-(GameScreen.centerX >> 1)) - spacing,  GameScreen.centerX-spacing};
            // Every start point is below the bottom edge and staggered by powers of two of the
            // sprite height, so the objects come into view at different times. With spriteHeight = 20, the
            // offsets run from 10 px up to 5120 px, and at 1 px per paint the last one takes 5120
            // paints to reach the bottom edge.
            scrollY = new int[]{GameScreen.designHeight + (spriteHeight << 1), GameScreen.designHeight + (spriteHeight << 2),GameScreen.designHeight + (spriteHeight << 3),  GameScreen.designHeight + (spriteHeight << 4), GameScreen.designHeight + spriteHeight,
                GameScreen.designHeight + (spriteHeight << 5), GameScreen.designHeight + (spriteHeight >> 1), GameScreen.designHeight + (spriteHeight << 6),  GameScreen.designHeight + (spriteHeight << 7),  GameScreen.designHeight + (spriteHeight << 8)};
        }
        if (frameSprites == null) {
            frameSprites = ResourceManager.loadSprites(3073);
        }

        if (textSprites == null) {
            textSprites = ResourceManager.loadSprites(7172);
        }

        ResourceManager.resetArchive();
    }

    /**
     * Puts the scrolling objects back on the default layout. It reads scrollSprites, so
     * loadResources must have run first, and it builds the default arrays only once, from the same
     * formulas loadResources uses.
     */
    public void applyLayout() {
       
        int spriteHeight = scrollSprites[0].getFrameHeight(0);
        int spacing = scrollSprites[0].getFrameWidth(0) << 1;
        if (defaultScrollX == null) {
            defaultScrollX = new int[]{GameScreen.centerX + (GameScreen.centerX >> 1),GameScreen.designWidth-spacing, GameScreen.centerX>>2,  GameScreen.centerX-(GameScreen.centerX >> 1)  , GameScreen.centerX - spacing,  (GameScreen.centerX + (GameScreen.centerX >> 1)) - spacing,
                 GameScreen.designWidth - (spacing >> 1), (GameScreen.centerX >> 2) - spacing,  (GameScreen.centerX-(GameScreen.centerX >> 1)) - spacing,  GameScreen.centerX-spacing};
            defaultScrollY = new int[]{GameScreen.designHeight + (spriteHeight << 1), GameScreen.designHeight + (spriteHeight << 2),GameScreen.designHeight + (spriteHeight << 3),  GameScreen.designHeight + (spriteHeight << 4), GameScreen.designHeight + spriteHeight,
                GameScreen.designHeight + (spriteHeight << 5), GameScreen.designHeight + (spriteHeight >> 1), GameScreen.designHeight + (spriteHeight << 6),  GameScreen.designHeight + (spriteHeight << 7),  GameScreen.designHeight + (spriteHeight << 8)};
        }
        // Assigns the arrays rather than copying them, so later scrolling moves the default values
        // as well.
        scrollX = defaultScrollX;
        scrollY = defaultScrollY;
    }
   
    /**
     * Draws the state 18 dialog: scenery, then a panel anchored near the bottom instead of
     * centred, then the message box text, the progress view and, once the slide ends, the soft-key
     * labels. Those labels depend on buyEnabled and helpOpen.
     */
    private void paintDialog(Graphics g) {
        paintBackground(g, backBuffer);
        paintScrollingLayers(g);
        int fontGap = 3;
        int sizey = fontGap + 1,
                padx = 10,
                shadow = 2;
        // Slides the panel in by 20 px per paint and clamps at 0, which also gates select and back
        // in onSelect and onBack.
        slideX -= 20;
        if (slideX < 0) {
            slideX = 0;
        }
        game.setFont(fonts);
        int hh = game.getFontHeight();
        // Three text rows plus two rows padded by the shadow, rounded up to an even value so that
        // totalH >> 1 is exact. A font height of 12 gives 36 + 28 = 64; a height of 13 gives 39 +
        // 30 = 69, which becomes 70.
        int totalH = (3 * hh) + ((hh + shadow) << 1);
        if (totalH % 2 != 0) {
            totalH = totalH + 1;
        }
        // Leaves one text row plus fontGap + 1 below the panel for the soft-key labels. With
        // designHeight 320, totalH 64 and hh 12, the top is 320 - (64 + 16) = 240.
        int yleft = GameScreen.designHeight - (totalH + (hh + fontGap + 1));

        g.setColor(0);
        g.fillRoundRect(slideX + 1, yleft, GameScreen.designWidth - 2, totalH, 10, 10);

        g.setColor(0xFFFFFF);
        g.fillRoundRect(slideX + 2 + 1, yleft + 2, GameScreen.designWidth - 2 - panelBorder, totalH - panelBorder, 5, 5);

        int x = slideX + (GameScreen.centerX - (messageBox.getWidth() >> 1));
        // Vertical anchor for the text block, half a panel plus one padded row above the bottom:
        // 320 - (32 + 14) = 274 with the numbers above.
        int y = GameScreen.designHeight - ((totalH >> 1) + (hh + shadow));

        messageBox.paint(g, x, y, GameScreen.designWidth, 3 * hh, 5, 3);

        // Restores the full-screen clip after the message box, so that any clip it left cannot cut
        // off the soft-key bars.
        g.setClip(0, 0, GameScreen.designWidth, GameScreen.designHeight);

        game.setFont(fonts);
        hh = game.getFontHeight();
        y = GameScreen.designHeight - (hh + fontGap + 1);
        progressView.paint(g);
        // The labels appear only once the panel has fully slid in, which matches when select and
        // back start to act.
        if (slideX == 0) {
            if (BloonsMIDlet.buyEnabled) {

                if (helpOpen) {
                    paintSoftKeyText(g, game.getText(2), game.getText(3));
                } else {
                    paintSoftKeyText(g, game.getText(60), game.getText(5));
                }
            } else {
                paintSoftKeyText(g, null, game.getText(5));
            }
        }
    }
   
    /**
     * Used by the exit path, because leaving the loader drops splashSprites through clearSprites
     * while state 19 still draws them.
     */
    private void loadSplashSprites() {
        if (splashSprites == null) {
            splashSprites = ResourceManager.loadSprites(7170);
        }
    }

    /**
     * Runs one loading stage chosen by initStep and then increments it. Cases 1 to 9 each load one
     * slice and most set progress; any other value only increments. Each case checks for null
     * first, so work already done is skipped.
     */
    private void runInitStep() {
        switch (initStep) {
            case 1:
                if (uiSprites == null) {
                    uiSprites = ResourceManager.loadSprites(0x1000);
                }
               if (LevelScreen.buttonImages ==null ) {
                 LevelScreen.buttonImages = ResourceManager.loadSprites(0xc00);
              } 
                if (fonts == null) {
                    fonts = ResourceManager.loadSprites(2053);
                }
                ResourceManager.resetArchive();
                game.clearBackground = false;

                break;
            case 2:
                // Backgrounds load this early only when game.gameState is 1; step 5 loads them in
                // any case.
                if (game.gameState == 1) {
                    loadResources();
                }
                if (fonts == null) {
                    fonts = ResourceManager.loadSprites(2053);
                }
                progress = 30;
                ResourceManager.resetArchive();
                break;
            case 3:
                // Maps each language code in the MIDlet's list to a display name. A code outside
                // the five listed leaves its entry null.
                if (languageNames == null) {
                    languageNames = new String[BloonsMIDlet.languages.size()];
                    for (int i = 0; i < languageNames.length; i++) {
                        String s = (String) BloonsMIDlet.languages.elementAt(i);
                        if (s.equals("en-GB")) {
                            languageNames[i] = "ENGLISH";
                        } else if (s.equals("fr-FR")) {
                            languageNames[i] = "FRAN\u00c7AIS";
                        } else if (s.equals("it-IT")) {
                            languageNames[i] = "ITALIANO";
                        } else if (s.equals("de-DE")) {
                            languageNames[i] = "DEUTSCH";
                        } else if (s.equals("es-ES")) {
                            languageNames[i] = "ESPA\u00d1OL";
                        }
                    }
                }
                // Built in the same order as languageNames, so the same index gives both the name
                // and the select label for a language.
                if (selectLabels == null) {
                    selectLabels = new String[BloonsMIDlet.languages.size()];
                    for (int i = 0; i < languageNames.length; i++) {
                        String s = (String) BloonsMIDlet.languages.elementAt(i);
                        if (s.equals("en-GB")) {
                            selectLabels[i] = "Select";
                        } else if (s.equals("fr-FR")) {
                            selectLabels[i] = "Selectionnez";
                        } else if (s.equals("it-IT")) {
                            selectLabels[i] = "Selezionare";
                        } else if (s.equals("de-DE")) {
                            selectLabels[i] = "AUSW\u00c4HLEN";
                        } else if (s.equals("es-ES")) {
                            selectLabels[i] = "Seleccionar";
                        }
                    }
                }
                progress = 40;
                game.initSound();
                ResourceManager.resetArchive();
                break;

            case 4:
                // Step 4 sets uiSprites as the current font; step 5 switches to fonts.
                game.setFont(uiSprites);
                if (splashSprites == null) {
                    splashSprites = ResourceManager.loadSprites(7170);
                }
                progress = 50;
                ResourceManager.resetArchive();
                break;
            case 5:
                game.setFont(fonts);
                loadResources();
                progress = 55;
                ResourceManager.resetArchive();
                break;
            case 6:
                // Created without data here; step 7 attaches the help table to it, so step 7
                // depends on this step having run first.
                if (progressView == null) {
                    progressView = new LoadingView();
                }
                selectedLevel = 0;
                progress = 60;
                ResourceManager.resetArchive();
                break;
            case 7:
                // helpSprites is the guard, so the table is looked up and passed to progressView
                // only once.
                if (helpSprites == null) {
                    helpSprites = ResourceManager.loadSprites(0x401);
                    helpTable = ResourceManager.lookupEntry(0x400);
                    helpTable.setSprites(helpSprites);
                    progressView.setData(helpTable);
                }
                progress = 65;
                ResourceManager.resetArchive();
                break;
            case 8:
                // Created with level 0, which step 6 has just set. ensureSprites is called here
                // because paintHelpScreen and paintLevelIntro draw its sprites[1].
                if (gameplayView == null) {
                    gameplayView = new HighScoreForm(game , selectedLevel);
                    gameplayView.ensureSprites();
                }
                progress = 70;
                ResourceManager.resetArchive();
                break;
            case 9:
                if (buttonSprites == null) {
                    buttonSprites = ResourceManager.loadSprites(2054);
                }
                hudSprites = ResourceManager.loadSprites(7171);
                // Rewinds the progress view that step 7 filled with the help table.
                updateLoader();
                if (messageBox == null) {
                    messageBox = new MessageBox(game);
                }
                if (LevelScreen.effectImages ==null ) {
                 LevelScreen.effectImages = ResourceManager.loadSprites(0x1001);
              } 
                ResourceManager.resetArchive();
                progress = 80;
                // Delay passed to messageBox.showText for the help and about texts.
                messageDelay = 15 ;
                break;
            default:
                break;
        }
        // Also runs in the default case, so after step 9 initStep reaches 10, which update
        // requires before leaving state 0.
        initStep++;
    }

    /**
     * Sets the progress view back to position 0 if there is one. Callers use it after creating a
     * new LoadingView, and updateTransition uses it in states 6 and 18 whenever the view has
     * nothing remaining.
     */
    public void updateLoader() {
        if (progressView != null) {
            progressView.setPosition(0);
        }

    }

    /**
     * Handles one key code. In state 14, digits and '#' are first fed to the code buffer. While a
     * code message is shown, every other key is dropped. In state 9, keys go to the view except
     * 29, which leaves it. Otherwise each direction accepts both a small code (1, 2, 5, 6) and the
     * ASCII digits '2', '4', '6', '8'.
     */
    public void onKeyPressed(byte key) {
        // cheat code input
        if (state == 14) {
             
            // Keys 53 and 8 close a shown message. This runs before the code check, so a digit
            // press that closes the message is also buffered.
            if ((key == 53 || key == 8) && showingCheatMessage ) {              
                showingCheatMessage = false ;
            }
            
            // 100 marks a key that is not part of a code. Digits become 0 to 9, and '#' keeps its
            // code 35.
            short digit = 100;
            if (key >= '0' && key <= '9') {
                digit = (short) (key - '0');
            } else if (key == 35) {
                digit = (short) key;
            }

            // A key counts only as the first of a sequence (lastKeyTime 0) or when it comes within
            // 1000 ms of the previous one. A late key is not counted at all, and the buffer waits
            // for update to clear it.
            if (digit != 100 && (System.currentTimeMillis() - lastKeyTime <= 1000 || lastKeyTime == 0)) {

                // Once seven entries are stored, further keys are not stored until resetKeyBuffer
                // runs, which update does 1000 ms after the last key.
                if (keyCount < keyBuffer.length) {
                    keyBuffer[keyCount] = digit;
                    lastKeyTime = System.currentTimeMillis();
                    keyCount++;

                    if (keyCount == keyBuffer.length) {
                        int i = 0 ;
                        // The unlock check returns on a match, so one sequence cannot unlock and
                        // then lock again within the same press. The loop leaves i at 7 only if
                        // every entry matched.
                        if (!cheatUnlocked) {
                            for (i = 0; i < keyBuffer.length; i++) {
                                if (keyBuffer[i] != cheatCodeA[i]) {
                                    break;
                                }
                            }
                            if (i == keyBuffer.length) {

                                cheatUnlocked = true;
                                showingCheatMessage = true;
                                cheatMessage = game.getText(66);
                                return;
                            }
                        }
                        // Reached only while unlocked; a failed unlock attempt leaves the flag
                        // false and skips this check.
                        if (cheatUnlocked) {
                            for (i = 0; i < keyBuffer.length; i++) {
                                if (keyBuffer[i] != cheatCodeB[i]) {
                                    break;
                                }
                            }
                            if (i == keyBuffer.length) {
                                cheatUnlocked = false;
                                showingCheatMessage = true;
                                cheatMessage = game.getText(62);
                                return;
                            }
                        }
                    }

                }

            }
        }
        
        // Blocks all further handling while a code message is up, including the direction, select
        // and back keys.
        if( showingCheatMessage) {
            return ;
        }
        
        if (state == 9) {
            // Leaves the view for the main menu with the cursor on item 11, clearing the chosen
            // level and LevelScreen.pendingReward first.
            if (key == 29) {
                selectedLevel = 0;
                LevelScreen.pendingReward = 0;
                state = 7;
                subState = 11;
                gameplayView.clear();
                GameScreen.playSound(0);
                quitRequested = false;
            } else {
                gameplayView.keyPressed(key);
            }

            return;
        }

        switch (key) {
            case 1:
            case 50:
                moveSelection(true);
                return;
            case 2:
            case 52:
                onLeftKey();
                return;
            case 5:
            case 54:
                onRightKey();
                return;
            case 6:
            case 56:
                moveSelection(false);
                return;
            case 8:
                // Key 8 acts as select except in states 5, 12, 16 and 18, where it is ignored and
                // only key 27 selects.
                if (state != 5 && state != 16 && state != 12 && state != 18) {
                    break;
                }
                return;
            case 27:
                break;
            case 29:
                onBack();
                return;
            // Any other key code is ignored.
            default:
                return;
        }
        // reached for key 27, and for key 8 outside the dialog states
        if (state != 6 || key != 27) {
            game.onSelectKey();
            onSelect();
        }
    }


    /**
     * Clears the code sequence: the count and timer go to zero and the entries become 0, so the
     * next digit starts a new sequence.
     */
    protected void resetKeyBuffer() {
        lastKeyTime = 0;
        keyCount = 0;
        for (int i = 0; i < keyBuffer.length; i++) {
            keyBuffer[i] = 0;
        }
    }

    /**
     * Advances the current state by one tick. Timed states compare System.currentTimeMillis with
     * timestamp, and most menu states also move the background layers.
     */
    public void update(int elapsed) {

        switch (state) {
            case 0: // loading resources
                // Loading ends once the bar is wider than designWidth - 265 and all nine steps
                // have run. With designWidth 360 the limit is 95: progress stops at 80 after step
                // 9 and needs eight more paints of +2 to reach 96.
                if (progress > GameScreen.designWidth - 265  && initStep > 9 ) {
                    state = 1;
                    timestamp = System.currentTimeMillis();
                    System.out.println(timestamp);
                }
                break;
            case 1:
                if (System.currentTimeMillis() - timestamp > titleDelay) {
                    state = 3;
                    timestamp = System.currentTimeMillis();
                }
                break;
            case 2: // loader screen
                updateBackgroundScroll();
                updateTransition(state);
                break;

            case 3:
                if (System.currentTimeMillis() - timestamp > splashDelay) {
                    state = 2;
                    timestamp = System.currentTimeMillis();
                }
                break;
            // Falls through to the shared background scroll after the grid's blink update.
            case 8:
                levelGrid.updateBlink();
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 16:
                updateBackgroundScroll();
                break;
            case 6:
            case 18:
                updateBackgroundScroll();
                updateTransition(state);
                break;
            case 7: // main menu page
                updateBackgroundScroll();
                mainMenu.reset();
                break;

            case 9:
                updateBackgroundScroll();
                gameplayView.update();
                break;
            case 14:
                updateBackgroundScroll();
                // A sequence left unfinished for more than 1000 ms is discarded; lastKeyTime 0
                // means none is in progress.
                if (System.currentTimeMillis() - lastKeyTime > 1000 && lastKeyTime != 0) {
                    resetKeyBuffer();
                }

                break;
            case 19: // exit screen

                // The exit splash stays up for half of titleDelay, 1750 ms, before gameplay is
                // stopped.
                if (System.currentTimeMillis() - timestamp > (titleDelay >> 1)) {
                    game.stopGameplay();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Ticks the progress view. When it has nothing remaining, states 6 and 18 rewind it. State 2
     * moves on instead: to the language menu if no language is set, or else it loads that
     * language's texts and opens the state 5 dialog. Leaving state 2 also drops the splash, help
     * and progress references.
     */
    void updateTransition(int checkState) {
        if (progressView != null && progressView.remaining() == 0) {
            if (checkState == 6 || checkState == 18) {
                updateLoader();
            } else {
                if (BloonsMIDlet.language == null) {
                    state = 4; // language menu
                    subState = 0;
                } else {
                    // The return value is unused. The call sets BloonsMIDlet.url from the property
                    // of BloonsMIDlet.language.
                    languageCodeFor(BloonsMIDlet.languages.indexOf(BloonsMIDlet.language));
                    applyLanguage();
                    state = 5;
                    resetSlide();
                    // The dialog is two thirds of designWidth wide; resetSlide has just reset the
                    // message box.
                    messageBox.show(1, (GameScreen.designWidth << 1) / 3, messageSpeed);
                }
                // Frees the loader resources; progressView becomes null, and the next states do
                // not call updateTransition.
                clearSprites();
            }
        } else if (progressView != null) {
            // Advances the progress view by 30 on each tick while it still has something
            // remaining.
            progressView.advance(30);
        }
        // Moves the prompt by one pixel every 120 ms. It rises until it passes 0, then falls until
        // it is below minus half the font height. Each step is taken after the direction check, so
        // with font height 12 the offset swings between about -8 and 2.
        if (checkState == 6) {
            // bounce the prompt text up and down
            if (scrollReverse) {
                if (scrollOffset < -(game.getFontHeight() >> 1)) {
                    scrollReverse = false;                  
                }

                if (System.currentTimeMillis() - timestamp > (bounceInterval << 2)) {
                    scrollOffset--;
                    timestamp = System.currentTimeMillis();
                }
            } else {
                if (scrollOffset > 0) {
                    scrollReverse = true;
                }
                if (System.currentTimeMillis() - timestamp > (bounceInterval << 2)) {
                    scrollOffset++;
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Draws the current state. Most menu states finish with game.drawOverlay at the bottom centre.
     * debugMode is cleared at the start of every paint, and the soft-key painters set it again.
     */
    public void paint(Graphics g) {
    	GameScreen.debugMode = false;
        switch (state) {
            case 0: // loading of resources
                paintInitProgress(g);
                break;

            case 1:
            case 19:
                fillScreen(g, 0x000000);
                // The splash image is centred with a 5 px shift right and down.
                splashSprites[1].draw(g, GameScreen.centerX - (splashSprites[1].getFrameWidth(0) >> 1) + 5, GameScreen.centerY - (splashSprites[1].getFrameHeight(0) >> 1) + 5, 0);
                if (state == 19) {
                    // The exit splash adds two more images, one near the top and one 14 px above
                    // the bottom edge.
                    splashSprites[2].draw(g, GameScreen.centerX - (splashSprites[2].getFrameWidth(0) >> 1), 4, 0);
                    splashSprites[3].draw(g, GameScreen.centerX - (splashSprites[3].getFrameWidth(0) >> 1), GameScreen.designHeight - 13 - 1, 0);
                }
                break;

            case 2: // loader screen
                paintLoadingScreen(g);
                break;
            case 3:
                fillScreen(g, 0x000000);
                splashSprites[0].draw(g, GameScreen.centerX - (splashSprites[0].getFrameWidth(0) >> 1), GameScreen.centerY - (splashSprites[0].getFrameHeight(0) >> 1), 0);
                break;

            case 4: // language menu
                // Draws only the names and the side buttons; the loader's scrolling objects are
                // not drawn in this state.
                paintLanguageMenu(g);
                break;
            case 5:
                // Text 73 as bottomText selects the soft-key bar layout; texts 2 and 3 are the
                // labels, and buttonImage 0 lets paintMessage draw the scenery itself.
                paintMessage(g, 2, 3, 73, 0, 5);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;
            case 6:
                paintSetup(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;

            case 7: // main menu page
                mainMenu.paint(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;

            case 8:
                levelGrid.render(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;

            case 9:
                paintBackground(g, backBuffer);
                paintScrollingLayers(g);

                gameplayView.paint(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;
            case 10:
                paintBackground(g, backBuffer);
                paintScrollingLayers(g);
                gameplayView.paintEntries(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;
            case 11:
                paintHelpScreen(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;
            case 12:
                paintMessage(g, 2, 3, 73, 0, 5);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;

            case 14:
                paintLevelIntro(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;

            // Nothing is drawn in state 15.
            case 15:

                break;

            case 16: // quit dialog
               
                paintMessage(g, 2, 3, 73, 0, 5);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;
            case 18:
                paintDialog(g);
                game.drawOverlay(g, GameScreen.centerX, GameScreen.designHeight);
                break;
            default:
                break;
        }

    }

    private void paintLoadingScreen(Graphics g) {
        paintBackground(g, backBuffer);
        progressView.paint(g);
    }

    /**
     * Loader scenery plus, in state 6 only, the bouncing prompt text.
     */
    private void paintSetup(Graphics g) {
        paintBackground(g, backBuffer);
        paintScrollingLayers(g);
        if (progressView != null) {
            progressView.paint(g);
        }
        if (state == 6) {
            game.setFont(fonts);
            // The prompt sits a quarter of centerY above the bottom, plus the bounce offset: with
            // designHeight 320 and centerY 160 that is 280 + scrollOffset.
            textY = scrollOffset + (GameScreen.designHeight - (GameScreen.centerY >> 2));
            game.drawString(g, game.getText(56), GameScreen.centerX, textY, GameScreen.rowHeightSmall);

        }
    }

    /**
     * Static so that other screens can draw the same scenery, which requires loadResources to have
     * run. The drawing order is frame 1, the background layers from last down to index 1 (index 0
     * is not drawn), frame 0 over them, and then every unit in GameScreen.units.
     */
    public static void paintBackground(Graphics g, Image back) {

        // Set on every call; nothing here clears it.
        backgroundDrawn = true;
        frameSprites[1].draw(g, 0, 0, 0);
        for (byte j = (byte) (backgroundSprites.length - 1); j > 0; j--) {
            backgroundSprites[j].draw(g, bgOffsetX[j], bgOffsetY[j], 0);
        }
        frameSprites[0].draw(g, 0, 0, 0);

        for (int i = 0; i < GameScreen.units.length; i++) {
            GameScreen.units[i].paint(g);
        }
    }

    /**
     * Moves and draws the rising objects. Sprite j is drawn at slots j and j+4, and both slots
     * rise one pixel per call, so their speed depends on the paint rate. The menu icon is drawn
     * only when gameState is not 1 and the state is not 8, 9, 10, 11, 14 or 18.
     */
    public void paintScrollingLayers(Graphics g) {
        for (byte j = (byte) (scrollSprites.length - 1); j >= 0; j--) {
            scrollY[j]--;
            scrollY[j + 4]--;
            // A slot more than one sprite height above the top wraps to one sprite height below
            // the bottom. With designHeight 320 and height 20, y = -21 becomes 340.
            if (scrollY[j] - 0 < -scrollSprites[j].getFrameHeight(0)) {
                scrollY[j] = GameScreen.designHeight
                        + (scrollSprites[j].getFrameHeight(0) - 0);
            }
            if (scrollY[j + 4] - 0 < -scrollSprites[j].getFrameHeight(0)) {
                scrollY[j + 4] = GameScreen.designHeight
                        + (scrollSprites[j].getFrameHeight(0) - 0);
            }
            scrollSprites[j].draw(g, scrollX[j], scrollY[j], 0);
            scrollSprites[j].draw(g, scrollX[j + 4], scrollY[j + 4], 0);
        }
        // In gameState 1 no icon is drawn, whether gameplay is running or finished; only the
        // non-gameplay branch below draws it.
        if (game.gameState == 1) {
            if (game.gameplayScreen != null
                    && !game.gameplayScreen.gameFinished) {
                return;
            }
        } else {
            switch (state) {
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 18:
                    return;
                default:

                    if (mainMenu != null) {
                        mainMenu.drawIcon(g, 3, GameScreen.centerX,  5);
                    }
                    break;

            }

        }

    }

    // fully clear the screen with a specified colour value
    private void fillScreen(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, GameScreen.designWidth, GameScreen.designHeight);
    }

    /**
     * The first paint only clears the screen and moves initStep to 1, so a black frame is shown
     * before any loading. Each later paint draws the bar and runs one init step.
     */
    private void paintInitProgress(Graphics g) {
        if (initStep == 0) {
            fillScreen(g, 0x000000);
            initStep++;
            return;
        }
        fillScreen(g, 0x000000);

        // progress bar
        g.setColor(0xffffff);
        // The frame starts 130 px from the left and is designWidth - 260 wide. The fill starts 2
        // px inside it and is progress px wide and 4 px tall.
        g.drawRect(130, GameScreen.centerY - 10, GameScreen.designWidth - 260, 8);
        g.setColor(0xff0000);
        g.fillRect(132, (GameScreen.centerY - 10) + 2, progress, 4);
        // Steps 1 to 9 stop at 80, so from then on the bar grows 2 px per paint until update's
        // width check ends loading.
        if (progress >= 80) {
            progress = progress + 2;
        }
        if (initStep <= 9) {
            init();
        }
    }

    /**
     * Lists every language name. The row at subState is wrapped in "< >" and shows that language's
     * select label as the left soft key; index and langIndex always advance together.
     */
    private void paintLanguageMenu(Graphics g) {
        paintBackground(g, backBuffer);

        game.setFont(fonts);

        byte rowHeight = (byte) game.getFontHeight();
        int index = 0, langIndex = 0;
        while (index < BloonsMIDlet.languages.size()) {
            if (subState == index) {
                // Row positions start one row below textStartY, so the first name is drawn at
                // textStartY + rowHeight.
                game.drawString(g, "< " + languageNames[langIndex] + " >", GameScreen.centerX, (textStartY + rowHeight + (rowHeight * langIndex)), GameScreen.rowHeightSmall);
                paintSoftKeyText(g, selectLabels[langIndex], null);
            } else {
                game.setFont(fonts);
                game.drawString(g, languageNames[langIndex], GameScreen.centerX, (textStartY + rowHeight + (rowHeight * langIndex)), GameScreen.rowHeightSmall);
            }
            index++;
            langIndex++;
        }
        paintRightSoftKey(g);
    }

    /**
     * Help screen: scenery, heading text 14, the centred sprite from gameplayView (created in init
     * step 8), the scrolled message text, a right label (text 6) with no left label (73), and the
     * side buttons.
     */
    private void paintHelpScreen(Graphics g) {

        paintBackground(g, backBuffer);
        paintScrollingLayers(g);
 
        paintCenteredText(g, 14, GameScreen.centerX, 10);
        gameplayView.sprites[1].draw(g, GameScreen.centerX - (gameplayView.sprites[1].getFrameWidth(0) >> 1), GameScreen.centerY - (gameplayView.sprites[1].getFrameHeight(0) >> 1), 0);
        messageBox.paintText(g);
        // Resets the clip that messageBox.paintText may have narrowed, so that the soft keys are
        // not cut off.
        g.setClip(0, 0, GameScreen.designWidth, GameScreen.designHeight);
        paintSoftKeyLabels(g, 73, 6);
        paintRightSoftKey(g);
    }
    
    /**
     * Draws the buttons for slots 4 and 5 of LevelScreen's active button positions. pointerAction
     * 2 or 3 swaps in images 12 or 13 in place of 4 or 5. It sets debugMode, which paint clears
     * again.
     */
    public static void paintRightSoftKey(Graphics g) {
    	    GameScreen.debugMode = true;
    		  if(	 GameScreen.pointerAction == 2)
    		  {
    	    	  LevelScreen.buttonImages[0xc].draw(g, LevelScreen.activeButtonXs[4  ], LevelScreen.activeButtonYs[4], 0);
    	    		
    	      }
    	      else{
    	    	 	LevelScreen.buttonImages[4].draw(g, LevelScreen.activeButtonXs[4  ], LevelScreen.activeButtonYs[4], 0);
    	    		
    	    	}
    		  if(	 GameScreen.pointerAction == 3)
    	    	{
    	    		LevelScreen.buttonImages[0xd].draw(g, LevelScreen.activeButtonXs[5], LevelScreen.activeButtonYs[5], 0);
    	    	}
    	    	 else{
    	    	 	LevelScreen.buttonImages[5].draw(g, LevelScreen.activeButtonXs[5], LevelScreen.activeButtonYs[5], 0);
    	    	    	}    
    }
    
    /**
     * Same pattern for slots 0 and 1: pointerAction 0 or 1 selects images 10 or 11 in place of 2
     * or 3.
     */
    public static void paintLeftSoftKey(Graphics g) {
    	 GameScreen.debugMode = true;
   	     if(	 GameScreen.pointerAction == 0)
         {
   	    	  LevelScreen.buttonImages[0xa].draw(g, LevelScreen.activeButtonXs[0  ], LevelScreen.activeButtonYs[0], 0);
     	     }
      	      else 
      	     {
      	    	 LevelScreen.buttonImages[2].draw(g, LevelScreen.activeButtonXs[0  ], LevelScreen.activeButtonYs[0], 0);
      	    	}
      	         	    		 
      	    	if (	 GameScreen.pointerAction == 1)
       	    	{
      	    		LevelScreen.buttonImages[0x0b].draw(g, LevelScreen.activeButtonXs[1], LevelScreen.activeButtonYs[1], 0);
      	    	    	} 
      	    	 else
      	    	{
      	    	 LevelScreen.buttonImages[3].draw(g, LevelScreen.activeButtonXs[1], LevelScreen.activeButtonYs[1], 0);
      	    		}        
   }
   
     /**
      * About screen, drawn like paintHelpScreen with heading text 15. When a code message is
      * shown, it adds a framed box centred on the screen plus text 56 at the bottom edge.
      */
     private void paintLevelIntro(Graphics g) {
        paintBackground(g, backBuffer);
        paintScrollingLayers(g);
 
        paintCenteredText(g, 15, GameScreen.centerX, 10);
        gameplayView.sprites[1].draw(g, GameScreen.centerX - (gameplayView.sprites[1].getFrameWidth(0) >> 1), GameScreen.centerY - (gameplayView.sprites[1].getFrameHeight(0) >> 1), 0);
        messageBox.paintText(g);
        g.setClip(0, 0, GameScreen.designWidth, GameScreen.designHeight);
        paintSoftKeyLabels(g, 73, 6); 
        if ( showingCheatMessage){
            game.setFont(fonts);
            int textWidth = game.stringWidth(cheatMessage);
            int boxWidth = textWidth + 6;
            int boxHeight = game.getFontHeight() + 6;
            // Centres the text, then draws three nested boxes 3 px apart. With designWidth 240 and
            // a 100 px text, x is 67 and the boxes are 118, 112 and 106 px wide, starting at 61,
            // 64 and 67.
            int x = (GameScreen.designWidth-textWidth)/2 - 3;
            int y = ( (GameScreen.designHeight-game.getFontHeight())/2)-3;
            g.setColor(0x4F4F4F);
            g.fillRoundRect(x-6, y-6, boxWidth+12, boxHeight+12, 0, 0);
            g.setColor(0x212121);
            g.fillRoundRect(x-3, y-3, boxWidth+6, boxHeight+6, 0, 0);
            g.setColor(200,200, 200);
            g.fillRoundRect(x, y, boxWidth, boxHeight, 0,0);
            game.drawString(g, cheatMessage, x+3, y+3, GameScreen.rowHeightMedium);
             game.drawString(g, game.getText(56), GameScreen.centerX, GameScreen.designHeight, GameScreen.rowHeightTiny);
        }
        paintRightSoftKey(g);
    }
     

    /**
     * Draws a centred sliding dialog: the panel, the message box text, a blinking button above its
     * top right, an optional button image at the left edge, and either two soft-key bars or one
     * bottom text. The scenery is drawn first only when buttonImage is 0 and Config.countdown is
     * 0.
     */
    public void paintMessage(Graphics g, int leftText, int rightText, int bottomText, int buttonImage, int align) {

        int arcSize = 10,
                padx = 2,
                fontGap = 1;
        if (buttonImage == 0 && Config.countdown == 0) {
            paintBackground(g, backBuffer);
            paintScrollingLayers(g);
        }
        slideX -= 20;
        if (slideX < 0) {
            slideX = 0;
        }
        game.setFont(fonts);
        int hh = game.getFontHeight();
        // Three text rows plus two rows padded by padx, rounded up to even: with hh 12 that is 36
        // + 28 = 64.
        int totalH = (3 * hh) + ((hh + padx) << 1);
        if (totalH % 2 != 0) {
            totalH = totalH + 1;
        }
        // Panel centred vertically: with centerY 160 and totalH 64 the top is 128.
        int yleft = GameScreen.centerY  - (totalH >> 1);

        g.setColor(0);
        g.fillRoundRect(slideX + 1+(slideMargin/2), yleft, GameScreen.designWidth - 2 - slideMargin, totalH, arcSize, arcSize);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(slideX + 2 + 1+(slideMargin/2), yleft + 2, GameScreen.designWidth - 2 - panelBorder - slideMargin, totalH - panelBorder, 5, 5);

        int x = slideX + (GameScreen.centerX - (messageBox.getWidth() >> 1));
        int y = GameScreen.centerY;
        messageBox.paint(g, x + 2, y, GameScreen.designWidth - slideMargin , 3 * hh, align, 3);
        g.setClip(0, 0, GameScreen.designWidth, GameScreen.designHeight);

        // Right-aligns the blink button inside the panel's right margin; it moves with slideX, so
        // it slides in with the panel.
        int buttonX =  GameScreen.designWidth - buttonSprites[1].getFrameWidth(0) - (slideMargin/2) + slideX ;
        // Places the button above the panel top by half its own height plus 20 px.
        int buttonY = GameScreen.centerY - ( totalH >>  1 )  - (buttonSprites[1].getFrameHeight(0)>>1)  - 20 ;
        paintBlinkButton(g, buttonX, buttonY);

        if (buttonImage != 0) {

            // The optional image is drawn at x 2, centred vertically, and does not slide.
            buttonSprites[buttonImage].draw(g, 2, GameScreen.centerY - (buttonSprites[buttonImage].getFrameHeight(0) >> 1), 0);

        }
        game.setFont(fonts);
        hh = game.getFontHeight();
        int x1 = 0, imageW;
        y = GameScreen.designHeight;
        if (slideX == 0) {
            // 73 marks "no label" for leftText, rightText and bottomText, as in paintSoftKeyLabels.
            // With bottomText == 73, the two soft-key bars are drawn; otherwise that text is drawn
            // centred at the bottom.
            if (bottomText == 73 ) {

                int maxWidth = 0, barY, offset, segments;
                String leftLabel = game.getText(leftText);
                String rightLabel = game.getText(rightText);
                // If either label is absent, maxWidth stays 0 and each bar is sized to its own
                // label; otherwise both bars use the wider label, so the two bars match.
                if (leftText == 73 || rightText == 73) {
                    maxWidth = 0;
                } else {
                    if (game.stringWidth(leftLabel) > game.stringWidth(rightLabel)) {
                        maxWidth = (game.stringWidth(leftLabel));
                    } else {
                        maxWidth = (game.stringWidth(rightLabel));
                    }
                }                
                
                if (leftText != 73) {
                    x1 = 37 ;
                    imageW = (game.stringWidth(leftLabel));
                    hh = game.getFontHeight();
                    y = GameScreen.designHeight - 15 - hh;
                    if (maxWidth == 0) {
                        // One middle segment per full middle-sprite width of the text, plus 6: a
                        // 30 px label with a 4 px middle sprite gives 7 + 6 = 13 segments.
                        segments = ( imageW   / textSprites[1].width  ) + 6 ;
                    } else {
                    	 segments = ( (  maxWidth   /textSprites[1].width  ) + 6 )   ;

                    }                        
                    
                    // Centres the bar on the label at x1 = 37. With 13 segments of 4 px and 4 px
                    // end pieces the bar is 60 px wide; (60 - 30) / 2 = 15, so the bar starts at
                    // 22 and the label's centre, 52, is the bar's centre.
                    int xStart =  x1  - (  (segments * textSprites[1].width + (2*textSprites[ 0].width) -  imageW) / 2) ;

                    // Centres the bar vertically on the text row, which sits 15 px plus one font
                    // height above the bottom.
                    barY = y - ((textSprites[1].height - hh) / 2); 
                    
                    // The pressed pieces (3, 4, 5) are used while a key is pending and
                    // pointerAction is 4 for the left bar, or 5 for the right bar.
                    if (game.keyPending && 	 GameScreen.pointerAction == 4)
                    {
                    	 textSprites[3].draw(g,  xStart , barY , 0);
                    }
                    else{
                    textSprites[0].draw(g, xStart, barY, 0);
                    }
                    offset = textSprites[0].width;
                    for (int j = 0; j < segments; j++) {
                    	 if (game.keyPending && GameScreen.pointerAction == 4)
                         {
                         	 textSprites[4].draw(g,   xStart + offset, barY, 0);
                         }
                         else{
                        textSprites[1].draw(g,  xStart + offset, barY, 0);
                         }
                        offset += textSprites[1].width;
                    }
                    
                    if (game.keyPending && GameScreen.pointerAction == 4)
                    {
                    	  textSprites[5].draw(g,   xStart + offset , barY , 0);
                    }
                    else{
                    textSprites[2].draw(g, xStart + offset, barY, 0);
                    }
                    game.drawString(g, leftLabel, x1, y, GameScreen.rowHeightMedium);
                }
                if (rightText != 73) {
                    // The right label ends 37 px from the right edge, mirroring the left label's
                    // start at 37.
                    x1 = GameScreen.designWidth - 37;
                    imageW = (game.stringWidth(rightLabel)) ;
                    hh = game.getFontHeight(); 
                    int xStart = x1 - imageW;
                    y = GameScreen.designHeight - 15 - hh;  
                    if (maxWidth == 0) {
                        segments = ( imageW  / textSprites[1].width ) + 6 ;
                    } else {
                        segments = ( maxWidth / textSprites[1].width ) + 6 ;
                    }
                 		
                    // Same centring as the left bar, measured from the label's left edge, x1 -
                    // imageW.
                    xStart = x1 - imageW - (  (segments * textSprites[1].width + (2*  textSprites[ 0].width  ) -  imageW) / 2) ;
                    barY = y - ((textSprites[1].height - hh) / 2);                   
                   
                    if (game.keyPending && GameScreen.pointerAction == 5)
                    {
                    	textSprites[3].draw(g, xStart, barY, 0);
                    }
                    else{
                    textSprites[0].draw(g, xStart, barY, 0);
                    }
                    
                    offset = textSprites[0].width;
                    for (int j = 0; j < segments; j++) {
                    	 if (game.keyPending && GameScreen.pointerAction == 5)
                         {
                         	 textSprites[4].draw(g,  xStart + offset, barY, 0);
                         }
                         else{
                        textSprites[1].draw(g, xStart + offset , barY , 0);
                         }
                        offset += textSprites[1].width;
                    }
                    
                    if (game.keyPending && GameScreen.pointerAction == 5)
                    {
                    	  textSprites[5].draw(g,   xStart + offset, barY, 0);
                    }
                    else{
                    textSprites[2].draw(g, xStart + offset, barY , 0);
                    }

                    game.drawString(g, rightLabel, x1 - imageW, y, GameScreen.rowHeightMedium);
                   }
            } else {
                 // Any other bottomText is drawn as one line at the bottom edge in place of the
                 // bars.
                 game.drawString(g, game.getText(bottomText), GameScreen.centerX, y, GameScreen.rowHeightTiny);
            }
        }
    }

    /**
     * Alternates between image 1 for blinkDelay and image 2 for a tenth of it: 2000 ms and 200 ms.
     * It uses the shared timestamp, so another timer resetting it lengthens the current phase.
     */
    public void paintBlinkButton(Graphics g, int x, int y) {

        if (System.currentTimeMillis() - timestamp > blinkDelay && !blinkOn) {
            timestamp = System.currentTimeMillis();
            blinkOn = true;
        } else {
            if (System.currentTimeMillis() - timestamp > (blinkDelay / 10) && blinkOn) {
                timestamp = System.currentTimeMillis();
                blinkOn = false;
            }
        }

        if (!blinkOn) {
            buttonSprites[1].draw(g, x, y, 0);
        } else {
            buttonSprites[2].draw(g, x, y, 0);
        }
    }

  
    /**
     * Starts a slide-in: the dialog moves one screen width to the right and the message box is
     * reset. When a gameplay screen exists, LevelScreen.scrollX and its scrollCount are reset too.
     * Each caller here calls it before messageBox.show.
     */
    public void resetSlide() {
        messageBox.reset();
        slideX = GameScreen.designWidth;
        if (game.gameplayScreen != null) {
            LevelScreen.scrollX = GameScreen.designWidth;
        }
        if (game.gameplayScreen != null) {
            game.gameplayScreen.scrollCount = 0;
        }
    }

    /**
     * Draws a left and a right icon through paintSoftKeyIcon; a key of 0 leaves that side empty.
     */
    public void paintTwoLabels(Graphics g, int left, int right) {
        paintSoftKeyIcon(g, left, true);
        paintSoftKeyIcon(g, right, false );
    }
   /**
    * Maps a logical key to a button image. 0 draws nothing. Keys 2, 3 and 4 choose a pressed image
    * when pointerAction matches (5 for key 2, 4 for keys 3 and 4). Any other value is used
    * directly as an image index. Both icons sit 2 px above the bottom, at the x of active slot 0
    * or 1.
    */
   private void paintSoftKeyIcon(Graphics g, int key, boolean isLeft) {
        if (key == 0) {
            return;
        }

        switch (key) {
            case 2: // back button
            	 if (GameScreen.pointerAction == 5 )
                 {
                     key = 15;
                 }
                 else{
                  key = 7;
                 }
                break;
            case 3: // resume button
            	 if (GameScreen.pointerAction == 4)
            	 {
            		 key =  11 ;
                    }
                 else{
            	key = 3;
                 }
                break;
            case 4: // pause button
            	 if ( GameScreen.pointerAction == 4 )
                 {
                     key = 17;
                 }
                 else{
                key = 16;
                 }
                break;
            default:
                break;
        }
        int y;
        int x;
        if (isLeft) {
            x = LevelScreen.activeButtonXs[0];
            int h = LevelScreen.buttonImages[ key ].getFrameHeight(0);
            y = (GameScreen.designHeight - (h + 2));            
            LevelScreen.buttonImages[ key ].draw(g, x, y, 0);
        } else {           
            x = LevelScreen.activeButtonXs[1];
            LevelScreen.buttonImages[ key ].draw(g, x, GameScreen.designHeight - (LevelScreen.buttonImages[ key ].getFrameHeight(0) + 2), 0);
        }
    }

    /**
     * Turns text ids into labels; 73 means no label on that side.
     */
    public void paintSoftKeyLabels(Graphics g, int leftKey, int rightKey) {    
        String left = null;
        String right = null;
        if (leftKey != 73) {
            left = game.getText(leftKey);
        }
        if (rightKey != 73) {
            right = game.getText(rightKey);
        }
         paintSoftKeyText(g, left, right);
    }

    /**
     * Draws up to two label bars at the bottom, like paintMessage but with 5 extra segments and
     * each bar shifted 10 px outward. When both labels exist, both bars use the wider one. In
     * state 9 both use the width of text 7, regardless of the labels passed.
     */
    public void paintSoftKeyText(Graphics g, String left, String right) {
        game.setFont(fonts);
        int maxWidth = 0;
        if (left != null && right != null) {
            if (game.stringWidth(left) > game.stringWidth(right)) {
                maxWidth = (game.stringWidth(left));
            } else {
                maxWidth = (game.stringWidth(right));
            }
        }
        if (state == 9) {
            maxWidth = (game.stringWidth(game.getText(7)));
        }
        
        if (left != null)
        {
            int x1 = 37 ;
            int imageW = (game.stringWidth(left));
            int hh = game.getFontHeight();
            int y = GameScreen.designHeight - 15 - hh;
            int segments;
            if(maxWidth == 0) {
                // With a 4 px middle sprite and a 30 px label, 30 / 4 + 5 = 12 segments.
                segments = ( imageW   / textSprites[1].width  ) + 5 ;               
            } else {
            	 segments = ( (  maxWidth   /textSprites[1].width  ) + 5 )   ;
            }            
            
            int offset = 0 ;            
            
            // Centres the bar on the label as paintMessage does, then moves it 10 px toward the
            // left edge; the right bar below moves 10 px toward the right edge.
            int xStart = x1- (  (segments * textSprites[1].width + (2*  textSprites[ 0].width  ) -  imageW) / 2) - 10;

            int barY = y - ((textSprites[1].height - hh) / 2);                   
           
            if (game.keyPending && GameScreen.pointerAction == 4)
            {
            	textSprites[3].draw(g, xStart, barY, 0);
            }
            else{
            textSprites[0].draw(g, xStart, barY, 0);
            }
            
            offset = textSprites[0].width;
            for (int j = 0; j < segments; j++) {
            	 if (game.keyPending && GameScreen.pointerAction == 4)
                 {
                 	 textSprites[4].draw(g,  xStart + offset, barY, 0);
                 }
                 else{
                textSprites[1].draw(g, xStart + offset , barY , 0);
                 }
                offset += textSprites[1].width;
            }
            if (game.keyPending && GameScreen.pointerAction == 4)
            {
            	  textSprites[5].draw(g,   xStart + offset, barY, 0);
            }
            else{
            textSprites[2].draw(g, xStart + offset, barY , 0);
            }
          // The label is drawn at the fixed x 37, so the 10 px shift moves only the bar.
          game.drawString(g, left, 37, y, GameScreen.rowHeightMedium);
        }     

        if (right != null) {
            int x1, imageW, xStart, barY;
            int offset = 0;
             x1 = GameScreen.designWidth - 37;
            int segments;
            imageW = (game.stringWidth(right)) ;
            int h = game.getFontHeight(); 
            int y1 = GameScreen.designHeight - 15 - h;  
            if (maxWidth == 0) {
                 segments = ( imageW  / textSprites[1].width ) + 5 ;              
            } else {
            	segments = ( (  maxWidth  / textSprites[1].width ) + 5 )   ;

            }
            
            // The bar is measured from the label's left edge (x1 - imageW), then shifted 10 px
            // right.
            xStart = x1 - imageW - (  (segments * textSprites[1].width + (2*  textSprites[ 0].width  ) -  imageW) / 2) + 10 ;
            barY = y1 - ((textSprites[1].height - h) / 2);                   
                   
                    if (game.keyPending && GameScreen.pointerAction == 5)
                    {
                    	textSprites[3].draw(g, xStart, barY, 0);
                    }
                    else{
                    textSprites[0].draw(g, xStart, barY, 0);
                    }
                    
                    offset = textSprites[0].width;
                    for (int j = 0; j < segments; j++) {
                    	 if (game.keyPending && GameScreen.pointerAction == 5)
                         {
                         	 textSprites[4].draw(g,  xStart + offset, barY, 0);
                         }
                         else{
                        textSprites[1].draw(g, xStart + offset , barY , 0);
                         }
                        offset += textSprites[1].width;
                    }
                    if (game.keyPending && GameScreen.pointerAction == 5)
                    {
                    	  textSprites[5].draw(g,   xStart + offset, barY, 0);
                    }
                    else{
                    textSprites[2].draw(g, xStart + offset, barY , 0);
                    }

                    game.drawString(g, right, x1 - imageW, y1, GameScreen.rowHeightMedium);
            }
                 
    }

   

    /**
     * Reads "<language>.txt" through ResourceManager and decodes it with the platform's default
     * charset. For fr-FR the file is still read, but text 72 is returned instead.
     */
    public String loadHelpText(String language) {
    	   System.out.println("in gethelp text " + language);
        String fileName = language + ".txt";
        byte[] buffer = ResourceManager.readBytes("/" + fileName);

        if (language.equals("fr-FR")) {
            System.out.println("french language==============");
            return game.getText(72);
        }

        return new String(buffer);
    }

    /**
     * Performs the select action for the current state. Dialog states act only once their slide
     * has finished, and state 7 dispatches on the highlighted menu item in subState.
     */
    private void onSelect() {
        switch (state)
        {
            case 4: // language menu
                {
                    game.textsLoaded = true;
                    // languageCodeFor also loads the link property for that language, and
                    // setLanguageByCode records the matching language string.
                    int code = languageCodeFor(subState);
                    game.loadTexts(code);
                    setLanguageByCode(code);
                    ResourceManager.resetArchive();
                    state = 5;
                    resetSlide();
                    messageBox.show(1, (GameScreen.designWidth << 1) / 3, messageSpeed);
                    break;
                }

            case 5:

                // Accepting the sound dialog turns sound on, plays sound 0, and opens the setup
                // loader with the map sprites; this is the same sequence as loadScene.
                if (slideX == 0) {
                    GameScreen.soundAvailable = true;
                    GameScreen.playSound(0);                   
                    state = 6;
                    mapSprites = ResourceManager.loadSprites(2055);
                    sceneLoader = ResourceManager.lookupEntry(2048);
                    progressView = null;
                    sceneLoader.setSprites(mapSprites);
                    progressView = new LoadingView(sceneLoader);
                    timestamp = System.currentTimeMillis();
                    ResourceManager.resetArchive();
                    updateLoader();
                }
                break;
            case 6:
                if (mainMenu == null) {
                   mainMenu = new MenuPanel(game);
                }
                state = 7; // main menu page
                subState = 11; // play button
                // Drops the loader's sprites and scene table, which are not used after the setup
                // prompt.
                resetScreen();
                break;
            case 7: // main menu page
                switch (subState)
                {
                    case 11: // play button
                        game.setFont(uiSprites);
                        // The grid is reused with its cursor reset, or created on first use.
                        if (levelGrid == null) {                           
                         levelGrid = new LevelGridMenu(game);                         
                        } else {  
                            levelGrid.resetCursor();
                            
                        }                        
                        state = 8;
                        GameScreen.stopSound();
                        levelGrid.atEnd = false;
                        levelGrid.unlimitedShots = false;
                        break;
                    case 12: // sound toggle
                        GameScreen.soundAvailable = !GameScreen.soundAvailable;
                        if (GameScreen.soundAvailable) {
                            GameScreen.playSound(0);
                        } else {
                            GameScreen.stopSound();
                        }
                        break;
                    case 13: // high scores
                        // A chosen level starts the view for it in state 9; with level 0 the view
                        // only makes sure its sprites are loaded and opens state 10.
                        if (selectedLevel != 0) {
                            game.setFont(uiSprites);
                            gameplayView.start(selectedLevel);
                            state = 9;
                        } else {
                            gameplayView.ensureSprites();
                            state = 10;
                        }
                        GameScreen.stopSound();
                        break;
                    case 14: // help text
                        state = 11;
                        GameScreen.stopSound();
                        resetSlide();
                        // The help text file is chosen by the current language string.
                        messageBox.showText(loadHelpText(BloonsMIDlet.language), messageDelay);
                        break;
                    case 15: // about text
                    	state = 14;
                    	GameScreen.stopSound();
                        resetSlide();                        
                        // Builds the about text from the MIDlet's name, version and vendor fields,
                        // joined by texts 35, 36 and 37.
                        messageBox.showText(BloonsMIDlet.gameName+" "+game.getText(35)+BloonsMIDlet.version+game.getText(36)+BloonsMIDlet.vendorName+game.getText(37),
                        		messageDelay);
                        break;
                    case 16:
                        state = 12;
                        GameScreen.stopSound();
                        resetSlide();
                        messageBox.show(19, (GameScreen.designWidth << 1) / 3, messageSpeed);
                        break;
                    default:
                        break;
                }
                break;
            case 8: // level selection
            	GameScreen.stopSound();
                // Passes select to the grid, then zeroes the stored code entries and hides any
                // code message.
                levelGrid.handleKey(8);
                for (int k = 0; k < keyBuffer.length; k++) {
                    keyBuffer[k] = 0;
                }
                showingCheatMessage = false ;
                break;
            case 12:
                // The link opens only when a non-empty URL property was found; gameplay stops
                // after the thread starts.
                if (slideX == 0 && BloonsMIDlet.urlAvailable) {
                    new Thread(new WebLinkTask(this)).start();
                    game.stopGameplay();
                }
                break;
            case 16:
                // The exit splash draws splashSprites, which leaving the loader released, so they
                // are loaded again here.
                if (slideX == 0) {
                    state = 19; // exit screen
                    timestamp = System.currentTimeMillis();
                    loadSplashSprites();
                }
                break;

            case 18:
                // Two-stage select: the first press opens the second stage with text 19, and the
                // second shows text 58, starts StoreLinkTask and stops gameplay.
                if (slideX == 0 && BloonsMIDlet.buyEnabled)
                {
                    if (!helpOpen)
                    {
                        helpOpen = true;
                        state = 18;
                        GameScreen.stopSound();
                        resetSlide();
                        messageBox.show(19, (GameScreen.designWidth << 1) / 3, messageSpeed);
                        break;
                    }
                    else
                    {
                        helpOpen = false;
                        messageBox.show(58, GameScreen.designWidth - (panelBorder << 2), messageSpeed);
                        if (BloonsMIDlet.buyEnabled) {
                        	 Thread s = new Thread(new StoreLinkTask(this));
                        	 s.start();
                            game.stopGameplay();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns the text-set id for the language at that list index (9216 to 9220, equal to 0x2400
     * to 0x2404 as used by setLanguageByCode and applyLanguage), or -1 for any other code. Each
     * known language also loads its link property through loadAppUrl. For example, fr-FR gives
     * 9217.
     */
    public int languageCodeFor(int languageIndex) {
        int languageId = -1;
        String lang = (String) BloonsMIDlet.languages.elementAt(languageIndex);
        if (lang != null) {
            if (lang.equals("en-GB")) {             
                loadAppUrl("HO-URL-en-GB");
                languageId = 9216;
            } else if (lang.equals("fr-FR")) {
               
                loadAppUrl("HO-URL-fr-FR");
                languageId = 9217;
            } else if (lang.equals("it-IT")) {
                
                loadAppUrl("HO-URL-it-IT");
                languageId = 9218;
            } else if (lang.equals("de-DE")) {
                
                loadAppUrl("HO-URL-de-DE");
                languageId = 9219;
            } else if (lang.equals("es-ES")) {               
               loadAppUrl("HO-URL-es-ES");
                languageId = 9220;
            }
        }
        
        return languageId;
    }
    /**
     * MIDlet.getAppProperty returns null when the attribute is absent. urlAvailable becomes true
     * only for a non-empty value, and it gates the link dialog's select.
     */
    public void loadAppUrl(String key) {
        String url = game.midlet.getAppProperty(key);
        System.out.println("url " + url);
        BloonsMIDlet.url = url;
        if (url != null) {
            if (!url.equals("")) {
                BloonsMIDlet.urlAvailable = true;
                return;
            }
        }
        BloonsMIDlet.urlAvailable = false;
    }
    /**
     * Left and right act only on the level grid, which receives codes 2 and 5.
     */
    private void onLeftKey() {
    	   switch (state)
           {
               case 8:
                   levelGrid.handleKey(2);
                   break;
              
               default:
                   break;
           }
    }
    private void onRightKey() { 
    	 switch (state)
         {
             case 8:         	   
                 levelGrid.handleKey(5);
                 break;           
             default:
                 break;
         }
    }
    /**
     * Performs the back action for the current state. Most back actions return to the main menu
     * with the cursor on the item that opened the screen, and dialogs wait for their slide to
     * finish.
     */
    private void onBack() {
   	 switch (state)
        {
            case 5:
            if (slideX == 0) {
                // Declining sound opens the same setup loader as accepting it, with sound off, and
                // also releases the splash and help resources.
                GameScreen.soundAvailable = false;                
                splashSprites = null;
                state = 6;
                timestamp = System.currentTimeMillis();
                mapSprites = ResourceManager.loadSprites(2055);
                sceneLoader = ResourceManager.lookupEntry(2048);
                helpTable = null;
                helpSprites = null;
                sceneLoader.setSprites(mapSprites);                
                progressView = null;
                progressView = new LoadingView(sceneLoader);                
                ResourceManager.resetArchive();
                updateLoader();
            }
            break;
            case 7: // main menu page
                state = 16; // quit confirmation dialog
                GameScreen.stopSound();
                resetSlide();
                messageBox.show(17, (GameScreen.designWidth << 1) / 3, messageSpeed);
                break;
            case 8:
                state = 7; // main menu
                GameScreen.playSound(0);
                subState = 11; // play button
                break;
            case 10:
                state = 7;
                GameScreen.playSound(0);
                if( quitRequested ) {
                    subState = 11;
                }
                else
                    subState = 13;
                gameplayView.clear();
                quitRequested = false ;
                break;
            case 11:
                // While LevelScreen's menu is open, back returns to gameplay (gameState 1,
                // subState 41) and state is left unchanged.
                if ( LevelScreen.menuOpen ) {
                    game.gameState = 1;
                    subState = 41;
                    break;
                }
                state = 7; // main menu page
                GameScreen.playSound(0);
                subState = 14;
                break;
            case 12:

                if (slideX == 0) {
                    state = 7;
                    GameScreen.playSound(0);
                    subState = 16;
                }
                break;

            case 14: 
                state = 7;
                GameScreen.playSound(0);
                subState = 15;
                break;

            case 16:
                if (slideX == 0) {
                    state = 7; // main menu
                    GameScreen.playSound(0);
                }
                break;
       
            case 18:
      	   // In the second stage, back returns to the first stage with text 58 and slides the
      	   // dialog in again.
      	   if( helpOpen ) {
                if (slideX == 0) {
               	 helpOpen= false ;
                   state=18 ;
                   resetSlide();
                    messageBox.show( 58 , (GameScreen.designWidth << 1) / 3, messageSpeed);
               }     
                break;
      	   }
        	// From the first stage, back drops the loader resources and returns to the main menu
        	// on item 11.
        	if (slideX == 0) {
                resetScreen();
                GameScreen.playSound(0);
                state = 7;
                subState = 11;             
            }
        	break;
            default:
                break;
        }
    }

    /**
     * Releases everything clearSprites does plus the map sprites and scene table used by the setup
     * loader.
     */
    private void resetScreen() {
        clearSprites();

        mapSprites = null;
        sceneLoader = null;
    }

    /**
     * Drops the splash, help and progress view references. paint states that draw splashSprites or
     * progressView must not be reached afterwards without reloading them.
     */
    private void clearSprites() {
        splashSprites = null;
        helpTable = null;
        helpSprites = null;
        progressView = null;
    }

    /**
     * Loads the text set for the stored language string; the ids match those returned by
     * languageCodeFor. An unknown language loads nothing but still marks the texts as loaded.
     */
    private void applyLanguage() {
        if (BloonsMIDlet.language.equals("en-GB")) {
            game.loadTexts(0x2400);
        } else if (BloonsMIDlet.language.equals("es-ES")) {
            game.loadTexts(0x2404);
        } else if (BloonsMIDlet.language.equals("fr-FR")) {
            game.loadTexts(0x2401);

        } else if (BloonsMIDlet.language.equals("it-IT")) {
            game.loadTexts(0x2402);
        } else if (BloonsMIDlet.language.equals("de-DE")) {
            game.loadTexts(0x2403);
        }
        (game).textsLoaded = true;
    }

    /**
     * Moves the selection for the current state. The language list wraps at both ends: with five
     * languages, up from 0 goes to 4 and down from 4 goes to 0. The grid gets code 1 or 6, and the
     * help and about texts scroll.
     */
    private void moveSelection(boolean isUp) {
        if (isUp) {
            switch (state)
            {
                case 4: // language menu
                    subState--;
                    if (subState < 0) {
                        subState = BloonsMIDlet.languages.size() - 1;
                    }                  
                    return;
                case 7:
                    // The main menu is told the direction and then released; its own code moves
                    // the highlight.
                    mainMenu.setReverse(isUp);
                    mainMenu.release();
                    return;
                case 8: // level selection menu
                    levelGrid.handleKey(1);
                    break;            
                case 11:
                case 14:
                    messageBox.scroll(isUp);
                default:
                    break;
            }
        } else {
            switch (state)
            {
                case 4: // language menu
                    subState++;
                    if (subState >= BloonsMIDlet.languages.size()) {
                        subState = 0;
                    }  
                    break;
                case 7:
                    mainMenu.setReverse(isUp);
                    mainMenu.release();
                    return;
                case 8: // level selection menu
                    levelGrid.handleKey(6);
                    break;
                case 11:
                case 14:
                    messageBox.scroll(isUp);
                default:
                    break;
            }
        }
    }

  /**
   * Moves background layers 0 and 1 by 3 px per tick, layers 2 and 3 by 2, and layers 4 and 5 by
   * 1, giving a parallax effect. Any layer past the right edge restarts one sprite width left of
   * the screen: with designWidth 240, x 241 becomes -width.
   */
  public void updateBackgroundScroll() {
        for (byte j = 0; j < backgroundSprites.length; j++) {
            switch (j) {
                case 0:
                case 1 : 
                	  bgOffsetX[j] = bgOffsetX[j] + 3;
                	break;
                case 2:
                   case 3:
                        bgOffsetX[j] = bgOffsetX[j] + 2;
                	
                    break;
                case 4:
                case 5:
                	bgOffsetX[j]++;
                    break;
                default:
                    break;
            }

          if (bgOffsetX[j] > GameScreen.designWidth) {
                bgOffsetX[j] = -backgroundSprites[j].getFrameWidth(0);
            }
        }
    }
    /**
     * Draws text with the MenuPanel labels font so that x is its centre; y is passed through
     * unchanged.
     */
    public void paintCenteredText(Graphics g, int textId, int x, int y) {
            String s = game.getText(textId);
            game.setFont(MenuPanel.labels);
            game.drawString(g, s,  x - (game.stringWidth(s) >> 1),
                    y, GameScreen.rowHeightMedium);
    }

    /**
     * Stores the language string for an id from languageCodeFor. Any other id, such as -1, leaves
     * the language unchanged.
     */
    private void setLanguageByCode(int languageCode) {
        switch (languageCode) {
            case 0x2400: // 9216
                BloonsMIDlet.language = "en-GB";
                break;
            case 0x2401: // 9217
                BloonsMIDlet.language = "fr-FR";
                break;
            case 0x2402: // 9218
                BloonsMIDlet.language = "it-IT";
                break;
            case 0x2403: // 9219
                BloonsMIDlet.language = "de-DE";
                break;
            case 0x2404: // 9220
                BloonsMIDlet.language = "es-ES";
                break;
            default:
                break;

        }

    }

    /**
     * Creates a new progress view over the map scene, restarts the timestamp and rewinds the view;
     * this is the sequence select in state 5 runs, without the sound change.
     */
    public void loadScene() {
        mapSprites = ResourceManager.loadSprites(2055);
        sceneLoader = ResourceManager.lookupEntry(2048);
       
        progressView = null;
        sceneLoader.setSprites(mapSprites);
        progressView = new LoadingView(sceneLoader);
        timestamp = System.currentTimeMillis();
        ResourceManager.resetArchive();
        updateLoader();
    }

    /**
     * Static accessor for the GameScreen this screen was created with.
     */
    static GameScreen getGame(MainScreen screen) {
        return screen.game;
    }

}
