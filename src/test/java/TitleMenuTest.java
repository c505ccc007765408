/*
 * Answers the music question with -7, so music is off. It then opens the continue screen and finds
 * three empty slots, backs out to the cover, and chooses exit. Exit has to end the MIDlet and take
 * the canvas off the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The music question's 取消, and the title menu's continue (three empty slots, then back) and exit. */
public class TitleMenuTest {
	@Test
	public void continueShowsEmptySlotsThenExitEndsTheMidlet() {
		StartTest.toTitleMenu(-7);
		assertFalse(GameUtil.musicEnabled);
		Emulator.press(-2);
		Emulator.press(53);
		// Once slotNames[2] is set, all three slot names have been read.
		StartTest.waitFor(() -> CanvasHost.slotNames[2] != null);
		for (int slot = 0; slot < 3; slot++) {
			assertEquals(0, CanvasHost.slotNames[slot].length);
		}
		Emulator.press(-7);
		CanvasHost.sleepMillis(500);
		assertEquals("封面", CanvasHost.currentScene.title);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(53);
		// Exit is done once the current MIDlet is no longer a GameMIDlet.
		StartTest.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		assertNotSame(GameCanvas.getInstance(), javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
	}
}
