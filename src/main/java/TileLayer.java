/**
 * One layer of a TileMap: its kind (0 drawn tile by tile, 2 opaque ground, 3 opaque and blocking)
 * and its cells, row by row, 0 for none and n for tile n - 1 of the tileset.
 */
public class TileLayer {
	public int kind;
	public byte[] cells;
}
