/*
 * Starts the game, answers the music question, walks a new party through the first wood and
 * crosses to the second wood and back, using only key presses. The test thread polls the running
 * game. lead reads the scene again on each call because a crossing replaces
 * CanvasHost.currentScene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** A new game's scene as a player plays it: the party walks, talks and crosses to the second wood and back. */
public class SceneJobTest {
	/**
	 * Null while a scene is still loading, which is why the crossing conditions test for it.
	 */
	static Actor lead() {
		return CanvasHost.currentScene.leadActor;
	}

	/** Holds key for a step at a time until done. */
	static void walk(int key, BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// Thirty steps of 600 ms each bound a walk to about 18 s.
			assertTrue("the lead does not get there", i < 30);
			GameCanvas.getInstance().keyPressed(key);
			CanvasHost.sleepMillis(300);
			GameCanvas.getInstance().keyReleased(key);
			CanvasHost.sleepMillis(300);
		}
	}

	static int pixel(int x, int y) {
		int[] argb = new int[1];
		GameCanvas.getBuffer().getRGB(argb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so the value compares with plain RGB colours such as
		// Stage.fillColor.
		return argb[0] & 0xffffff;
	}

	@Test
	public void thePartyWalksTalksAndCrossesToTheSecondWoodAndBack() {
		StartTest.toTitleMenu(53);
		Emulator.press(53);
		StartTest.waitFor(() -> "阴魂林壹".equals(CanvasHost.currentScene.title) && lead() != null);
		Stage stage = CanvasHost.currentScene;
		assertSame(stage.partyMembers[0], lead());
		assertSame(lead(), stage.partyMembers[1].leader);
		assertSame(lead(), stage.cameraTarget);

		// From the start tile (5, 8), east to column 8, then up to row 6.
		walk(-4, () -> lead().tileX == 8);
		walk(-1, () -> lead().tileY == 6);
		// A further up press leaves the lead on row 6 but turns it to direction 2, facing the
		// villager's tile.
		Emulator.press(-1);
		assertEquals(6, lead().tileY);
		assertEquals(2, lead().direction);
		Emulator.press(53);
		// The villager's dialogue fills this pixel with Stage.fillColor, and its three lines take
		// two more presses to close.
		StartTest.waitFor(() -> pixel(120, 300) == Stage.fillColor);
		Emulator.press(53);
		Emulator.press(53);
		StartTest.waitFor(() -> pixel(120, 300) != Stage.fillColor);

		walk(-2, () -> lead().tileY == 12);
		// The loop also stops once the scene changes or the lead is gone, because reaching the
		// gate can swap scenes between two steps.
		walk(-4, () -> "阴魂林贰".equals(CanvasHost.currentScene.title) || lead() == null || lead().tileX == 19);
		StartTest.waitFor(() -> "阴魂林贰".equals(CanvasHost.currentScene.title) && lead() != null && lead().tileX == 1);
		assertEquals(12, lead().tileY);
		assertEquals(3, lead().direction);
		// The centre of tile 1: 1 × 16 + 8.
		assertEquals(8 + 16, lead().x);
		walk(-3, () -> "阴魂林壹".equals(CanvasHost.currentScene.title) || lead() == null || lead().tileX == 0);
		StartTest.waitFor(() -> "阴魂林壹".equals(CanvasHost.currentScene.title) && lead() != null && lead().tileX == 18);
		assertEquals(12, lead().tileY);
		assertEquals(1, lead().direction);
	}
}
