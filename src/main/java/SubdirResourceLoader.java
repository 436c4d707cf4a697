/*
 * Reads resources from the /bbc2/ folder at the classpath root: loadImage builds an Image from a
 * named file, and readResource returns a file's content as bytes. Both print the failure and
 * return null rather than throwing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SubdirResourceLoader
{
  private static SubdirResourceLoader instance = null;

  public static SubdirResourceLoader getInstance()
  {
    // Created lazily on first call and reused afterwards.
    if (instance == null) instance = new SubdirResourceLoader();
    return instance;
  }

  public static Image loadImage(String name) {
    // Names are resolved under /bbc2/, not relative to this class's package.
    try { return Image.createImage(new StringBuffer().append("/bbc2/").append(name).toString()); } catch (IOException ioException) {
      ioException.printStackTrace();
    }return null;
  }

  public final byte[] readResource(String name)
  {
    try
    {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bbc2/").append(name).toString()));
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[100];
      // Reads in 100-byte chunks until -1 marks the end; a missing resource fails on the first
      // read and ends in the catch.
      for (int i = dis.read(buffer); i != -1; i = dis.read(buffer)) {
        bos.write(buffer, 0, i);
      }
      dis.close();

      return bos.toByteArray();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Err loading ").append(name).append(": ").append(e.getMessage()).toString());
    }return null;
  }
}
