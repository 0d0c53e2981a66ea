/*
 * Each failed lookup prints its own message and returns early. The try-with-resources closes both
 * files on every path, including those early returns.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Example: reads an entry from the cache, loads it as an archive and prints the size of a named
 * file in it. Arguments: data file, index file, store id, entry id, file name.
 */
public final class ArchiveFileSize {

	public static void main(String[] args) throws IOException {
		try (RandomAccessFile data = new RandomAccessFile(args[0], "r");
				RandomAccessFile index = new RandomAccessFile(args[1], "r")) {
			// parseInt throws NumberFormatException on a non-numeric id; args[4] is only reached
			// after the entry has been read.
			byte[] entry = new FileStore(data, index, Integer.parseInt(args[2])).read(Integer.parseInt(args[3]));
			if (entry == null) {
				System.out.println("Entry " + args[3] + " can not be read");
				return;
			}
			byte[] file = new Archive(entry, args[3]).get(args[4]);
			if (file == null) {
				System.out.println(args[4] + " is not in the archive");
				return;
			}
			System.out.println(args[4] + ": " + file.length + " bytes");
		}
	}

}
