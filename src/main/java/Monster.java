import java.io.DataInputStream;

public class Monster extends Unit {
	public int exp, money;
	public void read(DataInputStream in) {}
}
