/*
 * Full-screen start menu that runs its own repaint loop and turns taps and key presses into a menu
 * selection, an exit confirmation or a hand-off to the midlet. The constructor reads the gmg_mode
 * application property: the value "on" selects a three-entry layout with three highlight strips,
 * anything else a two-entry layout with two. paint draws the exit dialog, a portrait-only notice
 * when the screen is wider than tall, or the background with the strip of the selected entry.
 * pointerPressed maps touch regions to selections and forwards key codes to keyPressed, which
 * starts the game, opens the gmg_url property or toggles the exit dialog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    private Mid midlet;
    /**
     * Index of the highlighted entry, 0 to 2 in the three-entry layout and 0 to 1 otherwise;
     * static, so it outlives one canvas instance.
     */
    static int selected = 0;
    private Thread thread;

    private Image stripA;
    private Image stripB;
    private Image stripC;
    private Image stripD;
    private Image stripE;
    private Image background;

    /**
     * Touch band limits in pixels: each entry's band runs from one limitY to the next with limitX
     * as its right edge; limitY3 is set only in the three-entry layout.
     */
    private int limitX;
    private int limitY1;
    private int limitY2;
    private int limitY3;
    private String gmgMode = "";
    private boolean running;
    /**
     * True only when gmg_mode equals "on"; chooses the layout, the touch bands and what confirming
     * the last entry does.
     */
    private boolean gmgActive;
    /**
     * Set after platformRequest succeeds; run and paint then both call midlet.exitApp.
     */
    private boolean launchingUrl;
    /**
     * Set by paint in landscape and also while the exit dialog is open; keyPressed ignores menu
     * keys while it is true.
     */
    private static boolean wrongOrientation = false;
    private static boolean exitDialog = false;
    /**
     * Per-entry tap counts: a tap on an entry below 2 selects it and resets the others, and once a
     * count reaches 2 the same tap also confirms through keyPressed(-5).
     */
    private int tapCountA = 0;
    private int tapCountB = 0;
    private int tapCountC = 0;

    /**
     * Any exception while loading images is swallowed, leaving those images null, and the thread
     * starts either way.
     */
    public GameCanvas(Mid midlet)  {
        super.setFullScreenMode(true);

        try {
            this.midlet = midlet;
            thread = new Thread(this);

            System.out.println("gmg_mode----------------" + midlet.getAppProperty("gmg_mode"));

            if (midlet.getAppProperty("gmg_mode") != null) {
                gmgMode = midlet.getAppProperty("gmg_mode");
            } else {
                gmgActive = false;
            }
            // With the property missing, gmgMode stays empty and this resolves to false.
            if (gmgMode.equals("on")) {
                gmgActive = true;
            } else {
                gmgActive = false;
            }
            System.out.println("gmgactive==" + gmgActive);

            // The three-entry layout uses bg.png and three strips; the other uses bg1.png and
            // loads strip1.png and strip2.png into stripD and stripE.
            if (gmgActive) {
                limitX = 240;
                limitY1 = 123;
                limitY2 = 239;
                limitY3 = 320;
                background = Image.createImage("/bg.png");
                stripA = Image.createImage("/strip1.png");
                stripB = Image.createImage("/strip2.png");
                stripC = Image.createImage("/strip3.png");
            } else {
                limitX = 240;
                limitY1 = 157;
                limitY2 = 295;
                background = Image.createImage("/bg1.png");
                stripD = Image.createImage("/strip1.png");
                stripE = Image.createImage("/strip2.png");
            }
        } catch (Exception ex) {
        }
        running = true;
        thread.start();
    }

    /**
     * Requests repaints back to back until keyPressed clears running.
     */
    public final void run() {
        while (running) {
            if (launchingUrl) {
                midlet.exitApp();
            }
            repaint();
        }
    }

    public final void paint(Graphics g) {
        if (launchingUrl) {
            midlet.exitApp();
        }
        // The exit dialog has priority over the orientation check and the menu; its YES and NO
        // labels sit over the bottom-left and bottom-right touch boxes used in pointerPressed.
        if (exitDialog) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(64, 1, 8));
            g.drawString("ARE YOU SURE YOU WANT TO", 10, 190, 0);
            g.drawString("EXIT?", 100, 210, 0);
            g.drawString("YES", 2, 385, 0);
            g.drawString("NO", 220, 385, 0);
            g.setFont(Font.getFont(64, 1, 16));
            g.drawString("EXIT", 95, 40, 0);
        } else if (getWidth() >= getHeight()) {
            wrongOrientation = true;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawString("Game doesn't support", 100, 100, 0);
            g.drawString("this mode.Please switch", 100, 120, 0);
            g.drawString("to Portrait mode.", 100, 140, 0);
        } else {
            wrongOrientation = false;
            g.drawImage(background, 0, 0, 0);
            g.setColor(0);
            // Only the strip for the selected index is drawn over the background; an index with no
            // strip shows the bare background.
            if (gmgActive) {
                if (selected == 0) {
                    g.drawImage(stripA, 0, 0, 0);
                } else if (selected == 1) {
                    g.drawImage(stripB, 0, 0, 0);
                } else if (selected == 2) {
                    g.drawImage(stripC, 0, 0, 0);
                }
            } else if (selected == 0) {
                g.drawImage(stripD, 0, 0, 0);
            } else if (selected == 1) {
                g.drawImage(stripE, 0, 0, 0);
            }
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * In the exit dialog the bottom-left box exits and the bottom-right box sends key -7, which
     * closes the dialog; outside it the bottom-right box opens the dialog.
     */
    public final void pointerPressed(int x, int y) {
        if (gmgActive) {
            System.out.println("here come kya");
            if (x < 45 && y < 400 && x > 0 && y > 350 && exitDialog) {
                midlet.exitApp();
            } else if (x < 240 && y < 400 && x > 202 && y > 350 && exitDialog) {
                keyPressed(-7);
            }
            // After closing the dialog above, wrongOrientation is still true, so the same tap does
            // not reopen it; paint clears the flag on the next portrait frame.
            if (x < 240 && y < 400 && x > 202 && y > 350 && !wrongOrientation) {
                exitDialog = true;
                wrongOrientation = true;
            }
            // Entry 0 selects only below y 60 but its confirm check below starts at y 1; entries 1
            // and 2 select from 47 and 50 pixels under their upper limits.
            if (x < limitX && y < limitY1 && x > 0 && y > 60 && tapCountA < 2) {
                selected = 0;
                tapCountA++;
                tapCountB = 0;
                tapCountC = 0;
            }
            if (x < limitX && y < limitY2 && x > 0 && y > limitY1 + 47 && tapCountB < 2) {
                selected = 1;
                tapCountB++;
                tapCountA = 0;
                tapCountC = 0;
            }
            if (x < limitX && y < limitY3 && x > 0 && y > limitY2 + 50 && tapCountC < 2) {
                selected = 2;
                tapCountC++;
                tapCountA = 0;
                tapCountB = 0;
            }

            // Confirmation needs the entry's count to have reached 2, so the second tap on an
            // entry confirms it.
            if (x < limitX && y < limitY1 && x > 0 && y > 0 && tapCountA >= 2) {
                keyPressed(-5);
            }
            if (x < limitX && y < limitY2 && x > 0 && y > limitY1 && tapCountB >= 2) {
                keyPressed(-5);
            }
            if (x < limitX && y < limitY3 && x > 0 && y > limitY2 && tapCountC >= 2) {
                keyPressed(-5);
            }
        } else {
            if (x < 45 && y < 400 && x > 0 && y > 350 && exitDialog) {
                midlet.exitApp();
            } else if (x < 240 && y < 400 && x > 202 && y > 350 && exitDialog) {
                keyPressed(-7);
            }
            if (x < 240 && y < 400 && x > 202 && y > 350 && !wrongOrientation) {
                exitDialog = true;
                wrongOrientation = true;
            }
            if (x < limitX && y < limitY1 && x > 0 && y > 0 && tapCountA < 2) {
                selected = 0;
                tapCountA++;
                tapCountB = 0;
            }
            if (x < limitX && y < limitY2 && x > 0 && y > limitY1 && tapCountB < 2) {
                selected = 1;
                tapCountB++;
                tapCountA = 0;
            }

            if (x < limitX && y < limitY1 && x > 0 && y > 0 && tapCountA >= 2) {
                keyPressed(-5);
            }
            if (x < limitX && y < limitY2 && x > 0 && y > limitY1 && tapCountB >= 2) {
                keyPressed(-5);
            }
        }
        // Any tap in the bottom-left box also sends key -5, in either layout.
        if (x < 45 && y < 400 && x > 0 && y > 350) {
            keyPressed(-5);
        }

        System.out.println("here come kya==" + selected);
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * While the dialog is shown, key -6 exits and key -7 closes it; while wrongOrientation is true
     * nothing else is handled.
     */
    public final void keyPressed(int key) {
        if (exitDialog && key == -6) {
            midlet.exitApp();
        } else if (exitDialog && key == -7 && wrongOrientation) {
            exitDialog = false;
        }
        if (wrongOrientation) {
            return;
        }
        if (gmgActive) {
            // Keys -5, -6 and 53 confirm: entries 0 and 1 both stop the repaint loop and call
            // midlet.startThread; entry 2 opens the gmg_url property and exits, with a failure
            // only printed.
            if (key == -5 || key == -6 || key == 53) {
                running = false;
                thread = null;
                if (selected == 0) {
                    midlet.startThread();
                } else if (selected == 1) {
                    midlet.startThread();
                } else {
                    try {
                        midlet.platformRequest(midlet.getAppProperty("gmg_url"));
                        launchingUrl = true;
                        running = false;
                        midlet.exitApp();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            System.out.println("landport===" + wrongOrientation);
            if (key == -7 && !wrongOrientation) {
                exitDialog = true;
                wrongOrientation = true;
            }
            // Keys -1 and 50 move up, -2 and 56 move down, kept within 0 to 2.
            if (key == -1 || key == 50) {
                if (selected > 0) {
                    selected--;
                }
            }
            if (key == -2 || key == 56) {
                if (selected < 2) {
                    selected++;
                }
            }
        } else {
            if (key == -5 || key == -6 || key == 53) {
                running = false;
                midlet.startThread();
            }

            if (key == -7 && !wrongOrientation) {
                exitDialog = true;
                wrongOrientation = true;
            }
            if (key == -1 || key == 50) {
                if (selected > 0) {
                    selected--;
                }
            }
            if (key == -2 || key == 56) {
                // In the two-entry layout down only moves from 0 to 1.
                if (selected <= 0) {
                    selected++;
                }
            }
        }
    }
}
