import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A mate. Its stats follow from base (the stats of its record plus addStats), its level and its
 * arm, see refreshStats.
 */
public class Button extends Unit {
	public static Button[] list;

	/**
	 * Stats gained per level above 1, in Stage.statNames order.
	 */
	private static final int[] GROWTH = {2, 3, 20, 10, 0, 0, 1};

	public int id, mateId, level, tactic, exp, armId = -1, skillCount;
	public short[] skills = new short[8];
	public boolean available, ready, inBattle;
	private int[] base = new int[7];

	/**
	 * A "/MateData.bin" record: short id, short mateId, the Unit part, short level. The Unit part
	 * holds the base stats, at level 1 and without an arm; the mate starts with full hp and mp.
	 */
	public void read(DataInputStream in) {
		try {
			id = in.readShort();
			mateId = in.readShort();
			readUnit(in);
			base = getStats();
			level = in.readShort();
			refreshStats();
			restore();
		} catch (IOException e) {
			GameUtil.logError("Button.read() error.", e);
		}
	}

	/**
	 * Clamps hp to 0..maxHp: 100 of 120 with 50 added gives 120.
	 */
	public void addHp(int amount) {
		hp = Math.max(0, Math.min(maxHp, hp + amount));
	}

	/**
	 * Stats = base + (level - 1) * GROWTH + the arm's ItemFactory.values[0][armId]; hp and mp are
	 * then clamped to the new maxima. Example: base maxHp 120 at level 3 with an arm of maxHp 20:
	 * 120 + 2 * 20 + 20 = 180.
	 */
	public void refreshStats() {
		int[] stats = new int[7];

		for (int i = 0; i < stats.length; i++) {
			stats[i] = base[i] + (level - 1) * GROWTH[i];
			if (armId >= 0) {
				stats[i] += ItemFactory.values[0][armId][i];
			}
		}

		setStats(stats);
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	public void addLevels(int count) {
		level += count;
		refreshStats();
	}

	/**
	 * Adds the deltas, in Stage.statNames order, to the base stats.
	 */
	public void addStats(int minAttack, int maxAttack, int life, int energy, int critical, int dodge, int defense) {
		int[] deltas = {minAttack, maxAttack, life, energy, critical, dodge, defense};

		for (int i = 0; i < base.length; i++) {
			base[i] += deltas[i];
		}

		refreshStats();
	}

	public void restore() {
		hp = maxHp;
		mp = maxMp;
		active = true;
	}

	/**
	 * The exp that level needs to rise: level * 100, counted within the level.
	 */
	public int nextExp() {
		return level * 100;
	}

	/**
	 * Levels rise while exp reaches nextExp. Example: level 1 with 30 exp gains 250: 280 reaches
	 * 100, so level 2 with 180, which is short of 200.
	 */
	public void addExperience(int amount) {
		exp += amount;

		while (exp >= nextExp()) {
			exp -= nextExp();
			level++;
		}

		refreshStats();
	}

	public void addSkill(short id) {
		for (int i = 0; i < skillCount; i++) {
			if (skills[i] == id) {
				return;
			}
		}

		if (skillCount == skills.length) {
			short[] grown = new short[skillCount * 2];
			System.arraycopy(skills, 0, grown, 0, skillCount);
			skills = grown;
		}

		skills[skillCount++] = id;
	}

	/**
	 * Puts arm id on in place of the old one (-1 takes it off).
	 */
	public void equip(short id) {
		armId = id;
		refreshStats();
	}

	/**
	 * The mate's part of a save slot: short level, int exp, short hp, short mp, 7 shorts of base
	 * stats, short armId, byte skillCount and that many shorts, boolean inBattle, byte tactic,
	 * boolean active.
	 */
	public void writeState(DataOutputStream out) throws IOException {
		out.writeShort(level);
		out.writeInt(exp);
		out.writeShort(hp);
		out.writeShort(mp);

		for (int i = 0; i < base.length; i++) {
			out.writeShort(base[i]);
		}

		out.writeShort(armId);
		out.writeByte(skillCount);

		for (int i = 0; i < skillCount; i++) {
			out.writeShort(skills[i]);
		}

		out.writeBoolean(inBattle);
		out.writeByte(tactic);
		out.writeBoolean(active);
	}

	/**
	 * Reads what writeState wrote.
	 */
	public void readState(DataInputStream in) throws IOException {
		level = in.readShort();
		exp = in.readInt();
		int savedHp = in.readShort();
		int savedMp = in.readShort();

		for (int i = 0; i < base.length; i++) {
			base[i] = in.readShort();
		}

		armId = in.readShort();
		skillCount = 0;

		for (int i = in.readByte(); i > 0; i--) {
			addSkill(in.readShort());
		}

		inBattle = in.readBoolean();
		tactic = in.readByte();
		active = in.readBoolean();
		refreshStats();
		hp = savedHp;
		mp = savedMp;
	}

	public Unit copy() {
		Button button = (Button)copyTo(new Button());
		button.id = id;
		button.mateId = mateId;
		button.level = level;
		button.tactic = tactic;
		button.exp = exp;
		button.armId = armId;
		button.available = available;
		button.ready = ready;
		button.inBattle = inBattle;
		System.arraycopy(base, 0, button.base, 0, base.length);

		for (int i = 0; i < skillCount; i++) {
			button.addSkill(skills[i]);
		}

		return button;
	}
}
