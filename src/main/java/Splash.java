/*
 * Shows one achievement popup at a time and queues the rest. buffer holds a status for each
 * achievement: 0 unseen, 1 pending or showing, 2 shown. trigger marks an achievement and starts it
 * if nothing is active, update retires the active one after its time, and draw slides the box in
 * and out. An achievement shows once, because trigger ignores any non-zero status.
 */
import javax.microedition.lcdui.Graphics;

public final class Splash
{

    public static byte[] buffer = new byte[60];
    private static int activeIndex = -1;
    private static long startTime = -1;
    private static int startX;
    private static int startY;
    private static int endX;
    private static int boxHeight;
    private static int offset = 0;

    public static void update()
    {
        if (activeIndex == -1)
        {
            return;
        }
        switch (buffer[activeIndex])
        {
            case 0:
                return;
            case 1://wait
                // After more than 3000 gameTime units the entry is marked done, and the next
                // update starts the lowest-index pending entry.
                if ((GameCanvas3.gameTime - startTime) > 3000)
                {
                    buffer[activeIndex] = 2;
                }
                break;
            case 2:
                //destroy
                activeIndex = -1;
                for (int i = 0; i < buffer.length; i++)
                {
                    if (buffer[i] == 1)//waiting for anim time...
                    {
                        start(i);
                        break;
                    }
                }
                break;
        }
    }

    public static void draw(Graphics g)
    {
        if (activeIndex != -1)
        {
            // For the first 1500 units the box rises 2 pixels per draw until its bottom edge
            // reaches y 400, then sinks until its top is back at 400. A 40-pixel box stops rising
            // at offset -40.
            if ((GameCanvas3.gameTime - startTime) < 1500)
            {
                if (startY + boxHeight + offset > 400)
                {
                    offset -= 2;
                }
            }
            else
            {
                if (startY + offset < 400)
                {
                    offset += 2;
                }
            }
            GameCanvas3.achievementSprite.drawFrameAt(g, 0, GameCanvas3.gameTime, startX, startY + offset, 0, true);
            GameCanvas3.menuFont.drawWrapped(g, GameCanvas3.languageStrings[122 + activeIndex], 0, startY + offset, endX, boxHeight, 3);
        }
    }

    private static void start(int index)
    {
        activeIndex = index;
        startTime = GameCanvas3.gameTime;
        startX = 120;
        startY = 400;
        endX   = 240;
        boxHeight = GameCanvas3.achievementSprite.getHeight(0);
        offset = 0;

    }

    public static void trigger(int index)
    {
        // Ids are text indices starting at 122, so index must lie in 122..181 to fit buffer.
        int id = index - 122;
        if (buffer[id] == 0)
        {
            buffer[id] = 1;
            if (activeIndex == -1)
            {
                start(id);
            }
        }
    }
}
