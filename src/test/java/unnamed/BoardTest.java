package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shots on level 2 (cells '1' at columns 2..9 of rows 3 and 6) as the program plays them. Once the
 * level takes shots the frame loop is held (setReady(false)) and the test runs its frames itself
 * (update, repaint, serviceRepaints, as BaseScreen.run does), so the power at release is exact and
 * every flight is the same.
 */
public class BoardTest {
    static GameScreen screen;

    @BeforeClass
    public static void toLevel2() throws Exception {
        screen = GameHost.startAtLoader();
        GameHost.toMainMenu();
        LevelGridMenu.selectionCount = 2; // an unlocked level 2: the grid's cursor starts there
        GameHost.key(-5);
        GameHost.waitFor(() -> screen.menuScreen.state == 8);
        // FIRE is held until the level screen exists, then let go
        GameHost.display().keyPressed(-5);
        GameHost.waitFor(() -> screen.gameplayScreen != null);
        GameHost.display().keyReleased(-5);
        screen.setMinFrameDelay(5);
        GameHost.waitFor(() -> !panel().isPaused() && panel().ready && Config.canShoot);
        screen.setReady(false);
        int frame;
        do {
            frame = Config.moveCounter;
            Thread.sleep(100);
        } while (frame != Config.moveCounter);
        screen.serviceRepaints();
    }

    static Config panel() {
        return screen.gameplayScreen.levelPanel;
    }

    static Level level() {
        return screen.gameplayScreen.getLevel();
    }

    static void frame() {
        screen.update();
        screen.repaint();
        screen.serviceRepaints();
    }

    /** The right soft key (29) restarts the level; restarts are at least 300 ms apart. */
    @Before
    public void restart() throws Exception {
        Level old = level();
        Thread.sleep(310);
        GameHost.display().keyPressed(-7);
        GameHost.waitFor(() -> level() != old);
        GameHost.display().keyReleased(-7);
        Thread.sleep(50);
        frame();
        assertEquals(0, panel().getHits());
    }

    /** Steps the aim with LEFT/RIGHT to 5 * steps degrees (plus the 4 raw units it starts from). */
    static void aim(int steps) throws Exception {
        int target = 4 + FixedMath.toFixed(5 * steps);
        while (panel().angle != target) {
            int before = panel().angle;
            int key = (target - before) / FixedMath.toFixed(5) > 0 ? -4 : -3;
            GameHost.display().keyPressed(key);
            GameHost.waitFor(() -> panel().angle != before);
            GameHost.display().keyReleased(key);
            Thread.sleep(65); // the angle takes one step per 60 ms
        }
    }

    /** Holds FIRE while the power pulses (one step each other frame) and lets go at power. */
    static void release(int steps, int power) throws Exception {
        aim(steps);
        GameHost.display().keyPressed(-5);
        GameHost.waitFor(() -> panel().guideVisible);
        while (panel().power != power) {
            frame();
        }
        GameHost.display().keyReleased(-5);
        GameHost.waitFor(() -> !panel().ready);
    }

    static void fire(int steps, int power) throws Exception {
        release(steps, power);
        flyUntil(() -> panel().ready && Config.canShoot);
    }

    static void flyUntil(GameHost.Check check) throws Exception {
        for (int n = 0; !check.holds(); n++) {
            assertTrue("the flight ends", n < 500);
            frame();
        }
    }

    static boolean alive(int column, int row) {
        return panel().cellAt(column, row).isAlive();
    }

    static int popped() {
        Object[] cells = new Object[level().getEntries().size()];
        level().getEntries().toArray(cells);
        int n = 0;
        for (Object cell : cells) {
            n += ((MapObject) cell).isAlive() ? 0 : 1;
        }
        return n;
    }

    @Test
    public void aShotAt25DegreesAndPower20PopsTheFirstCellOfRow6() throws Exception {
        assertEquals("Two Rows", level().getTitle());
        assertEquals(7, level().getWidth());
        assertEquals(4, level().getHeight());
        assertEquals(16, level().getScrollX());
        fire(5, 20);
        assertEquals(1, panel().getShots());
        assertEquals(1, panel().getHits());
        assertEquals(1, popped());
        // the flight read the level's table: every cell under the key cellAt looks up
        for (int column = 0; column < 12; column++) {
            for (int row = 0; row < 9; row++) {
                MapObject cell = panel().cellAt(column, row);
                if ((row == 3 || row == 6) && column >= 2 && column <= 9) {
                    assertEquals('1', cell.getType());
                    assertEquals(column, cell.column);
                    assertEquals(row, cell.row);
                    assertEquals(MapObject.originX + 20 * column, cell.x);
                    assertEquals(MapObject.originY + 26 * row, cell.y);
                    assertEquals(column != 2 || row != 6, cell.isAlive());
                } else {
                    assertNull(cell);
                }
            }
        }
    }

    @Test
    public void aBurstCellReleasesEightSparksThatPopItsNeighbours() throws Exception {
        level().addObject(new MapObject(2, 6, '2', false));
        release(5, 20);
        flyUntil(() -> panel().getHits() > 0);
        assertFalse(alive(2, 6));
        assertEquals(8, Config.shotSparks.size());
        flyUntil(() -> panel().ready && Config.canShoot);
        // the same shot at a '1' pops it alone: the sparks pop the cells right of it and above it
        assertFalse(alive(3, 6));
        assertFalse(alive(7, 6));
        assertFalse(alive(2, 3));
        assertTrue(alive(8, 6));
        assertEquals(popped(), panel().getHits());
    }

    @Test
    public void aBlockerHitWhileSparksFlyBouncesTheDartOffTheSideItHit() throws Exception {
        level().addObject(new MapObject(2, 6, '2', false));
        level().addObject(new MapObject(6, 5, '1', true));
        release(9, 28);
        flyUntil(() -> panel().pendingBounce);
        assertEquals(1, panel().hitSide); // the blocker's left side
        assertFalse(Config.shotSparks.isEmpty());
        frame();
        // mirrored off a left side, the dart turns back up and to the left
        assertTrue(FixedMath.fixedCeil(panel().angle) > 270);
    }

    /** A crash in the key handler stops the host's event thread, and with it every frame. */
    @Test(timeout = 30000)
    public void extraPanelsShownBeforeTheyAreBuiltLetTheShotFlyAndKeepItsAim() throws Exception {
        aim(8);
        int aimed = panel().angle;
        LevelScreen.extraPanelsShown = true;
        GameHost.display().keyPressed(-5);
        GameHost.display().keyReleased(-5);
        GameHost.waitFor(() -> !panel().ready);
        flyUntil(() -> panel().ready && Config.canShoot);
        assertEquals(aimed, panel().angle);
    }

    @Test
    public void theShotAfterABonusCellFliesOnABallisticTrajectoryUntilItLands() throws Exception {
        level().addObject(new MapObject(2, 6, '8', false));
        fire(5, 20);
        assertTrue(Config.bonusReady);
        assertEquals(5, level().getHeight());
        fire(5, 20);
        assertFalse(Config.bonusReady);
        Field aimer = Config.class.getDeclaredField("aimer");
        aimer.setAccessible(true);
        BallisticTrajectory flight = (BallisticTrajectory) aimer.get(panel());
        assertNotNull(flight);
        assertTrue(flight.isLanded());
        assertEquals(2, panel().getShots());
    }
}
