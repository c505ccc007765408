import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The static UI: panels, text boxes, the dialogue box and the loading bar, and the blocking
 * screens (messages, dialogs, menus, the shop), which loop a frame at a time until a key ends
 * them. 确定 is the left soft key or fire, 取消 the right soft key; up and down move a
 * selection. Boxes stand centred on the screen, 20 pixels in from its sides, with 8 pixels of
 * padding round at most 8 rows of text.
 */
public class BattleMenu {
	public static Image bgImage;

	public static Image panelImage;

	public static Image promptImage;

	private static final int TEXT = 0x5a3a1d;

	private static final int HIGHLIGHT = 0xff1f1f;

	private static final int WHITE = 0xffffff;

	private static final int BOX_X = 20;

	private static final int PAD = 8;

	private static final int ROWS = 8;

	private static final String[] TITLE_MENU = {"新游戏", "继续游戏", "退出游戏"};

	private static final String[] MAIN_MENU = {"状态", "物品", "装备", "存档", "取消"};

	private static final String[] SHOP_MENU = {"购买", "出售", "离开"};

	private static Stage markerStage;

	private static int markerFrame;

	public static void loadOverlayImages() {
		bgImage = GameUtil.loadImage("/bg.png");
		panelImage = GameUtil.loadImage("/panel.png");
		promptImage = GameUtil.loadImage("/prompt.png");
	}

	/**
	 * left at the bottom-left corner and right at the bottom-right, in the current colour with a
	 * black outline, so that they read on any background.
	 */
	public static void drawSoftKeys(Graphics g, String left, String right) {
		int color = g.getColor();
		int y = GameCanvas.getScreenHeight() - 2;
		GameUtil.drawBorderedString(g, left, 2, y, 0, color, Graphics.BOTTOM | Graphics.LEFT);
		GameUtil.drawBorderedString(g, right, GameCanvas.getScreenWidth() - 2, y, 0, color, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * In white: a bar 20 pixels in from the sides and 40 up from the bottom, filled progress
	 * percent (0 to 100), with tip centred above it.
	 */
	public static void drawLoadingBar(Graphics g, int progress, String tip) {
		int width = GameCanvas.getScreenWidth() - 40;
		int y = GameCanvas.getScreenHeight() - 40;
		g.setColor(WHITE);
		g.drawRect(20, y, width - 1, 7);
		g.fillRect(22, y + 2, (width - 4) * progress / 100, 4);
		GameCanvas.drawAnchoredText(tip, GameCanvas.getScreenWidth() >> 1, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * image tiled over the rectangle (Stage.fillColor when image is null), framed by a dark line
	 * outside a white one.
	 */
	public static void drawBorderedPanel(Graphics g, Image image, int x, int y, int width, int height) {
		if (image == null) {
			g.setColor(Stage.fillColor);
			g.fillRect(x, y, width, height);
		} else {
			tile(g, image, x, y, width, height);
		}
		g.setColor(TEXT);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(WHITE);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
	}

	private static void tile(Graphics g, Image image, int x, int y, int width, int height) {
		GameCanvas.pushClip(g, x, y, width, height);
		for (int ty = y; ty < y + height; ty += image.getHeight()) {
			for (int tx = x; tx < x + width; tx += image.getWidth()) {
				g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		GameCanvas.popClip(g);
	}

	/**
	 * A panel with text centred in it.
	 */
	public static void drawTextBox(Graphics g, String text, int x, int y, int width, int height) {
		drawBorderedPanel(g, panelImage, x, y, width, height);
		g.setColor(TEXT);
		GameCanvas.drawTextCentered(text, x, y, width, height);
	}

	/**
	 * bgImage tiled over the whole screen (Stage.showOverlay).
	 */
	public static void drawOverlay(Graphics g) {
		tile(g, bgImage, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	/**
	 * The box of Stage.showDialogue: the full width, 57 pixels high at the bottom, filled with
	 * Stage.fillColor, the colour its text fades in from. Three rows 14 pixels in from the sides:
	 * the speaker in the highlight colour, at the left, or at the right when flipped (the portrait
	 * stands at the other side); then the two lines in color.
	 */
	public static void drawDialogue(Graphics g, String speaker, String[] lines, int color, boolean flipped) {
		int width = GameCanvas.getScreenWidth();
		int y = GameCanvas.getScreenHeight() - 57;
		drawBorderedPanel(g, null, 0, y, width, 57);
		g.setColor(HIGHLIGHT);
		GameCanvas.drawAnchoredText(speaker, flipped ? width - 14 : 14, y + 3, flipped ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			GameCanvas.drawAnchoredText(lines[i], 14, y + 20 + i * GameCanvas.getLineHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * image stretched to width x height at (x, y), nearest neighbour, keeping its alpha. Example:
	 * a 30 x 40 image at 240 x 320 draws each pixel as an 8 x 8 block.
	 */
	public static void drawScaledImage(Graphics g, Image image, int x, int y, int width, int height) {
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		int[] source = new int[sourceWidth * sourceHeight];
		image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			int from = row * sourceHeight / height * sourceWidth;
			for (int col = 0; col < width; col++) {
				pixels[row * width + col] = source[from + col * sourceWidth / width];
			}
		}
		// Drawn as an image: MicroEmulator's drawRGB paints transparent pixels black.
		g.drawImage(GameUtil.createImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Ties the marker of drawMarker to stage's view and starts its blinking afresh. mode: the
	 * callers pass 1, the one mode there is.
	 */
	public static void bindStage(Stage stage, int mode) {
		markerStage = stage;
		markerFrame = 0;
	}

	/**
	 * Draws marker on the buffer at the bottom-right corner of the bound stage's view on four
	 * frames out of eight, so it blinks. mode as bindStage.
	 */
	public static void drawMarker(int mode, Image marker) {
		if ((markerFrame++ & 4) == 0) {
			GameCanvas.getBufferGraphics().drawImage(marker, markerStage.viewWidth - 4, markerStage.viewHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Up (mask 1) goes to index - 1 and down (16) to index + 1; past an end it wraps round when
	 * wrap, else it stays at 0 or count - 1. Example: index 0 of 3 with up gives 2 with wrap, 0
	 * without.
	 */
	public static int navigateIndex(int index, int count, boolean wrap) {
		if (GameCanvas.isKeyPressed(1)) {
			index--;
		} else if (GameCanvas.isKeyPressed(16)) {
			index++;
		}
		return wrap ? (index + count) % count : GameUtil.clamp(index, 0, count - 1);
	}

	/**
	 * text over what the buffer holds, until 确定 (true) or 取消 (false).
	 */
	public static boolean confirmDialog(String text) {
		return choose(text, new String[0], null, true) == 0;
	}

	/**
	 * Text split at '|' and wrapped, in a box over what the buffer holds, a page of at most 8
	 * lines at a time; each page's text fades in from Stage.fillColor over delay frames. A page
	 * ends after frames frames, or, with wait or with frames -1, on a 确定 once frames frames
	 * have passed; the prompt image shows when a 确定 is awaited. The last page ends the call.
	 * Examples from the callers: ("记录保存完成", 3, 30, false) shows for 30 frames; (text, 3, 15,
	 * true) takes a 确定 from the 15th frame on; (text, 3, -1, false) waits for a 确定.
	 */
	public static void showTextPages(String text, int delay, int frames, boolean wait) {
		showPrompt(text, delay, frames, wait, null);
	}

	/**
	 * showTextPages over stage, rendered afresh each frame (null: over what the buffer holds).
	 */
	public static void showPrompt(String text, int delay, int frames, boolean wait, Stage stage) {
		int width = GameCanvas.getScreenWidth() - 2 * BOX_X;
		String[] lines = GameUtil.splitText(text, '|', width - 2 * PAD);
		int height = Math.min(lines.length, ROWS) * GameCanvas.getLineHeight() + 2 * PAD;
		showPages(stage, lines, delay, frames, wait, BOX_X, GameCanvas.getScreenHeight() - height >> 1, width, height, PAD);
	}

	/**
	 * text (split at '|' and wrapped to width - 2 * marginX) in a panel at x, y over stage, rows
	 * from marginY down, paged as showTextPages without wait: frames frames a page, or until 确定
	 * when frames is -1. g is the buffer's graphics, on which every frame draws. alpha is the
	 * panel's opacity in percent; the one caller passes 100, and the panel is drawn opaque.
	 */
	public static void showPanel(Stage stage, Graphics g, String text, int alpha, int frames, int x, int y, int width, int height, int marginX, int marginY) {
		showPages(stage, GameUtil.splitText(text, '|', width - 2 * marginX), 3, frames, false, x, y, width, height, marginY);
	}

	// The page loop of showPrompt and showPanel: lines in the panel at x, y, a page of as many
	// rows as fit inside margin.
	private static void showPages(Stage stage, String[] lines, int delay, int frames, boolean wait, int x, int y, int width, int height, int margin) {
		int rows = (height - 2 * margin) / GameCanvas.getLineHeight();
		int[] fades = GameUtil.colorGradient(delay, Stage.fillColor, TEXT);
		boolean key = wait || frames < 0;
		for (int top = 0; top < lines.length; top += rows) {
			for (int frame = 0; ; frame++) {
				Graphics g = CanvasHost.beginFrame();
				boolean ready = frame >= frames;
				if (ready && (!key || GameCanvas.isSoftKeyBOrFirePressed())) {
					break;
				}
				if (stage != null) {
					stage.render(g);
				}
				drawLines(g, lines, top, -1, fades[Math.min(frame, delay - 1)], x, y, width, height, margin);
				if (ready) {
					g.drawImage(promptImage, x + width - 4, y + height - 4, Graphics.BOTTOM | Graphics.RIGHT);
				}
				CanvasHost.endFrame();
			}
		}
		if (key) {
			// The closing key is spent here, as in choose.
			GameCanvas.resetKeyState();
		}
	}

	// A panel with lines from index from, one a row from margin down, as many as fit,
	// centred; line mark (-1 none) in the highlight colour, the others in color.
	private static void drawLines(Graphics g, String[] lines, int from, int mark, int color, int x, int y, int width, int height, int margin) {
		drawBorderedPanel(g, panelImage, x, y, width, height);
		int lineHeight = GameCanvas.getLineHeight();
		int end = Math.min(lines.length, from + (height - 2 * margin) / lineHeight);
		for (int i = from; i < end; i++) {
			g.setColor(i == mark ? HIGHLIGHT : color);
			GameCanvas.drawAnchoredText(lines[i], x + (width >> 1), y + margin + (i - from) * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * A full-screen caption such as a chapter title: text split at '|' and wrapped, centred in
	 * white with a black outline on the colour of Stage.colorForIndex(mode) (0 white, 1 red,
	 * others black), for frames frames.
	 */
	public static void showCaption(String text, int mode, int frames) {
		int width = GameCanvas.getScreenWidth();
		int height = GameCanvas.getScreenHeight();
		int lineHeight = GameCanvas.getLineHeight();
		String[] lines = GameUtil.splitText(text, '|', width - 2 * BOX_X);
		for (int frame = 0; frame < frames; frame++) {
			Graphics g = CanvasHost.beginFrame();
			g.setColor(CanvasHost.currentScene.colorForIndex(mode));
			g.fillRect(0, 0, width, height);
			for (int i = 0; i < lines.length; i++) {
				GameUtil.drawBorderedString(g, lines[i], width >> 1, (height - lines.length * lineHeight >> 1) + i * lineHeight, 0, WHITE, Graphics.TOP | Graphics.HCENTER);
			}
			CanvasHost.endFrame();
		}
	}

	/**
	 * A tip under the heading 提示, as showTextPages: mode 0 shows it for 30 frames, any other
	 * mode waits for a 确定.
	 */
	public static void showNotice(int mode, String text) {
		showTextPages("提示|" + text, 3, mode == 0 ? 30 : 0, mode != 0);
	}

	/**
	 * question over the options, drawn over what the buffer holds, until 确定 picks the selected
	 * option: its index.
	 */
	public static int showChoice(String question, String[] options) {
		return choose(question, options, null, false);
	}

	// The list loop behind the dialogs and menus: title (split at '|' and wrapped) over the
	// options, the selected one in the highlight colour; up and down move it round, and a list
	// longer than the box scrolls. 确定 returns the selected index (0 with no options), 取消 -1
	// when cancel. Each frame renders stage first; with stage null it draws over the buffer.
	private static int choose(String title, String[] options, Stage stage, boolean cancel) {
		int width = GameCanvas.getScreenWidth() - 2 * BOX_X;
		String[] head = GameUtil.splitText(title, '|', width - 2 * PAD);
		int rows = Math.min(options.length, ROWS - head.length);
		String[] shown = new String[head.length + rows];
		System.arraycopy(head, 0, shown, 0, head.length);
		int height = shown.length * GameCanvas.getLineHeight() + 2 * PAD;
		int selected = 0;
		while (true) {
			Graphics g = CanvasHost.beginFrame();
			if (options.length > 0) {
				selected = navigateIndex(selected, options.length, true);
			}
			if (GameCanvas.isSoftKeyBOrFirePressed() || cancel && GameCanvas.isSoftKeyAPressed()) {
				// The key is spent here, so the scene under the box does not take it as well.
				int chosen = GameCanvas.isSoftKeyBOrFirePressed() ? selected : -1;
				GameCanvas.resetKeyState();
				return chosen;
			}
			int top = Math.max(0, Math.min(selected - rows + 1, options.length - rows));
			System.arraycopy(options, top, shown, head.length, rows);
			if (stage != null) {
				stage.render(g);
			}
			drawLines(g, shown, 0, head.length + selected - top, TEXT, BOX_X, GameCanvas.getScreenHeight() - height >> 1, width, height, PAD);
			g.setColor(WHITE);
			drawSoftKeys(g, "确定", cancel ? "取消" : "");
			CanvasHost.endFrame();
		}
	}

	/**
	 * The cover's menu over "/fengmian1.png": 新游戏 resets the game (loadRecord(0)) and
	 * starts it, 0; 继续游戏 opens the slots (loadRecord(1)) and starts the loaded game, 1, or
	 * comes back here when they are left with 取消; 退出游戏 stops the game, 2.
	 */
	public static int runTitleMenu() {
		Image cover = GameUtil.loadImage("/fengmian1.png");
		while (true) {
			GameCanvas.getBufferGraphics().drawImage(cover, 0, 0, Graphics.TOP | Graphics.LEFT);
			int choice = choose("", TITLE_MENU, null, false);
			if (choice == 0) {
				CanvasHost.loadRecord(0);
				CanvasHost.restartGame();
				return 0;
			} else if (choice == 2) {
				CanvasHost.stopGame();
				return 2;
			} else if (CanvasHost.loadRecord(1)) {
				CanvasHost.restartGame();
				return 1;
			}
		}
	}

	/**
	 * The map menu (left soft key) over stage, until 取消. 状态: a page for each member, name and
	 * level, then the seven stats (生命 and 精气 as now/most). 物品: an item held, then a member,
	 * who uses it (Team.useItem). 装备: an arm held, then a member, who puts it on; the arm
	 * taken off goes back to the equipment. 存档: openSaveMenu.
	 */
	public static void openMainMenu(Stage stage) {
		Team team = CanvasHost.myTeam;
		while (true) {
			int choice = choose("", MAIN_MENU, stage, true);
			if (choice == 0) {
				showPrompt(status(team), 3, 0, true, stage);
			} else if (choice == 1 || choice == 2) {
				// Type 1 is the items, type 0 the arms.
				int type = 2 - choice;
				short[] ids = type == 1 ? team.itemIds : team.equipmentIds;
				int k = pickHeld(MAIN_MENU[choice], type, ids, type == 1 ? team.itemCounts : team.equipmentCounts, stage);
				Button mate = k < 0 ? null : pickMember(team, stage);
				if (mate != null && type == 1) {
					team.useItem(ids[k], mate);
				} else if (mate != null) {
					team.removeEquipment(ids[k], 1);
					if (mate.armId != -1) {
						team.addEquipment(mate.armId, 1);
					}
					mate.equip(ids[k]);
				}
			} else if (choice == 3) {
				openSaveMenu();
			} else {
				return;
			}
		}
	}

	// Eight lines a member, one page each: "name 等级n", then "statName value" in statNames order.
	private static String status(Team team) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < team.memberCount; i++) {
			Button mate = (Button)team.members[i];
			int[] values = {mate.minAttack, mate.maxAttack, mate.hp, mate.mp, mate.critical, mate.dodge, mate.defense};
			text.append(mate.name).append(" 等级").append(mate.level);
			for (int k = 0; k < values.length; k++) {
				text.append('|').append(Stage.statNames[k]).append(' ').append(values[k]);
				if (k == 2 || k == 3) {
					text.append('/').append(k == 2 ? mate.maxHp : mate.maxMp);
				}
			}
			text.append('|');
		}
		return text.toString();
	}

	// One of the goods held (ItemFactory type, ids and counts of the team), or -1; none held
	// shows a message.
	private static int pickHeld(String title, int type, short[] ids, short[] counts, Stage stage) {
		if (ids.length == 0) {
			showPrompt("没有" + title, 3, 0, true, stage);
			return -1;
		}
		String[] labels = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			labels[i] = label(type, ids[i], counts[i], 0);
		}
		return choose(title, labels, stage, true);
	}

	private static Button pickMember(Team team, Stage stage) {
		Unit[] members = team.members;
		String[] names = new String[team.memberCount];
		for (int i = 0; i < names.length; i++) {
			names[i] = members[i].name;
		}
		int k = choose("选择队员", names, stage, true);
		return k < 0 ? null : (Button)members[k];
	}

	// Example: label(1, 0, 2, 15) gives "金创药 x2 15银"; a count or price of 0 is left out.
	private static String label(int type, int id, int count, int price) {
		StringBuffer text = new StringBuffer(ItemFactory.names[type][id]);
		if (count > 0) {
			text.append(" x").append(count);
		}
		if (price > 0) {
			text.append(' ').append(price).append('银');
		}
		return text.toString();
	}

	/**
	 * The system menu (right soft key) over stage: music on or off (CanvasHost.toggleSound, then
	 * the tune plays or stops), 退出游戏 stops the game, 返回 or 取消 leaves.
	 */
	public static void openSystemMenu(Stage stage) {
		int choice = choose("", new String[] {GameUtil.musicEnabled ? "关闭音乐" : "开启音乐", "退出游戏", "返回"}, stage, true);
		if (choice == 0) {
			CanvasHost.toggleSound();
			if (GameUtil.musicEnabled) {
				GameUtil.playMusic(GameUtil.currentMusic, GameUtil.currentMusicLoop);
			} else {
				GameUtil.stopMusic();
			}
		} else if (choice == 1) {
			CanvasHost.stopGame();
		}
	}

	/**
	 * CanvasHost.selectSlot in save mode on the record store "p36_record".
	 */
	public static void openSaveMenu() {
		try {
			RecordStore rs = RecordStore.openRecordStore("p36_record", true);
			CanvasHost.selectSlot(rs, true);
			rs.closeRecordStore();
		} catch (Exception e) {
			GameUtil.logError("openSaveMenu() error.", e);
		}
	}

	/**
	 * Shop id over the current scene, until 离开 or 取消. Its goods: first the arms of
	 * shopTable[id], rows {arm id, priceTable index}, at priceTable[index]; then the items of
	 * every shopStock row {shop id, price, item id} whose shop id is id. Goods that ItemFactory
	 * does not hold are left out. Examples: shopTable[3] row {2, 22} sells arm 2 at priceTable[22]
	 * = 300; shopStock row {1, 30, 3} sells item 3 in shop 1 at 30. 购买 buys one good a 确定
	 * with myTeam.spendMoney (refused with a message when the money is short): an arm goes to the
	 * equipment, an item to the items. 出售 lists the goods of this shop that the team holds and
	 * takes one back for half its price.
	 */
	public static void openShop(int id) {
		Stage stage = CanvasHost.currentScene;
		Team team = CanvasHost.myTeam;
		short[][] arms = id < CanvasHost.shopTable.length ? CanvasHost.shopTable[id] : new short[0][];
		int[] types = new int[arms.length + CanvasHost.shopStock.length];
		int[] ids = new int[types.length];
		int[] prices = new int[types.length];
		int n = 0;
		for (int i = 0; i < arms.length; i++) {
			if (arms[i][0] < ItemFactory.names[0].length) {
				ids[n] = arms[i][0];
				prices[n++] = CanvasHost.priceTable[arms[i][1]];
			}
		}
		for (int i = 0; i < CanvasHost.shopStock.length; i++) {
			int[] row = CanvasHost.shopStock[i];
			if (row[0] == id && row[2] < ItemFactory.names[1].length) {
				types[n] = 1;
				ids[n] = row[2];
				prices[n++] = row[1];
			}
		}
		String[] labels = new String[n];
		for (int k = 0; k < n; k++) {
			labels[k] = label(types[k], ids[k], 0, prices[k]);
		}
		while (true) {
			int choice = choose("", SHOP_MENU, stage, true);
			int k;
			if (choice == 0) {
				while (n > 0 && (k = choose("银两 " + team.money, labels, stage, true)) >= 0) {
					if (!team.spendMoney(prices[k])) {
						showPrompt("银两不足", 3, 0, true, stage);
					} else if (types[k] == 0) {
						team.addEquipment(ids[k], 1);
					} else {
						team.addItem((short)ids[k], (short)0, 1);
					}
				}
			} else if (choice == 1) {
				while ((k = pickSale(team, types, ids, prices, n, stage)) >= 0) {
					team.money += prices[k] / 2;
					if (types[k] == 0) {
						team.removeEquipment(ids[k], 1);
					} else {
						team.removeItem((short)ids[k]);
					}
				}
			} else {
				return;
			}
		}
	}

	// 出售: the shop's goods that the team holds, at half price; the chosen good, or -1. None held
	// shows a message.
	private static int pickSale(Team team, int[] types, int[] ids, int[] prices, int n, Stage stage) {
		Vector labels = new Vector();
		int[] goods = new int[n];
		for (int k = 0; k < n; k++) {
			short[] heldIds = types[k] == 0 ? team.equipmentIds : team.itemIds;
			for (int i = 0; i < heldIds.length; i++) {
				if (heldIds[i] == ids[k]) {
					goods[labels.size()] = k;
					labels.addElement(label(types[k], ids[k], (types[k] == 0 ? team.equipmentCounts : team.itemCounts)[i], prices[k] / 2));
				}
			}
		}
		if (labels.size() == 0) {
			showPrompt("没有可出售的物品", 3, 0, true, stage);
			return -1;
		}
		String[] options = new String[labels.size()];
		labels.copyInto(options);
		int k = choose("银两 " + team.money, options, stage, true);
		return k < 0 ? -1 : goods[k];
	}

	/**
	 * A paid feature id (a CanvasHost.useItem case): asks the player, then the operator's billing
	 * (Billing, a stand-in that answers unpaid). Paid: useItem(id) grants it, true. Declined:
	 * false. Not paid: a message, false.
	 */
	public static boolean purchase(int id) {
		if (!confirmDialog("此功能需付费开通|是否购买？")) {
			return false;
		}
		if (Billing.pay(id)) {
			CanvasHost.useItem(id);
			return true;
		}
		showTextPages("购买未成功", 3, 0, true);
		return false;
	}

	/**
	 * The members of myTeam set to fight (inBattle).
	 */
	public static int countFighters() {
		int count = 0;
		for (int i = 0; i < CanvasHost.myTeam.memberCount; i++) {
			if (((Button)CanvasHost.myTeam.members[i]).inBattle) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Before a battle (the battle tune already plays): a key held on the map must not act in it.
	 */
	public static void prepareBattle() {
		GameCanvas.resetKeyState();
	}

	/**
	 * After a battle: a key held at its end must not act on the map.
	 */
	public static void finishBattle() {
		GameCanvas.resetKeyState();
	}
}
