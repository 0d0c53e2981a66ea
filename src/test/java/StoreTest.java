/*
 * Tests archive decoding, FileStore reads and writes, whole-file reads and the example program,
 * all against temporary files. Helpers build an archive byte by byte. body lays out a two-file
 * table followed by the file data, and archive wraps it in a 6-byte header of two lengths. bzip2
 * and gzip compress the way the archive expects.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {

	/** Two files, named "A" (hash 33) and "AB" (hash 2047). */
	static final byte[] first = "first file ".repeat(20).getBytes(), second = "the second".repeat(30).getBytes();

	@TempDir
	Path dir;

	/** bzip2 at block size 1, without its 4-byte header, as the archive keeps it. */
	static byte[] bzip2(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out, 1)) {
			bz.write(data);
		}
		// Skipping the first 4 bytes drops the "BZh1" header that G puts back, and block size 1
		// makes that header match.
		return Arrays.copyOfRange(out.toByteArray(), 4, out.size());
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	/** The file table and the entries, each bzip2-packed when packEntries is set. */
	static byte[] body(boolean packEntries) throws IOException {
		byte[] a = packEntries ? bzip2(first) : first, b = packEntries ? bzip2(second) : second;
		// Size: 2 bytes for the count, then 10 per file (4 hash, 3 length, 3 stored length) for
		// 20, then the data.
		ByteStream s = new ByteStream(new byte[2 + 20 + a.length + b.length]);
		s.putShortFromLong(2);
		s.putIntLow(33);
		s.putMedium(first.length);
		s.putMedium(a.length);
		s.putIntLow(2047);
		s.putMedium(second.length);
		s.putMedium(b.length);
		s.putBytes(a, a.length, 0);
		s.putBytes(b, b.length, 0);
		return s.buf;
	}

	static byte[] archive(int length, int storedLength, byte[] stored) {
		ByteStream s = new ByteStream(new byte[6 + stored.length]);
		s.putMedium(length);
		s.putMedium(storedLength);
		s.putBytes(stored, stored.length, 0);
		return s.buf;
	}

	static void assertFiles(Archive archive) {
		// Lookups by "a" and "Ab" must find files added as "A" and "AB", so names are matched
		// without regard to case.
		assertArrayEquals(first, archive.get("a"));
		assertArrayEquals(second, archive.get("Ab"));
		assertNull(archive.get("c"));
	}

	@Test
	void archivesLoadAndGiveNamedFiles() throws IOException {
		// The three archives given are the whole body bzip2-packed, the body gzipped with a stored
		// length of 0, and the plain body with equal lengths whose entries are bzip2-packed one by
		// one.
		byte[] raw = body(false), bz = bzip2(raw), packed = body(true);
		assertFiles(new Archive(archive(raw.length, bz.length, bz), "bzip2"));
		assertFiles(new Archive(archive(raw.length, 0, gzip(raw)), "gzip"));
		assertFiles(new Archive(archive(packed.length, packed.length, packed), "entries"));
	}

	@Test
	void storeWritesAndReadsEntries() throws IOException {
		try (RandomAccessFile data = new RandomAccessFile(dir.resolve("data").toFile(), "rw");
				RandomAccessFile index = new RandomAccessFile(dir.resolve("index").toFile(), "rw")) {
			FileStore store = new FileStore(data, index, 1);
			byte[] small = "small".getBytes(), large = new byte[1000], larger = new byte[1200];
			Arrays.fill(large, (byte) 7);
			Arrays.fill(larger, (byte) 9);
			assertTrue(store.write(small.length, small, 1));
			assertTrue(store.write(large.length, large, 2));
			assertArrayEquals(small, store.read(1));
			assertArrayEquals(large, store.read(2));
			// The data file length is pinned after each round, so any change in how FileStore lays
			// out its bytes on disk fails here.
			assertEquals(3 * 520 + 8 + 488, data.length());
			// Rewriting entry 1 with more data must grow the file and leave entry 2 intact.
			assertTrue(store.write(larger.length, larger, 1));
			assertArrayEquals(larger, store.read(1));
			assertArrayEquals(large, store.read(2));
			assertEquals(5 * 520 + 8 + 176, data.length());
			assertNull(store.read(5));
			// Reading an unwritten entry, or another store id on the same files, gives null.
			assertNull(new FileStore(data, index, 2).read(1));
		}
	}

	/** Two stores on their own files, each used by its own thread. */
	@Test
	void storesWorkTogetherOnTwoThreads() throws Exception {
		byte[][] entries = { first, second };
		Thread[] threads = new Thread[2];
		boolean[] failed = new boolean[2];
		RandomAccessFile[] files = new RandomAccessFile[4];
		for (int t = 0; t < 2; t++) {
			int id = t;
			files[2 * t] = new RandomAccessFile(dir.resolve("data" + t).toFile(), "rw");
			files[2 * t + 1] = new RandomAccessFile(dir.resolve("index" + t).toFile(), "rw");
			FileStore store = new FileStore(files[2 * t], files[2 * t + 1], 1);
			assertTrue(store.write(entries[t].length, entries[t], 1));
			threads[t] = new Thread(() -> {
				// Each thread writes only its own flag and stops at the first mismatch; join makes
				// the flags visible before the final assert.
				for (int i = 0; i < 5000 && !failed[id]; i++)
					failed[id] = !Arrays.equals(entries[id], store.read(1));
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		for (RandomAccessFile file : files)
			file.close();
		assertFalse(failed[0] || failed[1]);
	}

	@Test
	void filesAreReadWhole() throws IOException {
		Path path = dir.resolve("file");
		Files.write(path, second);
		assertArrayEquals(second, FileUtil.readFile(path.toString()));
		assertArrayEquals(second, Archive.readFile(path.toFile()));
		// The two readers differ on a missing file: FileUtil returns null, while Archive throws
		// IOException.
		assertNull(FileUtil.readFile(dir.resolve("missing").toString()));
		assertThrows(IOException.class, () -> Archive.readFile(dir.resolve("missing").toFile()));
	}

	/** Leaves target/example/data and target/example/index for the README's example command. */
	@Test
	void examplePrintsANamedFilesSize() throws IOException {
		File folder = new File("target/example");
		folder.mkdirs();
		File dataFile = new File(folder, "data"), indexFile = new File(folder, "index");
		// Deleting the old files first makes the store start empty on every run.
		dataFile.delete();
		indexFile.delete();
		byte[] raw = body(false), bz = bzip2(raw), entry = archive(raw.length, bz.length, bz);
		try (RandomAccessFile data = new RandomAccessFile(dataFile, "rw");
				RandomAccessFile index = new RandomAccessFile(indexFile, "rw")) {
			assertTrue(new FileStore(data, index, 1).write(entry.length, entry, 3));
		}
		// 300 is second's length: "the second" is 10 bytes, repeated 30 times.
		assertEquals("AB: 300 bytes\nC is not in the archive\nEntry 4 can not be read\n",
				run(dataFile, indexFile, "3", "AB") + run(dataFile, indexFile, "3", "C") + run(dataFile, indexFile, "4", "AB"));
	}

	static String run(File data, File index, String entry, String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out));
		try {
			ArchiveFileSize.main(new String[] { data.getPath(), index.getPath(), "1", entry, name });
		} finally {
			// Restoring in finally keeps System.out intact even when main throws.
			System.setOut(old);
		}
		// Line separators are normalised so the expected text holds on any platform.
		return out.toString().replace(System.lineSeparator(), "\n");
	}

}
