/**
 * Software renderer that keeps a 16-bit frame buffer and draws images into it with
 * nearest-neighbour scaling, clipping, half-alpha blending and four orientations, then converts
 * the buffer to 32-bit ARGB. Callers work in source coordinates, and each image draw maps them to
 * buffer pixels by multiplying by bufferWidth / sourceWidth and bufferHeight / sourceHeight, so
 * setSize must run before any draw or conversion. The view rectangle set by setSize or setClip
 * limits image draws but not fill. A pixel packs blue in bits 0-3, red in bits 4-7, green in bits
 * 8-13 and alpha in bits 14-15, and the two static tables expand its two bytes back to ARGB.
 */
public final class PixelRenderer {
    /**
     * View rectangle in source coordinates; each image draw scales it to the buffer and clips
     * against it.
     */
    private int viewX = 0;
    private int viewY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Stays -1 until setSize runs, so the first setSize call always takes its allocation branch.
     */
    private int sourceWidth = -1;
    private int sourceHeight = -1;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Frame buffer, row-major with stride bufferWidth.
     */
    private short[] pixels;
    /**
     * Conversion target sized sourceWidth * sourceHeight; toArgbPixels and copyRegion both write
     * into and return this same array, so each call overwrites the other's result.
     */
    private int[] argbPixels;
    /**
     * Shared by every instance and refilled by each constructor.
     */
    public static int[] lowByteColors = null;
    public static int[] highByteColors = null;

    public PixelRenderer(int width, int height) {
        // The width and height arguments are not used here; the buffer is 240 by 320 until setSize
        // replaces it.
        allocate(240, 320);
        initColorTables();
    }

    public final void setSize(int width, int height, boolean unused) {
        // Only a change of size reallocates, so repeated calls with the same size keep the buffer
        // contents and the current view.
        if(width != sourceWidth || height != sourceHeight) {
            sourceWidth = width;
            sourceHeight = height;
            viewX = 0;
            viewY = 0;
            // Resets the view to the whole area, discarding any clip set by setClip.
            viewWidth = width;
            viewHeight = height;
            argbPixels = new int[sourceWidth * sourceHeight];
            // After this the buffer has the same size as the source, so toArgbPixels takes its
            // direct copy path.
            allocate(width, height);
        }

    }

    private void allocate(int width, int height) {
        bufferWidth = width;
        bufferHeight = height;
        pixels = new short[bufferWidth * bufferHeight];
    }

    // Lookup tables that expand the low and high byte of a 16-bit pixel into ARGB components.
    private static void initColorTables() {
        lowByteColors = new int[256];
        highByteColors = new int[256];

        for(int value = 0; value < 256; ++value) {
            // The low byte holds blue in its low nibble and red in its high nibble; each 4-bit
            // value is moved to the top of an 8-bit channel and 8 is added to land mid-step, so 15
            // becomes 248 and 0 becomes 8.
            int lowNibble = value & 15;
            int highNibble = value >> 4 & 15;
            int lowChannel = lowNibble << 4;
            lowChannel += 8;
            int highChannel = highNibble << 4;
            highChannel += 8;
            // Blue goes to ARGB bits 0-7 and red to bits 16-23.
            lowByteColors[value] = lowChannel | highChannel << 16;
            // The high byte holds 6 bits of green, widened by two bits plus 2 so 63 becomes 254,
            // and 2 alpha bits spread to 0, 85, 170 or 255.
            int middleChannel = (value & 63) << 2;
            middleChannel += 2;
            int alpha = (value >> 6) * 255 / 3;
            highByteColors[value] = middleChannel << 8 | alpha << 24;
        }

    }

    /**
     * Anchor 20 sets none of the centre, right or bottom bits tested in drawAnchored, so the
     * image's top-left corner lands at (x, y) with no transform; the last argument is ignored.
     */
    public final void drawSprite(ScaledImage image, int x, int y, int unused) {
        drawAnchored(image, x, y, 0, 20);
    }

    // Draws the image scaled into the buffer, blending pixels whose alpha bits are not fully set.
    public final void drawScaled(ScaledImage image, int x, int y, int unused) {
        // Scales the source-space rectangle to buffer pixels; with a 240-wide source and a
        // 120-wide buffer, x = 100 maps to 50.
        int left = x * bufferWidth / sourceWidth;
        int top = y * bufferHeight / sourceHeight;
        int right = (x + image.getScaledWidth()) * bufferWidth / sourceWidth;
        int bottom = (y + image.getScaledHeight()) * bufferHeight / sourceHeight;
        int width = right - left;
        int height = bottom - top;
        // The unclipped size is kept so the sampling ratio stays the same after clipping trims
        // width and height.
        int fullWidth = width;
        int fullHeight = height;
        // Right and bottom edges are clipped first to the scaled view, then to the buffer edge.
        if(width + left >= (viewX + viewWidth) * bufferWidth / sourceWidth) {
            width = (viewX + viewWidth) * bufferWidth / sourceWidth - left;
        }

        if(height + top >= (viewY + viewHeight) * bufferHeight / sourceHeight) {
            height = (viewY + viewHeight) * bufferHeight / sourceHeight - top;
        }

        if(width + left >= bufferWidth) {
            width = bufferWidth - left;
        }

        if(height + top >= bufferHeight) {
            height = bufferHeight - top;
        }

        // skipX and skipY count the leading destination columns and rows to leave out; an edge
        // past the buffer's left or top side overrides the view-based value.
        int skipX = 0;
        int skipY = 0;
        if(left <= viewX * bufferWidth / sourceWidth) {
            skipX = viewX * bufferWidth / sourceWidth - left;
        }

        if(top <= viewY * bufferHeight / sourceHeight) {
            skipY = viewY * bufferHeight / sourceHeight - top;
        }

        if(left <= 0) {
            skipX = -left;
        }

        if(top <= 0) {
            skipY = -top;
        }

        // Nothing is drawn when clipping leaves no visible rows or columns.
        if(height - skipY > 0 && width - skipX > 0) {
            int srcWidth = image.getTargetWidth();
            int srcHeight = image.getTargetHeight();
            // The small-image path folds the row offset into the 16.16 position as srcRowOffset <<
            // 16; staying under 28672 pixels keeps that shifted offset below 2^31, so it fits in
            // an int.
            boolean smallImage = srcWidth * srcHeight < 28672;
            short[] src = image.pixels;

            for(int row = skipY; row < height; ++row) {
                // Nearest-neighbour row: destination row 10 of a 40-row draw from a 20-row image
                // reads source row 5.
                int srcRow = row * srcHeight / fullHeight;
                int destOffset = (row + top) * bufferWidth + left;
                int srcRowOffset = srcRow * srcWidth;
                // 16.16 fixed-point source step per destination column; a 32-wide image drawn 64
                // wide gives 32768, half a source pixel.
                int step = srcWidth * 65536 / fullWidth;
                // Sampling starts at the first visible column so a clipped draw stays aligned with
                // the unclipped one.
                int pos = step * skipX;
                if(!smallImage) {
                    for(int col = skipX; col < width; ++col) {
                        short pixel = src[(pos >> 16) + srcRowOffset];
                        pos += step;
                        // Alpha 0 leaves the buffer pixel as it is, and full alpha (both bits,
                        // 0xC000) overwrites it.
                        int alpha = pixel & 0xc000;
                        if(alpha != 0) {
                            if(alpha == 49152) {
                                pixels[col + destOffset] = pixel;
                            } else {
                                // Partial alpha averages the two colours: each is halved and
                                // masked with 8055 to drop bits the shift moved across a channel
                                // boundary or out of the alpha bits, so the halves add without
                                // carrying, and the source alpha bits are added on top.
                                int dest = pixels[col + destOffset] >> 1 & 8055;
                                pixels[col + destOffset] = (short)(dest + (pixel >> 1 & 8055) + alpha);
                            }
                        }
                    }
                } else {
                    // Same loop, with the row offset carried inside the fixed-point position.
                    int srcPos = pos + (srcRowOffset << 16);

                    for(int col = skipX; col < width; ++col) {
                        short pixel = src[srcPos >> 16];
                        srcPos += step;
                        int alpha = pixel & 0xc000;
                        if(alpha != 0) {
                            if(alpha == 49152) {
                                pixels[col + destOffset] = pixel;
                            } else {
                                int dest = pixels[col + destOffset] >> 1 & 8055;
                                pixels[col + destOffset] = (short)(dest + (pixel >> 1 & 8055) + alpha);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Transform codes 0, 3, 5 and 6 select modes 0, 2, 3 and 1; any other code draws unrotated.
     */
    public final void drawAnchored(ScaledImage image, int x, int y, int transform, int anchor) {
        int mode = 0;
        switch(transform) {
          case 0:
            mode = 0;
            break;
          case 3:
            mode = 2;
            break;
          case 5:
            mode = 3;
            break;
          case 6:
            mode = 1;
            break;
          default:
            break;
        }

        // Anchor 17 centres the image horizontally with its top edge at y.
        if(anchor == 17) {
            drawTransformed(image, x - image.getScaledWidth() / 2, y, mode);
            return;
        }

        int offsetX = 0;
        int offsetY = 0;
        // Bit 2 centres vertically and bit 32 puts the bottom edge at y, bit 2 winning if both are
        // set; bit 1 centres horizontally and bit 8 puts the right edge at x. Anchor 40 draws a 16
        // by 10 image from (x - 16, y - 10).
        if((anchor & 2) != 0) {
            offsetY = image.getScaledHeight() / 2;
        } else if((anchor & 32) != 0) {
            offsetY = image.getScaledHeight();
        }

        if((anchor & 1) != 0) {
            offsetX = image.getScaledWidth() / 2;
        } else if((anchor & 8) != 0) {
            offsetX = image.getScaledWidth();
        }

        drawTransformed(image, x - offsetX, y - offsetY, mode);
    }

    public final void fill(int argb) {
        // Packs ARGB into the 16-bit layout by keeping the top 4 bits of red and blue, 6 of green
        // and 2 of alpha; opaque white 0xFFFFFFFF packs to all bits set. The fill covers the whole
        // buffer, ignoring the view.
        short color = (short)((argb >> 16 & 255) >> 4 << 4 | (argb >> 8 & 255) >> 2 << 8 | (argb & 255) >> 4 | argb >>> 24 >> 6 << 14);

        for(int index = 0; index < bufferWidth * bufferHeight; ++index) {
            pixels[index] = color;
        }

    }

    // Copies the image scaled into the buffer; mode selects one of four orientations.
    private void drawTransformed(ScaledImage image, int x, int y, int mode) {
        // Clipping matches drawScaled; the modes differ only in how a destination pixel picks its
        // source pixel, and all of them copy pixels as they are, without alpha blending.
        int left = x * bufferWidth / sourceWidth;
        int top = y * bufferHeight / sourceHeight;
        int right = (x + image.getScaledWidth()) * bufferWidth / sourceWidth;
        int bottom = (y + image.getScaledHeight()) * bufferHeight / sourceHeight;
        int width = right - left;
        int height = bottom - top;
        int fullWidth = width;
        int fullHeight = height;
        if(width + left >= (viewX + viewWidth) * bufferWidth / sourceWidth) {
            width = (viewX + viewWidth) * bufferWidth / sourceWidth - left;
        }

        if(height + top >= (viewY + viewHeight) * bufferHeight / sourceHeight) {
            height = (viewY + viewHeight) * bufferHeight / sourceHeight - top;
        }

        if(width + left >= bufferWidth) {
            width = bufferWidth - left;
        }

        if(height + top >= bufferHeight) {
            height = bufferHeight - top;
        }

        int skipX = 0;
        int skipY = 0;
        if(left <= viewX * bufferWidth / sourceWidth) {
            skipX = viewX * bufferWidth / sourceWidth - left;
        }

        if(top <= viewY * bufferHeight / sourceHeight) {
            skipY = viewY * bufferHeight / sourceHeight - top;
        }

        if(left <= 0) {
            skipX = -left;
        }

        if(top <= 0) {
            skipY = -top;
        }

        if(height - skipY <= 0) {
            return;
        }

        if(width - skipX <= 0) {
            return;
        }

        int srcWidth = image.getTargetWidth();
        int srcHeight = image.getTargetHeight();
        boolean smallImage = srcWidth * srcHeight < 28672;
        short[] src = image.pixels;
        // Visible columns written per row, starting at destOffset + skipX.
        int count = width - skipX;
        // Mode 0: upright copy, sampled the same way as drawScaled.
        if(mode == 0) {
            for(int row = skipY; row < height; ++row) {
                int srcRow = row * srcHeight / fullHeight;
                int destOffset = (row + top) * bufferWidth + left;
                int srcRowOffset = srcRow * srcWidth;
                int step = srcWidth * 65536 / fullWidth;
                int pos = step * skipX;
                int out = destOffset + skipX;
                if(!smallImage) {
                    for(int n = count; n > 0; --n) {
                        pixels[out++] = src[(pos >> 16) + srcRowOffset];
                        pos += step;
                    }
                } else {
                    int srcPos = pos + (srcRowOffset << 16);

                    for(int n = count; n > 0; --n) {
                        pixels[out++] = src[srcPos >> 16];
                        srcPos += step;
                    }
                }
            }

            return;
        }

        // Mode 1: each destination row picks a source column counted back from srcHeight - 1, and
        // each destination column steps through source rows, turning the image a quarter turn; the
        // top-left output pixel reads source row 0, column srcHeight - 1.
        if(mode == 1) {
            for(int row = skipY; row < height; ++row) {
                int srcColumn = srcHeight - 1 - row * srcHeight / fullHeight;
                int destOffset = (row + top) * bufferWidth + left;
                int step = srcWidth * 65536 / fullWidth;
                int pos = step * skipX;
                int out = destOffset + skipX;

                for(int n = count; n > 0; --n) {
                    pixels[out++] = src[(pos >> 16) * srcWidth + srcColumn];
                    pos += step;
                }
            }

            return;
        }

        // Mode 2: rows are read bottom-up and columns right to left, a half turn. The start
        // position adds 65535 so it begins at the last column, 31 for a 32-wide image, and pos
        // falls by one step per column.
        if(mode == 2) {
            for(int row = skipY; row < height; ++row) {
                int srcRow = srcHeight - 1 - row * srcHeight / fullHeight;
                int destOffset = (row + top) * bufferWidth + left;
                int step = srcWidth * 65536 / fullWidth;
                int pos = 65536 * (srcWidth - 1) - step * skipX + 65535;
                int out = destOffset + skipX;
                int srcRowOffset = srcRow * srcWidth;
                if(!smallImage) {
                    for(int n = count; n > 0; --n) {
                        pixels[out++] = src[(pos >> 16) + srcRowOffset];
                        pos -= step;
                    }
                } else {
                    int srcPos = pos + (srcRowOffset << 16);

                    for(int n = count; n > 0; --n) {
                        pixels[out++] = src[srcPos >> 16];
                        srcPos -= step;
                    }
                }
            }

            return;
        }

        // Mode 3: the opposite quarter turn to mode 1; the destination row picks source column row
        // * srcHeight / fullHeight, and the columns walk the source rows from the last back to the
        // first.
        if(mode == 3) {
            for(int row = skipY; row < height; ++row) {
                int srcColumn = row * srcHeight / fullHeight;
                int destOffset = (row + top) * bufferWidth + left;
                int step = srcWidth * 65536 / fullWidth;
                int pos = 65536 * (srcWidth - 1) - step * skipX + 65535;
                int out = destOffset + skipX;

                for(int n = count; n > 0; --n) {
                    pixels[out++] = src[(pos >> 16) * srcWidth + srcColumn];
                    pos -= step;
                }
            }
        }
    }

    /**
     * Converts the buffer to ARGB at source resolution and returns argbPixels itself. Each output
     * row reads the buffer row under its centre: with a 240-row source and a 120-row buffer, row 5
     * gives 11 * 120 / 240 / 2 = 2.
     */
    public final int[] toArgbPixels() {
        int out = 0;

        for(int row = 0; row < sourceHeight; ++row) {
            int srcOffset = ((row << 1) + 1) * bufferHeight / sourceHeight / 2 * bufferWidth;
            int step = 65536 * bufferWidth / sourceWidth;
            int pos = step / 2;
            // A buffer half as wide writes each pixel twice; any other unequal width samples in
            // 16.16 steps starting half a step in, at the centre of the first output pixel; an
            // equal width copies straight across.
            if(bufferWidth == sourceWidth / 2) {
                int src = srcOffset;

                for(int col = 0; col < bufferWidth; ++col) {
                    short pixel = pixels[src++];
                    int color = lowByteColors[pixel & 255] | highByteColors[pixel >> 8 & 255];
                    argbPixels[out++] = color;
                    argbPixels[out++] = color;
                }
            } else if(bufferWidth != sourceWidth) {
                for(int col = 0; col < sourceWidth; ++col) {
                    short pixel = pixels[srcOffset + (pos >> 16)];
                    argbPixels[out++] = lowByteColors[pixel & 255] | highByteColors[pixel >> 8 & 255];
                    pos += step;
                }
            } else {
                int src = srcOffset;

                for(int col = 0; col < sourceWidth; ++col) {
                    short pixel = pixels[src++];
                    argbPixels[out++] = lowByteColors[pixel & 255] | highByteColors[pixel >> 8 & 255];
                }
            }
        }

        return argbPixels;
    }

    public final int getSourceWidth() {
        return sourceWidth;
    }

    public final int getSourceHeight() {
        return sourceHeight;
    }

    // Sets the view region and tiles the image across it.
    public final void setClip(ScaledImage image, int x, int y, int width, int height) {
        // The new view stays in force for later draws until setClip or a size change replaces it.
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;

        // Tiles start at (x, y) and step by the image's scaled size; each goes through drawSprite,
        // so tiles crossing the right or bottom edge are cut at the view just set.
        for(int tileX = x; tileX < x + width; tileX += image.getScaledWidth()) {
            for(int tileY = y; tileY < y + height; tileY += image.getScaledHeight()) {
                drawSprite(image, tileX, tileY, 20);
            }
        }
    }

    /**
     * Scales the whole image to width by height with nearest-neighbour sampling, converts it to
     * ARGB and writes it row-major with stride width into argbPixels, overwriting earlier
     * toArgbPixels output; returns null when that size would not fit the array.
     */
    public final int[] copyRegion(ScaledImage image, int width, int height) {
        if(width * height > sourceWidth * sourceHeight) {
            return null;
        }

        int[] result = argbPixels;
        int srcWidth = image.getTargetWidth();
        int srcHeight = image.getTargetHeight();
        short[] src = image.pixels;

        for(int row = height - 1; row >= 0; --row) {
            int srcRow = row * srcHeight / height;
            int outOffset = row * width;
            int srcRowOffset = srcRow * srcWidth;

            for(int col = width - 1; col >= 0; --col) {
                short pixel = src[srcRowOffset + col * srcWidth / width];
                result[outOffset + col] = lowByteColors[pixel & 255] | highByteColors[pixel >> 8 & 255];
            }
        }

        return result;
    }
}
