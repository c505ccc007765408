/*
 * Tests GameUtil's text, color, id and blur helpers and BattleMenu.navigateIndex on the emulator's
 * canvas. Its font sets the wrap width, and its key state feeds navigateIndex.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilTest {
	@BeforeClass
	public static void setUp() {
		Emulator.start();
		GameCanvas.getOrCreateInstance();
	}

	@Test
	public void splitTextSplitsAtTheSeparatorThenWrapsToTheWidth() {
		int width = GameCanvas.getFont().stringWidth("abc");
		// The width fits "abc", so "abcd" wraps to "abc" and "d"; the empty segment between the
		// separators and the one after the trailing separator give no line.
		assertArrayEquals(new String[] {"abc", "d", "ef"}, GameUtil.splitText("abcd||ef|", '|', width));
	}

	@Test
	public void colorGradientRunsFromEndToEndPerChannel() {
		// Each channel moves evenly over three steps: red 10, 20, 30 and blue 30, 20, 10.
		assertArrayEquals(new int[] {0x102030, 0x202020, 0x302010}, GameUtil.colorGradient(3, 0x102030, 0x302010));
	}

	@Test
	public void uniqueIdsKeepsEachIdOnceSortedWhenAsked() {
		short[] ids = {5, 2, 5, 1, 2};
		assertArrayEquals(new short[] {5, 2, 1}, GameUtil.uniqueIds(ids, false));
		assertArrayEquals(new short[] {1, 2, 5}, GameUtil.uniqueIds(ids, true));
	}

	@Test
	public void blurAveragesEachChannelOverTheSquareCutAtTheEdges() {
		int[] pixels = new int[9];
		pixels[4] = 0xFF909090;
		GameUtil.blur(pixels, 3, 3, 1);
		// Rows first: the middle row becomes 48 30 48 (alpha 7F 55 7F); then the columns.
		assertEquals(0x3F242424, pixels[0]);
		assertEquals(0x1C101010, pixels[4]);
		assertEquals(0x2A181818, pixels[3]);
	}

	@Test
	public void navigateIndexWrapsOrStopsAtTheEnds() {
		press(-1);
		// Up from 0 goes to the last index when wrapping is on and stays at 0 when it is off; down
		// from 2 likewise goes to 0 or stays at 2.
		assertEquals(2, BattleMenu.navigateIndex(0, 3, true));
		assertEquals(0, BattleMenu.navigateIndex(0, 3, false));
		press(-2);
		assertEquals(0, BattleMenu.navigateIndex(2, 3, true));
		assertEquals(2, BattleMenu.navigateIndex(2, 3, false));
		assertEquals(2, BattleMenu.navigateIndex(1, 3, false));
	}

	// A frame in which only key code is newly pressed.
	private static void press(int code) {
		GameCanvas.resetKeyState();
		GameCanvas.getInstance().keyPressed(code);
		GameCanvas.startFrame();
	}
}
