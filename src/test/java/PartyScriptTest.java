import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The party opcodes as a trigger script runs them: Stage.executeCommand over operands of (type,
 * value) pairs, type 0 a literal and type 2 a variable. Four mates, ids 0 to 3, all members.
 */
public class PartyScriptTest {
	private Stage stage;
	private Team team;

	@BeforeClass
	public static void setUpClass() {
		Emulator.start();
	}

	@Before
	public void setUp() {
		Button.list = new Button[4];
		for (int i = 0; i < 4; i++) {
			Button mate = new Button();
			mate.mateId = i;
			mate.level = 1;
			mate.name = "甲" + i;
			Button.list[i] = mate;
		}
		team = new Team();
		team.memberIds = new short[] {0, 1, 2, 3};
		team.memberCount = 4;
		team.reset();
		CanvasHost.myTeam = team;
		CanvasHost.stateFlags = new int[64];
		stage = new Stage();
	}

	private void run(int opcode, int... operands) {
		stage.currentCode = new short[operands.length];
		for (int i = 0; i < operands.length; i++) {
			stage.currentCode[i] = (short)operands[i];
		}
		stage.codePointer = 0;
		stage.executeCommand(opcode);
	}

	private static int fighters() {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			count += Button.list[i].inBattle ? 1 : 0;
		}
		return count;
	}

	@Test
	public void experienceForAllIsScaledByRankAndSkipsInactiveMates() throws InterruptedException {
		CanvasHost.rank = 2;
		Button.list[1].active = false;
		// Side -1 (all members), 60 exp: 120 at rank 2 lifts level 1 (100) to 2 with 20 over.
		Emulator.answer(() -> run(55, 0, -1, 0, 60), 53);
		assertEquals(2, Button.list[0].level);
		assertEquals(20, Button.list[0].exp);
		assertEquals(2, Button.list[3].level);
		assertEquals(1, Button.list[1].level);
		assertEquals(0, Button.list[1].exp);
	}

	@Test
	public void fightersStayBetweenOneAndThree() {
		// reset: mates 0, 1 and 2 fight; a fourth is refused.
		run(79, 0, 3);
		assertFalse(Button.list[3].inBattle);
		assertEquals(3, fighters());
		// Mate 2 leaves, 3 takes his place; 2 is back, but not a fourth fighter.
		run(63, 0, 2);
		run(79, 0, 3);
		run(62, 0, 2);
		assertTrue(Button.list[3].inBattle);
		assertFalse(Button.list[2].inBattle);
		assertEquals(3, BattleMenu.countFighters());
		// Out go 0 and 1; the last fighter, 3, stays.
		run(82, 0, 0);
		run(82, 0, 1);
		run(82, 0, 3);
		assertEquals(1, fighters());
		assertTrue(Button.list[3].inBattle);
	}

	@Test
	public void itemCountIsCheckedAgainstTheThreshold() {
		// Three of item 5 (53), at least 3 of item 5 into variable 7 (52).
		run(53, 0, 0, 0, 5, 0, 3);
		run(52, 2, 7, 0, 0, 0, 5, 0, 3);
		assertEquals(1, CanvasHost.stateFlags[7]);
		// Item 5 is no equipment (side 1).
		run(52, 2, 8, 0, 1, 0, 5, 0, 1);
		assertEquals(0, CanvasHost.stateFlags[8]);
		// One taken (54) leaves 2, short of 3.
		run(54, 0, 0, 0, 5);
		run(52, 2, 7, 0, 0, 0, 5, 0, 3);
		assertEquals(0, CanvasHost.stateFlags[7]);
	}

	@Test
	public void aNegativeAmountSpendsOnlyWhatIsThere() {
		team.money = 100;
		CanvasHost.stateFlags[3] = 9;
		run(67, 2, 3, 0, -150);
		assertEquals(0, CanvasHost.stateFlags[3]);
		assertEquals(100, team.money);
		run(67, 2, 3, 0, -100);
		assertEquals(1, CanvasHost.stateFlags[3]);
		assertEquals(0, team.money);
	}

	@Test
	public void opcode42UnlocksOnlyAPaidPurchase() throws InterruptedException {
		// Purchase 10 (second value 0) into variable 1: yes, then 确定 on the failure.
		Billing.setPaid(false);
		Emulator.answer(() -> run(42, 2, 1, 0, 0, 0, 0), 53);
		assertEquals(0, CanvasHost.stateFlags[1]);
		assertEquals(0, team.money);
		assertFalse(CanvasHost.unlockFlagG);
		Billing.setPaid(true);
		Emulator.answer(() -> run(42, 2, 1, 0, 0, 0, 0), 53);
		Billing.setPaid(false);
		assertEquals(1, CanvasHost.stateFlags[1]);
		assertEquals(3000, team.money);
		assertTrue(CanvasHost.unlockFlagG);
		// Unlocked: no question, no second charge.
		CanvasHost.stateFlags[1] = 0;
		run(42, 2, 1, 0, 0, 0, 0);
		assertEquals(1, CanvasHost.stateFlags[1]);
		assertEquals(3000, team.money);
	}
}
