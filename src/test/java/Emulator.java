import org.microemu.app.Headless;

/**
 * Sets up MicroEmulator's 240x320 device in the test JVM, headless, once. start() alone gives
 * images, fonts, the record store, the game's canvas with CanvasHost's line metrics and the
 * overlay images; startGame() also runs GameMIDlet as the phone would, with
 * the same classes as the test.
 */
public class Emulator {
	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml"});
			GameCanvas.getOrCreateInstance();
			CanvasHost.initScreen();
			BattleMenu.loadOverlayImages();
		}
	}

	public static synchronized void startGame() {
		started = true;
		Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMIDlet"});
	}

	/**
	 * What CanvasHost.run loads before its first scene, then a new game's scene 1, its resources
	 * loaded, as the current scene: the scripts and menus run on the test's own thread.
	 */
	public static Stage loadGame() {
		start();
		CanvasHost.getInstance();
		ItemFactory.load("/ArmData.bin", 0);
		ItemFactory.load("/ItemData.bin", 1);
		ItemFactory.load("/SkillData.bin", 2);
		CanvasHost.monsterOffsets = CanvasHost.readIndexFile("/MonsterData.png");
		CanvasHost.loadMates();
		CanvasHost.loadMyTeam();
		CanvasHost.loadRecord(0);
		CanvasHost.currentScene = Stage.loadScene(1, 240, 320);
		CanvasHost.currentScene.initResources();
		return CanvasHost.currentScene;
	}

	/**
	 * Runs call on a thread of its own, as the game thread would, pressing keys in turn and the
	 * last one again until the call ends.
	 */
	public static void answer(Runnable call, int... keys) {
		Thread thread = new Thread(call);
		thread.start();
		for (int i = 0; thread.isAlive(); i++) {
			if (i > 200) {
				throw new AssertionError("still waiting for a key");
			}
			press(keys[Math.min(i, keys.length - 1)]);
		}
	}

	/** Presses and releases a phone key code (53 is fire, -6 and -7 the soft keys) over two frames. */
	public static void press(int keyCode) {
		GameCanvas.getInstance().keyPressed(keyCode);
		CanvasHost.sleepMillis(200);
		GameCanvas.getInstance().keyReleased(keyCode);
		CanvasHost.sleepMillis(200);
	}
}
