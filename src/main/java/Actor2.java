/*
 * Represents one ball moving along the level's track, kept in a doubly linked chain through next
 * and prev that GameLevel2.head points into. Construction or init sets the state and path
 * position, builds three TimedRenderer animations and bumps the static counters. updatePosition
 * turns the path index into screen coordinates by interpolating between track points, update
 * advances the state machine, and draw renders by state. remove unlinks the actor, drops its
 * renderers and marks it with state 6, which the chain and counter logic treat as gone.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor2 {

    /**
     * Shared frame index used by every ball's sprite render and overlap test, and by SlotManager;
     * each Actor2 constructor resets it to 0.
     */
    public static int rollClip = 0;
    /**
     * Counts actors initialised with a state other than 6 and other than 1; nothing shown here
     * decrements it.
     */
    static int nonIdleCount = 0;
    /**
     * Counts actors initialised with a state other than 6; remove decrements it at most once per
     * actor because remove does nothing once state is 6.
     */
    static int aliveCount = 0;

    int lane;
    int screenX;
    int screenY;
    int savedIndex;
    int state;
    int nextState;
    int overlayId;
    public int animState;
    /**
     * Position along the track in steps, 14 steps per segment between consecutive track points;
     * written only through setPathIndex so listed special segments are skipped.
     */
    private int pathIndex;
    long stateTime;
    /**
     * Game time up to which animState 1 shows the effect frame; update moves to animState 2 once
     * gameTime passes it.
     */
    long deadline;

    Actor2 next;
    Actor2 prev;

    private TimedRenderer sprite;
    TimedRenderer popAnim;
    private TimedRenderer effectAnim;

    /**
     * Resetting rollClip here means every newly constructed ball restarts the shared frame for all
     * balls.
     */
    Actor2(int initialState, int lane, int pathStart, int x, int y, int overlay) {
        rollClip = 0;
        init(initialState, lane, pathStart, x, y, overlay);
    }

    /**
     * Also usable to reinitialise an actor; each call allocates fresh renderers and increments the
     * counters again.
     */
    final void init(int initialState, int lane, int pathStart, int x, int y, int overlay) {
        state = initialState;
        nextState = initialState;
        this.lane = lane;
        setPathIndex(pathStart);
        screenX = x;
        screenY = y;
        overlayId = overlay;

        // nextInt() % 1000 ranges from -999 to 999, so each ball's animation start is shifted by
        // up to about a second either way and balls do not animate in step.
        sprite = new TimedRenderer(GameCanvas3.ballSprite,
                System.currentTimeMillis() + GameCanvas3.randomGenerator.nextInt() % 1000);
        popAnim = new TimedRenderer(GameCanvas3.freezeSprite);
        effectAnim = new TimedRenderer(GameCanvas3.starSprite);

        if (state != 6) {
            aliveCount++;
            if (state != 1) {
                nonIdleCount++;
            }
        }
    }

    /**
     * At or past the last step the ball is clamped to the final track point, read from the last
     * two entries of trackPoints as x then y.
     */
    final void updatePosition() {
        if (pathIndex >= GameLevel2.trackLength - 1) {
            screenX = 0 + GameLevel2.trackPoints[GameLevel2.trackPoints.length - 2];
            screenY = 0 + GameLevel2.trackPoints[GameLevel2.trackPoints.length - 1];
            return;
        }

        // 14 steps per segment, interpolation factor scaled to 0..1024
        int t = (pathIndex % 14 << 10) / 14;
        // Example: pathIndex 31 gives t = (3 << 10) / 14 = 219 and segment = 2 << 1 = 4, so the
        // ball sits about 21% of the way from point (trackPoints[4], [5]) to ([6], [7]).
        int segment = pathIndex / 14 << 1;

        screenX = 0 + GameLevel2.lerp(GameLevel2.trackPoints[segment], GameLevel2.trackPoints[segment + 2],
                0L, 1024L, t);

        screenY = 0 + GameLevel2.lerp(GameLevel2.trackPoints[segment + 1], GameLevel2.trackPoints[segment + 3],
                0L, 1024L, t);
    }

    /**
     * Draws the special-ball sprite for the negative codes -3, -2 and -1; any other value draws
     * nothing.
     */
    final static void drawOverlay(Graphics g, int x, int y, int overlay) {
        switch (overlay) {
            case -3:
                GameCanvas3.bombSprite.drawFrameAt(g, 0, GameCanvas3.gameTime, x, y, 0, true);
                break;
            case -2:
                GameCanvas3.bombBallSprite.drawFrameAt(g, 0, GameCanvas3.gameTime, x, y, 0, true);
                break;
            case -1:
                GameCanvas3.changerSprite.drawFrameAt(g, 0, GameCanvas3.gameTime, x, y, 0, true);
                break;
        }
    }

    /**
     * Position is not recomputed while state is 1 or when updatePosition is false, so the last
     * coordinates are reused.
     */
    final void draw(Graphics g, boolean updatePosition) {
        if (state != 1 && updatePosition) {
            updatePosition();
        }

        switch (state) {
            case 5:
                popAnim.render(g, 0, System.currentTimeMillis(), screenX, screenY, false);
                break;
            case 8:
                // Negative lanes are special balls: they draw only their overlay and get no pickup
                // check or effect animation.
                if (lane < 0) {
                    drawOverlay(g, screenX, screenY, lane);
                    break;
                }

                boolean overlapping = false;

                // A ball overlapping any pickup walker switches its sprite slot to 6 instead of
                // its lane; the loop keeps scanning after a hit but the result does not change.
                for (int i = 0; i < GameLevel2.pickups.size(); i++) {
                    Walker w = (Walker) GameLevel2.pickups.elementAt(i);
                    if (GameLevel2.boxesOverlap(sprite, screenX, screenY, rollClip,
                            w.anim, w.posX, w.posY, w.frame)) {
                        overlapping = true;
                    }
                }

                sprite.timeline.slot = (byte) (overlapping ? 6 : lane);
                sprite.render(g, rollClip, System.currentTimeMillis(),
                        screenX, screenY, true);

                if (overlayId != -1) {
                    GameCanvas3.bonusSprite.drawFrameAt(g, overlayId, GameCanvas3.gameTime, screenX, screenY, 0, true);
                }

                // animState 0 plays effect frame 2, 1 holds frame 0 until deadline, 2 plays frame
                // 1; update drives these transitions and -1 draws no effect.
                switch (animState) {
                    case 0:
                        effectAnim.render(g, 2, GameCanvas3.gameTime, screenX, screenY, false);
                        break;
                    case 1:
                        if (GameCanvas3.gameTime <= deadline) {
                            effectAnim.renderAt(g, 0, GameCanvas3.gameTime, screenX, screenY, 0, true);
                        }
                        break;
                    case 2:
                        effectAnim.render(g, 1, GameCanvas3.gameTime, screenX, screenY, false);
                        break;
                }
                break;
            // Same as state 8 without the effect animation.
            default:
                if (lane < 0) {
                    drawOverlay(g, screenX, screenY, lane);
                    break;
                }

                boolean overlap = false;

                for (int i = 0; i < GameLevel2.pickups.size(); i++) {
                    Walker w = (Walker) GameLevel2.pickups.elementAt(i);
                    if (GameLevel2.boxesOverlap(sprite, screenX, screenY, rollClip,
                            w.anim, w.posX, w.posY, w.frame)) {
                        overlap = true;
                    }
                }

                sprite.timeline.slot = (byte) (overlap ? 6 : lane);
                sprite.render(g, rollClip, System.currentTimeMillis(),
                        screenX, screenY, true);

                if (overlayId != -1) {
                    GameCanvas3.bonusSprite.drawFrameAt(g, overlayId, GameCanvas3.gameTime, screenX, screenY, 0, true);
                }
                break;
        }
    }

    /**
     * Neighbours already in state 6 are skipped because their own links were cleared when they
     * were removed. When this actor was head, head moves to prev if live, else next, else null.
     */
    final void remove() {
        if (state != 6) {

            // unlink neighbors if needed
            if (prev != null && prev.state != 6) {
                prev.next = next;
            }

            if (next != null && next.state != 6) {
                next.prev = prev;
            }

            // update head if this was head
            if (GameLevel2.head == this) {
                if (prev != null && prev.state != 6) {
                    GameLevel2.head = prev;
                } else if (next != null && next.state != 6) {
                    GameLevel2.head = next;
                } else {
                    GameLevel2.head = null;
                }
            }

            // Only aliveCount is decremented; nonIdleCount keeps its value.
            aliveCount--;

            // clean up references
            prev = null;
            next = null;
            sprite = null;
            popAnim = null;
            effectAnim = null;

            // Setting state 6 last makes any later call return at once.
            state = 6;
        }
    }

    final void setNextState(int state) {
        nextState = state;
    }

    /**
     * Acts only when a state change is pending or stateTime has been reached. State 5 waits for
     * popAnim to finish, then plays dialog 1, triggers splash 122 and removes itself; state 8
     * steps animState 0, 1, 2 and then -1, setting state to 0.
     */
    final void update() {
        if (state != nextState || stateTime <= GameCanvas3.gameTime) {
            switch (state) {
                case 5:
                    if (popAnim.isFinished()) {
                        GameLevel2.playDialog(1, true);
                        Splash.trigger(122);
                        nextState = 6;
                        remove();
                    }
                    break;
                case 8:
                    switch (animState) {
                        case 0:
                            if (effectAnim.isFinished()) {
                                animState = 1;
                                effectAnim.reset();
                            }
                            break;
                        case 1:
                            if (deadline < GameCanvas3.gameTime) {
                                effectAnim.reset();
                                animState = 2;
                            }
                            break;
                        case 2:
                            if (effectAnim.isFinished()) {
                                animState = -1;
                                state = 0;
                                effectAnim.reset();
                            }
                            break;
                    }
                    break;
            }
            // Reads as state == 8 || (state == 5 && nextState != 6), so a running effect or pop
            // keeps its state. When state 8 finishes its effect, the state 0 set above is
            // overwritten here by nextState.
            if (state == 8 || state == 5 && nextState != 6) {
                return;
            }
            state = nextState;
            switch (state) {
                case 6:
                    remove();
                    break;
            }
        }
    }

    /**
     * A step inside a segment listed in specialSegments is moved to the first step of the
     * following segment. Example: skip 30 gives segment 4; if 4 is listed the index becomes (2 +
     * 1) * 14 = 42. Steps whose segment is out of range are stored as given.
     */
    final void setPathIndex(int skip) {
        int segment;

        if ((segment = skip / 14 << 1) >= 0
                && segment < GameLevel2.trackPoints.length - 2) {
            for (int i = 0; i < GameLevel2.specialSegments.length; i++) {
                if (GameLevel2.specialSegments[i] == segment) {
                    if (skip >= pathIndex) {
                        skip = (segment / 2 + 1) * 14;
                    } else {
                        skip = (segment / 2 + 1) * 14;
                    }
                    break;
                }
            }
        }
        pathIndex = skip;
    }

    final int getPathIndex() {
        return pathIndex;
    }
}
