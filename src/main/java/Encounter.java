import java.io.DataInputStream;

public class Encounter extends PartyList {
	public short[] unitIds;

	/**
	 * Reads battle id of "/EnemyTeam.bin": short battleCount, then per battle byte n and n shorts of
	 * monster ids (indexes of "/MonsterData.bin"). Example: {2, [2: 0, 0], [1: 1]} gives battle 0
	 * two wolves (ids 0, 0) and battle 1 monster 1. members gets one empty slot per id, which
	 * Stage.startBattle fills. A failure is logged and leaves both fields unset.
	 */
	public Encounter(int id) {
		try {
			DataInputStream in = new DataInputStream("/EnemyTeam.bin".getClass().getResourceAsStream("/EnemyTeam.bin"));
			in.readShort();

			for (int i = 0; i < id; i++) {
				in.skip(in.readByte() * 2);
			}

			unitIds = new short[in.readByte()];

			for (int i = 0; i < unitIds.length; i++) {
				unitIds[i] = in.readShort();
			}

			members = new Unit[unitIds.length];
			in.close();
		} catch (Exception e) {
			GameUtil.logError("Encounter() error. id = " + id, e);
		}
	}
}
