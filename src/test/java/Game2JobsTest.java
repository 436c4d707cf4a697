/*
 * Drives game 2 from the outside, the way a player would. boot resets the statics that Mid,
 * GameCanvas3 and GameLevel2 keep between runs, then starts Mid.run on its own thread with the
 * test thread's MIDlet context. It then polls until the first menu screen appears. Tests send
 * press/release pairs through the captured canvas and wait with waitFor on conditions over
 * screenState, currentScreen, gameMode and popup mode, reading private fields through reflection.
 * A Throwable from the loop thread or from a paint is recorded, and waitFor and stop turn it into
 * a test failure. tearDown runs stop after every test so no loop outlives its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Game 2's jobs as a player reaches them: Mid.run (game 2 chosen) runs in its own thread, starts GameCanvas3.gameLoop() and gets keys. */
public class Game2JobsTest {
    /**
     * Canvas of the current run, captured once the first menu shows; Game2RulesTest reuses it
     * after the loop has stopped.
     */
    static GameCanvas3 canvas;
    /**
     * Thread running Mid.run; null between runs so stop knows whether there is anything to join.
     */
    static Thread loop;
    /**
     * Written by the loop thread and read by the test thread while it polls, hence volatile.
     */
    static volatile Throwable failure;

    /**
     * A polled condition; it may throw so conditions can read fields by reflection.
     */
    interface Cond { boolean ok() throws Exception; }

    /** Fresh start (empty RMS unless keep) up to the first screen after the logo; the loop keeps running. */
    static void boot(boolean keepStores) throws Exception {
        EmulatorSupport.init();
        // Ends any run a previous test left behind before its statics are reset below.
        stop();
        if (!keepStores) {
            // With keepStores the saved records stay, so settings such as the language are read
            // back on start.
            EmulatorSupport.clearRecordStores();
        }
        final Mid mid = new Mid();
        // Selected value 1 makes Mid.run take the game 2 branch.
        GameCanvas.selected = 1;
        Mid.soundEnabled = false;
        GameCanvas3.languageStrings = null;
        GameCanvas3.popup = null;
        set("gameLevel", null);
        // a new MIDlet run starts from the class initial values
        set("introPhase", Integer.valueOf(0));
        set("musicLoaded", Boolean.FALSE);
        set("pendingTransition", Boolean.FALSE);
        // Cheat, pause and endless flags are static and survive from the last test, so each one is
        // cleared.
        GameCanvas3.cheatActivated = false;
        GameLevel2.timePaused = false;
        GameLevel2.paused = false;
        GameLevel2.endless = false;
        // Cleared so that the canvas read after the wait is the one this run created.
        Mid.gameCanvas = null;
        // Image.createImage finds resources through the MIDlet of the calling thread
        final org.microemu.MIDletContext context = org.microemu.MIDletBridge.getMIDletContext();
        loop = new Thread() {
            public void run() {
                // The context is per thread, so the one captured on the test thread is handed to
                // the loop thread before mid.run.
                org.microemu.MIDletBridge.setThreadMIDletContext(context);
                try {
                    mid.run();
                } catch (Throwable t) {
                    // Kept so waitFor stops at once with the real cause instead of running into
                    // its 15 s timeout.
                    failure = t;
                    t.printStackTrace();
                }
            }
        };
        loop.start();
        // screenState 1 with running set is the first screen after the logo.
        waitFor("first menu screen", new Cond() { public boolean ok() { return GameCanvas3.running && GameCanvas3.screenState == 1; } });
        canvas = Mid.gameCanvas;
    }

    /** Ends the run boot started and fails with its loop's or a paint's first Throwable; clears them for the next run. */
    static void stop() throws Exception {
        // Clearing running lets the game loop leave; join then waits at most 5 s for it.
        GameCanvas3.running = false;
        Throwable t = null;
        if (loop != null) {
            loop.join(5000);
            t = firstFailure();
        }
        loop = null;
        // Both failures are cleared before throwing, so the next boot starts clean even when this
        // run failed.
        failure = EmulatorSupport.paintFailure = null;
        if (t != null) {
            throw new AssertionError(t);
        }
    }

    /**
     * A loop failure is reported ahead of a paint failure when both are set.
     */
    static Throwable firstFailure() {
        return failure != null ? failure : EmulatorSupport.paintFailure;
    }

    /** Boots and goes through language, sound (off) and splash to the main menu. */
    static void toMainMenu() throws Exception {
        boot(false);
        // On the language list the default entry is taken as is.
        key(-5);
        waitFor("sound prompt", screen(3));
        // Moves to the second entry of the sound prompt; the startup test shows that the first
        // entry turns sound on.
        key(-2);
        key(-5);
        // The splash may already have passed by the time this runs, so reaching the main menu also
        // counts.
        waitFor("splash", new Cond() { public boolean ok() throws Exception { return GameCanvas3.screenState == 3 || screen(0).ok(); } });
        if (GameCanvas3.screenState == 3) {
            key('5');
        }
        waitFor("main menu", screen(0));
    }

    /**
     * A menu screen counts as reached only when no popup is open over it.
     */
    static Cond screen(final int s) {
        return new Cond() {
            public boolean ok() { return GameCanvas3.screenState == 1 && GameCanvas3.popup == null && get("currentScreen") == s; }
        };
    }

    static int get(String field) {
        return ((Number) obj(field)).intValue();
    }

    /**
     * Reads static fields only, since it calls get(null); checked exceptions are wrapped so
     * conditions without a throws clause can call it.
     */
    static Object obj(String field) {
        try {
            Field f = GameCanvas3.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas3.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void key(int code) {
        // The pauses around press and release give the loop thread time to see each event; every
        // key takes about 180 ms.
        pause(60);
        canvas.keyPressed(code);
        pause(40);
        canvas.keyReleased(code);
        pause(80);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void waitFor(String what, Cond c) throws Exception {
        // Polls every 20 ms for up to 15 s; a recorded failure is checked before the timeout so it
        // is reported first.
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            if (firstFailure() != null) {
                throw new AssertionError("loop or paint failed before " + what + ": " + firstFailure());
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + GameCanvas3.screenState
                        + ", screen " + get("currentScreen") + ", popup " + (GameCanvas3.popup != null) + ")");
            }
            pause(20);
        }
    }

    static Cond popupMode(final int mode) {
        return new Cond() { public boolean ok() { return GameCanvas3.popup != null && GameCanvas3.popup.mode == mode; } };
    }

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void startUpAsksLanguageThenSoundThenSplashAndSavesTheLanguage() throws Exception {
        boot(false);
        // With empty record stores the first screen is the language list (screen 4).
        assertEquals("language list on first start", 4, get("currentScreen"));
        key(-2);
        // Second language: index 1, whose string 3 is checked below.
        key(-5);
        waitFor("sound prompt", screen(3));
        assertEquals(1, Mid.languageIndex);
        assertEquals("French strings", "SON", GameCanvas3.languageStrings[3]);
        // The first sound entry turns sound on, so the intro jingle must start.
        key(-5);
        assertTrue(Mid.soundEnabled);
        waitFor("the intro jingle through MidiPlayer", new Cond() {
            public boolean ok() throws Exception {
                // Reads MidiPlayer's private players array; its first slot must hold a player in
                // STARTED state.
                Field f = MidiPlayer.class.getDeclaredField("players");
                f.setAccessible(true);
                javax.microedition.media.Player p = ((javax.microedition.media.Player[]) f.get(null))[0];
                return p != null && p.getState() == javax.microedition.media.Player.STARTED;
            }
        });
        waitFor("splash", new Cond() { public boolean ok() { return GameCanvas3.screenState == 3; } });
        key('5');
        waitFor("main menu", screen(0));

        // Restored in finally so later boots show the logo again even if this boot fails.
        Mid.showLogo = false;
        try {
            // keepStores true: the language saved above must be found.
            boot(true);
        } finally {
            Mid.showLogo = true;
        }
        assertEquals("language read back, no logo: straight to the sound prompt", 3, get("currentScreen"));
        assertEquals(1, Mid.languageIndex);
    }

    static Cond state(final int st) {
        return new Cond() { public boolean ok() { return GameCanvas3.screenState == st && GameCanvas3.popup == null; } };
    }

    static Cond mode(final int m) {
        // gameMode is checked only while the game screen (screenState 2) is up.
        return new Cond() { public boolean ok() { return GameCanvas3.screenState == 2 && GameCanvas3.gameMode == m; } };
    }

    /** Main menu item n (0 story .. 6 exit), Return. */
    static void menuItem(int n) throws Exception {
        // Resets the cursor so that n downward presses land on item n, whatever was chosen before.
        GameCanvas3.selectedItem = 0;
        keys(-2, n);
        key(-5);
    }

    /** From the main menu: story, through cg1 (skipped), the level-1 intro and its tip, to play. */
    static void startNewStory() throws Exception {
        menuItem(0);
        waitFor("cut-scene cg1", state(4));
        assertEquals("cg1.ajo", obj("currentLevelFile"));
        // Skips the cut-scene; level index 0 is level 1.
        key(-7);
        waitFor("level intro", mode(8));
        assertEquals(0, GameLevel2.level);
        waitFor("tip after the first chain", popupMode(0));
        // Closes the tip popup; play begins in gameMode 2.
        key(-6);
        waitFor("play", mode(2));
    }

    @Test
    public void mainMenuOptionsRecordsHelpAboutAndExit() throws Exception {
        toMainMenu();
        menuItem(2);
        waitFor("options", screen(2));
        // Options row 0 opens the sound screen (3); row 1 opens the language list (4).
        key(-5);
        waitFor("sound", screen(3));
        key(-5);
        assertTrue("sound on", Mid.soundEnabled);
        waitFor("back to options", screen(2));
        key(-2);
        key(-5);
        waitFor("language list", screen(4));
        // Two rows down in the language list is index 2, the German entry.
        keys(-2, 2);
        key(-5);
        waitFor("options again", screen(2));
        assertEquals("DEUTSCH picked and loaded", 2, Mid.languageIndex);
        // Leaves options without choosing, back to the main menu.
        key(-7);
        waitFor("main menu", screen(0));

        menuItem(3);
        waitFor("records", screen(9));
        key(-5);
        waitFor("statistics", popupMode(10));
        // Two presses of -4 page through the statistics before -7 closes them.
        key(-4);
        key(-4);
        key(-7);
        waitFor("records again", screen(9));
        key(-2);
        key(-5);
        waitFor("achievements", screen(10));
        key(-7);
        key(-7);
        waitFor("main menu", screen(0));

        // Popup mode expected for help item i; items 0 and 1 both open mode 0.
        int[] pages = {0, 0, 6, 11};
        for (int i = 0; i < 4; i++) {
            menuItem(4);
            waitFor("help", screen(5));
            keys(-2, i);
            key(-5);
            waitFor("help page " + i, popupMode(pages[i]));
            key(-7);
            waitFor("help again", screen(5));
            key(-7);
            waitFor("main menu", screen(0));
        }
        menuItem(5);
        waitFor("about/version page", popupMode(0));
        key(-7);
        waitFor("main menu", screen(0));

        // The more-games row is reached by calling private handleAction directly with action 23
        // and -1 for the other four arguments.
        java.lang.reflect.Method open = GameCanvas3.class.getDeclaredMethod("handleAction", int.class, int.class, int.class, int.class, int.class);
        open.setAccessible(true);
        open.invoke(canvas, Integer.valueOf(23), Integer.valueOf(-1), Integer.valueOf(-1), Integer.valueOf(-1), Integer.valueOf(-1));
        waitFor("more-games page (its menu row's action)", state(5));
        key(-7);
        waitFor("back: main menu", screen(0));

        menuItem(6);
        waitFor("exit confirmation", popupMode(1));
        // -7 answers no to the exit confirmation; -6 below answers yes and ends Mid.run.
        key(-7);
        waitFor("no: main menu", screen(0));
        menuItem(6);
        waitFor("exit confirmation", popupMode(1));
        key(-6);
        loop.join(5000);
        assertFalse("yes: the loop ends", loop.isAlive());
    }

    @Test
    public void storyStartsWithCutSceneThenLevelOneAndContinueOffersTheWorlds() throws Exception {
        toMainMenu();
        startNewStory();
        assertNotNull(obj("gameLevel"));
        // A new story sets slots[0] to -1; progressIsSavedAndReadBack shows 68 as the value with
        // no record.
        assertEquals(-1, GameLevel2.slots[0]);
        assertEquals("level 1's launcher is at the top (LevelTable)", 0, SlotManager.launchSide);

        key(-7);
        waitFor("pause menu", screen(7));
        assertTrue(GameLevel2.timePaused);
        // The fourth pause-menu row is quit; its confirmation is accepted with -6.
        keys(-2, 3);
        key(-5);
        waitFor("quit confirmation", popupMode(1));
        key(-6);
        waitFor("main menu", screen(0));
        // Quitting must also clear the time pause, or the next level would start frozen.
        assertFalse("pause flag cleared", GameLevel2.timePaused);

        menuItem(0);
        waitFor("story: continue / new game", screen(1));
        // Continue, then world 1, then its level list (screen 12).
        key(-5);
        waitFor("world select", screen(11));
        key(-5);
        waitFor("levels 1-10", screen(12));
        Object level = obj("gameLevel");
        // Tries level 2, which has not been reached yet: the screen and the gameLevel object must
        // stay the same, compared by identity.
        key(-2);
        key(-5);
        pause(300);
        assertEquals("level 2 is locked: no level starts", 1, GameCanvas3.screenState);
        assertTrue(level == obj("gameLevel"));
        // Moves back up to level 1, which starts with its intro (mode 8).
        key(-1);
        key(-5);
        waitFor("level 1 again", mode(8));
        assertEquals(0, GameLevel2.level);
    }

    @Test
    public void pauseMenuResumesRestartsAndTogglesSound() throws Exception {
        toMainMenu();
        startNewStory();
        key(-7);
        waitFor("pause menu", screen(7));
        key(-5);
        waitFor("resumed", mode(2));
        assertFalse(GameLevel2.timePaused);
        // Game time must advance during 300 ms of real time once play has resumed.
        long t = GameCanvas3.gameTime;
        pause(300);
        assertTrue("time runs again", GameCanvas3.gameTime > t);

        key(-7);
        waitFor("pause menu", screen(7));
        // Third pause row opens the sound screen (8), which returns to the pause menu.
        keys(-2, 2);
        key(-5);
        waitFor("sound screen from pause", screen(8));
        key(-5);
        assertTrue(Mid.soundEnabled);
        waitFor("pause menu again", screen(7));
        // One row up from the sound row is restart, which asks for confirmation first.
        key(-1);
        key(-5);
        waitFor("restart confirmation", popupMode(1));
        key(-6);
        waitFor("level restarted", mode(2));
        assertFalse(GameLevel2.timePaused);
    }

    @Test
    public void endlessRunEndsInTheWorldSelectWithItsHighScore() throws Exception {
        toMainMenu();
        // Item 1 is endless mode: the world and level lists come up with the endless flag set.
        menuItem(1);
        waitFor("endless world select", screen(11));
        assertTrue(GameLevel2.endless);
        key(-5);
        waitFor("levels", screen(12));
        key(-5);
        // Endless play goes straight to mode 1, with no intro (mode 8).
        waitFor("endless play, no intro", mode(1));
        assertTrue(GameLevel2.endless);
        waitFor("endless play", mode(2));
        // Sets a known score and requests mode 5 directly to end the run; the score must then be
        // the first high score.
        GameLevel2.score = 77;
        GameCanvas3.nextGameMode = 5;
        waitFor("back to the world select", screen(11));
        assertEquals(77, GameLevel2.highScores[0]);
    }

    @Test
    public void winningLevelFortyPlaysTheEndingAndReturnsToTheWorlds() throws Exception {
        toMainMenu();
        Mid.cheatsEnabled = true;
        try {
            startNewStory();
            key(-7);
            waitFor("pause", screen(7));
            keys(-2, 3);
            key(-5);
            key(-6);
            waitFor("main menu", screen(0));
            // With cheats enabled, this key sequence typed on the main menu unlocks progress up to
            // index 39, the last level.
            key('9'); key('7'); key('1'); key('0'); key('3');
            assertEquals("menu cheat opens all levels", 39, GameLevel2.levelProgress);
            menuItem(0);
            waitFor("story", screen(1));
            key(-5);
            waitFor("worlds", screen(11));
            // Three presses right move to the fourth world; nine down pick its tenth level, index
            // 39.
            keys(-4, 3);
            key(-5);
            waitFor("levels 31-40", screen(15));
            keys(-2, 9);
            key(-5);
            waitFor("level 40", mode(8));
            assertEquals(39, GameLevel2.level);
            assertEquals(3, SlotManager.launchSide);
            waitFor("level 40 play", mode(2));
            // With cheats on, '7' during play wins the level (mode 3); '5' skips the win run and
            // then the summary.
            key('7');
            waitFor("win run", mode(3));
            key('5');
            waitFor("summary", mode(4));
            key('5');
            waitFor("ending cg2", state(4));
            // Winning the last level plays the ending cut-scene cg2 instead of returning to the
            // level list.
            assertEquals("cg2.ajo", obj("currentLevelFile"));
            key(-7);
            waitFor("the end page", popupMode(0));
            key(-6);
            waitFor("about page", popupMode(0));
            key(-7);
            waitFor("world select after the ending", screen(11));
            // After the ending the menu sprites must be loaded again for the world select to draw.
            assertNotNull("menu assets reloaded", obj("stageSprite"));
        } finally {
            // Both cheat flags are static and are reset even if an assertion failed.
            Mid.cheatsEnabled = false;
            set("cheatActivated", Boolean.FALSE);
        }
    }
}
