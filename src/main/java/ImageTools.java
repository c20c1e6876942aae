/*
 * Loads images from resources, either one file at a time or from a packed file holding several
 * images, and keeps a running memory estimate in imageMemory. It also tiles an image over a
 * clipped area and builds new images by locating a colour, replacing a colour or scaling. Resource
 * names pass through BundleManager.rewriteResource1 before lookup. Each image from loadImage or
 * loadImageArray adds width*height*2 to the estimate, and releaseImage subtracts the same amount,
 * so each such image should be released once to keep the estimate balanced.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ImageTools is a utility static class to deal with image loading.
 */

public final class ImageTools
{
	
	// single instance
	private static ImageTools instance = new ImageTools();
	
	// data
	private static int imageMemory = 0;	// estimate memory used
	
	static
	{
		// PNG file signature and palette chunk type
		final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
		final byte[] paletteChunkType = { 80, 76, 84, 69 };
	}
	
	
	/**
	 * Looks the rewritten name up on the class of the single instance; the result is null when no
	 * such resource exists, which both loaders turn into an IOException.
	 */
	public static InputStream openResource(String filename)
	{
		return instance.getClass().getResourceAsStream(BundleManager.rewriteResource1(filename));
	}
	
	
	/**
	 * The file holds a big-endian short count, then one short size per image (a size of -1 means
	 * an int size follows), then the image bytes back to back. One buffer sized to the largest
	 * entry is reused for every image; e.g. sizes 300 and -1 followed by 70000 give a 70000-byte
	 * buffer. Any failure is rethrown naming the file and the index reached, where -1 means the
	 * count itself failed.
	 */
	public static Image[] loadImageArray(String filename) throws Exception
	{
		// load all images in the array!
		int index = -1;
		try
		{
			final InputStream inputStream;
			if ((inputStream = openResource(filename)) == null) throw new IOException("file not found!");	// stream
			final DataInputStream dataInputStream = new DataInputStream(inputStream);	// data input stream
			final short length;	// size of array
			// readShort is signed, so a count above 32767 reads as negative and is rejected here
			// along with zero.
			if ((length = dataInputStream.readShort()) <= 0) throw new IllegalArgumentException("number (" + length + ") of images not valid");	// read length of array
			final int[] sizes = new int[length];
			final Image[] images = new Image[length];
			int totalBytes = 0;
			for (index = 0; index < length; index++)
			{
				sizes[index] = dataInputStream.readShort();
				if (sizes[index] == -1) sizes[index] = dataInputStream.readInt();
				totalBytes = Math.max(totalBytes, sizes[index]);
			}
			
			// Stops here when every size read was zero or negative.
			if (totalBytes <= 0) throw new IllegalArgumentException("invalid max size (" + totalBytes + ") determined");
			byte[] data = new byte[totalBytes];
			int readBytesCount, readBytesCountTotal;
			for (index = 0; index < sizes.length; index++)
			{
				// read all bytes for this image
				readBytesCount = readBytesCountTotal = 0;
				// A single read may return fewer bytes than asked, so reading repeats until the
				// entry is complete or the stream ends.
				do
				{
					if ((readBytesCount = dataInputStream.read(data, readBytesCountTotal, sizes[index] - readBytesCountTotal)) != -1) readBytesCountTotal += readBytesCount;
				}
				while (readBytesCount != -1 && readBytesCountTotal < sizes[index]);
				if (readBytesCount == -1 && readBytesCountTotal < sizes[index])
				{
					// not all data read
					throw new IllegalArgumentException("read image data is incomplete");
				}
				// Only the first sizes[index] bytes are decoded; bytes left over from a larger
				// earlier entry are ignored.
				final Image image = Image.createImage(data, 0, sizes[index]);
				trackImage(image);
				images[index] = image;
			}
			dataInputStream.close();
			System.gc();
			return images;
		}
		catch (Exception ex)
		{
			throw new Exception("ImageTools.loadImageArray() " + ((char) 34) + filename + ((char) 34) + " index " + index + " [msg: " + ((char) 34) + ex.getMessage() + ((char) 34) + " class: " + ex.getClass().getName() + "]");
		}
	}
	
	
	/**
	 * pixels must hold at least width*height ints; rows are stored one after another with a stride
	 * of the image width.
	 */
	public static void readPixels(Image image, int[] pixels)
	{
		final int w = image.getWidth();
		image.getRGB(pixels, 0, w, 0, 0, w, image.getHeight());
	}
	
	
	/**
	 * Tries decoding straight from the resource name first; on any Throwable it reads the whole
	 * stream into memory and decodes from the bytes. Either way the result is added to the memory
	 * estimate.
	 */
	public static Image loadImage(String filename) throws IOException
	{
		Image image;
		try
		{
			image = Image.createImage(BundleManager.rewriteResource1(filename));
		}
		catch (Throwable e)
		{
			// fall back to reading the resource into a byte array
			final InputStream src;
			if ((src = openResource(filename)) == null) throw new IOException("file \"" + filename + "\" not found!");
			// available() may report 0, so 512 is used as the chunk size instead; the size only
			// sets the chunk, since the loop below reads until end of stream.
			byte[] buffer = new byte[(src.available() == 0 ? 512 : src.available())];
			final ByteArrayOutputStream dst = new ByteArrayOutputStream();
			int length;
			while ((length = src.read(buffer, 0, buffer.length)) != -1) dst.write(buffer, 0, length);
			src.close();
			buffer = dst.toByteArray();
			image = Image.createImage(buffer, 0, buffer.length);
		}
		trackImage(image);
		return image;
	}
	
	
	/**
	 * Tiles start at (x, y) and step by the image size until past the right and bottom edges; the
	 * clip trims the last partial tiles. E.g. width 100 with a 32-pixel image draws at offsets 0,
	 * 32, 64 and 96, the last cut to 4 pixels. The clip is reset to the full screen afterwards.
	 */
	public static void tileImage(Graphics graphics, final Image image, int x, int y, int width, int height)
	{
		// draw the given image in tiled format
		final int limitX, limitY;
		graphics.setClip(x, y, width, height);
		limitX = x + width;
		limitY = y + height;
		for (int tx = x; tx < limitX; tx += image.getWidth())
		{
			for (int ty = y; ty < limitY; ty += image.getHeight())
			{
				graphics.drawImage(image, tx, ty, Graphics.LEFT | Graphics.TOP);
			}
		}
		graphics.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
	}
	
	
	/**
	 * With RIGHT or BOTTOM alignment the start moves back so that a whole tile ends exactly at the
	 * right or bottom edge, and the partial tile falls at the left or top. E.g. width 100 with a
	 * 32-pixel image: 100 % 32 = 4, so startX = x+100-4*32 = x-28, and tiles land at x-28, x+4,
	 * x+36 and x+68.
	 */
	public static void tileImageAligned(Graphics graphics, final Image image, int x, int y, int width, int height, int vAlign, int hAlign)
	{
		// draw the given image in tiled format
		graphics.setClip(x, y, width, height);
		final int limitX, limitY;
		int startX = x;
		int startY = y;
		limitX = x + width;
		limitY = y + height;
		
		if (hAlign == Graphics.RIGHT || vAlign == Graphics.BOTTOM)
		{
			int mod;
			
			// align horizontal
			if ((mod = width) % image.getWidth() > 0)
			{
				if (hAlign == Graphics.RIGHT)
				{
					startX = limitX - (mod / image.getWidth() + 1) * image.getWidth();
				}
			}
			// align vertical
			if ((mod = height) % image.getHeight() > 0)
			{
				if (vAlign == Graphics.BOTTOM)
				{
					startY = limitY - (mod / image.getHeight() + 1) * image.getHeight();
				}
			}
		}
		
		for (int tx = startX; tx < limitX; tx += image.getWidth())
		{
			for (int ty = startY; ty < limitY; ty += image.getHeight())
			{
				graphics.drawImage(image, tx, ty, Graphics.LEFT | Graphics.TOP);
			}
		}
		graphics.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
	}
	
	
	public static void releaseImages(Image[] images)
	{
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				releaseImage(images[i]);
			}
		}
	}
	
	
	/**
	 * Subtracts the same two bytes per pixel that trackImage added; null is ignored.
	 */
	public static void releaseImage(Image image)
	{
		if (image != null)
		{
			int memAdd = image.getHeight() * image.getWidth();
			imageMemory -= (memAdd <<= 1);
		}
	}
	
	
	private static void trackImage(Image image)
	{
		int memAdd = image.getHeight() * image.getWidth();
		imageMemory += (memAdd <<= 1);
	}
	
	
	/**
	 * Colours are compared on the low 24 bits, so alpha is ignored and color must be given as
	 * 0xRRGGBB. The start comes from the first match in row-major order and the end from the last
	 * match. E.g. a block spanning x 4..6 and y 1..2 gives {4, 1, 3, 2}.
	 */
	public static int[] findColorBounds(Image src, int color)
	{
		// determine rectangular bounds of a given color inside an image and return x,y,w,h
		int width = src.getWidth();
		int height = src.getHeight();
		int x, y;
		int c;
		int[] bounds = { -1, -1, 0, 0 };
		int[] data = new int[width * height];
		src.getRGB(data, 0, width, 0, 0, width, height);
		
		for (y = 0; y < height; y++)
		{
			for (x = 0; x < width; x++)
			{
				c = data[x + y * width] & 0xFFFFFF;
				if (c == color)
				{
					// found!
					if (bounds[0] == -1 || bounds[1] == -1)
					{
						bounds[0] = x;
						bounds[1] = y;
					}
					bounds[2] = x;
					bounds[3] = y;
				}
			}
		}
		// return the computed bounds found for height and width
		return new int[] { bounds[0], bounds[1], bounds[2] - bounds[0] + 1, bounds[3] - bounds[1] + 1 };
	}
	
	
	/**
	 * Matching ignores alpha, but the replacement is stored as a full ARGB value in an image that
	 * uses alpha, so its top byte sets the new pixel's opacity.
	 */
	public static Image replaceColor(Image src, int find, int replace)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		int[] in = new int[width * height];
		int[] out = new int[width * height];
		
		src.getRGB(in, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int c = in[x + y * width] & 0xFFFFFF;
				
				if (c == find)
				{
					out[x + y * width] = replace;
				}
				else
				{
					out[x + y * width] = in[x + y * width];
				}
			}
		}
		
		return Image.createRGBImage(out, width, height, true);
	}
	
	
	/**
	 * Nearest-neighbour scaling: each target pixel takes source column x*srcWidth/dstWidth and
	 * source row y*srcHeight/dstHeight. E.g. shrinking 10 columns to 4 picks source columns 0, 2,
	 * 5 and 7.
	 */
	public static Image scaleImage(Image src, int dstWidth, int dstHeight)
	{
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int[] in = new int[srcWidth * srcHeight];
		int[] out = new int[dstWidth * dstHeight];
		
		src.getRGB(in, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		for (int y = 0; y < dstHeight; y++)
		{
			int ny = y * srcHeight / dstHeight;
			for (int x = 0; x < dstWidth; x++)
			{
				out[x + y * dstWidth] = in[(x * srcWidth / dstWidth) + ny * srcWidth];
			}
		}
		return Image.createRGBImage(out, dstWidth, dstHeight, true);
	}
	
}
