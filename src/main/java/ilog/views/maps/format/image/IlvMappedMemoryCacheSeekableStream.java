package ilog.views.maps.format.image;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.batik.ext.awt.image.codec.util.SeekableStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends <code>org.apache.batik.ext.awt.image.codec.util.SeekableStream</code>
 * and add the ability to use a memory mapped file with {@link IlvMappedMemoryCacheSeekableStream#IlvMappedMemoryCacheSeekableStream(java.lang.String)}
 *
 */
public final class IlvMappedMemoryCacheSeekableStream extends SeekableStream {
	private final static Logger LOGGER = LoggerFactory.getLogger(IlvMappedMemoryCacheSeekableStream.class);

	private MappedByteBuffer map;
	private RandomAccessFile randomAccessFile;

	/**
	 * Constructor.
	 * 
	 * @param pathToFile
	 *            the path to the file
	 * @throws IOException
	 *             if there is a problem
	 */
	public IlvMappedMemoryCacheSeekableStream(String pathToFile) throws IOException {
		File file = new File(pathToFile);
		long size = file.length();
		try {
			randomAccessFile = new RandomAccessFile(file, "r");
			map = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, size);
			// Closing the file after mapping is allowed: the MappedByteBuffer stays valid on its
			// own, so reads never touch the RandomAccessFile again.
			randomAccessFile.close();
			randomAccessFile = null;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException | IllegalArgumentException e) {
			// A file past Integer.MAX_VALUE bytes can't be mapped: it is read through randomAccessFile.
			LOGGER.debug(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @see org.apache.batik.ext.awt.image.codec.util.SeekableStream#canSeekBackwards()
	 */
	@Override
	public boolean canSeekBackwards() {
		return true;
	}

	/**
	 * @see org.apache.batik.ext.awt.image.codec.util.SeekableStream#getFilePointer()
	 */
	@Override
	public long getFilePointer() {
		// The randomAccessFile branches serve only when mapping did not complete; -1 signals that the
		// position could not be read.
		if (map == null) {
			long pos = -1;
			try {
				pos = randomAccessFile.getFilePointer();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return pos;
		}
		return map.position();
	}

	/**
	 * @see org.apache.batik.ext.awt.image.codec.util.SeekableStream#seek(long)
	 */
	@Override
	public void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new IOException("MemoryCacheSeekableStream0");
		}

		if (map == null) {
			randomAccessFile.seek(pos);
		} else if (pos > map.limit()) {
			throw new EOFException("Position " + pos + " is past the end (" + map.limit() + ")");
		} else {
			map.position((int) pos);
		}
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		if (map == null) {
			return randomAccessFile.read();
		}
		// Masking turns the signed byte into the 0 to 255 range that read() promises.
		return map.hasRemaining() ? map.get() & 0xff : -1;
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		} else {

			if (map == null) {
				long left = randomAccessFile.length() - getFilePointer();
				if (len > left) {
					len = (int) Math.max(left, 0);
				}

				randomAccessFile.readFully(b, off, len);
			} else {
				if (len > map.remaining()) {
					len = map.remaining();
				}
				this.map.get(b, off, len);
			}
			// No byte left is the end of the stream.
			return len > 0 ? len : -1;
		}
	}

	/**
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		if (randomAccessFile != null) {
			randomAccessFile.close();
		}
	}

}
