/*
 * Runs battles from the loaded scene 1 on the test's thread. Trigger 11, answered with repeated
 * fire, should set stateFlags[1] to 1 and pay the team 100 money and the lead 60 exp.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles as scene 1's actors start them (opcode 58 through Stage.fireTrigger), played with keys. */
public class BattleJobTest {
	static Stage stage;

	@BeforeClass
	public static void load() {
		stage = Emulator.loadGame();
	}

	@Test
	public void wolvesAreBeatenForExperienceAndMoney() throws Exception {
		int money = CanvasHost.myTeam.money;
		Emulator.answer(() -> stage.fireTrigger(11), 53);
		assertEquals(1, CanvasHost.stateFlags[1]);
		assertEquals(money + 100, CanvasHost.myTeam.money);
		assertEquals(60, ((Button)CanvasHost.myTeam.members[0]).exp);
	}

	@Test
	public void theGhostKingRefusesEscapeBeatsThePartyWhichIsThenHealed() throws Exception {
		// Three downs and then fire should end in a loss, with stateFlags[1] at 0 and the lead
		// back at full hp.
		Emulator.answer(() -> stage.fireTrigger(12), -2, -2, -2, 53, 53);
		assertEquals(0, CanvasHost.stateFlags[1]);
		Unit lead = CanvasHost.myTeam.members[0];
		assertEquals(lead.maxHp, lead.hp);
	}
}
