import java.io.DataInputStream;
import java.io.IOException;

public class ItemFactory {
	public static String[][] names = new String[3][];
	public static int[][] prices = new int[3][];
	public static short[][][] values = new short[3][][];

	/**
	 * Fills names, prices and values of type (0 arms, 1 items, 2 skills) from a table: short count,
	 * then per record a UTF name, an int price and 7 shorts of values in Stage.statNames order.
	 * Example: item record ("金创药", 20, {0, 0, 50, 0, 0, 0, 0}) costs 20 and restores 50 hp
	 * (value 2); an arm's values are the stats it adds; a skill's values 0/1 add to the attack and
	 * value 3 is its mp cost.
	 */
	public static void load(String path, int type) {
		try {
			DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
			int count = in.readShort();
			names[type] = new String[count];
			prices[type] = new int[count];
			values[type] = new short[count][7];

			for (int i = 0; i < count; i++) {
				names[type][i] = in.readUTF();
				prices[type][i] = in.readInt();

				for (int k = 0; k < 7; k++) {
					values[type][i][k] = in.readShort();
				}
			}

			in.close();
		} catch (IOException e) {
			GameUtil.logError("ItemFactory.load() error. file = " + path, e);
		}
	}
}
