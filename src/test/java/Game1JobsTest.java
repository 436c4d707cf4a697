/*
 * Plays game 1 through a real GameCanvas2 by calling its key, pointer, tick and paint methods on
 * the test thread, and checks menus, saved progress, play, pausing, losing, level milestones, help
 * and prompt pages, landscape handling and language strings. boot resets the static game state and
 * builds a fresh canvas on the emulator from EmulatorSupport. run stands in for the game loop by
 * ticking and then painting, and play and skipIntro bring a new game to its playing state. Pages
 * that block their caller are opened on a helper thread by answer, which paints them and sends the
 * closing key. Game1RulesTest reuses these static helpers and fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Game 1's jobs through GameCanvas2 as Mid starts it: menus, play, pause, progression, help, landscape, language. */
public class Game1JobsTest {
    /**
     * Key codes as the canvas receives them; up (-1) and clear (-8) appear below as literals.
     */
    static final int FIRE = -5, LEFT = -3, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Set by each boot and shared with Game1RulesTest, so every helper acts on the most recently
     * booted canvas.
     */
    static GameCanvas2 canvas;
    /**
     * A 240x400 off-screen target for every paint made by run and answer.
     */
    static Graphics g;

    /** A fresh real canvas with strings, font, menu and saved progress loaded: the main menu. */
    static GameCanvas2 boot(boolean clearSaves) throws Exception {
        EmulatorSupport.init();
        // boot(false) keeps the record stores, which is how the tests imitate a second start of
        // the MIDlet with saved progress.
        if (clearSaves) {
            EmulatorSupport.clearRecordStores();
        }
        EmulatorSupport.setScreenSize(null, 240, 400);
        if (Mid.instance == null) {
            new Mid(); // the MIDlet context images load through
        }
        // These statics outlive a canvas, so each is reset; the fixed seed makes the canvas's
        // random choices repeat from run to run.
        GameLevel.paused = false;
        GameCanvas2.popup = null;
        GameCanvas2.overlay = null;
        GameCanvas2.cheatActivated = false;
        GameCanvas2.touchEnabled = false;
        GameCanvas2.random = new Random(5);
        canvas = new GameCanvas2(true);
        // The same two statics that ChooserTest waits for after launching game 1.
        Mid.menuCanvas = canvas;
        GameCanvas2.running = true;
        canvas.loadStartAssets();
        g = Image.createImage(240, 400).getGraphics();
        return canvas;
    }

    static void key(int code) {
        // A press followed by a release, as in a short tap.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Ticks, each followed by a paint as the loop's repaint does (painting also moves the chain). */
    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            canvas.tick();
            canvas.paint(g);
        }
    }

    static void runUntilState(int state) {
        // At most 3000 single ticks; the assertion then fails a state that never comes instead of
        // leaving the test hanging.
        for (int i = 0; i < 3000 && GameCanvas2.gameState != state; i++) {
            run(1);
        }
        assertEquals(state, GameCanvas2.gameState);
    }

    /** PLAY with nothing saved starts level 1; its intro is skipped and the chain filled: playing. */
    static GameLevel play() throws Exception {
        // With the saves cleared, FIRE on the top row of the main menu is PLAY and starts level
        // index 0.
        boot(true);
        key(FIRE);
        run(1);
        assertEquals(2, GameCanvas2.screenState);
        skipIntro();
        // field.get(null) in the helper works only because gameLevel is a static field.
        return (GameLevel) get(GameCanvas2.class, "gameLevel");
    }

    /**
     * Used after every level start: gameState 6 comes first, and FIRE after 70 further ticks moves
     * play on to gameState 2, which play treats as playing.
     */
    static void skipIntro() {
        runUntilState(6);
        run(70);
        key(FIRE);
        runUntilState(2);
    }

    /** Runs action (which opens a page) on another thread, paints the page here (a failing paint fails the test), then answers it with a key. */
    static void answer(final Runnable action, int code) throws Exception {
        // The action blocks until its page closes, so it cannot run on the test thread, which must
        // send the answering key.
        Thread thread = new Thread(action);
        thread.start();
        // Waits up to about 2 seconds for the page to appear in GameCanvas2.popup, then a further
        // 100 ms before painting it.
        for (int i = 0; i < 200 && GameCanvas2.popup == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("a page opened", GameCanvas2.popup);
        Thread.sleep(100);
        // Painting happens on the test thread, so an exception in the page's paint fails the test
        // directly.
        GameCanvas2.popup.paint(g);
        key(code);
        // The key must close the page: the helper thread has to finish within 3 seconds.
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    /**
     * One tick, used as the action when the tick itself opens a page and blocks.
     */
    static final Runnable TICK = new Runnable() {
        public void run() {
            canvas.tick();
        }
    };

    /**
     * Static fields only, because field.get(null) fails on an instance field.
     */
    static Object get(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Moves to a menu row and picks it. */
    static void select(int index) {
        // Ten presses of up (-1) come first, so the down presses count from the top row.
        for (int i = 0; i < 10; i++) {
            key(-1);
        }
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Before
    public void setUp() throws Exception {
        // -1 selects the first string set, in which strings[4] is EXIT, as
        // stringsFollowTheChosenLanguage checks.
        Mid.languageIndex = -1;
    }

    @After
    public void tearDown() throws Exception {
        // Stops the loop flag that boot set and returns the screen to portrait for the next test.
        GameCanvas2.running = false;
        EmulatorSupport.setScreenSize(null, 240, 400);
    }

    @Test
    public void mainMenuFollowsTheJadAndExitAsksFirst() throws Exception {
        // loadMenuConfig replaces these static arrays, so the originals are saved and put back in
        // finally.
        short[] main = GameCanvas2.menuItems[0];
        short[] help = GameCanvas2.menuItems[5];
        Method config = Mid.class.getDeclaredMethod("loadMenuConfig");
        config.setAccessible(true);
        try {
            GameCanvas2.menuItems[0] = new short[] { 1, 2, 5, 66, 12, 13, 3, 4 };
            GameCanvas2.menuItems[5] = new short[] { 6, 10, 11, 76 };
            setStatic(Mid.class, "serviceFlag", Boolean.FALSE);
            setStatic(Mid.class, "gmgOk", Boolean.FALSE);
            // With serviceFlag and gmgOk off, loadMenuConfig drops ids 66, 12 and 13 from the main
            // menu and 76 from help; with both on, it keeps them all.
            config.invoke(null);
            assertArrayEquals(new short[] { 1, 2, 5, 3, 4 }, GameCanvas2.menuItems[0]);
            assertArrayEquals(new short[] { 6, 10, 11 }, GameCanvas2.menuItems[5]);
            GameCanvas2.menuItems[0] = new short[] { 1, 2, 5, 66, 12, 13, 3, 4 };
            GameCanvas2.menuItems[5] = new short[] { 6, 10, 11, 76 };
            setStatic(Mid.class, "serviceFlag", Boolean.TRUE);
            setStatic(Mid.class, "gmgOk", Boolean.TRUE);
            config.invoke(null);
            assertArrayEquals(new short[] { 1, 2, 5, 66, 12, 13, 3, 4 }, GameCanvas2.menuItems[0]);
            assertArrayEquals(new short[] { 6, 10, 11, 76 }, GameCanvas2.menuItems[5]);

            boot(true);
            // MORE GAMES hands redirectUrl to platformRequest, which EmulatorSupport records.
            Mid.redirectUrl = "http://more.example/games";
            select(5); // MORE GAMES
            run(1);
            assertEquals(Mid.redirectUrl, EmulatorSupport.lastPlatformRequest);
            // Row 7 holds id 4, whose string is EXIT; the right soft key answers no, and FIRE then
            // reopens the page for FIRE to answer yes.
            select(7);
            answer(TICK, SOFT_RIGHT);
            assertTrue("no: still running", GameCanvas2.running);
            key(FIRE);
            answer(TICK, FIRE);
            assertFalse("yes: the loop ends", GameCanvas2.running);
        } finally {
            GameCanvas2.menuItems[0] = main;
            GameCanvas2.menuItems[5] = help;
            // Puts the two flags back to the values the other tests run with.
            setStatic(Mid.class, "serviceFlag", Boolean.FALSE);
            setStatic(Mid.class, "gmgOk", Boolean.TRUE);
        }
    }

    @Test
    public void aSecondStartContinuesTheSavedLevelAndNewGameResetsIt() throws Exception {
        play();
        assertEquals(0, GameLevel.level);
        // Lives and score are changed before the win, so the next start can show that they came
        // back from the saved record.
        GameLevel.lives = 2;
        GameLevel.score = 700;
        GameCanvas2.mode = 3; // level won
        run(2);
        key(FIRE); // skips the count-up: level 2 starts and is saved
        runUntilState(6);
        assertEquals(1, GameLevel.level);
        int score = GameLevel.score;

        boot(false); // the MIDlet starts again
        key(FIRE); // PLAY
        run(1);
        assertEquals(1, GameLevel.level);
        assertEquals(2, GameLevel.lives);
        assertEquals(score, GameLevel.score);
        assertEquals(GameCanvas2.strings[41] + " 2", GameCanvas2.headline);

        boot(false);
        select(1); // NEW GAME asks, as progress is saved
        answer(TICK, FIRE);
        assertEquals(2, GameCanvas2.screenState);
        assertEquals(0, GameLevel.level);
        assertEquals(3, GameLevel.lives);
        assertEquals(0, GameLevel.score);
    }

    @Test
    public void playingMovesTheChainAndSteersTheFallingBallByKeysAndTouch() throws Exception {
        GameLevel level = play();
        assertNotNull(GameLevel.head);
        // Follows next links to the chain's last ball, whose frame and draw position are compared
        // after 40 ticks.
        Actor last = GameLevel.head;
        while (last.next != null) {
            last = last.next;
        }
        int frame = last.frame;
        int drawX = last.drawX;
        int drawY = last.drawY;
        run(40);
        assertTrue("the chain rolls on", last.frame > frame);
        assertTrue("and is drawn where it went", last.drawX != drawX || last.drawY != drawY);

        int x = level.aimX;
        // Holding LEFT for 4 ticks must move aimX more than 15 pixels; after the release, aimX
        // stays put over 3 ticks.
        canvas.keyPressed(LEFT);
        run(4);
        canvas.keyReleased(LEFT);
        run(1);
        assertTrue(level.aimX < x - 15);
        x = level.aimX;
        run(3);
        assertEquals("released: it stops", x, level.aimX);

        // A press 60 pixels right of the aim pulls aimX toward the finger over 5 ticks, and after
        // the release it stops, as it does with keys.
        canvas.pointerPressed(x + 60, level.aimY);
        run(5);
        assertTrue("follows the finger", level.aimX > x + 15);
        canvas.pointerReleased(x + 60, level.aimY);
        run(1);
        x = level.aimX;
        run(3);
        assertEquals(x, level.aimX);
    }

    @Test
    public void pauseMenuResumesOrQuitsAndHidingPauses() throws Exception {
        play();
        // While playing, SOFT_RIGHT pauses: screenState 1 with currentScreen 7 is the pause menu.
        key(SOFT_RIGHT);
        run(1);
        assertEquals(1, GameCanvas2.screenState);
        assertTrue(GameLevel.paused);
        assertEquals(7, get(GameCanvas2.class, "currentScreen"));
        key(FIRE); // RESUME
        run(1);
        assertEquals(2, GameCanvas2.screenState);
        assertEquals(2, GameCanvas2.gameState);
        assertFalse(GameLevel.paused);

        // hideNotify pauses by itself without a tick, as happens when the canvas leaves the
        // screen.
        canvas.hideNotify();
        assertEquals(1, GameCanvas2.screenState);
        assertTrue(GameLevel.paused);
        select(2); // MAIN MENU, confirmed
        answer(TICK, FIRE);
        assertEquals(1, GameCanvas2.screenState);
        assertEquals(0, get(GameCanvas2.class, "currentScreen"));
        assertFalse("a new game is not left paused", GameLevel.paused);
        key(FIRE);
        run(1);
        skipIntro();
    }

    @Test
    public void livesRunOutBackToTheMainMenu() throws Exception {
        play();
        // Mode 4 with state 5 imitates a ball reaching the end; once the retry's intro begins,
        // lives have dropped from 3 to 2.
        GameCanvas2.mode = 4; // a ball reached the end
        GameCanvas2.setState(5);
        runUntilState(6);
        assertEquals(2, GameLevel.lives);
        // With one life left, the next loss ends the game and returns to main menu screen 0.
        GameLevel.lives = 1;
        skipIntro();
        GameCanvas2.mode = 4;
        GameCanvas2.setState(5);
        // Allows up to 1000 ticks for the game-over sequence to leave screenState 2.
        for (int i = 0; i < 1000 && GameCanvas2.screenState == 2; i++) {
            run(1);
        }
        assertEquals(1, GameCanvas2.screenState);
        assertEquals(0, get(GameCanvas2.class, "currentScreen"));
        // Rereads the saved record, where level -1 and 3 lives show that progress was reset.
        GameLevel.loadProgress();
        assertEquals("progress reset", -1, GameLevel.level);
        assertEquals(3, GameLevel.lives);

        key(FIRE); // after game over on level 1 PLAY loads it again
        run(1);
        skipIntro();
        assertEquals(0, GameLevel.level);
    }

    @Test
    public void chapterTextAfterLevelTenAndTheEndAfterLevelForty() throws Exception {
        boot(true);
        // Level index 9 is the tenth level; it is saved and the MIDlet is restarted so that PLAY
        // continues there.
        GameLevel.level = 9;
        GameLevel.lives = 3;
        GameLevel.score = 100;
        GameLevel.saveProgress();
        boot(false);
        key(FIRE);
        run(1);
        skipIntro();
        GameCanvas2.mode = 3;
        run(2);
        key(FIRE);
        // Winning the tenth level passes through gameState 7 before the next level's gameState 6,
        // and ballImages must be loaded again afterwards.
        runUntilState(7);
        run(5);
        key(FIRE);
        runUntilState(6);
        assertEquals(10, GameLevel.level);
        assertNotNull("game graphics back", GameCanvas2.ballImages);

        // Index 39 is the fortieth level; winning it leads to gameState 5, and FIRE there starts
        // again at index 0 with the score kept.
        GameLevel.level = 39;
        GameLevel.score = 4321;
        GameLevel.saveProgress();
        boot(false);
        key(FIRE);
        run(1);
        skipIntro();
        GameCanvas2.mode = 3;
        run(2);
        key(FIRE);
        runUntilState(5);
        run(5);
        int score = GameLevel.score;
        key(FIRE); // starts over, keeping score and lives
        runUntilState(6);
        assertEquals(0, GameLevel.level);
        assertEquals(score, GameLevel.score);
    }

    @Test
    public void helpPagesAndServicePages() throws Exception {
        boot(true);
        select(2); // HELP
        run(1);
        assertEquals(5, get(GameCanvas2.class, "currentScreen"));
        // Each help row is opened and closed with SOFT_RIGHT; answer paints every page, so a page
        // whose paint throws fails here.
        for (int item = 0; item < GameCanvas2.menuItems[5].length; item++) {
            select(item);
            answer(TICK, SOFT_RIGHT); // the ~N page draws bubbles and icons
            assertNull("page " + item + " closed", GameCanvas2.popup);
        }
        key(SOFT_RIGHT);
        run(1);
        assertEquals(0, get(GameCanvas2.class, "currentScreen"));

        // Id 66 is put back at row 3 for this part, and finally restores the five-row main menu
        // that loadMenuConfig produced with both flags off.
        GameCanvas2.menuItems[0] = new short[] { 1, 2, 5, 66, 12, 13, 3, 4 };
        try {
            boot(true);
            select(3); // 66: its page closes into the page titled strings[66]
            // The tick blocks on the first page; one SOFT_RIGHT must replace it with a different
            // page object, and a second one closes that page and lets the tick return.
            Thread thread = new Thread(TICK);
            thread.start();
            Thread.sleep(300);
            Object first = GameCanvas2.popup;
            key(SOFT_RIGHT);
            Thread.sleep(300);
            assertNotNull(GameCanvas2.popup);
            assertTrue(first != GameCanvas2.popup);
            key(SOFT_RIGHT);
            thread.join(3000);
            assertNull(GameCanvas2.popup);
        } finally {
            GameCanvas2.menuItems[0] = new short[] { 1, 2, 5, 3, 4 };
        }
    }

    @Test
    public void aLongPageScrollsAWordWiderThanThePage() throws Exception {
        boot(true); // a fresh font: nothing has scrolled yet
        // The first line is 52 letters with no space, and 40 more short lines make the text longer
        // than one page; answer paints it, so laying out such a word must not throw.
        StringBuffer text = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
        for (int i = 0; i < 40; i++) {
            text.append("\nLINE");
        }
        final char[] page = text.toString().toCharArray();
        answer(new Runnable() {
            public void run() {
                InputScreen.showPrompt(0, 1, page, "HELP".toCharArray(), GameCanvas2.font, canvas, 5);
            }
        }, SOFT_RIGHT);
    }

    @Test
    public void textPromptsShowTheTypedTextAndClearDeletesItsLastCharacter() throws Exception {
        boot(true);
        // mode takes the values 3 and then 8, the plain and the masked prompt.
        for (int mode = 3; mode <= 8; mode += 5) { // plain and masked
            final int pageMode = mode;
            // Carries showPrompt's result out of the helper thread; FIRE must make it 1.
            final int[] result = { -1 };
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    result[0] = InputScreen.showPrompt(pageMode, 2, "NAME?".toCharArray(), "NAME".toCharArray(), GameCanvas2.font, canvas, 1);
                }
            });
            thread.start();
            for (int i = 0; i < 200 && GameCanvas2.popup == null; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
            // Text is typed by appending to the input buffer directly; -8 then removes one
            // character, leaving A.
            GameCanvas2.textInput.buffer.append("AB"); // typed
            GameCanvas2.popup.paint(g);
            key(-8); // clear
            Thread.sleep(200);
            assertEquals("mode " + mode, "A", GameCanvas2.textInput.buffer.toString());
            GameCanvas2.popup.paint(g);
            key(FIRE);
            thread.join(3000);
            assertEquals("OK", 1, result[0]);
        }
    }

    @Test
    public void landscapeHoldsPlayUntilPortrait() throws Exception {
        play();
        // At 400x240 the next tick shows the warning overlay and blocks, and frameClock staying
        // the same over 200 ms shows that play is held.
        EmulatorSupport.setScreenSize(canvas, 400, 240);
        Thread thread = new Thread(TICK);
        thread.start();
        Thread.sleep(300);
        assertNotNull("the warning page", GameCanvas2.overlay);
        long clock = GameCanvas2.frameClock;
        Thread.sleep(200);
        assertEquals("play stands still", clock, GameCanvas2.frameClock);
        // Back in portrait, the blocked tick returns and the overlay is cleared; one more tick
        // finds the game still in gameState 2.
        EmulatorSupport.setScreenSize(canvas, 240, 400);
        thread.join(3000);
        assertNull(GameCanvas2.overlay);
        run(1);
        assertEquals(2, GameCanvas2.gameState);
    }

    @Test
    public void stringsFollowTheChosenLanguage() throws Exception {
        // Indexes 0 to 4 select the sets in this order, and -1 must fall back to the first set.
        String[] exit = { "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR" };
        for (int index = -1; index < 5; index++) {
            Mid.languageIndex = index;
            // boot reloads the strings for the languageIndex set just before it.
            boot(true);
            assertEquals(exit[index < 0 ? 0 : index], GameCanvas2.strings[4]);
        }
    }
}
