import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script machine of a bare Stage (no map, no actors) whose code is set by hand. An operand
 * is a type and a value: type 0 a literal, 2 a variable of CanvasHost.stateFlags. A command in a
 * list is its length in bytes, the opcode, then its operands. Blocking screens run on a thread,
 * as on the game thread, and take keys from Emulator.press: 53 is 确定, -2 down.
 */
public class ScriptTest {
	private Stage stage;

	@BeforeClass
	public static void setUpClass() {
		Emulator.start();
		GameUtil.init();
	}

	@Before
	public void setUp() {
		stage = new Stage();
		stage.layerOrder = new byte[0];
		stage.viewWidth = GameCanvas.getScreenWidth();
		stage.viewHeight = GameCanvas.getScreenHeight();
		CanvasHost.stateFlags = new int[64];
	}

	private static short[] s(int... values) {
		short[] shorts = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			shorts[i] = (short)values[i];
		}
		return shorts;
	}

	// Sets the code to run from its first short.
	private void code(int... values) {
		stage.currentCode = s(values);
		stage.codePointer = 0;
	}

	private static Thread start(Runnable call) {
		Thread thread = new Thread(call);
		thread.start();
		CanvasHost.sleepMillis(300);
		return thread;
	}

	@Test
	public void aDialogueOfThreeLinesTurnsTwoPages() throws InterruptedException {
		Thread thread = start(() -> stage.showDialogue("村民", -1, -1, "一|二|三", false));
		Emulator.press(53);
		CanvasHost.sleepMillis(500);
		assertTrue("the third line waits on a second page", thread.isAlive());
		Emulator.press(53);
		thread.join(3000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void theKeyThatClosesAMessageIsSpentThereAndNotTakenByTheScene() {
		stage.strings = new String[] {"找到了"};
		code(0, 0);
		Emulator.answer(() -> stage.executeCommand(71), 53);
		assertFalse(GameCanvas.isKeyPressed(256));
	}

	@Test
	public void aChoiceStoresTheChosenIndexInItsVariable() throws InterruptedException {
		stage.strings = new String[] {"去哪里？", "东|南|西"};
		// Variable 5; an operand passed over; the question and the options are strings 0 and 1.
		code(2, 5, 0, 0, 0, 0, 0, 1, 99);
		Thread thread = start(() -> stage.executeCommand(37));
		Emulator.press(-2);
		Emulator.press(53);
		thread.join(3000);
		assertEquals(1, CanvasHost.stateFlags[5]);
		assertEquals(99, stage.nextCode());
	}

	// Opcode 4 on variable 0 == 0: then sets variable 1 to 10, else variable 2 to 20; 99 follows.
	private static final int[] IF_ELSE = {0, 0, 2, 0, 0, 0, 0, 0, 1, 10, 1, 2, 1, 0, 10, 0, 1, 10, 1, 2, 2, 0, 20, 99};

	@Test
	public void anIfRunsOnlyOneBlockAndGoesOnAfterBoth() {
		code(IF_ELSE);
		stage.executeCommand(4);
		assertEquals(10, CanvasHost.stateFlags[1]);
		assertEquals(0, CanvasHost.stateFlags[2]);
		assertEquals(99, stage.nextCode());
		CanvasHost.stateFlags = new int[64];
		CanvasHost.stateFlags[0] = 1;
		code(IF_ELSE);
		stage.executeCommand(4);
		assertEquals(0, CanvasHost.stateFlags[1]);
		assertEquals(20, CanvasHost.stateFlags[2]);
		assertEquals(99, stage.nextCode());
	}

	@Test
	public void andNeedsEveryConditionOrOneAndBothReadAllOfThem() {
		CanvasHost.stateFlags[0] = 3;
		// Variable 0 against 3 with ==, !=, <, >, <=, >= (ops 0 to 5): true, false, false, false, true, true.
		int[][] c = new int[6][];
		for (int op = 0; op < 6; op++) {
			c[op] = new int[] {0, 2, 0, op, 0, 3};
		}
		code(join(new int[] {1, 3}, c[0], c[4], c[5], new int[] {99}));
		assertTrue(stage.evalCondition());
		assertEquals(99, stage.nextCode());
		code(join(new int[] {1, 3}, c[0], c[2], c[5], new int[] {99}));
		assertFalse(stage.evalCondition());
		assertEquals(99, stage.nextCode());
		code(join(new int[] {2, 3}, c[1], c[2], c[3], new int[] {99}));
		assertFalse(stage.evalCondition());
		assertEquals(99, stage.nextCode());
		code(join(new int[] {2, 2}, c[2], new int[] {1, 2}, c[0], c[4], new int[] {99}));
		assertTrue(stage.evalCondition());
		assertEquals(99, stage.nextCode());
	}

	private static int[] join(int[]... parts) {
		int length = 0;
		for (int[] part : parts) {
			length += part.length;
		}
		int[] all = new int[length];
		length = 0;
		for (int[] part : parts) {
			System.arraycopy(part, 0, all, length, part.length);
			length += part.length;
		}
		return all;
	}

	@Test
	public void variablesTakeValuesRandomsInRangeAndTheFourOperators() {
		CanvasHost.stateFlags[9] = 12;
		// Variable 1 = variable 9; a destination of kind 0 passes its operand over: variable 3 stays.
		code(2, 1, 2, 9, 0, 3, 0, 5);
		stage.executeCommand(1);
		stage.executeCommand(1);
		assertEquals(12, CanvasHost.stateFlags[1]);
		assertEquals(0, CanvasHost.stateFlags[3]);
		// Variables 4 to 7 = variable 9 +, -, *, / 3.
		code(2, 4, 2, 9, 0, 0, 0, 3, 2, 5, 2, 9, 0, 1, 0, 3, 2, 6, 2, 9, 0, 2, 0, 3, 2, 7, 2, 9, 0, 3, 0, 3);
		for (int i = 0; i < 4; i++) {
			stage.executeCommand(3);
		}
		assertEquals(15, CanvasHost.stateFlags[4]);
		assertEquals(9, CanvasHost.stateFlags[5]);
		assertEquals(36, CanvasHost.stateFlags[6]);
		assertEquals(4, CanvasHost.stateFlags[7]);
		// Variable 8 = a random number from 3 to 5.
		boolean[] seen = new boolean[6];
		for (int i = 0; i < 60; i++) {
			code(2, 8, 0, 3, 0, 5);
			stage.executeCommand(2);
			seen[CanvasHost.stateFlags[8]] = true;
		}
		assertFalse(seen[0] || seen[1] || seen[2]);
		assertTrue(seen[3] && seen[4] && seen[5]);
	}

	@Test
	public void aTriggerRunsEveryScriptOfItsIdAndOpcode36StopsTheRest() {
		stage.triggerIds = new byte[][] {{3}, {8, 3}, {3}};
		stage.triggerScripts = new short[][] {
			// Always: variable 1 = 1, stop, variable 2 = 1.
			s(1, 0, 3, 10, 1, 2, 1, 0, 1, 6, 36, 0, 0, 10, 1, 2, 2, 0, 1),
			// Always: variable 3 += 1.
			s(1, 0, 1, 14, 3, 2, 3, 2, 3, 0, 0, 0, 1),
			// When 1 == 2: variable 4 = 1.
			s(0, 0, 1, 0, 0, 2, 1, 10, 1, 2, 4, 0, 1),
		};
		short[] caller = s(7);
		stage.currentCode = caller;
		stage.fireTrigger(3);
		stage.fireTrigger(8);
		stage.fireTrigger(5);
		assertEquals(1, CanvasHost.stateFlags[1]);
		assertEquals(0, CanvasHost.stateFlags[2]);
		assertEquals(2, CanvasHost.stateFlags[3]);
		assertEquals(0, CanvasHost.stateFlags[4]);
		assertSame(caller, stage.currentCode);
	}

	// Actor 0 of the stage, with a one-frame action, in an array of slots entries.
	private Actor soleActor(int slots) {
		Actor actor = new Actor(stage);
		actor.sprite = new SpriteSheet();
		actor.sprite.actions = new byte[][] {{0}};
		stage.actors = new Actor[slots];
		stage.actors[0] = actor;
		stage.actorCount = 1;
		CanvasHost.myTeam = new Team();
		return actor;
	}

	@Test
	public void aSceneScriptMovesItsActorAlongTheKeysAndRunsTheirCommandsInOrder() {
		Actor actor = soleActor(1);
		actor.x = 10;
		// Actor 0; keys of time, x, y, action, command (-1 none): from where it stands, by
		// (40, 50) at frame 4, to (60, 70) at frame 8.
		stage.sceneScripts = new short[][][] {{s(0, 0, 0, 0, 0, -1, 4, 40, 50, 0, 0, 8, 60, 70, 0, 0)}};
		// A short passed over, then the keys' commands: variable 1 = 5, variable 2 = variable 1 * 2.
		stage.scriptParams = new short[][] {s(0, 10, 1, 2, 1, 0, 5, 14, 3, 2, 2, 2, 1, 0, 2, 0, 2)};
		// Opcode 24: no curtains, script 0; 99 follows.
		code(0, 0, 0, 0, 99);
		stage.executeCommand(24);
		assertEquals(60, actor.x);
		assertEquals(70, actor.y);
		assertEquals(10, CanvasHost.stateFlags[2]);
		assertEquals(99, stage.nextCode());
	}

	@Test
	public void aScriptStartedByAnotherRunsWholeAndTheOuterGoesOnToItsEndOnAStageWithoutAMap() {
		Actor actor = soleActor(1);
		// Script 0 goes to (60, 70) at frame 4. Script 1's first key runs opcode 24 for script 0;
		// its next key is one frame later, then it goes to (100, 110) at frame 3.
		stage.sceneScripts = new short[][][] {{s(0, 0, 0, 0, 0, -1, 4, 60, 70, 0, -1)},
			{s(0, 0, 0, 0, 0, 0, 1, 60, 70, 0, -1, 3, 100, 110, 0, -1)}};
		stage.scriptParams = new short[][] {s(0), s(0, 10, 24, 0, 0, 0, 0)};
		code(0, 0, 0, 1, 99);
		stage.executeCommand(24);
		assertEquals(100, actor.x);
		assertEquals(110, actor.y);
		assertEquals(99, stage.nextCode());
	}

	@Test
	public void copiesAddedPastTheSpareSlotsAreSortedForDrawing() {
		// As loadScene leaves a scene of one actor: ten spare slots in each array.
		soleActor(11);
		stage.visibleActors = new Actor[11];
		stage.sortedActors = new Actor[11];
		// Opcode 19 twelve times: actor 0 itself, then eleven copies, at y 240 down to 20.
		for (int i = 0; i < 12; i++) {
			code(0, 0, 0, 0, 0, 10, 0, 240 - i * 20);
			stage.executeCommand(19);
		}
		stage.sortActors();
		assertEquals(12, stage.sortedCount);
		assertEquals(20, stage.sortedActors[0].y);
		assertEquals(240, stage.sortedActors[11].y);
	}
}
