import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {
	/** Indexed by (flipped ? 1 : 0) + (flippedVertical ? 2 : 0). */
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
	public int frameWidth, frameHeight;
	/** The frame numbers of each action, in the order they show. */
	public byte[][] actions;
	private String imagePath;
	private Image image;

	/**
	 * Reads the sprites a scene uses. Entry r of the result, 64 * bits.length long, exists when bit
	 * r % 64 of bits[r / 64] is set: {5L} gives sprites 0 and 2. Each reads "/a<r>": short
	 * frameWidth, short frameHeight, byte actionCount, per action a byte frameCount and that many
	 * bytes of frame numbers. Its image "/a<r>.png" waits for load().
	 */
	public static SpriteSheet[] loadAll(long[] bits) throws IOException {
		SpriteSheet[] sheets = new SpriteSheet[64 * bits.length];

		for (int r = 0; r < sheets.length; r++) {
			if ((bits[r / 64] >>> r % 64 & 1) != 0) {
				String path = "/a" + r;
				DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
				SpriteSheet sheet = new SpriteSheet();
				sheet.imagePath = path + ".png";
				sheet.frameWidth = in.readShort();
				sheet.frameHeight = in.readShort();
				sheet.actions = new byte[in.readUnsignedByte()][];

				for (int a = 0; a < sheet.actions.length; a++) {
					sheet.actions[a] = new byte[in.readUnsignedByte()];
					in.readFully(sheet.actions[a]);
				}

				in.close();
				sheets[r] = sheet;
			}
		}

		return sheets;
	}

	public void load() {
		image = CanvasHost.getImage(imagePath);
	}

	public void release() {
		CanvasHost.releaseImage(imagePath);
		image = null;
	}

	/**
	 * Draws frame number frame with its bottom-centre at (x, y). Frames fill the image row by row:
	 * in a 64-pixel-wide image of 16-pixel frames, frame 5 is the second of the second row.
	 */
	public void draw(Graphics g, int x, int y, boolean flipped, boolean flippedVertical, int frame) {
		int columns = image.getWidth() / frameWidth;
		g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, TRANSFORMS[(flipped ? 1 : 0) + (flippedVertical ? 2 : 0)], x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
