/*
 * Loads a packed sprite set from a byte array and draws it, using a table of image sizes,
 * composite frames that place those images at offsets, and timed clips that step through frames.
 * The three-argument constructor keeps palette-coded run-length pixels and decodes each image into
 * an int cache on first draw, blitting with drawRGB. The two-argument one builds ready Images up
 * front by patching shared PNG pieces. drawFrameAt maps a time to a clip step, drawClip draws that
 * step's composite frame part by part, and drawFrame draws each image; sprites with shared set
 * also share the static pool and fill counter.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  /**
   * Every sprite built with sharing on, so a full shared cache can invalidate all their cache
   * indexes at once.
   */
  private static Vector pool = null;
  private boolean shared = false;
  /**
   * Decoded ARGB pixels of the images drawn so far, packed back to back from index 0; cacheIndex
   * records where each image starts.
   */
  private int[] cache;
  private int cacheSize;
  private int[] sharedCache = null;
  private int[] drawBuffer;
  private int[] cacheIndex;
  /**
   * Fill point of the shared cache, copied in before and out after each decode by sprites with
   * shared set.
   */
  private static int sharedUsed;
  private int cacheUsed;
  private int[] pixels;
  private int[] clipBuffer;
  private int[] rowBuffer;
  private int[] frameOffsets;
  private byte[] frameData;
  private byte shift;
  private int mask;
  private int stride;
  private int pixelBits;
  private int variants;
  private byte[] scratch = null;
  private Image[] images;
  public byte paletteCount;
  public byte slot = 0;
  private int imageCount;
  private byte[] rectData;
  private short[] rectOffsets;
  private byte[] rectInfo;
  private short[] clipOffsets;
  private byte[] clipData;
  public int[] clipLengths;
  /**
   * Per composite frame, the left, top, width and height of the union of its parts, filled by
   * buildFrames.
   */
  public short[][] frames;
  private short clipCount;
  private static int[] crcTable;
  private boolean ended;
  private int lastFrame;
  private boolean prebuilt;
  private boolean wide;

  /**
   * Uses a private cache of at least 12000 pixels with sharing off.
   */
  public Sprite(byte[] src, int slotCount, boolean isPalette)
  {
    this(src, 0, null, false, 12000, false, false);
  }

  private Sprite(byte[] src, int slotCount, int[] activeFlags, boolean copy, int sharedCacheSize, boolean reverseIdx, boolean isPalette)
  {
    this.shared = isPalette;
    try
    {
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(src, 0, src.length);
      DataInputStream src2 = new DataInputStream(byteArrayInputStream);
      // The int counts itself, so skipping its value minus 4 lands on that absolute offset; a
      // value of 10 skips 6 bytes to reach position 10.
      src2.skipBytes(src2.readInt() - 4);
      this.prebuilt = false;
      int maxSize = 0;
      // A second byte is read only when the first is 1, so the stream position depends on the
      // first byte. In wide mode every table entry is two bytes.
      this.wide = ((src2.readByte() == 1) && (src2.readByte() == 1));
      int cnt = src2.readShort();
      this.imageCount = cnt;
      // Holds width then height for each image, one or two bytes per value; readEntry doubles the
      // offset itself in wide mode, so callers index by entry.
      if (this.wide) this.rectData = new byte[cnt << 2]; else
        this.rectData = new byte[cnt << 1];int i;
      for (i = 0; i < cnt; i++) {
        int off = i << 1;
        readEntry(src2, this.rectData, off);
        readEntry(src2, this.rectData, off + 1);
        // Tracks the largest image's pixel count so a private cache can always hold one decoded
        // image.
        int size = readUnsigned(this.rectData, off) * readUnsigned(this.rectData, off + 1);
        maxSize = size > maxSize ? size : maxSize; }
      int j = src2.readByte();
      this.stride = (0xFF & src2.readByte());
      this.pixelBits = (0xFF & src2.readByte());
      // Equals 2 to the power pixelBits, which is the longest run a pixel byte can encode;
      // pixelBits 3 gives 8.
      this.variants = (this.pixelBits == 0 ? 1 : 2 << this.pixelBits - 1);
      int[] frameIdx = new int[j];
      for (i = 0; i < j; i++) {
        frameIdx[i] = i;
      }

      this.paletteCount = ((byte)frameIdx.length);
      // Each colour is stored variants times in a row, so a whole run can be copied with one
      // arraycopy from palette i, colour m, at variants*stride*i + variants*m.
      this.pixels = new int[this.paletteCount * this.stride * this.variants];

      byte[] palette = new byte[j * this.stride << 1];
      src2.read(palette);

      // expand each 4-bit-per-channel ARGB palette entry to 32-bit ARGB
      for (i = 0; i < frameIdx.length; i++) {
        int k = (frameIdx[i] * this.stride) << 1;
        int sh = 0;

        for (int m = 0; m < this.stride; k += 2) {
          // A nibble times 17 fills both hex digits of its channel, so 0xA becomes 0xAA; the first
          // byte's high nibble lands in the top (alpha) byte.
          sh = (palette[k] & 0xF0) * 17 << 20 | (palette[k] & 0xF) * 17 << 16 | (palette[(k + 1)] & 0xF0) * 17 << 4 | (palette[(k + 1)] & 0xF) * 17;

          for (int n = 0; n < this.variants; n++) {
            this.pixels[(this.variants * this.stride * i + this.variants * m + n)] = sh;
          }
          m++;
        }
      }

      // One entry per image per palette, doubled for mirrored copies; -1 marks a version not yet
      // decoded.
      this.cacheIndex = new int[(cnt * this.paletteCount) << 1];
      resetCache();

      int l = src2.readInt();
      this.frameOffsets = new int[cnt + 1];
      for (i = 0; i < cnt; i++) {
        this.frameOffsets[i] = src2.readInt();
      }

      // The total data length read earlier becomes the end sentinel, so image i always spans
      // frameOffsets[i] up to frameOffsets[i+1].
      this.frameOffsets[cnt] = l;
      this.frameData = new byte[l];
      for (i = 0; i < l; i++) {
        this.frameData[i] = src2.readByte();
      }
      // Each pixel byte keeps the run length minus 1 in its top pixelBits bits and the colour in
      // the rest. With pixelBits 3, shift is 5 and mask 31, and byte 101 decodes to colour 5 with
      // a run of 4.
      this.shift = ((byte)(8 - this.pixelBits));
      this.mask = (255 >>> this.pixelBits);
      int rectCount = src2.readShort();

      // The stored values count part entries cumulatively; multiplying by 3 turns them into entry
      // offsets, one triple of image, dx, dy per part, so frame f spans rectOffsets[f] up to
      // rectOffsets[f+1].
      this.rectOffsets = new short[rectCount + 1];
      this.rectOffsets[0] = 0;
      for (i = 0; i < rectCount; i++) {
        this.rectOffsets[(i + 1)] = (short)(src2.readShort() * 3);
      }

      // After the loop i equals rectCount, so this is the total number of entries, doubled to
      // bytes in wide mode.
      if (this.wide) this.rectInfo = new byte[this.rectOffsets[i] << 1]; else {
        this.rectInfo = new byte[this.rectOffsets[i]];
      }
      if (this.wide) {
        // Wide entries take two bytes, so a triple is six bytes of rectInfo.
        for (i = 0; i < this.rectInfo.length / 6; i++) {
          int b = i * 3;
          readEntry(src2, this.rectInfo, b);
          readEntry(src2, this.rectInfo, b + 1);
          readEntry(src2, this.rectInfo, b + 2);
        }
      } else {
        for (i = 0; i < this.rectInfo.length / 3; i++) {
          int b = i * 3;
          readEntry(src2, this.rectInfo, b);
          readEntry(src2, this.rectInfo, b + 1);
          readEntry(src2, this.rectInfo, b + 2);
        }
      }
      this.clipCount = src2.readShort();

      this.clipOffsets = new short[this.clipCount + 1];
      this.clipOffsets[0] = 0;
      for (i = 0; i < this.clipCount; i++) {
        this.clipOffsets[(i + 1)] = (short)(src2.readShort() * 3);
      }

      // Clip data is one byte per value in both modes, as triples of composite frame, duration and
      // flip.
      this.clipData = new byte[this.clipOffsets[i]];
      src2.read(this.clipData);

      this.clipLengths = new int[this.clipOffsets.length - 1];
      for (i = 0; i < this.clipLengths.length; i++) {
        this.clipLengths[i] = 0;
        int count = (this.clipOffsets[(i + 1)] - this.clipOffsets[i]) / 3;
        for (int p = 0; p < count; p++) {
          // Sums the step durations; drawFrameAt divides time by 10, so these are 10 ms units.
          this.clipLengths[i] += (0xFF & this.clipData[(this.clipOffsets[i] + p * 3 + 1)]);
        }
      }

      buildFrames();
      // A shared cache is fixed at 16000 pixels; a private one grows to fit the largest image, so
      // 100 by 150 gives 15000 over a requested 12000.
      this.cacheSize = (isPalette ? 16000 : maxSize > sharedCacheSize ? maxSize : sharedCacheSize);

      if (isPalette) {
        if (this.sharedCache == null) {
          this.sharedCache = new int[this.cacheSize];
          sharedUsed = 0;
        }
        this.cache = this.sharedCache;
      } else {
        this.cache = new int[this.cacheSize];
      }
      if (isPalette)
      {
        // Joining the pool lets an overflow in drawFrame reset every sharing sprite, whose cache
        // offsets would otherwise point at overwritten pixels.
        if (pool == null) {
          pool = new Vector();
        }
        pool.addElement(this);
      }

      System.gc();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  private void resetCache() {
    int len = this.cacheIndex.length;
    for (int i = 0; i < len; i++)
      this.cacheIndex[i] = -1;
  }

  public Sprite(byte[] src, int offset)
  {
    this.prebuilt = true;
    try {
      // This format starts directly at offset with the wide flag, with no leading skip.
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(src, offset, src.length - offset);
      DataInputStream src2 = new DataInputStream(byteArrayInputStream);
      this.wide = ((src2.readByte() == 1) && (src2.readByte() == 1));
      this.imageCount = src2.readShort();
      if (this.wide) this.rectData = new byte[this.imageCount << 2]; else
        this.rectData = new byte[this.imageCount << 1];int i;
      for (i = 0; i < this.imageCount; i++) {
        int off = i << 1;
        readEntry(src2, this.rectData, off);
        readEntry(src2, this.rectData, off + 1);
      }
      // Mirrored Images sit at image index plus imageCount and stay null unless the stream
      // supplies them.
      this.images = new Image[this.imageCount << 1];
      int len = src2.readInt();
      byte[] hdr = new byte[len];
      src2.read(hdr);
      len = src2.readInt();
      byte[] fdat = new byte[len];
      src2.read(fdat);
      len = src2.readInt();
      byte[] tail = new byte[len];
      src2.read(tail);
      // The last int gives room for the biggest compressed image, so one scratch array holding the
      // header and data pieces, then each image, then tail is reused for all images.
      len = hdr.length + fdat.length + tail.length + src2.readInt();
      byte[] scratch = new byte[len];
      System.arraycopy(hdr, 0, scratch, 0, hdr.length);
      System.arraycopy(fdat, 0, scratch, hdr.length, fdat.length);

      int idx = 0;
      int j;
      while (idx < this.imageCount) {
        j = idx << 1;
        this.images[idx] = loadImage(src2, scratch, hdr, fdat, tail, readUnsigned(this.rectData, j), readUnsigned(this.rectData, j + 1));

        idx++;
      }
      // Only the listed images get a mirrored copy, built with the size of the image it mirrors.
      i = 0xFF & src2.readByte();
      for (j = 0; j < i; j++) {
        int v = 0xFF & src2.readByte();
        this.images[(v + this.imageCount)] = loadImage(src2, scratch, hdr, fdat, tail, getImageWidth(v), getImageHeight(v));
      }

      int rc = src2.readShort();

      this.rectOffsets = new short[rc + 1];
      this.rectOffsets[0] = 0;
      int p;
      for (p = 0; p < rc; p++) {
        this.rectOffsets[(p + 1)] = (short)(src2.readShort() * 3);
      }

      // Stored already in entry layout, so it is read in one block rather than entry by entry.
      if (this.wide) this.rectInfo = new byte[this.rectOffsets[p] << 1]; else
        this.rectInfo = new byte[this.rectOffsets[p]];
      src2.read(this.rectInfo);
      this.clipCount = src2.readShort();
      this.clipOffsets = new short[this.clipCount + 1];
      this.clipOffsets[0] = 0;
      for (i = 0; i < this.clipCount; i++) {
        this.clipOffsets[(i + 1)] = (short)(src2.readShort() * 3);
      }

      this.clipData = new byte[this.clipOffsets[i]];
      src2.read(this.clipData);

      this.clipLengths = new int[this.clipOffsets.length - 1];
      for (i = 0; i < this.clipLengths.length; i++) {
        this.clipLengths[i] = 0;
        int count = (this.clipOffsets[(i + 1)] - this.clipOffsets[i]) / 3;
        for (int k = 0; k < count; k++) {
          this.clipLengths[i] += (0xFF & this.clipData[(this.clipOffsets[i] + k * 3 + 1)]);
        }
      }
      buildFrames();
      // One palette and slot 0 keep shared fields meaningful for callers in this mode.
      this.paletteCount = 1;
      this.slot = 0;
      System.gc(); } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Appends one image's bytes and the tail after the fixed header and data pieces, then fixes the
   * size fields so the same pieces serve images of any size.
   */
  private static Image loadImage(DataInputStream in, byte[] bytes, byte[] hdr, byte[] fdat, byte[] tail, int w, int h) throws IOException {
    int offset = hdr.length + fdat.length;
    int dataLen = in.readInt();
    in.read(bytes, offset, dataLen);
    System.arraycopy(tail, 0, bytes, offset + dataLen, tail.length);
    // patch width and height in the PNG IHDR chunk, then recompute its CRC
    writeInt(w, bytes, 16);
    writeInt(h, bytes, 20);

    // Built once and kept in a static field for the table-driven CRC-32 that PNG chunks use.
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 8; --k >= 0; ) {
          if ((c & 0x1) != 0)
            c = -306674912 ^ c >>> 1;
          else {
            c >>>= 1;
          }
        }
        crcTable[n] = c;
      }
    }
    int crc32val = -1;
    int pos = 12;
    // Covers 17 bytes from offset 12, the chunk type and its 13 data bytes, and the result goes
    // right after them at 29.
    for (int n = 17; --n >= 0; ) {
      crc32val = crcTable[((crc32val ^ bytes[(pos++)]) & 0xFF)] ^ crc32val >>> 8;
    }

    crc32val ^= -1;
    writeInt(crc32val & -1, bytes, 29);
    // Only the filled length is passed, because scratch is sized for the largest image.
    return Image.createImage(bytes, 0, dataLen + offset + tail.length);
  }

  /**
   * Returns the bytes consumed, 1 or 2, or 0 after a read failure.
   */
  private int readEntry(DataInputStream stream, byte[] dest, int off) {
    try {
      int b = 1;
      if (this.wide) {
        off <<= 1;
        dest[off] = stream.readByte();
        dest[(off + 1)] = stream.readByte();
        b = 2;
      } else {
        dest[off] = stream.readByte();
      }
      return b;
    } catch (Exception localException) {
      localException.printStackTrace();
    }return 0;
  }

  /**
   * Writes v big-endian, most significant byte first.
   */
  private static void writeInt(int v, byte[] dst, int off) {
    dst[off] = ((byte)(v >> 24));
    dst[(off + 1)] = ((byte)(v >> 16 & 0xFF));
    dst[(off + 2)] = ((byte)(v >> 8 & 0xFF));
    dst[(off + 3)] = ((byte)v);
  }

  public final int getImageWidth(int frame) {
    return readUnsigned(this.rectData, frame << 1);
  }

  public final int getImageHeight(int frame) {
    return readUnsigned(this.rectData, (frame << 1) + 1);
  }

  /**
   * Spans from the leftmost part edge to the furthest right edge; parts at x -4 width 10 and x 3
   * width 5 give 8 minus -4, so 12.
   */
  public final int getWidth(int frame) {
    int mi = 2147483647;
    int ma = -2147483648;
    for (int p = this.rectOffsets[frame]; p < this.rectOffsets[(frame + 1)]; p += 3) {
      int x = readSigned(this.rectInfo, p + 1);
      int val = getImageWidth(readUnsigned(this.rectInfo, p));
      mi = Math.min(mi, x);
      ma = Math.max(ma, x + val);
    }

    return ma - mi;
  }

  /**
   * In wide mode the signed high byte joins the unsigned low byte, giving -32768 to 32767;
   * otherwise the byte's own sign is kept.
   */
  private int readSigned(byte[] src, int off) { if (this.wide) {
      off <<= 1;
      return src[off] << 8 | 0xFF & src[(off + 1)];
    }
    return src[off];
  }

  /**
   * Gives 0 to 255 or, in wide mode, 0 to 65535.
   */
  private int readUnsigned(byte[] src, int off)
  {
    if (this.wide) {
      off <<= 1;
      return 0xFFFF & (src[off] << 8 | 0xFF & src[(off + 1)]);
    }
    return 0xFF & src[off];
  }

  public final int getHeight(int frame)
  {
    int mi = 2147483647;
    int ma = -2147483648;
    for (int p = this.rectOffsets[frame]; p < this.rectOffsets[(frame + 1)]; p += 3) {
      int y = readSigned(this.rectInfo, p + 2);
      int val = getImageHeight(readUnsigned(this.rectInfo, p));
      mi = Math.min(mi, y);
      ma = Math.max(ma, y + val);
    }

    return ma - mi;
  }

  /**
   * Anchor 20 is TOP plus LEFT, so x and y are the top-left corner.
   */
  public final void drawFrame(Graphics g, int frame, int x, int y, byte flip)
  {
    if (this.prebuilt) {
      int index = frame;
      // Falls back to the unmirrored Image when no mirrored copy was loaded.
      if ((flip == 1) && (this.images[(index + this.imageCount)] != null)) index += this.imageCount;
      g.drawImage(this.images[index], x, y, 20);
    }
    if (!this.prebuilt) {
      // Another sprite may have appended to the shared cache since this one last drew, so its fill
      // point is refreshed first.
      if (this.shared) this.cacheUsed = sharedUsed;
      int width = getImageWidth(frame);
      int height = getImageHeight(frame);
      int index = frame;
      if (flip == 1) index += this.imageCount * this.paletteCount;
      int offset;
      if ((offset = this.cacheIndex[(this.imageCount * this.slot + index)]) == -1) {
        int n = this.cacheUsed;

        // With cacheSize 16000, 15000 used and a 40 by 30 image, 16200 exceeds the limit, so every
        // offset is dropped and decoding restarts at 0.
        if (this.cacheSize - (n + width * height) < 0) {
          if (this.shared) {
            Enumeration em = pool.elements();
            while (em.hasMoreElements()) {
              Sprite sp = (Sprite)em.nextElement();
              sp.resetCache();
            }
            sharedUsed = 0;
          } else {
            resetCache();
            this.cacheUsed = 0;
          }
          n = 0;
        }
        this.cacheIndex[(this.imageCount * this.slot + index)] = n;
        offset = n;
        // each byte holds a palette index in the low bits and a run length in the high bits
        for (int p = this.frameOffsets[frame]; p < this.frameOffsets[(frame + 1)]; p++) {
          int colour = this.mask & this.frameData[p];
          int run = ((0xFF & this.frameData[p]) >>> this.shift) + 1;
          // Copies run pixels from that colour's replicated block in the current palette; a run
          // never exceeds variants, so it stays inside the block.
          System.arraycopy(this.pixels, this.slot * this.variants * this.stride + colour * this.variants, this.cache, n, run);
          n += run;
        }

        if (flip == 1) {
          // mirror every row of the decoded frame in place
          if ((this.rowBuffer == null) || (this.rowBuffer.length < width)) {
            this.rowBuffer = new int[width];
          }
          int start = this.cacheIndex[(this.imageCount * this.slot + index)];
          int p0 = 0;
          while (p0 < height) {
            System.arraycopy(this.cache, start + p0 * width, this.rowBuffer, 0, width);
            int rowStart = start + p0 * width;
            for (int p1 = 0; p1 < width; p1++) {
              this.cache[(rowStart + p1)] = this.rowBuffer[(width - 1 - p1)];
            }
            p0++;
          }
        }
        // The fill point advances past the new image, published to the static counter when shared.
        this.cacheUsed = n;
        if (this.shared) sharedUsed = this.cacheUsed;
      }
      this.drawBuffer = this.cache;
      int clipOffsetX = 0;
      int clipOffsetY = 0;
      // Left and top clipping moves the draw point to the clip edge and records the skipped
      // pixels; x -5 with clipX 0 skips 5 columns and draws at 0.
      if ((x < g.getClipX()) || (y < g.getClipY())) {
        if (x < g.getClipX()) {
          clipOffsetX += g.getClipX() - x;
          x = g.getClipX();
        }
        if (y < g.getClipY()) {
          clipOffsetY += g.getClipY() - y;
          y = g.getClipY();
        }
      }

      // x - clipOffsetX + width is the original right edge; drawing width 10 at 170 in a 176-wide
      // clip gives overX 4.
      int overX = Math.max(0, x + width - clipOffsetX - g.getClipX() - g.getClipWidth());
      int overY = Math.max(0, y + height - clipOffsetY - g.getClipY() - g.getClipHeight());
      if ((clipOffsetX != 0) || (clipOffsetY != 0) || (overX != 0) || (overY != 0)) {
        // The visible rectangle is copied row by row into a packed buffer so drawRGB can use its
        // width as scanlength and offset 0.
        int srcIndex = this.cacheIndex[(this.imageCount * this.slot + index)] + clipOffsetY * width + clipOffsetX;
        int clippedWidth = width - clipOffsetX - overX;
        int clippedHeight = height - clipOffsetY - overY;
        // Nothing is drawn when the image lies wholly outside the clip, though it stays decoded in
        // the cache.
        if ((clippedWidth <= 0) || (clippedHeight <= 0)) {
          return;
        }
        int len = clippedWidth * clippedHeight;
        if ((this.clipBuffer == null) || (this.clipBuffer.length < len)) {
          this.clipBuffer = new int[len];
        }
        int st = srcIndex;
        for (int p = 0; p < len; p += clippedWidth) {
          System.arraycopy(this.cache, st, this.clipBuffer, p, clippedWidth);
          st += width;
        }
        this.drawBuffer = this.clipBuffer;
        width = clippedWidth;
        height = clippedHeight;
        offset = 0;
      } else {
        this.drawBuffer = this.cache;
      }
      // drawn untranslated: MicroEmulator's drawRGB ignores the translation
      int offsetX = g.getTranslateX();
      int offsetY = g.getTranslateY();
      g.translate(-offsetX, -offsetY);
      g.drawRGB(this.drawBuffer, offset, width, x + offsetX, y + offsetY, width, height, true);
      g.translate(offsetX, offsetY);
    }
  }

  public final void drawClip(Graphics g, int clipIndex, int x, int y, byte flip)
  {
    for (int i = this.rectOffsets[clipIndex]; i < this.rectOffsets[(clipIndex + 1)]; i += 3) {
      int frame = readUnsigned(this.rectInfo, i);
      if (flip == 1) {
        // Mirrors each part around x: dx 5 and width 20 at x 100 move a part from 105..125 to
        // 75..95.
        drawFrame(g, frame, x - readSigned(this.rectInfo, i + 1) - getImageWidth(frame), y + readSigned(this.rectInfo, i + 2), flip);
      } else {
        drawFrame(g, frame, x + readSigned(this.rectInfo, i + 1), y + readSigned(this.rectInfo, i + 2), flip);
      }
    }
  }

  /**
   * Returns the clip step index, or -1 once a non-repeating clip has passed its end, when the last
   * step is drawn. A clip of total length 0 makes the repeating modulo throw.
   */
  public final int drawFrameAt(Graphics g, int clipIndex, long time, int x, int y, int flip, boolean repeat)
  {
    this.ended = false;
    long ms = time / 10L;

    if (repeat) {
      ms %= this.clipLengths[clipIndex];
    } else if (ms >= this.clipLengths[clipIndex]) {
      this.ended = true;
      ms = this.clipLengths[clipIndex];
    }
    int i = stepAt(clipIndex, ms);
    this.lastFrame = i;
    int j = this.clipOffsets[clipIndex] + i * 3;
    // XOR makes a mirrored step drawn with flip 1 appear unmirrored.
    byte combinedFlip = (byte)(this.clipData[(j + 2)] ^ flip);
    drawClip(g, 0xFF & this.clipData[j], x, y, combinedFlip);
    if (this.ended) {
      return -1;
    }
    return this.lastFrame;
  }

  /**
   * Gives the composite frame index of the step showing at time, without drawing; a non-repeating
   * clip holds its last step.
   */
  public final int frameAt(int clipIndex, long time, boolean repeat)
  {
    long ms = time / 10L;
    if (repeat) ms %= this.clipLengths[clipIndex];
    else if (ms > this.clipLengths[clipIndex]) ms = this.clipLengths[clipIndex];
    return 0xFF & this.clipData[this.clipOffsets[clipIndex] + stepAt(clipIndex, ms) * 3];
  }

  // the step of the clip that is showing ms (10-ms units) after it started
  private int stepAt(int clipIndex, long ms)
  {
    int elapsed = 0;
    int i = 0;
    // Durations 5, 5, 10 with ms 7 give step 1, and ms 0 gives step 0; ms equal to the total lands
    // on the last step.
    while (elapsed < ms) {
      elapsed += (0xFF & this.clipData[(this.clipOffsets[clipIndex] + i * 3 + 1)]);
      if (elapsed < ms) {
        i++;
      }
    }
    return i;
  }

  public final int getOffsetY(int frame)
  {
    // The top edge of the frame's bounding box from buildFrames, which may be negative.
    return this.frames[frame][1];
  }

  private void buildFrames()
  {
    // Needs rectInfo and rectData already read, since part sizes come from the image table.
    this.frames = new short[this.rectOffsets.length - 1][];
    for (int f = 0; f < this.frames.length; f++) {
      int x0 = 2147483647, y0 = 2147483647, x1 = -2147483648, y1 = -2147483648;
      for (int p = this.rectOffsets[f]; p < this.rectOffsets[(f + 1)]; p += 3) {
        int img = readUnsigned(this.rectInfo, p);
        x0 = Math.min(x0, readSigned(this.rectInfo, p + 1));
        y0 = Math.min(y0, readSigned(this.rectInfo, p + 2));
        x1 = Math.max(x1, readSigned(this.rectInfo, p + 1) + getImageWidth(img));
        y1 = Math.max(y1, readSigned(this.rectInfo, p + 2) + getImageHeight(img));
      }
      this.frames[f] = new short[] { (short)x0, (short)y0, (short)(x1 - x0), (short)(y1 - y0) };
    }
  }

  public final void drawAnimated(Graphics g, int clipIndex, long time, int x, int y, boolean repeat)
  {
    // Draws unflipped and discards the step index and end signal.
    drawFrameAt(g, clipIndex, time, x, y, 0, repeat);
  }
}
