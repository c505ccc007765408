import org.microemu.app.Headless;

/**
 * Sets up MicroEmulator's 240x320 device in the test JVM, headless, once. start() alone gives
 * images, fonts and the record store; startGame() also runs GameMIDlet as the phone would, with
 * the same classes as the test.
 */
public class Emulator {
	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml"});
		}
	}

	public static synchronized void startGame() {
		started = true;
		Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMIDlet"});
	}

	/** Presses and releases a phone key code (53 is fire, -6 and -7 the soft keys) over two frames. */
	public static void press(int keyCode) {
		GameCanvas.getInstance().keyPressed(keyCode);
		CanvasHost.sleepMillis(200);
		GameCanvas.getInstance().keyReleased(keyCode);
		CanvasHost.sleepMillis(200);
	}
}
