/*
 * Checks game 1's ball rules on level 1 by building small chains by hand and steering single balls
 * into them, through the static helpers of Game1JobsTest, so only the canvas's tick and paint move
 * the game. chain swaps the live chain for Actor objects linked through prev and next, and shoot
 * aims the falling ball above a target and runs 20 ticks. count tallies the balls of one colour
 * that are not in state 5. The tests cover insertion order, matches and chain reactions, the four
 * level-type win tests, power-ups, the three special balls and losing a life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Game 1's rules as GameLevel codes them, played through GameCanvas2 on level 1 (red goal). */
public class Game1RulesTest {
    /**
     * The GameLevel of the current game as play returns it; tests read and change its instance
     * fields.
     */
    private GameLevel level;

    @After
    public void tearDown() {
        // Stops the shared loop flag that boot set.
        GameCanvas2.running = false;
    }

    /** Replaces the chain by touching balls of these colours (overlay ids in the second array, -1 none) from frame 0. */
    private Actor[] chain(int[] colours, int[] overlays) {
        // The loop ends only because each unlink moves head on; the counters are then zeroed by
        // hand for the balls built next.
        while (GameLevel.head != null) {
            GameLevel.head.unlink();
        }
        Actor.activeCount = 0;
        Actor.nonSpecialCount = 0;
        Actor[] balls = new Actor[colours.length];
        for (int i = 0; i < balls.length; i++) {
            // Balls start at frame 0 and lie 19 frames apart, so neighbours touch and their frames
            // rise along the chain.
            balls[i] = new Actor(0, colours[i], 19 * i, 0, 0, overlays == null ? -1 : overlays[i]);
            if (i > 0) {
                balls[i].prev = balls[i - 1];
                balls[i - 1].next = balls[i];
            }
        }
        GameLevel.head = balls[0];
        // One tick and paint fill in drawX and drawY, which shoot aims at.
        Game1JobsTest.run(1);
        return balls;
    }

    /** Drops the falling ball of this colour onto the given ball. */
    private void shoot(int colour, Actor target) {
        level.currentSlot = colour;
        // Aims 14 pixels above the target's drawn position, and 20 ticks then let the ball fall
        // into the chain.
        level.aimX = target.drawX;
        level.aimY = target.drawY - 14;
        Game1JobsTest.run(20);
    }

    private int count(int colour) {
        int n = 0;
        for (Actor a = GameLevel.head; a != null; a = a.next) {
            if (a.variant == colour && a.state != 5) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aSteeredBallJoinsTheChainBetweenItsNeighbours() throws Exception {
        level = Game1JobsTest.play();
        Actor[] balls = chain(new int[] { 0, 1, 2, 3, 4 }, null);
        // The shot lands on one side of balls[2] or the other, so the ball after balls[1] decides
        // which ball is the new one; the loop below checks that frames still rise along the chain.
        shoot(5, balls[2]);
        assertEquals(6, Actor.activeCount);
        Actor shot = balls[1].next == balls[2] ? balls[2].next : balls[1].next;
        assertEquals(5, shot.variant);
        assertEquals(0, shot.state);
        for (Actor a = GameLevel.head; a.next != null; a = a.next) {
            assertTrue("in track order", a.next.frame > a.frame);
        }
    }

    @Test
    public void threeOfAColourPopAndAClosingGapChainsAnotherMatch() throws Exception {
        level = Game1JobsTest.play();
        // The two reds (colour 0) plus the shot red make three; red is the goal colour, so
        // matchCount becomes 3.
        Actor[] balls = chain(new int[] { 1, 0, 0, 2, 3 }, null);
        shoot(0, balls[1]);
        Game1JobsTest.run(20);
        assertEquals(0, count(0));
        assertEquals(3, GameLevel.matchCount); // red is level 1's goal colour
        int single = GameLevel.score;
        assertTrue(single > 0);

        level = Game1JobsTest.play();
        // Popping the two colour-1 balls and the shot closes the gap, and the reds on both sides
        // meet as a second match; phase 6 during it and "x2" in scratchBuffer record the combo.
        balls = chain(new int[] { 0, 0, 1, 1, 0, 2 }, null);
        shoot(1, balls[2]);
        boolean cheered = false;
        for (int i = 0; i < 200 && count(0) > 0; i++) {
            Game1JobsTest.run(1);
            cheered |= GameCanvas2.phase == 6;
        }
        assertEquals("the gap closed and the reds met", 0, count(0));
        assertTrue("combo cheer", cheered);
        assertEquals("x2", level.scratchBuffer.toString());
    }

    @Test
    public void eachLevelTypeHasItsOwnWinTest() throws Exception {
        for (int type = 0; type < 4; type++) {
            level = Game1JobsTest.play();
            GameLevel.levelType = type;
            // Every goal is set out of reach, so after 2 ticks the level is still in gameState 2;
            // each case then meets only its own type's goal.
            GameLevel.targetCount = 99;
            GameLevel.timeLimit = 60 << 10;
            GameLevel.levelStartTime = GameCanvas2.frameClock;
            GameLevel.scoreGoal = 1000;
            level.maxHits = 99;
            Game1JobsTest.run(2);
            assertEquals("type " + type + " not won yet", 2, GameCanvas2.gameState);
            switch (type) {
            case 0:
                GameLevel.matchCount = 99;
                break;
            case 1:
                // Moving the start time back by 61 << 10 puts the clock past the 60 << 10 limit.
                GameLevel.levelStartTime -= 61 << 10;
                break;
            case 2:
                // As in nearTheEnd, maxHits equal to nonSpecialCount stops new balls joining, and
                // the chain is then emptied.
                level.maxHits = Actor.nonSpecialCount;
                while (GameLevel.head != null) {
                    GameLevel.head.unlink();
                }
                break;
            default:
                GameLevel.score = 1000;
                break;
            }
            Game1JobsTest.run(2);
            assertEquals("type " + type + " won", 3, GameCanvas2.gameState);
        }
    }

    @Test
    public void powerUpsActWhenTheirBallPops() throws Exception {
        int[] gains = new int[9];
        // id -1 is a plain red pop whose score is the base for ids 4, 5 and 6, which must score 2,
        // 3 and 4 times as much; the loop order makes -1 run first.
        for (int id = -1; id < 9; id++) {
            level = Game1JobsTest.play();
            int lives = GameLevel.lives;
            // The overlay sits on balls[1], one of the reds that pop, and balls[6], the last ball,
            // is watched over 60 ticks to see it stop or roll back.
            Actor[] balls = chain(new int[] { 1, 0, 0, 2, 3, 4, 3 }, new int[] { -1, id, -1, -1, -1, -1, -1 });
            shoot(0, balls[2]);
            assertEquals(0, count(0));
            int gain = GameLevel.score;
            int front = balls[6].frame;
            Game1JobsTest.run(60);
            switch (id) {
            case -1:
                gains[0] = gain;
                break;
            case 0:
                assertEquals(GameCanvas2.strings[54], level.label);
                assertTrue("stopped", Math.abs(balls[6].frame - front) <= 1);
                break;
            case 1:
                assertEquals(GameCanvas2.strings[55], level.label);
                assertEquals(lives + 1, GameLevel.lives);
                break;
            case 2:
                assertEquals(GameCanvas2.strings[56], level.label);
                assertTrue("rolls back", balls[6].frame < front);
                break;
            case 3:
                // currentSlot values -1, -2 and -3 are the wildcard, bomb and colour-clear balls
                // that specialBallsWildcardBombAndColourClear fires through shoot.
                assertEquals("wildcard next", -1, level.currentSlot);
                break;
            case 4:
            case 5:
            case 6:
                assertEquals("multiplier", gains[0] * (id - 2), gain);
                break;
            case 7:
                assertEquals(GameCanvas2.strings[57], level.label);
                assertEquals("bomb next", -2, level.currentSlot);
                break;
            default:
                assertEquals(GameCanvas2.strings[58], level.label);
                assertEquals("colour clear next", -3, level.currentSlot);
                break;
            }
        }
    }

    @Test
    public void specialBallsWildcardBombAndColourClear() throws Exception {
        level = Game1JobsTest.play();
        Actor[] balls = chain(new int[] { 1, 2, 2, 3, 4 }, null);
        // The wildcard is fired at balls[2], one of the two colour-2 balls, and must clear both of
        // them.
        shoot(-1, balls[2]);
        assertEquals("the wildcard matched the greens", 0, count(2));

        level = Game1JobsTest.play();
        balls = chain(new int[] { 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2 }, null);
        // The bomb pops the balls around balls[9] only: balls[1] and balls[2] far back stay in
        // state 0.
        shoot(-2, balls[9]);
        assertTrue(balls[9].state == 6 || balls[9].state == 5);
        assertTrue("far balls stay", balls[1].state == 0 && balls[2].state == 0);
        assertEquals(GameCanvas2.strings[59], level.scratchBuffer.toString());
        assertTrue(GameLevel.deadline > GameCanvas2.frameClock - 1000);

        level = Game1JobsTest.play();
        balls = chain(new int[] { 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2 }, null);
        shoot(-3, balls[9]); // the track runs down here: 14 px above balls[9] the nearest ball is balls[8]
        // The colour clear hits balls[8], colour 4, so both colour-4 balls go while the two
        // colour-3 balls stay.
        assertEquals("every ball of the colour hit", 0, count(4));
        assertEquals(2, count(3));
        assertTrue(GameLevel.secondDeadline > GameCanvas2.frameClock - 750);
    }

    @Test
    public void aBallAtTheEndCostsALifeAndInvincibilityKeepsIt() throws Exception {
        level = Game1JobsTest.play();
        // The three balls, moved near the end with none joining, reach it within 20 ticks:
        // gameState 4 with phase 5, and then a life is lost.
        nearTheEnd(chain(new int[] { 1, 2, 3 }, null));
        Game1JobsTest.run(20);
        assertEquals(4, GameCanvas2.gameState);
        assertEquals(5, GameCanvas2.phase);
        Game1JobsTest.runUntilState(6);
        assertEquals(2, GameLevel.lives);
        assertEquals(0, GameCanvas2.phase);

        level.maxHits = -1;
        Game1JobsTest.skipIntro();
        GameCanvas2.touchEnabled = true; // the '*' cheat
        Actor[] balls = nearTheEnd(chain(new int[] { 1, 2, 3 }, null));
        Game1JobsTest.run(20);
        // With touchEnabled on, the ball that reaches the end is removed and play stays in
        // gameState 2.
        assertEquals(2, GameCanvas2.gameState);
        assertEquals("the ball that got there is gone", 6, balls[2].state);
    }

    /** Moves the chain to the end of the track, with no new balls joining at its back. */
    private Actor[] nearTheEnd(Actor[] balls) {
        // maxHits equal to nonSpecialCount is what stops further balls from joining at the back.
        level.maxHits = Actor.nonSpecialCount;
        for (int i = 0; i < balls.length; i++) {
            // Every ball moves 40 frames short of trackLength, so the 19-frame spacing is kept.
            balls[i].frame += GameLevel.trackLength - 40;
        }
        return balls;
    }
}
