package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level driven by device keys: shots, loss, win, the pause menu and unlimited shots. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {
    static GameScreen screen;
    static MainScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        screen = GameHost.startAtLoader();
        menu = screen.menuScreen;
        GameHost.toMainMenu();
        LevelGridMenu.selectionCount = 2; // the grid's cursor starts on level 2, past the tutorial
        GameHost.key(-5);
        GameHost.waitFor(() -> menu.state == 8);
        enterLevel(5134);
    }

    static Config panel() {
        return screen.gameplayScreen.levelPanel;
    }

    /**
     * FIRE on the grid, released once the level has loaded and shows its title.
     */
    static void enterLevel(int level) throws Exception {
        GameHost.display().keyPressed(-5);
        GameHost.waitFor(() -> screen.gameState == 1 && screen.gameplayScreen != null
                && LevelScreen.levelNumber == level && panel().isPaused());
        GameHost.display().keyReleased(-5);
        waitForPlay(level);
    }

    /**
     * Waits until the level shows its title, then (frames sped up meanwhile) until the title has
     * gone by and it takes shots.
     */
    static void waitForPlay(int level) throws Exception {
        GameHost.waitFor(() -> screen.gameState == 1 && screen.gameplayScreen != null
                && LevelScreen.levelNumber == level && panel().isPaused());
        screen.setMinFrameDelay(5);
        GameHost.waitFor(() -> !panel().isPaused() && panel().ready && Config.canShoot);
        screen.setMinFrameDelay(40);
    }

    /** Holds FIRE until the panel aims, lets go, and waits for the end of the turn. */
    static void shoot() throws Exception {
        GameHost.display().keyPressed(-5);
        GameHost.waitFor(() -> panel().guideVisible);
        GameHost.display().keyReleased(-5);
        GameHost.waitFor(() -> !panel().guideVisible); // released: the shot flies
        GameHost.waitFor(() -> Config.canShoot || panel().isLost() || panel().isWon());
    }

    @Test
    public void a_fireStartsAimingAndItsReleaseShoots() throws Exception {
        shoot();
        assertEquals(1, panel().getShots());
        assertFalse(panel().isLost());
    }

    @Test
    public void b_aLostLevelResetsAndTakesKeysAgain() throws Exception {
        panel().setLost(true);
        GameHost.waitFor(() -> !panel().isLost());
        assertEquals(0, panel().getShots());
        shoot();
        assertEquals(1, panel().getShots());
    }

    @Test
    public void c_fireOnTheLevelCompleteScreenStartsTheNextLevel() throws Exception {
        panel().setWon(true);
        GameHost.waitFor(() -> LevelScreen.scrollX
                == GameScreen.centerX - (screen.gameplayScreen.countdownImages[8].getFrameWidth(0) >> 1));
        GameHost.key(-5);
        waitForPlay(5135);
        assertFalse(panel().isWon());
    }

    @Test
    public void d_thePauseMenuQuitsThroughThePromptToTheMainMenu() throws Exception {
        GameHost.key(-6);
        GameHost.waitFor(() -> LevelScreen.menuOpen && menu.subState == 39);
        GameHost.waitFor(() -> screen.gameplayScreen.menuX == screen.gameplayScreen.menuTargetX);
        GameHost.key(-1); // up from the first item wraps to Quit
        GameHost.waitFor(() -> menu.subState == 42);
        GameHost.key(-5);
        GameHost.waitFor(() -> menu.slideX == 0);
        assertEquals(1, screen.gameState);
        GameHost.key(-6);
        GameHost.waitFor(() -> screen.gameState == 0 && menu.state == 7);
        assertEquals(11, menu.subState);
        assertFalse(LevelScreen.menuOpen);
    }

    @Test
    public void e_theGridsEndCellLetsALevelShootPastItsLimit() throws Exception {
        LevelGridMenu.selectionCount = 10; // the cursor starts under the end cell
        GameHost.key(-5);
        GameHost.waitFor(() -> menu.state == 8);
        GameHost.key(-1);
        GameHost.waitFor(() -> menu.levelGrid.atEnd);
        GameHost.key(-5);
        GameHost.waitFor(() -> menu.levelGrid.unlimitedShots);
        GameHost.key(-2);
        enterLevel(5142);
        screen.gameplayScreen.level.mapHeight = 1;
        shoot();
        shoot();
        assertFalse(panel().isLost());
        assertTrue(Config.canShoot);
    }

    @Test
    public void f_aQuitWithAScoreConfirmsItsResultIntoNameEntryWithoutAPrompt() throws Exception {
        LevelScreen.pendingReward = 30;
        GameHost.key(-6);
        GameHost.waitFor(() -> LevelScreen.menuOpen && menu.subState == 39);
        GameHost.waitFor(() -> screen.gameplayScreen.menuX == screen.gameplayScreen.menuTargetX);
        GameHost.key(-1);
        GameHost.waitFor(() -> menu.subState == 42);
        GameHost.key(-5);
        GameHost.waitFor(() -> menu.slideX == 0);
        GameHost.key(-6); // yes: the score's dialog
        GameHost.waitFor(() -> menu.slideX == 0);
        assertEquals(1, screen.gameState);
        GameHost.key(-6); // yes: name entry
        GameHost.waitFor(() -> menu.state == 9);
        assertFalse((Boolean) MenuFlowTest.field(screen.gameplayScreen, "quitPrompted"));
    }
}
