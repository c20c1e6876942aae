/*
 * Loads PNG images from resources or from packed byte arrays, and can recolour them before
 * decoding by rewriting only the palette chunk. A packed array starts with a big-endian short
 * entry count, then one size per entry (a short, or -1 followed by an int), then the PNG bytes of
 * all entries back to back; the loaders parse this header and slice out each entry. Filtering goes
 * through applyPngFilters, which edits palette entries, recomputes that chunk's CRC and leaves
 * pixel data alone. Every image created here adds an estimate of width*height*2 bytes to
 * memoryUsage, and releaseImage subtracts the same estimate.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageTools2 {
   private static ImageTools2 instance = new ImageTools2();  // hack for j2me getClass().getResourceAsStream
   private static int memoryUsage = 0;  // required memory in bytes
   /**
    * Lookup table for the palette CRC, filled on first use in applyPngFilters and reused
    * afterwards.
    */
   private static int[] crcTable = null;
   /**
    * Compared against the first bytes of every slice handed to applyPngFilters.
    */
   private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   /**
    * Compared against each chunk's type field during the chunk walk.
    */
   private static final byte[] paletteChunkType = new byte[]{80, 76, 84, 69};
   private static int luma;  // average palette brightness used by the desaturation filter

   /**
    * Resolves the path through BundleManager.rewriteResource2 before the lookup, so callers pass
    * unrewritten names; yields null when no resource matches.
    */
   private static InputStream openResource(String path) {
      InputStream resourceStream;
      return (resourceStream = instance.getClass().getResourceAsStream(BundleManager.rewriteResource2(path))) == null?null:resourceStream;
   }

   /**
    * Reads a packed array from a resource; any failure is rethrown as GameError whose message
    * names the file and the entry index reached, which is -1 before the size table is read.
    */
   public static Image[] loadImageArray(String filename) {
      int index = -1;

      try {
         InputStream inputStream;
         if((inputStream = openResource(filename)) == null) {
            throw new IOException("file not found!");
         } else {
            DataInputStream dataInputStream;
            short nrOfEntries;
            // Count and sizes are big-endian as DataInputStream reads them; a count of zero or
            // less is rejected.
            if((nrOfEntries = (dataInputStream = new DataInputStream(inputStream)).readShort()) <= 0) {
               throw new IllegalArgumentException(new StringBuffer().append("number (").append(nrOfEntries).append(") of images not valid").toString());
            } else {
               int[] varSize = new int[nrOfEntries];
               Image[] images = new Image[nrOfEntries];
               int maxImageSize = 0;

               for(index = 0; index < nrOfEntries; ++index) {
                  varSize[index] = dataInputStream.readShort();
                  // Size escape: a short of -1 means the real size follows as an int, e.g. bytes
                  // FF FF 00 01 11 70 give 70000, which does not fit a signed short.
                  if(varSize[index] == -1) {
                     varSize[index] = dataInputStream.readInt();
                  }

                  maxImageSize = Math.max(maxImageSize, varSize[index]);
               }

               if(maxImageSize <= 0) {
                  throw new IllegalArgumentException(new StringBuffer().append("invalid max size (").append(maxImageSize).append(") determined").toString());
               } else {
                  // One buffer sized for the largest entry is reused for every image; each entry
                  // overwrites its start and only its first varSize[index] bytes are decoded.
                  byte[] byteBuffer = new byte[maxImageSize];

                  for(index = 0; index < varSize.length; ++index) {
                     int totalRead = 0;

                     int n;
                     // read may return fewer bytes than asked, so this loops until the entry is
                     // filled or the stream ends.
                     do {
                        if((n = dataInputStream.read(byteBuffer, totalRead, varSize[index] - totalRead)) != -1) {
                           totalRead += n;
                        }
                     } while(n != -1 && totalRead < varSize[index]);

                     // Ending early would leave a partial PNG, so it is reported instead of
                     // decoded.
                     if(n == -1 && totalRead < varSize[index]) {
                        throw new IllegalArgumentException("read image data is incomplete");
                     }

                     images[index] = createImageFromBytes(byteBuffer, 0, varSize[index]);
                  }

                  dataInputStream.close();
                  System.gc();
                  return images;
               }
            }
         }
      } catch (Exception e) {
         throw sneakyThrow(new Exception(new StringBuffer().append("ImageTools.loadImageArray() \"").append(filename).append("\" index ").append(index).append(" [msg: \"").append(e.getMessage()).append("\" class: ").append(e.getClass().getName()).append("]").toString()));
      }
   }

   /**
    * Recolours with hue, saturation and brightness only; the zeroed desaturation and gains keep
    * the final colour step disabled.
    */
   public static Image[] loadImageArrayPlain(byte[] xpakData, int hue, int saturation, int brightness) {
      return decodeImageArray(xpakData, hue, saturation, brightness, 0, 0, 0, 0);
   }

   /**
    * Unlike loadImageArray, the count is not range-checked and every entry passes through
    * applyPngFilters before decoding, even when all adjustments are zero, in which case the
    * slice's bytes come back unchanged.
    */
   public static Image[] decodeImageArray(byte[] xpakData, int hue, int saturation, int brightness, int desaturation, int rGain, int gGain, int bGain) {
      try {
         DataInputStream dataInputStream;
         short nrOfEntries = (dataInputStream = new DataInputStream(new ByteArrayInputStream(xpakData))).readShort();
         int[] varSize = new int[nrOfEntries];
         Image[] images = new Image[nrOfEntries];
         int maxImageSize = 0;

         for(int i = 0; i < nrOfEntries; ++i) {
            varSize[i] = dataInputStream.readShort();
            if(varSize[i] == -1) {
               varSize[i] = dataInputStream.readInt();
            }

            maxImageSize = Math.max(maxImageSize, varSize[i]);
         }

         // ByteArrayInputStream.available() is the unread byte count, so this difference is the
         // header length: with two short-sized entries it is 2+2+2 = 6, and each -1 escaped entry
         // takes 6 bytes instead of 2.
         int imageOffset = xpakData.length - dataInputStream.available();
         dataInputStream.close();

         for(int index = 0; index < varSize.length; ++index) {
            int len = varSize[index];
            byte[] imageBytes;
            // An entry lacking pngSignature makes applyPngFilters return null, so reading its
            // length throws and the catch turns it into GameError.
            images[index] = createImageFromBytes(imageBytes = applyPngFilters(xpakData, imageOffset, len, false, hue, saturation, brightness, desaturation, rGain, gGain, bGain), 0, imageBytes.length);
            imageOffset += varSize[index];
         }

         return images;
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Returns new images; the input array and its images are left as they are.
    */
   public static Image[] setImageArrayAlpha(Image[] images, int alphaLevel) {
      Image[] image2 = new Image[images.length];

      for(int i = 0; i < images.length; ++i) {
         image2[i] = setImageAlpha(images[i], alphaLevel);
      }

      return image2;
   }

   /**
    * Decodes only the entry at index from a packed array, unfiltered; an index outside 0..count-1
    * returns null, and a malformed header ends in GameError with a fixed message.
    */
   public static Image loadImageFromXpakIndex(byte[] data, int index) {
      DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

      try {
         short nrOfEntries = dataInputStream.readShort();
         int[] varSize = new int[nrOfEntries];

         for(int i = 0; i < nrOfEntries; ++i) {
            varSize[i] = dataInputStream.readShort();
            if(varSize[i] == -1) {
               varSize[i] = dataInputStream.readInt();
            }
         }

         // Offset of the first PNG: total length minus what the stream has not yet read.
         int offset = data.length - dataInputStream.available();
         dataInputStream.close();
         System.gc();

         for(int i = 0; i < varSize.length; ++i) {
            if(i == index) {
               return createImageFromBytes(data, offset, varSize[i]);
            }

            // Skip over the earlier entries' bytes to reach the wanted one.
            offset += varSize[i];
         }

         return null;
      } catch (Exception e) {
         throw new GameError("ImageTools.createImageFromXpak() error");
      }
   }

   public static Image decodeImageFromBytes(byte[] data, int offset, int length) {
      byte[] byte_out;
      // invert is true with every other setting zero, so the result is the image with each palette
      // colour inverted, e.g. (10,200,255) becomes (245,55,0).
      return createImageFromBytes(byte_out = applyPngFilters(data, offset, length, true, 0, 0, 0, 0, 0, 0, 0), 0, byte_out.length);
   }

   /**
    * Brightness plus per-channel percentage gains; hue, saturation and desaturation stay off, so
    * the luma term adds nothing.
    */
   public static Image decodeImageWithBrightness(byte[] data, int offset, int length, int brightness, int r, int g, int b) {
      byte[] byte_out;
      return createImageFromBytes(byte_out = applyPngFilters(data, offset, length, false, 0, 0, brightness, 0, r, g, b), 0, byte_out.length);
   }

   /**
    * Hue shift in degrees, saturation percent and desaturation; a nonzero desaturation also
    * recomputes luma from this palette.
    */
   public static Image decodeImageWithColor(byte[] data, int offset, int length, int hue, int saturation, int desaturation) {
      byte[] byte_out;
      return createImageFromBytes(byte_out = applyPngFilters(data, offset, length, false, hue, saturation, 0, desaturation, 0, 0, 0), 0, byte_out.length);
   }

   /**
    * Scales each pixel's existing alpha by alphaLevel percent, e.g. alpha 200 at 50 becomes 100;
    * RGB is kept and the result is a new RGB image counted in memoryUsage.
    */
   public static Image setImageAlpha(Image image, int alphaLevel) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] rgbData = new int[width * height];
      int scanLength;
      image.getRGB(rgbData, 0, scanLength = image.getWidth(), 0, 0, scanLength, image.getHeight());
      int _alpha = alphaLevel;

      for(int pixelIndex = 0; pixelIndex < rgbData.length / width; ++pixelIndex) {
         for(int index = 0; index < width; ++index) {
            int newAlpha = (rgbData[pixelIndex * width + index] >>> 24) * _alpha / 100;
            rgbData[pixelIndex * width + index] = rgbData[pixelIndex * width + index] & 16777215 | newAlpha << 24;
         }
      }

      Image alphaImage;
      trackImageMemory(alphaImage = Image.createRGBImage(rgbData, width, height, true));
      return alphaImage;
   }

   /**
    * Replaces rather than scales the top byte of each pixel with alphaLevel, so it expects 0..255;
    * only pixels.length/width full rows are touched and any trailing partial row is left
    * unchanged.
    */
   public static void fillAlpha(int[] pixels, int width, int alphaLevel) {
      for(int pixelIndex = 0; pixelIndex < pixels.length / width; ++pixelIndex) {
         for(int index = 0; index < width; ++index) {
            pixels[pixelIndex * width + index] = pixels[pixelIndex * width + index] & 16777215 | alphaLevel << 24;
         }
      }
   }

   /**
    * Copies src into dest with its top-left corner at (xOffset, yOffset) and no clipping, so the
    * caller must make it fit; e.g. xOffset 2, yOffset 1, destWidth 10 sends src pixel 0 to dest
    * index 12.
    */
   public static void copyPixelRows(int[] srcPixels, int srcWidth, int[] destPixels, int destWidth, int xOffset, int yOffset) {
      for(int rowIndex = 0; rowIndex < srcPixels.length / srcWidth; ++rowIndex) {
         for(int index = 0; index < srcWidth; ++index) {
            destPixels[xOffset + (yOffset + rowIndex) * destWidth + index] = srcPixels[rowIndex * srcWidth + index];
         }
      }
   }

   public static byte[] readFileBytes(String filePath) {
      try {
         InputStream inputStream;
         if((inputStream = openResource(filePath)) == null) {
            throw new IOException(new StringBuffer().append("file \"").append(filePath).append("\" ").append("not found!").toString());
         } else {
            int bufferSize;
            // available() only sizes the chunk buffer, falling back to 512 when it reports 0; the
            // loop below reads until end of stream regardless.
            byte[] fileContents = new byte[bufferSize = inputStream.available() == 0?512:inputStream.available()];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int bytesRead;
            while((bytesRead = inputStream.read(fileContents, 0, bufferSize)) != -1) {
               byteArrayOutputStream.write(fileContents, 0, bytesRead);
            }

            inputStream.close();
            return byteArrayOutputStream.toByteArray();
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * No bounds check: startIndex + pattern.length must not exceed sourceBytes.length.
    */
   private static boolean startsWithBytes(byte[] sourceBytes, int startIndex, byte[] pattern) {
      int length = pattern.length;

      for(int index = 0; index < length; ++index) {
         if(sourceBytes[startIndex + index] != pattern[index]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns null when the slice does not start with pngSignature; otherwise the result holds the
    * PNG with only its palette entries and that chunk's CRC changed, and if no palette chunk is
    * found the copy comes back unmodified.
    */
   private static byte[] applyPngFilters(byte[] data, final int offset, final int size, boolean invert, int hue, int saturation, int brightness, int desaturation, int rGain, int gGain, int bGain) {
      if(!startsWithBytes(data, offset, pngSignature)) {
         return null;
      } else {
         boolean hasHue = hue != 0;
         boolean hasSaturation = saturation != 0;
         boolean hasBrightness = brightness != 0;
         boolean hasColor = desaturation != 0 || rGain != 0 || gGain != 0 || bGain != 0;
         // Nothing to apply: the input array itself is returned when the slice is the whole array,
         // so callers must not modify the result; otherwise a plain copy.
         if(desaturation == 0 && !hasColor && !invert && !hasHue && !hasSaturation && !hasBrightness) {
            if(offset == 0 && size == data.length) {
               return data;
            } else {
               byte[] copy = new byte[size];
               System.arraycopy(data, offset, copy, 0, size);
               return copy;
            }
         } else {
            byte[] byteArray = new byte[size];
            System.arraycopy(data, offset, byteArray, 0, size);
            // The chunk walk starts after the eight signature bytes; each chunk is a 4-byte
            // big-endian length, a 4-byte type, the data and a 4-byte CRC.
            int index = 8;
            int length = 0;
            int palOffset = 0;

            // walk the PNG chunks until the PLTE chunk is found
            while(index < size) {
               length = (byteArray[index] << 24) + (byteArray[index + 1] << 16) + (byteArray[index + 2] << 8) + (byteArray[index + 3] & 255);
               if(startsWithBytes(byteArray, index + 4, paletteChunkType)) {
                  palOffset = index;
                  break;
               }

               // Skip length + 12 bytes to the next chunk; a negative length ends the walk with no
               // palette found.
               index += length + 8 + 4;
               if(length < 0) {
                  index = size;
               }
            }

            // palOffset stays 0 when no palette chunk was found, since a real chunk cannot start
            // before index 8.
            if(palOffset > 0) {
               // Each palette entry is an RGB triple, so a 48-byte chunk holds 16 entries; sL
               // points at the first data byte, past length and type.
               int count = length / 3;
               int sL = palOffset + 4 + 4;
               // luma is the 30/59/11 weighted mix of the average red, green and blue across the
               // palette, e.g. averages (100,150,50) give (3000+8850+550)/100 = 124; it lives in a
               // static field and is only refreshed here.
               if(desaturation != 0) {
                  int rAvg = 0;
                  int gAvg = 0;
                  int bAvg = 0;

                  for(int i = 0; i < count; ++i) {
                     rAvg += byteArray[sL + i * 3] & 255;
                     gAvg += byteArray[sL + i * 3 + 1] & 255;
                     bAvg += byteArray[sL + i * 3 + 2] & 255;
                  }

                  rAvg /= count;
                  gAvg /= count;
                  bAvg /= count;
                  luma = (rAvg * 30 + gAvg * 59 + bAvg * 11) / 100;
               }

               // Steps run in a fixed order for each entry: invert, hue rotation, saturation,
               // brightness, then desaturation and gains, with one clamp to 0..255 at the end, so
               // intermediate values may leave that range.
               for(int i = 0; i < count; ++i) {
                  int r = byteArray[sL] & 255;
                  int g = byteArray[sL + 1] & 255;
                  int b = byteArray[sL + 2] & 255;
                  if(invert) {
                     r = 255 - r;
                     g = 255 - g;
                     b = 255 - b;
                  }

                  // Integer RGB to HSV: hue in degrees 0..359, saturation scaled to 0..255 and
                  // value = max; the hue offset is then added and wrapped once, so offsets are
                  // expected within -360..360.
                  if(hasHue) {
                     int max = Math.max(Math.max(r, g), b);
                     int min = Math.min(Math.min(r, g), b);
                     int hue_;
                     if(max == min) {
                        hue_ = 0;
                     } else {
                        if(r == max) {
                           hue_ = (g - b) * 60 / (max - min);
                        } else if(g == max) {
                           hue_ = 120 + (b - r) * 60 / (max - min);
                        } else if(b == max) {
                           hue_ = 240 + (r - g) * 60 / (max - min);
                        } else {
                           hue_ = 0;
                        }

                        if(hue_ < 0) {
                           hue_ += 360;
                        }
                     }

                     int sHC = max == 0?0:255 * (max - min) / max;
                     int hHC = hue_ + hue;
                     if(hHC < 0) {
                        hHC += 360;
                     }

                     if(hHC >= 360) {
                        hHC -= 360;
                     }

                     // Gray input (saturation 0) stays gray whatever the hue offset.
                     if(sHC == 0) {
                        r = g = b = max;
                     } else {
                        // HSV back to RGB: oX picks the 60-degree sector and hHC is reused first
                        // as the position within it, then as the rising component; e.g. pure red
                        // (255,0,0) with hue 120 gives sector 2, p 0, q 255, rising 0, so case 2
                        // yields (0,255,0).
                        int oX = hHC / 60;
                        hHC %= 60;
                        int pHC = max * (255 - sHC) / 255;
                        int qHC = max * (255 - sHC * hHC / 60) / 255;
                        hHC = max * (255 - sHC * (60 - hHC) / 60) / 255;
                        switch(oX) {
                        case 0:
                           r = max;
                           g = hHC;
                           b = pHC;
                           break;
                        case 1:
                           r = qHC;
                           g = max;
                           b = pHC;
                           break;
                        case 2:
                           r = pHC;
                           g = max;
                           b = hHC;
                           break;
                        case 3:
                           r = pHC;
                           g = qHC;
                           b = max;
                           break;
                        case 4:
                           r = hHC;
                           g = pHC;
                           b = max;
                           break;
                        case 5:
                           r = max;
                           g = pHC;
                           b = qHC;
                        }
                     }
                  }

                  int l;
                  // Moves each channel away from the 30/59/11 gray by saturation percent: -100
                  // gives gray, and (200,100,100) at 50 has gray 130 and becomes (235,85,85).
                  if(hasSaturation) {
                     l = saturation;
                     int gray = (30 * r + 59 * g + 11 * b) / 100;
                     r += (r - gray) * l / 100;
                     g += (g - gray) * l / 100;
                     b += (b - gray) * l / 100;
                  }

                  // Negative brightness scales toward black, with -100 giving black; positive
                  // moves toward white by that percentage, e.g. 100 at 50 becomes 100 + 155*50/100
                  // = 177.
                  if(hasBrightness) {
                     l = brightness;
                     if(brightness < 0) {
                        r = r * (l + 100) / 100;
                        g = g * (l + 100) / 100;
                        b = b * (l + 100) / 100;
                     } else {
                        r += (255 - r) * l / 100;
                        g += (255 - g) * l / 100;
                        b += (255 - b) * l / 100;
                     }
                  }

                  // desaturation works like saturation but around the palette-wide luma instead of
                  // each entry's own gray; the gains then scale each channel by their percentage,
                  // e.g. rGain 20 turns 100 into 120.
                  if(hasColor) {
                     r += (r - luma) * desaturation / 100;
                     g += (g - luma) * desaturation / 100;
                     b += (b - luma) * desaturation / 100;
                     r += r * rGain / 100;
                     g += g * gGain / 100;
                     b += b * bGain / 100;
                  }

                  byteArray[sL] = (byte)Math.min(Math.max(r, 0), 255);
                  byteArray[sL + 1] = (byte)Math.min(Math.max(g, 0), 255);
                  byteArray[sL + 2] = (byte)Math.min(Math.max(b, 0), 255);
                  sL += 3;
               }

               // recompute the CRC over the PLTE chunk type and data
               int remaining = length + 4;
               // The CRC covers type plus data, so it starts four bytes after palOffset, at the
               // type, and runs length + 4 bytes.
               index = palOffset + 8 - 4;
               byte[] bR = byteArray;
               // Table built on first use and cached for later calls.
               if(crcTable == null) {
                  crcTable = new int[256];

                  for(int n = 0; n < 256; ++n) {
                     int cn = n;
                     int k = 8;

                     while(--k >= 0) {
                        if((cn & 1) != 0) {
                           cn = -306674912 ^ cn >>> 1;
                        } else {
                           cn >>>= 1;
                        }
                     }

                     crcTable[n] = cn;
                  }
               }

               // The register starts all ones and is complemented at the end; the 32-bit result is
               // masked into a long so it is non-negative before being split into bytes.
               int cV = -1;

               while(--remaining >= 0) {
                  cV = crcTable[(cV ^ bR[index++]) & 255] ^ cV >>> 8;
               }

               long crc = ~cV & 4294967295L;
               // sL has advanced past all count triples, which for a length that is a multiple of
               // three is the chunk's CRC field; the CRC is stored big-endian.
               byteArray[sL] = (byte)((int)(crc >>> 24 & 255L));
               byteArray[sL + 1] = (byte)((int)(crc >>> 16 & 255L));
               byteArray[sL + 2] = (byte)((int)(crc >>> 8 & 255L));
               byteArray[sL + 3] = (byte)((int)(crc & 255L));
            }

            return byteArray;
         }
      }
   }

   /**
    * Tries the platform loader on the rewritten path first; if that throws anything, falls back to
    * reading the bytes via readFileBytes, which fails with GameError when the resource is missing.
    */
   public static Image loadImage(String filename) {
      Image image;

      try {
         image = Image.createImage(BundleManager.rewriteResource2(filename));
      } catch (Throwable e) {
         byte[] bytes;
         image = Image.createImage(bytes = readFileBytes(filename), 0, bytes.length);
      }

      trackImageMemory(image);
      return image;
   }

   /**
    * Single creation point for byte-decoded images, so each is counted in memoryUsage.
    */
   private static Image createImageFromBytes(byte[] imageData, int offset, int length) {
      Image image;
      trackImageMemory(image = Image.createImage(imageData, offset, length));
      return image;
   }

   public static void releaseImages(Image[] images) {
      if(images != null) {
         for(int i = 0; i < images.length; ++i) {
            releaseImage(images[i]);
         }
      }

   }

   /**
    * Only lowers the memoryUsage estimate by the same width*height*2 that trackImageMemory added;
    * the image itself is untouched, and passing it twice subtracts twice.
    */
   public static void releaseImage(Image image) {
      if(image != null) {
         int height = image.getHeight();
         int width;
         int size = (width = image.getWidth()) * height << 1;
         memoryUsage -= size;
      }

   }

   /**
    * The estimate is two bytes per pixel, e.g. a 100x50 image adds 10000.
    */
   private static void trackImageMemory(Image image) {
      int height = image.getHeight();
      int width;
      int size = (width = image.getWidth()) * height << 1;
      memoryUsage += size;
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static RuntimeException sneakyThrow(Throwable thrown) {
      // Never returns: it throws a GameError built from thrown.toString(), and callers write throw
      // sneakyThrow(...) only to satisfy the compiler's flow analysis.
      throw new GameError(thrown.toString());
   }
}
