import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {
	public static Image bgImage;
	public static Image backdrop;
	public static Image promptImage;
	public static void loadOverlayImages() {}
	public static void drawSoftKeys(Graphics g, String left, String right) {}
	public static void drawLoadingBar(Graphics g, int progress, String tip) {}
	public static void drawBorderedPanel(Graphics g, Image image, int x, int y, int width, int height) {}
	public static void drawTextBox(Graphics g, String text, int x, int y, int width, int height) {}
	public static void drawOverlay(Graphics g) {}
	public static void drawDialogue(Graphics g, String speaker, String[] lines, int color, boolean flipped) {}
	public static void drawScaledImage(Graphics g, Image image, int x, int y, int width, int height) {}
	public static void bindStage(Stage stage, int mode) {}
	public static void drawMarker(int mode, Image marker) {}
	public static int navigateIndex(int index, int count, boolean wrap) { return index; }
	public static boolean confirmDialog(String text) { return false; }
	public static void showTextPages(String text, int delay, int frames, boolean wait) {}
	public static void showPrompt(String text, int delay, int frames, boolean wait, Stage stage) {}
	public static void showPanel(Stage stage, Graphics g, String text, int alpha, int frames, int x, int y, int width, int height, int marginX, int marginY) {}
	public static void showCaption(String text, int mode, int frames) {}
	public static void showNotice(int mode, String text) {}
	public static int showChoice(String question, String[] options) { return 0; }
	public static int runTitleMenu() { return 0; }
	public static void openMainMenu(Stage stage) {}
	public static void openSystemMenu(Stage stage) {}
	public static void openSaveMenu() {}
	public static void openShop(int id) {}
	public static boolean purchase(int id) { return false; }
	public static int countFighters() { return 0; }
	public static void prepareBattle() {}
	public static void finishBattle() {}
}
