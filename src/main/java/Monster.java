import java.io.DataInputStream;

public class Monster extends Unit {
	public void read(DataInputStream in) {}
}
