/*
 * Provides one full-screen canvas that games draw into through a 240x320 off-screen image, then
 * copy to the display, shaken sideways while shakeFrames is positive. Static helpers place text
 * and images on that image by anchor bits, working out the top-left corner themselves. Key and
 * touch events set shared static bit masks and flags, which the game loop reads between startFrame
 * and endFrame. startFrame works out which keys went down since the last frame, and endFrame
 * applies deferred releases and clears the pointer and soft-touch state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas
{
	/**
	 * Frames left to shake; paint uses up one per call.
	 */
	public static int shakeFrames = 0;
	private static int shakeOffset = 0;
	
	private static int pointerX = -1;
	private static int pointerY = -1;
	public static boolean leftSoftPressed;
	public static boolean rightSoftPressed;
	public static int inputMode;
	private static int tick = 0;
	public static int keyState = 0;
	private static int newlyPressed = 0;
	private static int prevKeyState = 0;
	/**
	 * Key bits released before any frame saw them held; they are cleared at endFrame, so a quick
	 * tap still counts as pressed for one frame.
	 */
	private static int pendingRelease = 0;
	/**
	 * These three arrays are indexed by bitIndex of a key mask, so 14 entries cover masks up to
	 * 8192.
	 */
	public static int[] lastPressTick = new int[14];
	public static boolean[] pressFlags = new boolean[14];
	public static int[] pressInterval = new int[14];
	private static boolean trackPresses = false;
	private static boolean altLayout = false;
	private static GameCanvas instance;
	private static Font font;
	private static Image buffer;
	private static javax.microedition.lcdui.Graphics bufferGraphics;
	private static int viewOffsetX = 0;
	private static int viewHeight;
	private static int screenWidth; 
	private static int screenHeight;
	private static int textTopPadding;
	private static int lineSpan = 11;
	/**
	 * With textTopPadding at its default 0 this starts as 12; resetLineMetrics changes it to 17.
	 */
	private static int lineHeight = lineSpan - textTopPadding + 1;
	
	public static GameCanvas getInstance()
	{
		return getOrCreateInstance();
	}
	
	/**
	 * The constructor also assigns instance, so the static drawing helpers work once this has run.
	 */
	public static GameCanvas getOrCreateInstance()
	{
		if (instance == null)
		{
			instance = new GameCanvas();
		}
		return instance;
	}
	
	public static int getViewOffsetX()
	{
		return viewOffsetX;
	}
	
	public static int getViewHeight()
	{
		return viewHeight;
	}
	
	public static int getScreenWidth()
	{
		return screenWidth;
	}
	
	public static int getScreenHeight()
	{
		return screenHeight;
	}
	
	public static javax.microedition.lcdui.Graphics getBufferGraphics()
	{
		return bufferGraphics;
	}
	
	public static int getLineHeight()
	{
		return lineHeight;
	}
	
	public static Font getFont()
	{
		return font;
	}
	
	public static Image getBuffer()
	{
		return buffer;
	}
	
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	
	/**
	 * Only one clip level is saved, so a second push before popClip replaces the stored clip.
	 */
	public static void pushClip(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height)
	{
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		g.clipRect(x, y, width, height);
	}
	
	public static void popClip(javax.microedition.lcdui.Graphics g)
	{
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		g.clipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
	
	/**
	 * serviceRepaints blocks until paint has copied the buffer, so drawing after this call starts
	 * on a finished frame.
	 */
	public static void flushBuffer()
	{
		instance.repaint();
		instance.serviceRepaints();
	}
	
	protected void paint(javax.microedition.lcdui.Graphics g)
	{
		// With shakeFrames at 4, the following calls draw at x = -3, 3, -3, 3, and then at 0.
		if (shakeFrames > 0)
		{
			shakeFrames--;
			shakeOffset = (shakeFrames & 1) == 0 ? 3 : -3;
			g.drawImage(buffer, shakeOffset, 0, 0);
		}
		else
		{
			g.drawImage(buffer, 0, 0, 0);
		}
	}
	
	public static void drawAnchoredText(String text, int x, int y, int anchor)
	{
		javax.microedition.lcdui.Graphics g = getBufferGraphics();
		int drawX = x;
		// Anchor 0 draws at x, y unchanged.
		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				drawX = drawX - g.getFont().stringWidth(text);
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				drawX -= g.getFont().stringWidth(text) >> 1;
			}
			else if (anchor != 0)
			{
				throw new IllegalArgumentException(new StringBuffer().append("anchor-h error! anchor = ").append(anchor).toString());
			}
		}
		// textTopPadding moves the drawn glyphs up so that y marks the top of the visible text.
		int drawY = y - textTopPadding;
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				drawY -= lineHeight;
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				drawY -= lineHeight >> 1;
			}
			else if ((anchor & 0) != 0)
			{
				throw new IllegalArgumentException(new StringBuffer().append("anchor-v error! anchor = ").append(anchor).toString());
			}
		}
		// Position is already adjusted using lineHeight, so text is always drawn top-left.
		// This makes vertical centering (anchor bit 2) usable for text.
		g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void drawOutlinedText(String text, int x, int y, int anchor)
	{
		// Nine copies go down in the outline colour, the centre one included, then the text in the
		// caller's colour is drawn over them.
		int[] offsets = new int[] {-1, 0, 1};
		javax.microedition.lcdui.Graphics g = getBufferGraphics();
		int oldColor = g.getColor();
		g.setColor(0x5a3a1d);
		for (int i = 0; i < offsets.length; ++i)
		{
			for (int j = 0; j < offsets.length; ++j)
			{
				drawAnchoredText(text, x + offsets[i], y + offsets[j], anchor);
			}
		}
		g.setColor(oldColor);
		drawAnchoredText(text, x, y, anchor);
	}
	
	/**
	 * Does the same anchor arithmetic as drawAnchoredText, but uses the image size, so the final
	 * drawImage always takes the top-left point.
	 */
	public static void drawAnchoredImage(Image image, int x, int y, int anchor)
	{
		int drawX = x;
		int drawY = y;
		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				drawX = drawX - image.getWidth();
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
					drawX -= image.getWidth() >> 1;
			}
			else if ((anchor & 0) != 0)
			{
					throw new IllegalArgumentException(new StringBuffer().append("anchor-h error! anchor = ").append(anchor).toString());
			}
		}
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				drawY = drawY - image.getHeight();
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				drawY -= image.getHeight() >> 1;
			}
			else if ((anchor & 0) != 0)
			{
				throw new IllegalArgumentException(new StringBuffer().append("anchor-v error! anchor = ").append(anchor).toString());
			}
		}
		getBufferGraphics().drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Anchor offsets use the source width and height as given, before any transform is applied.
	 */
	public static void drawImageRegion(Image image, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int transform, int x, int y, int anchor)
	{
		int drawX = x;
		int drawY = y;
		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				drawX = drawX - sourceWidth;
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				drawX -= sourceWidth >> 1;
			}
			else if ((anchor & 0) != 0)
			{
				throw new IllegalArgumentException(new StringBuffer().append("anchor-h error! anchor = ").append(anchor).toString());
			}
		}
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				drawY = drawY - sourceHeight;
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				drawY -= sourceHeight >> 1;
			}
			else if ((anchor & 0) != 0)
			{
				throw new IllegalArgumentException(new StringBuffer().append("anchor-v error! anchor = ").append(anchor).toString());
			}
		}
		// A whole image with transform 0 or 20 goes through plain drawImage; any other case uses
		// drawRegion.
		if ((transform == 0 || transform == 20) && sourceX == 0 && sourceY == 0 && sourceWidth == image.getWidth() && sourceHeight == image.getHeight())
		{
			getBufferGraphics().drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			getBufferGraphics().drawRegion(image, sourceX, sourceY, sourceWidth, sourceHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public static void drawImageCentered(Image image, int x, int y, int width, int height)
	{
		// HCENTER | VCENTER centres the image in the box. With x = 10 and width = 100, it is centred at 60.
		drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), flipTransform(false, false), x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public static void drawTextCentered(String text, int x, int y, int width, int height)
	{
		// With x = 0, width = 240, y = 0, height = 320, the text is centred on point (120, 160).
		drawAnchoredText(text, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * Compares the box (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4) with edges inclusive, so boxes that
	 * only touch count as overlapping.
	 */
	public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		return x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3;
	}
	
	/**
	 * Both flips together equal a 180-degree rotation; a vertical flip alone is a mirror plus a
	 * 180-degree rotation.
	 */
	public static int flipTransform(boolean horizontal, boolean vertical)
	{
		if (horizontal)
		{
			if (vertical)
			{
				return Sprite.TRANS_ROT180;
			}
			else
			{
				return Sprite.TRANS_MIRROR;
			}
		}
		else if (vertical)
		{
			return Sprite.TRANS_MIRROR_ROT180;
		}
		else
		{
			return Sprite.TRANS_NONE;
		}
	}
	
	public static void tickHook() {}
	
	public static void resetInput()
	{
		clearPointerState();
	}
	
	public static void clearPointerState()
	{
		pointerX = -1;
		pointerY = -1;
		leftSoftPressed = false;
		rightSoftPressed = false;
	}
	
	public static int getPointerX()
	{
		return pointerX;
	}
	
	public static int getPointerY()
	{
		return pointerY;
	}
	
	/**
	 * -1 in either coordinate means no touch is being tracked.
	 */
	public static boolean isPointerHeld()
	{
		return pointerX != -1 && pointerY != -1;
	}
	
	/**
	 * Bottom corners 40x25 act as key codes 6 and 7 (masks 4096 and 8192), top corners set the
	 * soft flags, and other touches record the pointer. Touches outside the screen are ignored.
	 */
	protected void pointerPressed(int x, int y)
	{
		if (x >= 0 && x <= getScreenWidth() && y >= 0 && y <= getScreenHeight())
		{
			if (x < 40 && y > screenHeight - 25)
			{
				keyPressed(6);
			}
			else if (x > screenWidth - 40 && y > screenHeight - 25)
			{
				keyPressed(7);
			}
			else if (x <= 40 && y <= 25)
			{
				leftSoftPressed = true;
			}
			else if (x >= screenWidth - 40 && y <= 25)
			{
				rightSoftPressed = true;
			}
			else
			{
				pointerX = x;
				pointerY = y;
			}
			return;
		}
	}
	
	/**
	 * Uses the same zones as pointerPressed, so a release in a different zone than its press
	 * leaves the first zone's state set.
	 */
	protected void pointerReleased(int x, int y)
	{
		if (x >= 0 && x <= getScreenWidth() && y >= 0 && y <= getScreenHeight())
		{
			if (x < 40 && y > screenHeight - 25)
			{
				keyReleased(6);
			}
			else if (x > screenWidth - 40 && y > screenHeight - 25)
			{
				keyReleased(7);
			}
			else if (x <= 40 && y <= 25)
			{
				leftSoftPressed = false;
			}
			else if (x >= screenWidth - 40 && y <= 25)
			{
				rightSoftPressed = false;
			}
			else
			{
				pointerX = -1;
				pointerY = -1;
			}
			return;
		}
	}
	
	public static void resetKeyState()
	{
		keyState = 0;
		newlyPressed = 0;
		prevKeyState = 0;
		pendingRelease = 0;
		clearPointerState();
	}
	
	public static void startFrame()
	{
		advanceFrame();
	}
	
	public static void endFrame()
	{
		applyReleases();
	}
	
	private static void advanceFrame()
	{
		// A bit is newly pressed when it is set now but was clear in the last snapshot, so holding
		// a key reports it on only one frame.
		newlyPressed = ~prevKeyState & keyState;
		prevKeyState = keyState;
		++tick;
		tickHook();
	}
	
	private static void applyReleases()
	{
		// Clears deferred releases only after the frame has seen them, then clears pointer and
		// soft-touch state, so a touch lasts until the end of the frame it was read in.
		keyState &= ~pendingRelease;
		pendingRelease = 0;
		resetInput();
	}
	
	protected void keyPressed(int keyCode)
	{
		int mappedKey = mapKeyCode(keyCode);
		keyState |= mappedKey;
		// Only the masks for codes 1 to 4 (and the digit keys mapped with them) get timing; the
		// interval is the tick count since that key's previous recorded press.
		if (trackPresses && (mappedKey == 64 || mappedKey == 1 || mappedKey == 16 || mappedKey == 4))
		{
			int index = bitIndex(mappedKey);
			pressInterval[index] = tick - 5 - lastPressTick[index];
			lastPressTick[index] = tick - 5;
			pressFlags[index] = true;
		}
	}
	
	protected void keyReleased(int keyCode)
	{
		int mappedKey = mapKeyCode(keyCode);
		// If the last frame snapshot already showed the key held, it is released at once.
		// Otherwise the release waits so startFrame can still see the press.
		if ((prevKeyState & mappedKey) != 0)
		{
			keyState &= ~mappedKey;
		}
		else
		{
			pendingRelease |= mappedKey;
		}
	}
	
	public static boolean isKeyHeld(int mask)
	{
		return (keyState & mask) != 0;
	}
	
	public static boolean isKeyPressed(int mask)
	{
		return (newlyPressed & mask) != 0;
	}
	
	/**
	 * Returns the index of the highest set bit, e.g. 64 -> 6; both 0 and 1 give 0.
	 */
	public static int bitIndex(int value)
	{
		int index = 0;
		while (value >> 1 != 0)
		{
			value >>= 1;
			index++;
		}
		return index;
	}
	
	public static boolean anyKeyHeld()
	{
		return keyState != 0;
	}
	
	public static boolean anyKeyPressed()
	{
		// 16383 is 0x3FFF, bits 0 to 13, which covers every mask mapKeyCode returns.
		return isKeyPressed(16383);
	}
	
	// Maps a device key code to an internal key bit mask
	private static int mapKeyCode(int code)
	{
		// Negating lets negative device codes -1 to -7 map like 1 to 7. 48 to 57, 42 and 35 are
		// the Canvas digit, star and pound codes. Unknown codes give 0 and change no bits.
		if (code < 0) 
		{
			code = -code;
		}
		switch (code)
		{
			case 50:
			case 1:
				return 1;
			case 56:
			case 2:
				return 16;
			case 52:
			case 3:
				return 64;
			case 54:
			case 4:
				return 4;
			case 49:
				return 128;
			case 55:
				return 32;
			case 51:
				return 2;
			case 5:
			case 53:
				return 256;
			case 6:
				return 4096;
			case 7:
				return 8192;
			case 57:
				return 8;
			case 48:
				return 1024;
			case 42:
				return 2048;
			case 35:
				return 512;
			default:
				return 0;
		}
	}
	
	public static boolean isSoftKeyAPressed()
	{
		// The alt layout swaps the roles of masks 4096 and 8192; 0x100 below is the mask for codes
		// 5 and 53.
		if (isAltLayout())
		{
			return isKeyPressed(4096);
		}
		return isKeyPressed(8192);
	}
	
	public static boolean isSoftKeyBOrFirePressed()
	{
		int key;
		if (isAltLayout())
		{
			key = 8192;
		}
		else
		{
			key = 4096;
		}
		return isKeyPressed(key | 0x100);
	}
	
	public static boolean isSoftKeyBPressed()
	{
		int key;
		if (isAltLayout())
		{
			key = 8192;
		}
		else
		{
			key = 4096;
		}
		return isKeyPressed(key);
	}
	
	public static boolean isAltLayout()
	{
		return altLayout;
	}
	
	protected void hideNotify() {
		GameUtil.stopMusic();
	}
	
	protected void showNotify() {
		// Restarts the track and loop setting stored in GameUtil when the canvas is shown again.
		GameUtil.playMusic(GameUtil.currentMusic, GameUtil.currentMusicLoop);
	}
	
	private GameCanvas()
	{
		instance = this;
		// Must come before createGraphics, which sizes the buffer from screenWidth and
		// screenHeight.
		configureScreen();
		createGraphics();
	}
	
	private void configureScreen()
	{
		setFullScreenMode(true);
		// A fixed logical size is used whatever the device's real display size is.
		screenWidth = 240;
		screenHeight = 320;
		viewHeight = getScreenHeight();
	}
	
	public static void resetLineMetrics()
	{
		textTopPadding = 0;
		lineSpan = 16;
		// The padding is 0 and the span 16, giving a lineHeight of 17 for later anchor maths.
		lineHeight = lineSpan - textTopPadding + 1;
	}
	
	private void createGraphics()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		buffer = Image.createImage(screenWidth, screenHeight);
		// Every helper draws through this one Graphics, so the font set here applies to all text
		// unless changed.
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(font);
	}
}
