import java.io.DataInputStream;

public class Button extends Unit {
	public static Button[] list;
	public int id, mateId, level, tactic, exp, armId = -1, skillCount;
	public short[] skills = new short[8];
	public boolean available, ready, inBattle;
	public void read(DataInputStream in) {}
	public void addHp(int amount) {}
	public void refreshStats() {}
	public void addLevels(int count) {}
	public void addStats(int minAttack, int maxAttack, int life, int energy, int critical, int dodge, int defense) {}
	public void restore() {}
	public void addExperience(int amount) {}
	public void addSkill(short id) {}
	public void equip(short id) {}
}
