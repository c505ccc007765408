import javax.microedition.lcdui.Image;

public class BattleState {
	public static boolean allowRetreat, showResult;
	public static BattleState instance;
	public static Image[] effectImages, unitImages;
	public int result;
	public BattleState(GameCanvas canvas, Encounter encounter) {}
	public void loadResources() {}
	public void run() {}
}
