package im.hipe.camera.exif;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the EXIF block of a JPEG stream: the APP1 segment that starts with "Exif\0\0" and holds a
 * TIFF structure. Only the integer tags of the first IFD (IFD0, where the orientation lives) are
 * kept; thumbnails, sub-IFDs and text or rational values are skipped.
 */
public class ExifInterface {

  /**
   * Orientation tag of IFD0 (0x0112). Its value is 1..8: 1 upright, 3 turned 180 degrees, 6 to be
   * turned 90 degrees clockwise, 8 to be turned 270 degrees; 2, 4, 5 and 7 are the mirrored forms.
   */
  public static final int TAG_ORIENTATION = 0x0112;

  private static final int MARKER_PREFIX = 0xFF;
  private static final int MARKER_SOI = 0xD8;
  private static final int MARKER_EOI = 0xD9;
  private static final int MARKER_SOS = 0xDA;
  private static final int MARKER_APP1 = 0xE1;
  private static final int MARKER_TEM = 0x01;
  private static final int MARKER_RST0 = 0xD0;
  private static final int MARKER_RST7 = 0xD7;

  private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

  private static final int TYPE_BYTE = 1;
  private static final int TYPE_SHORT = 3;
  private static final int TYPE_LONG = 4;
  private static final int TYPE_SBYTE = 6;
  private static final int TYPE_UNDEFINED = 7;
  private static final int TYPE_SSHORT = 8;
  private static final int TYPE_SLONG = 9;

  /** IFD0 tag number to its first value, for the integer types only. */
  private final Map<Integer, Integer> mTags = new HashMap<Integer, Integer>();

  /**
   * Replaces the tags read so far with those of the stream. The stream is read up to the end of
   * its EXIF segment (or to the image data when there is none) and is not closed. A JPEG without
   * EXIF leaves no tags.
   *
   * @throws IOException if the stream cannot be read, does not start as a JPEG or holds a
   *                     truncated or malformed EXIF block
   */
  public void readExif(@NotNull InputStream inputStream) throws IOException {
    mTags.clear();
    DataInputStream in = new DataInputStream(inputStream);
    if (in.readUnsignedByte() != MARKER_PREFIX || in.readUnsignedByte() != MARKER_SOI) {
      throw new IOException("Not a JPEG stream");
    }
    while (true) {
      int marker = in.readUnsignedByte();
      if (marker != MARKER_PREFIX) {
        throw new IOException("Invalid JPEG marker: " + marker);
      }
      // Any number of 0xFF fill bytes may precede the marker code.
      do {
        marker = in.readUnsignedByte();
      } while (marker == MARKER_PREFIX);

      if (marker == MARKER_EOI || marker == MARKER_SOS) {
        // The image data follows; EXIF always comes before it.
        return;
      }
      if (marker == MARKER_TEM || (marker >= MARKER_RST0 && marker <= MARKER_RST7)) {
        // These markers carry no length.
        continue;
      }
      int length = in.readUnsignedShort() - 2;
      if (length < 0) {
        throw new IOException("Invalid JPEG segment length");
      }
      if (marker == MARKER_APP1 && length >= EXIF_HEADER.length) {
        byte[] segment = new byte[length];
        in.readFully(segment);
        if (startsWithExifHeader(segment)) {
          parseTiff(segment, EXIF_HEADER.length);
          return;
        }
        // Another APP1 use, e.g. XMP: keep looking.
      } else {
        skipFully(in, length);
      }
    }
  }

  /**
   * Returns the value of an IFD0 tag, e.g. {@link #TAG_ORIENTATION}, or null when the last
   * {@link #readExif} did not find it or found it with a non-integer type. For a tag with several
   * values the first one is returned.
   */
  @Nullable
  public Integer getTagIntValue(int tag) {
    return mTags.get(tag);
  }

  private static boolean startsWithExifHeader(byte[] segment) {
    for (int i = 0; i < EXIF_HEADER.length; i++) {
      if (segment[i] != EXIF_HEADER[i]) {
        return false;
      }
    }
    return true;
  }

  private static void skipFully(DataInputStream in, int count) throws IOException {
    while (count > 0) {
      int skipped = in.skipBytes(count);
      if (skipped <= 0) {
        // skipBytes may stop early without being at the end; read one byte to find out.
        in.readUnsignedByte();
        skipped = 1;
      }
      count -= skipped;
    }
  }

  /**
   * Parses the TIFF structure at tiffStart of data: byte order mark ("II" little endian or "MM" big
   * endian), the magic number 42, the offset of IFD0 and then its 12-byte entries (tag, type,
   * count, value or offset). Offsets are relative to tiffStart.
   */
  private void parseTiff(byte[] data, int tiffStart) throws IOException {
    TiffReader reader = new TiffReader(data, tiffStart);
    int order = reader.readUnsignedShort(0);
    if (order == 0x4949) {
      reader.littleEndian = true;
    } else if (order != 0x4D4D) {
      throw new IOException("Invalid TIFF byte order");
    }
    if (reader.readUnsignedShort(2) != 42) {
      throw new IOException("Invalid TIFF header");
    }
    int ifdOffset = reader.readInt(4);
    int entryCount = reader.readUnsignedShort(ifdOffset);
    for (int i = 0; i < entryCount; i++) {
      int entry = ifdOffset + 2 + i * 12;
      int tag = reader.readUnsignedShort(entry);
      int type = reader.readUnsignedShort(entry + 2);
      int count = reader.readInt(entry + 4);
      int size = getTypeSize(type);
      if (size == 0 || count < 1) {
        continue;
      }
      // Values that fit into 4 bytes are stored in the entry itself, others at an offset.
      int valueOffset = (size * (long) count <= 4) ? entry + 8 : reader.readInt(entry + 8);
      mTags.put(tag, readValue(reader, type, valueOffset));
    }
  }

  /** Size in bytes of one value of an integer type, 0 for the types that are not kept. */
  private static int getTypeSize(int type) {
    switch (type) {
      case TYPE_BYTE:
      case TYPE_SBYTE:
      case TYPE_UNDEFINED:
        return 1;
      case TYPE_SHORT:
      case TYPE_SSHORT:
        return 2;
      case TYPE_LONG:
      case TYPE_SLONG:
        return 4;
      default:
        return 0;
    }
  }

  private static int readValue(TiffReader reader, int type, int offset) throws IOException {
    switch (type) {
      case TYPE_BYTE:
      case TYPE_UNDEFINED:
        return reader.readUnsignedByte(offset);
      case TYPE_SBYTE:
        return (byte) reader.readUnsignedByte(offset);
      case TYPE_SHORT:
        return reader.readUnsignedShort(offset);
      case TYPE_SSHORT:
        return (short) reader.readUnsignedShort(offset);
      default:
        return reader.readInt(offset);
    }
  }

  /** Bounds-checked reads from the TIFF part of an EXIF segment in either byte order. */
  private static final class TiffReader {
    private final byte[] mData;
    private final int mStart;
    boolean littleEndian;

    TiffReader(byte[] data, int start) {
      mData = data;
      mStart = start;
    }

    int readUnsignedByte(int offset) throws IOException {
      return mData[position(offset, 1)] & 0xFF;
    }

    int readUnsignedShort(int offset) throws IOException {
      int p = position(offset, 2);
      int b0 = mData[p] & 0xFF;
      int b1 = mData[p + 1] & 0xFF;
      return littleEndian ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    int readInt(int offset) throws IOException {
      int p = position(offset, 4);
      int result = 0;
      for (int i = 0; i < 4; i++) {
        int b = mData[littleEndian ? p + 3 - i : p + i] & 0xFF;
        result = (result << 8) | b;
      }
      return result;
    }

    private int position(int offset, int size) throws IOException {
      if (offset < 0 || (long) mStart + offset + size > mData.length) {
        throw new EOFException("EXIF data is truncated");
      }
      return mStart + offset;
    }
  }
}
