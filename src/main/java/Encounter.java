public class Encounter extends PartyList {
	public short[] unitIds;
	public Encounter(int id) {}
}
