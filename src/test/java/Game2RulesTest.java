/*
 * Checks game 2's rules directly, without a running game loop. bootToMenu reaches the main menu
 * through Game2JobsTest, stops the loop and keeps its canvas. Each test then starts a level with
 * the canvas's private startLevel, advances the game by calling tick by hand, and calls private
 * GameLevel2 methods through reflection. lanes and runner arrange the ball chain into known colour
 * runs, so a single handleRunnerKind call shows what pops and what it scores. fresh resets
 * GameLevel2's statics and the Splash toast before each test so results from one test do not carry
 * into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Game 2's rules on the generated levels: GameCanvas3 loads a level as the level list does, the test runs its 30 ms ticks. */
public class Game2RulesTest {
    /**
     * Canvas of the stopped boot run; its methods are still called directly.
     */
    static GameCanvas3 canvas;
    /**
     * Level object of the current test, set by play.
     */
    GameLevel2 game;

    @BeforeClass
    public static void bootToMenu() throws Exception {
        Game2JobsTest.toMainMenu();
        // The loop is stopped so only tick moves the game and the results stay repeatable.
        Game2JobsTest.stop();
        canvas = Game2JobsTest.canvas;
    }

    @AfterClass
    public static void done() throws Exception {
        Game2JobsTest.stop();
    }

    @Before
    public void fresh() throws Exception {
        GameCanvas3.running = false;
        GameLevel2.endless = false;
        GameLevel2.resetState();
        // Splash keeps the shown toast in a private static; -1 clears it.
        Field toast = Splash.class.getDeclaredField("activeIndex");
        toast.setAccessible(true);
        toast.set(null, Integer.valueOf(-1));
    }

    /**
     * Takes the first declared method with a matching name and argument count, without checking
     * types; a Class target calls a static method. Inherited methods are not searched.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads an instance field declared on the target's own class.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Level index as the level list starts it; ticks through the intro and the spawning into play. */
    GameLevel2 play(int index) throws Exception {
        // Every level is unlocked first, so any index starts (a locked one does not, as
        // Game2JobsTest shows).
        GameLevel2.levelProgress = 39;
        call(canvas, "startLevel", Integer.valueOf(index));
        game = (GameLevel2) Game2JobsTest.obj("gameLevel");
        assertEquals(index, GameLevel2.level);
        // At most 2000 ticks, which is 60 s of game time, to get through the intro and spawning.
        for (int i = 0; i < 2000 && GameCanvas3.gameMode != 2; i++) {
            tick();
        }
        assertEquals("in play", 2, GameCanvas3.gameMode);
        return game;
    }

    void tick() {
        // One tick is 30 ms of game time, followed by input, then the level update, then the toast
        // update.
        GameCanvas3.gameTime += 30;
        game.handleInput();
        game.update();
        Splash.update();
    }

    /** The n-th runner from the head of the chain (the newest). */
    static Actor2 runner(int n) {
        Actor2 a = GameLevel2.head;
        for (int i = 0; i < n; i++) {
            a = a.next;
        }
        return a;
    }

    /**
     * Lane values act as ball colours in these tests: lane 0 is the red that level 1 counts.
     * overlayId -1 removes any bonus so pops carry no side effects.
     */
    static void lanes(int... lanes) {
        for (int i = 0; i < lanes.length; i++) {
            runner(i).lane = lanes[i];
            runner(i).overlayId = -1;
        }
    }

    @Test
    public void threeOfAColourPopScoreAndCountTowardsTheGoalAndACloseIsACombo() throws Exception {
        play(0);
        assertEquals("level 1: pop 12 red", 0, GameLevel2.levelType);
        assertEquals(12, GameLevel2.goalCount);
        // Runners 1-3 are red, 5-7 colour 3 and 9-10 colour 4; handling runner 2 pops the red run
        // of three.
        lanes(1, 0, 0, 0, 2, 3, 3, 3, 2, 4, 4, 1);
        int before = GameLevel2.score;
        call(game, "handleRunnerKind", runner(2), Boolean.FALSE);
        for (int i = 1; i <= 3; i++) {
            assertEquals("red " + i + " popped", 5, runner(i).state);
        }
        assertTrue("neighbours stay", runner(0).state != 5 && runner(4).state != 5);
        assertEquals("3 balls x1", before + 3, GameLevel2.score);
        assertEquals(3, GameLevel2.finishedCount);
        assertEquals(0, GameLevel2.comboCounts[0]);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 400).getGraphics();
        // The loop paints with running set, so the pop animation, which runs on real time, can
        // finish; it stops once the first-pop achievement is queued (buffer value 1).
        GameLevel2.slots[1] = -1;
        for (int i = 0; i < 100 && Splash.buffer[0] == 0; i++) {
            tick();
            GameCanvas3.running = true;
            canvas.paint(g); // the pop animation (in real time) ends as it is drawn
            Game2JobsTest.pause(10);
            GameCanvas3.running = false;
        }
        assertEquals("first pop: achievement toast queued", 1, Splash.buffer[0]);
        // 120 ticks, 3.6 s of game time, let the queued toast be shown (buffer value 2).
        for (int i = 0; i < 120; i++) {
            tick();
        }
        assertEquals("and shown", 2, Splash.buffer[0]);
        // The pops changed the chain, so the colours are laid out again.
        lanes(1, 0, 0, 0, 2, 3, 3, 3, 2, 4, 4, 1);

        call(game, "handleRunnerKind", runner(9), Boolean.FALSE);
        assertTrue("two do not pop", runner(9).state != 5 && runner(10).state != 5);
        before = GameLevel2.score;
        // TRUE marks the pop as a closing gap: the combo doubles 3 balls to 6 points, and colour 3
        // does not count toward the red goal.
        call(game, "handleRunnerKind", runner(6), Boolean.TRUE);
        assertEquals("a closing gap is a combo", 1, GameLevel2.comboCounts[0]);
        assertEquals("x2 for the combo", before + 6, GameLevel2.score);
        assertEquals("not the goal colour", 3, GameLevel2.finishedCount);
    }

    @Test
    public void eachGoalTypeWinsOnItsOwnTest() throws Exception {
        play(0);
        // One short of the goal keeps play going; reaching it switches to the win run (mode 3).
        GameLevel2.finishedCount = GameLevel2.goalCount - 1;
        tick();
        assertEquals(2, GameCanvas3.gameMode);
        GameLevel2.finishedCount = GameLevel2.goalCount;
        tick();
        assertEquals("type 0: colour count reached", 3, GameCanvas3.gameMode);

        play(2);
        assertEquals(1, GameLevel2.levelType);
        // Level index 2 survives a time limit of 45 << 10 = 46080 time units; setting startTime
        // one full limit back ends it on the next tick.
        assertEquals(45 << 10, GameLevel2.timeLimit);
        tick();
        assertEquals(2, GameCanvas3.gameMode);
        GameLevel2.startTime = GameCanvas3.gameTime - GameLevel2.timeLimit;
        tick();
        assertEquals("type 1: survived the time", 3, GameCanvas3.gameMode);

        play(3);
        assertEquals(3, GameLevel2.levelType);
        assertEquals(300, GameLevel2.targetScore);
        GameLevel2.score = 299;
        tick();
        assertEquals(2, GameCanvas3.gameMode);
        GameLevel2.score = 300;
        tick();
        assertEquals("type 3: points reached", 3, GameCanvas3.gameMode);

        play(1);
        assertEquals(2, GameLevel2.levelType);
        // Type 2 levels have a ball limit of 20; clearing the chain wins only once the spawned
        // count (nonIdleCount, set to 30 here) has passed it.
        assertEquals(20, ((Integer) field(game, "maxCount")).intValue());
        while (GameLevel2.head != null) {
            GameLevel2.head.remove();
        }
        tick();
        assertEquals("type 2: balls still to come", 2, GameCanvas3.gameMode);
        Actor2.nonIdleCount = 30;
        while (GameLevel2.head != null) {
            GameLevel2.head.remove();
        }
        tick();
        assertEquals("type 2: every ball of the limit cleared", 3, GameCanvas3.gameMode);

        // The win run continues until the summary (mode 4) and adds a track bonus to the score.
        for (int i = 0; i < 2000 && GameCanvas3.gameMode == 3; i++) {
            tick();
        }
        assertEquals("win run ends in the summary", 4, GameCanvas3.gameMode);
        assertTrue("track bonus counted", GameLevel2.score > 0);
    }

    /** Puts the front of the chain past the hole at the track end. */
    void chainReachesTheHole() {
        // Walks from the head, the newest runner, to the last one, the front of the chain.
        Actor2 last = GameLevel2.head;
        while (last.next != null) {
            last = last.next;
        }
        // Five path steps past the track length puts it inside the hole.
        last.setPathIndex(GameLevel2.trackLength + 5);
    }

    @Test
    public void theChainInTheHoleCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        // Level index 12: losing a life restarts the same level at its intro (mode 8).
        play(12);
        int lives = GameLevel2.lives;
        chainReachesTheHole();
        for (int i = 0; i < 3000 && GameCanvas3.gameMode != 8; i++) {
            tick();
        }
        assertEquals("the level starts again", 8, GameCanvas3.gameMode);
        assertEquals(lives - 1, GameLevel2.lives);
        assertEquals(12, GameLevel2.level);

        for (int i = 0; i < 2000 && GameCanvas3.gameMode != 2; i++) {
            tick();
        }
        GameLevel2.lives = 1;
        chainReachesTheHole();
        GameCanvas3.running = true;
        // Game over opens a popup that waits for a key, so a second thread presses -6 (retry) once
        // it appears while the test keeps ticking.
        Thread player = new Thread() {
            public void run() {
                while (GameCanvas3.popup == null) {
                    Game2JobsTest.pause(10);
                }
                Game2JobsTest.key(-6);
            }
        };
        player.start();
        for (int i = 0; i < 3000 && GameCanvas3.gameMode != 8; i++) {
            tick();
        }
        player.join(5000);
        GameCanvas3.running = false;
        // Retrying after game over restarts at index 10, the first level of this world, with 6
        // lives.
        assertEquals("game over, retry: world 2 starts again", 10, GameLevel2.level);
        assertEquals(6, GameLevel2.lives);
        assertEquals(8, GameCanvas3.gameMode);

        for (int i = 0; i < 2000 && GameCanvas3.gameMode != 2; i++) {
            tick();
        }
        GameLevel2.lives = 1;
        chainReachesTheHole();
        // Without a key press, with running false, game over leaves the game screen for the main
        // menu; progress reset to index 10 is also saved.
        for (int i = 0; i < 3000 && GameCanvas3.screenState == 2; i++) {
            tick();
        }
        assertEquals("game over, no retry: main menu", 1, GameCanvas3.screenState);
        assertEquals("back to the first level of world 2", 10, GameLevel2.levelProgress);
        assertEquals(6, GameLevel2.lives);
        GameLevel2.loadProgress();
        assertEquals("saved", 10, GameLevel2.levelProgress);
    }

    @Test
    public void bonusesCarriedByPoppedBallsTakeEffect() throws Exception {
        play(0);
        // Overlay ids tested; ids 3, 7 and 8 give the player ball choice -1, -2 and -3
        // respectively.
        int[] overlays = {0, 1, 2, 3, 7, 8};
        for (int k = 0; k < overlays.length; k++) {
            lanes(1, 2, 2, 2, 1);
            runner(2).overlayId = overlays[k];
            int lives = GameLevel2.lives;
            int items = GameLevel2.collectCounts[0];
            // Reset so the ball-for-player cases below show up in choice.
            GameLevel2.player.choice = 0;
            call(game, "handleRunnerKind", runner(2), Boolean.FALSE);
            assertEquals("bonus " + overlays[k] + " collected", items + 1, GameLevel2.collectCounts[0]);
            switch (overlays[k]) {
            case 0:
                assertEquals("freeze: the chain stops", 8, runner(0).state);
                assertEquals(GameCanvas3.languageStrings[55], game.statusText);
                break;
            case 1:
                assertEquals("extra life", lives + 1, GameLevel2.lives);
                break;
            case 2:
                assertEquals("reverse", GameCanvas3.languageStrings[57], game.statusText);
                break;
            default:
                assertEquals("changer / bomb / colour bomb ball for the player", overlays[k] == 3 ? -1 : overlays[k] == 7 ? -2 : -3,
                        GameLevel2.player.choice);
            }
            for (int i = 0; i < 5; i++) {
                // Returns the five runners to state 0 so the next overlay pops a fresh run.
                runner(i).state = 0;
                runner(i).setNextState(0);
            }
        }

        int score = GameLevel2.score;
        SlotManager p = GameLevel2.player;
        p.phase = 0;
        // A shot (phase 0) aimed at hazard 0, set to type 2 with a running timer, picks it up for
        // 20 points and clears the timer.
        p.targetX = game.hazardPositions[0];
        p.targetY = game.hazardPositions[1];
        game.hazardTimers[0] = GameCanvas3.gameTime + 5000;
        game.hazardTypes[0] = 2;
        call(game, "updatePlayer");
        assertEquals("item picked up by the shot", score + 20, GameLevel2.score);
        assertEquals(0, game.hazardTimers[0]);

        lanes(1, 2, 3, 4, 1, 0);
        // Lane -2 is the bomb ball from overlay 7: it pops the runners on both sides and starts
        // the explosion.
        runner(2).lane = -2;
        call(game, "handleRunnerKind", runner(2), Boolean.FALSE);
        assertEquals("bomb pops its neighbours", 5, runner(1).state);
        assertEquals(5, runner(3).state);
        assertTrue(GameCanvas3.explosionActive);
    }

    @Test
    public void obstaclesActOnThePlayersBallAndWindLevelsLoadTheirLeaves() throws Exception {
        // Pairs of level index and the kind of that level's first hazard.
        int[][] levels = {{3, 1}, {4, 8}, {5, 9}, {7, 10}};
        for (int n = 0; n < levels.length; n++) {
            play(levels[n][0]);
            Walker w = (Walker) GameLevel2.hazards.elementAt(0);
            assertEquals(levels[n][1], w.kind);
            SlotManager p = GameLevel2.player;
            p.targetX = w.posX;
            p.targetY = w.posY;
            // Set first so the switch case (kind 10) can show it was cleared.
            GameCanvas3.timerFlag = true;
            call(game, "checkHazards");
            if (w.kind == 9) {
                assertEquals("level 6 teleports", 64, GameLevel2.specialSegments[0]);
                assertNotNull(GameCanvas3.teleportSprite);
                // Positions 460 and 440 lie across the teleport at segment 64 and give 6, while
                // 300 and 280 give 20.
                assertEquals("balls across the teleport count as neighbours", 6,
                        ((Integer) call(GameLevel2.class, "adjustForObstacles", Integer.valueOf(460), Integer.valueOf(440))).intValue());
                assertEquals(20, ((Integer) call(GameLevel2.class, "adjustForObstacles", Integer.valueOf(300), Integer.valueOf(280))).intValue());
            }
            switch (w.kind) {
            case 1:
                assertEquals("fire burns the shot", 1, p.phase);
                break;
            case 8:
                assertEquals("the flower changes its colour", w.timer, p.choice);
                assertEquals(w.timer + 6, w.frame);
                break;
            case 9:
                assertEquals("ice speeds it up", 5000, p.speedFactor);
                break;
            default:
                assertFalse("the switch turns the lights out", GameCanvas3.timerFlag);
                assertEquals(GameCanvas3.gameTime, GameCanvas3.startTimestamp);
            }
        }
        play(6);
        // On level index 6 the fade (kind 11) is among the pickups, not the hazards.
        assertEquals("fade walks among the pickups", 11, ((Walker) GameLevel2.pickups.elementAt(0)).kind);

        play(8);
        Walker zone = (Walker) GameLevel2.hazards.elementAt(0);
        Walker fire = (Walker) GameLevel2.hazards.elementAt(1);
        assertEquals(4, zone.kind);
        // The fire placed on the slow zone (kind 4) must not move over two ticks.
        fire.posX = zone.posX;
        fire.posY = zone.posY;
        fire.tick();
        fire.tick();
        assertEquals("a slow zone holds the fire", zone.posX, fire.posX);
        assertEquals(zone.posY, fire.posY);

        play(11);
        assertEquals(4, SlotManager.launchSide);
        // Level index 11 is a wind level; 200 ticks and one paint run the leaves effect without a
        // failure.
        assertNotNull("wind level: Leaves.ajo in effectSprite", GameCanvas3.effectSprite);
        for (int i = 0; i < 200; i++) {
            tick();
        }
        canvas.paint(javax.microedition.lcdui.Image.createImage(240, 400).getGraphics());

        GameLevel2.hazards.removeAllElements();
        // Walker built by hand: after 20 ticks both coordinates must be 20.
        Walker diagonal = new Walker(1, 0, 0, 20, 20, 40, 0, 1000, GameCanvas3.fireSprite);
        for (int i = 0; i < 20; i++) {
            diagonal.tick();
        }
        assertEquals("a 45 degree path is walked", 20, diagonal.posX);
        assertEquals(20, diagonal.posY);
    }

    @Test
    public void inputPagesShowTheTypedTextAndBackspaceDeletesItThenLeaves() throws Exception {
        GameCanvas3.running = true;
        try {
            // Runs input page modes 3 and 8; PageView.run blocks until the page is left, so it
            // runs on its own thread.
            for (int mode = 3; mode <= 8; mode += 5) {
                final int m = mode;
                final Throwable[] failed = new Throwable[1];
                Thread page = new Thread() {
                    public void run() {
                        try {
                            PageView.run(m, 2, "NAME".toCharArray(), new char[0], GameCanvas3.menuFont, canvas, 4);
                        } catch (Throwable t) {
                            failed[0] = t;
                        }
                    }
                };
                page.start();
                // Waits up to 5 s for the page popup, or stops early if the page thread failed.
                for (int i = 0; i < 500 && GameCanvas3.popup == null && failed[0] == null; i++) {
                    Game2JobsTest.pause(10);
                }
                assertEquals(null, failed[0]);
                GameCanvas3.keyHandler.buffer.append('A');
                GameCanvas3.popup.paint(javax.microedition.lcdui.Image.createImage(240, 400).getGraphics());
                // The first backspace deletes the typed 'A'; the second, on an empty buffer,
                // leaves the page and ends its thread.
                Game2JobsTest.key(-8);
                assertEquals("mode " + m + ": deleted", 0, GameCanvas3.keyHandler.buffer.length());
                assertTrue(page.isAlive());
                Game2JobsTest.key(-8);
                page.join(5000);
                assertFalse("an empty entry: backspace leaves", page.isAlive());
                assertEquals(null, failed[0]);
            }
        } finally {
            GameCanvas3.running = false;
        }
    }

    @Test
    public void progressIsSavedAndReadBack() throws Exception {
        GameLevel2.level = 14;
        GameLevel2.levelProgress = 12;
        GameLevel2.lives = 4;
        GameLevel2.stars[3] = 321;
        GameLevel2.comboCounts[5] = 2;
        Splash.buffer[7] = 2;
        GameLevel2.slots[0] = -1;
        // Level 14 is beyond progress 12, so saving raises both progress and maxLevel to 14.
        GameLevel2.saveProgress();
        assertEquals("level beyond the progress moves it", 14, GameLevel2.levelProgress);
        assertEquals(14, GameLevel2.maxLevel);
        GameLevel2.resetState();
        GameLevel2.loadProgress();
        assertEquals(14, GameLevel2.level);
        assertEquals(14, GameLevel2.levelProgress);
        assertEquals(4, GameLevel2.lives);
        assertEquals(321, GameLevel2.stars[3]);
        assertEquals(2, GameLevel2.comboCounts[5]);
        assertEquals(2, Splash.buffer[7]);
        assertEquals(-1, GameLevel2.slots[0]);

        // With no record, load gives a new game: level -1, 6 lives and slots[0] 68.
        EmulatorSupport.clearRecordStores();
        GameLevel2.loadProgress();
        assertEquals("no record: a new game", -1, GameLevel2.level);
        assertEquals(6, GameLevel2.lives);
        assertEquals(68, GameLevel2.slots[0]);
    }

    @Test
    public void theLastLevelOfAWorldReturnsToTheWorldSelectWithTheNextWorldOpen() throws Exception {
        // Index 9 ends world 1; its time goal is met by setting startTime back one full limit.
        play(9);
        GameLevel2.startTime = GameCanvas3.gameTime - GameLevel2.timeLimit;
        tick();
        assertEquals("won", 3, GameCanvas3.gameMode);
        // Pressed without a release; two ticks take the win run to the summary, and the next press
        // goes to the world select.
        canvas.keyPressed('5');
        tick();
        tick();
        assertEquals("run skipped: summary", 4, GameCanvas3.gameMode);
        canvas.keyPressed('5');
        tick();
        assertEquals(1, GameCanvas3.screenState);
        assertEquals("world select", 11, Game2JobsTest.get("currentScreen"));
        // Finishing the world opens index 10 and puts the cursor on world 2; the value is also
        // saved.
        assertEquals(10, GameLevel2.levelProgress);
        assertEquals("cursor on world 2", 1, GameCanvas3.selectedItem);
        GameLevel2.loadProgress();
        assertEquals("saved", 10, GameLevel2.levelProgress);
    }
}
