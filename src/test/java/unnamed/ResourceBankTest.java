/*
 * Loads the listed resource ids through ResourceManager, LevelLoader and FontRenderer, and checks
 * each against what the game's code indexes: sprite counts and sizes, animation frames, 73 texts
 * in each language table, help files, MIDI sounds and the 50 level files. The host is started only
 * so images can be made on the device, and is left behind the refused subscription.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every resource id the code reads, through the program's own readers. Images need the device, so
 * the host is started; it stays behind the refused subscription, where it reads no resources.
 */
public class ResourceBankTest {
    @BeforeClass
    public static void device() throws Exception {
        // Waiting for state 2 lets the refusal arrive before the tests read resources, so the game
        // is idle while they run.
        GameHost.start();
        GameHost.waitFor(() -> GameScreen.subscriptionState == 2);
    }

    /** Sheet id, then the fewest and the most sprites the code's indexes allow. */
    static final int[][] SHEETS = {
        {1025, 1, 99}, {1026, 50, 99}, {2050, 1, 6}, {2051, 25, 99}, {2052, 1, 6}, {2053, 0, 99},
        {2054, 18, 99}, {2055, 1, 99}, {3072, 18, 99}, {3073, 2, 99}, {3074, 0, 99}, {3075, 9, 99},
        {4096, 0, 99}, {4097, 2, 99}, {4098, 6, 99}, {5121, 13, 99}, {5122, 7, 99}, {5123, 19, 99},
        {5124, 1, 99}, {5125, 9, 99}, {5126, 20, 99}, {6144, 16, 99}, {7170, 4, 99}, {7171, 4, 99},
        {7172, 6, 99}, {7173, 1, 99},
    };

    @Test
    public void spriteSheetsHoldTheSpritesTheCodeIndexesAndDrawFromTheirImage() {
        // A 1 x 1 image gives sprites somewhere to draw; only a drawing that throws fails, the
        // pixels are not checked.
        Graphics g = Image.createImage(1, 1).getGraphics();
        for (int[] sheet : SHEETS) {
            Sprite[] sprites = ResourceManager.loadSprites(sheet[0]);
            assertNotNull("sheet " + sheet[0], sprites);
            // Where a sheet has only a lower bound, 99 stands as the upper one.
            assertTrue("sheet " + sheet[0] + ": " + sprites.length,
                    sprites.length >= sheet[1] && sprites.length <= sheet[2]);
            for (Sprite sprite : sprites) {
                sprite.draw(g, 0, 0, 0);
            }
        }
        // cell art is drawn over the 20 x 26 cells Config hits, one frame per type
        for (Sprite cell : ResourceManager.loadSprites(5121)) {
            assertEquals(20, cell.width);
            assertEquals(26, cell.height);
        }
        // Frames 4 to 15 of sheet 6144 must all be 55 wide.
        for (int i = 4; i < 16; i++) {
            assertEquals(55, ResourceManager.loadSprites(6144)[i].width);
        }
    }

    @Test
    public void animationsPlayOnlySpritesTheirSheetsHold() {
        // Each row holds the animation id, the sheet whose sprites it plays and the fewest keys it
        // must have.
        int[][] animations = {{1024, 1025, 1}, {2048, 2055, 1}, {5120, 5124, 1}, {7168, 7173, 2}};
        int[] bounds = new int[4];
        for (int[] animation : animations) {
            LevelData data = ResourceManager.lookupEntry(animation[0]);
            // The sheet is attached first so getBounds resolves every frame against it; a frame
            // index past the sheet would throw here.
            data.setSprites(ResourceManager.loadSprites(animation[1]));
            assertTrue("animation " + animation[0], data.durations.length >= animation[2]);
            for (int key = 0; key < data.durations.length; key++) {
                assertTrue("animation " + animation[0] + " " + key, data.length(key) > 0);
                for (int frame = 0; frame < data.frameCount(key); frame++) {
                    data.getBounds(key, frame, bounds);
                }
            }
        }
    }

    @Test
    public void textTablesHold73TextsInEveryLanguageAndTheHelpFilesExist() {
        // Five text tables, one per language, 0x2400 to 0x2404.
        for (int id = 0x2400; id <= 0x2404; id++) {
            // The empty paint only makes a FontRenderer to call loadTexts and getText on.
            FontRenderer texts = new FontRenderer() {
                protected void paint(Graphics g) {
                }
            };
            texts.loadTexts(id);
            for (int i = 0; i < 73; i++) {
                assertNotNull(id + ": " + i, texts.getText(i));
            }
            assertTrue(texts.getText(24).length() >= 3); // the score header drops its last three
            assertTrue(texts.getText(1).length() > 0);
            if (id == 0x2401) {
                assertTrue(texts.getText(72).length() > 0); // French help
            }
        }
        // Four languages read help from a file; the French help is text 72 of table 0x2401,
        // checked above.
        for (String language : new String[]{"en-GB", "it-IT", "de-DE", "es-ES"}) {
            byte[] help = ResourceManager.readBytes("/" + language + ".txt");
            assertTrue(language, help != null && help.length > 0);
        }
        for (int id : new int[]{8192, 8193, 8195, 8196, 8197, 8198, 8199, 8200, 8202, 8203}) {
            byte[] sound = ResourceManager.loadBytes(id);
            // "MThd" is the header chunk id every Standard MIDI File begins with.
            assertEquals("sound " + id, "MThd", new String(sound, 0, 4, StandardCharsets.US_ASCII));
        }
    }

    /**
     * Each level as LevelLoader reads it matches its source file (src/main/data/levels/NN.txt), and
     * keeps LevelLoader's rules: full is the number of scoring cells, 0 < win <= full, no blocker of
     * a scoring type.
     */
    @Test
    public void all50LevelsLoadAsTheirSourcesSayAndCanBeCleared() throws Exception {
        // Set once a level with each title is found; both must turn up across the 50.
        boolean parallel = false;
        boolean dInTheD = false;
        for (int n = 1; n <= 50; n++) {
            List<String> source = Files.readAllLines(
                    Paths.get(String.format("src/main/data/levels/%02d.txt", n)), StandardCharsets.UTF_8);
            // Level n is resource 5132 + n, so level 1 is 5133 and level 50 is 5182.
            Level level = LevelLoader.loadLevel(5132 + n);
            String where = "level " + n;
            assertEquals(where, value(source, "name"), level.name);
            assertEquals(where, value(source, "title"), level.getTitle());
            // getWidth holds the win count, getHeight the shots and getScrollX full, as the source
            // keys show.
            assertEquals(where, Integer.parseInt(value(source, "win")), level.getWidth());
            assertEquals(where, Integer.parseInt(value(source, "shots")), level.getHeight());
            assertEquals(where, Integer.parseInt(value(source, "full")), level.getScrollX());
            String blockers = " " + value(source, "blockers") + " ";
            // The board's 9 rows of 12 characters start on the line after "board=".
            int board = source.indexOf("board=") + 1;
            int cells = 0;
            int scoring = 0;
            for (int row = 0; row < 9; row++) {
                for (int column = 0; column < 12; column++) {
                    char type = source.get(board + row).charAt(column);
                    // Entries are keyed by (column << 8) + row; column 3, row 5 is 3 * 256 + 5 =
                    // 773.
                    MapObject cell = (MapObject) level.getEntries().get((column << 8) + row);
                    if (type == '.') {
                        assertEquals(where, null, cell);
                        continue;
                    }
                    cells++;
                    boolean blocker = blockers.contains(" " + column + "," + row + " ");
                    assertEquals(where + " " + column + "," + row, type, cell.getType());
                    assertEquals(where + " " + column + "," + row, blocker, cell.isBlocker());
                    // Types 1, 2, 3, 5, 6, 8, 9 and a are the scoring ones.
                    boolean scores = "1235689a".indexOf(type) >= 0;
                    assertTrue(where + " scoring blocker", !(blocker && scores));
                    scoring += scores ? 1 : 0;
                }
            }
            // The entry count must equal the non-'.' cells, so the loader adds no cells of its
            // own.
            assertEquals(where, cells, level.getEntries().size());
            assertEquals(where + " full", scoring, level.getScrollX());
            assertTrue(where + " win", level.getWidth() > 0 && level.getWidth() <= scoring);
            assertTrue(where + " shots", level.getHeight() > 0);
            parallel |= "Parallel".equals(level.getTitle());
            dInTheD |= "D in the D".equals(level.getTitle());
        }
        assertTrue(parallel && dInTheD); // Config.isTitleMatch
    }

    /**
     * Returns the trimmed text after the first "key=" line, or an empty string when the key is
     * absent.
     */
    static String value(List<String> source, String key) {
        for (String line : source) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return "";
    }
}
