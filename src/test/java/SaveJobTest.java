import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A game saved in a slot through the slot picker, a new game, then the slot loaded back. */
public class SaveJobTest {
	@Test
	public void aSavedSlotLoadsBackWholeAndProgressOutlivesANewGame() throws Exception {
		Stage stage = Emulator.loadGame();
		Team team = CanvasHost.myTeam;
		team.money = 1234;
		team.addItem((short)1, (short)0, 3);
		((Button)team.members[1]).addExperience(150);
		CanvasHost.stateFlags[5] = 42;
		CanvasHost.currentTask = "寻找冷夜";
		CanvasHost.rank = 2;
		stage.leadActor.tileX = 7;
		stage.leadActor.tileY = 9;
		stage.leadActor.setDirection(2, true);
		RecordStore store = RecordStore.openRecordStore("p36_record", true);
		Emulator.answer(() -> CanvasHost.selectSlot(store, true), 53, 53, -7);

		CanvasHost.rank = 1;
		CanvasHost.loadRecord(0);
		assertEquals(2, CanvasHost.rank);
		assertEquals(500, CanvasHost.myTeam.money);
		assertEquals(0, CanvasHost.stateFlags[5]);

		Emulator.answer(() -> CanvasHost.loadRecord(1), 53);
		team = CanvasHost.myTeam;
		assertEquals(1234, team.money);
		assertEquals(1, team.itemIds[1]);
		assertEquals(3, team.itemCounts[1]);
		Button mate = (Button)team.members[1];
		assertEquals(2, mate.level);
		assertEquals(50, mate.exp);
		assertEquals(42, CanvasHost.stateFlags[5]);
		assertEquals("寻找冷夜", CanvasHost.currentTask);

		Thread scene = new Thread(() -> CanvasHost.updateGame());
		scene.start();
		StartTest.waitFor(() -> CanvasHost.currentScene != stage && CanvasHost.currentScene.leadActor != null && CanvasHost.currentScene.leadActor.tileX == 7);
		assertEquals(9, CanvasHost.currentScene.leadActor.tileY);
		assertEquals(2, CanvasHost.currentScene.leadActor.direction);
		CanvasHost.stopGame();
	}

	@Test
	public void aSlotThatCouldNotBeWrittenIsNotShownAsSaved() throws Exception {
		Emulator.loadGame();
		// The picker reads three empty slots from a store of its own, while the game's store is
		// gone: the save recreates it empty and finds no record 1 to replace.
		RecordStore slots = RecordStore.openRecordStore("slots", true);
		for (int i = 0; i < 3; i++) {
			slots.addRecord(new byte[] {0}, 0, 1);
		}
		RecordStore.deleteRecordStore("p36_record");
		Emulator.answer(() -> CanvasHost.selectSlot(slots, true), 53, 53, -7);
		// The slot's time, private to the picker, is what it draws in place of 第一存档.
		Field times = CanvasHost.class.getDeclaredField("slotTimes");
		times.setAccessible(true);
		assertNull(((String[])times.get(null))[0]);
	}
}
