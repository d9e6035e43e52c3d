/*
 * Reads numbered byte sections out of a packed resource and turns them into images. A section's
 * bytes either form an image directly or hold a nested packed block, whose section 0 is a base
 * image that another section can patch. Each load reopens the resource named by open, and the
 * offset table read last stays in fields until close.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	private DataInputStream in;
	private int	count	= 0;
	private String	uri;
	private byte[]	buf		= null;
	private ImageLoader () {};

	private static int btoi (byte b[], int i)
	{
		// Big-endian int from four bytes at i; bytes 0,0,1,2 give 258.
		return ((b[i] & 0xff) << 24) + ((b[i + 1] & 0xff) << 16) + ((b[i + 2] & 0xff) << 8) + ((b[i + 3] & 0xff));
	}

	public static ImageLoader open (String resource)
	{
		ImageLoader loader = new ImageLoader();
		loader.in = new DataInputStream(loader.getClass().getResourceAsStream(resource));
		loader.uri = resource;
		return loader;
	}

	private byte[] readSection (byte[] imageFile, int which)
	{
		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(imageFile));
		return readFrameData (dataStream, which);
	}

	// Reads a table of end offsets, then returns the bytes of the requested section.
	private byte[] readFrameData (DataInputStream inputStream, int which)
	{
		try
		{
			// Layout: an unsigned short count, then count 4-byte end offsets, then the section
			// data.
			count = inputStream.readUnsignedShort();
			buf = new byte[4 * count];
			inputStream.readFully(buf, 0, 4 * count);

			int offset = 0;
			if (which > 0)
			{
				// Section which starts where section which-1 ends; with ends 10,25,40 and which 1,
				// 10 bytes are skipped and 15 read.
				offset = btoi(buf, 4 * (which - 1));
			}

			inputStream.readFully(new byte[offset]);

			offset = 0;
			if (which > 0)
			{
				offset = btoi(buf, 4 * (which - 1));
			}

			byte[] imageData = new byte[btoi(buf, 4 * which) - offset];

			inputStream.readFully(imageData, 0, imageData.length);
			return imageData;
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	final Image loadImage (int which, int reverse)
	{
		try
		{
			// The stream is reopened so the section table is read from the start.
			in.close();
		} catch (IOException e) {}
		in = null;

		try
		{
			in = new DataInputStream(getClass().getResourceAsStream(uri));
		} catch (Exception e) {}
		byte[] imageFile = readFrameData(in, which);
		if (reverse < 0)
		{
			return Image.createImage(imageFile, 0, imageFile.length);
		}
		byte[] header = readSection(imageFile, 0);
		// A header under 49 bytes is rejected because bytes up to offset 41 are read or
		// overwritten.
		if (header == null || header.length < 49) return null;

		int length = header.length;
		// The patch must be 4 more bytes than the big-endian int stored at offset 33.
		int skip = 4 + btoi(header, 33);
		byte[] ret = new byte[length];
		System.arraycopy(header, 0, ret, 0, length);
		if (reverse > 0)
		{
			// Overwrite the base image data at offset 41 with the chosen section if its size fits.
			byte[] alpha = readSection(imageFile, reverse);
			if (skip == alpha.length) System.arraycopy(alpha, 0, ret, 41, alpha.length);
		}
		return Image.createImage(ret, 0, ret.length);
	}

	final void close () throws IOException
	{
		buf = null;
		count = 0;
		in.close();
		in = null;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
	{
		// The cast is unchecked, so callers throw any exception without declaring it.
		throw (T) thrown;
	}
}
