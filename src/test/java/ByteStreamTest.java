/*
 * Checks ByteStream's encodings. Each put is read back by its matching read, and fixed bytes pin
 * the smart, string and bit readers. encryptAndFinish is compared with BigInteger, and
 * putEncryptedByte with a second AI built from the same key.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ByteStreamTest {

	@Test
	void putsAreReadBack() {
		ByteStream out = new ByteStream(new byte[64]);
		out.putByte(200);
		out.putShortMixed(0x1234);
		out.putShortMixed2(0x5678);
		out.putMedium(0xABCDEF);
		out.putIntLow(0x89ABCDEFL);
		out.putLong(0x0123456789ABCDEFL);
		out.putShortFromLong(0xFEDC);
		out.putString("line");
		out.putNegatedByte(7);
		out.put128MinusByte(9);
		out.putShort(0x4321);
		// Reading a second stream over the same array walks the bytes in write order, and the
		// final pos check shows each read used exactly what its put wrote.
		ByteStream in = new ByteStream(out.buf);
		assertEquals(200, in.readUnsignedByte());
		assertEquals(0x1234, in.readShortMixed());
		assertEquals(0x5678, in.readShortMixed2());
		assertEquals(0xABCDEF, in.readMedium());
		assertEquals(0x89ABCDEF, in.readInt());
		assertEquals(0x0123456789ABCDEFL, in.readLong());
		assertEquals(0xFEDC, in.readUnsignedShort());
		assertEquals("line", in.readLineString());
		assertEquals(7, in.readNegatedByte());
		assertEquals(9, in.read128MinusByte());
		assertEquals(0x4321, in.readShortLE());
		assertEquals(out.pos, in.pos);
	}

	@Test
	void readsSmartsStringsAndBits() {
		ByteStream in = new ByteStream(new byte[] { 5, (byte) 0x81, 0, 0x3F, (byte) 0xBF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, 5, 'a', 'b', 0, 0b101, (byte) 0b11100000 });
		assertEquals(5, in.readSmartUnsigned());
		assertEquals(256, in.readSmartUnsigned());
		assertEquals(-1, in.readSmartSigned());
		assertEquals(-1, in.readSmartSigned());
		assertEquals(32772, in.readBigSmart());
		assertEquals("ab", in.readString());
		// Bits run from the 0b101 byte, high bit first: the first 5 bits of 00000101 give 0, and
		// the next 6 take 101 and then 111, giving 0b101111. setByteLength then rounds up to 14.
		in.setBitLength();
		assertEquals(0, in.readBits(5));
		assertEquals(0b101111, in.readBits(6));
		in.setByteLength();
		assertEquals(14, in.pos);
	}

	@Test
	void putsReversedBytesAndBackFillsLength() {
		ByteStream out = new ByteStream(new byte[16]);
		out.putByte(0);
		out.putBytesReversed(3, new byte[] { 1, 2, 3, 4 }, 1);
		out.setByteBack(3);
		// Expected: source bytes 1 to 3 reversed, each plus 128 (4 becomes 132), and
		// setByteBack(3) filling the leading placeholder with the count of bytes after it.
		assertArrayEquals(new byte[] { 3, (byte) 132, (byte) 131, (byte) 130 }, Arrays.copyOf(out.buf, out.pos));
	}

	@Test
	void encryptAndFinishSealsTheBlock() throws Exception {
		ByteStream out = new ByteStream(new byte[200]);
		out.putByte(10);
		out.putLong(123456789L);
		byte[] block = Arrays.copyOf(out.buf, out.pos);
		Field field = ByteStream.class.getDeclaredField("modulus");
		field.setAccessible(true);
		byte[] sealed = new BigInteger(block).modPow(BigInteger.valueOf(65537), (BigInteger) field.get(null)).toByteArray();
		out.encryptAndFinish();
		assertEquals(sealed.length + 1, out.pos);
		// One byte ahead of the ciphertext holds its length.
		assertEquals((byte) sealed.length, out.buf[0]);
		assertArrayEquals(sealed, Arrays.copyOfRange(out.buf, 1, out.pos));
	}

	@Test
	void encryptedBytesUndoWithTheSameKey() {
		int[] key = { 1, 2, 3, 4 };
		ByteStream out = new ByteStream(new byte[8]);
		out.cipher = new AI(key);
		byte[] plain = { 10, 20, 30, 40, 50, 60, 70, 80 };
		for (byte b : plain)
			out.putEncryptedByte(b);
		assertFalse(Arrays.equals(plain, out.buf));
		AI again = new AI(key);
		for (int i = 0; i < plain.length; i++)
			assertEquals(plain[i], (byte) (out.buf[i] - again.I()));
	}

}
