/*
 * Manages the ball waiting to be launched: its launch point, its lane or special code (choice) and
 * the next one (nextSlot). reset places the launcher by launchSide, builds a mask of lanes still
 * present in the chain from GameLevel2.head and picks a choice allowed by it. update records a
 * three-entry trail of positions while keys are held in phase 0 and calls reset once the phase-1
 * pop finishes. draw renders the ball, the pop or a special overlay, plus the trail for special
 * choices.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotManager {

    /**
     * Bit n is set when some ball in the chain has lane n; the scan stops early at 63, when lanes
     * 0 to 5 are all present.
     */
    private int allowedMask;
    int targetX;
    private int prevX;
    int targetY;
    private int prevY;
    int choice;
    int nextSlot;

    int phase;
    int speedFactor;

    public static int launchSide = 0; // 0 top, 1 left, 2 right, 3 bottom
    TimedRenderer ballAnim;
    private TimedRenderer popAnim;

    /**
     * Ring buffer of three trail entries; -1 coordinates mark an unused entry.
     */
    private TimedRenderer[] slotAnims = new TimedRenderer[3];
    private int slotIndex;
    private int[] slotX = new int[3];
    private int[] slotY = new int[3];

    private long lastTime;

    /**
     * The constructor records the initial targets, still 0, as a trail entry; phase and
     * speedFactor stay 0 until reset.
     */
    SlotManager() {
        ballAnim = new TimedRenderer(
                GameCanvas3.ballSprite,
                System.currentTimeMillis()
        );
        popAnim = new TimedRenderer(GameCanvas3.freezeSprite, System.currentTimeMillis());

        for (int i = 0; i < 3; i++) {
            slotAnims[i] = new TimedRenderer(GameCanvas3.starSprite);
            slotX[i] = -1;
            slotY[i] = -1;
        }

        slotIndex = 0;
        lastTime = -1L;

        advanceSlot();
    }

    public final void reset() {
        phase = 0;
        speedFactor = 1000;

        ballAnim.reset();
        popAnim.reset();

        slotIndex = 0;
        lastTime = -1L;

        for (int i = 0; i < 3; i++) {
            slotAnims[i].reset();
            slotX[i] = -1;
            slotY[i] = -1;
        }

        // launchSide 4 shares the top position; other values leave the previous target in place.
        if (launchSide == 0 || launchSide == 4) {
            targetY = 26;
            targetX = 120;
        } else if (launchSide == 1) {
            targetY = 200;
            targetX = 26;
        } else if (launchSide == 2) {
            targetY = 200;
            targetX = 213;
        } else if (launchSide == 3) {
            targetY = 373;
            targetX = 120;
        }

        prevX = targetX;
        prevY = targetY;

        // Cleared before the scan so lanes no longer on the track stop counting.
        allowedMask = 0;

        for (Actor2 actor = GameLevel2.head; actor != null && allowedMask != 63; actor = actor.next) {
            allowedMask |= 1 << actor.lane;
        }

        // The previewed nextSlot becomes the choice only if it is still allowed; otherwise a new
        // random one is drawn.
        if (isAllowed(nextSlot)) {
            choice = nextSlot;
        } else {
            choice = randomChoice();
        }

        nextSlot = randomChoice();
        advanceSlot();
    }

    /**
     * Draws from 4 lanes on levels up to 2, 5 on levels 3 to 5 and 6 above; e.g. level 4 gives
     * values 0 to 4. After 10 disallowed tries the last draw is returned anyway.
     */
    final int randomChoice() {
        int count = 6;

        if (GameLevel2.level <= 2) {
            count -= 2;
        } else if (GameLevel2.level <= 5) {
            count--;
        }

        int tries = 0;

        int value;
        do {
            value = Math.abs(GameCanvas3.randomGenerator.nextInt() % count);
            tries++;
        } while (!isAllowed(value) && tries < 10);

        return value;
    }

    private boolean isAllowed(int slot) {
        // Codes -3 to -1 are special balls and always allowed; a lane is allowed only when its bit
        // is set, so an empty mask rejects every lane.
        if (slot != -3 && slot != -2 && slot != -1 && (1 << slot & allowedMask) == 0) {
            return false;
        }
        return true;
    }

    public final void update() {
        switch (phase) {
            case 0:
                // A trail entry is recorded at most once per 100 ms of game time, and only while
                // some key is held.
                if (GameCanvas3.gameTime - lastTime > 100L && GameLevel2.keys != 0) {
                    advanceSlot();
                }
                break;
            case 1:
                if (popAnim.isFinished()) {
                    reset();
                    phase = 0;
                }
        }

        prevX = targetX;
        prevY = targetY;
    }

    public final void draw(Graphics g) {

        // main draw
        if (choice < 0 && phase == 0) {
            Actor2.drawOverlay(g, targetX, targetY, choice);
        } else {
            switch (phase) {
                case 0:
                    boolean hit = false;

                    for (int i = 0; i < GameLevel2.pickups.size(); i++) {
                        Walker w = (Walker) GameLevel2.pickups.elementAt(i);

                        if (GameLevel2.boxesOverlap(ballAnim, targetX, targetY, Actor2.rollClip,
                                w.anim, w.posX, w.posY, w.frame)) {
                            hit = true;
                        }
                    }

                    ballAnim.timeline.slot = (byte) (hit ? 6 : choice);

                    ballAnim.renderAt(
                            g, 0,
                            System.currentTimeMillis(),
                            targetX, targetY,
                            0, true
                    );
                    break;
                case 1:
                    popAnim.render(g, 0, System.currentTimeMillis(), targetX, targetY, false);
                    break;
            }
        }

        // trail of earlier positions for overlays
        if (choice < 0) {
            for (int i = 0; i < 3; i++) {
                if (slotX[i] != -1 && slotY[i] != -1 && !slotAnims[i].isFinished()) {
                    slotAnims[i].renderAt(g, 4, GameCanvas3.gameTime,
                            slotX[i], slotY[i], 0, false);
                }
            }

            GameCanvas3.starSprite.drawFrameAt(g, 4, GameCanvas3.gameTime,
                    prevX, prevY, 0, true);
        }
    }

    /**
     * The ring index advances before writing, so the constructor's entry lands at index 1.
     */
    private void advanceSlot() {
        slotIndex++;
        if (slotIndex == 3) {
            slotIndex = 0;
        }

        slotAnims[slotIndex].reset();
        slotX[slotIndex] = targetX;
        slotY[slotIndex] = targetY;

        lastTime = GameCanvas3.gameTime;
    }
}
