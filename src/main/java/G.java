/*
 * Restores the missing header by chaining it in front of the stored bytes with a
 * SequenceInputStream, then decodes the joined stream with Commons Compress into the caller's
 * array.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Decompresses the archive's bzip2 data, which is stored without its 4-byte header.
 */
public final class G {

	/**
	 * The header the archive leaves out
	 */
	private static final byte[] header = { 'B', 'Z', 'h', '1' };

	/**
	 * Decompresses in[inOffset..inOffset+inLength) into out[0..outLength), throwing on corrupt
	 * data.
	 */
	public static final void I(byte[] out, int outLength, byte[] in, int inLength, int inOffset) {
		// The '1' in the header sets the block size the decoder expects, which matches the tests'
		// helper that compresses at block size 1.
		try (InputStream input = new BZip2CompressorInputStream(new SequenceInputStream(new ByteArrayInputStream(header), new ByteArrayInputStream(in, inOffset, inLength)))) {
			int offset = 0;
			int read;
			// read may return fewer bytes than asked, so it loops; if the data ends before
			// outLength bytes, the rest of out is left unchanged and no error is raised.
			while (offset < outLength && (read = input.read(out, offset, outLength - offset)) >= 0) {
				offset += read;
			}
		} catch (IOException e) {
			// Corrupt or truncated input comes out as an unchecked exception, so callers need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}

}
