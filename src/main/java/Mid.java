/*
 * Runs the application as a MIDlet. The constructor creates a loader canvas that startApp shows
 * until startThread launches the worker thread. run loads the saved user record from two record
 * stores and reads JAD properties into static flags. It then filters the main and help menu arrays
 * by those flags and picks a language from the dialling prefix if none is stored. Finally it runs
 * either the GameCanvas2 or the GameCanvas3 loop and exits when that loop returns. Records are
 * stored XTEA-encrypted in 8-byte blocks, with strings written as length-prefixed byte runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Mid extends MIDlet implements Runnable
{

    /**
     * Set by the constructor so that run and the static helpers can reach getAppProperty; cleared
     * on exit.
     */
    static Mid instance;
    private Display display;
    public static String version;
    private Thread thread;
    public static GameCanvas2 menuCanvas;
    public static GameCanvas3 gameCanvas;
    /**
     * Shown by startApp only until startThread has been called.
     */
    private static GameCanvas loader;
    /**
     * Set by startThread; from then on startApp no longer switches back to the loader.
     */
    private static boolean threadStarted = false;
    private static String zedId = "";
    private static String userName = "";
    private static String userToken = "";
    public static String infoUrl = "";
    private static String extendedData = "";
    private static boolean gmgEnabled = false;
    public static String gmgModes = "";
    private static String gmgUrl = "";
    private static String operation;
    private static String serviceId = "";
    /**
     * Persisted with the user record; set to the current time whenever no readable record exists.
     */
    private static long timestamp = 0;
    private static String pwCu;
    private static String pgServer;
    public static String redirectUrl;
    /**
     * Set from the first sflags character and cleared when pg_server is missing; while it is
     * false, menu ids 66 and 12 and help id 76 are removed.
     */
    private static boolean serviceFlag = false;
    /**
     * Starts true and is cleared when GMG-Modes or GMG-URL is missing; it controls whether menu id
     * 13 stays and whether ads follow gmgEnabled.
     */
    private static boolean gmgOk = true;
    public static boolean adsEnabled = true;
    public static boolean extraFlag = false;
    public static boolean specialFlag = false;

    public static boolean trialMode = false;
    public static boolean soundOff = false;
    public static boolean vibrate = false;
    public static boolean demoMode = false;
    public static int retryCount = 0;
    public static boolean paused = false;
    public static boolean firstRun = true;
    public static boolean sessionActive;
    public static boolean soundEnabled = false;
    public static boolean cheatsEnabled = false;
    public static boolean showLogo = true;

    public Mid()
    {
        Mid.instance = this;
        loader = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            menuCanvas = null;
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Mid.instance = null;
    }

    protected final void exitApp() {
        try {
            menuCanvas = null;
            thread = null;
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        Mid.instance = null;
    }

    public void pauseApp()
    {
        if (menuCanvas != null) {
            menuCanvas.hideNotify();
        }
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
            gameCanvas.showNotify();
        }
    }

    /**
     * Called at launch and on each resume. The loader appears only before the worker thread
     * starts, and a menu canvas, once it exists, is shown instead.
     */
    public void startApp() {
        if (loader != null && !Mid.threadStarted) {
            display.setCurrent(loader);
        }
        if (menuCanvas != null) {
            display.setCurrent(menuCanvas);
        }
    }

    public final void startThread() {
        Mid.threadStarted = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Runs on the worker thread and does all startup work in a fixed order, because each later
     * step reads flags set by the earlier ones.
     */
    public void run() {
        // Both loaders fill the same fields, so when both records exist the values from udbbc2
        // win.
        loadUserData();
        loadUserDataV2();
        {
            Mid.version = Mid.instance.getAppProperty("MIDlet-Version");
            pwCu = Mid.instance.getAppProperty("pw_cu");
            if (pwCu == null) {
                pwCu = "NONE";
            }
            //capture values from JAD
            System.out.println("here 555555555555555");
            gmgModes = Mid.instance.getAppProperty("GMG-Modes");
            if (gmgModes == null) {
                gmgOk = false;
                gmgModes = "";
            }

            System.out.println("here 6666666666666666");
            gmgUrl = Mid.instance.getAppProperty("GMG-URL");

            if (gmgUrl == null) {
                gmgOk = false;
                gmgUrl = "";
            }

            System.out.println("here 77777777777777777");
            // Only these three spellings enable it; for example, "oN" or an empty GMG-URL leaves
            // it false.
            if (((gmgModes.equals("on") || gmgModes.equals("ON") || gmgModes.equals("On"))) && !gmgUrl.equals("") && gmgOk) {
                gmgEnabled = true;
            } else {
                gmgEnabled = false;
            }

            zedId = Mid.instance.getAppProperty("zedid");
            if (zedId == null) {
                zedId = "";
            }
            serviceId = Mid.instance.getAppProperty("serviceid");
            if (serviceId == null) {
                serviceId = "2";
            }
            pgServer = Mid.instance.getAppProperty("pg_server");

            String str = Mid.instance.getAppProperty("sflags");
            Mid.instance.getAppProperty("sourceid");
            Mid.instance.getAppProperty("rapscode");
            extendedData = Mid.instance.getAppProperty("optextendeddata");
            if (extendedData == null) {
                extendedData = "";
            }
            Mid.instance.getAppProperty("sourcecountry");

            infoUrl = Mid.instance.getAppProperty("mg_infourl");
            if (infoUrl == null) {
                infoUrl = "WWW.GAMES.EXAMPLE";
            }
            operation = Mid.instance.getAppProperty("zggwoperation");
            if (operation == null) {
                operation = "5";
            }

            // sflags needs at least three characters: the first sets serviceFlag, the third sets
            // extraFlag, and the second is not read. A shorter or missing value leaves both flags
            // unchanged.
            if (str != null && str.length() >= 3) {
                System.out.println("here in service");
                try {
                    serviceFlag = str.charAt(0) == '1';
                    extraFlag = str.charAt(2) == '1';
                } catch (Exception ex) {
                    System.out.println("caught exception ===" + ex);
                }
            }

            if (zedId == null) {
                System.out.println("@@@@@@@@@@@@@@");
                serviceFlag = false;
            }

            // pg_server has no default, so its absence turns off the service and ads, although the
            // gmgOk branch below can turn ads back on.
            if (pgServer == null) {
                System.out.println("###################");
                serviceFlag = false;
                adsEnabled = false;
            }

            // With both GMG properties present, ads follow gmgEnabled and the GMG URL replaces
            // both the redirect and info URLs, overriding the mg_infourl value.
            if (gmgOk) {
                if (gmgEnabled) {
                    adsEnabled = true;
                } else {
                    adsEnabled = false;
                }
                System.out.println("here 11 11 11 11 11 11");
                redirectUrl = gmgUrl;
                infoUrl = gmgUrl;
            }

            // Must run after serviceFlag and gmgOk are settled, because it removes menu entries
            // according to them.
            loadMenuConfig();

            int lnChosen = Mid.languageIndex;
            // -1 means no language was stored, so the language is derived from zedId here and then
            // persisted.
            if (Mid.languageIndex == -1) {
                // pick the language from the dialling prefix of the id
                if (zedId == null || zedId.length() == 0) {
                    lnChosen = -1;
                } else {
                    // a dialling prefix has one to three digits: the first that is listed picks the language
                    for (int n = 1; n <= 3 && n <= zedId.length() && Mid.languageIndex == -1; n++) {
                        try {
                            lnChosen = Integer.parseInt(zedId.substring(0, n));
                        } catch (NumberFormatException ex) {
                            break;
                        }
                        // For a zedId starting 4475, n = 1 gives 4, which is not listed, and n = 2
                        // gives 44, which selects index 0 and ends the loop. A non-digit in the
                        // prefix stops the search.
                        switch (lnChosen) {
                            case 1:
                            case 44:
                            case 353:
                            case 27:
                                Mid.languageIndex = 0;
                                break;
                            case 33:
                                Mid.languageIndex = 1;
                                break;
                            case 49:
                                Mid.languageIndex = 2;
                                break;
                            case 39:
                                Mid.languageIndex = 3;
                                break;
                            case 34:
                                Mid.languageIndex = 4;
                                break;
                        }
                    }
                    // Stays -1 when no prefix matched, so nothing is saved and the search runs
                    // again on the next launch.
                    lnChosen = Mid.languageIndex;
                }
                // Writes both stores so that both loaders read the chosen language back on the
                // next launch.
                if (lnChosen != -1) {
                    Mid.saveUserData();
                    Mid.saveUserDataV2();
                }
            }

            // GameCanvas.selected picks the canvas: 0 uses GameCanvas2, and any other value uses
            // GameCanvas3.
            if (GameCanvas.selected == 0) {
                if (Mid.menuCanvas == null) {
                    // A GameCanvas2(false) is shown and repainted with restarting set, then
                    // replaced by a GameCanvas2(true) whose loop runs the menu.
                    Mid.menuCanvas = new GameCanvas2(false);
                    GameCanvas2.running = false;
                    display.setCurrent(Mid.menuCanvas);
                }
                GameCanvas2.restarting = true;
                Mid.menuCanvas.repaint();

                Mid.menuCanvas = null;
                if (null == null) {
                    Mid.menuCanvas = new GameCanvas2(true);

                    display.setCurrent(Mid.menuCanvas);
                }
                // exitApp runs once runLoop returns, so returning from the loop ends the
                // application.
                Mid.menuCanvas.runLoop();
                this.exitApp();
            } else {
                if (Mid.gameCanvas == null) {
                    Mid.gameCanvas = new GameCanvas3();
                    GameCanvas3.running = false;
                    display.setCurrent(Mid.gameCanvas);
                }
                GameCanvas3.extraFlag = true;
                Mid.gameCanvas.repaint();
                Mid.gameCanvas = null;
                if (null == null) {
                    Mid.gameCanvas = new GameCanvas3();
                    display.setCurrent(Mid.gameCanvas);
                }
                // As in the other branch, the application exits when gameLoop returns.
                Mid.gameCanvas.gameLoop();
                this.exitApp();
            }
        }
    }

    /**
     * Record layout: length-prefixed userName, length-prefixed userToken, timestamp as a long, and
     * languageIndex as an int. loadUserData reads the fields in this exact order, so the two must
     * change together.
     */
    public static void saveUserData()
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(encodeString(userName));
            dos.write(encodeString(userToken));
            dos.writeLong(timestamp);
            dos.writeInt(languageIndex);
            writeRecordStore("ud", bos);
            dos.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same layout as saveUserData but to the udbbc2 store, which loadUserDataV2 reads.
     */
    public static void saveUserDataV2() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(encodeString(userName));
            dos.write(encodeString(userToken));
            dos.writeLong(timestamp);
            dos.writeInt(languageIndex);
            writeRecordStore("udbbc2", bos);
            dos.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a missing or unreadable store, resets the fields to defaults and writes a fresh record so
     * the next launch finds one. Zero padding left after the last field is never read.
     */
    private static void loadUserData()
    {
        try
        {
            DataInputStream dis = readRecordStore("ud");
            if (dis != null)
            {
                userName = readString(dis);
                userToken = readString(dis);
                timestamp = dis.readLong();
                languageIndex = dis.readInt();
            }
            else
            {
                zedId = "";
                userName = "";
                userToken = "";
                timestamp = System.currentTimeMillis();
                languageIndex = -1;

                saveUserData();
            }
        }
        catch (Exception ex)//could be one of many IOEs, nullPointers etc
        {
            zedId = "";
            userName = "";
            userToken = "";
            timestamp = System.currentTimeMillis();
            languageIndex = -1;

            saveUserData();
        }
    }

    /**
     * Same recovery as loadUserData, for the udbbc2 store.
     */
    private static void loadUserDataV2() {
        try {
            DataInputStream dis = readRecordStore("udbbc2");
            if (dis != null) {
                userName = readString(dis);
                userToken = readString(dis);
                timestamp = dis.readLong();
                languageIndex = dis.readInt();
            } else {
                zedId = "";
                userName = "";
                userToken = "";
                timestamp = System.currentTimeMillis();
                languageIndex = -1;
                saveUserDataV2();
            }
        } catch (Exception ex)//could be one of many IOEs, nullPointers etc
        {
            zedId = "";
            userName = "";
            userToken = "";
            timestamp = System.currentTimeMillis();
            languageIndex = -1;
            saveUserDataV2();
        }
    }

    /**
     * Rebuilds menuItems[0] and menuItems[5] without ids tied to disabled features: 66 and 12 when
     * serviceFlag is false, 13 when gmgOk is false, and help id 76 when serviceFlag is false.
     */
    private static void loadMenuConfig() {
        System.out.println("MainCanvas.MENU_MAIN==" + 0);

        try {
            // The sizes assume each removed id appears exactly once; eight entries with
            // serviceFlag false and gmgOk true give 6. A mismatch raises an exception that the
            // catch prints, and any array not yet assigned stays unchanged.
            int cnt = GameCanvas2.menuItems[0].length;
            if (!serviceFlag) {
                cnt -= 2;
            }
            if (!gmgOk) {
                cnt -= 1;
            }
            int i = 0;

            short[] tempInt = new short[cnt];

            for (int j = 0; j < GameCanvas2.menuItems[0].length; ++j) {
                if (serviceFlag == false && GameCanvas2.menuItems[0][j] == 66) {   //without the service, options 66 and 12 are left out
                    System.out.println("canvas.MENUS_OPTIONS[canvas.MENU_MAIN][i]" + GameCanvas2.menuItems[0][j]);
                } else if (serviceFlag == false && GameCanvas2.menuItems[0][j] == 12) {
                    System.out.println("22222222222222222222222222");
                } else if ((gmgOk == false && GameCanvas2.menuItems[0][j] == 13)) {
                    System.out.println("333333333333333333333333333333");
                } else {
                    tempInt[i++] = GameCanvas2.menuItems[0][j];
                }
            }
            // The shortened array replaces the original, so a second call would size the new
            // arrays too small and end in the catch; the method must run once.
            GameCanvas2.menuItems[0] = tempInt;
            System.out.println("MainCanvas.MENU_HELP==" + 5);

            int cnt_help = GameCanvas2.menuItems[5].length;
            if (!serviceFlag) {
                cnt_help -= 1;
            }
            int helpi = 0;
            short[] tempInt_help = new short[cnt_help];
            System.out.println("here in 101010101010");

            for (int k = 0; k < GameCanvas2.menuItems[5].length; ++k) {
                if ((serviceFlag == false && GameCanvas2.menuItems[5][k] == 76)) //without the service, help option 76 is left out
                {
                } else {
                    tempInt_help[helpi++] = GameCanvas2.menuItems[5][k];
                }
            }
            GameCanvas2.menuItems[5] = tempInt_help;
        } catch (Exception e) {
            System.out.println("here the exception e" + e);
        }

        System.out.println("here in 12 12 12 12 12");

    }

    /**
     * Keeps one record per store. It deletes every existing record, zero-pads the data to a
     * multiple of 8, encrypts each 8-byte block with cipherBlock and adds the result. Failures are
     * printed, the store is closed if it was opened, and bos is closed in every case.
     */
    public static void writeRecordStore(final String name, final ByteArrayOutputStream bos)
    {
        final byte[] data = bos.toByteArray();
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            //clear the old record...
            for (RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement();)
            {
                rs.deleteRecord(re.nextRecordId());
            }
            //add new record...
            byte[] p = data;
            // For example, 21 bytes need 3 blocks, giving 24 bytes with the last 3 zero; empty
            // data gives 0 blocks and an empty record.
            int blocks = (p.length / 8);
            if ((p.length % 8) > 0)
            {
                blocks++;
            }
            p = new byte[blocks << 3];
            System.arraycopy(data, 0, p, 0, data.length);
            byte[] e = new byte[p.length];
            for (int index = 0; index < blocks; index++)
            {
                System.arraycopy(cipherBlock(p, (index << 3), false), 0, e, (index << 3), 8);
            }

            rs.addRecord(e, 0, e.length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            bos.close();
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
    }

    /**
     * Opens the store without creating it, so a missing store, an empty store or any read error
     * returns null, which the loaders treat as no saved data. Only the first enumerated record is
     * decrypted.
     */
    public static DataInputStream readRecordStore(final String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = decryptBytes(re.nextRecord());
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // The record bytes are already held in data, so the returned stream stays readable
            // after the store closes.
            rs.closeRecordStore();
            return dis;
        }
        catch (Exception ioEx)
        {
            return null;
        }
    }

    /**
     * Reads a one-byte signed length followed by that many bytes. A length of zero or less, or any
     * read error, yields an empty string. Bytes are decoded with the platform default encoding.
     */
    private static String readString(final DataInputStream dis)
    {
        try
        {
            byte size = dis.readByte();
            if (size > 0)
            {
                byte[] bytes = new byte[size];
                for (int i = 0; i < size; i++)
                {
                    bytes[i] = dis.readByte();
                }
                return new String(bytes);
            }
        }
        catch (Exception ex)
        {
        }
        return "";
    }

    /**
     * Prefixes the bytes with their count cast to a byte, so a string must encode to at most 127
     * bytes for readString to read it back; null is written as an empty string with prefix 0.
     */
    private static byte[] encodeString(String str)
    {
        if (str == null)
        {
            str = "";
        }
        byte[] temp;
        try
        {
            temp = str.getBytes("UTF-8");
        }
        catch (Exception e) //fall back to the platform default encoding
        {
            temp = str.getBytes();
        }
        byte[] temp2 = new byte[temp.length + 1];
        temp2[0] = (byte) temp.length;
        for (int i = 0; i < temp.length; i++)
        {
            temp2[i + 1] = temp[i];
        }
        return temp2;
    }

    //encrypts or decrypts one 8-byte block
    private static byte[] cipherBlock(final byte[] p, final int pos, final boolean decrypt)
    {
        // Reads bytes pos through pos+7 of p without writing to p and returns a new 8-byte array,
        // so the caller must supply 8 readable bytes from pos.
        int index = pos;
        // The top byte needs no mask, because shifting left by 24 pushes its sign extension out of
        // the int.
        int p1 = (((int) p[index++]) & 0x0000ff) | ((((int) p[index++]) & 0x0000ff) << 8) | (((int) p[index++]) & 0x0000ff) << 16 | ((int) p[index++]) << 24;
        int p2 = (((int) p[index++]) & 0x0000ff) | ((((int) p[index++]) & 0x0000ff) << 8) | (((int) p[index++]) & 0x0000ff) << 16 | ((int) p[index]) << 24;

        // both words are read little-endian
        int z = p1;
        int v = p2;

        // XTEA rounds
        int rounds = 32, sum = 0, n;
        // Encryption adds the delta each round and picks key words by sum & 3 and (sum >> 11) & 3.
        // Decryption repeats the same steps in reverse from the final sum, subtracting instead, so
        // both directions depend on the same key and round count.
        if (!decrypt)
        {
            for (sum = 0; rounds-- > 0;)
            {
                n = v << 4;
                n ^= v >> 5;
                n += v;
                n ^= sum + xteaKey[sum & 3];
                z += n;
                sum += 0x9E3779B9;
                n = z << 4;
                n ^= z >> 5;
                n += z;
                n ^= sum + xteaKey[(sum >> 11) & 3];
                v += n;
            }
        }
        else
        {
            sum = 0xC6EF3720; // delta * 32 for 32 rounds
            for (sum = 0xC6EF3720; rounds-- > 0;)
            {
                n = z << 4;
                n ^= z >> 5;
                n += z;
                n ^= sum + xteaKey[(sum >> 11) & 3];
                v -= n;
                sum -= 0x9E3779B9;
                n = v << 4;
                n ^= v >> 5;
                n += v;
                n ^= sum + xteaKey[sum & 3];
                z -= n;
            }
        }
        // write both words back little-endian
        byte[] b = new byte[8];
        b[0] = (byte) z;
        b[1] = (byte) (z >>> 8);
        b[2] = (byte) (z >>> 16);
        b[3] = (byte) (z >> 24);
        b[4] = (byte) v;
        b[5] = (byte) (v >>> 8);
        b[6] = (byte) (v >>> 16);
        b[7] = (byte) (v >> 24);
        return b;
    }

    /**
     * Decrypts whole 8-byte blocks only, and any bytes of a trailing partial block stay zero.
     * Records written by writeRecordStore always consist of whole blocks.
     */
    private static byte[] decryptBytes(final byte[] p)
    {
        byte[] v = new byte[p.length];
        int blocks = (p.length / 8);
        for (int index = 0; index < blocks; index++)
        {
            System.arraycopy(cipherBlock(p, (index << 3), true), 0, v, (index << 3), 8);
        }
        return v;
    }
    /**
     * Shared by both directions, so a record written under a different key decrypts to unrelated
     * bytes rather than raising an error.
     */
    private static int[] xteaKey =
    {
        0x01234567, 0x89ABCDEF, 0xFEDCBA98, 0x76543210
    };

    /**
     * Maps key codes -1 through -8 to fixed small values, for example -5 to 2 and -8 to 9; any
     * other code, including every positive code, gives 8.
     */
    public static char keyToChar(int keyCode) {
        switch (keyCode) {
            case -8:
                return (char) 9;
            case -7:
                return (char) 1;
            case -6:
                return (char) 0;
            case -5:
                return (char) 2;
            case -4:
                return (char) 4;
            case -3:
                return (char) 3;
            case -2:
                return (char) 6;
            case -1:
                return (char) 5;
            default:
                return (char) 8;
        }
    }
    public static short[] indexTable = {0, 1, 2, 3, 4};
    /**
     * languageNames and languageCodes are parallel arrays indexed by languageIndex, in the order
     * of the indices that run assigns from the dialling prefix.
     */
    public static final String languageNames[] =
    {
        "ENGLISH",
        "FRAN\u00c7AIS",
        "DEUTSCH",
        "ITALIANO",
        "ESPA\u00d1OL"
    };

    public static final String languageCodes[] =
    {
        "en",
        "fr",
        "de",
        "it",
        "es"
    };
    /**
     * -1 means no language has been chosen yet; the save methods persist the chosen index.
     */
    public static int languageIndex = -1;
}
