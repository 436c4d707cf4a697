import javax.microedition.lcdui.Graphics;

public final class Actor2 {

    public static int spawnCount = 0;
    static int nonIdleCount = 0;
    static int aliveCount = 0;

    int lane;
    int screenX;
    int screenY;
    int flag;
    int state;
    int nextState;
    int overlayId;
    public int animState;
    private int pathIndex;
    long stateTime;
    long deadline;

    Actor2 next;
    Actor2 prev;

    private TimedRenderer sprite;
    TimedRenderer pageSprite;
    private TimedRenderer hintSprite;

    Actor2(int initialState, int lane, int pathStart, int x, int y, int overlay) {
        spawnCount = 0;
        init(initialState, lane, pathStart, x, y, overlay);
    }

    final void init(int initialState, int lane, int pathStart, int x, int y, int overlay) {
        state = initialState;
        nextState = initialState;
        this.lane = lane;
        setPathIndex(pathStart);
        screenX = x;
        screenY = y;
        overlayId = overlay;

        sprite = new TimedRenderer(Engine.ballSprite,
                System.currentTimeMillis() + Engine.randomGenerator.nextInt() % 1000);
        pageSprite = new TimedRenderer(Engine.freezeSprite);
        hintSprite = new TimedRenderer(Engine.starSprite);

        if (state != 6) {
            aliveCount++;
            if (state != 1) {
                nonIdleCount++;
            }
        }
    }

    final void updatePosition() {
        if (pathIndex >= GameState.trackLength - 1) {
            screenX = 0 + GameState.trackPoints[GameState.trackPoints.length - 2];
            screenY = 0 + GameState.trackPoints[GameState.trackPoints.length - 1];
            return;
        }

        // 14 steps per segment, interpolation factor scaled to 0..1024
        int t = (pathIndex % 14 << 10) / 14;
        int segment = pathIndex / 14 << 1;

        screenX = 0 + GameState.lerp(GameState.trackPoints[segment], GameState.trackPoints[segment + 2],
                0L, 1024L, t);

        screenY = 0 + GameState.lerp(GameState.trackPoints[segment + 1], GameState.trackPoints[segment + 3],
                0L, 1024L, t);
    }

    final static void drawOverlay(Graphics g, int x, int y, int overlay) {
        switch (overlay) {
            case -3:
                Engine.bombSprite.drawFrameAt(g, 0, Engine.gameTime, x, y, 0, true);
                break;
            case -2:
                Engine.bombBallSprite.drawFrameAt(g, 0, Engine.gameTime, x, y, 0, true);
                break;
            case -1:
                Engine.changerSprite.drawFrameAt(g, 0, Engine.gameTime, x, y, 0, true);
                break;
        }
    }

    final void draw(Graphics g, boolean updatePosition) {
        if (state != 1 && updatePosition) {
            updatePosition();
        }

        long time = Engine.gameTime;

        switch (state) {
            case 5:
                pageSprite.render(g, 0, System.currentTimeMillis(), screenX, screenY, false);
                break;
            case 8:
                if (lane < 0) {
                    drawOverlay(g, screenX, screenY, lane);
                    break;
                }

                boolean overlapping = false;

                for (int i = 0; i < GameState.pickups.size(); i++) {
                    Walker w = (Walker) GameState.pickups.elementAt(i);
                    if (GameState.boxesOverlap(sprite, screenX, screenY, spawnCount,
                            w.anim, w.posX, w.posY, w.frame)) {
                        overlapping = true;
                    }
                }

                sprite.timeline.setNextState(overlapping ? 6 : lane);
                sprite.render(g, spawnCount, System.currentTimeMillis(),
                        screenX, screenY, true);

                if (overlayId != -1) {
                    Engine.bonusSprite.drawFrameAt(g, overlayId, Engine.gameTime, screenX, screenY, 0, true);
                }

                switch (animState) {
                    case 0:
                        hintSprite.render(g, 2, Engine.gameTime, screenX, screenY, false);
                        break;
                    case 1:
                        if (Engine.gameTime <= deadline) {
                            hintSprite.renderAt(g, 0, Engine.gameTime, screenX, screenY, 0, true);
                        }
                        break;
                    case 2:
                        hintSprite.render(g, 1, Engine.gameTime, screenX, screenY, false);
                        break;
                }
                break;
            default:
                if (lane < 0) {
                    drawOverlay(g, screenX, screenY, lane);
                    break;
                }

                boolean overlap = false;

                for (int i = 0; i < GameState.pickups.size(); i++) {
                    Walker w = (Walker) GameState.pickups.elementAt(i);
                    if (GameState.boxesOverlap(sprite, screenX, screenY, spawnCount,
                            w.anim, w.posX, w.posY, w.frame)) {
                        overlap = true;
                    }
                }

                sprite.timeline.setNextState(overlap ? 6 : lane);
                sprite.render(g, spawnCount, System.currentTimeMillis(),
                        screenX, screenY, true);

                if (overlayId != -1) {
                    Engine.bonusSprite.drawFrameAt(g, overlayId, Engine.gameTime, screenX, screenY, 0, true);
                }
                break;
        }
    }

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
            if (GameState.head == this) {
                if (prev != null && prev.state != 6) {
                    GameState.head = prev;
                } else if (next != null && next.state != 6) {
                    GameState.head = next;
                } else {
                    GameState.head = null;
                }
            }

            aliveCount--;

            // clean up references
            prev = null;
            next = null;
            sprite = null;
            pageSprite = null;
            hintSprite = null;

            state = 6;
        }
    }

    final void setNextState(int state) {
        nextState = state;
    }

    final void update() {
        if (state != nextState || stateTime <= Engine.gameTime) {
            switch (state) {
                case 5:
                    if (pageSprite.isFinished()) {
                        GameState.playDialog(1, true);
                        Splash.trigger(122);
                        nextState = 6;
                        remove();
                    }
                    break;
                case 8:
                    switch (animState) {
                        case 0:
                            if (hintSprite.isFinished()) {
                                animState = 1;
                                hintSprite.reset();
                            }
                            break;
                        case 1:
                            if (deadline < Engine.gameTime) {
                                hintSprite.reset();
                                animState = 2;
                            }
                            break;
                        case 2:
                            if (hintSprite.isFinished()) {
                                animState = -1;
                                state = 0;
                                hintSprite.reset();
                            }
                            break;
                    }
                    break;
            }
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

    final void setPathIndex(int skip) {
        int segment;

        if ((segment = skip / 14 << 1) >= 0
                && segment < GameState.trackPoints.length - 2) {
            for (int i = 0; i < GameState.specialSegments.length; i++) {
                if (GameState.specialSegments[i] == segment) {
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
