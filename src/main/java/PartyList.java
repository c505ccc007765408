/**
 * Holds a group's units; Encounter sizes members to one empty slot per monster id.
 */
public class PartyList {
	public Unit[] members;
}
