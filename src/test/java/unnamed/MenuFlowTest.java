/*
 * Drives one started game through its menus with device keys and taps. The tests share one host
 * and run in name order, so each starts where the previous one left the menu: loader, language and
 * sound choices, main menu, name entry, score table, then a turn to portrait and back. Two tests
 * build a MessageBox and a BitmapFont directly and paint them into a TextRecorder, which keeps the
 * texts, colours, fonts and regions drawn. The field and table helpers read private state by
 * reflection; LevelFlowTest also uses field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.BloonsMIDlet;

/** The menu side, in the order a player meets it: loader, language menu, dialogs, name entry, table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    static GameScreen screen;
    static MainScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        // startAtLoader returns with the menu at the loader (state 2); screen and menu stay in
        // static fields for every test in the class.
        screen = GameHost.startAtLoader();
        menu = screen.menuScreen;
    }

    @Test
    public void a_loaderRunsOutThenTheLanguageMenuShows() throws Exception {
        // remaining() above zero here proves the test caught the loader before it ran out, so the
        // later zero is its own doing.
        LoadingView loader = (LoadingView) field(menu, "progressView");
        assertTrue(loader.remaining() > 0);
        GameHost.waitFor(() -> menu.state == 4);
        assertEquals(0, loader.remaining());
    }

    @Test
    public void b_menuKeysArriveAsTheirCodes() throws Exception {
        GameHost.key(-2); // DOWN, 6
        GameHost.waitFor(() -> menu.subState == 1);
        GameHost.key('2'); // the digit itself, 50: up
        GameHost.waitFor(() -> menu.subState == 0);
        GameHost.key(-6); // left soft, 27: select
        GameHost.waitFor(() -> menu.state == 5);
        // Selecting with the cursor back on the first item (subState 0) picks English.
        assertEquals("en-GB", BloonsMIDlet.language);
        GameHost.waitFor(() -> menu.slideX == 0);
        GameHost.key(-7); // right soft, 29: no sound
        GameHost.waitFor(() -> menu.state == 6);
        assertFalse(GameScreen.soundAvailable);
        GameHost.key(-5); // FIRE, 8
        GameHost.waitFor(() -> menu.state == 7);
    }

    @Test
    public void c_messageWrapsToItsWidthAndIsReadyOnceOut() throws Exception {
        MessageBox box = new MessageBox(screen);
        box.show(19, 150, 3);
        TextRecorder g = new TextRecorder();
        int paints = 0;
        do {
            g.texts.clear();
            box.paint(g, 10, 20, 640, 300, Graphics.LEFT, Graphics.TOP);
            paints++;
        } while (!MessageBox.ready && paints < 200);
        int lineHeight = Font.getDefaultFont().getHeight();
        assertTrue(g.texts.size() > 2);
        assertEquals((g.texts.size() * lineHeight + 2) / 3, paints);
        for (String line : g.texts) {
            int width = 0;
            for (char c : line.toCharArray()) {
                width += Font.getDefaultFont().charWidth(c);
            }
            assertTrue(line, width <= 150);
        }
        // Joining the drawn lines with single spaces must give back text 19, so wrapping breaks
        // only at spaces and drops no words.
        assertEquals(screen.getText(19), String.join(" ", g.texts));
    }

    @Test
    public void d_aNameTypedOnTheKeypadLandsInTheTable() throws Exception {
        // The selected level becomes the score saved with the name, seen below as "C g=75".
        MainScreen.selectedLevel = 75;
        // Two DOWN presses take the main-menu cursor to subState 13, whose FIRE opens name entry
        // (state 9).
        GameHost.key(-2);
        GameHost.key(-2);
        GameHost.waitFor(() -> menu.subState == 13);
        GameHost.key(-5);
        GameHost.waitFor(() -> menu.state == 9);
        for (int key : new int[]{'2', '2', '2', '#', '*', '4'}) { // '*': capitals off
            GameHost.key(key);
        }
        // The awaited text "C gj" shows how the keys combine: three '2' presses give 'C', '#' a
        // space, '4' after capitals off 'g', and this tap on the on-screen '5' the 'j'.
        GameHost.tap(467, 200); // the keypad's '5'
        GameHost.tap(20, 200); // beside the keypad: nothing
        GameHost.waitFor(() -> menu.gameplayView.getInputText().equals("C gj"));
        TextRecorder entry = new TextRecorder();
        menu.gameplayView.paint(entry);
        int name = entry.texts.indexOf("C gj");
        // The name's text colour must differ from its background so the typed text shows.
        assertNotEquals(entry.colors.get(name), entry.grounds.get(name));
        GameHost.key(-5); // FIRE deletes
        GameHost.key(-6); // left soft confirms
        GameHost.waitFor(() -> menu.state == 10);
        // FIRE removed the last character, so the stored name is "C g".
        assertEquals("C g=75", table(menu.gameplayView));
        TextRecorder g = new TextRecorder();
        menu.gameplayView.paintEntries(g);
        assertTrue(g.texts.contains("C g"));
        assertTrue(g.texts.contains("75"));
    }

    @Test
    public void e_theTableAndUnlockedCountSurviveTheStore() throws Exception {
        // addEntry stores the unlocked count with the table; setting the field to 1 before the
        // reload shows the new HighScoreForm restores 7 from the store.
        LevelGridMenu.selectionCount = 7;
        menu.gameplayView.addEntry("ZED", 900);
        LevelGridMenu.selectionCount = 1;
        HighScoreForm reloaded = new HighScoreForm(screen, 0);
        assertEquals(7, LevelGridMenu.selectionCount);
        // ZED with 900 comes ahead of C g with 75, so the table keeps higher scores first.
        assertEquals("ZED=900,C g=75", table(reloaded));
        // Puts the shared static back so later code starts from one unlocked level.
        LevelGridMenu.selectionCount = 1;
    }

    @Test
    public void f_aBitmapFontMeasuresAndDrawsFromItsGlyphs() {
        // Glyph i has offset i * 10, width 3 + i % 5 and height 9; 'A' is index 33, so it is 3 +
        // 33 % 5 = 6 wide.
        Sprite[] glyphs = new Sprite[59]; // ' ' to 'Z'
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new Sprite();
            glyphs[i].setFrameData(new short[]{0, 0, (short) (i * 10), 0, (short) (3 + i % 5), 9, 0, 0, 0, 0});
        }
        BitmapFont font = new BitmapFont(glyphs);
        assertEquals(9, font.getHeight());
        assertEquals(3 + ('A' - ' ') % 5, font.charWidth('A'));
        int width = font.charWidth('A') + font.charWidth('B') + font.charWidth(' ') + font.charWidth('C');
        // Characters 1 to 5 are "AB C": 6 + 7 + 3 + 3 = 19.
        assertEquals(width, font.substringWidth("xAB C~", 1, 5)); // '~' has no glyph: no room
        TextRecorder g = new TextRecorder();
        font.drawSubstring(g, "xAB C~", 1, 5, 100, 40, Graphics.HCENTER | Graphics.BOTTOM);
        // HCENTER at 100 starts at 100 - 19 / 2 = 91, and BOTTOM at 40 with height 9 puts each
        // glyph's top at 31.
        int x = 100 - width / 2;
        List<String> expected = new ArrayList<>();
        for (char c : "AB C".toCharArray()) {
            expected.add((c - ' ') * 10 + "@" + x + "," + 31);
            x += font.charWidth(c);
        }
        assertEquals(expected, g.regions);
        // The font draws only glyph regions, never the device's own text.
        assertTrue(g.texts.isEmpty());
    }

    @Test
    public void g_portraitAsksToRotateInWhiteThenTheMenuFontReturns() throws Exception {
        // In portrait the screen paints only texts 70 and 71, white on black in the large font.
        GameHost.resize(360, 640);
        GameHost.waitFor(() -> screen.getWidth() == 360);
        TextRecorder portrait = new TextRecorder();
        screen.paint(portrait);
        assertEquals(Arrays.asList(screen.getText(70), screen.getText(71)), portrait.texts);
        assertEquals(Arrays.asList(0xffffff, 0xffffff), portrait.colors);
        assertEquals(Arrays.asList(0, 0), portrait.grounds);
        assertEquals(Font.SIZE_LARGE, portrait.fonts.get(0).getSize());
        GameHost.resize(640, 360);
        GameHost.waitFor(() -> screen.getWidth() == 640);
        TextRecorder menuText = new TextRecorder();
        screen.paint(menuText);
        // The ZED entry from the store test shows the table is back, painted only in the default
        // font.
        assertTrue(menuText.texts.contains("ZED"));
        for (Font font : menuText.fonts) {
            assertEquals(Font.getDefaultFont(), font);
        }
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static String table(HighScoreForm form) throws Exception {
        List<String> rows = new ArrayList<>();
        // Null slots are empty rows and are skipped; rows keep the table's order as name=score.
        for (ScoreEntry e : (ScoreEntry[]) field(form, "entries")) {
            if (e != null) {
                rows.add(e.name + "=" + e.score);
            }
        }
        return String.join(",", rows);
    }
}
