/*
 * Draws a Sprite clip timed from the first render call, passing elapsed time rather than the raw
 * clock. The draw result is kept, and -1 means the clip ended, which isFinished reports. With
 * looping, -1 also clears the start so the next call restarts at zero.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedRenderer
{
    private static int unsetTime = -1;
    private long offset;
    public Sprite timeline;
    private int lastResult;

    public TimedRenderer(Sprite timeline) {
        this.timeline = timeline;
        this.offset = unsetTime;
    }

    public TimedRenderer(Sprite timeline, long initialOffset)
    {
        this.timeline = timeline;
        this.offset = initialOffset;
    }

    public final int render( Graphics graphics, int frame, long time, int x, int y, boolean loop)
    {
        // Frame -1 draws nothing and returns -1.
        return frame != -1 ? this.renderAt(graphics, frame, time, x, y, 0, loop) : -1;
    }

    public final int renderAt(Graphics graphics, int frame, long time, int x, int y, int unused, boolean loop)
    {
        // An unset start is latched to the caller's time: time 5000 gives elapsed 0, then 5040
        // gives 40.
        if (this.offset == unsetTime) {
            this.offset = time;
        }

        this.timeline.frameAt(frame, time - this.offset, loop);
        this.lastResult = this.timeline.drawFrameAt(graphics, frame, time - this.offset, x, y, 0, loop);
        if (this.lastResult == -1 && loop) {
            this.reset();
        }
        return this.lastResult;
    }

    public final void reset()
    {
        offset = unsetTime;
        lastResult = 0;
    }

    public final boolean isFinished() {
        return this.lastResult == -1;
    }

    public final short[] getFrame(long time, int frame, boolean loop) {
        return timeline.frames[timeline.frameAt(frame, time - offset, true)];
    }

    public final int getLength(int frame) {
        // Stored lengths are scaled by ten; no timeline gives 0.
        return this.timeline != null ? this.timeline.clipLengths[frame] * 10 : 0;
    }
}
