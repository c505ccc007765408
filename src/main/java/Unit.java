public class Unit {
	public String name;
	public boolean active;
	public int hp, maxHp, mp, maxMp, minAttack, maxAttack, critical, dodge, defense;
	public Unit copy() { return null; }
}
