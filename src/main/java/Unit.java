public class Unit {
	public String name;
	public boolean active;
	public int hp, maxHp;
	public Unit copy() { return null; }
}
