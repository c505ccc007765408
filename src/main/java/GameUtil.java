import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {
	public static boolean musicEnabled = false;
	public static int currentMusic = 0;
	public static boolean currentMusicLoop = true;
	public static void init() {}
	public static Image loadImage(String path) { return null; }
	public static Image loadNumberedImage(String path, int index) { return null; }
	public static Image loadImageWithData(String path, int index, byte[] data) { return null; }
	public static Image createImage(int[] argb, int width, int height, boolean alpha) { return null; }
	public static int bytesToInt(byte a, byte b, byte c, byte d) { return 0; }
	public static boolean contains(short value, short[] values) { return false; }
	public static short[] uniqueIds(short[] ids, boolean sorted) { return ids; }
	public static void logError(String message, Throwable e) {}
	public static void showError(String message) {}
	public static int clamp(int value, int min, int max) { return value; }
	public static int randomRange(int min, int max) { return min; }
	public static String[] splitText(String text, char separator, int width) { return null; }
	public static int[] colorGradient(int steps, int from, int to) { return null; }
	public static void blur(int[] pixels, int width, int height, int level) {}
	public static void arrayCopy(int[] src, int srcPos, int[] dest, int destPos, int length) {}
	public static void arrayCopy(short[] src, int srcPos, short[] dest, int destPos, int length) {}
	public static void drawBorderedString(Graphics g, String text, int x, int y, int outline, int color, int anchor) {}
	public static void playMusic(int id, boolean loop) {}
	public static void stopMusic() {}
}
