/*
 * Checks BattleState's damage, outcome, reward and escape rules on two level-1 mates and two
 * wolves. setUp joins both mates through addMember and reset, so both fight, and sets rank 1 so
 * exp stays unscaled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleStateTest {
	private Team team;

	@Before
	public void setUp() {
		GameUtil.init();
		Button.list = new Button[] {fighter(0), fighter(1)};
		team = new Team();
		team.addMember((short)0);
		team.addMember((short)1);
		team.reset();
		CanvasHost.myTeam = team;
		CanvasHost.rank = 1;
	}

	/** A level 1 mate: attack 15..15, 100 hp, defense 4, no critical or dodge. */
	private static Button fighter(int mateId) {
		Button mate = new Button();
		mate.mateId = mateId;
		mate.name = "甲" + mateId;
		mate.level = 1;
		mate.addStats(15, 15, 100, 0, 0, 0, 4);
		mate.restore();
		return mate;
	}

	/** Two wolves of 60 hp, 30 exp and 50 money each. */
	private static Encounter wolves() {
		Encounter encounter = new Encounter(0);
		encounter.unitIds = new short[] {0, 0};
		encounter.members = new Unit[2];
		for (int i = 0; i < 2; i++) {
			Monster wolf = new Monster();
			wolf.name = "妖狼";
			wolf.hp = wolf.maxHp = 60;
			wolf.exp = 30;
			wolf.money = 50;
			encounter.members[i] = wolf;
		}
		return encounter;
	}

	@Test
	public void damageIsAttackLessDefenseAtLeastOneDoubledOnCriticalAndNoneOnDodge() {
		Button attacker = Button.list[0];
		Unit target = new Unit();
		target.defense = 4;
		// 15 - 4 = 11, and the extra 10, 10 arguments raise it to 21. Defense 20 floors the result
		// at 1, critical 100 doubles 11 to 22, and dodge 100 gives 0.
		assertEquals(11, BattleState.damage(attacker, target, 0, 0));
		assertEquals(21, BattleState.damage(attacker, target, 10, 10));
		target.defense = 20;
		assertEquals(1, BattleState.damage(attacker, target, 0, 0));
		target.defense = 4;
		attacker.critical = 100;
		assertEquals(22, BattleState.damage(attacker, target, 0, 0));
		target.dodge = 100;
		assertEquals(0, BattleState.damage(attacker, target, 0, 0));
	}

	@Test
	public void wonWhenTheMonstersAreDownLostWhenTheFightersAre() {
		Encounter encounter = wolves();
		BattleState battle = new BattleState(null, encounter);
		encounter.members[0].hp = 0;
		assertFalse(battle.isOver());
		// result is -1 while the battle runs, 0 once every monster is at 0 hp, and 1 once every
		// fighter is.
		assertEquals(-1, battle.result);
		encounter.members[1].hp = 0;
		assertTrue(battle.isOver());
		assertEquals(0, battle.result);

		battle = new BattleState(null, wolves());
		Button.list[0].hp = 0;
		assertFalse(battle.isOver());
		Button.list[1].hp = 0;
		assertTrue(battle.isOver());
		assertEquals(1, battle.result);
	}

	@Test
	public void aWinPaysExpTimesRankToStandingFightersAndMoneyToTheTeam() {
		CanvasHost.rank = 2;
		BattleState battle = new BattleState(null, wolves());
		Button.list[1].hp = 0;
		team.money = 10;
		// The two wolves give 60 exp, doubled by rank 2 to 120. The standing mate passes level 1's
		// 100 into level 2 with 20 left, the downed mate gets nothing, and money gains an unscaled
		// 100.
		battle.payRewards();
		assertEquals(110, team.money);
		assertEquals(2, Button.list[0].level);
		assertEquals(20, Button.list[0].exp);
		assertEquals(1, Button.list[1].level);
		assertEquals(0, Button.list[1].exp);
	}

	@Test
	public void escapeIsRefusedUnlessAllowed() {
		BattleState battle = new BattleState(null, wolves());
		BattleState.allowRetreat = false;
		// With allowRetreat false, escape fails and the battle goes on; with it true, escape ends
		// the battle with result 2.
		assertFalse(battle.escape());
		assertFalse(battle.isOver());
		BattleState.allowRetreat = true;
		assertTrue(battle.escape());
		assertTrue(battle.isOver());
		assertEquals(2, battle.result);
	}
}
