/*
 * Tracks and draws one moving game piece, which can also be reused through configure. Each actor
 * follows the level's track by its frame number, draws as a ball, a bomb clip or an explosion, and
 * sits in a doubly linked list headed by GameLevel.head. Callers request a new state with
 * setNextState, and tick applies it. State 5 plays an explosion until its timer runs out. State 6
 * means the actor is unlinked and inert. Two static counters record how many actors configure has
 * set up in the live states.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Incremented by configure for each actor set up in a state other than 6 or 1; unlink leaves
     * it unchanged.
     */
    static int nonSpecialCount = 0;
    /**
     * Counts live actors. configure adds one for any state other than 6, and unlink removes one
     * the first time it turns an actor into state 6, so repeated unlink calls do not subtract
     * twice.
     */
    static int activeCount = 0;
    /**
     * frame is the position along the track at 14 frames per segment; nextState is the pending
     * state that tick applies.
     */
    int variant, drawX, drawY, frame, state, nextState;
    int overlayId;
    /**
     * Clock value at which a state-5 actor leaves that state; tick sets it when state 5 is
     * entered.
     */
    long expireTime;
    /**
     * Clock value at which state 5 began; render subtracts it so the explosion clip starts at its
     * first frame.
     */
    private long stateStart;
    /**
     * Neighbours in the list headed by GameLevel.head; both become null once the actor is
     * unlinked.
     */
    Actor next, prev;

    Actor(int startState, int kind, int startFrame, int x, int y, int overlay)
    {
        configure(startState, kind, startFrame, x, y, overlay);
    }

    /**
     * Each call adds to the static counters even if this actor was already counted, so the
     * counters track calls to configure rather than distinct objects.
     */
    final void configure(int startState, int kind, int startFrame, int x, int y, int overlay)
    {
        state = startState;
        nextState = state;
        variant = kind;
        frame = startFrame;
        drawX = x;
        drawY = y;
        overlayId = overlay;
        if (state != 6)
        {
            activeCount++;
            if (state != 1)
            {
                nonSpecialCount++;
            }
        }
    }

    /**
     * trackPoints holds x,y pairs, and each 14 frames move the actor one pair further; from frame
     * trackLength-1 on, the actor is pinned to the last pair.
     */
    final void updatePosition()
    {
        // position along the level's point path
        if (frame >= GameLevel.trackLength - 1)
        {

            drawX = 0 + GameLevel.trackPoints[GameLevel.trackPoints.length - 2];
            drawY = 0 + GameLevel.trackPoints[GameLevel.trackPoints.length - 1];
        }
        else
        {
            // Progress within the segment is scaled to 0..1024. For frame 30, ((30 % 14) << 10) /
            // 14 = 146 and pointIndex = (30 / 14) << 1 = 4, so lerp works between the pair at 4,5
            // and the pair at 6,7 with progress 146 of 1024.
            int progress = ((frame % 14) << 10) / 14;

            int pointIndex = (frame / 14) << 1;
            drawX = 0 + GameLevel.lerp(GameLevel.trackPoints[pointIndex], GameLevel.trackPoints[pointIndex + 2], 0L, 1024L, progress);
            drawY = 0 + GameLevel.lerp(GameLevel.trackPoints[pointIndex + 1], GameLevel.trackPoints[pointIndex + 3], 0L, 1024L, progress);
        }
    }

    /**
     * Kinds -3, -2 and -1 select bomSprites clips; any other kind is used as an index into
     * ballImages, so it must lie within that array.
     */
    static final void drawIcon(Graphics g, int cx, int cy, int kind)
    {
        switch (kind)
        {
            case -3:
                GameCanvas2.bomSprites.drawFrameAt(g, 2, GameCanvas2.frameClock, cx, cy, 0, true);
                break;
            case -2:
                GameCanvas2.bomSprites.drawFrameAt(g, 1, GameCanvas2.frameClock, cx, cy, 0, true);
                break;
            case -1:
                GameCanvas2.bomSprites.drawClip(g, 0, cx, cy, (byte) 0);
                break;
            default:
                g.drawImage(GameCanvas2.ballImages[kind], cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }

    }

    final void render(Graphics g, boolean update)
    {
        // State 1 actors keep their current position, and passing false lets callers redraw
        // without advancing along the path.
        if (state != 1 && update)
            updatePosition();
        long elapsed = GameCanvas2.frameClock - stateStart;
        switch (state)
        {
            default:
                drawIcon(g, drawX, drawY, variant);
                if (overlayId != -1)
                {
                    GameCanvas2.bubbleSprites.drawFrameAt(g, overlayId, GameCanvas2.frameClock, drawX, drawY, 0, true);
                }
                break;
            case 5:
                // Variants 0 through colorCount-2 use their own explosion slot; any other variant,
                // including the negative bomb kinds, falls back to slot 6.
                byte slot = 6;
                if (variant >= 0 && variant < GameCanvas2.colorCount - 1)
                {
                    slot = (byte) variant;
                }
                // slot is a field on the shared sprite object, so it has to be set right before
                // each draw; another actor's render overwrites it.
                GameCanvas2.explosionSprites.slot = slot;
                // elapsed counts from stateStart, so the clip restarts each time state 5 is
                // entered.
                GameCanvas2.explosionSprites.drawFrameAt(g, 0, elapsed, drawX, drawY, 0, false);
                break;
        }
    }

    /**
     * Removes the actor from the list and marks it state 6, and a second call does nothing.
     * Neighbours already in state 6 are not patched. If this actor is the head, the head moves to
     * prev when prev is live, else to next, else becomes null.
     */
    final void unlink()
    {
        if (state != 6)
        {
            if (prev != null && prev.state != 6)
            {
                prev.next = next;
            }
            if (next != null && next.state != 6)
            {
                next.prev = prev;
            }
            if (GameLevel.head == this)
            {
                if (prev != null && prev.state != 6)
                {
                    GameLevel.head = prev;
                }
                else if (next != null && next.state != 6)
                {
                    GameLevel.head = next;
                }
                else
                {
                    GameLevel.head = null;
                }
            }
            activeCount--;
            prev = next = null;
            state = 6;
        }
    }

    final void setNextState(int s)
    {
        nextState = s;
    }

    /**
     * An actor in state 5 ignores requested changes until expireTime passes, and then it moves to
     * state 6 and is unlinked. Entering state 5 starts the explosion timer, and entering state 6
     * unlinks.
     */
    final void tick()
    {
        if (state != nextState || expireTime <= GameCanvas2.frameClock)
        {
            //Use the following update policy...
            //transitions with time limits only occur if the nextState is equal to this state.
            //transitions between alive and dead have no time limit, and hence we re-enter this switch statement with the nextState = dead
            //if we get a dead state, we respond by unlinking this actor.
            switch (state)
            {

                case 5:
                    if (expireTime <= GameCanvas2.frameClock)
                    {
                        // Setting nextState first lets the check below pass so state becomes 6;
                        // the unlink in case 6 is then a no-op.
                        nextState = 6;
                        unlink();
                    }
                    break;
            }
            if (!(state == 5 && nextState != 6))//non-animated stuff will get thru...
            {
                state = nextState;
                switch (state)
                {
                    case 5:
                        // The duration is clipLengths[0] * 10 clock units; a clip length of 12
                        // gives 120.
                        expireTime = GameCanvas2.frameClock + (GameCanvas2.explosionSprites.clipLengths[0] * 10);
                        stateStart = GameCanvas2.frameClock;
                        break;
                    case 6:
                        unlink();
                        break;
                }
            }
        }
    }
}
