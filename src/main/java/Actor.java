import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One actor of a scene. tileX/tileY/direction are its position; x/y are the pixels of its feet,
 * x = tileX * tileWidth + tileWidth / 2 and y = (tileY + 1) * tileHeight. Directions are 0 down,
 * 1 left, 2 up, 3 right; actions 0 to 3 walk or stand that way and 8 to 11 fly that way (state 8).
 */
public class Actor {
	/** The arrow key mask, column step and row step of each direction. */
	private static final int[] KEYS = {16, 64, 1, 4};
	private static final int[] DX = {0, -1, 0, 1};
	private static final int[] DY = {1, 0, -1, 0};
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
	private int action, step, lastTileX, lastTileY;
	private boolean walking;
	private int[] values = new int[8];

	public Actor(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Reads one actor record of a scene: short resourceId, short tileX, short tileY, byte
	 * direction, short defaultAction, short flags, byte layer, byte trigger (-1 for none; kept as
	 * value 0). Example: 00 05 00 03 00 07 02 00 02 00 01 00 04 is sprite 5 on tile (3, 7) facing
	 * up, action 2, a party actor (flag 1) on layer 0 whose trigger is 4.
	 */
	public void read(DataInputStream in) throws IOException {
		resourceId = in.readShort();
		tileX = in.readShort();
		tileY = in.readShort();
		direction = in.readByte();
		defaultAction = in.readShort();
		flags = in.readShort();
		layer = in.readByte();
		values[0] = in.readByte();
	}

	/**
	 * A party actor (flag 1) takes the next partyMembers slot and waits inactive for
	 * Stage.refreshPartyOrder; any other actor starts active. Each stands on its tile.
	 */
	public void init() {
		bounds[0] = -(sprite.frameWidth / 2);
		bounds[1] = -sprite.frameHeight;
		bounds[2] = sprite.frameWidth + bounds[0];
		bounds[3] = 0;
		boolean party = (flags & 1) != 0;
		if (party) {
			stage.partyMembers[nextSerial++] = this;
		}

		active = !party;
		visible = !party;
		drawable = true;
		speed = 1;
		place(false);
	}

	/**
	 * restart shows the action from its first frame even when it is the current one. A walking
	 * or flying action (0 to 3, 8 to 11) also turns the actor its way.
	 */
	public void setAction(int action, boolean restart) {
		if (restart || action != this.action) {
			this.action = action;
			step = 0;
			animationDone = false;
			frame = sprite.actions[action][0] & 255;
		}

		if ((action & ~8) < 4) {
			direction = action & 3;
		}
	}

	/** Shows the frame that the action shows time frames after its start. */
	public void setActionFrame(int action, int time) {
		setAction(action, false);
		step = time % sprite.actions[action].length;
		frame = sprite.actions[action][step] & 255;
	}

	/**
	 * Turns the actor; d is taken modulo 4, so a flying action 8 to 11 gives its direction. force
	 * also puts x/y back on the tile, as after a scene change.
	 */
	public void setDirection(int d, boolean force) {
		direction = d & 3;
		if (force) {
			place(false);
		} else {
			setAction(facing(), false);
		}
	}

	/** Stops and stands on the tile in the walking state. */
	public void resetState() {
		state = 0;
		speed = 1;
		halt(true);
		place(false);
	}

	/**
	 * Takes the tile under the feet (a script may have moved them), stands on it and shows the
	 * action of the direction and state.
	 */
	public void refresh() {
		place(true);
	}

	/**
	 * Puts x/y on the tile (taken first from the feet when fromFeet) and shows the facing action.
	 * The tile counts as the one last left, so followers gather on it.
	 */
	private void place(boolean fromFeet) {
		TileMap map = stage.tileMap;
		if (map != null) {
			if (fromFeet) {
				tileX = x / map.tileWidth;
				tileY = (y - 1) / map.tileHeight;
			}

			x = tileX * map.tileWidth + map.tileWidth / 2;
			y = (tileY + 1) * map.tileHeight;
		}

		lastTileX = tileX;
		lastTileY = tileY;
		setAction(facing(), false);
	}

	private int facing() {
		return (state == 8 ? 8 : 0) + direction;
	}

	/**
	 * Flag 1024 moves the actor by velocityX/velocityY toward targetX/targetY and clears itself
	 * there. Otherwise a follower standing still heads for the tile its leader left last (jumping
	 * there when it is not next to it), and a walking step goes on at 4 * speed pixels a frame.
	 */
	public void move() {
		if (hasFlag(1024)) {
			x = approach(x, targetX, Math.abs(velocityX));
			y = approach(y, targetY, Math.abs(velocityY));
			if (x == targetX && y == targetY) {
				flags &= ~1024;
			}

			return;
		}

		if (!walking && leader != null && (leader.lastTileX != tileX || leader.lastTileY != tileY)) {
			int dx = leader.lastTileX - tileX;
			int dy = leader.lastTileY - tileY;
			speed = leader.speed;
			if (Math.abs(dx) + Math.abs(dy) > 1) {
				tileX += dx;
				tileY += dy;
				place(false);
			} else {
				setDirection(dx < 0 ? 1 : dx > 0 ? 3 : dy < 0 ? 2 : 0, false);
				stepTo(tileX + dx, tileY + dy);
			}
		}

		if (walking) {
			int footX = tileX * stage.tileMap.tileWidth + stage.tileMap.tileWidth / 2;
			int footY = (tileY + 1) * stage.tileMap.tileHeight;
			x = approach(x, footX, 4 * speed);
			y = approach(y, footY, 4 * speed);
			walking = x != footX || y != footY;
		}
	}

	private static int approach(int from, int to, int by) {
		return from < to ? Math.min(from + by, to) : Math.max(from - by, to);
	}

	private void stepTo(int column, int row) {
		lastTileX = tileX;
		lastTileY = tileY;
		tileX = column;
		tileY = row;
		walking = true;
	}

	/**
	 * Only the lead reads keys, and only between steps: fire talks (interact); an arrow held
	 * turns it that way and walks one tile there unless the map or another actor blocks it.
	 * moveMode 2 makes it fly: state 8, speed 2, actions 8 to 11.
	 */
	public void updateLogic() {
		if (this != stage.leadActor || walking || hasFlag(1024)) {
			return;
		}

		if (!standsOn(tileX, tileY)) {
			// A script moved the feet by pixels (opcodes 10, 16 and 17): go on from their tile.
			place(true);
		}

		state = moveMode == 2 ? 8 : 0;
		speed = moveMode == 2 ? 2 : 1;
		setDirection(direction, false);
		if (GameCanvas.isKeyPressed(256)) {
			interact();
			return;
		}

		for (int d = 0; d < 4; d++) {
			if (GameCanvas.isKeyHeld(KEYS[d])) {
				setDirection(d, false);
				if (stage.tileMap.blocks(tileX + DX[d], tileY + DY[d]) || find(tileX + DX[d], tileY + DY[d], true) != null) {
					return;
				}

				stepTo(tileX + DX[d], tileY + DY[d]);
				return;
			}
		}

	}

	/**
	 * The first other active actor whose feet stand on the tile and that blocks (when blocking:
	 * solid, or no party actor) or else has a trigger.
	 */
	private Actor find(int column, int row, boolean blocking) {
		for (int i = 0; i < stage.actorCount; i++) {
			Actor actor = stage.actors[i];
			if (actor != this && actor.active && actor.standsOn(column, row)) {
				if (blocking ? (actor.flags & 2) != 0 || (actor.flags & 1) == 0 : actor.values[0] >= 0) {
					return actor;
				}
			}
		}

		return null;
	}

	/** The feet are on the tile: x / tileWidth and (y - 1) / tileHeight, as place(true) takes it. */
	private boolean standsOn(int column, int row) {
		return x / stage.tileMap.tileWidth == column && (y - 1) / stage.tileMap.tileHeight == row;
	}

	/** Fires the trigger of the actor on the tile this one faces. */
	public void interact() {
		Actor actor = find(tileX + DX[direction], tileY + DY[direction], false);
		if (actor != null) {
			stage.fireTrigger(actor.values[0]);
		}
	}

	/**
	 * Advances the action one frame; animationDone once it has shown its last frame. A walking or
	 * flying action stays on its first frame while the actor does not move.
	 */
	public void animate() {
		byte[] frames = sprite.actions[action];
		if ((action & ~8) < 4 && x == prevX && y == prevY || ++step >= frames.length) {
			step = 0;
			animationDone = true;
		}

		prevX = x;
		prevY = y;
		frame = frames[step] & 255;
	}

	public void draw(Graphics g, int cameraX, int cameraY) {
		if (visible && drawable) {
			sprite.draw(g, x - cameraX, y - cameraY, flipped, flippedVertical, frame);
		}
	}

	public Actor copy() {
		Actor actor = new Actor(stage);
		actor.x = x;
		actor.y = y;
		actor.prevX = prevX;
		actor.prevY = prevY;
		actor.tileX = tileX;
		actor.tileY = tileY;
		actor.direction = direction;
		actor.state = state;
		actor.speed = speed;
		actor.layer = layer;
		actor.flags = flags;
		actor.resourceId = resourceId;
		actor.index = index;
		actor.active = active;
		actor.visible = visible;
		actor.drawable = drawable;
		actor.flipped = flipped;
		actor.flippedVertical = flippedVertical;
		actor.sprite = sprite;
		actor.defaultAction = defaultAction;
		actor.frame = frame;
		actor.bounds = bounds;
		actor.action = action;
		actor.lastTileX = lastTileX;
		actor.lastTileY = lastTileY;
		System.arraycopy(values, 0, actor.values, 0, values.length);
		return actor;
	}

	public void release() {
		sprite = null;
		leader = null;
	}

	public void setFlag(int flag, boolean on) {
		if (on) {
			flags |= flag;
		} else {
			flags &= ~flag;
		}
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/** Value 0 is the trigger that interact fires. */
	public void setValue(int id, int value) {
		values[id] = value;
	}

	public int getValue(int id) {
		return values[id];
	}

	/** Stops walking and any flag-1024 motion; keepAction false goes back to the default action. */
	public void halt(boolean keepAction) {
		walking = false;
		flags &= ~1024;
		if (!keepAction) {
			setAction(defaultAction, true);
		}
	}

	/** Follows actor from its tile, taking the tiles it leaves. */
	public void follow(Actor actor) {
		leader = actor;
		tileX = actor.tileX;
		tileY = actor.tileY;
		direction = actor.direction;
		walking = false;
		place(false);
	}
}
