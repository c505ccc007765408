/*
 * Drives Actor through Stage.update on a hand-built map. add creates actors whose twelve actions
 * each hold two frames, and lead also makes one the stage's active lead. tap plays ten frames with
 * the key down only in the first. The assertions show key 4 moves right, 16 down, 64 left and 256
 * fires. An actor's x sits at its tile's centre and its y at the tile's bottom edge. Actor's
 * statics are reset before each test because one test reads nextSerial.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A 6 x 6 map of 16-pixel tiles with a wall at (4, 2); action a shows frames a * 10 and a * 10 + 1. */
public class ActorTest {
	private Stage stage;

	@Before
	public void setUp() {
		stage = new Stage();
		stage.actors = new Actor[8];
		TileMap map = new TileMap();
		map.columns = 6;
		map.rows = 6;
		map.tileWidth = 16;
		map.tileHeight = 16;
		map.layerCount = 1;
		map.layers = new TileLayer[] {new TileLayer()};
		map.layers[0].kind = 3;
		map.layers[0].cells = new byte[36];
		// The cell index is row * columns + column, so 16 is (4, 2); a nonzero cell on a kind-3
		// layer makes TileMap.blocks report a wall there.
		map.layers[0].cells[2 * 6 + 4] = 1;
		stage.tileMap = map;
		Actor.nextSerial = 0;
		Actor.moveMode = 0;
	}

	private Actor add(int column, int row, int flags) {
		Actor actor = new Actor(stage);
		actor.sprite = new SpriteSheet();
		actor.sprite.frameWidth = 16;
		actor.sprite.frameHeight = 24;
		actor.sprite.actions = new byte[12][];
		for (int a = 0; a < 12; a++) {
			actor.sprite.actions[a] = new byte[] {(byte)(a * 10), (byte)(a * 10 + 1)};
		}
		actor.tileX = column;
		actor.tileY = row;
		actor.flags = flags;
		stage.actors[stage.actorCount++] = actor;
		actor.init();
		return actor;
	}

	private Actor lead(int column, int row) {
		stage.leadActor = add(column, row, 1);
		stage.leadActor.active = true;
		return stage.leadActor;
	}

	/** Holds key for one frame, then lets every step end. */
	private void tap(int key) {
		for (int i = 0; i < 10; i++) {
			// With the key down only in frame 0, the tests expect exactly one tile per tap.
			GameCanvas.keyState = i == 0 ? key : 0;
			GameCanvas.startFrame();
			stage.update();
		}
	}

	@Test
	public void walksOneTileATapAndTurnsIntoWallsAndTheEdge() {
		Actor lead = lead(3, 1);
		tap(16);
		assertEquals(2, lead.tileY);
		// Row 2's feet sit at (2 + 1) * 16 = 48, and column 3's centre at 3 * 16 + 8 = 56.
		assertEquals(3 * 16 + 8, lead.x);
		assertEquals(3 * 16, lead.y);
		tap(4);
		// The wall at (4, 2) stops the step, but the lead still turns: direction 3 shows frame 30,
		// the first frame of action 3.
		assertEquals(3, lead.tileX);
		assertEquals(3, lead.direction);
		assertEquals(30, lead.frame);
		lead.tileX = 0;
		// resetState re-derives the position from the edited tile; pushing left from column 0 then
		// leaves the lead at the edge, showing action 1's frame 10.
		lead.resetState();
		tap(64);
		assertEquals(0, lead.tileX);
		assertEquals(10, lead.frame);
	}

	@Test
	public void otherActorsBlockButPartyActorsDoNot() {
		Actor lead = lead(2, 2);
		add(3, 2, 0);
		add(2, 1, 3).active = true;
		add(1, 2, 1).active = true;
		// Right is blocked by the flags-0 actor at (3, 2) and up by the flags-3 actor at (2, 1);
		// left into the flags-1 actor at (1, 2) succeeds.
		tap(4);
		tap(1);
		assertEquals(2, lead.tileX);
		assertEquals(2, lead.tileY);
		tap(64);
		assertEquals(1, lead.tileX);
	}

	@Test
	public void followerWalksIntoTheTileItsLeaderLeft() {
		Actor lead = lead(1, 4);
		Actor follower = add(5, 5, 1);
		follower.active = true;
		follower.follow(lead);
		// follow sets the follower's x to the leader's column centre, 24; each later step takes it
		// into the tile the leader just left, facing right (3).
		assertEquals(1 * 16 + 8, follower.x);
		tap(4);
		assertEquals(2, lead.tileX);
		assertEquals(1, follower.tileX);
		tap(4);
		assertEquals(3, lead.tileX);
		assertEquals(2, follower.tileX);
		assertEquals(2 * 16 + 8, follower.x);
		assertEquals(3, follower.direction);
	}

	@Test
	public void motionFlagClearsOnlyWhenBothTargetsAreReached() {
		Actor actor = add(1, 1, 0);
		actor.setFlag(1024, true);
		actor.targetX = actor.x + 10;
		actor.targetY = actor.y - 7;
		actor.velocityX = 4;
		actor.velocityY = -4;
		// x gains 4, then 8, then stops at +10 on the third move; y reaches -7 on the second, yet
		// flag 1024 stays set until x also arrives.
		actor.move();
		actor.move();
		assertEquals(actor.targetY, actor.y);
		assertTrue(actor.hasFlag(1024));
		actor.move();
		assertEquals(actor.targetX, actor.x);
		assertFalse(actor.hasFlag(1024));
	}

	@Test
	public void aLeadPlacedByOpcode10StepsOnFromWhereItsFeetStand() {
		Actor lead = lead(0, 0);
		// Actor 0's feet to pixels (40, 64), on tile (2, 3).
		stage.currentCode = new short[] {0, 0, 0, 40, 0, 64};
		stage.codePointer = 0;
		// The operands are (type, value) pairs, type 0 literal: actor 0, x 40, y 64. y 64 is row
		// 3's bottom, so one step down lands on row 4 with feet at 80.
		stage.executeCommand(10);
		tap(16);
		assertEquals(2, lead.tileX);
		assertEquals(4, lead.tileY);
		assertEquals(2 * 16 + 8, lead.x);
		assertEquals(5 * 16, lead.y);
	}

	@Test
	public void partyActorsRegisterInOrderAndTheFirstOfTheTeamLeads() {
		Actor villager = add(0, 0, 2);
		Actor first = add(1, 1, 1);
		Actor second = add(2, 2, 1);
		assertFalse(first.active);
		assertSame(first, stage.partyMembers[0]);
		assertSame(second, stage.partyMembers[1]);
		// Only the two flags-1 actors took serials; the flags-2 villager did not.
		assertEquals(2, Actor.nextSerial);
		CanvasHost.myTeam = new Team();
		CanvasHost.myTeam.joinedCount = 1;
		CanvasHost.myTeam.order = new short[] {0, 1};
		// With joinedCount 1, only order[0], actor 0, leads and is followed by the camera, while
		// the second party actor stays inactive.
		stage.refreshPartyOrder();
		assertSame(first, stage.leadActor);
		assertSame(first, stage.cameraTarget);
		assertFalse(second.active);
		assertTrue(villager.active);
	}

	@Test
	public void sceneChangeStandsTheLeadOnTheCarriedTileFacingTheCarriedWay() {
		Actor lead = lead(1, 1);
		lead.tileX = 4;
		lead.tileY = 4;
		lead.setDirection(2, true);
		lead.resetState();
		// (4 * 16 + 8, 5 * 16) comes from tile (4, 4), and direction 2 shows frame 20.
		assertEquals(4 * 16 + 8, lead.x);
		assertEquals(5 * 16, lead.y);
		assertEquals(20, lead.frame);
		Actor.moveMode = 2;
		lead.tileX = 0;
		// (3 + 8) % 12 is 11; after one frame in state 8 under moveMode 2, the lead stands at x 8,
		// faces 3 and shows frame 110, action 11's first.
		lead.setDirection((3 + 8) % 12, true);
		lead.state = 8;
		tap(0);
		assertEquals(8, lead.x);
		assertEquals(3, lead.direction);
		assertEquals(110, lead.frame);
	}

	@Test
	public void fireStartsTheTriggerOfTheFacedActor() {
		Actor lead = lead(2, 2);
		add(2, 3, 2).setValue(0, 4);
		// The actor's value 4 matches triggerIds[0], so fire runs triggerScripts[0], which should
		// set stateFlags[0] to 7 while the lead stays on row 2.
		stage.triggerIds = new byte[][] {{4}};
		stage.triggerScripts = new short[][] {{1, 0, 1, 0, 1, 2, 0, 0, 7}};
		CanvasHost.stateFlags = new int[1];
		tap(256);
		assertEquals(7, CanvasHost.stateFlags[0]);
		assertEquals(2, lead.tileY);
	}
}
