import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap {
	public int columns, rows, tileWidth, tileHeight, layerCount, backgroundColor;
	public TileLayer[] layers;
	public boolean simpleLayers, forceRedraw;
	private int viewX, viewY, viewWidth, viewHeight, cacheX, cacheY;
	private String imagePath;
	private Image tiles, cache;

	/**
	 * Reads "/m<mapId>": short columns, short rows, byte tileWidth, byte tileHeight, int
	 * backgroundColor, byte layerCount, then per layer a byte kind and columns * rows bytes of
	 * cells, row by row. Cell 0 is empty and n > 0 is tile n - 1 of "/t<mapId>.png", whose tiles
	 * stand in one row: with 16-pixel tiles, cell 3 is drawn from x 32 of that image.
	 */
	public static TileMap load(int mapId, int viewWidth, int viewHeight) throws IOException {
		String path = "/m" + mapId;
		DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
		TileMap map = new TileMap();
		map.imagePath = "/t" + mapId + ".png";
		map.viewWidth = viewWidth;
		map.viewHeight = viewHeight;
		map.columns = in.readShort();
		map.rows = in.readShort();
		map.tileWidth = in.readUnsignedByte();
		map.tileHeight = in.readUnsignedByte();
		map.backgroundColor = in.readInt();
		map.layerCount = in.readUnsignedByte();
		map.layers = new TileLayer[map.layerCount];

		for (int i = 0; i < map.layerCount; i++) {
			map.layers[i] = new TileLayer();
			map.layers[i].kind = in.readByte();
			map.layers[i].cells = new byte[map.columns * map.rows];
			in.readFully(map.layers[i].cells);
		}

		in.close();
		return map;
	}

	/**
	 * A tile blocks walking when it lies outside the map or a kind-3 layer has a tile there.
	 */
	public boolean blocks(int column, int row) {
		if (column < 0 || row < 0 || column >= columns || row >= rows) {
			return true;
		}

		for (int i = 0; i < layerCount; i++) {
			if (layers[i].kind == 3 && layers[i].cells[row * columns + column] != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws the tiles of layers from..to that the view shows, the view's origin at the top-left
	 * corner of g.
	 */
	public void drawLayers(Graphics g, int from, int to) {
		int left = Math.max(0, viewX / tileWidth);
		int top = Math.max(0, viewY / tileHeight);
		int right = Math.min(columns - 1, (viewX + viewWidth - 1) / tileWidth);
		int bottom = Math.min(rows - 1, (viewY + viewHeight - 1) / tileHeight);

		for (int i = from; i <= to; i++) {
			for (int row = top; row <= bottom; row++) {
				for (int column = left; column <= right; column++) {
					int tile = layers[i].cells[row * columns + column] & 255;
					if (tile > 0) {
						g.drawRegion(tiles, (tile - 1) * tileWidth, 0, tileWidth, tileHeight, Sprite.TRANS_NONE, column * tileWidth - viewX, row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

	}

	/**
	 * Draws opaque layers (kinds 2 and 3) through a view-sized image that is drawn again only when
	 * the origin has moved or forceRedraw is set.
	 */
	public void drawLayersFast(Graphics g, int from, int to) {
		if (cache == null) {
			cache = Image.createImage(viewWidth, viewHeight);
			forceRedraw = true;
		}

		if (forceRedraw || cacheX != viewX || cacheY != viewY) {
			Graphics cacheGraphics = cache.getGraphics();
			cacheGraphics.setColor(backgroundColor);
			cacheGraphics.fillRect(0, 0, viewWidth, viewHeight);
			drawLayers(cacheGraphics, from, to);
			cacheX = viewX;
			cacheY = viewY;
			forceRedraw = false;
		}

		g.drawImage(cache, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void loadResources() {
		tiles = CanvasHost.getImage(imagePath);
	}

	public void release() {
		CanvasHost.releaseImage(imagePath);
		tiles = null;
		cache = null;
	}

	public void setViewOrigin(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/**
	 * The tiles do not animate, so a frame changes nothing in the map.
	 */
	public void update() {}
}
