import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor {
	public static int moveMode = 0;
	public static int nextSerial = 0;
	public Stage stage;
	public int x, y, prevX, prevY, tileX, tileY, direction, state, speed, layer, flags, resourceId;
	public short index;
	public boolean active, visible, drawable, flipped, flippedVertical, animationDone;
	public SpriteSheet sprite;
	public int defaultAction, frame;
	public int[] bounds = new int[4];
	public int targetX, targetY, velocityX, velocityY;
	public Actor leader;
	public Actor(Stage stage) { this.stage = stage; }
	public void read(DataInputStream in) throws IOException {}
	public void init() {}
	public void setAction(int action, boolean restart) {}
	public void setActionFrame(int action, int time) {}
	public void setDirection(int direction, boolean force) {}
	public void resetState() {}
	public void refresh() {}
	public void move() {}
	public void updateLogic() {}
	public void animate() {}
	public void draw(Graphics g, int cameraX, int cameraY) {}
	public Actor copy() { return null; }
	public void release() {}
	public void setFlag(int flag, boolean on) {}
	public boolean hasFlag(int flag) { return false; }
	public void setValue(int id, int value) {}
	public int getValue(int id) { return 0; }
	public void halt(boolean keepAction) {}
	public void interact() {}
	public void follow(Actor actor) {}
}
