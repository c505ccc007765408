import java.io.DataInputStream;
import java.io.IOException;

public class Monster extends Unit {
	public int exp, money;

	/**
	 * A "/MonsterData.bin" record: the Unit part, then short exp and short money (the rewards of
	 * its defeat). Example: "妖狼" takes 2 + 6 + 14 + 4 = 26 bytes, the gap between its offset and
	 * the next one in "/MonsterData.png".
	 */
	public void read(DataInputStream in) {
		try {
			readUnit(in);
			exp = in.readShort();
			money = in.readShort();
		} catch (IOException e) {
			GameUtil.logError("Monster.read() error.", e);
		}
	}

	public Unit copy() {
		Monster monster = (Monster)copyTo(new Monster());
		monster.exp = exp;
		monster.money = money;
		return monster;
	}
}
