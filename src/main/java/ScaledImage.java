/*
 * Converts an Image into an array of 16-bit packed pixels, then rebuilds an RGB image from them
 * through PixelRenderer's lookup tables to make a CompressedImage. The sampling grid is set once
 * by convertPixels, but width and height are only the display size, which scale can change later.
 * toSprite resizes the sprite to that size.
 */
import javax.microedition.lcdui.Image;

public final class ScaledImage {
    private int originalWidth;
    private int originalHeight;
    private int width;
    private int height;
    private int targetWidth;
    private int targetHeight;
    /**
     * Each short holds the high four bits of source bits 0–7 in bits 0–3, of bits 16–23 in bits
     * 4–7, the high six bits of bits 8–15 in bits 8–13, and the top two alpha bits in bits 14–15.
     */
    public short[] pixels;

    public ScaledImage(Image sourceImage) {
        // The target size equals the source size, so the sampling copies each source pixel once.
        convertPixels(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    }

    public final int getScaledWidth() {
        return width;
    }

    public final int getScaledHeight() {
        return height;
    }

    public final int getOriginalWidth() {
        return originalWidth;
    }

    public final int getTargetWidth() {
        return targetWidth;
    }

    public final int getTargetHeight() {
        return targetHeight;
    }

    private void convertPixels(Image sourceImage, int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        originalWidth = sourceImage.getWidth();
        originalHeight = sourceImage.getHeight();
        width = sourceImage.getWidth();
        height = sourceImage.getHeight();

        pixels = new short[this.targetWidth * this.targetHeight];

        int[] rgbData = new int[originalWidth * originalHeight];
        ImageTools.readPixels(sourceImage, rgbData);

        // samples the source at the centre of each target cell
        for (int y = 0; y < this.targetHeight; y++) {
            // Picks the source row under the centre of target row y. With height 100 sampled to
            // 50, row 0 maps to (1 × 100 / 50) / 2 = 1.
            int yIndex = (((y << 1) + 1) * originalHeight / this.targetHeight / 2) * originalWidth;

            for (int x = 0; x < this.targetWidth; x++) {
                int pixel = rgbData[yIndex + (((x << 1) + 1) * originalWidth / this.targetWidth / 2)];

                int r = pixel & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = (pixel >> 16) & 0xff;
                int a = pixel >>> 24;

                int r4 = (r >> 4);
                int g6 = (g >> 2);
                int b4 = (b >> 4);
                int a2 = a >> 6;

                // magenta is treated as fully transparent
                if ((pixel & 0xffffff) == 0xff00ff) {
                    // The packed value becomes 0, the same as a pixel with zero alpha and zero
                    // colour.
                    r4 = 0;
                    g6 = 0;
                    b4 = 0;
                    a2 = 0;
                }

                pixels[x + y * this.targetWidth] = (short) (r4 | (b4 << 4) | (g6 << 8) | (a2 << 14));
            }
        }
    }

    public final void scale(int scalePercent) {
        // Only the display size changes: 64 at 150 percent gives 96. The packed pixels stay at the
        // target size.
        width = originalWidth * scalePercent / 100;
        height = originalHeight * scalePercent / 100;
    }

    private Image toRgbImage() {
        int[] pixels = new int[targetWidth * targetHeight];
        int[] lowColors = PixelRenderer.lowByteColors;
        int[] highColors = PixelRenderer.highByteColors;

        for (int i = 0; i < targetWidth * targetHeight; i++) {
            short pixel = this.pixels[i];
            // Masking after the shift drops the sign bits that a short with bit 15 set carries.
            pixels[i] = lowColors[pixel & 0xff] | highColors[(pixel >> 8) & 0xff];
        }

        return Image.createRGBImage(pixels, targetWidth, targetHeight, true);
    }

    public final CompressedImage toSprite() {
        CompressedImage sprite = null;

        try {
            sprite = new CompressedImage(toRgbImage());
            sprite.resize(width, height);
        } catch (Throwable t) {
            sprite = null;
        }

        return sprite;
    }
}
