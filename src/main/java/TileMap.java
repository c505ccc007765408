import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TileMap {
	public int columns, rows, tileWidth, tileHeight, layerCount, backgroundColor;
	public TileLayer[] layers;
	public boolean simpleLayers, forceRedraw;
	public static TileMap load(int mapId, int viewWidth, int viewHeight) throws IOException { return null; }
	public void drawLayers(Graphics g, int from, int to) {}
	public void drawLayersFast(Graphics g, int from, int to) {}
	public void loadResources() {}
	public void release() {}
	public void setViewOrigin(int x, int y) {}
	public void update() {}
}
