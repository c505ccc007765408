import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Writes the game's data into src/main/resources: the plainest content that the jobs read, with
 * blank placeholder images (plain coloured blocks) and silent placeholder tunes. Run from the
 * project's root: java tools/MakeData.java
 */
public class MakeData {
	static final File DIR = new File("src/main/resources");

	public static void main(String[] args) throws Exception {
		DIR.mkdirs();
		flags();
		units();
		items();
		maps();
		sprites();
		scenes();
		images();
		// A tune with one track and no notes: a silent placeholder.
		Sequence tune = new Sequence(Sequence.PPQ, 24);
		tune.createTrack();
		for (int id = 0; id < 4; id++) {
			MidiSystem.write(tune, 0, new File(DIR, "music" + id + ".mid"));
		}
	}

	static DataOutputStream out;

	static ByteArrayOutputStream bytes;

	static void open() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	static void save(String name) throws IOException {
		FileOutputStream file = new FileOutputStream(new File(DIR, name));
		file.write(bytes.toByteArray());
		file.close();
	}

	static void shorts(int... values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	/** "/e": 64 state variables, all 0. */
	static void flags() throws IOException {
		open();
		out.writeShort(64);
		for (int i = 0; i < 64; i++) {
			out.writeShort(0);
		}
		save("e");
	}

	/** A unit's name, then its seven stats in Stage.statNames order. */
	static void unit(String name, int... stats) throws IOException {
		out.writeUTF(name);
		shorts(stats);
	}

	static void units() throws IOException {
		open();
		out.writeShort(2);
		// id, mateId, the unit, level.
		shorts(0, 0);
		unit("江远风", 12, 18, 120, 40, 10, 5, 6);
		out.writeShort(1);
		shorts(1, 1);
		unit("冷夜", 10, 15, 100, 60, 15, 10, 4);
		out.writeShort(1);
		save("MateData.bin");

		// A weak wolf and a ghost king that no new party outlasts; exp and money follow each.
		open();
		out.writeShort(2);
		int[] offsets = new int[2];
		offsets[0] = out.size();
		unit("妖狼", 8, 12, 60, 0, 5, 5, 2);
		shorts(30, 50);
		offsets[1] = out.size();
		unit("鬼王", 80, 120, 2000, 0, 10, 0, 50);
		shorts(500, 1000);
		save("MonsterData.bin");
		open();
		out.writeInt(offsets.length);
		shorts(offsets);
		save("MonsterData.png");

		// Battle 0 is two wolves, battle 1 the ghost king.
		open();
		out.writeShort(2);
		out.writeByte(2);
		shorts(0, 0);
		out.writeByte(1);
		shorts(1);
		save("EnemyTeam.bin");

		// 500 silver, both mates, two of item 0 and one arm 0.
		open();
		out.writeInt(500);
		out.writeByte(2);
		shorts(0, 1);
		shorts(1, 0, 2);
		shorts(1, 0, 1);
		save("OwnTeam.bin");
	}

	/** One table: a name, a price and seven values in statNames order for each record. */
	static void table(String file, Object[][] records) throws IOException {
		open();
		out.writeShort(records.length);
		for (int i = 0; i < records.length; i++) {
			out.writeUTF((String)records[i][0]);
			out.writeInt(((Integer)records[i][1]).intValue());
			shorts((int[])records[i][2]);
		}
		save(file);
	}

	static void items() throws IOException {
		table("ArmData.bin", new Object[][] {
			{"青钢剑", 100, new int[] {5, 8, 0, 0, 0, 0, 0}},
			{"玄铁剑", 300, new int[] {12, 18, 0, 0, 2, 0, 0}},
			{"布衣", 60, new int[] {0, 0, 20, 0, 0, 0, 3}},
			{"皮甲", 200, new int[] {0, 0, 40, 0, 0, 2, 6}},
		});
		table("ItemData.bin", new Object[][] {
			{"金创药", 20, new int[] {0, 0, 50, 0, 0, 0, 0}},
			{"回气丹", 30, new int[] {0, 0, 0, 30, 0, 0, 0}},
			{"大还丹", 80, new int[] {0, 0, 150, 60, 0, 0, 0}},
		});
		table("SkillData.bin", new Object[][] {
			{"剑气", 0, new int[] {10, 15, 0, 5, 0, 0, 0}},
		});
	}

	/**
	 * Maps 1 and 41: 20 x 24 tiles of 16 pixels, a grass layer (kind 2) and a wall layer (kind 3)
	 * with trees round the edge. Map 1 opens east at row 12, map 41 west at row 12.
	 */
	static void maps() throws IOException {
		for (int map : new int[] {1, 41}) {
			open();
			shorts(20, 24);
			out.writeByte(16);
			out.writeByte(16);
			out.writeInt(0x305020);
			out.writeByte(2);
			out.writeByte(2);
			for (int i = 0; i < 20 * 24; i++) {
				out.writeByte(1);
			}
			out.writeByte(3);
			for (int row = 0; row < 24; row++) {
				for (int col = 0; col < 20; col++) {
					boolean edge = row == 0 || row == 23 || col == 0 || col == 19;
					boolean gate = row == 12 && col == (map == 1 ? 19 : 0);
					boolean grove = map == 1 && row >= 15 && row <= 17 && col >= 3 && col <= 6;
					out.writeByte((edge && !gate) || grove ? 2 : 0);
				}
			}
			save("m" + map);
			BufferedImage tiles = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = tiles.createGraphics();
			g.setColor(map == 1 ? new Color(0x4a8a3a) : new Color(0x6a7a3a));
			g.fillRect(0, 0, 16, 16);
			g.setColor(new Color(0x1d4a1d));
			g.fillRect(16, 0, 16, 16);
			g.setColor(new Color(0x0f2f0f));
			g.drawRect(16, 0, 15, 15);
			ImageIO.write(tiles, "png", new File(DIR, "t" + map + ".png"));
		}
	}

	static final int[] SPRITE_COLORS = {0x2050d0, 0x8030a0, 0x30a050, 0x909090, 0xc02020, 0xd0b020};

	/**
	 * Sprites 0 to 5, one 16 x 24 block each in four frames, one a facing (down, left, up,
	 * right), whose dark dot marks the way it faces. Actions 0 to 11 each show the frame of
	 * their facing, action % 4, twice.
	 */
	static void sprites() throws IOException {
		int[][] dots = {{6, 18}, {1, 10}, {6, 2}, {11, 10}};
		for (int id = 0; id < SPRITE_COLORS.length; id++) {
			open();
			shorts(16, 24);
			out.writeByte(12);
			for (int action = 0; action < 12; action++) {
				out.writeByte(2);
				out.writeByte(action % 4);
				out.writeByte(action % 4);
			}
			save("a" + id);
			BufferedImage image = new BufferedImage(64, 24, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			for (int frame = 0; frame < 4; frame++) {
				g.setColor(new Color(SPRITE_COLORS[id]));
				g.fillRect(frame * 16 + 1, 0, 14, 24);
				g.setColor(Color.BLACK);
				g.fillRect(frame * 16 + dots[frame][0], dots[frame][1], 4, 4);
			}
			ImageIO.write(image, "png", new File(DIR, "a" + id + ".png"));
		}
	}

	/** A literal operand, then a global variable (CanvasHost.stateFlags) operand. */
	static int[] v(int value) {
		return new int[] {0, value};
	}

	static int[] g(int index) {
		return new int[] {2, index};
	}

	/** A command: its length in bytes, the opcode, then its operands. */
	static int[] cmd(int opcode, int[]... operands) {
		int length = 1;
		for (int[] operand : operands) {
			length += operand.length;
		}
		int[] code = new int[length + 1];
		code[0] = length * 2;
		code[1] = opcode;
		int pos = 2;
		for (int[] operand : operands) {
			System.arraycopy(operand, 0, code, pos, operand.length);
			pos += operand.length;
		}
		return code;
	}

	static int[] join(int[]... parts) {
		int length = 0;
		for (int[] part : parts) {
			length += part.length;
		}
		int[] all = new int[length];
		int pos = 0;
		for (int[] part : parts) {
			System.arraycopy(part, 0, all, pos, part.length);
			pos += part.length;
		}
		return all;
	}

	static final int[] ALWAYS = {1, 0};

	/** A trigger script: its condition, the command count, then the commands. */
	static int[] trigger(int[] condition, int[]... commands) {
		return join(condition, new int[] {commands.length}, join(commands));
	}

	/** An if (opcode 4): the marker, the condition, then two blocks of a marker, a count and the commands. */
	static int[] ifElse(int[] condition, int[][] then, int[][] otherwise) {
		return join(new int[] {0}, condition, new int[] {0, then.length}, join(then), new int[] {0, otherwise.length}, join(otherwise));
	}

	/**
	 * A scene in the layout of Stage.readScene, with no scene scripts. Each actor row is
	 * resourceId, tileX, tileY, direction, defaultAction, flags, layer, trigger; each trigger is
	 * its ids, then its code.
	 */
	static void scene(int id, String title, int mapId, long sprites, int[] layers, String[] strings, int[][] actors, Object[][] triggers) throws IOException {
		open();
		out.writeUTF(title);
		out.writeShort(mapId);
		out.writeByte(1);
		out.writeLong(sprites);
		out.writeByte(layers.length);
		for (int layer : layers) {
			out.writeByte(layer);
		}
		out.writeShort(strings.length);
		for (String s : strings) {
			out.writeUTF(s);
		}
		out.writeShort(actors.length);
		for (int[] a : actors) {
			shorts(a[0], a[1], a[2]);
			out.writeByte(a[3]);
			shorts(a[4], a[5]);
			out.writeByte(a[6]);
			out.writeByte(a[7]);
		}
		out.writeShort(0);
		out.writeShort(triggers.length);
		for (Object[] t : triggers) {
			int[] ids = (int[])t[0];
			int[] code = (int[])t[1];
			out.writeByte(ids.length);
			for (int i : ids) {
				out.writeByte(i);
			}
			out.writeShort(code.length * 2);
			shorts(code);
		}
		save("s" + id);
	}

	/**
	 * Scene 0 is the cover: on begin it runs the title menu (opcode 51). Scenes 1 and 41 are the
	 * two woods: the party (actors 0 and 1) walks there; in scene 1 a villager talks (trigger 10),
	 * a wolf (11) and the ghost king (12) fight, and a pedlar (13) keeps shop 0. Every frame
	 * (trigger 3) the lead's position goes to variables 10 and 11; on the gate tile the party
	 * crosses to the other wood, facing on.
	 */
	static void scenes() throws IOException {
		scene(0, "封面", -1, 0, new int[0], new String[0], new int[0][], new Object[][] {
			{new int[] {1}, trigger(ALWAYS, cmd(51, new int[] {2, 0}))},
		});
		int[][] party = {{0, 5, 8, 0, 0, 1, 0, -1}, {1, 5, 8, 0, 0, 1, 0, -1}};
		int[] where = trigger(ALWAYS, cmd(11, new int[] {2, 10, 2, 11}, v(0)));
		scene(1, "阴魂林壹", 1, 0x3f, new int[] {1}, new String[] {"村民", "前面就是阴魂林贰了。|林中多有妖狼出没，|千万小心！", "战斗失败，休整之后再来吧。"}, new int[][] {
			party[0], party[1],
			{2, 8, 5, 0, 0, 2, 0, 10},
			{3, 12, 8, 1, 1, 2, 0, 11},
			{4, 15, 18, 1, 1, 2, 0, 12},
			{5, 3, 4, 0, 0, 2, 0, 13},
		}, new Object[][] {
			{new int[] {10}, trigger(ALWAYS, cmd(26, v(0), v(2), v(-1), v(1), v(0)))},
			{new int[] {11}, trigger(ALWAYS, battle(0, 0))},
			{new int[] {12}, trigger(ALWAYS, battle(1, 1))},
			{new int[] {13}, trigger(ALWAYS, cmd(76, v(0)))},
			{new int[] {3}, where},
			{new int[] {3}, trigger(gate(19 * 16 + 8, 13 * 16), cmd(25, v(41), v(1), v(12), v(3)))},
		});
		scene(41, "阴魂林贰", 41, 0x3, new int[] {1}, new String[0], party, new Object[][] {
			{new int[] {3}, where},
			{new int[] {3}, trigger(gate(8, 13 * 16), cmd(25, v(1), v(18), v(12), v(1)))},
		});
	}

	/** Battle id into variable 1 (opcode 58); a defeat shows string 2 and heals the party. */
	static int[][] battle(int id, int noRetreat) {
		int[] lost = {0, 2, 1, 0, 0, 0};
		return new int[][] {cmd(58, new int[] {2, 1}, v(id), v(noRetreat)), cmd(4, ifElse(lost, new int[][] {cmd(71, v(2)), cmd(61)}, new int[0][]))};
	}

	/** The lead stands at pixel (x, y): variables 10 and 11 equal them. */
	static int[] gate(int x, int y) {
		return new int[] {1, 2, 0, 2, 10, 0, 0, x, 0, 2, 11, 0, 0, y};
	}

	/** Blank placeholders for the images that the code names. */
	static void images() throws IOException {
		block("x6_logo.png", 120, 60, 0x303030);
		block("x6_2009.png", 80, 16, 0x202020);
		block("fengmian1.png", 240, 320, 0x283850);
		block("dian.png", 8, 8, 0xffffff);
		block("cg1.png", 240, 220, 0x202840);
		block("cg2.png", 240, 100, 0x304060);
		block("cg3.png", 120, 120, 0x506080);
		block("bg.png", 16, 16, 0xbdb9a4);
		block("panel.png", 16, 16, 0xe2d6b0);
		block("prompt.png", 16, 16, 0xffffff);
		block("effect0.png", 24, 24, 0xffe080);
		for (int i = 0; i < 3; i++) {
			block("b_map0" + (7 + i) + ".png", 240, 160, 0x406040 + i * 0x101010);
		}
		for (int i = 0; i < 2; i++) {
			block("mate" + i + ".png", 32, 48, SPRITE_COLORS[i]);
			block("monster" + i + ".png", 48, 48, SPRITE_COLORS[3 + i]);
		}
	}

	static void block(String name, int width, int height, int color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, width, height);
		ImageIO.write(image, "png", new File(DIR, name));
	}
}
