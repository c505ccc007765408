import java.io.DataInputStream;
import java.io.IOException;

public class Unit {
	public String name;
	public boolean active;
	public int hp, maxHp, mp, maxMp, minAttack, maxAttack, critical, dodge, defense;

	/**
	 * Reads the Unit part of a record: a UTF name, then 7 shorts in Stage.statNames order
	 * (minAttack, maxAttack, maxHp, maxMp, critical, dodge, defense), 2 + name bytes + 14 bytes in
	 * all. The unit starts active with full hp and mp.
	 */
	protected void readUnit(DataInputStream in) throws IOException {
		name = in.readUTF();
		int[] stats = new int[7];

		for (int i = 0; i < stats.length; i++) {
			stats[i] = in.readShort();
		}

		setStats(stats);
		hp = maxHp;
		mp = maxMp;
		active = true;
	}

	/**
	 * The seven stats in Stage.statNames order.
	 */
	public int[] getStats() {
		return new int[] {minAttack, maxAttack, maxHp, maxMp, critical, dodge, defense};
	}

	public void setStats(int[] stats) {
		minAttack = stats[0];
		maxAttack = stats[1];
		maxHp = stats[2];
		maxMp = stats[3];
		critical = stats[4];
		dodge = stats[5];
		defense = stats[6];
	}

	/**
	 * A new Unit with the same values; subclasses return their own class.
	 */
	public Unit copy() {
		return copyTo(new Unit());
	}

	protected Unit copyTo(Unit unit) {
		unit.name = name;
		unit.active = active;
		unit.setStats(getStats());
		unit.hp = hp;
		unit.mp = mp;
		return unit;
	}
}
