import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static helpers: images, numbers, text, colours, pixels and the music player.
 */
public class GameUtil {
	public static boolean musicEnabled = false;

	/**
	 * The tune that playMusic was last asked for, kept even while music is off, so that turning
	 * music on again (or showing the canvas again) plays it.
	 */
	public static int currentMusic = 0;

	public static boolean currentMusicLoop = true;

	private static Random random;

	private static Player player;

	public static void init() {
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * A missing or broken image is logged and replaced by a blank 1 x 1 image, so a screen still
	 * runs without its art.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return blank(path, e);
		}
	}

	/**
	 * Example: ("/a", 12) loads "/a12.png".
	 */
	public static Image loadNumberedImage(String path, int index) {
		return loadImage(path + index + ".png");
	}

	/**
	 * data is the image file itself (a PNG), which is made into an image as it is; path and index
	 * only name it in the log when that fails.
	 */
	public static Image loadImageWithData(String path, int index, byte[] data) {
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return blank(path + index, e);
		}
	}

	private static Image blank(String name, Exception e) {
		logError("loadImage() error. file = " + name, e);
		return Image.createImage(1, 1);
	}

	/**
	 * argb holds width * height pixels row by row, 0xAARRGGBB; alpha false makes them opaque.
	 */
	public static Image createImage(int[] argb, int width, int height, boolean alpha) {
		return Image.createRGBImage(argb, width, height, alpha);
	}

	/**
	 * Big-endian: (1, 2, 3, 4) gives 0x01020304, and (-1, 0, 0, 0) gives 0xFF000000.
	 */
	public static int bytesToInt(byte a, byte b, byte c, byte d) {
		return (a & 255) << 24 | (b & 255) << 16 | (c & 255) << 8 | d & 255;
	}

	public static boolean contains(short value, short[] values) {
		return contains(value, values, values.length);
	}

	// Whether value stands among the first count entries of values.
	private static boolean contains(short value, short[] values, int count) {
		for (int i = 0; i < count; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each id once, in the order of its first appearance, or ascending when sorted. Example: {5,
	 * 2, 5, 1} gives {5, 2, 1}, sorted {1, 2, 5}.
	 */
	public static short[] uniqueIds(short[] ids, boolean sorted) {
		short[] found = new short[ids.length];
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			if (!contains(ids[i], found, count)) {
				found[count++] = ids[i];
			}
		}
		// Insertion sort.
		for (int i = 1; sorted && i < count; i++) {
			short id = found[i];
			int j = i;
			for (; j > 0 && found[j - 1] > id; j--) {
				found[j] = found[j - 1];
			}
			found[j] = id;
		}
		short[] result = new short[count];
		arrayCopy(found, 0, result, 0, count);
		return result;
	}

	public static void logError(String message, Throwable e) {
		System.out.println(message);
		e.printStackTrace();
	}

	/**
	 * Prints a script error and goes on: a faulty script must not stop the game.
	 */
	public static void showError(String message) {
		System.out.println(message);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Both ends included: (1, 5) gives 1, 2, 3, 4 or 5. Needs init.
	 */
	public static int randomRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Splits text at separator, then wraps each part into lines no wider than width pixels in the
	 * buffer's font (GameCanvas.getFont), breaking between any two characters. An empty part gives
	 * no line, so a trailing separator adds nothing; a character wider than width gets a line of
	 * its own. Example, with every character 12 pixels wide and width 30: "甲乙丙|丁||" gives
	 * {"甲乙", "丙", "丁"}.
	 */
	public static String[] splitText(String text, char separator, int width) {
		Font font = GameCanvas.getFont();
		Vector lines = new Vector();
		int start = 0;
		int end = 0;
		while (start < text.length()) {
			if (end == text.length() || text.charAt(end) == separator) {
				if (end > start) {
					lines.addElement(text.substring(start, end));
				}
				start = ++end;
			} else if (end > start && font.substringWidth(text, start, end - start + 1) > width) {
				lines.addElement(text.substring(start, end));
				start = end;
			} else {
				end++;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * steps colours (0xRRGGBB) going evenly from from to to, both ends included. Example:
	 * (3, 0x000000, 0xFFFFFF) gives {0x000000, 0x7F7F7F, 0xFFFFFF}.
	 */
	public static int[] colorGradient(int steps, int from, int to) {
		int[] colors = new int[steps];
		int last = Math.max(1, steps - 1);
		for (int i = 0; i < steps; i++) {
			for (int shift = 0; shift < 24; shift += 8) {
				int a = from >> shift & 255;
				int b = to >> shift & 255;
				colors[i] |= (a + (b - a) * i / last) << shift;
			}
		}
		return colors;
	}

	/**
	 * A box blur in place: each channel of a pixel (alpha too) becomes the mean over the square of
	 * radius level around it, cut at the edges. Done as a row pass then a column pass.
	 */
	public static void blur(int[] pixels, int width, int height, int level) {
		int[] line = new int[Math.max(width, height)];
		for (int y = 0; y < height; y++) {
			blurLine(pixels, y * width, 1, width, level, line);
		}
		for (int x = 0; x < width; x++) {
			blurLine(pixels, x, width, height, level, line);
		}
	}

	// Blurs count pixels from start, step apart, with a running sum per channel.
	private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] line) {
		for (int i = 0; i < count; i++) {
			line[i] = pixels[start + i * step];
			pixels[start + i * step] = 0;
		}
		for (int shift = 0; shift < 32; shift += 8) {
			int sum = 0;
			int n = 0;
			for (int i = 0; i < radius && i < count; i++) {
				sum += line[i] >>> shift & 255;
				n++;
			}
			// The window of pixel i is i - radius to i + radius.
			for (int i = 0; i < count; i++) {
				if (i + radius < count) {
					sum += line[i + radius] >>> shift & 255;
					n++;
				}
				if (i - radius > 0) {
					sum -= line[i - radius - 1] >>> shift & 255;
					n--;
				}
				pixels[start + i * step] |= sum / n << shift;
			}
		}
	}

	public static void arrayCopy(int[] src, int srcPos, int[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	public static void arrayCopy(short[] src, int srcPos, short[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * Text in color with a one-pixel outline: drawn in outline at the eight neighbours of (x, y),
	 * then in color at (x, y). anchor as GameCanvas.drawAnchoredText, which draws on the buffer,
	 * so g is the buffer's graphics.
	 */
	public static void drawBorderedString(Graphics g, String text, int x, int y, int outline, int color, int anchor) {
		g.setColor(outline);
		for (int i = 0; i < 9; i++) {
			if (i != 4) {
				GameCanvas.drawAnchoredText(text, x + i % 3 - 1, y + i / 3 - 1, anchor);
			}
		}
		g.setColor(color);
		GameCanvas.drawAnchoredText(text, x, y, anchor);
	}

	/**
	 * Remembers the tune, and plays "/music<id>.mid" when music is on, in place of the one
	 * playing; loop repeats it without end. A phone that cannot play it stays silent: the error is
	 * logged and the game goes on.
	 */
	public static void playMusic(int id, boolean loop) {
		currentMusic = id;
		currentMusicLoop = loop;
		if (!musicEnabled) {
			return;
		}
		stopMusic();
		String path = "/music" + id + ".mid";
		try {
			InputStream in = path.getClass().getResourceAsStream(path);
			player = Manager.createPlayer(in, "audio/midi");
			if (loop) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {
			logError("playMusic() error. file = " + path, e);
		}
	}

	public static void stopMusic() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
