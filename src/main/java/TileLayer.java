public class TileLayer {
	public int kind;
}
