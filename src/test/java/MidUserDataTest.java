import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Mid's saved user data: the XTEA-encrypted "ud" and "udbbc2" records. */
public class MidUserDataTest {

    @Before
    public void setUp() throws Exception {
        EmulatorSupport.init();
        EmulatorSupport.clearRecordStores();
    }

    @Test
    public void recordsAreEncryptedAndReadBack() throws Exception {
        byte[] plain = "twelve bytes".getBytes("UTF-8");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(plain);
        Mid.writeRecordStore("ud", bos);

        RecordStore rs = RecordStore.openRecordStore("ud", false);
        byte[] stored = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        assertEquals("padded to whole 8-byte blocks", 16, stored.length);
        assertFalse(new String(stored, "ISO-8859-1").contains("twelve"));

        byte[] back = new byte[16];
        Mid.readRecordStore("ud").readFully(back);
        byte[] expected = new byte[16];
        System.arraycopy(plain, 0, expected, 0, plain.length);
        assertArrayEquals(expected, back);
    }

    @Test
    public void rewritingReplacesTheRecord() throws Exception {
        for (int i = 1; i <= 2; i++) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new DataOutputStream(bos).writeInt(i);
            Mid.writeRecordStore("udbbc2", bos);
        }
        RecordStore rs = RecordStore.openRecordStore("udbbc2", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        assertEquals(2, Mid.readRecordStore("udbbc2").readInt());
        assertNull("a missing store reads as null", Mid.readRecordStore("nothing"));
    }

    @Test
    public void languageChoiceSurvivesARestart() throws Exception {
        for (int v = 0; v < 2; v++) {
            Mid.languageIndex = 3;
            if (v == 0) {
                Mid.saveUserData();
            } else {
                Mid.saveUserDataV2();
            }
            Mid.languageIndex = -1;
            Method load = Mid.class.getDeclaredMethod(v == 0 ? "loadUserData" : "loadUserDataV2");
            load.setAccessible(true);
            load.invoke(null);
            assertEquals(3, Mid.languageIndex);
        }
        EmulatorSupport.clearRecordStores();
        Method load = Mid.class.getDeclaredMethod("loadUserData");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals("no record: no language chosen yet", -1, Mid.languageIndex);
        DataInputStream created = Mid.readRecordStore("ud");
        created.skipBytes(2 + 8);
        assertEquals("and a fresh record is written", -1, created.readInt());
    }
}
