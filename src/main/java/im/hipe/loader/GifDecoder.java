package im.hipe.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Pure Java GIF (87a and 89a) decoder that plays the animation like android.graphics.Movie: read
 * once, then setTime picks the frame and draw paints it.
 * <p>
 * Frames are kept as their LZW-decoded colour indices, not as bitmaps. One ARGB bitmap of the
 * logical screen holds the composed current frame; moving to a frame applies each frame's disposal
 * in turn, and going back starts again from the first frame.
 */
public class GifDecoder {

    private static final String TAG = "hipe.GifDecoder";

    /** read: the whole file was decoded. */
    public static final int STATUS_OK = 0;
    /** read: the data is not a GIF, or it is broken or truncated; frames read before the fault are kept. */
    public static final int STATUS_FORMAT_ERROR = 1;
    /** read: there was no stream to read. */
    public static final int STATUS_OPEN_ERROR = 2;

    private static final int MAX_CODES = 4096;

    /**
     * Delays of 0 and 10 ms are played at 100 ms, as browsers do: files that give them count on it.
     */
    private static final int MIN_DELAY_MS = 20;
    private static final int DEFAULT_DELAY_MS = 100;

    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;

    private static final Paint sPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private InputStream mIn;
    private final byte[] mBlock = new byte[256];

    private int mStatus = STATUS_OK;
    private Exception mReadErrorException;
    private Throwable mReadBlockErrorException;
    private String mErrorDescription;

    /** Logical screen size. */
    private int mWidth;
    private int mHeight;
    private int[] mGlobalColorTable;

    // Graphic control extension, applies to the next image only.
    private int mDispose;
    private int mTransIndex = -1;
    private int mDelay;

    private final List<Frame> mFrames = new ArrayList<>();
    private int mDuration;
    private int mMemorySize;

    /** The composed screen, ARGB. */
    private int[] mPixels;
    /** The screen before the last frame with "restore to previous" disposal was drawn. */
    private int[] mSavedPixels;
    private Bitmap mBitmap;
    private int mCurrentFrame = -1;

    private static final class Frame {
        int x;
        int y;
        int width;
        int height;
        boolean interlaced;
        /** Colour indices in the order they were coded (interlaced rows are not reordered). */
        byte[] indices;
        /** How many of the indices the data held; fewer than width * height if it was cut short. */
        int pixelCount;
        int[] colorTable;
        /** -1 when the frame has no transparent colour. */
        int transIndex;
        int dispose;
        int delay;
    }

    /**
     * Reads the whole GIF and shows its first frame. The stream is not closed. Failures are not
     * thrown: they are kept for getReadErrorException, getReadBlockErrorException and
     * getErrorDescription.
     *
     * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
     */
    public int read(@Nullable InputStream is) {
        if (is == null) {
            mStatus = STATUS_OPEN_ERROR;
            mErrorDescription = "no input stream";
            return mStatus;
        }
        mIn = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
        try {
            readHeader();
            if (mStatus == STATUS_OK) {
                readContents();
            }
        } catch (IOException e) {
            mReadErrorException = e;
            setError("read failed after " + mFrames.size() + " frames: " + e);
        }
        mIn = null;

        if (mFrames.isEmpty()) {
            setError("no image in the data");
        } else {
            preparePlayback();
        }
        return mStatus;
    }

    /**
     * The current frame (the first one after read), or null when nothing was decoded or the decoder
     * was recycled.
     */
    @Nullable
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Bytes held: the coded frames, their colour tables, the composed screen and its bitmap.
     */
    public int getMemorySize() {
        return mMemorySize;
    }

    /**
     * Length of one loop in ms, the sum of the frame delays.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Shows the frame that is on screen {@code ms} after the loop started. Times past the end show
     * the last frame.
     */
    public void setTime(int ms) {
        if (mBitmap == null) {
            return;
        }
        int index = 0;
        int end = 0;
        for (; index < mFrames.size() - 1; index++) {
            end += mFrames.get(index).delay;
            if (ms < end) {
                break;
            }
        }
        showFrame(index);
    }

    /**
     * Draws the current frame with its top left corner at 0,0.
     */
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, sPaint);
        }
    }

    /**
     * Frees the bitmap and the frames. getBitmap returns null afterwards and draw does nothing.
     */
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mFrames.clear();
        mPixels = null;
        mSavedPixels = null;
        mCurrentFrame = -1;
    }

    /**
     * The exception that stopped reading outside an image data block (a cut header or descriptor,
     * or a stream error), or null.
     */
    @Nullable
    public Exception getReadErrorException() {
        return mReadErrorException;
    }

    /**
     * The exception met while reading a data sub-block (image data or extension), or null.
     */
    @Nullable
    public Throwable getReadBlockErrorException() {
        return mReadBlockErrorException;
    }

    /**
     * What went wrong first, or null when reading went well.
     */
    @Nullable
    public String getErrorDescription() {
        return mErrorDescription;
    }

    @Override
    public String toString() {
        return "GifDecoder{status=" + mStatus + ", size=" + mWidth + "x" + mHeight
                + ", frames=" + mFrames.size() + ", duration=" + mDuration + "ms"
                + (mBitmap == null ? ", no bitmap" : "") + "}";
    }

    //<editor-fold desc="Reading">

    private void readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        if (!id.toString().startsWith("GIF")) {
            setError("not a GIF: header '" + id + "'");
            return;
        }
        // Logical screen descriptor.
        mWidth = readShort();
        mHeight = readShort();
        final int packed = readByte();
        readByte(); // background colour index: disposal clears to transparent, as browsers do
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            mGlobalColorTable = readColorTable(2 << (packed & 7));
        }
    }

    private void readContents() throws IOException {
        while (mStatus == STATUS_OK) {
            final int code = mIn.read();
            switch (code) {
                case -1:
                    // No trailer: take what was read as the whole file.
                    return;
                case 0x2C:
                    readImage();
                    break;
                case 0x21:
                    if (readByte() == 0xF9) {
                        readGraphicControlExtension();
                    } else {
                        // Application (loop count), comment and plain text extensions do not change
                        // what is shown: the animation always loops.
                        skipBlocks();
                    }
                    break;
                case 0x3B:
                    return;
                case 0x00:
                    // Padding some encoders leave between blocks.
                    break;
                default:
                    setError("unknown block 0x" + Integer.toHexString(code) + " after "
                            + mFrames.size() + " frames");
                    return;
            }
        }
    }

    private void readGraphicControlExtension() throws IOException {
        if (readBlock() < 4) {
            setError("short graphic control extension");
            return;
        }
        final int packed = mBlock[0] & 0xff;
        mDispose = (packed & 0x1c) >> 2;
        final int delay = ((mBlock[1] & 0xff) | ((mBlock[2] & 0xff) << 8)) * 10;
        mDelay = delay < MIN_DELAY_MS ? DEFAULT_DELAY_MS : delay;
        mTransIndex = (packed & 1) != 0 ? mBlock[3] & 0xff : -1;
        skipBlocks();
    }

    private void readImage() throws IOException {
        Frame frame = new Frame();
        frame.x = readShort();
        frame.y = readShort();
        frame.width = readShort();
        frame.height = readShort();
        final int packed = readByte();
        frame.interlaced = (packed & 0x40) != 0;
        frame.colorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalColorTable;
        if (frame.colorTable == null) {
            setError("image " + mFrames.size() + " has no colour table");
            return;
        }
        frame.transIndex = mTransIndex;
        frame.dispose = mDispose;
        frame.delay = mDelay == 0 ? DEFAULT_DELAY_MS : mDelay;

        final int minCodeSize = readByte();
        final byte[] data = readImageData();
        frame.indices = new byte[frame.width * frame.height];
        if (minCodeSize < 1 || minCodeSize > 11) {
            setError("bad LZW code size " + minCodeSize + " in image " + mFrames.size());
            return;
        }
        frame.pixelCount = decodeLzw(minCodeSize, data, frame.indices);

        mFrames.add(frame);
        mDuration += frame.delay;

        mDispose = 0;
        mTransIndex = -1;
        mDelay = 0;
    }

    /**
     * The data sub-blocks of an image joined together. A cut block ends the data (and the file).
     */
    private byte[] readImageData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while ((n = readBlock()) > 0) {
            out.write(mBlock, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Decodes GIF LZW codes (least significant bit first, code size growing up to 12 bits) into
     * {@code out}.
     *
     * @return how many indices were written: out.length unless the data ran out or broke first
     */
    private static int decodeLzw(int minCodeSize, byte[] data, byte[] out) {
        final int clear = 1 << minCodeSize;
        final int endOfInformation = clear + 1;
        final short[] prefix = new short[MAX_CODES];
        final byte[] suffix = new byte[MAX_CODES];
        final byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }

        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;

        int datum = 0;
        int bits = 0;
        int pos = 0;
        int n = 0;
        while (n < out.length) {
            while (bits < codeSize) {
                if (pos >= data.length) {
                    return n;
                }
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == endOfInformation) {
                break;
            }
            if (old == -1) {
                if (code > clear) {
                    break;
                }
                out[n++] = suffix[code];
                old = code;
                first = code;
                continue;
            }

            final int in = code;
            int sp = 0;
            if (code >= next) {
                if (code > next) {
                    break;
                }
                // The code being defined right now: the previous string plus its own first index.
                stack[sp++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;

            if (next < MAX_CODES) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next > codeMask && codeSize < 12) {
                    codeSize++;
                    codeMask = (1 << codeSize) - 1;
                }
            }
            old = in;

            while (sp > 0 && n < out.length) {
                out[n++] = stack[--sp];
            }
        }
        return n;
    }

    /**
     * A colour table of {@code count} RGB entries as opaque ARGB. It always has 256 entries, so an
     * index past the table reads black.
     */
    private int[] readColorTable(int count) throws IOException {
        final byte[] rgb = new byte[count * 3];
        int read = 0;
        while (read < rgb.length) {
            final int n = mIn.read(rgb, read, rgb.length - read);
            if (n < 0) {
                throw new EOFException("colour table ends after " + read + " of " + rgb.length + " bytes");
            }
            read += n;
        }
        final int[] table = new int[256];
        Arrays.fill(table, 0xff000000);
        for (int i = 0; i < count; i++) {
            table[i] = 0xff000000 | ((rgb[i * 3] & 0xff) << 16) | ((rgb[i * 3 + 1] & 0xff) << 8)
                    | (rgb[i * 3 + 2] & 0xff);
        }
        return table;
    }

    /**
     * Reads one data sub-block into mBlock.
     *
     * @return its size (0 for the terminator), or -1 when the stream broke inside it
     */
    private int readBlock() {
        try {
            final int size = readByte();
            int read = 0;
            while (read < size) {
                final int n = mIn.read(mBlock, read, size - read);
                if (n < 0) {
                    throw new EOFException("data block ends after " + read + " of " + size + " bytes");
                }
                read += n;
            }
            return size;
        } catch (IOException e) {
            mReadBlockErrorException = e;
            setError("data block cut short after " + mFrames.size() + " frames");
            return -1;
        }
    }

    private void skipBlocks() {
        int n;
        do {
            n = readBlock();
        } while (n > 0);
    }

    private int readByte() throws IOException {
        final int b = mIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /** Little-endian unsigned 16 bits. */
    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }

    /**
     * Marks the read as failed. The first description is kept.
     */
    private void setError(String description) {
        mStatus = STATUS_FORMAT_ERROR;
        if (mErrorDescription == null) {
            mErrorDescription = description;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Playback">

    private void preparePlayback() {
        // A screen of 0 in either direction is taken from the frames, as browsers do.
        if (mWidth <= 0 || mHeight <= 0) {
            for (Frame frame : mFrames) {
                mWidth = Math.max(mWidth, frame.x + frame.width);
                mHeight = Math.max(mHeight, frame.y + frame.height);
            }
            if (mWidth <= 0 || mHeight <= 0) {
                setError("empty image");
                return;
            }
        }
        mPixels = new int[mWidth * mHeight];
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        int size = mPixels.length * 4 * 2;
        boolean restoresPrevious = false;
        for (Frame frame : mFrames) {
            size += frame.indices.length;
            if (frame.colorTable != mGlobalColorTable) {
                size += frame.colorTable.length * 4;
            }
            restoresPrevious |= frame.dispose == DISPOSE_PREVIOUS;
        }
        if (mGlobalColorTable != null) {
            size += mGlobalColorTable.length * 4;
        }
        if (restoresPrevious) {
            size += mPixels.length * 4;
        }
        mMemorySize = size;

        showFrame(0);
    }

    private void showFrame(int index) {
        if (index == mCurrentFrame) {
            return;
        }
        if (index < mCurrentFrame || mCurrentFrame < 0) {
            Arrays.fill(mPixels, 0);
            mCurrentFrame = -1;
        }
        for (int i = mCurrentFrame + 1; i <= index; i++) {
            if (i > 0) {
                dispose(mFrames.get(i - 1));
            }
            final Frame frame = mFrames.get(i);
            if (frame.dispose == DISPOSE_PREVIOUS) {
                if (mSavedPixels == null) {
                    mSavedPixels = new int[mPixels.length];
                }
                System.arraycopy(mPixels, 0, mSavedPixels, 0, mPixels.length);
            }
            drawFrame(frame);
        }
        mCurrentFrame = index;
        mBitmap.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    /**
     * Undoes a drawn frame as its disposal asks before the next one is drawn: "background" clears
     * its rectangle to transparent, "previous" puts back the screen saved before it.
     */
    private void dispose(Frame frame) {
        if (frame.dispose == DISPOSE_BACKGROUND) {
            final int right = Math.min(mWidth, frame.x + frame.width);
            final int bottom = Math.min(mHeight, frame.y + frame.height);
            for (int y = frame.y; y < bottom; y++) {
                if (frame.x < right) {
                    Arrays.fill(mPixels, y * mWidth + frame.x, y * mWidth + right, 0);
                }
            }
        } else if (frame.dispose == DISPOSE_PREVIOUS && mSavedPixels != null) {
            System.arraycopy(mSavedPixels, 0, mPixels, 0, mPixels.length);
        }
    }

    /**
     * Paints a frame's opaque pixels onto the screen, clipped to it.
     */
    private void drawFrame(Frame frame) {
        final int[] colors = frame.colorTable;
        for (int k = 0; k < frame.height; k++) {
            final int start = k * frame.width;
            if (start >= frame.pixelCount) {
                break;
            }
            final int row = frame.y + (frame.interlaced ? interlacedRow(k, frame.height) : k);
            if (row >= mHeight) {
                continue;
            }
            final int count = Math.min(frame.width, Math.min(frame.pixelCount - start, mWidth - frame.x));
            final int dst = row * mWidth + frame.x;
            for (int c = 0; c < count; c++) {
                final int index = frame.indices[start + c] & 0xff;
                if (index != frame.transIndex) {
                    mPixels[dst + c] = colors[index];
                }
            }
        }
    }

    /**
     * The image row of the k-th coded row of an interlaced image: every 8th row from 0, every 8th
     * from 4, every 4th from 2, then every 2nd from 1.
     */
    private static int interlacedRow(int k, int height) {
        final int pass1 = (height + 7) / 8;
        if (k < pass1) {
            return k * 8;
        }
        k -= pass1;
        final int pass2 = (height + 3) / 8;
        if (k < pass2) {
            return 4 + k * 8;
        }
        k -= pass2;
        final int pass3 = (height + 1) / 4;
        if (k < pass3) {
            return 2 + k * 4;
        }
        k -= pass3;
        return 1 + k * 2;
    }

    //</editor-fold>
}
