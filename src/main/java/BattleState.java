import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One battle: the fighters (the team's members with inBattle and hp left) against the monsters of
 * an encounter. Everyone with hp left acts in turn, fighters first, until one side has no hp left
 * or the party escapes. result is -1 while it runs, then 0 won, 1 lost or 2 escaped.
 */
public class BattleState {
	public static boolean allowRetreat, showResult;
	public static BattleState instance;
	/**
	 * unitImages is parallel to units; effectImages[0] marks a hit.
	 */
	public static Image[] effectImages, unitImages;
	private static final String[] COMMANDS = {"攻击", "技能", "物品", "逃跑"};
	public int result = -1;
	/**
	 * The fighters (the first fighterCount entries, all Buttons), then the monsters.
	 */
	private Unit[] units;
	private int fighterCount;
	private short[] monsterIds;
	private Image background;
	private int backgroundColor;
	private String message = "";
	private Unit hitUnit;
	private String hitLabel;

	public BattleState(GameCanvas canvas, Encounter encounter) {
		instance = this;
		monsterIds = encounter.unitIds;
		Vector fighters = new Vector();

		for (int i = 0; i < CanvasHost.myTeam.memberCount; i++) {
			Button mate = (Button)CanvasHost.myTeam.members[i];
			if (mate.inBattle && mate.hp > 0) {
				fighters.addElement(mate);
			}
		}

		fighterCount = fighters.size();
		units = new Unit[fighterCount + encounter.members.length];
		fighters.copyInto(units);
		System.arraycopy(encounter.members, 0, units, fighterCount, encounter.members.length);
	}

	/**
	 * The background is mapImagePaths[locationIndex % 3] on a fill of mapColors of the same index;
	 * fighter i shows "/mate<mateId>.png", a monster "/monster<id>.png". An image that fails to
	 * load stays null and is not drawn.
	 */
	public void loadResources() {
		int k = CanvasHost.locationIndex % CanvasHost.mapImagePaths.length;
		backgroundColor = CanvasHost.mapColors[k];
		unitImages = new Image[units.length];
		effectImages = new Image[1];
		background = GameUtil.loadImage(CanvasHost.mapImagePaths[k]);

		for (int i = 0; i < units.length; i++) {
			if (i < fighterCount) {
				unitImages[i] = GameUtil.loadImage("/mate" + ((Button)units[i]).mateId + ".png");
			} else {
				unitImages[i] = GameUtil.loadImage("/monster" + monsterIds[i - fighterCount] + ".png");
			}
		}

		effectImages[0] = GameUtil.loadImage("/effect0.png");
	}

	public void run() {
		for (int turn = 0; !isOver(); turn = (turn + 1) % units.length) {
			if (units[turn].hp > 0 && turn < fighterCount) {
				fighterTurn((Button)units[turn]);
			} else if (units[turn].hp > 0) {
				monsterTurn(units[turn]);
			}
		}

		if (result == 0) {
			String[] lines = payRewards();
			if (showResult) {
				showLines(lines);
			}
		}
	}

	/**
	 * Sets result once a side has no hp left: 0 when the monsters are down (checked first), 1 when
	 * the fighters are. True once result is set, escape included.
	 */
	boolean isOver() {
		if (result < 0) {
			if (!alive(fighterCount, units.length)) {
				result = 0;
			} else if (!alive(0, fighterCount)) {
				result = 1;
			}
		}

		return result >= 0;
	}

	private boolean alive(int from, int to) {
		for (int i = from; i < to; i++) {
			if (units[i].hp > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The damage of one attack. A roll of 0..99 below the target's dodge misses: 0. Otherwise a roll
	 * from minAttack + bonusMin to maxAttack + bonusMax less the target's defense, at least 1, is
	 * doubled when a roll of 0..99 falls below the attacker's critical. Example: attack 12..18 rolls
	 * 15 on defense 4: 11, or 22 with a critical; on defense 20 it is 1.
	 */
	static int damage(Unit attacker, Unit target, int bonusMin, int bonusMax) {
		if (GameUtil.randomRange(0, 99) < target.dodge) {
			return 0;
		}

		int hit = Math.max(1, GameUtil.randomRange(attacker.minAttack + bonusMin, attacker.maxAttack + bonusMax) - target.defense);
		if (GameUtil.randomRange(0, 99) < attacker.critical) {
			hit *= 2;
		}

		return hit;
	}

	/**
	 * Ends the battle as escaped (result 2) when allowRetreat; otherwise false, and the turn goes on.
	 */
	boolean escape() {
		if (allowRetreat) {
			result = 2;
		}

		return allowRetreat;
	}

	/**
	 * Pays a won battle: each fighter with hp left gains the monsters' exp summed times
	 * CanvasHost.rank, and the team gains their money summed. Example: two wolves of 30 exp and 50
	 * money at rank 2 give 120 exp each and 100 money. Returns the lines of the result screen.
	 */
	String[] payRewards() {
		int exp = 0;
		int money = 0;

		for (int i = fighterCount; i < units.length; i++) {
			exp += ((Monster)units[i]).exp;
			money += ((Monster)units[i]).money;
		}

		exp *= CanvasHost.rank;
		CanvasHost.myTeam.money += money;
		Vector lines = new Vector();

		for (int i = 0; i < fighterCount; i++) {
			if (units[i].hp > 0) {
				((Button)units[i]).addExperience(exp);
				lines.addElement(units[i].name + " 经验+" + exp);
			}
		}

		lines.addElement("银两+" + money);
		String[] text = new String[lines.size()];
		lines.copyInto(text);
		return text;
	}

	private void fighterTurn(Button mate) {
		message = mate.name;

		while (true) {
			int command = choose(COMMANDS, null);
			if (command == 0 && attack(mate, -1) || command == 1 && castSkill(mate) || command == 2 && useItem(mate)) {
				return;
			} else if (command == 3) {
				if (escape()) {
					return;
				}

				BattleMenu.showTextPages("无法逃跑", 3, 15, false);
			}
		}
	}

	/**
	 * Attacks a fighter picked at random, or the next one with hp left after it.
	 */
	private void monsterTurn(Unit monster) {
		int i = GameUtil.randomRange(0, fighterCount - 1);

		while (units[i].hp <= 0) {
			i = (i + 1) % fighterCount;
		}

		strike(monster, units[i], 0, 0, COMMANDS[0]);
	}

	/**
	 * Deals damage and shows it over the target; a hit on a fighter shakes the screen.
	 */
	private void strike(Unit attacker, Unit target, int bonusMin, int bonusMax, String action) {
		int hit = damage(attacker, target, bonusMin, bonusMax);
		target.hp = Math.max(0, target.hp - hit);
		if (hit > 0 && target instanceof Button) {
			GameCanvas.shakeFrames = 4;
		}

		show(attacker.name + "：" + action, target, hit == 0 ? "闪避" : "-" + hit);
		if (target.hp == 0) {
			show(target.name + "倒下", null, null);
		}
	}

	/**
	 * Strikes a monster picked among those with hp left, with the bonus and mp cost of skill (-1
	 * none). False when cancelled.
	 */
	private boolean attack(Button mate, int skill) {
		int[] slots = new int[units.length - fighterCount];
		int count = 0;

		for (int i = fighterCount; i < units.length; i++) {
			if (units[i].hp > 0) {
				slots[count++] = i;
			}
		}

		String[] names = new String[count];

		for (int i = 0; i < count; i++) {
			names[i] = units[slots[i]].name;
		}

		int i = choose(names, slots);
		if (i < 0) {
			return false;
		}

		if (skill < 0) {
			strike(mate, units[slots[i]], 0, 0, COMMANDS[0]);
		} else {
			short[] values = ItemFactory.values[2][skill];
			mate.mp -= values[3];
			strike(mate, units[slots[i]], values[0], values[1], ItemFactory.names[2][skill]);
		}

		return true;
	}

	/**
	 * Attacks with a skill picked among the mate's. False when cancelled, when there is none or when
	 * its mp cost (value 3) is more than the mate has.
	 */
	private boolean castSkill(Button mate) {
		if (mate.skillCount == 0) {
			BattleMenu.showTextPages("没有技能", 3, 15, false);
			return false;
		}

		String[] names = new String[mate.skillCount];

		for (int i = 0; i < names.length; i++) {
			names[i] = ItemFactory.names[2][mate.skills[i]] + " 精气" + ItemFactory.values[2][mate.skills[i]][3];
		}

		int i = choose(names, null);
		if (i >= 0 && mate.mp < ItemFactory.values[2][mate.skills[i]][3]) {
			BattleMenu.showTextPages("精气不足", 3, 15, false);
			return false;
		}

		return i >= 0 && attack(mate, mate.skills[i]);
	}

	/**
	 * Uses an item picked from the team's on the mate (Team.useItem). False when cancelled or
	 * when there is none.
	 */
	private boolean useItem(Button mate) {
		Team team = CanvasHost.myTeam;
		if (team.itemIds.length == 0) {
			BattleMenu.showTextPages("没有物品", 3, 15, false);
			return false;
		}

		String[] names = new String[team.itemIds.length];

		for (int i = 0; i < names.length; i++) {
			names[i] = ItemFactory.names[1][team.itemIds[i]] + " x" + team.itemCounts[i];
		}

		int i = choose(names, null);
		if (i < 0) {
			return false;
		}

		short id = team.itemIds[i];
		team.useItem(id, mate);
		show(mate.name + "：" + ItemFactory.names[1][id], mate, "+" + ItemFactory.values[1][id][2]);
		return true;
	}

	/**
	 * Up and down move among options (wrapping), fire or the left soft key picks one, the right
	 * soft key returns -1. With slots (units indexes parallel to options), the unit picked is
	 * marked.
	 */
	private int choose(String[] options, int[] slots) {
		int selected = 0;
		int picked = -2;

		while (picked == -2) {
			Graphics g = CanvasHost.beginFrame();
			selected = BattleMenu.navigateIndex(selected, options.length, true);
			if (GameCanvas.isSoftKeyBOrFirePressed()) {
				picked = selected;
			} else if (GameCanvas.isSoftKeyAPressed()) {
				picked = -1;
			}

			hitUnit = slots == null ? null : units[slots[selected]];
			hitLabel = "▼";
			draw(g, options, selected);
			CanvasHost.endFrame();
		}

		hitUnit = null;
		return picked;
	}

	/**
	 * Shows text, and label with the effect over target (when not null), for ten frames.
	 */
	private void show(String text, Unit target, String label) {
		message = text;
		hitUnit = target;
		hitLabel = label;

		for (int i = 0; i < 10; i++) {
			draw(CanvasHost.beginFrame(), null, 0);
			CanvasHost.endFrame();
		}

		hitUnit = null;
	}

	/**
	 * The won battle's result screen: the lines in the options box, until a key.
	 */
	private void showLines(String[] lines) {
		message = "战斗胜利";

		do {
			draw(CanvasHost.beginFrame(), lines, -1);
			CanvasHost.endFrame();
		} while (!GameCanvas.anyKeyPressed());
	}

	/**
	 * Example on 240 x 320: the background at the top, monsters standing at x 60 (a second column
	 * at 120 from the fourth on), fighters at x 180, rows at y 70, 125 and 180 with name and hp
	 * below; the message at y 198, then the options box from y 218 showing four at a time.
	 */
	private void draw(Graphics g, String[] options, int selected) {
		int width = GameCanvas.getScreenWidth();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, GameCanvas.getScreenHeight());
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < units.length; i++) {
			int x = i < fighterCount ? 180 : 60 + (i - fighterCount) / 3 * 60;
			int y = 70 + (i < fighterCount ? i : (i - fighterCount) % 3) * 55;
			if (units[i].hp > 0 || i < fighterCount) {
				if (unitImages[i] != null) {
					g.drawImage(unitImages[i], x, y, Graphics.BOTTOM | Graphics.HCENTER);
				}

				g.setColor(0xffffff);
				GameCanvas.drawAnchoredText(units[i].name + " " + units[i].hp + "/" + units[i].maxHp, x, y, Graphics.TOP | Graphics.HCENTER);
			}

			if (units[i] == hitUnit) {
				if (options == null && effectImages[0] != null) {
					g.drawImage(effectImages[0], x, y - 24, Graphics.HCENTER | Graphics.VCENTER);
				}

				g.setColor(0xff4040);
				GameCanvas.drawAnchoredText(hitLabel, x, y - 66, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setColor(0xffffff);
		GameCanvas.drawAnchoredText(message, width >> 1, 198, Graphics.TOP | Graphics.HCENTER);
		if (options != null) {
			int first = Math.max(0, selected - 3);
			g.setColor(0x203040);
			g.fillRect(10, 218, width - 20, 74);

			for (int i = first; i < options.length && i < first + 4; i++) {
				g.setColor(i == selected ? 0xffe080 : 0xffffff);
				GameCanvas.drawAnchoredText(options[i], 20, 221 + (i - first) * 17, Graphics.TOP | Graphics.LEFT);
			}

			BattleMenu.drawSoftKeys(g, "确定", "取消");
		}
	}
}
