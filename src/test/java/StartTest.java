import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as a player meets it: the logo, the music question, the cover's title menu and a new game. */
public class StartTest {
	/** Waits up to 60 s: a machine's first tune holds the game while Java builds its sound bank into ~/.gervill, once. */
	static void waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			CanvasHost.sleepMillis(50);
		}
	}

	static int centre() {
		int[] pixel = new int[1];
		GameCanvas.getBuffer().getRGB(pixel, 0, 1, 120, 160, 1, 1);
		return pixel[0] & 0xffffff;
	}

	static void toTitleMenu(int musicKey) {
		Emulator.startGame();
		waitFor(() -> GameCanvas.getBuffer() != null && centre() == 0x303030);
		waitFor(() -> Button.list != null);
		CanvasHost.sleepMillis(300);
		Emulator.press(musicKey);
		waitFor(() -> CanvasHost.currentScene != null && "封面".equals(CanvasHost.currentScene.title));
		// The cover's tune starts before its menu draws a frame; a key pressed before that is lost.
		int frame = CanvasHost.getFrameCount();
		waitFor(() -> CanvasHost.getFrameCount() > frame + 1);
	}

	@Test
	public void newGameReachesSceneOne() {
		toTitleMenu(53);
		assertTrue(GameUtil.musicEnabled);
		assertEquals(2, Button.list.length);
		Emulator.press(53);
		waitFor(() -> CanvasHost.currentScene != null && "阴魂林壹".equals(CanvasHost.currentScene.title));
		assertEquals(1, CanvasHost.locationIndex);
		assertEquals("江远风", CanvasHost.currentScene.leadActor == null ? null : CanvasHost.myTeam.members[0].name);
	}
}
