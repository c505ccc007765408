public class ItemFactory {
	public static void load(String path, int type) {}
}
