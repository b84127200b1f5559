/*
 * Converts images to and from the pixel formats named by ImageFormat. toBytes redraws a
 * BufferedImage into an ABGR or 565 buffer and packs its pixels into the chosen layout: 16-bit
 * channel packings, reordered 32-bit pixels, DXT3 or DXT5 blocks through the jsquish encoder, or
 * one averaged value per 16x16 block for T517. It then writes two header bytes and the
 * raw-deflated result. decodeDXT3 and decodeDXT5 walk 16-byte blocks, build each block's color,
 * alpha and index tables with the private helpers, and write four-byte pixels through setPixel.
 * decodePixelFormat517 reverses the T517 packing by repeating each stored value over its 16x16
 * block.
 */
package maple.provider.wz;

import com.github.memo33.jsquish.Squish;
import com.github.memo33.jsquish.Squish.CompressionType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import maple.provider.wz.property.WzCanvasProperty.ImageFormat;

public class WzCanvasUtil {
	private static final int RGB565_R_MASK = 0xF800;
	private static final int RGB565_G_MASK = 0x07E0;
	private static final int RGB565_B_MASK = 0x001F;
	
	/**
	 * The image is first redrawn into a 16-bit 565 buffer for RGB565 and T517, and into 4-byte
	 * ABGR for every other format. The result is two header bytes, low byte first, followed
	 * by raw deflate data.
	 */
	public static byte[] toBytes(BufferedImage img, ImageFormat newFormat, int header) throws IOException {
		// Both 565 formats read shorts from a USHORT_565_RGB raster, and all others read bytes
		// from a 4BYTE_ABGR raster. Drawing into a new image of that type converts any other
		// source type, while an image already of the right type is used as it is.
		if(newFormat == ImageFormat.RGB565 || newFormat == ImageFormat.T517) {
			if(img.getType() != BufferedImage.TYPE_USHORT_565_RGB) {
				BufferedImage newImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_565_RGB);
				newImg.getGraphics().drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
				img = newImg;
			}
		} else if(img.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
			BufferedImage newImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			newImg.getGraphics().drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
			img = newImg;
		}
		// Only one of the two buffers is set: the byte array holds A, B, G, R per pixel, and the
		// short array holds one 565 value per pixel.
		DataBufferByte imgData8bit = (newFormat != ImageFormat.RGB565 && newFormat != ImageFormat.T517) ? (DataBufferByte) img.getRaster().getDataBuffer() : null;
		DataBufferUShort imgData16bit = (newFormat != ImageFormat.RGB565 && newFormat != ImageFormat.T517) ? null : (DataBufferUShort) img.getRaster().getDataBuffer();
		byte[] pixels = imgData8bit == null ? null : imgData8bit.getData();
		short[] shortPixels = imgData16bit == null ? null : imgData16bit.getData();
		int imageWidth = img.getWidth();
		int imageHeight = img.getHeight();
		byte[] ret;
		switch(newFormat) {
		case RGBA4:
			ret = new byte[imageWidth * imageHeight * 2];
			// Packs A,B,G,R into two bytes using the top four bits of each channel: the first byte
			// is B low and G high, the second R low and A high. For A=0xFF, B=0x20, G=0x40, R=0x80
			// the bytes are 0x42 and 0xF8.
			for(int i = 0; i < ret.length / 2; i++) {
				ret[i * 2 + 0] = (byte) ((pixels[i * 4 + 1] & 0xFF) >>> 4);
				ret[i * 2 + 0] |= (pixels[i * 4 + 2] & 0xF0);
				ret[i * 2 + 1] = (byte) ((pixels[i * 4 + 3] & 0xFF) >>> 4);
				ret[i * 2 + 1] |= (pixels[i * 4 + 0] & 0xF0);
			}
			break;
		case RGBA5551: {
			ret = new byte[imageWidth * imageHeight * 2];
			for (int i = 0; i < ret.length / 2; i++) {
				// A,B,G,R give one short, low byte first: the top bit of A, then 5 bits each of R,
				// G and B.
				int pixel = ((pixels[i * 4 + 0] & 0x80) << 8) | ((pixels[i * 4 + 3] & 0xF8) << 7)
						| ((pixels[i * 4 + 2] & 0xF8) << 2) | ((pixels[i * 4 + 1] & 0xF8) >>> 3);
				ret[(i * 2) + 0] = (byte) pixel;
				ret[(i * 2) + 1] = (byte) (pixel >>> 8);
			}
			break;
		}
		case RGB565:
			ret = new byte[imageWidth * imageHeight * 2];
			// The redraw already gives 565 values, so each short is only split into two bytes, low
			// byte first.
			for(int i = 0; i < shortPixels.length; i++) {
				ret[(i * 2) + 0] = (byte) shortPixels[i];
				ret[(i * 2) + 1] = (byte) (shortPixels[i] >>> 8);
			}
			break;
		case RGBA8:
			ret = new byte[imageWidth * imageHeight * 4];
			// Rotates each pixel from A,B,G,R to B,G,R,A.
			for(int i = 0; i < ret.length; i+=4) {
				ret[i + 0] = pixels[i + 1];
				ret[i + 1] = pixels[i + 2];
				ret[i + 2] = pixels[i + 3];
				ret[i + 3] = pixels[i + 0];
			}
			break;
		case DXT3:
			// Both DXT layouts store 16 bytes per 4x4 block, which is one byte per pixel: an 8x8
			// image gives 4 blocks and 64 bytes.
			ret = new byte[imageWidth * imageHeight];
			convertABGRToRGBA(pixels); // the encoder takes RGBA, as for dxt5 below
			// The reorder works in place, so when img was already 4BYTE_ABGR the caller's own
			// raster ends up in R,G,B,A order.
			Squish.compressImage(pixels, imageWidth, imageHeight, ret, CompressionType.DXT3);
			break;
		case DXT5:
			ret = new byte[imageWidth * imageHeight];
			convertABGRToRGBA(pixels); // needs reordered buffer for dxt5 encode
			Squish.compressImage(pixels, imageWidth, imageHeight, ret, CompressionType.DXT5);
			break;
		case T517:
			// one averaged RGB565 value per 16x16 block
			ret = new byte[imageWidth * imageHeight / 128];
			// Each block is 256 pixels stored in 2 bytes, so a 32x16 image gives two blocks and 4
			// bytes. Only whole blocks are read: with a width of 40 there are two block columns
			// and the last 8 pixel columns are not read.
			for (int colBlock = 0; colBlock < imageWidth / 16; colBlock++) {
				for (int rowBlock = 0; rowBlock < imageHeight / 16; rowBlock++) {
					int sumr, sumg, sumb;
					sumr = sumg = sumb = 0;
					for (int row = 0; row < 16; row++) {
						for (int col = 0; col < 16; col++) {
							// Offset of the start of the pixel row being read in the row-major
							// short array.
							int fullPixelRows = (rowBlock * 16 + row) * imageWidth;
							short pixel = shortPixels[fullPixelRows + colBlock * 16 + col];
							sumr += ((pixel & RGB565_R_MASK) >>> 11);
							sumg += ((pixel & RGB565_G_MASK) >>> 5);
							sumb += (pixel & RGB565_B_MASK);
						}
					}
					// Dividing each sum by 256 averages the block: 256 pixels of red 31 sum to
					// 7936, which gives 31 again.
					sumr /= 0x100;
					sumg /= 0x100;
					sumb /= 0x100;
					short newValue = (short) (((sumr & 0x1F) << 11) | ((sumg & 0x3F) << 5) | (sumb & 0x1F));
					// Blocks are stored row-major, two bytes each; with four block columns, the
					// block at row 1, column 2 starts at byte 12.
					int index = (rowBlock * (imageWidth / 16) + colBlock) * 2;
					ret[index + 0] = (byte) newValue; // little endian
					ret[index + 1] = (byte) ((newValue & 0xFF00) >>> 8);
				}
			}
			break;
		default:
			throw new IllegalStateException("Tried to write unknown image format : " + newFormat);
		}
		// The initial size is only a starting capacity; the stream grows as needed.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(ret.length / 2)) {
			// write(int) keeps only the low eight bits, so these two calls store the header low
			// byte first: 0x0102 becomes 0x02, 0x01.
			baos.write(header & 0xFF);
			baos.write(header >>> 8);
			// nowrap writes no zlib header or checksum. The inner stream must close, which
			// finishes the deflate data, before toByteArray runs. Closing it does not end the
			// given deflater, so that is ended here.
			Deflater deflater = new Deflater(5, true);
			try (DeflaterOutputStream out = new DeflaterOutputStream(baos, deflater, true)) {
				out.write(ret);
				out.flush();
			} finally {
				deflater.end();
			}
			return baos.toByteArray();
		}
	}

	/**
	 * Reorders each four-byte group in place from A,B,G,R to R,G,B,A. A and B are saved first
	 * because their slots are overwritten before they are moved.
	 */
	private static void convertABGRToRGBA(byte[] abgr) {
		for (int i = 0; i < abgr.length; i += 4) {
			byte a = abgr[i + 0];
			byte b = abgr[i + 1];
			abgr[i + 0] = abgr[i + 3];
			abgr[i + 1] = abgr[i + 2];
			abgr[i + 2] = b;
			abgr[i + 3] = a;
		}
	}

	/**
	 * Expects width and height in multiples of 4 and returns R,G,B,A bytes, four per pixel. Each
	 * 16-byte block holds 8 bytes of 4-bit alpha, two little-endian 565 endpoints, then 4 bytes of
	 * 2-bit color indices.
	 */
	public static byte[] decodeDXT3(byte[] in, int width, int height) {
        byte[] ret = new byte[width * height * 4];
        Color[] colorTable = new Color[4];
        int[] colorIdxTable = new int[16];
        byte[] alphaTable = new byte[16];
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
            	// Blocks are read row-major, so the block at (x, y) starts at (y/4 * width/4 +
            	// x/4) * 16, which is x*4 + y*width; with width 8, the block at (4, 4) starts at
            	// byte 48.
            	int off = x * 4 + y * width;
            	getAlphaTableDXT3(alphaTable, in, off);
            	int u0 = (in[off + 8] & 0x000000FF) | (((in[off + 9]) & 0x000000FF) << 8);
                int u1 = (in[off + 10] & 0x000000FF) | (((in[off + 11]) & 0x000000FF) << 8);
                getColorTable(colorTable, (short) u0, (short) u1);
                getColorIndexTable(colorIdxTable, in, off + 12);
                for (int j = 0; j < 4; j++) {
                    for (int i = 0; i < 4; i++) {
                        // The tables list the block's pixels row by row, so entry j*4+i is the
                        // pixel at column i, row j.
                        setPixel(ret, x + i, y + j, width, colorTable[colorIdxTable[j * 4 + i]], alphaTable[j * 4 + i]);
                    }
                }
            }
        }
        return ret;
    }
	
	/**
	 * Walks blocks and writes output as decodeDXT3 does, but the first 8 bytes of a block hold two
	 * alpha endpoints and sixteen 3-bit indices into an eight-entry alpha table.
	 */
	public static byte[] decodeDXT5(byte[] in, int width, int height) {
        byte[] ret = new byte[width * height * 4];
        Color[] colorTable = new Color[4];
        int[] colorIdxTable = new int[16];
        byte[] alphaTable = new byte[8];
        int[] alphaIdxTable = new int[16];
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
            	int off = x * 4 + y * width;
            	getAlphaTableDXT5(alphaTable, in[off + 0], in[off + 1]);
            	getAlphaIndexTableDXT5(alphaIdxTable, in, off + 2);
            	int u0 = (in[off + 8] & 0x000000FF) | (((in[off + 9]) & 0x000000FF) << 8);
                int u1 = (in[off + 10] & 0x000000FF) | (((in[off + 11]) & 0x000000FF) << 8);
            	getColorTable(colorTable, (short) u0, (short) u1);
            	getColorIndexTable(colorIdxTable, in, off + 12);
            	for (int j = 0; j < 4; j++) {
                    for (int i = 0; i < 4; i++) {
                        setPixel(ret, x + i, y + j, width, colorTable[colorIdxTable[j * 4 + i]], alphaTable[alphaIdxTable[j * 4 + i]]);
                    }
                }
            }
        }
        return ret;
    }
	
	
	private static void getAlphaTableDXT3(byte[] alpha, byte[] rawData, int offset) {
		// Each byte gives two pixels, low nibble first.
		for(int i = 0; i < 16; i+=2, offset++) {
			alpha[i + 0] = (byte) (rawData[offset] & 0x0F);
			alpha[i + 1] = (byte) ((rawData[offset] & 0xF0) >> 4);
		}
		// Copying the nibble into the high half widens 4 bits to 8 and spreads 0..15 over 0..255:
		// 0xA becomes 0xAA.
		for(int j = 0; j < 16; j++) {
			alpha[j] |= (alpha[j] << 4);
		}
	}
	
	private static void getAlphaTableDXT5(byte[] alpha, byte a0, byte a1) {
		int c0 = a0 & 0xFF, c1 = a1 & 0xFF;
		alpha[0] = a0;
		alpha[1] = a1;
		// The unsigned order of the endpoints picks the mode. If the first is larger, six values
		// lie between them; otherwise four do, and the table ends with 0 and 255. With endpoints
		// 255 and 0, entry 2 is (6*255 + 3) / 7 = 219.
		if(Byte.compareUnsigned(a0, a1) > 0) {
			for(int i = 2; i < 8; i++) {
				alpha[i] = (byte) (((8 - i) * c0 + (i - 1) * c1 + 3) / 7);
			}
		} else {
			for(int i = 2; i < 6; i++) {
				alpha[i] = (byte) (((6 - i) * c0 + (i - 1) * c1 + 2) / 5);
			}
			alpha[6] = 0;
			alpha[7] = (byte) 0xFF;
		}
	}
	
	private static void getAlphaIndexTableDXT5(int[] alphaIndex, byte[] rawData, int offset) {
		// The six index bytes form two 24-bit little-endian groups, each holding eight 3-bit
		// indices, lowest bits first.
		for(int i = 0; i < 16; i+=8, offset+=3) {
			int flags = 
					(rawData[offset + 0] & 0xFF) | 
					((rawData[offset + 1] & 0xFF) << 8) |
					((rawData[offset + 2] & 0xFF) << 16);
			for(int j = 0; j < 8; j++) {
				int mask = 0x07 << (3 * j);
				alphaIndex[i + j] = (flags & mask) >>> (3 * j);
			}
		}
	}
	
	private static void getColorTable(Color[] color, short c0, short c1) {
		color[0] = RGB565ToColor(c0);
		color[1] = RGB565ToColor(c1);
		// The unsigned order of the endpoints picks the mode. If the first is larger, entries 2
		// and 3 lie one and two thirds of the way toward the second, rounded; otherwise entry 2 is
		// their midpoint and entry 3 is black.
		if(Short.compareUnsigned(c0, c1) > 0) {
			color[2] = new Color(
					(2 * color[0].getRed() + color[1].getRed() + 1) / 3,
					(2 * color[0].getGreen() + color[1].getGreen() + 1) / 3,
					(2 * color[0].getBlue() + color[1].getBlue() + 1) / 3,
					255);
			color[3] = new Color(
					(color[0].getRed() + 2 * color[1].getRed() + 1) / 3, 
					(color[0].getGreen() + 2 * color[1].getGreen() + 1) / 3, 
					(color[0].getBlue() + 2 * color[1].getBlue() + 1) / 3, 
					255);
		} else {
			color[2] = new Color(
					(color[0].getRed() + color[1].getRed()) / 2,
					(color[0].getGreen() + color[1].getGreen()) / 2,
					(color[0].getBlue() + color[1].getBlue()) / 2, 
					255);
			color[3] = Color.BLACK;
		}
	}
	
	private static void getColorIndexTable(int[] colorIndex, byte[] rawData, int offset) {
		// Each byte covers one row of four pixels at two bits per pixel, with the lowest bits for
		// the leftmost pixel.
		for(int i = 0; i < 16; i+=4, offset++) {
			colorIndex[i + 0] = rawData[offset] & 0x03;
			colorIndex[i + 1] = (rawData[offset] & 0x0C) >> 2;
			colorIndex[i + 2] = (rawData[offset] & 0x30) >> 4;
			colorIndex[i + 3] = (rawData[offset] & 0xC0) >> 6;
		}
	}
	
	/**
	 * Widens the 5-bit and 6-bit channels to 8 bits by copying their top bits into the freed low
	 * bits, so the maximum maps to 255: red 31 gives 248|7 = 255, and red 16 gives 128|4 = 132.
	 * Masking before the shift drops any sign bits of a negative short.
	 */
	public static Color RGB565ToColor(short val) {
        int r = (val & RGB565_R_MASK) >> 11;
        int g = (val & RGB565_G_MASK) >> 5;
        int b = (val & RGB565_B_MASK);
        return new Color((r << 3) | (r  >> 2), (g << 2) | (g >> 4), (b << 3) | (b >> 2));
    }
	
	/**
	 * Writes R, G, B, then A into the pixel's four-byte slot, in row-major order.
	 */
	private static void setPixel(byte[] pixelData, int x, int y, int width, Color color, byte alpha) {
		int offset = (y * width + x) * 4;
		pixelData[offset + 0] = (byte) color.getRed();
		pixelData[offset + 1] = (byte) color.getGreen();
		pixelData[offset + 2] = (byte) color.getBlue();
		pixelData[offset + 3] = alpha;
	}
	   
	/**
	 * Expects width and height in multiples of 16, and input with two bytes per block in row-major
	 * block order.
	 */
	public static short[] decodePixelFormat517(int width, int height, byte[] compressedData) {
        // Uncompress pixel format 517
        byte[] ret = new byte[width * height * 2];
        // lineIndex marks the first byte of the current 16-row band. In each band, the first pixel
        // row is filled by repeating each block's two bytes 16 times and is then copied into the
        // 15 rows below it. For width 32, bytes 0-1 fill pixels 0-15, bytes 2-3 fill pixels 16-31,
        // and each band is 32*2*16 = 1024 bytes.
        int lineIndex = 0;
        final int rows = height / 16;
        for (int row = 0; row < rows; row++) {
            int dstIndex = lineIndex;
            final int cols = width / 16;
            for (int col = 0; col < cols; ++col) {
                final int idx = (col + row * (width / 16)) * 2;
                final byte b0 = compressedData[idx];
                final byte b1 = compressedData[idx + 1];
                for (int k = 0; k < 16; ++k) {
                    ret[dstIndex++] = b0;
                    ret[dstIndex++] = b1;
                }
            }
            for (int k = 1; k < 16; ++k) {
                // Source and target never overlap: each copy reads the band's first row and writes
                // the next row down.
                System.arraycopy(ret, lineIndex, ret, dstIndex, width * 2 /* stride */);
                dstIndex += width * 2;
            }
            lineIndex += width * 2 * 16;
        }
        short[] pixelData = new short[width * height];
        for (int i = 0; i < pixelData.length; i++) {
            // Joins each byte pair low byte first; the sign bits from shifting the high byte fall
            // outside the 16 bits the short keeps.
            short pixel = (short) (ret[i * 2] & 0xFF);
            pixel |= (ret[i * 2 + 1] << 8);
            pixelData[i] = pixel;
        }
        return pixelData;
    }

}
