/*
 * Plain holder of three texts and an LCDUI image, all null until callers assign them directly.
 */
import javax.microedition.lcdui.Image;

public final class ResourceEntry {

    public String title = null;
    public String subtitle = null;
    public String label = null;
    public Image icon = null;
}
