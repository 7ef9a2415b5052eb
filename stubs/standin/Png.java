/*
 * Part of the stand-in for the outside web hosts (see StandInServer): draws the small PNG images
 * the image host and the captcha service answer with. Written by hand (PNG: 8-bit RGB, one
 * deflated IDAT chunk), so it needs no imaging library.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Png {
	/** Digits 0-9, three columns by five rows each, row by row. */
	static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111",
			"111001111001111", "101101111001001", "111100111001111", "111100111101111",
			"111001001001001", "111101111101111", "111101111001111" };

	/**
	 * A picture for a file name: its colour and the width of its stripes come from the name, so
	 * each file looks the same every time and differs from the others.
	 */
	static byte[] picture(String name, int w, int h) throws IOException {
		int hash = name.hashCode();
		int bg = 0x404040 | (hash & 0xbfbfbf);
		int fg = ~bg & 0xffffff;
		int stripe = 6 + ((hash >>> 24) & 7);
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				rgb[y * w + x] = ((x + y) / stripe) % 4 == 0 ? fg : bg;
			}
		}
		return encode(w, h, rgb);
	}

	/**
	 * The given digits, dark on light, each pixel of the font drawn as a scale-by-scale square.
	 */
	static byte[] digits(String text, int scale) throws IOException {
		int w = (text.length() * 4 + 1) * scale, h = 7 * scale;
		int[] rgb = new int[w * h];
		Arrays.fill(rgb, 0xf0f0e0);
		for (int i = 0; i < text.length(); i++) {
			String glyph = DIGITS[text.charAt(i) - '0'];
			for (int p = 0; p < 15; p++) {
				if (glyph.charAt(p) == '1') {
					int x0 = (1 + i * 4 + p % 3) * scale, y0 = (1 + p / 3) * scale;
					for (int y = y0; y < y0 + scale; y++) {
						Arrays.fill(rgb, y * w + x0, y * w + x0 + scale, 0x202040);
					}
				}
			}
		}
		return encode(w, h, rgb);
	}

	static byte[] encode(int w, int h, int[] rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(pixels);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) {
				int c = rgb[y * w + x];
				z.write(c >> 16);
				z.write(c >> 8);
				z.write(c);
			}
		}
		z.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
