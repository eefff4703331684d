package ilog.views.maps.format.image;

import java.io.IOException;

/**
 * Reads the file named by the first argument through {@link IlvMappedMemoryCacheSeekableStream}
 * and prints its length, then seeks to each further argument and prints the byte there.
 *
 */
public final class IlvMappedMemoryCacheSeekableStreamExample {

	/**
	 * @param args
	 *            the path to the file, then the offsets to read
	 * @throws IOException
	 *             if the file can't be opened or read
	 */
	public static void main(String[] args) throws IOException {
		// The file path argument is required.
		try (IlvMappedMemoryCacheSeekableStream stream = new IlvMappedMemoryCacheSeekableStream(args[0])) {
			byte[] buffer = new byte[8192];
			long length = 0;
			// With a non-empty buffer, read returns -1 at end of file, which ends the loop. The
			// later seeks move the pointer back.
			for (int count; (count = stream.read(buffer, 0, buffer.length)) > 0;) {
				length += count;
			}
			System.out.println(args[0] + ": " + length + " bytes");
			for (int i = 1; i < args.length; i++) {
				try {
					stream.seek(Long.parseLong(args[i]));
					System.out.println(args[i] + ": " + stream.read());
				} catch (IOException e) {
					System.out.println(args[i] + ": " + e.getMessage());
				}
			}
		}
	}
}
