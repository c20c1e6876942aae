import javax.microedition.lcdui.Image;

/**
 * Holds a compressed version of an image in memory
 */
public final class CompressedImage
{
    /**
     * Number of bytes used to store one pixel
     */
    private static final int WIDTH = 3;

    /**
     * The current image
     */
    private Image image;

    /**
     * Stores the compressed pixels
     */
    private byte[] data;

    /**
     * The raw uncompressed image pixels (deleted after compression)
     */
    private int[] pixels;

    /**
     * Table of ARGB parts that correspond to the packed byte values
     */
    private static int[] decodeTable = null;

    /**
     * A buffer to hold decoded pixels (minimizes allocations)
     */
    private int[] buffer = null;

    /**
     * Dimensions of the unscaled image
     */
    private int width, height;

    /**
     * Dimensions of the buffer image
     */
    private int bufferWidth = -1, bufferHeight = -1;

    /**
     * <ul>
     * <li>Load the raw pixels from the given image
     * <li>Immediately compress them
     * <li>Delete the raw pixels
     * </ul>
     *
     * @param compress compress the image data
     */
    private void load(Image img, boolean compress)
    {
        // Get the pixel data
        int[] pixels;
        // Base size; resize and getScaledImage compare against it to pick the unscaled decode
        // path.
        this.width = img.getWidth();
        this.height = img.getHeight();

        pixels = this.pixels = new int[width * height];
        ImageTools.readPixels(img, pixels);

        // Pack each pixel into three bytes, 6 bits per channel
            data = new byte[pixels.length * WIDTH];

            // Each pixel becomes three bytes, with every channel cut to 6 bits. Byte 0 holds blue
            // and the low 2 bits of green. Byte 1 holds the high 4 bits of green and the low 4 of
            // red. Byte 2 holds the high 2 bits of red and alpha. Each channel loses its two low
            // bits, so 0xFF decodes as 0xFC.
            int j = 0;
            for (int i = 0; i < pixels.length; i++)
            {
                int pixel = pixels[i];
                int blue = pixel & 0xFF;
                int green = (pixel >> 8) & 0xFF;
                int red = (pixel >> 16) & 0xFF;
                // The unsigned shift keeps alpha in 0..255; a signed shift would make alpha above
                // 127 negative.
                int alpha = (pixel >>> 24);

                blue >>= 2;
                green >>= 2;
                red >>= 2;
                alpha >>= 2;

                int p = blue + (green << 6);
                // The byte cast keeps only the low 8 bits; the rest of green goes into the next
                // byte.
                data[j] = (byte) (p);

                p = ((green << 6) + (red << 12)) >> 8;
                data[j + 1] = (byte) (p);

                p = ((red << 12) + (alpha << 18)) >> 16;
                data[j + 2] = (byte) (p);

                j += WIDTH;
            }

        // Ensure we have created our decode tables (shared between all compressed images)
        if (decodeTable == null)
        {
            // One table of 256 entries for each of the three packed bytes
            decodeTable = new int[(WIDTH << 8)];

            // Entry i holds the ARGB bits that byte value i stands for at its position. The three
            // parts cover disjoint bits, so ORing them rebuilds the pixel. Example: 0xFF8040C0
            // packs to 0x30, 0x04, 0xFE and decodes to 0xFC8040C0.
            for (int i = 0; i < 256; i++)
            {
                // Signed byte values are offset by 128
                byte b = (byte) i;
                // Stored bytes are signed (-128..127), so index b + 128 lets decoding use data[j]
                // + 128 directly.
                int index = b + 128;
                decodeTable[index] = ((i & 0x3F) << 2) | ((i >> 6) << 2) << 8;
                decodeTable[index + 256] = ((i & 0xF) << 4) << 8 | ((i >> 4) << 2) << 16;
                decodeTable[index + (2 << 8)] = ((i & 0x3) << 6) << 16 | ((i >> 2) << 2) << 24;
            }
        }

        // Release raw pixels
        this.pixels = null;
        
        // The given image becomes the current one at its own size; nothing is decoded until
        // resize.
        this.image = img;
    }

    /**
     * Creates a compressed image from the given image path
     */
    public CompressedImage(String path) throws java.io.IOException
    {
        load(ImageTools.loadImage(path), true);
    }

    /**
     * Creates a compressed image from the given image
     */
    public CompressedImage(Image image)
    {
        load(image, true);
    }

    /**
     * Loads an array of images and creates a CompressedImage for each
     */
    public static CompressedImage[] loadAll(String imagePath) throws Exception
    {
        Image[] images = ImageTools.loadImageArray(imagePath);
        CompressedImage[] result = new CompressedImage[images.length];
        for (int i = 0; i < images.length; i++)
        {
            result[i] = new CompressedImage(images[i]);
        }
        return result;
    }

    /**
     * Sets the size of the image, regenerating it if the current size differs
     */
    public final void resize(int width, int height)
    {
        // Compares against the current image, so a repeated call at the same size decodes nothing.
        if (image.getWidth() != width || image.getHeight() != height)
        {
            boolean b = width == this.width && height == this.height;
            if (b)
            {
                // Unscaled
                image = toImage();
            }
            else
            {
                // Scaled image
                image = toScaledImage(width, height);
            }
        }
    }

    /**
     * Scales the image by the given percentage
     *
     * @param percent the percent to scale the image (40 = 40%, 80 == 80% and so on)
     */
    public final void scale(int percent)
    {
        // Integer division truncates: base width 50 at 33 percent gives 16.
        resize((width * percent) / 100, (height * percent) / 100);
    }

    /**
     * Gets the scaled width of the image
     */
    public final int getWidth()
    {
        return image.getWidth();
    }

    /**
     * Gets the scaled height of the image
     */
    public final int getHeight()
    {
        return image.getHeight();
    }

    /**
     * Gets the current value of the image maintained for this compressed image (optimized for frequent usage)
     */
    public final Image getImage()
    {
        return image;
    }

    /**
     * Returns a new image at the given size
     */
    public final Image getScaledImage(int w, int h)
    {
        Image result;
        boolean b = w == width && h == height;
        if (b)
        {
            // Unscaled
            result = toImage();
        }
        else
        {
            // Scaled image
            result = toScaledImage(w, h);
        }
        return result;
    }

    /**
     * Returns the unscaled width of the image
     */
    public final int getBaseWidth()
    {
        return width;
    }

    /**
     * Obtains a buffer of the given size
     */
    private int[] getBuffer(int width, int height)
    {
        // Check the buffer exists, if not, and how much data we need
        int area = width * height;
        // bufferWidth and bufferHeight start at -1, giving 1 here; the null check handles the
        // first call.
        int previousArea = bufferWidth * bufferHeight;

        // Check the buffer is large enough to do the blit
        if (buffer == null || area > previousArea)
        {
            // The buffer grows only when the area exceeds the last allocation, so it can be longer
            // than width * height. Only the first width * height entries are used.
            buffer = new int[area];
            this.bufferWidth = (int) width;
            this.bufferHeight = (int) height;
        }

        // Allocated buffer is large enough
        return buffer;
    }

    /**
     * Decodes the raw pixels without any scaling
     */
    private Image toImage()
    {
        // Obtain the buffer to decode the image into
        Image result;

        // Decodes into the shared buffer, which the next decode of this image overwrites.
        int[] data = getBuffer(width,height);

        int j = 0;

        // Use the decoding tables to produce the pixel values quickly
        for (int i = 0; i < width * height; i++)
        {
            int p0 = data[i] = decodeTable[this.data[j] + 128];
            int p1 = decodeTable[this.data[j + 1] + 256 + 128];
            int p2 = decodeTable[this.data[j + 2] + (2 << 8) + 128];

            // OR the three table entries together
            data[i] = p0 | p1 | p2;
            j += WIDTH;
        }

        // Create the image using the generated pixels
        result = Image.createRGBImage(data, width, height, true);
        return result;
    }

    /**
     * Decodes and scales the image to the given size
     */
    private Image toScaledImage(int w, int h)
    {
        Image result = null;

        // Decode the scaled image
        int[] pixels = decodeScaled(w,h);

        // Create the image using the scaled pixels
        result = Image.createRGBImage(pixels,w,h,true);

        return result;
    }

    /**
     * Scales and returns the image pixel data
     */
    public final int[] decodeScaled(int w, int h)
    {
        // Obtain the buffer to decode the image into
        int[] pixels = getBuffer(w,h);

        int srcWidth = this.width, srcHeight = this.height, dstWidth = (int) w, dstHeight = (int) h;

        // Nearest-neighbour sampling: destination column iDst reads source column (iDst *
        // srcWidth) / dstWidth. For example, 100 columns into 40 maps column 39 to 97.
        for (int jDst = dstHeight - 1; jDst >= 0; jDst--)
        {
            int jSrc = (jDst * srcHeight) / dstHeight;
            int yDst = jDst * dstWidth;
            int ySrc = jSrc * srcWidth;

            for (int iDst = dstWidth - 1; iDst >= 0; iDst--)
            {
                int iSrc = (iDst * srcWidth) / dstWidth;
                // Byte offset of the sampled pixel; every pixel takes WIDTH bytes.
                int src = (ySrc + iSrc) * WIDTH;

                // Use the decoding tables to produce the pixel values quickly
                int p0 = decodeTable[data[src] + 128];
                int p1 = decodeTable[data[src + 1] + 256 + 128];
                int p2 = decodeTable[data[src + 2] + (2 << 8) + 128];

                // OR the three table entries together
                pixels[yDst + iDst] = p0 | p1 | p2;
            }
        }
        // This is the reused buffer, not a copy; a later decode on this image overwrites it.
        return pixels;
    }
    
}
