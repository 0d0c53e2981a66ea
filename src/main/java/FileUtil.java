import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtil {


	/**
	 * Returns the whole file, or null after printing the stack trace on any failure. A mapped
	 * buffer normally has no backing array, so its bytes are copied.
	 */
	public static final byte[] readFile(String path) {
		try {
			RandomAccessFile aRandomAccessFile = new RandomAccessFile(path, "r");
			try {
				ByteBuffer aMappedByteBuffer = aRandomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, aRandomAccessFile.length());
				if (aMappedByteBuffer.hasArray()) {
					return aMappedByteBuffer.array();
				}

				byte[] bufferArray = new byte[aMappedByteBuffer.remaining()];
				aMappedByteBuffer.get(bufferArray);
				return bufferArray;
			} finally {
				aRandomAccessFile.close();
			}
		} catch (Exception anException) {
			anException.printStackTrace();
			return null;
		}
	}

}
