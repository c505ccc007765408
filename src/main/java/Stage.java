/*
 * Loads one scene from a resource stream and then runs its frame loop. Each frame updates the tile
 * map, input, the per-frame trigger and every active actor, then draws camera-clamped tile layers
 * interleaved with y-sorted actors, weather effects, letterbox bars and text boxes. A small
 * bytecode interpreter drives the scene: triggers read from the stream run conditional command
 * lists, and cutscene scripts move actors along keyed paths and fire commands at key times. The
 * interpreter's state is currentCode and codePointer, saved and restored through an eight-deep
 * stack so that nested scripts and triggers resume their caller. Script values come from the
 * counter, nine slots, key states and the shared CanvasHost.stateFlags array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage {

	/**
	 * Scene name, the first UTF string in the stream.
	 */
	public String title;

	/**
	 * Bit words read from the stream and handed to SpriteSheet.loadAll in prepare, which builds
	 * resources from them.
	 */
	public long[] spriteBits;

	/**
	 * Entry i is the last tile layer drawn before the actors whose layer is i. An empty array
	 * draws all tile layers first and then the actors on layer 0. prepare also uses the first
	 * entry to bound its layer check.
	 */
	public byte[] layerOrder;

	/**
	 * String table that script operands index for dialogue, prompts, image paths and captions.
	 */
	public String[] strings;

	/**
	 * Sprite sheets from SpriteSheet.loadAll, indexed by each actor's resourceId in prepare.
	 * Entries may be null, and initResources and clearData skip them.
	 */
	public SpriteSheet[] resources;

	/**
	 * Tile map to load. A negative id leaves tileMap null, and the scene is drawn without tiles.
	 */
	public int mapId;

	/**
	 * Map size in pixels (columns times tile width, rows times tile height). It stays
	 * Integer.MAX_VALUE when there is no map.
	 */
	public int pixelWidth = Integer.MAX_VALUE;

	public int pixelHeight = Integer.MAX_VALUE;

	public TileMap tileMap;

	/**
	 * Number of used entries at the front of actors. readScene leaves 10 spare slots, and addActor
	 * grows the array when they run out.
	 */
	public int actorCount;

	public Actor[] actors;

	/**
	 * Filled by sortActors each frame with the actors that are both active and visible, in array
	 * order.
	 */
	public int visibleCount;

	public Actor[] visibleActors;

	/**
	 * Drawable subset of visibleActors, ordered by ascending y so that actors lower on screen are
	 * drawn later and appear in front.
	 */
	public int sortedCount;

	public Actor[] sortedActors;

	/**
	 * Script variable 0, read through readVariable.
	 */
	public int counter = 0;

	/**
	 * Keeps runLoop going. Once it is cleared, the loop ends, the exit trigger runs and the scene
	 * data is released.
	 */
	public boolean running = true;

	/**
	 * Height of each black letterbox bar in pixels; zero hides both bars.
	 */
	private int curtainHeight = 0;

	/**
	 * Frame countdown shared by the location box and overlayText. drawOverlay takes one off per
	 * shown box per frame and resets it to 20 once it drops below zero, so a lone box stays up for
	 * 21 frames.
	 */
	public int messageTimer = 20;

	public boolean showMessage = false;

	/**
	 * Replaced by opcode 71 with the text it pages through.
	 */
	public String messageText = "地址不详";

	/**
	 * While set, drawOverlay asks BattleMenu to draw its overlay every frame.
	 */
	public boolean showOverlay = false;

	/**
	 * Non-null text is drawn in a top box until messageTimer runs out, and is then set back to
	 * null.
	 */
	public String overlayText = null;

	/**
	 * Gate for drawEffects. Opcode 34 and a closing playTransition set it; opcode 35 clears it
	 * once effectMask reaches zero.
	 */
	private boolean effectsActive = false;

	/**
	 * Opcode 34 with operand n sets bit value 1 << n, and opcode 35 clears it. drawEffects reads
	 * only bit values 1, 2 and 4.
	 */
	private int effectMask = 0;

	/**
	 * 120 static slots shared by snow (all 120) and rain (the first rainDropCount). Positions are
	 * in map coordinates, and the camera offset is subtracted only when drawing.
	 */
	private static int[] particleX = new int[120];

	private static int[] particleY = new int[120];

	/**
	 * Filled for each rain drop with 10 plus a remainder in -5..5, giving 5 to 15.
	 */
	private static int[] particleSpeed = new int[120];

	/**
	 * For snow, this is the sideways drift of -1, 0 or 1 pixel per frame. For rain, it is nudged
	 * up or down at random each frame.
	 */
	private static int[] particleVelocity = new int[120];

	/**
	 * For snow, nonzero draws a single point and zero draws a small rectangle outline. drawRain
	 * uses it to choose short drops or long streaks.
	 */
	private static byte[] particleKind = new byte[120];

	private static int flashMode;

	/**
	 * Countdown shared by both weather effects; flashMode is rerolled along with it.
	 */
	private static int flashTimer;

	/**
	 * Static, so it stays set across scenes: later snowfalls reuse the particles seeded by the
	 * first one and wrap them into the current view.
	 */
	private static boolean snowInitialized = false;

	private static boolean rainInitialized = false;

	/**
	 * While false, particles are drawn without moving, and the flash timer is not touched.
	 */
	static boolean effectAnimating = true;

	static int stepMode = 1;

	static int pendingState = 0;

	/**
	 * Number of rain particles. It must not exceed 120, the particle array length.
	 */
	static int rainDropCount = 20;

	/**
	 * Top-left corner of the view in map pixels, kept within minX..maxX and minY..maxY by
	 * setCamera.
	 */
	public int cameraX;

	public int cameraY;

	public int viewWidth;

	public int viewHeight;

	/**
	 * Point the camera heads for. While cameraTarget is set, updateCamera recomputes it every
	 * frame to centre that actor.
	 */
	public int targetX;

	public int targetY;

	/**
	 * Pixels per frame the camera moves on each axis while easing toward its target.
	 */
	public int cameraSpeed = 8;

	public int minX = 0;

	/**
	 * prepare sets this to the map width minus the view width, at least 0. Without a map the
	 * camera has no upper bound.
	 */
	public int maxX = Integer.MAX_VALUE;

	public int minY = 0;

	public int maxY = Integer.MAX_VALUE;

	/**
	 * One-shot flag: the next updateCamera jumps straight to the target and then clears it.
	 */
	public boolean snapCamera = true;

	/**
	 * While false, the camera snaps to its target every frame. Only true gives the eased follow.
	 */
	public boolean followEnabled = false;

	public Actor cameraTarget;

	/**
	 * Saved by setCameraTarget so that runScript can hand the camera back after a cutscene.
	 */
	public Actor previousCameraTarget;

	/**
	 * Cutscene scripts. Each is a set of paths, one per actor, laid out as described above
	 * stepPath.
	 */
	public short[][][] sceneScripts;

	/**
	 * Paths of the cutscene now running. runScript saves and restores it, so nested scripts return
	 * to the outer one.
	 */
	public short[][] currentScript;

	/**
	 * Command stream for each script. runScript starts reading it at index 1, and each path key
	 * with a command marker pulls the next command from it.
	 */
	public short[][] scriptParams;

	/**
	 * Frame time within the running cutscene. runScript passes it to runActorPaths and then
	 * increments it.
	 */
	public int scriptIndex = -1;

	/**
	 * Set by the leading path once its last key has passed; this ends runScript's frame loop.
	 */
	public boolean scriptDone = true;

	/**
	 * For each trigger, the event ids that start it; fireTrigger matches against these.
	 */
	public byte[][] triggerIds;

	/**
	 * For each trigger, a condition followed by a counted command list, run by runConditional from
	 * position 0.
	 */
	public short[][] triggerScripts;

	/**
	 * Short stream being interpreted. Every operand reader advances codePointer through it in
	 * order.
	 */
	public short[] currentCode;

	public int codePointer;

	/**
	 * Stops runConditional's command loop. Opcode 36 sets it, and fireTrigger clears it before
	 * each trigger runs.
	 */
	public boolean suspended = true;

	/**
	 * Saved streams and pointers. Both stacks have eight entries, so at most eight pushes may be
	 * pending at once.
	 */
	public short[][] codeStack = new short[8][];

	public int[] codePointerStack = new int[8];

	/**
	 * Next free stack slot. Every pushCode must be matched by one popCode.
	 */
	public byte stackDepth = 0;

	/**
	 * Script variables 1 to 9, read through readVariable ids 1 to 9. All start at -1.
	 */
	public int slot1 = -1;

	public int slot2 = -1;

	public int slot3 = -1;

	public int slot4 = -1;

	public int slot5 = -1;

	public int slot6 = -1;

	public int slot7 = -1;

	public int slot8 = -1;

	public int slot9 = -1;

	/**
	 * Parameters of computeShake: the peak offset in pixels, the frames per quarter cycle, and the
	 * decay applied once every two quarters.
	 */
	private static short shakeAmplitude = 3;

	private static short shakePeriod = 6;

	private static short shakeDecay = 1;

	private static final int[] rewardAmounts = {
		100, 200, 300, 500, 1000
	};

	private static final String[] elementNames = {
		"金斧", "木参", "水怪", "火精", "土风"
	};

	private static final int[] elementThresholds = {
		223, 251, 287, 317, 353
	};

	/**
	 * Labels for the seven stat changes of opcode 74, in the same order as the values passed to
	 * addStats.
	 */
	static final String[] statNames = {
		"最小攻击", "最大攻击", "生命", "精气", "暴击", "闪避", "防御"
	};

	/**
	 * Start colour of the text fade gradient in showDialogue.
	 */
	public static int fillColor = 14855029;

	/**
	 * The party member the player controls. refreshPartyOrder sets it to the first present member
	 * in team order, and opcode 6 can replace it.
	 */
	public Actor leadActor;

	/**
	 * Actors indexed by team member number. refreshPartyOrder skips null entries and links the
	 * others into a follow chain.
	 */
	public Actor[] partyMembers = new Actor[4];

	public Actor selectedActor;

	/**
	 * Reads resource /s followed by the id (for example /s12 for scene 12), sets the view size and
	 * prepares the map and sprites, moving the loading bar from 15 to 100. Any failure is logged,
	 * and the partly filled stage is still returned. The view size must be set before prepare,
	 * which uses it for the map and the camera bounds.
	 */
	public static Stage loadScene(int sceneId, int viewWidth, int viewHeight) {
		CanvasHost.setLoadingProgress(15);
		Stage stage = new Stage();

		try {
			String path = new StringBuffer().append("/s").append(sceneId).toString();
			// getResourceAsStream is called on String's class. An absolute path such as /s12
			// resolves from the resource root.
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			CanvasHost.setLoadingProgress(20);
			stage.readScene(stream);
			stage.viewWidth = viewWidth;
			stage.viewHeight = viewHeight;
			stream.close();
			stage.prepare();
		} catch (Throwable e) {
			GameUtil.logError(new StringBuffer().append("loadScene() error! level = ").append(sceneId).toString(), e);
		}

		return stage;
	}

	/**
	 * Reads in a fixed order: title, map id, sprite words, layer order, strings, actors, script
	 * paths, script params, then triggers. Any change to the stream format must keep this order.
	 * Script and trigger lengths are stored in bytes, so each is shifted right by one to get a
	 * count of shorts.
	 */
	public void readScene(DataInputStream stream) throws IOException {
		title = stream.readUTF();
		mapId = stream.readShort();
		byte spriteWordCount = stream.readByte();
		spriteBits = new long[spriteWordCount];

		for (int index = 0; index < spriteWordCount; index++) {
			spriteBits[index] = stream.readLong();
		}

		CanvasHost.setLoadingProgress(25);
		byte layerCount = stream.readByte();
		layerOrder = new byte[layerCount];

		for (int index = 0; index < layerCount; index++) {
			layerOrder[index] = stream.readByte();
		}

		CanvasHost.setLoadingProgress(30);
		short stringCount = stream.readShort();
		strings = new String[stringCount];

		for (int index = 0; index < stringCount; index++) {
			strings[index] = stream.readUTF();
		}

		CanvasHost.setLoadingProgress(35);
		short actorTotal = stream.readShort();
		actorCount = actorTotal;
		// Ten spare slots let addActor place new actors before the arrays have to grow.
		actors = new Actor[actorTotal + 10];
		visibleActors = new Actor[actorTotal + 10];
		sortedActors = new Actor[actorTotal + 10];

		for (int index = 0; index < actorTotal; index++) {
			actors[index] = new Actor(this);
			actors[index].read(stream);
			// The stored index lets opcodes 22 and 23 report an actor's position in actors.
			actors[index].index = (short)index;
		}

		CanvasHost.setLoadingProgress(40);
		short scriptCount = stream.readShort();
		sceneScripts = new short[scriptCount][][];

		for (int index = 0; index < scriptCount; index++) {
			byte partCount = stream.readByte();
			sceneScripts[index] = new short[partCount][];

			for (int part = 0; part < partCount; part++) {
				// The stored length is in bytes; for example, 40 becomes 20 shorts.
				int length = stream.readShort() >> 1;
				sceneScripts[index][part] = new short[length];

				for (int pos = 0; pos < length; pos++) {
					sceneScripts[index][part][pos] = stream.readShort();
				}
			}
		}

		// Params are read in a second pass, one block per script, after all the paths have been
		// read.
		scriptParams = new short[scriptCount][];

		for (int index = 0; index < scriptCount; index++) {
			int length = stream.readShort() >> 1;
			scriptParams[index] = new short[length];

			for (int pos = 0; pos < length; pos++) {
				scriptParams[index][pos] = stream.readShort();
			}
		}

		CanvasHost.setLoadingProgress(45);
		short triggerCount = stream.readShort();
		triggerIds = new byte[triggerCount][];
		triggerScripts = new short[triggerCount][];

		for (int index = 0; index < triggerCount; index++) {
			byte idCount = stream.readByte();
			triggerIds[index] = new byte[idCount];

			for (int pos = 0; pos < idCount; pos++) {
				triggerIds[index][pos] = stream.readByte();
			}

			int length = stream.readShort() >> 1;
			triggerScripts[index] = new short[length];

			for (int pos = 0; pos < length; pos++) {
				triggerScripts[index][pos] = stream.readShort();
			}
		}

		CanvasHost.setLoadingProgress(55);
	}

	/**
	 * Needs viewWidth and viewHeight to be set. With a map, it derives the pixel size and camera
	 * maxima: 40 columns of 16-pixel tiles in a 240-wide view give pixelWidth 640 and maxX 400. It
	 * then loads the sprite sheets, binds each actor to its sheet by resourceId, restarts serial
	 * numbering, starts each actor's default action and links the party.
	 */
	public void prepare() throws IOException {
		if (mapId >= 0) {
			tileMap = TileMap.load(mapId, viewWidth, viewHeight);
			pixelWidth = tileMap.columns * tileMap.tileWidth;
			pixelHeight = tileMap.rows * tileMap.tileHeight;
			maxX = Math.max(0, pixelWidth - viewWidth);
			maxY = Math.max(0, pixelHeight - viewHeight);
			// simpleLayers ends up true only when every layer up to layerOrder[0] (or up to the
			// last layer when layerOrder is empty) has kind 2 or 3. drawLayers then uses
			// drawLayersFast for that first batch.
			boolean allBlocking = true;
			CanvasHost.setLoadingProgress(85);
			int last;
			if (layerOrder.length > 0) {
				last = layerOrder[0];
			} else {
				last = tileMap.layerCount - 1;
			}

			for (int layer = 0; layer <= last; layer++) {
				if (tileMap.layers[layer].kind != 2 && tileMap.layers[layer].kind != 3) {
					allBlocking = false;
					break;
				}
			}

			tileMap.simpleLayers = allBlocking;
		}

		CanvasHost.setLoadingProgress(90);
		resources = SpriteSheet.loadAll(spriteBits);
		CanvasHost.setLoadingProgress(95);
		// Serials restart at zero for each scene, before any actor is initialised.
		Actor.nextSerial = 0;

		for (int index = 0; index < actorCount; index++) {
			actors[index].sprite = resources[actors[index].resourceId];
			actors[index].init();
			actors[index].setAction(actors[index].defaultAction, true);
		}

		refreshPartyOrder();
		CanvasHost.setLoadingProgress(100);
	}

	/**
	 * Loads tile and sprite images after prepare has created their holders. A failure is logged,
	 * and the items after the failing one are left unloaded.
	 */
	public void initResources() {
		try {
			if (tileMap != null) {
				tileMap.loadResources();
			}

			for (int index = 0; index < resources.length; index++) {
				if (resources[index] != null) {
					resources[index].load();
				}
			}
		} catch (Throwable e) {
			GameUtil.logError("initResource() error!", e);
		}

	}

	/**
	 * Drops every reference the scene holds, releasing the map, sprite sheets and actors first.
	 * The same actor can sit in actors, visibleActors and sortedActors at once, so release may
	 * reach it more than once. The loading bar steps from 0 to 14 as it goes. Afterwards the code
	 * stacks are null, so the stage cannot run scripts again.
	 */
	public void clearData() {
		if (tileMap != null) {
			tileMap.release();
			tileMap = null;
		}

		spriteBits = null;
		layerOrder = null;
		CanvasHost.setLoadingProgress(0);
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				strings[i] = null;
			}

			strings = null;
		}

		if (resources != null) {
			for (int i = 0; i < resources.length; i++) {
				if (resources[i] != null) {
					resources[i].release();
				}

				resources[i] = null;
			}

			resources = null;
		}

		CanvasHost.setLoadingProgress(2);
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i].release();
				}

				actors[i] = null;
			}

			actors = null;
		}

		if (visibleActors != null) {
			for (int i = 0; i < visibleActors.length; i++) {
				if (visibleActors[i] != null) {
					visibleActors[i].release();
				}

				visibleActors[i] = null;
			}

			visibleActors = null;
		}

		if (sortedActors != null) {
			for (int i = 0; i < sortedActors.length; i++) {
				if (sortedActors[i] != null) {
					sortedActors[i].release();
				}

				sortedActors[i] = null;
			}

			sortedActors = null;
		}

		CanvasHost.setLoadingProgress(6);
		if (sceneScripts != null) {
			for (int i = 0; i < sceneScripts.length; i++) {
				if (sceneScripts[i] != null) {
					for (int j = 0; j < sceneScripts[i].length; j++) {
						sceneScripts[i][j] = null;
					}

					sceneScripts[i] = null;
				}
			}

			sceneScripts = null;
		}

		if (currentScript != null) {
			for (int i = 0; i < currentScript.length; i++) {
				currentScript[i] = null;
			}

			currentScript = null;
		}

		if (scriptParams != null) {
			for (int i = 0; i < scriptParams.length; i++) {
				scriptParams[i] = null;
			}
		}

		CanvasHost.setLoadingProgress(10);
		if (triggerIds != null) {
			for (int i = 0; i < triggerIds.length; i++) {
				triggerIds[i] = null;
			}

			triggerIds = null;
		}

		if (triggerScripts != null) {
			for (int i = 0; i < triggerScripts.length; i++) {
				triggerScripts[i] = null;
			}

			triggerScripts = null;
		}

		currentCode = null;
		if (codeStack != null) {
			for (int i = 0; i < codeStack.length; i++) {
				codeStack[i] = null;
			}

			codeStack = null;
		}

		codePointerStack = null;
		CanvasHost.setLoadingProgress(14);
		leadActor = null;

		for (int i = 0; i < partyMembers.length; i++) {
			partyMembers[i] = null;
		}

		partyMembers = null;
	}

	/**
	 * Blocks until running is cleared. enter loads resources and fires trigger 0, and begin draws
	 * the first frame and fires trigger 1. Each frame then updates before it renders. After the
	 * loop, trigger 2 runs while the data still exists, and only then is the data cleared.
	 */
	public void runLoop() {
		enter();
		begin();

		while (running) {
			Graphics graphics = CanvasHost.beginFrame();
			update();
			render(graphics);
			CanvasHost.endFrame();
		}

		exit();
		clearData();
	}

	/**
	 * The camera moves and actors are sorted before any drawing. Effects, letterbox bars and
	 * overlays are painted last so they sit on top.
	 */
	public void render(Graphics graphics) {
		updateCamera();
		sortActors();
		drawLayers(graphics);
		drawEffects(graphics);
		drawLetterbox(graphics);
		drawOverlay(graphics);
	}

	/**
	 * Interleaves tile layers with actor layers. With layerOrder {1, 3} and a 5-layer map, it
	 * draws tiles 0..1, then the actors of layer 0, tiles 2..3, the actors of layer 1, and finally
	 * tiles 4..4. The background fill and the fast path apply only to the first batch.
	 */
	public void drawLayers(Graphics graphics) {
		int layer = 0;
		if (layerOrder.length == 0) {
			if (tileMap != null) {
				graphics.setColor(tileMap.backgroundColor);
				graphics.fillRect(0, 0, viewWidth, viewHeight);
				if (tileMap.simpleLayers) {
					tileMap.drawLayersFast(graphics, 0, tileMap.layerCount - 1);
				} else {
					tileMap.drawLayers(graphics, 0, tileMap.layerCount - 1);
				}
			}

			drawActorsOnLayer(graphics, 0);
		} else {
			for (int index = 0; index < layerOrder.length; index++) {
				byte current = layerOrder[index];
				// An entry lower than the next layer due to be drawn skips the tile batch, but
				// that index's actors are still drawn.
				if (tileMap != null && current >= layer) {
					if (index == 0) {
						graphics.setColor(tileMap.backgroundColor);
						graphics.fillRect(0, 0, viewWidth, viewHeight);
					}

					if (tileMap.simpleLayers && index == 0) {
						tileMap.drawLayersFast(graphics, layer, current);
					} else {
						tileMap.drawLayers(graphics, layer, current);
					}
				}

				drawActorsOnLayer(graphics, index);
				layer = current + 1;
			}

			// Tile layers after the last entry are drawn above all actors.
			if (tileMap != null) {
				tileMap.drawLayers(graphics, layer, tileMap.layerCount - 1);
			}
		}
	}

	/**
	 * Walks the y-sorted list, so actors on one layer are drawn back to front, offset by the
	 * camera.
	 */
	public void drawActorsOnLayer(Graphics graphics, int layer) {
		for (int index = 0; index < sortedCount; index++) {
			Actor actor = sortedActors[index];
			if (actor != null && actor.layer == layer) {
				actor.draw(graphics, cameraX, cameraY);
			}
		}
	}

	/**
	 * Draws two equal black bars, each curtainHeight tall, at the top and bottom of the view.
	 */
	public void drawLetterbox(Graphics graphics) {
		if (curtainHeight <= 0) {
			return;
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, curtainHeight);
		graphics.fillRect(0, viewHeight - curtainHeight, viewWidth, curtainHeight);
	}

	/**
	 * The location box shows CanvasHost.locationNames at locationIndex, not messageText. Both
	 * boxes count down the shared messageTimer.
	 */
	public void drawOverlay(Graphics graphics) {
		if (showOverlay) {
			BattleMenu.drawOverlay(graphics);
		}

		if (showMessage) {
			BattleMenu.drawTextBox(graphics, CanvasHost.locationNames[CanvasHost.locationIndex], 0, 0, GameCanvas.getScreenWidth(), 34);
			messageTimer--;
			if (messageTimer < 0) {
				showMessage = false;
				messageTimer = 20;
			}
		}

		if (overlayText != null) {
			BattleMenu.drawTextBox(graphics, overlayText, 0, 0, GameCanvas.getScreenWidth(), 34);
			messageTimer--;
			if (messageTimer < 0) {
				overlayText = null;
				messageTimer = 20;
			}
		}
	}

	/**
	 * Runs after layers and actors, so the black fill hides the scene and rain or snow is drawn
	 * over it.
	 */
	public void drawEffects(Graphics graphics) {
		if (!effectsActive) {
			return;
		}

		// Effect bits: 1 fills black, 2 draws rain and 4 draws snow.
		if ((effectMask & 1) != 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
		}

		if ((effectMask & 2) != 0) {
			drawRain(graphics);
		}

		if ((effectMask & 4) != 0) {
			drawSnow(graphics);
		}
	}

	/**
	 * After seeding, each animated frame moves every flake by its drift and one pixel down, then
	 * wraps it into the view rectangle relative to the camera. With viewHeight 320 and cameraY 0,
	 * a flake at y 320 becomes (320 + 320) % 320 = 0, back at the top.
	 */
	private void drawSnow(Graphics graphics) {
		Random random = new Random();
		// The particle arrays and init flags are static, so they outlive this Stage and are shared
		// with drawRain. The first call only seeds the particles and draws nothing.
		if (!snowInitialized) {
			for (int index = 0; index < 120; index++) {
				// random.nextInt() % 100 lies in -99..99, so a flake may start up to one view left
				// of or above the camera. The wrap below brings it back once animation runs.
				particleX[index] = random.nextInt() % 100 * viewWidth / 100 + cameraX;
				particleY[index] = random.nextInt() % 100 * viewHeight / 100 + cameraY;
				particleVelocity[index] = random.nextInt() % 2;
				particleKind[index] = (byte)(random.nextInt() % 2);
			}

			snowInitialized = true;
			return;
		}

		graphics.setColor(255, 255, 255);
		if (effectAnimating) {
			if (flashTimer > 1) {
				flashTimer--;
			} else {
				// The new countdown is 20 plus a remainder in -7..7, and the mode is rerolled
				// until it is nonzero, so it ends as 1 or -1.
				flashTimer = 20 + random.nextInt() % 8;
				flashMode = random.nextInt() % 2;

				while (flashMode == 0) {
					flashMode = random.nextInt() % 2;
				}
			}
		}

		for (int index = 0; index < 120; index++) {
			if (effectAnimating) {
				particleX[index] += particleVelocity[index];
				particleY[index]++;
				// Adding viewWidth before % keeps the result non-negative for positions up to one
				// view to the left, because Java's % takes the sign of the dividend.
				particleX[index] = (particleX[index] - cameraX + viewWidth) % viewWidth + cameraX;
				particleY[index] = (particleY[index] - cameraY + viewHeight) % viewHeight + cameraY;
			}

			if (particleKind[index] != 0) {
				graphics.drawLine(particleX[index] - cameraX, particleY[index] - cameraY, particleX[index] - cameraX, particleY[index] - cameraY);
			} else {
				graphics.drawRect(particleX[index] - cameraX, particleY[index] - cameraY, 1, 1);
			}
		}

	}

	private void drawRain(Graphics graphics) {
		Random random = new Random();
		if (!rainInitialized) {
			for (int index = 0; index < rainDropCount; index++) {
				// Drops start 8 pixels apart horizontally. At the default count of 20 they span 0
				// to 152.
				particleX[index] = index * 8;
				particleY[index] = random.nextInt() % 100 * viewHeight / 100 + cameraY;
				particleSpeed[index] = 10 + random.nextInt() % 6;
				particleVelocity[index] = Math.abs(3 + random.nextInt() % 5);
				// The kind lies in -5 to 5. Zero draws a short drop and any other value draws a
				// long streak.
				particleKind[index] = (byte)(random.nextInt() % 6);
			}

			rainInitialized = true;
			return;
		}

		graphics.setColor(167, 167, 167);
		if (effectAnimating && flashTimer <= 1) {
			// The countdown is 20 plus a remainder in -79..79, and the mode is the absolute
			// remainder in 0..4.
			flashTimer = 20 + random.nextInt() % 80;
			flashMode = Math.abs(random.nextInt() % 5);
		}

		for (int index = 0; index < rainDropCount; index++) {
			if (effectAnimating) {
				if (particleKind[index] == 0) {
					particleY[index] += 5;
					particleX[index] -= 3;
				} else {
					particleY[index] += 7;
					particleX[index] -= 5;
				}

				particleY[index] = (particleY[index] - cameraY + viewHeight) % viewHeight + cameraY;
				particleX[index] = (particleX[index] - cameraX + viewWidth) % viewWidth + cameraX;
				// roll lies in -9..9. Only 9 raises the velocity, while any value below 2,
				// negatives included, lowers it.
				int roll = random.nextInt() % 10;
				if (roll > 8) {
					particleVelocity[index]++;
				}

				if (roll < 2) {
					particleVelocity[index]--;
				}

				if (particleVelocity[index] < 0) {
					particleVelocity[index] = 0;
				}

				if (particleVelocity[index] > 5) {
					particleVelocity[index] = 4;
				}
			}

			if (particleKind[index] == 0) {
				graphics.drawLine(particleX[index] - cameraX, particleY[index] - cameraY, particleX[index] - cameraX - 1, particleY[index] - cameraY + 1);
			} else {
				graphics.drawLine(particleX[index] - cameraX, particleY[index] - cameraY, particleX[index] - cameraX - 7, particleY[index] - cameraY + 13);
			}
		}

	}

	/**
	 * Centres the target: an actor at x 300 in a 240-wide view gives targetX 180. While following
	 * with no snap pending, each axis steps cameraSpeed toward the target without overshooting;
	 * otherwise the camera jumps there. setCamera then clamps the result to the map and passes it
	 * to the tile map.
	 */
	public void updateCamera() {
		if (cameraTarget != null) {
			targetX = cameraTarget.x - (viewWidth >> 1);
			targetY = cameraTarget.y - (viewHeight >> 1);
		}

		if (cameraX < targetX) {
			cameraX += cameraSpeed;
			if (cameraX > targetX) {
				cameraX = targetX;
			}
		}

		if (cameraX > targetX) {
			cameraX -= cameraSpeed;
			if (cameraX < targetX) {
				cameraX = targetX;
			}
		}

		if (cameraY < targetY) {
			cameraY += cameraSpeed;
			if (cameraY > targetY) {
				cameraY = targetY;
			}
		}

		if (cameraY > targetY) {
			cameraY -= cameraSpeed;
			if (cameraY < targetY) {
				cameraY = targetY;
			}
		}

		if (snapCamera || !followEnabled) {
			cameraX = targetX;
			cameraY = targetY;
			snapCamera = false;
		}

		setCamera(cameraX, cameraY);
	}

	/**
	 * Input and the per-frame trigger run before actors move. Actors are visited from last to
	 * first, so any actor appended during the loop waits until the next frame. Each active actor
	 * moves, runs its logic and then advances its animation, in that order.
	 */
	public void update() {
		if (tileMap != null) {
			tileMap.update();
		}

		handleInput();
		runFrameTrigger();

		for (int index = actorCount - 1; index >= 0; index--) {
			Actor actor = actors[index];
			if (actor.active) {
				actor.move();
				actor.updateLogic();
				actor.animate();
			}
		}

	}

	/**
	 * Reduced update used while a script, dialogue or effect holds the screen: tiles and actor
	 * animations still advance, but nothing moves or runs logic.
	 */
	public void updateActors() {
		if (tileMap != null) {
			tileMap.update();
		}

		for (int index = actorCount - 1; index >= 0; index--) {
			Actor actor = actors[index];
			if (actor.active) {
				actor.animate();
			}
		}

	}

	/**
	 * Rebuilds both lists every frame. Each drawable actor is inserted before the first sorted
	 * actor whose y is not lower; for sorted y values 50 and 80, an actor at 60 lands at position
	 * 1. With equal y, later array entries end up earlier in the list, so they are drawn first.
	 */
	public void sortActors() {
		visibleCount = 0;

		for (int index = 0; index < actorCount; index++) {
			Actor actor = actors[index];
			if (actor != null && actor.visible && actor.active) {
				visibleActors[visibleCount++] = actor;
			}
		}

		sortedCount = 0;

		for (int index = 0; index < visibleCount; index++) {
			Actor actor = visibleActors[index];
			// Actors whose current path key has hidden them stay in visibleActors but are left out
			// of sortedActors.
			if (actor.visible && actor.drawable) {
				int pos;
				for (pos = 0; pos < sortedCount && sortedActors[pos].y < actor.y; pos++) {
					;
				}

				for (int shift = sortedCount; shift > pos; shift--) {
					sortedActors[shift] = sortedActors[shift - 1];
				}

				sortedActors[pos] = actor;
				sortedCount++;
			}
		}

	}

	/**
	 * Only one level of history is kept; a second call overwrites the saved target.
	 */
	public void setCameraTarget(Actor actor) {
		previousCameraTarget = cameraTarget;
		cameraTarget = actor;
	}

	/**
	 * With maxX 400, an x of -20 becomes 0 and an x of 500 becomes 400.
	 */
	public void setCamera(int x, int y) {
		cameraX = GameUtil.clamp(x, minX, maxX);
		cameraY = GameUtil.clamp(y, minY, maxY);
		if (tileMap != null) {
			tileMap.setViewOrigin(cameraX, cameraY);
		}

	}

	/**
	 * Searches from the end, so the most recently added match wins; returns null when nothing
	 * matches. With inactiveOnly, active actors are passed over, which lets addActor and opcodes
	 * 22 and 23 find a free copy.
	 */
	public Actor findActor(int id, boolean inactiveOnly) {
		Actor found = null;

		for (int index = actorCount - 1; index >= 0; index--) {
			if (actors[index] != null && actors[index].resourceId == id && (!inactiveOnly || !actors[index].active)) {
				found = actors[index];
				break;
			}
		}

		return found;
	}

	/**
	 * Activates and shows the actor, starts the action, and moves it to x and y, keeping its old
	 * spot in prevX and prevY. A null actor is ignored.
	 */
	public void spawnActor(Actor actor, int action, int x, int y) {
		if (actor == null) {
			return;
		}

		actor.active = true;
		actor.drawable = true;
		actor.visible = true;
		actor.setAction(action, true);
		actor.prevX = actor.x;
		actor.prevY = actor.y;
		actor.x = x;
		actor.y = y;
		// For the lead actor with an action below 8, move mode is reset, the actor goes to layer 1
		// and the party follow chain is rebuilt around it.
		if (actor == leadActor && action < 8) {
			Actor.moveMode = 0;
			actor.layer = 1;
			actor.refresh();
			refreshPartyOrder();
		}

	}

	/**
	 * Returns the actor actually placed. If the template is itself inactive, findActor may return
	 * it, and then it is the one reused.
	 */
	public Actor addActor(Actor actor, int action, int x, int y) {
		// An inactive actor with the same resourceId is reused before a new copy is made. The
		// array grows by 10 when full, and the visible and sorted lists with it.
		Actor added = findActor(actor.resourceId, true);
		if (added == null) {
			added = actor.copy();
			if (actors.length == actorCount) {
				Actor[] grown = new Actor[actorCount + 10];
				System.arraycopy(actors, 0, grown, 0, actors.length);
				actors = grown;
				// sortActors refills the visible and sorted lists every frame, so the fresh empty
				// arrays lose nothing.
				visibleActors = new Actor[actors.length];
				sortedActors = new Actor[actors.length];
			}

			added.index = (short)actorCount;
			actors[actorCount] = added;
			actorCount++;
		}

		spawnActor(added, action, x, y);
		return added;
	}

	/**
	 * Blocks until the script's leading path ends. The camera follows the first path's actor, and
	 * time runs from 0 one frame at a time while actors only animate. Actors with flag 4096 are
	 * switched off for the script and back on afterwards. Move mode is reset, and the lead actor's
	 * state is reset and refreshed.
	 */
	public void runScript(boolean waitForCurtain, int scriptNo) {
		Actor.moveMode = 0;
		// A script started by a command key of another (opcode 24) runs whole inside that key's
		// frame; the outer script then goes on from its own next frame.
		short[][] outerScript = currentScript;
		int outerIndex = scriptIndex;
		boolean outerDone = scriptDone;
		currentScript = sceneScripts[scriptNo];
		scriptIndex = 0;
		scriptDone = false;
		// Must run before the loop: it rewrites each path's first key to the actor's current
		// position, so the path starts where the actor stands.
		moveActors(currentScript);
		pushCode();
		currentCode = scriptParams[scriptNo];
		// stepPath reads a length short before each opcode, so position 0 here is skipped the same
		// way.
		codePointer = 1;
		if (waitForCurtain) {
			fadeInCurtain();
		}

		setHiddenVisible(false);

		while (!scriptDone) {
			CanvasHost.beginFrame();
			runActorPaths(currentScript, scriptIndex++);
			updateActors();
			render(GameCanvas.getBufferGraphics());
			CanvasHost.endFrame();
		}

		currentScript = outerScript;
		scriptIndex = outerIndex;
		scriptDone = outerDone;
		setHiddenVisible(true);
		if (waitForCurtain) {
			fadeOutCurtain();
		}

		popCode();
		if (leadActor != null) {
			leadActor.state = 0;
			leadActor.refresh();
		}

		refreshPartyOrder();
		// Usually hands the camera back to the target that was current before moveActors switched
		// it to the first path's actor.
		setCameraTarget(previousCameraTarget);
		// Keys pressed during the script are dropped so they do not act on the map afterwards.
		GameCanvas.resetKeyState();
	}

	/**
	 * Clears the high bit of each path's actor entry; stepPath skips any path with that bit set,
	 * so every path in this script will run.
	 */
	public void moveActors(short[][] tracks) {
		for (int index = 0; index < tracks.length; index++) {
			tracks[index][0] &= ~0x8000;
			Actor actor = actors[tracks[index][0]];
			if (index == 0) {
				setCameraTarget(actor);
			}

			tracks[index][2] = (short)actor.x;
			tracks[index][3] = (short)actor.y;
			if ((actor.flags & 32) != 0) {
				actor.layer = 1;
				actor.refresh();
			}
		}

	}

	/**
	 * Grows the bars 2 pixels a frame up to a sixth of the view height, rendering each step. A
	 * 320-high view gets 53-pixel bars after 27 frames.
	 */
	public void fadeInCurtain() {
		curtainHeight = 0;

		while (curtainHeight < viewHeight / 6) {
			CanvasHost.beginFrame();
			curtainHeight += 2;
			if (curtainHeight > viewHeight / 6) {
				curtainHeight = viewHeight / 6;
			}

			render(GameCanvas.getBufferGraphics());
			CanvasHost.endFrame();
		}

	}

	/**
	 * Shrinks the bars from their current height, 2 pixels a frame; returns at once if they are
	 * already gone.
	 */
	public void fadeOutCurtain() {
		while (curtainHeight > 0) {
			CanvasHost.beginFrame();
			curtainHeight -= 2;
			if (curtainHeight < 0) {
				curtainHeight = 0;
			}

			render(GameCanvas.getBufferGraphics());
			CanvasHost.endFrame();
		}

	}

	/**
	 * The first path leads, and its end ends the script.
	 */
	public void runActorPaths(short[][] paths, int time) {
		if (tileMap != null) {
			tileMap.update();
		}

		for (int index = 0; index < paths.length; index++) {
			stepPath(paths[index], time, index == 0);
		}

	}

	// A path is the actor index followed by five-short keys: time, x, y, flags with action, command marker.
	public void stepPath(short[] path, int time, boolean leader) {
		if ((path[0] & 0x8000) != 0) {
			return;
		}

		Actor actor = actors[path[0]];
		int current = -1;
		int next = -1;

		// current becomes the last key whose time is at or before time, and next the first key
		// after it. With keys at 0, 10 and 30 and time 12, current is the key at 10 and next the
		// key at 30. At least one key must be at or before time, or current stays -1.
		for (int i = 1; i < path.length; i += 5) {
			if (time < path[i + 0]) {
				next = i;
				break;
			}

			current = i;
		}

		// Bit 0x4000 deactivates the actor, 0x8000 hides it, 0x2000 flips it horizontally and
		// 0x1000 vertically. The low 8 bits select the action.
		short flags = path[current + 3];
		if ((flags & 0x4000) != 0) {
			actor.active = false;
		}

		if ((flags & 0x8000) != 0) {
			actor.drawable = false;
		} else {
			actor.drawable = true;
			actor.visible = true;
		}

		if ((flags & 0x2000) != 0) {
			actor.flipped = true;
		} else {
			actor.flipped = false;
		}

		if ((flags & 0x1000) != 0) {
			actor.flippedVertical = true;
		} else {
			actor.flippedVertical = false;
		}

		int newX = actor.x;
		int newY = actor.y;
		// Each frame covers the remaining gap divided by the frames left. With x at 100, the next
		// key at x 160 at time 30 and time 20, x gains 60 / 10 = 6. On the frame just before the
		// key, the whole gap is covered.
		if (next > 0) {
			newX += (path[next + 1] - newX) / (path[next + 0] - time);
			newY += (path[next + 2] - newY) / (path[next + 0] - time);
		}

		// The frame within the action counts from the current key's time, so each key restarts its
		// animation.
		actor.setActionFrame(path[current + 3] & 255, time - path[current + 0]);
		actor.x = newX;
		actor.y = newY;
		// A command marker of 0 or more fires one command, only on the exact frame of its key.
		if (path[current + 4] > -1 && time == path[current + 0]) {
			nextCode();
			executeCommand(currentCode[codePointer++]);
		}

		// Only the leading path ends the script. When its next key is one frame or less after the
		// current one, the map is told to redraw fully.
		if (leader) {
			if (next < 0) {
				scriptDone = true;
			} else if (path[next + 0] - path[current + 0] <= 1 && tileMap != null) {
				tileMap.forceRedraw = true;
			}
		}

	}

	/**
	 * Runs every trigger that lists the id, each from position 0, with the caller's stream saved
	 * around it. A trigger that lists the id twice runs twice. This class fires id 0 on enter, 1
	 * on begin, 2 on exit, 3 every frame and 8 on any key.
	 */
	public void fireTrigger(int id) {
		if (triggerIds == null) {
			return;
		}

		for (int i = 0; i < triggerIds.length; i++) {
			for (int j = 0; j < triggerIds[i].length; j++) {
				if (id == triggerIds[i][j]) {
					pushCode();
					currentCode = triggerScripts[i];
					codePointer = 0;
					suspended = false;
					runConditional();
					popCode();
				}
			}
		}

	}

	public void pushCode() {
		codeStack[stackDepth] = currentCode;
		codePointerStack[stackDepth] = codePointer;
		stackDepth++;
	}

	/**
	 * Must match an earlier pushCode; restores the saved stream and its position.
	 */
	public void popCode() {
		stackDepth--;
		currentCode = codeStack[stackDepth];
		codePointer = codePointerStack[stackDepth];
	}

	/**
	 * Layout at codePointer: a condition, a count, then for each command a length short, the
	 * opcode and its operands. A failed condition leaves the rest unread, and the caller's popCode
	 * restores the pointer anyway. Opcode 36 stops the remaining commands.
	 */
	public void runConditional() {
		if (!evalCondition()) {
			return;
		}

		short count = currentCode[codePointer++];

		for (int i = 0; i < count && !suspended; i++) {
			nextCode();
			executeCommand(currentCode[codePointer++]);
		}

	}

	// Kind 0 compares two operands, kind 1 requires all sub-conditions, any other kind requires one of them.
	public boolean evalCondition() {
		int kind = nextCode();
		boolean result;
		if (kind == 0) {
			// Each operand is a type-and-value pair read by readValue. Operator codes 0 to 5 mean
			// ==, !=, <, >, <= and >=; any other code gives false.
			int left = readValue();
			int op = nextCode();
			int right = readValue();
			switch(op) {
				case 0:
				if (left == right) {
					result = true;
				} else {
					result = false;
				}
				break;
				case 1:
				if (left != right) {
					result = true;
				} else {
					result = false;
				}
				break;
				case 2:
				if (left < right) {
					result = true;
				} else {
					result = false;
				}
				break;
				case 3:
				if (left > right) {
					result = true;
				} else {
					result = false;
				}
				break;
				case 4:
				if (left <= right) {
					result = true;
				} else {
					result = false;
				}
				break;
				case 5:
				if (left >= right) {
					result = true;
				} else {
					result = false;
				}
				break;
				default:
				result = false;
				break;
			}
		} else if (kind == 1) {
			result = true;
			int count = nextCode();

			// Every sub-condition is evaluated even after one fails, so the pointer always ends
			// past the whole group. The same holds for the any-of branch below.
			for (int i = 0; i < count; i++) {
				if (!evalCondition()) {
					result = false;
				}
			}
		} else {
			result = false;
			int count = nextCode();

			for (int i = 0; i < count; i++) {
				if (evalCondition()) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Together with skipCode, this is the only way the stream is consumed, so operands must appear
	 * in the stream in the order the code reads them.
	 */
	public int nextCode() {
		return currentCode[codePointer++];
	}

	/**
	 * Type 1 reads a script variable, type 2 a CanvasHost state flag, and any other type uses the
	 * value itself as a constant.
	 */
	public int readOperand(int type, int value) {
		switch(type) {
			case 1:
			return readVariable(value);
			case 2:
			return CanvasHost.stateFlags[value];
			default:
			return value;
		}
	}

	/**
	 * Java evaluates arguments left to right, so the type short is read before the value.
	 */
	public int readValue() {
		return readOperand(nextCode(), nextCode());
	}

	/**
	 * Ids 0 to 9 are the counter and slots. Ids 10 to 23 give 1 or 0 for key bit 1 << (id - 10);
	 * id 13, for example, tests bit 8. Ids 24 and 25 give the screen size, 26 to 29 give 0, and
	 * any other id comes back unchanged.
	 */
	public int readVariable(int id) {
		switch(id) {
			case 0:
			return counter;
			case 1:
			return slot1;
			case 2:
			return slot2;
			case 3:
			return slot3;
			case 4:
			return slot4;
			case 5:
			return slot5;
			case 6:
			return slot6;
			case 7:
			return slot7;
			case 8:
			return slot8;
			case 9:
			return slot9;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			// Subtraction binds tighter than shift, so this is 1 << (id - 10).
			if (GameCanvas.isKeyPressed(1 << id - 10)) {
				return 1;
			}

			return 0;
			case 24:
			return GameCanvas.getScreenWidth();
			case 25:
			return GameCanvas.getScreenHeight();
			case 26:
			return 0;
			case 27:
			return 0;
			case 28:
			return 0;
			case 29:
			return 0;
		}

		return id;
	}

	public void skipCode(int count) {
		codePointer += count;
	}

	/**
	 * Skips a block made of one ignored short, a count, and for each command a byte length that is
	 * halved into shorts. Lengths 6 and 10 skip 3 and 5 shorts.
	 */
	public void skipBlock() {
		nextCode();
		int count = nextCode();

		for (int i = 0; i < count; i++) {
			skipCode(nextCode() >> 1);
		}

	}

	// Runs one script opcode; its operands are read from currentCode.
	public void executeCommand(int command) {
		switch (command) {
			// Sleeps for the value in milliseconds; 0 returns without sleeping.
			case 0: {
				int value = readValue();
				if (value == 0) {
					return;
				}

				CanvasHost.sleepMillis(value);
				break;
			}
			// Only destination kind 2, a state flag, is written. Any other kind skips the two
			// shorts of the value operand.
			case 1: {
				int kind = nextCode();
				int dest = nextCode();
				if (kind == 2) {
					CanvasHost.stateFlags[dest] = readValue();
				} else {
					skipCode(2);
				}
				break;
			}
			// Stores a random value between the two operands. Other kinds skip both operand pairs,
			// 4 shorts.
			case 2: {
				int kind = nextCode();
				int dest = nextCode();
				if (kind == 2) {
					CanvasHost.stateFlags[dest] = GameUtil.randomRange(readValue(), readValue());
				} else {
					skipCode(4);
				}
				break;
			}
			// Stores left op right through applyOperator, with the operator itself read as an
			// operand. Other kinds skip three pairs.
			case 3: {
				int kind = nextCode();
				int dest = nextCode();
				if (kind == 2) {
					CanvasHost.stateFlags[dest] = applyOperator(readValue(), readValue(), readValue());
				} else {
					skipCode(6);
				}
				break;
			}
			// If/else: after a length short and the condition come a then block and an else block.
			// Each block has a leading short, a count, and for each command a length short and the
			// opcode. The block taken runs, and skipBlock jumps over the other one using those
			// lengths.
			case 4: {
				nextCode();
				boolean cond = evalCondition();
				if (cond) {
					nextCode();
					int thenCount = nextCode();
					for (int i = 0; i < thenCount; i++) {
						nextCode();
						executeCommand(nextCode());
					}
					skipBlock();
				} else {
					skipBlock();
					nextCode();
					int elseCount = nextCode();
					for (int i = 0; i < elseCount; i++) {
						nextCode();
						executeCommand(nextCode());
					}
				}
				break;
			}
			// Points the camera at an actor by index.
			case 5: {
				setCameraTarget(actors[readValue()]);
				break;
			}
			case 6: {
				leadActor = actors[readValue()];
				setCameraTarget(leadActor);
				break;
			}
			// Operands, in order: actor index, action, x, y.
			case 7: {
				int id = readValue();
				spawnActor(actors[id], readValue(), readValue(), readValue());
				break;
			}
			// Unlike spawnActor, this leaves position and visible alone and passes false to
			// setAction.
			case 8: {
				int id = readValue();
				actors[id].active = true;
				actors[id].drawable = true;
				actors[id].setAction(readValue(), false);
				break;
			}
			case 9: {
				// The destination type is read and discarded, so the result always lands in
				// CanvasHost.stateFlags. The same holds for the other opcodes that open with
				// nextCode() and then dest.
				nextCode();
				int dest = nextCode();
				CanvasHost.stateFlags[dest] = actors[readValue()].defaultAction;
				break;
			}
			// Teleports the actor, keeping its previous spot in prevX and prevY.
			case 10: {
				int id = readValue();
				actors[id].prevX = actors[id].x;
				actors[id].prevY = actors[id].y;
				actors[id].x = readValue();
				actors[id].y = readValue();
				break;
			}
			// Writes the actor's x and y into two state flags.
			case 11: {
				nextCode();
				int destX = nextCode();
				nextCode();
				int destY = nextCode();
				int id = readValue();
				CanvasHost.stateFlags[destX] = actors[id].x;
				CanvasHost.stateFlags[destY] = actors[id].y;
				break;
			}
			case 12: {
				int id = readValue();
				actors[id].setFlag(readValue(), readValue() != 0);
				break;
			}
			case 13: {
				nextCode();
				int dest = nextCode();
				CanvasHost.stateFlags[dest] = actors[readValue()].hasFlag(readValue()) ? 1 : 0;
				break;
			}
			case 14: {
				actors[readValue()].setValue(readValue(), readValue());
				break;
			}
			case 15: {
				nextCode();
				int dest = nextCode();
				CanvasHost.stateFlags[dest] = actors[readValue()].getValue(readValue());
				break;
			}
			// Starts a move toward the target with flag 1024 set. Each axis's velocity points
			// toward the target with the speed operand's absolute value. Returns at once, whereas
			// opcode 17 blocks until flag 1024 clears.
			case 16: {
				int id = readValue();
				actors[id].setFlag(1024, true);
				actors[id].targetX = readValue();
				actors[id].targetY = readValue();
				actors[id].speed = readValue();
				if (actors[id].x < actors[id].targetX) {
					actors[id].velocityX = Math.abs(actors[id].speed);
				} else {
					actors[id].velocityX = -Math.abs(actors[id].speed);
				}

				if (actors[id].y < actors[id].targetY) {
					actors[id].velocityY = Math.abs(actors[id].speed);
				} else {
					actors[id].velocityY = -Math.abs(actors[id].speed);
				}
				break;
			}
			case 17: {
				int id = readValue();
				actors[id].setFlag(1024, true);
				actors[id].targetX = readValue();
				actors[id].targetY = readValue();
				actors[id].speed = readValue();
				if (actors[id].x < actors[id].targetX) {
					actors[id].velocityX = Math.abs(actors[id].speed);
				} else {
					actors[id].velocityX = -Math.abs(actors[id].speed);
				}

				if (actors[id].y < actors[id].targetY) {
					actors[id].velocityY = Math.abs(actors[id].speed);
				} else {
					actors[id].velocityY = -Math.abs(actors[id].speed);
				}

				runActorMotion(actors[id]);
				break;
			}
			// Plays an action and blocks until the actor's animationDone is set.
			case 18: {
				int id = readValue();
				actors[id].active = true;
				actors[id].drawable = true;
				actors[id].setAction(readValue(), true);
				waitActorIdle(actors[id]);
				break;
			}
			// Opcodes 19 and 20 both place a copy of the indexed actor through addActor, with
			// action, x and y.
			case 19: {
				addActor(actors[readValue()], readValue(), readValue(), readValue());
				break;
			}
			case 20: {
				addActor(actors[readValue()], readValue(), readValue(), readValue());
				break;
			}
			case 21:
				actors[readValue()].halt(false);
				break;
			// Stores the index of an inactive actor sharing the given actor's resourceId, or -1 if
			// there is none.
			case 22: {
				nextCode();
				int dest = nextCode();
				Actor found = findActor(actors[readValue()].resourceId, true);
				CanvasHost.stateFlags[dest] = found == null ? -1 : found.index;
				break;
			}
			// Same as 22, but the operand is the resourceId itself.
			case 23: {
				nextCode();
				int dest = nextCode();
				Actor found = findActor(readValue(), true);
				CanvasHost.stateFlags[dest] = found == null ? -1 : found.index;
				break;
			}
			case 24: {
				// A first operand of 1 draws the curtains around the nested script.
				runScript(readValue() == 1, readValue());
				break;
			}
			case 25: {
				int location = readValue();
				int tileX = readValue();
				int tileY = readValue();
				int direction = readValue();
				// In move mode 2 the direction is rotated by 8 modulo 12. For example, 6
				// becomes 2.
				if (Actor.moveMode == 2) {
					CanvasHost.startGame(location, tileX, tileY, (direction + 8) % 12);
					break;
				}

				CanvasHost.startGame(location, tileX, tileY, direction);
				break;
			}
			// Redraws the scene first so the dialogue opens over the current frame. Operands:
			// speaker string, portrait actor, portrait frame, text string, flip.
			case 26:
				updateActors();
				render(GameCanvas.getBufferGraphics());
				showDialogue(strings[readValue()], readValue(), readValue(), strings[readValue()], readValue() != 0);
				break;
			case 27: {
				updateActors();
				render(GameCanvas.getBufferGraphics());
				int value = readValue();
				BattleMenu.showPrompt(strings[readValue()], 3, value, true, this);
				break;
			}
			// The panel is a square of side min(140, screen width), centred in the view.
			case 28: {
				render(GameCanvas.getBufferGraphics());
				int value = readValue();
				int min = Math.min(140, GameCanvas.getScreenWidth());
				BattleMenu.showPanel(this, GameCanvas.getBufferGraphics(), strings[readValue()], 100, value, (viewWidth - min) / 2, (viewHeight - min) / 2, min, min, 18, 18);
				break;
			}
			case 29:
				showActorEntrance(readValue());
				break;
			case 30:
				playActorAnimation(readValue(), readValue());
				break;
			// 31 passes fadeIn true and 32 false; the operand is the transition mode.
			case 31:
			case 32:
				playTransition(command == 31, readValue());
				break;
			case 33:
				GameCanvas.inputMode = readValue();
				break;
			// 34 sets an effect bit and shows one frame with it at once, then pauses 50 ms;
			// operand 2, for example, sets bit value 4, which is snow. 35 clears the bit and
			// switches effects off when none remain.
			case 34:
			case 35: {
				int flag = readValue();
				if (command == 34) {
					effectMask |= 1 << flag;
					effectsActive = true;
					updateActors();
					render(GameCanvas.getBufferGraphics());
					GameCanvas.flushBuffer();
					CanvasHost.sleepMillis(50L);
				} else {
					effectMask &= ~(1 << flag);
					if (effectMask == 0) {
						effectsActive = false;
					}
				}
				break;
			}
			// Consumes its operand and halts the rest of the surrounding command list.
			case 36:
				readValue();
				suspended = true;
				break;
			// After kind and dest, one operand pair is skipped. Then come a prompt string and a
			// '|'-separated option string, split to the screen width, and the chosen result lands
			// in the flag.
			case 37: {
				int kind = nextCode();
				int dest = nextCode();
				if (kind == 2) {
					skipCode(2);
					render(GameCanvas.getBufferGraphics());
					CanvasHost.stateFlags[dest] = BattleMenu.showChoice(strings[readValue()], GameUtil.splitText(strings[readValue()], '|', GameCanvas.getScreenWidth()));
				} else {
					skipCode(6);
				}
				break;
			}
			// Yes/no confirmation, stored as 1 or 0.
			case 38: {
				int kind = nextCode();
				int dest = nextCode();
				if (kind == 2) {
					CanvasHost.stateFlags[dest] = BattleMenu.confirmDialog(strings[readValue()]) ? 1 : 0;
				} else {
					skipCode(2);
				}
				break;
			}
			// Toggles sound, then restarts the current music or stops it to match the new setting.
			case 39:
				CanvasHost.toggleSound();
				if (GameUtil.musicEnabled) {
					GameUtil.playMusic(GameUtil.currentMusic, GameUtil.currentMusicLoop);
				} else {
					GameUtil.stopMusic();
				}
				break;
			// Operands are the track and then a value; the second argument is true when that value
			// is 0.
			case 40:
				GameUtil.playMusic(readValue(), readValue() == 0);
				break;
			case 41: {
				String name = strings[readValue()];
				break;
			}
			// The first operand is read and ignored. Operand 0 checks unlockFlagG and any other
			// value checks unlockFlagH. If the flag is clear, BattleMenu.purchase with 10 or 13
			// decides whether 1 or 0 is stored.
			case 42: {
				nextCode();
				int dest = nextCode();
				readValue();
				if (readValue() == 0) {
					if (!CanvasHost.unlockFlagG) {
						CanvasHost.stateFlags[dest] = BattleMenu.purchase(10) ? 1 : 0;
					} else {
						CanvasHost.stateFlags[dest] = 1;
					}
				} else if (!CanvasHost.unlockFlagH) {
					CanvasHost.stateFlags[dest] = BattleMenu.purchase(13) ? 1 : 0;
				} else {
					CanvasHost.stateFlags[dest] = 1;
				}
				break;
			}
			case 43:
				GameMIDlet.openLink(strings[readValue()], false);
				break;
			// Resets move mode and starts location 46 at 0, 0 with direction 0.
			case 44:
				Actor.moveMode = 0;
				CanvasHost.startGame(46, 0, 0, 0);
				break;
			// These read their operand and do nothing else, keeping the stream aligned.
			case 46:
			case 47: {
				readValue();
				break;
			}
			case 48:
				CanvasHost.saveRecord(1, 0);
				break;
			// Shows a caption, then starts location 0 with -1 for position and direction.
			case 50:
				BattleMenu.showCaption(strings[readValue()], 1, 70);
				CanvasHost.startGame(0, -1, -1, -1);
				break;
			// Runs the title menu, sets the backdrop image, and stores the menu's result.
			case 51: {
				nextCode();
				int dest = nextCode();
				int titleResult = BattleMenu.runTitleMenu();
				CanvasHost.setBackdropImage("/fengmian1.png", 0);
				CanvasHost.stateFlags[dest] = titleResult;
				break;
			}
			// Stores 1 if the team holds at least minCount of itemId among items (kind 0) or
			// equipment (any other kind), otherwise 0.
			case 52: {
				nextCode();
				int dest = nextCode();
				int kind = readValue();
				int itemId = readValue();
				int minCount = readValue();
				short[] ids;
				short[] counts;
				if (kind == 0) {
					ids = CanvasHost.myTeam.itemIds;
					counts = CanvasHost.myTeam.itemCounts;
				} else {
					ids = CanvasHost.myTeam.equipmentIds;
					counts = CanvasHost.myTeam.equipmentCounts;
				}

				CanvasHost.stateFlags[dest] = 0;

				for (int i = 0; i < ids.length; i++) {
					if (ids[i] == itemId && counts[i] >= minCount) {
						CanvasHost.stateFlags[dest] = 1;
						break;
					}
				}
				break;
			}
			// Kind 0 adds an item, with the count as the third operand; any other kind adds
			// equipment.
			case 53:
				if (readValue() == 0) {
					CanvasHost.myTeam.addItem((short)readValue(), (short)0, readValue());
				} else {
					CanvasHost.myTeam.addEquipment(readValue(), readValue());
				}
				break;
			case 54:
				if (readValue() == 0) {
					CanvasHost.myTeam.removeItem((short)readValue());
				} else {
					CanvasHost.myTeam.removeEquipment(readValue(), 1);
				}
				break;
			case 55: {
				int side = readValue();
				// The amount is scaled by CanvasHost.rank before it is shown and granted. A side of -1
				// means every active joined member.
				int gain = readValue() * CanvasHost.rank;
				// With rank 2 and an operand of 50, the text shows 100 and each member gains 100.
				StringBuffer buffer = new StringBuffer();
				switch (side) {
					case -1:
						buffer.append("全体");
						break;
					default:
						buffer.append(CanvasHost.myTeam.members[side].name);
					break;
				}
				buffer.append("获取");
				buffer.append(gain);
				buffer.append("经验");
				BattleMenu.showTextPages(buffer.toString(), 3, 15, true);
				switch (side) {
					case -1:
						for (int idx = 0; idx < CanvasHost.myTeam.joinedCount; idx++) {
							if (CanvasHost.myTeam.members[idx].active) {
								((Button)CanvasHost.myTeam.members[idx]).addExperience(gain);
							}
						}

						break;
					default:
						((Button)CanvasHost.myTeam.members[side]).addExperience(gain);
					break;
				}
				break;
			}
			// Teaches the indexed member a skill.
			case 56:
				((Button)CanvasHost.myTeam.members[readValue()]).addSkill((short)readValue());
				break;
			// Runs a battle by encounter id. Retreat is allowed when the second operand is 0, and
			// the flag gets 1 unless the battle result was 1.
			case 58: {
				nextCode();
				int dest = nextCode();
				int id = readValue();
				boolean allowRetreat = readValue() == 0;
				CanvasHost.stateFlags[dest] = startBattle(id, allowRetreat, false) ? 1 : 0;
				break;
			}
			case 59:
				CanvasHost.encounterRate = readValue();
				break;
			// Stores the task text and shows it in a dialogue box with no portrait.
			case 60:
				CanvasHost.currentTask = strings[readValue()];
				showDialogue("任务", -1, -1, CanvasHost.currentTask, false);
				break;
			// Reactivates and restores every team member.
			case 61:
				for (int i = 0; i < CanvasHost.myTeam.memberCount; i++) {
					CanvasHost.myTeam.members[i].active = true;
					((Button)CanvasHost.myTeam.members[i]).restore();
				}

				break;
			case 62:
				CanvasHost.myTeam.addMember((short)readValue());
				refreshPartyOrder();
				break;
			case 63:
				CanvasHost.myTeam.removeMember((short)readValue());
				refreshPartyOrder();
				break;
			// Stores 1 or 0 from checkWisdomQuest; opcode 65 does the same with checkSwordQuest.
			case 64: {
				nextCode();
				int dest = nextCode();
				CanvasHost.stateFlags[dest] = checkWisdomQuest() ? 1 : 0;
				break;
			}
			case 65: {
				nextCode();
				int dest = nextCode();
				CanvasHost.stateFlags[dest] = checkSwordQuest() ? 1 : 0;
				break;
			}
			// Deactivates every actor with flag 4096, the same set that setHiddenVisible toggles.
			case 66:
				for (int i = 0; i < actorCount; i++) {
					if ((actors[i].flags & 4096) != 0) {
						actors[i].active = false;
					}
				}

				break;
			// Zero or positive amounts are added and announced, storing 1. Negative amounts are
			// spent, storing 1 only if spendMoney succeeds.
			case 67: {
				nextCode();
				int dest = nextCode();
				int amount = readValue();
				if (amount >= 0) {
					CanvasHost.myTeam.money += amount;
					CanvasHost.stateFlags[dest] = 1;
					StringBuffer buffer = new StringBuffer();
					buffer.append("获得");
					buffer.append(amount);
					buffer.append("银");
					BattleMenu.showTextPages(buffer.toString(), 3, 15, true);
				} else {
					CanvasHost.stateFlags[dest] = CanvasHost.myTeam.spendMoney(Math.abs(amount)) ? 1 : 0;
				}
				break;
			}
			case 68:
				BattleMenu.showNotice(readValue(), CanvasHost.tips[readValue()]);
				break;
			case 69:
				showScrollingText(strings[readValue()], strings[readValue()]);
				break;
			case 70: {
				int id = readValue();
				BattleMenu.showCaption(strings[readValue()], id, readValue());
				break;
			}
			case 71:
				updateActors();
				render(GameCanvas.getBufferGraphics());
				messageText = strings[readValue()];
				BattleMenu.showTextPages(messageText, 3, 20, true);
				break;
			case 72:
				((Button)CanvasHost.myTeam.members[readValue()]).tactic = readValue();
				break;
			case 73:
				((Button)CanvasHost.myTeam.members[readValue()]).equip((short)readValue());
				break;
			// Reads seven stat changes in statNames order and applies them. A final operand of 1
			// also lists the nonzero ones; values 5, 0, -10 give the name, then the first stat
			// with " +5" and the third with " -10", joined by '|'.
			case 74: {
				Button mate = (Button)CanvasHost.myTeam.members[readValue()];
				int[] values = new int[statNames.length];

				for (int i = 0; i < values.length; i++) {
					values[i] = readValue();
				}

				mate.addStats(values[0], values[1], values[2], values[3], values[4], values[5], values[6]);
				if (readValue() == 1) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(mate.name);
					buffer.append('|');

					for (int i = 0; i < values.length; i++) {
						if (values[i] != 0) {
							buffer.append(statNames[i]);
							if (values[i] > 0) {
								buffer.append(" +");
							} else {
								buffer.append(" -");
							}

							buffer.append(Math.abs(values[i]));
							buffer.append('|');
						}
					}

					BattleMenu.showTextPages(buffer.toString(), 3, 15, true);
				}

				break;
			}
			case 75:
				BattleMenu.openSaveMenu();
				break;
			case 76:
				BattleMenu.openShop(readValue());
				break;
			case 77:
				playCredits();
				break;
			// Blurs a snapshot of the screen buffer at levels rising from startVal by step,
			// holding each frame holdTicks ticks, then plays the frames back in reverse and stops.
			// Levels are clamped to 0..127. There are (end - start) / step + 1 frames; 0 to 40 in
			// steps of 10 gives 5. Each frame after the first blurs a copy of the one before it.
			// step must be nonzero.
			case 78: {
				int btype = readValue();
				if (btype != 1 && btype != 2) {
					GameUtil.showError(new StringBuffer().append("ACTION_SHOW_BLUR type error. btype = ").append(btype).toString());
				}

				int startVal = GameUtil.clamp(readValue(), 0, 127);
				int endVal = GameUtil.clamp(readValue(), 0, 127);
				int step = readValue();
				int holdTicks = readValue();
				int ticksLeft = holdTicks;
				int level = startVal;
				int[][] frames = new int[(endVal - startVal) / step + 1][GameCanvas.getScreenWidth() * GameCanvas.getScreenHeight()];
				GameCanvas.getBuffer().getRGB(frames[0], 0, GameCanvas.getScreenWidth(), 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				GameUtil.blur(frames[0], GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), level);
				int frameIndex = 0;
				int forward = 1;

				while (true) {
					CanvasHost.beginFrame().drawRGB(frames[frameIndex], 0, GameCanvas.getScreenWidth(), 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), false);
					if (ticksLeft-- <= 1) {
						if (forward != 0) {
							frameIndex++;
							level += step;
							if (frameIndex >= frames.length) {
								forward = 0;
								frameIndex = frames.length - 1;
							} else {
								frames[frameIndex] = new int[GameCanvas.getScreenWidth() * GameCanvas.getScreenHeight()];
								GameUtil.arrayCopy(frames[frameIndex - 1], 0, frames[frameIndex], 0, frames[frameIndex].length);
								GameUtil.blur(frames[frameIndex], GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), level);
							}
						} else if (--frameIndex < 0) {
							break;
						}

						ticksLeft = holdTicks;
					}

					CanvasHost.endFrame();
				}
				break;
			}
			// Puts a joined member into the battle line. If three already fight and this one does
			// not, an error is shown and nothing changes.
			case 79: {
				int id = readValue();

				for (int i = 0; i < CanvasHost.myTeam.joinedCount; i++) {
					Button mate = (Button)CanvasHost.myTeam.members[i];
					if (id == mate.mateId) {
						if (BattleMenu.countFighters() == 3 && !mate.inBattle) {
							GameUtil.showError(new StringBuffer().append("脚本错误.最多三人出战. MateId = ").append(mate.mateId).toString());
							break;
						}

						mate.inBattle = true;
					}
				}

				break;
			}
			// Moves a member to the given level by adding the difference, which may be negative.
			case 80: {
				int id = readValue();
				int amount = readValue();

				for (int i = 0; i < CanvasHost.myTeam.joinedCount; i++) {
					Button mate = (Button)CanvasHost.myTeam.members[i];
					if (id == mate.mateId) {
						mate.addLevels(amount - mate.level);
					}
				}

				break;
			}
			// Stores a member's level; the flag is left unchanged if no member has the id.
			case 81: {
				nextCode();
				int dest = nextCode();
				int id = readValue();

				for (int i = 0; i < CanvasHost.myTeam.memberCount; i++) {
					Button mate = (Button)CanvasHost.myTeam.members[i];
					if (id == mate.mateId) {
						CanvasHost.stateFlags[dest] = mate.level;
					}
				}

				break;
			}
			// Takes a member out of the battle line, unless it is the only fighter.
			case 82: {
				int id = readValue();

				for (int i = 0; i < CanvasHost.myTeam.joinedCount; i++) {
					Button mate = (Button)CanvasHost.myTeam.members[i];
					if (id == mate.mateId) {
						if (BattleMenu.countFighters() == 1 && mate.inBattle) {
							GameUtil.showError(new StringBuffer().append("脚本错误.至少要一人出战. MateId = ").append(mate.mateId).toString());
							break;
						}

						mate.inBattle = false;
					}
				}

				break;
			}
			// If BattleMenu.purchase(12) succeeds, every member gains three levels and a notice is
			// shown for each.
			case 83:
				if (BattleMenu.purchase(12)) {
					for (int i = 0; i < CanvasHost.myTeam.memberCount; i++) {
						Button lb = (Button)CanvasHost.myTeam.members[i];
						lb.addLevels(3);
						BattleMenu.showTextPages(new StringBuffer().append(lb.name).append("等级提升3级").toString(), 3, -1, false);
					}
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Builds 40 overlay images of 30x40 pixels whose opacity rises 3 percent per image. Every
	 * third image is drawn over the backdrop, then all 40 are drawn in reverse over the credits
	 * picture, so the view fades out and back in. It then loops the credits picture until key 8192
	 * is pressed; the prompt appears from the 22nd frame on.
	 */
	public static void playCredits() {
		Image cgImage1 = GameUtil.loadImage("/cg1.png");
		Image cgImage2 = GameUtil.loadImage("/cg2.png");
		Image cgImage3 = GameUtil.loadImage("/cg3.png");
		int[] pixels = new int[1200];
		Image[] images = new Image[40];

		for (int frame = 0; frame < images.length; frame++) {
			// Each image is made from the pixels as they stand, and only then is the alpha raised,
			// so image k (k of 1 and above) has opacity 3 × (k - 1) percent, capped at 100.
			images[frame] = GameUtil.createImage(pixels, 30, 40, true);
			setAlphaPercent(pixels, frame * 3);
		}

		for (int frame = 0; frame < images.length; frame += 3) {
			int once = 1;
			// These inner loops run exactly once, so each image is shown for one frame.
			while (once-- > 0) {
				Graphics graphics = CanvasHost.beginFrame();
				CanvasHost.backdrop.paint(graphics);
				BattleMenu.drawScaledImage(graphics, images[frame], 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				CanvasHost.endFrame();
			}
		}

		for (int frame = images.length - 1; frame >= 0; frame--) {
			int once = 1;
			while (once-- > 0) {
				Graphics graphics = CanvasHost.beginFrame();
				drawTitleFrame(graphics, cgImage1, cgImage2, cgImage3);
				BattleMenu.drawScaledImage(graphics, images[frame], 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				CanvasHost.endFrame();
			}
		}

		int tick = 20;
		int running = 1;

		while (running != 0) {
			drawTitleFrame(CanvasHost.beginFrame(), cgImage1, cgImage2, cgImage3);
			if (tick-- < 0) {
				GameCanvas.drawImageRegion(BattleMenu.promptImage, 0, 0, BattleMenu.promptImage.getWidth(), BattleMenu.promptImage.getHeight(), GameCanvas.flipTransform(false, false), GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), Graphics.BOTTOM | Graphics.RIGHT);
				if (GameCanvas.isKeyPressed(8192)) {
					running = 0;
				}
			}

			CanvasHost.endFrame();
		}

	}

	/**
	 * Forces every pixel opaque, then masks the alpha down to the percentage while keeping RGB. A
	 * value of 50 gives alpha 255 * 50 / 100 = 127.
	 */
	public static void setAlphaPercent(int[] pixels, int alphaPercent) {
		if (alphaPercent > 100) {
			alphaPercent = 100;
		} else if (alphaPercent < 0) {
			alphaPercent = 0;
		}

		int alpha = ((255 * alphaPercent / 100) & 255) << 24 | 16777215;

		for (int i = 0; i < pixels.length; i++) {
			pixels[i] |= -16777216;
			pixels[i] &= alpha;
		}

	}

	/**
	 * Draws the rippling strip at the bottom, the backdrop from the top left, and the front image
	 * centred 20 pixels above the middle, bobbing by computeShake of the frame count.
	 */
	private static void drawTitleFrame(Graphics graphics, Image backdrop, Image wave, Image front) {
		drawWaveImage(graphics, wave, false, 1.0, 0, 0, wave.getWidth(), 100, 0, GameCanvas.getScreenHeight() - wave.getHeight(), Graphics.TOP | Graphics.LEFT);
		GameCanvas.drawImageRegion(backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), GameCanvas.flipTransform(false, false), 0, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.drawImageRegion(front, 0, 0, front.getWidth(), front.getHeight(), GameCanvas.flipTransform(false, false), backdrop.getWidth() - front.getWidth() >> 1, (GameCanvas.getScreenHeight() - front.getHeight() >> 1) - 20 + computeShake(CanvasHost.getFrameCount()), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the image one row at a time through a one-pixel-high clip, shifting which source row
	 * shows by a sine of the row and the frame count so the strip ripples. The anchor is resolved
	 * by hand into dx and dy. Shifts are clamped so every row samples inside the height, flip
	 * mirrors the rows, and the clip is reset to the full screen at the end.
	 */
	public static void drawWaveImage(Graphics graphics, Image image, boolean flip, double scale, int offsetX, int offsetY, int width, int height, int originX, int originY, int anchor) {
		int step = height >> 3;
		int dx = -((anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width >> 1 : 0);
		int dy = -((anchor & Graphics.BOTTOM) != 0 ? height : (anchor & Graphics.VCENTER) != 0 ? height >> 1 : 0);
		graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		for (int row = 0; row < height; row++) {
			int shift = (int)((double)(step * (row + 20)) * Math.sin((double)step * (double)(height - row) / (double)(row + 1) + CanvasHost.getFrameCount()) / (double)height * scale);
			if (row + shift < 0) {
				shift = -row;
			} else if (row + shift >= height) {
				shift = height - row - 1;
			}

			graphics.setClip(originX + dx, originY + dy + row, width, 1);
			if (flip) {
				graphics.drawImage(image, originX + dx - offsetX, originY + dy - offsetY - height + 1 + (row << 1) + shift, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(image, originX + dx - offsetX, originY + dy - offsetY - shift, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	/**
	 * Triangle wave with a period of 4 × shakePeriod: it rises to the amplitude, falls to 0, goes
	 * down to minus the amplitude and comes back. With amplitude 3 and period 6, t 9 is step 3 of
	 * quarter 1, giving 3 - 3*3/6 = 2. Decay runs once per two quarters elapsed: a decay of 1
	 * keeps the amplitude, and a negative -n removes a 1/n share each time.
	 */
	private static int computeShake(int t) {
		int offset = 0;
		int cycles = t / (2 * shakePeriod);
		int amplitude = shakeAmplitude;

		for (int i = 0; i < cycles; i++) {
			if (shakeDecay >= 0) {
				amplitude *= shakeDecay;
			} else {
				amplitude -= amplitude / -shakeDecay;
			}
		}

		int phase = t % (4 * shakePeriod);
		int quarter = phase / shakePeriod;
		int within = phase % shakePeriod;
		switch(quarter) {
			case 0:
			offset = within * amplitude / shakePeriod;
			break;
			case 1:
			offset = amplitude - within * amplitude / shakePeriod;
			break;
			case 2:
			offset = -within * amplitude / shakePeriod;
			break;
			case 3:
			offset = within * amplitude / shakePeriod - amplitude;
			break;
		}

		return offset;
	}

	/**
	 * Flashes five frames, then opens letterbox bars until the background image fits between them.
	 * After 40 frames of delay, the clip grows one pixel a frame, revealing the fixed, centred
	 * lines from the top down. A key press ends it only once the reveal has passed the bottom of
	 * the view.
	 */
	public void showScrollingText(String imagePath, String text) {
		String[] lines = GameUtil.splitText(text, '|', viewWidth - 20);
		Image background = GameUtil.loadImage(imagePath);
		Image marker = GameUtil.loadImage("/dian.png");
		fillFrames(5, 0);
		curtainHeight = 0;
		int height = background.getHeight();
		// The bars stop at the image edges: a 200-high image in a 320 view gives 60-pixel bars. An
		// image taller than the view skips the opening loop.
		int targetCurtain = (viewHeight - height) / 2;

		while (curtainHeight < targetCurtain) {
			curtainHeight += 2;
			if (curtainHeight > targetCurtain) {
				curtainHeight = targetCurtain;
			}

			GameCanvas.getBufferGraphics().setColor(16777215);
			GameCanvas.getBufferGraphics().fillRect(0, 0, viewWidth, viewHeight);
			drawLetterbox(GameCanvas.getBufferGraphics());
			GameCanvas.flushBuffer();
			CanvasHost.sleepMillis(60L);
		}

		int done = 0;
		int lineStep = GameCanvas.getLineHeight() + 2;
		int centerX = viewWidth / 2;
		int startY = (viewHeight - lines.length * lineStep) / 2;
		int lineY = startY;
		BattleMenu.bindStage(this, 1);
		int delay = -40;

		while (done == 0) {
			GameCanvas.startFrame();
			GameCanvas.getBufferGraphics().setColor(0);
			GameCanvas.getBufferGraphics().fillRect(0, 0, viewWidth, viewHeight);
			GameCanvas.getBufferGraphics().drawImage(background, viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			drawLetterbox(GameCanvas.getBufferGraphics());
			GameCanvas.pushClip(GameCanvas.getBufferGraphics(), 0, 0, viewWidth, lineY);
			if (delay >= 0) {
				for (int i = 0; i < lines.length; i++) {
					GameUtil.drawBorderedString(GameCanvas.getBufferGraphics(), lines[i], centerX, startY + i * lineStep, 0, 52479, Graphics.TOP | Graphics.HCENTER);
				}

				lineY++;
			} else {
				delay++;
			}

			GameCanvas.popClip(GameCanvas.getBufferGraphics());
			BattleMenu.drawMarker(1, marker);
			if (GameCanvas.anyKeyPressed() && lineY > viewHeight) {
				curtainHeight = 0;
				done = 1;
				background = null;
			}

			GameCanvas.resetKeyState();
			GameCanvas.flushBuffer();
			CanvasHost.sleepMillis(60L);
		}

	}

	/**
	 * Loads each enemy type once, copies one unit per encounter slot, runs the battle to its end,
	 * clears the battle statics and returns to music 0. Returns true for any result except 1. A
	 * failure loading battle images is logged, and the battle still runs.
	 */
	public boolean startBattle(int id, boolean allowRetreat, boolean showResult) {
		fillFrames(5, 0);
		CanvasHost.setLoadingProgress(0);
		GameUtil.playMusic(2, true);
		BattleMenu.prepareBattle();
		CanvasHost.setLoadingProgress(30);
		Encounter encounter = new Encounter(id);
		Unit[] units = CanvasHost.loadEnemies(GameUtil.uniqueIds(encounter.unitIds, true));
		CanvasHost.setLoadingProgress(45);

		for (int i = 0; i < encounter.unitIds.length; i++) {
			// units is indexed by unit id, so a type that appears twice gives each slot its own
			// copy.
			encounter.members[i] = units[encounter.unitIds[i]].copy();
		}

		CanvasHost.setLoadingProgress(50);
		BattleState.allowRetreat = allowRetreat;
		BattleState.showResult = showResult;
		BattleState battle = new BattleState(GameCanvas.getInstance(), encounter);
		CanvasHost.setLoadingProgress(60);

		try {
			battle.loadResources();
		} catch (Throwable e) {
			GameUtil.logError("battle.loadBatRes() error ", e);
		}

		CanvasHost.setLoadingProgress(100);
		battle.run();
		int result = battle.result;
		BattleState.instance = null;
		BattleState.effectImages = null;
		BattleState.unitImages = null;
		BattleMenu.finishBattle();
		GameUtil.playMusic(0, true);
		return result != 1;
	}

	/**
	 * 0 adds, 1 subtracts, 2 multiplies and 3 divides with truncation toward zero; any other code
	 * adds. Dividing by zero throws ArithmeticException.
	 */
	public int applyOperator(int left, int op, int right) {
		switch(op) {
			case 0:
			return left + right;
			case 1:
			return left - right;
			case 2:
			return left * right;
			case 3:
			return left / right;
		}

		return left + right;
	}

	/**
	 * Blocks, moving only this actor each frame while the others only animate, until its flag 1024
	 * is clear.
	 */
	public void runActorMotion(Actor actor) {
		while (actor.hasFlag(1024)) {
			CanvasHost.beginFrame();
			actor.move();
			updateActors();
			render(GameCanvas.getBufferGraphics());
			CanvasHost.endFrame();
		}

	}

	/**
	 * Blocks, rendering frames with only animation running, until the actor's animationDone is
	 * set.
	 */
	public void waitActorIdle(Actor actor) {
		while (!actor.animationDone) {
			CanvasHost.beginFrame();
			updateActors();
			render(GameCanvas.getBufferGraphics());
			CanvasHost.endFrame();
		}

	}

	/**
	 * Shows text two lines at a time. Lines fade in over three colour steps; pressing fire or
	 * holding the pointer reverses the fade, and once it drops below 0 the next pair appears. It
	 * returns after the last pair. A portrait is drawn when actorIndex is not -1, with a frame of
	 * -1 taken as 0.
	 */
	public void showDialogue(String speaker, int actorIndex, int frame, String text, boolean flipped) {
		int panelHeight = 57;
		int rowGap = 28;
		int top = 0;
		String[] lines = GameUtil.splitText(text, '|', GameCanvas.getScreenWidth() - rowGap);
		String[] shown = new String[2];
		int fadeSteps = 3;
		// The last entry is forced to the final colour so fully shown text matches it exactly.
		int[] fades = GameUtil.colorGradient(fadeSteps, fillColor, 5913117);
		fades[2] = 5913117;

		for (int i = 0; i < 2; i++) {
			if (i + top >= lines.length) {
				shown[i] = "";
			} else {
				shown[i] = lines[i + top];
			}
		}

		int fadeIndex = 0;
		int advancing = 1;
		int running = 1;

		while (running != 0) {
			Graphics graphics = CanvasHost.beginFrame();
			if (GameCanvas.isSoftKeyBOrFirePressed() || GameCanvas.isPointerHeld()) {
				advancing = 0;
			}

			if (advancing != 0) {
				fadeIndex++;
			} else if (--fadeIndex < 0) {
				advancing = 1;
				top += 2;
				fadeIndex = 0;

				for (int i = 0; i < 2; i++) {
					if (i + top >= lines.length) {
						shown[i] = "";
					} else {
						shown[i] = lines[i + top];
					}
				}

				if (top >= lines.length) {
					running = 0;
				}
			}

			// Keeps the index within the three gradient steps while fading holds at either end.
			fadeIndex = GameUtil.clamp(fadeIndex, 0, fades.length - 1);
			updateActors();
			render(graphics);
			if (actorIndex != -1) {
				if (frame == -1) {
					frame = 0;
				}

				// These three speakers' portraits are always flipped. They and two more speakers
				// take a fixed actor, found by resourceId, in place of actorIndex.
				if (speaker != null && ("林云枫".equals(speaker) || "沧月".equals(speaker) || "剑无尘".equals(speaker))) {
					flipped = true;
				}

				Actor actor = actors[actorIndex];
				if (speaker.equals("陆云")) {
					actor = findActor(38, false);
				} else if (speaker.equals("张傲雪")) {
					actor = findActor(40, false);
				} else if (speaker.equals("林云枫")) {
					actor = findActor(39, false);
				} else if (speaker.equals("沧月")) {
					actor = findActor(41, false);
				} else if (speaker.equals("剑无尘")) {
					actor = findActor(44, false);
				}

				actor.flipped = flipped;
				// Portrait x is 106 when flipped and the screen width minus 106 otherwise; y sits
				// 30 pixels above the 57-pixel text panel.
				int portraitX = actor.flipped ? 106 : GameCanvas.getScreenWidth() - 136 + 30;
				int portraitY = viewHeight - panelHeight - 30;
				actor.sprite.draw(GameCanvas.getBufferGraphics(), portraitX, portraitY, actor.flipped, actor.flippedVertical, frame);
			}

			BattleMenu.drawDialogue(graphics, speaker, shown, fades[fadeIndex], flipped);
			CanvasHost.endFrame();
		}

	}

	/**
	 * Slides the actor in from the side opposite its facing, over a 40-pixel strip of red bands,
	 * and stops at the centre. It then nudges the actor 2 pixels back and forth over three frames
	 * and pauses 800 ms.
	 */
	public void showActorEntrance(int id) {
		boolean faceLeft = actors[id].flipped;
		int x = faceLeft ? viewWidth - actors[id].bounds[0] : 0 - actors[id].bounds[2];
		int y = viewHeight / 2 + (actors[id].bounds[3] - actors[id].bounds[1]) / 2;
		int targetX = viewWidth / 2 + (faceLeft ? 1 : -1) * (actors[id].bounds[2] - actors[id].bounds[0]) / 2;
		int wipe = 40;
		int speed = 16;
		int done = 0;

		while (done == 0) {
			Graphics graphics = CanvasHost.beginFrame();
			drawWipe(wipe, graphics);
			x += (faceLeft ? -1 : 1) * speed;
			// Speed starts at 16 and grows by 8 a frame up to 32.
			speed += 8;
			speed = Math.min(speed, 32);
			if (x >= targetX && !faceLeft || x <= targetX && faceLeft) {
				x = targetX;
				done = 1;
			}

			actors[id].sprite.draw(graphics, x, y, actors[id].flipped, actors[id].flippedVertical, actors[id].frame);
			actors[id].animate();
			CanvasHost.endFrame();
		}

		for (int wobble = 0; wobble < 3; wobble++) {
			Graphics graphics = CanvasHost.beginFrame();
			drawWipe(wipe, graphics);
			x += (faceLeft ? -1 : 1) * 2 * ((wobble & 1) == 0 ? 1 : -1);
			actors[id].sprite.draw(graphics, x, y, actors[id].flipped, actors[id].flippedVertical, actors[id].frame);
			actors[id].animate();
			CanvasHost.endFrame();
		}

		CanvasHost.sleepMillis(800L);
	}

	/**
	 * Fills a band wipeHeight tall, centred vertically, with strips of randomRange(1, 5) pixels,
	 * each a red shade of randomRange(100, 255). The last strip is cut to fit the band.
	 */
	private void drawWipe(int wipeHeight, Graphics graphics) {
		int y = (viewHeight - wipeHeight) / 2;
		int green = 0;
		int blue = 0;
		int remaining = wipeHeight;

		while (remaining > 0) {
			graphics.setColor(GameUtil.randomRange(100, 255), green, blue);
			int bandHeight = GameUtil.randomRange(1, 5);
			if (y + bandHeight > (viewHeight - wipeHeight) / 2 + wipeHeight) {
				bandHeight = (viewHeight - wipeHeight) / 2 + wipeHeight - y;
			}

			graphics.fillRect(0, y, viewWidth, bandHeight);
			y += bandHeight;
			remaining -= bandHeight;
		}

	}

	/**
	 * Restarts the actor's default action centred on a black screen and plays it until it
	 * finishes, then flashes seven frames in the mode's colour.
	 */
	public void playActorAnimation(int id, int mode) {
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2;
		actors[id].setAction(actors[id].defaultAction, true);

		while (!actors[id].animationDone) {
			Graphics graphics = CanvasHost.beginFrame();
			graphics.setColor(0);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			actors[id].sprite.draw(graphics, centerX, centerY, actors[id].flipped, actors[id].flippedVertical, actors[id].frame);
			actors[id].animate();
			CanvasHost.endFrame();
		}

		fillFrames(7, mode);
	}

	/**
	 * Even frames are black and odd frames use colorForIndex(mode): white for 0, red for 1, black
	 * otherwise. A count of 5 shows black, colour, black, colour, black.
	 */
	public void fillFrames(int count, int mode) {
		for (int i = 0; i < count; i++) {
			Graphics graphics = CanvasHost.beginFrame();
			graphics.setColor((i & 1) == 0 ? 0 : colorForIndex(mode));
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			drawLetterbox(graphics);
			CanvasHost.endFrame();
		}

	}

	/**
	 * Only mode 0 draws anything: black bars sweep 25 pixels a frame at 60 ms a frame. Closing
	 * (fadeIn false) moves from the left edge to viewWidth + 25, covering the view, then sets
	 * effect bit value 1 so the screen stays black. Opening clears that bit first and sweeps back
	 * from the right.
	 */
	public void playTransition(boolean fadeIn, int mode) {
		Graphics graphics = GameCanvas.getBufferGraphics();
		int x = 0;
		if (mode == 0) {
			int end = viewWidth + 25;
			if (fadeIn) {
				effectMask &= ~1;
				x = end;
			}

			while (x >= -25 && x <= end) {
				render(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 0, x, GameCanvas.getScreenHeight());
				graphics.fillRect(x + 6, 0, 18, GameCanvas.getScreenHeight());
				graphics.fillRect(x + 6 + 18 + 16, 0, 8, GameCanvas.getScreenHeight());
				if (fadeIn) {
					x -= 25;
				} else {
					x += 25;
				}

				drawLetterbox(graphics);
				GameCanvas.flushBuffer();
				CanvasHost.sleepMillis(60L);
			}

			if (!fadeIn) {
				effectsActive = true;
				effectMask |= 1;
			}
		}

	}

	public int colorForIndex(int index) {
		if (index == 0) {
			return 16777215;
		} else if (index == 1) {
			return 16711680;
		} else if (index == 2) {
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Images are loaded before trigger 0, so scripts it starts can draw.
	 */
	public void enter() {
		initResources();
		fireTrigger(0);
	}

	/**
	 * Draws one frame, starts music 0, runs trigger 1, then shows the location box.
	 */
	public void begin() {
		render(GameCanvas.getBufferGraphics());
		GameCanvas.flushBuffer();
		GameUtil.playMusic(0, true);
		fireTrigger(1);
		showMessage = true;
	}

	public void exit() {
		fireTrigger(2);
	}

	/**
	 * Menu keys are ignored while locationIndex is 0. Key 4096 opens the main menu, 8192 the
	 * system menu, and 32 or the right soft key shows the current task; the left soft key makes
	 * the leader interact. Any key also fires trigger 8, at every location.
	 */
	public void handleInput() {
		if (CanvasHost.locationIndex != 0) {
			if (GameCanvas.isKeyPressed(4096)) {
				BattleMenu.openMainMenu(this);
				GameCanvas.resetKeyState();
			} else if (GameCanvas.isKeyPressed(8192)) {
				BattleMenu.openSystemMenu(this);
			} else if (GameCanvas.isKeyPressed(32)) {
				showDialogue("任务", -1, -1, CanvasHost.currentTask, false);
			} else if (GameCanvas.leftSoftPressed) {
				leadActor.interact();
			} else if (GameCanvas.rightSoftPressed) {
				showDialogue("任务", -1, -1, CanvasHost.currentTask, false);
			}
		}

		if (GameCanvas.anyKeyPressed()) {
			fireTrigger(8);
		}

	}

	public void runFrameTrigger() {
		fireTrigger(3);
	}

	/**
	 * Rebuilds the follow chain from the team's joined order. Every party actor is first detached
	 * and deactivated. The first present member becomes leadActor and camera target, and each
	 * later one follows the one before. With order 2, 0, 3 and all present, 2 leads, 0 follows 2
	 * and 3 follows 0. Order values must be below 4, the size of partyMembers.
	 */
	public void refreshPartyOrder() {
		Actor last = null;
		short[] order = new short[CanvasHost.myTeam.joinedCount];
		GameUtil.arrayCopy(CanvasHost.myTeam.order, 0, order, 0, order.length);

		for (int i = 0; i < partyMembers.length; i++) {
			if (partyMembers[i] != null) {
				partyMembers[i].leader = null;
				// A member who left the order leaves the map; those in it are shown below.
				partyMembers[i].active = false;
			}
		}

		for (int i = 0; i < order.length; i++) {
			if (partyMembers[order[i]] != null) {
				if (last == null) {
					leadActor = partyMembers[order[i]];
					leadActor.leader = null;
					cameraTarget = leadActor;
					last = leadActor;
				} else {
					partyMembers[order[i]].follow(last);
					last = partyMembers[order[i]];
				}

				last.active = true;
				last.visible = true;
			}
		}

	}

	/**
	 * Shows a caption, then starts location 0 with -1 for position and direction.
	 */
	public void showTitle(String text) {
		BattleMenu.showCaption(text, 3, 70);
		CanvasHost.startGame(0, -1, -1, -1);
	}

	/**
	 * Returns true at once if unlockFlagB is set. Otherwise BattleMenu.purchase(6) decides, and on
	 * success the flag is set, a notice is shown and record 1 is saved.
	 */
	public boolean checkWisdomQuest() {
		if (CanvasHost.unlockFlagB) {
			return true;
		} else if (BattleMenu.purchase(6)) {
			CanvasHost.unlockFlagB = true;
			BattleMenu.showTextPages("恭喜领悟妙手空空", 3, 20, true);
			CanvasHost.saveRecord(1, 0);
			return true;
		} else {
			BattleMenu.showTextPages("有些东西错过就不再", 3, 20, true);
			return false;
		}
	}

	/**
	 * Same shape as checkWisdomQuest, with unlockFlagC, purchase(5) and its own notices.
	 */
	public boolean checkSwordQuest() {
		if (CanvasHost.unlockFlagC) {
			return true;
		} else if (BattleMenu.purchase(5)) {
			BattleMenu.showTextPages("恭喜领悟御剑飞行", 3, 20, true);
			CanvasHost.saveRecord(1, 0);
			return true;
		} else {
			BattleMenu.showTextPages("脚踏实地也很好", 3, 20, true);
			return false;
		}
	}

	/**
	 * Switches the activity of every actor with flag 4096. runScript turns them off during a
	 * cutscene and back on after.
	 */
	public void setHiddenVisible(boolean visible) {
		for (int i = 0; i < actorCount; i++) {
			if ((actors[i].flags & 4096) != 0) {
				actors[i].active = visible;
			}
		}

	}
}
