/*
 * Reads a whole file by mapping it read-only, returning the mapping's backing array if it has one
 * and otherwise a copy of its bytes. Any failure prints the stack trace and returns null.
 */
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtil {


	public static final byte[] readFile(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				ByteBuffer mapped = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
				if (mapped.hasArray()) {
					return mapped.array();
				}

				byte[] bytes = new byte[mapped.remaining()];
				mapped.get(bytes);
				return bytes;
			} finally {
				file.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
