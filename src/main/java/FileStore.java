/*
 * Stores numbered entries in a data file of 520-byte sectors and finds them through an index file
 * of 6-byte records. Each record holds a 3-byte length and a 3-byte first sector. Each sector
 * holds an 8-byte header (2-byte entry number, 2-byte chunk number, 3-byte next sector, 1-byte
 * store id) and up to 512 payload bytes. read follows the chain and checks each header it reaches,
 * while write first tries to overwrite the existing chain and then falls back to appending a new
 * one. read, write, writeImpl and seekTo synchronize on the store because they share the one
 * buffer.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

final class FileStore {

	/**
	 * Data file
	 */
	private final RandomAccessFile data;

	/**
	 * Index file
	 */
	private final RandomAccessFile index;

	/**
	 * Id of this store, checked against each block header
	 */
	private final int fileId;

	/**
	 * The buffer which contains the cache payload data
	 */
	private final byte[] buffer = new byte[520];

	/**
	 * Constructs a FileStore with given parameters into memory
	 * 
	 * @param data_file the data file
	 * @param index_file the index file
	 * @param fileId the id of this store
	 */
	public FileStore(RandomAccessFile data_file, RandomAccessFile index_file, int fileId) {
		this.fileId = fileId;
		this.data = data_file;
		this.index = index_file;
	}

	/**
	 * Reads the file with the given id
	 * 
	 * @return The file contents, or null if it can not be read
	 */
	public final synchronized byte[] read(int position) {
		try {
			seekTo(index, position * 6);
			int read;
			for (int totalReadPos = 0; totalReadPos < 6; totalReadPos += read) {
				read = index.read(buffer, totalReadPos, 6 - totalReadPos);
				if (read == -1)
					return null;
			}
			int length = ((buffer[0] & 0xff) << 16) + ((buffer[1] & 0xff) << 8) + (buffer[2] & 0xff);
			int pos = ((buffer[3] & 0xff) << 16) + ((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff);
			// Sector 0 marks the end of a chain, so a first sector of 0, or one past the data
			// file's end, means the entry cannot be read.
			if (pos <= 0 || pos > data.length() / 520L)
				return null;
			byte[] data_buff = new byte[length];
			int readByteOffset = 0;
			int chunk = 0;
			// A length of 1200 is read as 512, 512 and 176 bytes from three chained sectors; a
			// length of 0 returns an empty array.
			while (readByteOffset < length) {
				if (pos == 0)
					return null;
				seekTo(data, pos * 520);
				int remaining = length - readByteOffset;
				if (remaining > 512)
					remaining = 512;
				int readBytes;
				for (int offset = 0; offset < remaining + 8; offset += readBytes) {
					readBytes = data.read(buffer, offset, remaining + 8 - offset);
					if (readBytes == -1)
						return null;
				}
				int currentId = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
				int currentChunk = ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);
				int nextPos = ((buffer[4] & 0xff) << 16) + ((buffer[5] & 0xff) << 8) + (buffer[6] & 0xff);
				int currentFileId = buffer[7] & 0xff;
				// The header must name this entry, the expected chunk number and this store's id;
				// otherwise null is returned.
				if (currentId != position || currentChunk != chunk || currentFileId != fileId) {
					return null;
				}
				if (nextPos < 0 || nextPos > data.length() / 520L) {
					return null;
				}
				for (int i = 0; i < remaining; i++) {
					data_buff[readByteOffset++] = buffer[i + 8];
				}
				pos = nextPos;
				chunk++;
			}
			return data_buff;
		} catch (IOException e) {
		}
		// An IOException is reported as null, the same as an unreadable entry.
		return null;
	}

	/**
	 * First tries to reuse the entry's existing sectors. If that fails (no record, a header
	 * mismatch or an I/O error), it writes the whole entry again into sectors appended at the end
	 * of the data file.
	 */
	public final synchronized boolean write(int length, byte[] data, int position) {
		boolean success = writeImpl(true, position, length, data);
		if (!success) {
			success = writeImpl(false, position, length, data);
		}
		return success;
	}

	private synchronized boolean writeImpl(boolean exists, int index_id, int length, byte[] data_buff) {
		try {
			int pos;
			if (exists) {
				seekTo(index, index_id * 6);
				int read;
				for (int offset = 0; offset < 6; offset += read) {
					read = index.read(buffer, offset, 6 - offset);
					if (read == -1)
						return false;
				}
				pos = ((buffer[3] & 0xff) << 16) + ((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff);
				if (pos <= 0 || pos > data.length() / 520L)
					return false;
			} else {
				// Picks the first sector past the end, rounded up because the last sector may be
				// partial: a 1041-byte data file gives 3, and an empty file gives 0, which is
				// bumped to 1 because 0 ends chains.
				pos = (int) ((data.length() + 519L) / 520L);
				if (pos == 0) {
					pos = 1;
				}
			}
			buffer[0] = (byte) (length >> 16);
			buffer[1] = (byte) (length >> 8);
			buffer[2] = (byte) length;
			buffer[3] = (byte) (pos >> 16);
			buffer[4] = (byte) (pos >> 8);
			buffer[5] = (byte) pos;
			// The index record is written before any sector and points at the first sector chosen
			// above.
			seekTo(index, index_id * 6);
			index.write(buffer, 0, 6);
			int byteCount = 0;
			int chunk = 0;
			while (byteCount < length) {
				int nextPos = 0;
				if (exists) {
					seekTo(data, pos * 520);
					int offset = 0;
					int read;
					for (; offset < 8; offset += read) {
						read = data.read(buffer, offset, 8 - offset);
						if (read == -1)
							break;
					}
					// Fewer than 8 header bytes means the old chain runs past the file's end, so
					// nextPos stays 0 and a new sector is appended instead.
					if (offset == 8) {
						int currentId = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
						int currentChunk = ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);
						nextPos = ((buffer[4] & 0xff) << 16) + ((buffer[5] & 0xff) << 8) + (buffer[6] & 0xff);
						int currentFileId = buffer[7] & 0xff;
						if (currentId != index_id || currentChunk != chunk || currentFileId != fileId) {
							return false;
						}
						if (nextPos < 0 || nextPos > data.length() / 520L) {
							return false;
						}
					}
				}
				if (nextPos == 0) {
					// Once one sector is appended, exists is cleared so the rest of the chain is
					// appended as well.
					exists = false;
					nextPos = (int) ((data.length() + 519L) / 520L);
					if (nextPos == 0) {
						nextPos++;
					}
					// When the current sector is itself the unwritten one at the end, the computed
					// end equals pos, so the next sector is moved one further.
					if (nextPos == pos) {
						nextPos++;
					}
				}
				// The last chunk, holding 512 bytes or fewer, stores 0 as its next sector, which
				// ends the chain.
				if (length - byteCount <= 512) {
					nextPos = 0;
				}
				buffer[0] = (byte) (index_id >> 8);
				buffer[1] = (byte) index_id;
				buffer[2] = (byte) (chunk >> 8);
				buffer[3] = (byte) chunk;
				buffer[4] = (byte) (nextPos >> 16);
				buffer[5] = (byte) (nextPos >> 8);
				buffer[6] = (byte) nextPos;
				buffer[7] = (byte) fileId;
				seekTo(data, pos * 520);
				data.write(buffer, 0, 8);
				int diff = length - byteCount;
				if (diff > 512) {
					diff = 512;
				}
				data.write(data_buff, byteCount, diff);
				byteCount += diff;
				pos = nextPos;
				chunk++;
			}
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	private synchronized void seekTo(RandomAccessFile file, int loc) throws IOException {
		// Offsets outside 0..62914560, including negative values from int overflow of sector*520,
		// are printed, followed by a one-second pause, and are then clamped to 62914560.
		if (loc < 0 || loc > 62914560) {
			System.out.println("Badseek - pos:" + loc + " len:" + file.length());
			loc = 62914560;
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}
		}
		file.seek(loc);
	}

}
