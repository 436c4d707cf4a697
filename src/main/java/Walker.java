/*
 * Moves an object along a fixed route: from its base point to a first point, then back and forth
 * between the first and a second point. tick checks for contact with kind-4 zones in
 * GameLevel2.hazards, which pause movement for that zone's speed in ticks, then advances by the
 * fixed-point speed and updates per-kind animation state. draw renders the current frame except
 * for kind 4, which stays invisible. posX, posY, anim and frame are read by the ball code for
 * overlap tests.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker {

    public int kind;
    public int posX;
    public int posY;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int speed;
    /**
     * Thousandths of a step carried between ticks; speed 1500 moves 1 step, then 2, alternately.
     */
    private int accum;
    private int phase;
    private int baseX;
    private int baseY;
    /**
     * -1 outside slow zones; on entering one it is loaded with the zone's speed and counted down,
     * then stays 0 until the walker leaves, so a zone pauses it once per visit.
     */
    private int wait;

    public TimedRenderer anim;
    public int frame;
    public int timer;

    Walker(int kind, int x0, int y0, int x1, int y1, int x2, int y2, int speed, Sprite sprite) {
        this.kind = kind;
        this.baseX = x0;
        posX = x0;
        baseY = y0;
        posY = y0;
        startX = x1;
        startY = y1;
        endX = x2;
        endY = y2;
        this.speed = speed;
        accum = 0;
        phase = 0;
        wait = -1;

        anim = new TimedRenderer(sprite);
        frame = 0;
        timer = 0;
    }

    /**
     * Steps along the axis with the larger remaining distance, capped so the target is not
     * overshot, and derives the other coordinate from the slope of the current leg so the walker
     * stays on that line. Returns true on arrival.
     */
    private boolean moveToward(int targetX, int targetY) {
        accum += speed;

        int steps = 0;
        while (accum >= 1000) {
            steps++;
            accum -= 1000;
        }

        if (steps > 0) {
            int dx = Math.abs(posX - targetX);
            int dy = Math.abs(posY - targetY);

            int deltaX, deltaY;
            if (phase == 0) {
                deltaX = baseX - startX;
                deltaY = baseY - startY;
            } else {
                deltaX = startX - endX;
                deltaY = startY - endY;
            }

            // Example: leg deltaX 100 and deltaY 50 with 40 pixels left in x gives posY = targetY
            // - 40 * 50 / 100 = targetY - 20.
            if (dx > dy) {
                if (steps > dx) {
                    steps = dx;
                }

                posX += steps * (targetX - posX > 0 ? 1 : -1);
                posY = targetY - (targetX - posX) * deltaY / deltaX;

            } else if (dy > 0) {
                if (steps > dy) {
                    steps = dy;
                }

                posY += steps * (targetY - posY > 0 ? 1 : -1);
                posX = targetX - (targetY - posY) * deltaX / deltaY;
            }
        }

        return posX == targetX && posY == targetY;
    }

    public final void tick() {

        // pause if touching slow zone
        boolean collision = false;
        Walker slowZone = null;

        int count = GameLevel2.hazards.size();

        for (int i = 0; i < count; i++) {
            slowZone = (Walker) GameLevel2.hazards.elementAt(i);

            if (slowZone.kind == 4) {
                // The zone's hitbox comes from its current frame as x and y offsets then width and
                // height; the walker is tested as a 1x1 point.
                short[] hb = slowZone.anim.getFrame(
                        System.currentTimeMillis(),
                        slowZone.frame, true);

                if (GameLevel2.rectsOverlap(posX, posY, 1, 1,
                        slowZone.posX + hb[0],
                        slowZone.posY + hb[1],
                        hb[2], hb[3])) {
                    collision = true;
                    break;
                }
            }
        }

        if (collision) {
            if (wait == -1) {
                wait = slowZone.speed;
            }
        } else {
            wait = -1;
        }

        if (wait > 0) {
            wait--;
        } else if (phase == 0) {
            // go to first point
            if (moveToward(startX, startY)) {
                phase = 1;
            }
        } else if (phase == 1) {
            // go to second point
            if (moveToward(endX, endY)) {
                phase = 2;
            }
        } else if (phase == 2) {
            // return to start
            if (moveToward(startX, startY)) {
                phase = 1;
            }
        }

        switch (kind) {
            case 8:
                // Cycles the timer through runnerVariants() values, one every 5 s of wall-clock
                // time; with 3 variants, 12 s gives 12000 % 15000 / 5000 = 2.
                timer = (int) (System.currentTimeMillis() % (GameLevel2.runnerVariants() * 5000))
                        / 5000;
                return;
            case 10:
                long time;
                // After 5 s from startTimestamp this sets timerFlag and fades in darkTile alpha at
                // one step per 7 ms, capped at 255; tiles are rewritten only when alpha drops, or
                // grows by 16 or more while below 255, or a tile is still -1. Frame goes 1 then 0
                // after that; before 5 s it goes 3 then 2.
                if ((time = GameCanvas3.gameTime) - GameCanvas3.startTimestamp > 5000L) {
                    GameCanvas3.timerFlag = true;

                    int alpha = (int) (time - GameCanvas3.startTimestamp - 5000L) / 7;
                    if (alpha < GameCanvas3.darkTile[0] >>> 24
                            || GameCanvas3.darkTile[0] >>> 24 < 255
                            && (alpha - (GameCanvas3.darkTile[0] >>> 24) >= 16
                            || GameCanvas3.darkTile[0] == -1)) {
                        for (int i = 0; i < GameCanvas3.darkTile.length; i++) {
                            GameCanvas3.darkTile[i] = (alpha > 255 ? 255 : alpha) << 24;
                        }
                    }

                    if (time - GameCanvas3.startTimestamp - 5000L > anim.getLength(1)) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                } else if (time - GameCanvas3.startTimestamp > anim.getLength(3)) {
                    frame = 2;
                } else {
                    frame = 3;
                }
            default:
        }
    }

    public final void draw(Graphics g) {
        if (kind == 4) {
            return;
        }

        // Slot 0 is set each time because TimedRenderer slots are also changed per object by the
        // ball code.
        anim.timeline.slot = 0;
        anim.render(g, frame, System.currentTimeMillis(), posX, posY, true);
    }
}
