import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Team extends PartyList {
	public static Team current;
	public short[] members;
	public int memberCount, joinedCount, money;
	public short[] order, itemIds, itemCounts, equipmentIds, equipmentCounts;
	public void read(DataInputStream in) {}
	public void write(DataOutputStream out) {}
	public void readState(DataInputStream in) {}
	public void reset() {}
	public void addItem(short id, short kind, int count) {}
	public void removeItem(short id) {}
	public void addEquipment(int id, int count) {}
	public void removeEquipment(int id, int count) {}
	public void addMember(short id) {}
	public void removeMember(short id) {}
	public boolean spendMoney(int amount) { return false; }
}
