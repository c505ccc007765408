import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's party: mate ids in memberIds (members holds their Buttons in the same
 * order), money, and items and equipment as parallel id/count arrays sized exactly to the
 * entries held.
 */
public class Team extends PartyList {
	public static Team current;
	public short[] memberIds = new short[0];
	public int memberCount, joinedCount, money;
	public short[] order = new short[0], itemIds = new short[0], itemCounts = new short[0], equipmentIds = new short[0], equipmentCounts = new short[0];

	/**
	 * Reads "/OwnTeam.bin": int money, byte memberCount, memberCount shorts of mate ids, short
	 * itemCount, itemCount * (short id, short count), short equipmentCount, equipmentCount *
	 * (short id, short count). Then resets the team over Button.list.
	 */
	public void read(DataInputStream in) {
		try {
			readHoldings(in);
		} catch (IOException e) {
			GameUtil.logError("Team.read() error.", e);
		}

		reset();
	}

	/**
	 * A save slot's team part: the "/OwnTeam.bin" fields (see read), byte joinedCount, joinedCount
	 * shorts of order, short Button.list.length, then each mate's Button.writeState.
	 */
	public void write(DataOutputStream out) {
		try {
			out.writeInt(money);
			writeShorts(out, memberIds);
			writePairs(out, itemIds, itemCounts);
			writePairs(out, equipmentIds, equipmentCounts);
			writeShorts(out, order);
			out.writeShort(Button.list.length);

			for (int i = 0; i < Button.list.length; i++) {
				Button.list[i].writeState(out);
			}
		} catch (IOException e) {
			GameUtil.logError("Team.write() error.", e);
		}
	}

	/**
	 * Reads what write wrote into this team and Button.list.
	 */
	public void readState(DataInputStream in) {
		try {
			readHoldings(in);
			order = readShorts(in);
			joinedCount = order.length;
			int count = in.readShort();

			for (int i = 0; i < count; i++) {
				Button.list[i].readState(in);
			}
		} catch (IOException e) {
			GameUtil.logError("Team.readState() error.", e);
		}

		link();
	}

	/**
	 * A new game's party: every member joins the map party in member order, active, and the first
	 * three fight.
	 */
	public void reset() {
		order = new short[memberCount];
		System.arraycopy(memberIds, 0, order, 0, memberCount);
		joinedCount = memberCount;
		link();

		for (int i = 0; i < memberCount; i++) {
			Button mate = (Button)members[i];
			mate.inBattle = i < 3;
			mate.active = true;
		}

		current = this;
	}

	/**
	 * kind does not matter: every item goes to the item list.
	 */
	public void addItem(short id, short kind, int count) {
		change(false, id, count);
	}

	public void removeItem(short id) {
		change(false, id, -1);
	}

	public void addEquipment(int id, int count) {
		change(true, id, count);
	}

	public void removeEquipment(int id, int count) {
		change(true, id, -count);
	}

	/**
	 * Joins mate id to the members and the map party; a mate already in does nothing.
	 */
	public void addMember(short id) {
		if (indexOf(memberIds, id) < 0) {
			memberIds = insert(memberIds, id);
			order = insert(order, id);
			memberCount++;
			joinedCount++;
			link();
		}
	}

	/**
	 * The mate who leaves stops fighting: back by addMember, he fights again only by opcode 79.
	 */
	public void removeMember(short id) {
		int i = indexOf(memberIds, id);
		if (i >= 0) {
			((Button)members[i]).inBattle = false;
			memberIds = remove(memberIds, i);
			order = remove(order, indexOf(order, id));
			memberCount--;
			joinedCount--;
			link();
		}
	}

	/**
	 * Uses one item id on mate: its value 2 (ItemFactory.values[1][id]) adds to hp and value 3 to
	 * mp, each up to its most. Example: 金创药 (50 hp) on 100 of 120 hp gives 120.
	 */
	public void useItem(short id, Button mate) {
		mate.addHp(ItemFactory.values[1][id][2]);
		mate.mp = Math.min(mate.maxMp, mate.mp + ItemFactory.values[1][id][3]);
		removeItem(id);
	}

	public boolean spendMoney(int amount) {
		if (money < amount) {
			return false;
		}

		money -= amount;
		return true;
	}

	/**
	 * Rebuilds members: the Button of Button.list whose mateId is each member id.
	 */
	private void link() {
		Unit[] mates = new Unit[memberCount];

		for (int i = 0; i < memberCount; i++) {
			for (int k = 0; k < Button.list.length; k++) {
				if (Button.list[k].mateId == memberIds[i]) {
					mates[i] = Button.list[k];
				}
			}
		}

		members = mates;
	}

	/**
	 * Adds count (negative to take) to entry id of the items or the equipment. An entry whose count
	 * falls to 0 goes away, and taking from a missing entry does nothing. Example: items {5, 7},
	 * counts {3, 1}: taking one 7 leaves {5} and {3}.
	 */
	private void change(boolean equipment, int id, int count) {
		short[] ids = equipment ? equipmentIds : itemIds;
		short[] counts = equipment ? equipmentCounts : itemCounts;
		int i = indexOf(ids, id);
		if (i < 0) {
			if (count <= 0) {
				return;
			}

			i = ids.length;
			ids = insert(ids, id);
			counts = insert(counts, 0);
		}

		counts[i] += count;
		if (counts[i] <= 0) {
			ids = remove(ids, i);
			counts = remove(counts, i);
		}

		if (equipment) {
			equipmentIds = ids;
			equipmentCounts = counts;
		} else {
			itemIds = ids;
			itemCounts = counts;
		}
	}

	private static int indexOf(short[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * values with value after them.
	 */
	private static short[] insert(short[] values, int value) {
		short[] result = new short[values.length + 1];
		System.arraycopy(values, 0, result, 0, values.length);
		result[values.length] = (short)value;
		return result;
	}

	/**
	 * values without entry i.
	 */
	private static short[] remove(short[] values, int i) {
		short[] result = new short[values.length - 1];
		System.arraycopy(values, 0, result, 0, i);
		System.arraycopy(values, i + 1, result, i, result.length - i);
		return result;
	}

	private void readHoldings(DataInputStream in) throws IOException {
		money = in.readInt();
		memberIds = readShorts(in);
		memberCount = memberIds.length;
		itemIds = new short[in.readShort()];
		itemCounts = readPairs(in, itemIds);
		equipmentIds = new short[in.readShort()];
		equipmentCounts = readPairs(in, equipmentIds);
	}

	/**
	 * Reads ids.length (id, count) pairs into ids and returns the counts.
	 */
	private static short[] readPairs(DataInputStream in, short[] ids) throws IOException {
		short[] counts = new short[ids.length];

		for (int i = 0; i < ids.length; i++) {
			ids[i] = in.readShort();
			counts[i] = in.readShort();
		}

		return counts;
	}

	private static void writePairs(DataOutputStream out, short[] ids, short[] counts) throws IOException {
		out.writeShort(ids.length);

		for (int i = 0; i < ids.length; i++) {
			out.writeShort(ids[i]);
			out.writeShort(counts[i]);
		}
	}

	/**
	 * A byte count, then that many shorts.
	 */
	private static short[] readShorts(DataInputStream in) throws IOException {
		short[] values = new short[in.readByte()];

		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}

		return values;
	}

	private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
		out.writeByte(values.length);

		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}
}
