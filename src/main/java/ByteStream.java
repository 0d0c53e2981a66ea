/*
 * Reads and writes values at a moving byte index pos over buf, with a separate bit index bitPos
 * for bit-level reads. Plain values are big-endian. Little-endian and "mixed" variants shift bytes
 * by 128, negate them or reorder them, and readers such as readShortMixed undo their matching
 * writers. Variable-length smart values take one byte when the top bit of the first byte is clear
 * and two bytes otherwise. encryptAndFinish replaces the bytes written so far with a
 * length-prefixed RSA block, and get hands out buffers from the shared pool or allocates new
 * 10000-byte ones.
 */
import java.math.BigInteger;

public final class ByteStream extends XI {

	/**
	 * RSA modulus and public exponent used by encryptAndFinish
	 */
	private static final BigInteger modulus = new BigInteger("102625172058349232714938806671013540771502289421792688361008733911260229649065881819884038489500325937944420177595846901643761106515605459961186428295220529078350129919951019266703791344342878977491483297658096502733522139599773727958457498596518235037290834451916693585015349660208943273859593571677214070841");
	private static final BigInteger exponent = new BigInteger("65537");

	/**
	 * Array of bytes (payload data)
	 */
	public byte buf[];

	/**
	 * Current offset in the byte array
	 */
	public int pos;

	/**
	 * Current bit offset (for bit reading)
	 */
	public int bitPos;

	/**
	 * Map of masks for reading bits
	 */
	public static final int[] bitMasks = {
			0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1
	};

	/**
	 * Performs cryptography operations for this buffer
	 */
	public AI cipher;

	/**
	 * Takes a buffer from pool under its lock when poolSize says one is available, and rewinds it.
	 * If none is obtained, it returns a fresh buffer of 10000 bytes at position 0. poolSize is
	 * kept separately from pool, so it has to change in step with additions and removals.
	 */
	public static final ByteStream get() {
		synchronized (pool) {
			ByteStream buffer = null;
			if (poolSize > 0) {
				poolSize--;
				buffer = (ByteStream) pool.removeFirst();
			}
			if (buffer != null) {
				buffer.pos = 0;
				return buffer;
			}
		}
		ByteStream buffer = new ByteStream();
		buffer.pos = 0;
		buffer.buf = new byte[10000];
		return buffer;
	}

	public static int poolSize;

	/**
	 * Pool of reusable buffers
	 */
	public static final NodeList pool = new NodeList();

	public ByteStream() {

	}

	public ByteStream(byte buffer[]) {
		buf = buffer;
		pos = 0;
	}

	public final void putEncryptedByte(int v) {
		buf[pos++] = (byte) (v + cipher.I());
	}

	/**
	 * Copies bytes 0..pos-1 (readBytes moves pos back up to size) and treats them as a signed
	 * big-endian number. It raises that number to exponent mod modulus, then rewrites the buffer
	 * from 0 as one length byte followed by the result, leaving pos just past the result.
	 */
	public final void encryptAndFinish() {
		final int size = pos;
		pos = 0;
		final byte[] block = new byte[size];
		readBytes(size, 0, block);
		final byte[] encrypted = new BigInteger(block).modPow(exponent, modulus).toByteArray();
		pos = 0;
		putByte(encrypted.length);
		putBytes(encrypted, encrypted.length, 0);
	}

	/**
	 * Rounds the bit index up to whole bytes once bit access is done; for example, bitPos 13 gives
	 * pos 2.
	 */
	public final void setByteLength() {
		pos = (bitPos + 7) / 8;
	}

	/**
	 * Starts bit access at the current byte, so pos 3 gives bitPos 24; call it before readBits.
	 */
	public final void setBitLength() {
		bitPos = pos * 8;
	}

	/**
	 * Little-endian: v = 0x1234 writes 0x34 and then 0x12.
	 */
	public final void putShort(int v) {
		buf[pos++] = (byte) v;
		buf[pos++] = (byte) (v >> 8);
	}

	public final void putInt(int v) {
		buf[pos++] = (byte) v;
		buf[pos++] = (byte) (v >> 8);
		buf[pos++] = (byte) (v >> 16);
		buf[pos++] = (byte) (v >> 24);
	}

	/**
	 * One byte when its top bit is clear, giving byte - 64 in -64..63; otherwise two big-endian
	 * bytes minus 49152, giving -16384..16383.
	 */
	public final int readSmartSigned() {
		final int peek = buf[pos] & 0xff;
		return peek < 128 ? readUnsignedByte() - 64 : readUnsignedShort() - 49152;
	}

	/**
	 * One byte gives 0..127, and two bytes minus 32768 give 0..32767; for example, 0x80 0x05 reads
	 * as 5.
	 */
	public final int readSmartUnsigned() {
		final int peek = buf[pos] & 0xff;
		return peek < 128 ? readUnsignedByte() : readUnsignedShort() - 32768;
	}

	public final void putNegatedByte(int v) {
		buf[pos++] = (byte) (-v);
	}

	public final void put128MinusByte(int v) {
		buf[pos++] = (byte) (128 - v);
	}

	public final int readByteMinus128() {
		return (buf[pos++] - 128) & 0xff;
	}

	public final int readNegatedByte() {
		return (-buf[pos++]) & 0xff;
	}

	/**
	 * Undoes put128MinusByte within 0..255: put128MinusByte(10) stores 118, and this returns (128
	 * - 118) & 0xff = 10.
	 */
	public final int read128MinusByte() {
		return (128 - buf[pos++]) & 0xff;
	}

	public final byte readNegatedSignedByte() {
		return (byte) (-buf[pos++]);
	}

	public final byte read128MinusSignedByte() {
		return (byte) (128 - buf[pos++]);
	}

	public final void putShortPlain(int v) {
		buf[pos++] = (byte) v;
		buf[pos++] = (byte) (v >> 8);
	}

	/**
	 * Writes the high byte first, then the low byte plus 128, so v = 0x1234 writes 0x12, 0xB4,
	 * which readShortMixed turns back into 0x1234.
	 */
	public final void putShortMixed(int v) {
		buf[pos++] = (byte) (v >> 8);
		buf[pos++] = (byte) (v + 128);
	}

	/**
	 * Uses the reverse order of putShortMixed, low byte plus 128 first, and is read back by
	 * readShortMixed2.
	 */
	public final void putShortMixed2(int v) {
		buf[pos++] = (byte) (v + 128);
		buf[pos++] = (byte) (v >> 8);
	}

	public final int readShortLE() {
		pos += 2;
		return ((buf[pos - 1] & 0xff) << 8) + (buf[pos - 2] & 0xff);
	}

	public final int readShortMixed() {
		pos += 2;
		return ((buf[pos - 2] & 0xff) << 8) + (buf[pos - 1] - 128 & 0xff);
	}

	public final int readShortMixed2() {
		pos += 2;
		return ((buf[pos - 1] & 0xff) << 8) + (buf[pos - 2] - 128 & 0xff);
	}

	/**
	 * Values above 32767 wrap to negative, so the bytes 0xFF 0xFF give -1.
	 */
	public final int readSignedShortLE() {
		pos += 2;
		int i = ((buf[pos - 1] & 0xff) << 8) + (buf[pos - 2] & 0xff);
		if (i > 32767)
			i -= 65536;
		return i;
	}

	public final int readSignedShortMixed() {
		pos += 2;
		int i = ((buf[pos - 1] & 0xff) << 8) + (buf[pos - 2] - 128 & 0xff);
		if (i > 32767)
			i -= 65536;
		return i;
	}

	/**
	 * For bytes b0 b1 b2 b3 the result is b2 b3 b0 b1, from most to least significant;
	 * readIntMixed2 instead gives b1 b0 b3 b2.
	 */
	public final int readIntMixed() {
		pos += 4;
		return ((buf[pos - 2] & 0xff) << 24) + ((buf[pos - 1] & 0xff) << 16) + ((buf[pos - 4] & 0xff) << 8) + (buf[pos - 3] & 0xff);
	}

	public final int readIntMixed2() {
		pos += 4;
		return ((buf[pos - 3] & 0xff) << 24) + ((buf[pos - 4] & 0xff) << 16) + ((buf[pos - 1] & 0xff) << 8) + (buf[pos - 2] & 0xff);
	}

	/**
	 * Writes src[offset..offset+length-1] from last to first, adding 128 to each byte.
	 */
	public final void putBytesReversed(int length, byte src[], int offset) {
		for (int i = length + offset - 1; i >= offset; i--)
			buf[pos++] = (byte) (src[i] + 128);
	}

	public final void getBytesReversed(int length, int offset, byte dst[]) {
		for (int i = offset + length - 1; i >= offset; i--)
			dst[i] = buf[pos++];
	}

	public final int readMedium() {
		pos += 3;
		return ((buf[pos - 3] & 0xff) << 16) + ((buf[pos - 2] & 0xff) << 8) + (buf[pos - 1] & 0xff);
	}

	/**
	 * Reads count bits, most significant first, starting at bitPos; bitMasks[n] keeps the n low
	 * bits, for example bitMasks[5] = 31. With bitPos 3 and count 7, the loop takes the 5 low bits
	 * of byte 0 shifted left by 2, then the top 2 bits of byte 1, and bitPos ends at 10.
	 */
	public final int readBits(int count) {
		int mark = bitPos >> 3;
		int remaining = 8 - (bitPos & 7);
		int value = 0;
		bitPos += count;
		for (; count > remaining; remaining = 8) {
			value += (buf[mark++] & bitMasks[remaining]) << count - remaining;
			count -= remaining;
		}
		if (count == remaining)
			value += buf[mark] & bitMasks[remaining];
		else
			value += buf[mark] >> remaining - count & bitMasks[count];
		return value;
	}

	/**
	 * Returns the bytes up to a newline (10) and leaves pos past it; if there is no newline, the
	 * scan runs off buf and throws.
	 */
	public final byte[] readLine() {
		final int initPos = pos;
		while (buf[pos++] != 10) ;
		final byte[] copy = new byte[pos - initPos - 1];
		System.arraycopy(buf, initPos, copy, 0, pos - 1 - initPos);
		return copy;
	}

	public final void readBytes(int length, int offset, byte dst[]) {
		for (int i = offset; i < offset + length; i++)
			dst[i] = buf[pos++];
	}

	public final int readInt() {
		pos += 4;
		return ((buf[pos - 4] & 0xff) << 24) + ((buf[pos - 3] & 0xff) << 16) + ((buf[pos - 2] & 0xff) << 8) + (buf[pos - 1] & 0xff);
	}

	/**
	 * Reads a zero-terminated string decoded with the platform default charset; the terminator is
	 * consumed but not returned.
	 */
	public final String readString() {
		int initPos = pos;
		while (buf[pos++] != 0) ;
		return new String(buf, initPos, pos - initPos - 1);
	}

	/**
	 * The masks stop the low int's sign bit from spilling into the high half.
	 */
	public final long readLong() {
		long high = readInt() & 0xffffffffL;
		long low = readInt() & 0xffffffffL;
		return low + (high << 32);
	}

	public final byte readByte() {
		return buf[pos++];
	}

	public final int readShortBE() {
		pos += 2;
		int i = ((buf[pos - 2] & 0xff) << 8) + (buf[pos - 1] & 0xff);
		if (i > 32767)
			i -= 65536;
		return i;
	}

	public final String readLineString() {
		final int initPos = pos;
		while (buf[pos++] != 10)
			;
		return new String(buf, initPos, pos - initPos - 1);
	}

	public final int readUnsignedByte() {
		return buf[pos++] & 0xff;
	}

	public final int readUnsignedShort() {
		pos += 2;
		return ((buf[pos - 2] & 0xff) << 8) + (buf[pos - 1] & 0xff);
	}

	/**
	 * Each smart equal to 32767 adds 32767 and means another smart follows; for example, smarts
	 * 32767 and then 5 give 32772.
	 */
	public final int readBigSmart() {
		int value = 0;
		int smart;
		for (smart = readSmartUnsigned(); smart == 32767; smart = readSmartUnsigned())
			value += 32767;
		return value + smart;
	}

	public final void putBytes(byte src[], int length, int offset) {
		for (int i = offset; i < offset + length; i++)
			buf[pos++] = src[i];
	}

	/**
	 * Writes v at pos - v - 1, so a placeholder byte followed by v more bytes can be filled with
	 * that count: after putByte(0) and 5 more bytes, setByteBack(5) lands on the placeholder.
	 */
	public final void setByteBack(int v) {
		buf[pos - v - 1] = (byte) v;
	}

	public final void putIntLow(long v) {
		buf[pos++] = (byte) (v >> 24);
		buf[pos++] = (byte) (v >> 16);
		buf[pos++] = (byte) (v >> 8);
		buf[pos++] = (byte) v;
	}

	public final void putMedium(int v) {
		buf[pos++] = (byte) (v >> 16);
		buf[pos++] = (byte) (v >> 8);
		buf[pos++] = (byte) v;
	}

	/**
	 * If writing runs past the end of buf, the error text goes to I.I_2.Z and a new
	 * RuntimeException without the cause is thrown.
	 */
	public final void putLong(long v) {
		try {
			buf[pos++] = (byte) (v >> 56);
			buf[pos++] = (byte) (v >> 48);
			buf[pos++] = (byte) (v >> 40);
			buf[pos++] = (byte) (v >> 32);
			buf[pos++] = (byte) (v >> 24);
			buf[pos++] = (byte) (v >> 16);
			buf[pos++] = (byte) (v >> 8);
			buf[pos++] = (byte) v;
		} catch (RuntimeException e) {
			I.I_2.Z("14395, 5, " + v + ", " + e.toString());
			throw new RuntimeException();
		}
	}

	/**
	 * Ends with a newline (10), which is where readLineString stops.
	 */
	public final void putString(String str) {
		System.arraycopy(str.getBytes(), 0, buf, pos, str.length());
		pos += str.length();
		buf[pos++] = 10;
	}

	public final void putShortFromLong(long v) {
		buf[pos++] = (byte) (v >> 8);
		buf[pos++] = (byte) v;
	}

	public final void putByte(int v) {
		buf[pos++] = (byte) v;
	}

}
