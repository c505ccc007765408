/*
 * Checks Team and Button against data built in memory. Before each test, setUp writes two mate
 * records and a party stream in the game's binary layout and reads them back. Every test therefore
 * starts with 500 money, mate 0, two of item 0 and one arm 0. The tests cover levelling, money,
 * item and arm counts, equipping, joining and leaving, and a save written by Team.write and read
 * back by readState.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class TeamTest {
	private Team team;

	@Before
	public void setUp() throws IOException {
		// Arm 0 adds attack, arm 1 is armour: maxHp +20, defense +3.
		ItemFactory.values[0] = new short[][] {{5, 8, 0, 0, 0, 0, 0}, {0, 0, 20, 0, 0, 0, 3}};
		// These are filled before the party is read, and the members asserted below are these very
		// objects.
		Button.list = new Button[] {mate(0), mate(1)};
		// "/OwnTeam.bin": 500 money, mate 0, two of item 0, one of arm 0.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(500);
		// The member count, then below: member id 0, one item entry (id 0, count 2), and one arm
		// entry (id 0, count 1).
		out.writeByte(1);
		short[] rest = {0, 1, 0, 2, 1, 0, 1};
		for (int i = 0; i < rest.length; i++) {
			out.writeShort(rest[i]);
		}
		team = new Team();
		team.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	/** A "/MateData.bin" record at level 1: stats 12..18 attack, 120 hp, 40 mp, 10, 5, defense 6. */
	private static Button mate(int mateId) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(mateId);
		out.writeShort(mateId);
		out.writeUTF("甲" + mateId);
		// The seven stats, then level 1.
		short[] rest = {12, 18, 120, 40, 10, 5, 6, 1};
		for (int i = 0; i < rest.length; i++) {
			out.writeShort(rest[i]);
		}
		Button mate = new Button();
		mate.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return mate;
	}

	@Test
	public void experienceRaisesLevelsWhileExpReachesTheThreshold() {
		Button mate = Button.list[0];
		// At level 1, 100 of the 250 buys level 2 and leaves 150, short of the 200 that level 2
		// needs. maxHp rises by 20 while hp stays at 120.
		mate.addExperience(250);
		assertEquals(2, mate.level);
		assertEquals(150, mate.exp);
		assertEquals(140, mate.maxHp);
		assertEquals(120, mate.hp);
		// 150 + 49 = 199 stays below 200. One more point reaches it: level 3 with exp 0.
		mate.addExperience(49);
		assertEquals(2, mate.level);
		mate.addExperience(1);
		assertEquals(3, mate.level);
		assertEquals(0, mate.exp);
	}

	@Test
	public void spendingMoreThanTheMoneyChangesNothing() {
		// A failed spend leaves the money as it was, and spending exactly all of it succeeds.
		assertFalse(team.spendMoney(501));
		assertEquals(500, team.money);
		assertTrue(team.spendMoney(500));
		assertEquals(0, team.money);
	}

	@Test
	public void entriesComeAndGoAtZero() {
		// A new id appends an entry, and an id already held adds to its count, so item 0 goes from
		// 2 to 3.
		team.addItem((short)5, (short)0, 3);
		team.addItem((short)0, (short)0, 1);
		assertArrayEquals(new short[] {0, 5}, team.itemIds);
		assertArrayEquals(new short[] {3, 3}, team.itemCounts);
		for (int i = 0; i < 3; i++) {
			// The third removal brings item 0's count to 0 and its entry leaves. Removing id 9,
			// which is not held, changes nothing.
			team.removeItem((short)0);
		}
		team.removeItem((short)9);
		assertArrayEquals(new short[] {5}, team.itemIds);
		assertArrayEquals(new short[] {3}, team.itemCounts);
		team.addEquipment(2, 2);
		// Taking the only arm 0 drops its entry, leaving arm 2 alone.
		team.removeEquipment(0, 1);
		assertArrayEquals(new short[] {2}, team.equipmentIds);
		assertArrayEquals(new short[] {2}, team.equipmentCounts);
	}

	@Test
	public void equippingReplacesTheArmsStats() {
		Button mate = Button.list[0];
		// Arm 0 adds 5 and 8 to the base 12 and 18.
		mate.equip((short)0);
		assertEquals(17, mate.minAttack);
		assertEquals(26, mate.maxAttack);
		// Arm 1 replaces arm 0's bonuses instead of stacking: attack falls back to 12, maxHp
		// becomes 120 + 20 and defense 6 + 3.
		mate.equip((short)1);
		assertEquals(12, mate.minAttack);
		assertEquals(140, mate.maxHp);
		assertEquals(9, mate.defense);
		mate.restore();
		// -1 unequips. After restore, both maxHp and hp read the base 120.
		mate.equip((short)-1);
		assertEquals(120, mate.maxHp);
		assertEquals(120, mate.hp);
	}

	@Test
	public void membersJoinOnceAndLeave() {
		// Reading the party marks its members as in battle and makes the team Team.current.
		assertTrue(Button.list[0].inBattle);
		assertSame(team, Team.current);
		team.addMember((short)1);
		// A second add of the same mate is ignored.
		team.addMember((short)1);
		assertArrayEquals(new short[] {0, 1}, team.memberIds);
		assertArrayEquals(new short[] {0, 1}, team.order);
		assertSame(Button.list[1], team.members[1]);
		// Removing mate 0 moves mate 1 to the front of both members and order.
		team.removeMember((short)0);
		assertArrayEquals(new short[] {1}, team.order);
		assertEquals(1, team.joinedCount);
		assertEquals(1, team.memberCount);
		assertSame(Button.list[1], team.members[0]);
	}

	@Test
	public void aSlotReadsBackWhole() throws IOException {
		team.addMember((short)1);
		team.addItem((short)4, (short)0, 7);
		team.money = 77;
		Button mate = Button.list[1];
		// 130 at level 1 gives level 2 with 30 left over.
		mate.addExperience(130);
		mate.addStats(1, 2, 3, 4, 5, 6, 7);
		mate.equip((short)1);
		mate.addSkill((short)3);
		// A repeated skill is kept once.
		mate.addSkill((short)3);
		mate.hp = 50;
		mate.tactic = 2;
		mate.inBattle = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		team.write(new DataOutputStream(bytes));

		// Fresh mates carry only their mateId, so every value checked below has to come from the
		// stream.
		Button.list = new Button[] {new Button(), new Button()};
		Button.list[0].mateId = 0;
		Button.list[1].mateId = 1;
		Team loaded = new Team();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		loaded.readState(in);
		// Nothing left over shows that readState consumes exactly what write produced.
		assertEquals(0, in.available());
		assertEquals(77, loaded.money);
		assertArrayEquals(new short[] {0, 1}, loaded.memberIds);
		assertArrayEquals(new short[] {0, 1}, loaded.order);
		assertEquals(2, loaded.joinedCount);
		assertArrayEquals(new short[] {0, 4}, loaded.itemIds);
		assertArrayEquals(new short[] {2, 7}, loaded.itemCounts);
		assertArrayEquals(new short[] {0}, loaded.equipmentIds);
		assertArrayEquals(new short[] {1}, loaded.equipmentCounts);
		Button read = (Button)loaded.members[1];
		// The loaded member is the Button.list entry itself, filled in place.
		assertSame(Button.list[1], read);
		assertEquals(2, read.level);
		assertEquals(30, read.exp);
		assertArrayEquals(mate.getStats(), read.getStats());
		assertEquals(50, read.hp);
		assertEquals(mate.mp, read.mp);
		assertEquals(1, read.armId);
		assertEquals(1, read.skillCount);
		assertEquals(3, read.skills[0]);
		assertEquals(2, read.tactic);
		assertFalse(read.inBattle);
		assertTrue(read.active);
		// Mate 0 keeps its in-battle flag while mate 1's false comes back.
		assertTrue(((Button)loaded.members[0]).inBattle);
	}
}
