public class ItemFactory {
	public static String[][] names = new String[3][];
	public static int[][] prices = new int[3][];
	public static short[][][] values = new short[3][][];
	public static void load(String path, int type) {}
}
