import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
	public static SpriteSheet[] loadAll(long[] bits) { return new SpriteSheet[0]; }
	public void load() {}
	public void release() {}
	public void draw(Graphics g, int x, int y, boolean flipped, boolean flippedVertical, int frame) {}
}
