/*
 * Builds MicroEmulator's 240x400 device inside the test JVM with no window, keeps record stores in
 * memory and reads application properties from src/main/jad/Mid.jad, so MIDlet code can run under
 * JUnit. init wires an EmulatorContext and a MicroEmulator into MIDletBridge and DeviceFactory
 * once per JVM. Every test shares the static jad, stores, paintFailure and lastPlatformRequest.
 * Tests edit properties through setAppProperty, rotate the screen with setScreenSize and wipe
 * saved data with clearRecordStores, and each of these needs init to have run first.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets up MicroEmulator's 240x400 device in-process (no display, in-memory RMS, the JAD's properties). */
final class EmulatorSupport {
    /**
     * Backs getAppProperty: it is loaded from the JAD file once and then changed only by
     * setAppProperty.
     */
    private static final Properties jad = new Properties();
    /**
     * Also marks whether init has run, since it stays null until the first call sets it.
     */
    private static MemoryRecordStoreManager stores;
    /** The first Throwable of a paint the MIDlet asked for (the host itself only prints it and goes on); tests clear it. */
    static volatile Throwable paintFailure;
    /** The last URL the MIDlet handed to platformRequest. */
    static String lastPlatformRequest;

    static synchronized void init() throws Exception {
        // Later calls return at once, so every test may call init; the JAD load and device setup
        // happen only once.
        if (stores != null) {
            return;
        }
        // The path is resolved against the working directory, so tests must run from the project
        // root.
        InputStream in = new FileInputStream("src/main/jad/Mid.jad");
        jad.load(in);
        in.close();
        // the host paints the current screen on its event thread when the MIDlet's repaint and serviceRepaints ask
        final DisplayComponent component = new NoUiDisplayComponent() {
            private Image screen;

            public void repaintRequest(int x, int y, int width, int height) {
                // A repaint is dropped when no MIDlet instance exists or nothing is being shown.
                Displayable current = Mid.instance == null ? null : Display.getDisplay(Mid.instance).getCurrent();
                if (current == null) {
                    return;
                }
                // One 240x400 image is reused for every repaint, whatever the current screen size.
                if (screen == null) {
                    screen = Image.createImage(240, 400);
                }
                try {
                    // getMethod finds only a public paint(Graphics); if the shown screen has none,
                    // the NoSuchMethodException is rethrown below as a RuntimeException.
                    current.getClass().getMethod("paint", Graphics.class).invoke(current, screen.getGraphics());
                } catch (InvocationTargetException e) {
                    // Only the first failure thrown inside paint is kept, unwrapped from
                    // InvocationTargetException; later failures are ignored until a test resets
                    // paintFailure to null.
                    if (paintFailure == null) {
                        paintFailure = e.getCause();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        // The display is held in a one-element array because J2SEDeviceDisplay needs the finished
        // context, and the context must hand out the display afterwards.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // A leading slash is added so a relative resource name resolves from the classpath
                // root.
                return EmulatorSupport.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            // Requests that reach the context are refused; the MicroEmulator below records the URL
            // instead.
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        stores = new MemoryRecordStoreManager();
        final EmulatorContext ctx = context;
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return jad.getProperty(key); }
            public InputStream getResourceAsStream(String name) { return ctx.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String permission) { return 1; }
            // Stores the URL so tests can assert it, and reports false.
            public boolean platformRequest(String url) { lastPlatformRequest = url; return false; }
        });
        // The stores receive the emulator through MIDletBridge, so this must follow
        // setMicroEmulator.
        stores.init(MIDletBridge.getMicroEmulator());
        // The device is built from the resizable description and then registered, so the Display
        // and canvases find it through DeviceFactory.
        DeviceImpl device = DeviceImpl.create(context, EmulatorSupport.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        setScreenSize(null, 240, 400);
    }

    /** Overrides a JAD key for getAppProperty; null removes it. */
    static void setAppProperty(String key, String value) {
        // A null value removes the key, so getAppProperty then returns null for it.
        if (value == null) {
            jad.remove(key);
        } else {
            jad.setProperty(key, value);
        }
    }

    /** Turns the screen to width x height, as a phone rotated between portrait and landscape; shown (if not null) learns its new size. */
    static void setScreenSize(Displayable shown, int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        if (shown != null) {
            // Displayable's sizeChanged(Display) is opened by reflection and called with a null
            // Display, so the shown screen learns its new size.
            Method sizeChanged = Displayable.class.getDeclaredMethod("sizeChanged", Display.class);
            sizeChanged.setAccessible(true);
            // The null is wrapped in an Object array so it is passed as one argument rather than
            // as a null argument list.
            sizeChanged.invoke(shown, new Object[] {null});
        }
    }

    static void clearRecordStores() {
        // Needs init first, because stores is null before it.
        stores.deleteStores();
    }
}
