import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. The first startApp builds the CanvasHost, whose constructor builds the GameCanvas,
 * shows the canvas and runs the host on its own thread; a later startApp, after a pause, only
 * shows the canvas again.
 */
public class GameMIDlet extends MIDlet {
	private static GameMIDlet instance;

	private Thread thread;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		CanvasHost host = CanvasHost.getInstance();
		Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
		if (thread == null) {
			thread = new Thread(host);
			thread.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameUtil.stopMusic();
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * Hands the link to the phone, and ends the game when exit is set or when the phone must
	 * close the MIDlet to open it.
	 */
	public static void openLink(String url, boolean exit) {
		try {
			if (instance.platformRequest(url) || exit) {
				exitApp();
			}
		} catch (Exception e) {
			GameUtil.logError("openLink() error. url = " + url, e);
		}
	}
}
