/*
 * Stand-in for the jsquish library (com.github.memo33:jsquish), which no registry reachable here
 * serves. It holds only the members the editor calls: a plain DXT3 / DXT5 block compressor that
 * picks each block's colour endpoints from the corners of its colour bounding box.
 */
package com.github.memo33.jsquish;

public final class Squish {

	public enum CompressionType {
		DXT3, DXT5
	}

	private Squish() {
	}

	/**
	 * Compresses RGBA pixels (4 bytes a pixel, rows top to bottom) into 16-byte blocks, block rows
	 * top to bottom: the alpha part (explicit 4-bit alpha for DXT3, interpolated alpha for DXT5),
	 * then the colour part.
	 */
	public static byte[] compressImage(byte[] rgba, int width, int height, byte[] blocks, CompressionType type) {
		int[][] block = new int[16][];
		int out = 0;
		for (int by = 0; by < height; by += 4) {
			for (int bx = 0; bx < width; bx += 4) {
				for (int i = 0; i < 16; i++) {
					int x = bx + (i & 3), y = by + (i >> 2);
					if (x < width && y < height) {
						int p = (y * width + x) * 4;
						block[i] = new int[] { rgba[p] & 0xFF, rgba[p + 1] & 0xFF, rgba[p + 2] & 0xFF, rgba[p + 3] & 0xFF };
					} else {
						block[i] = null;
					}
				}
				if (type == CompressionType.DXT3) {
					writeExplicitAlpha(block, blocks, out);
				} else {
					writeInterpolatedAlpha(block, blocks, out);
				}
				writeColours(block, blocks, out + 8);
				out += 16;
			}
		}
		return blocks;
	}

	private static void writeExplicitAlpha(int[][] block, byte[] out, int off) {
		for (int i = 0; i < 16; i += 2) {
			out[off + i / 2] = (byte) (alpha4(block[i]) | (alpha4(block[i + 1]) << 4));
		}
	}

	private static int alpha4(int[] pixel) {
		return pixel == null ? 0 : (pixel[3] * 15 + 127) / 255;
	}

	private static void writeInterpolatedAlpha(int[][] block, byte[] out, int off) {
		int max = 0, min = 255;
		for (int[] pixel : block) {
			if (pixel != null) {
				max = Math.max(max, pixel[3]);
				min = Math.min(min, pixel[3]);
			}
		}
		int[] palette = new int[8];
		palette[0] = max;
		palette[1] = min;
		if (max > min) {
			for (int i = 2; i < 8; i++) {
				palette[i] = ((8 - i) * max + (i - 1) * min + 3) / 7;
			}
		} else {
			// Equal endpoints: the six-value table, whose last two entries are 0 and 255.
			for (int i = 2; i < 6; i++) {
				palette[i] = ((6 - i) * max + (i - 1) * min + 2) / 5;
			}
			palette[7] = 255;
		}
		out[off] = (byte) max;
		out[off + 1] = (byte) min;
		long bits = 0;
		for (int i = 0; i < 16; i++) {
			long index = block[i] == null ? 0 : nearest(palette, block[i][3]);
			bits |= index << (3 * i);
		}
		for (int i = 0; i < 6; i++) {
			out[off + 2 + i] = (byte) (bits >>> (8 * i));
		}
	}

	private static int nearest(int[] palette, int value) {
		int best = 0;
		for (int i = 1; i < palette.length; i++) {
			if (Math.abs(palette[i] - value) < Math.abs(palette[best] - value)) {
				best = i;
			}
		}
		return best;
	}

	private static void writeColours(int[][] block, byte[] out, int off) {
		int[] min = { 255, 255, 255 }, max = { 0, 0, 0 };
		for (int[] pixel : block) {
			if (pixel != null) {
				for (int c = 0; c < 3; c++) {
					min[c] = Math.min(min[c], pixel[c]);
					max[c] = Math.max(max[c], pixel[c]);
				}
			}
		}
		int c0 = to565(max), c1 = to565(min);
		int[][] palette = { from565(c0), from565(c1), new int[3], new int[3] };
		for (int c = 0; c < 3; c++) {
			palette[2][c] = (2 * palette[0][c] + palette[1][c] + 1) / 3;
			palette[3][c] = (palette[0][c] + 2 * palette[1][c] + 1) / 3;
		}
		out[off] = (byte) c0;
		out[off + 1] = (byte) (c0 >>> 8);
		out[off + 2] = (byte) c1;
		out[off + 3] = (byte) (c1 >>> 8);
		for (int row = 0; row < 4; row++) {
			int indices = 0;
			for (int col = 0; col < 4; col++) {
				int[] pixel = block[row * 4 + col];
				// With equal endpoints every pixel takes the first one.
				int index = 0;
				if (pixel != null && c0 != c1) {
					int bestDistance = Integer.MAX_VALUE;
					for (int i = 0; i < 4; i++) {
						int distance = 0;
						for (int c = 0; c < 3; c++) {
							distance += (pixel[c] - palette[i][c]) * (pixel[c] - palette[i][c]);
						}
						if (distance < bestDistance) {
							bestDistance = distance;
							index = i;
						}
					}
				}
				indices |= index << (2 * col);
			}
			out[off + 4 + row] = (byte) indices;
		}
	}

	private static int to565(int[] rgb) {
		return ((rgb[0] * 31 + 127) / 255) << 11 | ((rgb[1] * 63 + 127) / 255) << 5 | (rgb[2] * 31 + 127) / 255;
	}

	private static int[] from565(int value) {
		int r = (value >> 11) & 0x1F, g = (value >> 5) & 0x3F, b = value & 0x1F;
		return new int[] { (r << 3) | (r >> 2), (g << 2) | (g >> 4), (b << 3) | (b >> 2) };
	}
}
