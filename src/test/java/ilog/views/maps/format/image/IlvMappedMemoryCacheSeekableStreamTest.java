/*
 * Checks IlvMappedMemoryCacheSeekableStream against files in a JUnit temporary folder, which the
 * rule deletes after each test. Most tests build a small file through open, then read bytes, byte
 * runs and big-endian ints, seek, and assert positions, end-of-file results and exceptions.
 */
package ilog.views.maps.format.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@link IlvMappedMemoryCacheSeekableStream} on temporary files.
 *
 */
public class IlvMappedMemoryCacheSeekableStreamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Narrows each int to a byte, so 200 is stored as a negative byte yet must read back as 200.
	 */
	private IlvMappedMemoryCacheSeekableStream open(int... bytes) throws IOException {
		File file = folder.newFile();
		byte[] content = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			content[i] = (byte) bytes[i];
		}
		Files.write(file.toPath(), content);
		return new IlvMappedMemoryCacheSeekableStream(file.getPath());
	}

	@Test
	public void readsBytesAndRuns() throws IOException {
		IlvMappedMemoryCacheSeekableStream stream = open(1, 200, 3, 4);
		assertEquals(1, stream.read());
		assertEquals(200, stream.read());
		byte[] b = new byte[5];
		// Only two bytes remain after position 2, so this fills b[1] and b[2] and returns 2.
		assertEquals(2, stream.read(b, 1, 4));
		assertArrayEquals(new byte[] { 0, 3, 4, 0, 0 }, b);
		assertEquals(-1, stream.read());
		assertEquals(-1, stream.read(b, 0, 4));
		stream.seek(2);
		// Two of the four requested bytes exist, so readFully must throw rather than return short.
		assertThrows(EOFException.class, () -> stream.readFully(b, 0, 4));
	}

	@Test
	public void seeksForwardsAndBack() throws IOException {
		IlvMappedMemoryCacheSeekableStream stream = open(9, 1, 2, 3, 4, 5);
		stream.seek(1);
		// Bytes 1, 2, 3, 4 combine high byte first into 0x01020304.
		assertEquals(0x01020304, stream.readInt());
		assertEquals(5, stream.getFilePointer());
		stream.seek(0);
		assertEquals(9, stream.read());
		assertEquals(1, stream.getFilePointer());
		// Seeking to the length 6 is allowed and reads -1, while 7 must throw.
		stream.seek(6);
		assertEquals(-1, stream.read());
		assertThrows(IOException.class, () -> stream.seek(7));
	}

	@Test
	public void readsFilesTooLargeToMap() throws IOException {
		File file = folder.newFile();
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			// 5,000,000,000 exceeds Integer.MAX_VALUE, so offsets past it need long arithmetic.
			sparse.setLength(5000000000L);
			sparse.seek(4999999996L);
			sparse.writeInt(0x01020304);
		}
		IlvMappedMemoryCacheSeekableStream stream = new IlvMappedMemoryCacheSeekableStream(file.getPath());
		stream.seek(4999999996L);
		assertEquals(0x01020304, stream.readInt());
		assertEquals(-1, stream.read());
		assertEquals(-1, stream.read(new byte[4], 0, 4));
	}

	@Test
	public void missingFileFails() {
		assertThrows(FileNotFoundException.class,
				() -> new IlvMappedMemoryCacheSeekableStream(new File(folder.getRoot(), "missing").getPath()));
	}

	@Test
	public void rejectsBadArguments() throws IOException {
		IlvMappedMemoryCacheSeekableStream stream = open(1, 2);
		assertThrows(NullPointerException.class, () -> stream.read(null, 0, 1));
		// Offset 1 plus length 2 exceeds the array length 2.
		assertThrows(IndexOutOfBoundsException.class, () -> stream.read(new byte[2], 1, 2));
		assertEquals(0, stream.read(new byte[2], 0, 0));
		assertThrows(IOException.class, () -> stream.seek(-1));
	}
}
