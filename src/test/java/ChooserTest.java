/*
 * Drives the game chooser through the same key codes and pointer taps a handset sends, and checks
 * the selection, the painted overlay, game launching, the exit dialog, landscape handling and the
 * optional URL row. The chooser is the object Mid's constructor stores in its private static
 * loader field. setUp resets the static flags and fields that earlier tests leave behind, start
 * builds a Mid and calls startApp, and each test then feeds events straight into the canvas.
 * Painting is checked by rendering into an off-screen image and reading single pixels. Game
 * launches finish on other threads, so waitFor polls the shared statics until they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The chooser (GameCanvas) as Mid starts it. */
public class ChooserTest {
    private Mid mid;
    /**
     * Read by tearDown, which passes it to setScreenSize even when start never ran; setScreenSize
     * accepts null there.
     */
    private GameCanvas chooser;

    @Before
    public void setUp() throws Exception {
        // init builds the emulator only once per JVM, and clearing the record stores keeps one
        // test's saved data out of the next.
        EmulatorSupport.init();
        EmulatorSupport.clearRecordStores();
        // These private statics outlive a test in the same JVM, so they are forced back through
        // reflection before each one; a leftover exitDialog would send the keys to the dialog
        // instead of the chooser.
        setStatic(GameCanvas.class, "exitDialog", Boolean.FALSE);
        setStatic(GameCanvas.class, "wrongOrientation", Boolean.FALSE);
        setStatic(Mid.class, "threadStarted", Boolean.FALSE);
        // The launch tests wait for these public statics to turn non-null, so they must start from
        // null and selection 0.
        GameCanvas.selected = 0;
        Mid.menuCanvas = null;
        Mid.gameCanvas = null;
    }

    @After
    public void tearDown() throws Exception {
        // JAD overrides made by a test are removed and the screen is turned back to portrait, so
        // the next test sees the default device.
        EmulatorSupport.setAppProperty("gmg_mode", null);
        EmulatorSupport.setAppProperty("gmg_url", null);
        EmulatorSupport.setAppProperty("zedid", null);
        EmulatorSupport.setScreenSize(chooser, 240, 400);
        // Clears the chooser's private running flag so a canvas from this test does not keep
        // running into the next.
        if (chooser != null) {
            set(chooser, "running", Boolean.FALSE);
        }
    }

    private void start() throws Exception {
        mid = new Mid();
        // The chooser is read after construction and before startApp, so the tests act on the same
        // instance that startApp goes on to show.
        chooser = (GameCanvas) get(Mid.class, null, "loader");
        mid.startApp();
    }

    @Test
    public void upDownAndTapsMoveTheSelection() throws Exception {
        start();
        // -2 is down and -1 is up (DOWN in Game1JobsTest is -2); with two games the selection
        // stops at 1.
        chooser.keyPressed(-2);
        assertEquals(1, GameCanvas.selected);
        chooser.keyPressed(-2);
        assertEquals("two games: no third band", 1, GameCanvas.selected);
        chooser.keyPressed(-1);
        assertEquals(0, GameCanvas.selected);
        // On the 240x400 screen, a tap at y 200 lies in the second band and a tap at y 50 in the
        // first, so each tap sets the selection directly.
        chooser.pointerPressed(120, 200);
        assertEquals(1, GameCanvas.selected);
        chooser.pointerPressed(120, 50);
        assertEquals(0, GameCanvas.selected);
    }

    @Test
    public void paintsTheSelectedBandsOverlay() throws Exception {
        start();
        // Pixel (4, 90) lies in the first band, so its colour must change once the selection moves
        // down.
        int band0 = pixel(4, 90);
        chooser.keyPressed(-2);
        assertTrue("the overlay moves with the selection", band0 != pixel(4, 90));
    }

    @Test
    public void fireStartsGameOneAndSecondTapStartsGameTwo() throws Exception {
        start();
        // FIRE (-5) launches game 1; the test waits for its canvas to be registered and running,
        // then clears its running flag and waits for the MIDlet to end.
        chooser.keyPressed(-5);
        waitFor(new Condition() { public boolean met() { return Mid.menuCanvas != null && GameCanvas2.running; } });
        GameCanvas2.running = false;
        waitFor(new Condition() { public boolean met() { return Mid.instance == null; } });

        // setUp is called by hand because the first launch left the statics changed within this
        // one test.
        setUp();
        start();
        // A first tap on an unselected band only selects it; a second tap on the same band
        // launches game 2, whose canvas lands in Mid.gameCanvas.
        chooser.pointerPressed(120, 200);
        assertNull("one tap only selects", Mid.gameCanvas);
        chooser.pointerPressed(120, 200);
        waitFor(new Condition() { public boolean met() { return Mid.gameCanvas != null && GameCanvas3.running; } });
        GameCanvas3.running = false;
        waitFor(new Condition() { public boolean met() { return Mid.instance == null; } });
    }

    @Test
    public void theIdsDiallingPrefixPicksTheFirstLanguage() throws Exception {
        // Each id is paired with the languageIndex expected after launch: the leading 33 gives 1,
        // 44 gives 0, and an id that is not all digits gives -1.
        String[] ids = {"33612345678", "44", "x1"};
        int[] languages = {1, 0, -1};
        for (int i = 0; i < ids.length; i++) {
            setUp();
            EmulatorSupport.setAppProperty("zedid", ids[i]);
            start();
            chooser.keyPressed(-5);
            waitFor(new Condition() { public boolean met() { return Mid.menuCanvas != null && GameCanvas2.running; } });
            assertEquals(ids[i], languages[i], Mid.languageIndex);
            GameCanvas2.running = false;
            waitFor(new Condition() { public boolean met() { return Mid.instance == null; } });
        }
    }

    @Test
    public void rightSoftKeyOpensTheExitDialog() throws Exception {
        start();
        // -7 is the right soft key; while the dialog is open, the down key leaves the selection at
        // 0.
        chooser.keyPressed(-7);
        chooser.keyPressed(-2);
        assertEquals("the dialog takes the keys", 0, GameCanvas.selected);
        // A second -7 answers no and closes the dialog, and the paint after it runs with the
        // dialog gone, so the next down key reaches the chooser.
        chooser.keyPressed(-7);
        pixel(0, 0);
        chooser.keyPressed(-2);
        assertEquals("no returns to the chooser", 1, GameCanvas.selected);
        chooser.keyPressed(-7);
        // -6, the left soft key, answers yes; the MIDlet ends and Mid.instance becomes null.
        chooser.keyPressed(-6);
        assertNull("yes exits", Mid.instance);
    }

    @Test
    public void landscapeShowsThePortraitMessage() throws Exception {
        start();
        int portrait = pixel(8, 100);
        // At 400x240 the chooser paints black at (8, 100) and ignores FIRE; threadStarted staying
        // false shows that no launch thread began.
        EmulatorSupport.setScreenSize(chooser, 400, 240);
        assertEquals(0xFF000000, pixel(8, 100));
        chooser.keyPressed(-5);
        assertFalse("no game starts in landscape", (Boolean) get(Mid.class, null, "threadStarted"));
        EmulatorSupport.setScreenSize(chooser, 240, 400);
        // Back in portrait, the same pixel must match the colour read before the turn.
        assertEquals(portrait, pixel(8, 100));
    }

    @Test
    public void gmgModeOffersTheUrlOption() throws Exception {
        // With gmg_mode on, a third row appears at index 2; FIRE on it hands gmg_url to
        // platformRequest, which EmulatorSupport records, and the MIDlet ends.
        EmulatorSupport.setAppProperty("gmg_mode", "on");
        EmulatorSupport.setAppProperty("gmg_url", "http://games.example/more");
        EmulatorSupport.lastPlatformRequest = null;
        start();
        chooser.keyPressed(-2);
        chooser.keyPressed(-2);
        assertEquals(2, GameCanvas.selected);
        chooser.keyPressed(-5);
        assertEquals("http://games.example/more", EmulatorSupport.lastPlatformRequest);
        assertNull(Mid.instance);
    }

    private int pixel(int x, int y) {
        // Renders a whole frame into a fresh image of the canvas's current size, so each call
        // reflects the state at that moment, including a landscape size.
        Image image = Image.createImage(chooser.getWidth(), chooser.getHeight());
        chooser.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    interface Condition {
        boolean met();
    }

    /**
     * Polls every 20 ms for up to 500 tries, about 10 seconds, then asserts the condition once
     * more so a timeout fails with "timed out".
     */
    static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.met(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", c.met());
    }

    /**
     * target is null for a static field.
     */
    static Object get(Class type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // The field is looked up on the runtime class of target, so it must be declared there and
        // not in a superclass.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static void setStatic(Class type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
