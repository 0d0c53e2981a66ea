/*
 * Loads an archive image into memory and serves its entries by name. load reads a six-byte header
 * made of two 3-byte big-endian sizes and decides whether the whole body must be expanded. It then
 * parses a table of ten-byte entries into the parallel arrays hashes, sizes, offsets and
 * dataOffsets. get hashes a name, finds the first matching entry, and copies or expands that
 * entry's bytes from data, choosing the path by the packed flag that load set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Archive {

    public byte[] data;
    public int fileCount;
    public int[] hashes;
    public int[] sizes;
    public int[] offsets;
    public int[] dataOffsets;
    /**
     * True when load replaced data with an expanded copy, so get copies entries as they are; false
     * when entries are stored one by one and get passes each through G.I.
     */
    public boolean packed;
    
    /**
     * Reads file contents.
     * 
     * @param file The file to read.
     * @return The file contents, as an array of bytes.
     * @throws IOException If the file can not be entirely read.
     */
    public static final byte[] readFile(File file) throws IOException {
        byte[] buf = null;
        InputStream in = null;
        int offset, length;
        try {
            in = new FileInputStream(file);
            buf = new byte[(int)file.length()];
            offset = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full or the stream reports end with -1.
            while (offset < buf.length && (length = in.read(buf, offset, buf.length-offset)) >= 0) {
                offset += length;
            }
            // If the file ends early, offset stays short and this becomes an IOException rather
            // than a partly filled array.
            if (offset < buf.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }
        } finally {
            if (in != null) in.close();
        }
        return buf;
    }
    
    public Archive(byte[] data, String name) {
        load(data);
    }

    public final void load(byte[] data) {
            ByteStream stream = new ByteStream(data);
            int expectedLength = stream.readMedium();
            int fileLength = stream.readMedium();
            // A zero second field selects the GZIP path, which inflates the bytes after the header
            // into expectedLength bytes; if data.length - 6 exceeds expectedLength, the arraycopy
            // throws.
            if (fileLength == 0) {
                    byte[] compressed = new byte[expectedLength];
                    byte[] decompressed = new byte[expectedLength];
                    System.arraycopy(data, 6, compressed, 0, data.length - 6);
                    try {
                            DataInputStream input = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(compressed)));
                            input.readFully(decompressed, 0, decompressed.length);
                    } catch (Exception e) {
                    throw new RuntimeException(e);
                    }
                    this.data = decompressed;
                    stream = new ByteStream(this.data);
                    packed = true;
            } else if (fileLength != expectedLength) {
                    byte[] decompressed = new byte[expectedLength];
                    G.I(decompressed, expectedLength, data, fileLength, 6);
                    this.data = decompressed;
                    stream = new ByteStream(this.data);
                    packed = true;
            } else {
                    this.data = data;
                    packed = false;
            }
            this.fileCount = stream.readUnsignedShort();
            this.hashes = new int[this.fileCount];
            this.sizes = new int[this.fileCount];
            this.offsets = new int[this.fileCount];
            this.dataOffsets = new int[this.fileCount];
            // Entry bodies start right after the table: with 2 entries, reading the count leaves
            // pos at 2 (or at 8 for an unexpanded archive), so the first body begins at 22 (or
            // 28).
            int offset = stream.pos + this.fileCount * 10;
            for (int i = 0; i < this.fileCount; i ++) {
                    this.hashes[i] = stream.readInt();
                    this.sizes[i] = stream.readMedium();
                    // The third field is the stored length of each body, and summing it gives each
                    // entry's start; for example, stored lengths 100 and 40 after a start of 22
                    // give starts 22 and 122.
                    this.offsets[i] = stream.readMedium();
                    this.dataOffsets[i] = offset;
                    offset += this.offsets[i];
            }
    }

    public final byte[] get(String key) {
            byte[] contents = null;
            int hash = 0;
            // Names are hashed case-insensitively as hash*61 + char - 32 with int wraparound, so
            // "A" gives 33 and "AB" gives 33*61 + 34 = 2047.
            String upper = key.toUpperCase();
            for (int i = 0; i < upper.length(); i++) {
                    hash = hash * 61 + upper.charAt(i) - 32;
            }
            // Scans linearly and returns the first entry whose hash matches, or null if none does.
            for (int i = 0; i < fileCount; i++) {
                    if (hashes[i] == hash) {
                            if (contents == null) {
                                    contents = new byte[sizes[i]];
                            }
                            if (!this.packed) {
                                    G.I(contents, sizes[i], data, offsets[i], dataOffsets[i]);
                            } else {
                                    System.arraycopy(data, dataOffsets[i], contents, 0, sizes[i]);
                            }
                            return contents;
                    }
            }
            return null;
    }

}
