/*
 * Acts as the central static host of the game: it boots the program, loads data resources, runs
 * one scene after another, paces frames, caches images, and saves and loads progress through a
 * record store. The thread body is run. It shows the logo, loads item, monster, mate and team
 * data, and asks about music. It then calls updateGame in a loop, building a Stage for
 * locationIndex and blocking in its runLoop until a scene change or stopGame. Almost all state is
 * in static fields shared by every method. The record store "p36_record" holds slot records 1 to 3
 * and a progress record 4, written and read field by field in matching order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Has no instance fields; run and loadGameData are its only instance methods, so the single
 * instance from getInstance serves mainly as the Runnable handed to a thread.
 */
public class CanvasHost implements Runnable {
    private static CanvasHost instance;
    /**
     * Filled by loadFlags, one short per entry widened to int. Written as ints into every slot
     * record and restored from it, and reloaded from the resource by resetGame.
     */
    public static int[] stateFlags;
    private static int mapId = 0;
    private static boolean running = true;
    private static int frameCount;
    private static long frameStartTime = 0L;
    private static int tipIndex = 0;
    public static int locationIndex = 0;
    /**
     * These three hold -1 when there is nothing to apply. startGame or readGameState set them, and
     * updateGame copies each to the lead actor once and then clears it back to -1.
     */
    private static int pendingTileX = -1;
    private static int pendingTileY = -1;
    private static int pendingDirection = -1;
    /**
     * Replaced on every updateGame. stopGame, startGame and writeGameState dereference it, so they
     * need at least one scene to have been loaded.
     */
    public static Stage currentScene;
    /**
     * Keys are the resource path for getImage, path plus index for getNumberedImage, and path plus
     * the header's tail value for getChecksumImage. Entries stay until a release call removes
     * them.
     */
    public static Hashtable imageCache = new Hashtable();
    public static Button[] mates;
    public static Team myTeam;
    public static int[] itemIndexes = null;
    public static int[] mapIndexes = null;
    public static int[] tileIndexes = null;
    public static int[] monsterOffsets = null;
    /**
     * Rebuilt on each selectSlot call; a null entry marks an empty slot, and drawSlotMenu then
     * shows the label from slotLabels instead.
     */
    private static String[] slotTimes;
    /**
     * Rebuilt by refreshSlots from the member ids of each of the three slots.
     */
    public static String[][] slotNames = new String[3][];
    public static final String[] slotLabels = new String[]{"第一存档", "第二存档", "第三存档", "**存档"};
    public static boolean unlockFlagA = false;
    public static boolean unlockFlagB = false;
    public static boolean unlockFlagC = false;
    public static boolean unlockFlagD = false;
    public static boolean unlockFlagE = false;
    public static boolean unlockFlagF = false;
    public static boolean unlockFlagG = false;
    public static boolean unlockFlagH = false;
    public static boolean soundEnabled = false;
    public static int sessionCount = 0;
    public static byte difficulty = 0;
    public static int chapter = 0;
    public static String currentTask = "当前没有任务";
    /**
     * Cleared by resetGame, and saved and restored byte for byte as the last part of each slot's
     * game state.
     */
    public static byte[] questFlags = new byte[47];
    public static boolean unlockFlagJ = false;
    public static int grade = 1;
    public static int rank = 1;
    public static final short[] sidePanelSize = new short[]{48, 18};
    public static final short[] sidePanelOffset = new short[]{2, 1};
    public static final short[] initialStatus = new short[]{0, 0};
    public static final short[] menuIds = new short[]{0, 2, 7, 8};
    public static final short[] menuCounts = new short[]{10, 10, 5, 5};
    public static final short[] levelThresholds = new short[]{(short)50, (short)110, (short)120};
    /**
     * Starts at the first threshold, 50. useItem case 2 moves it to the next higher entry of
     * levelThresholds, and the progress record stores it as a short.
     */
    public static short attackLevel = levelThresholds[0];
    /**
     * showTip picks one of these eight at random when a load starts.
     */
    public static final String[] tips = new String[]{"通过炼化提升武器", "特级药品不耗出手", "解缚牌从战斗逃脱", "左键菜单即时存档", "八方破能瞬间杀敌", "战斗中可购买药品", "关闭音乐提高效率", "御剑飞行不会遇敌"};
    public static final int[] specialIds = new int[]{63, 68, 70};
    public static final int[] skillIds = new int[]{49, 50, 51, 52, 53, 57, 58, 59, 60, 64, 65, 69};
    public static final short[][] skillGroups = new short[][]{new short[]{0, 0, 0}, new short[]{0, 1, 2, 3, 4, 5, 6, 14, 15, 16}, new short[]{18, 19, 20, 21, 22, 23, 24, 25}, new short[]{17, 18, 19, 20, 21, 22, 23, 25, 27, 28, 29, 31, 32, 33}, new short[]{30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43}, new short[]{48, 49, 50, 51, 52, 53, 54, 55}, new short[]{0, 1, 2, 3, 4, 5, 6, 14, 15, 16}, new short[]{23, 24, 25, 26, 27, 28, 29}, new short[]{35, 38, 39, 40, 55, 41, 42, 44, 46, 47, 48, 50, 51, 52}, new short[]{34, 35, 36, 41, 42, 43, 46, 47}, new short[]{11, 12, 13, 38, 39, 40}, new short[]{56, 57, 58, 59, 60, 61, 62}, new short[]{17, 18, 19, 20, 21, 22, 23, 25, 27, 28, 29, 31, 32, 33}, new short[]{35, 38, 39, 40, 55, 41, 42, 44, 46, 47, 48, 50, 51, 52}, new short[]{59, 60, 61, 62}, new short[]{64, 67, 68, 69, 70}, new short[]{19, 20, 45, 46}, new short[]{139, 140, 141}, new short[]{70, 71}, new short[]{21, 47}, new short[]{144, 145, 146}, new short[]{72}, new short[]{23, 49}, new short[]{149, 150, 151}, new short[]{7, 8, 9, 10, 11, 12, 13, 14}};
    public static short[] lootIds = new short[]{7, 8, 9, 10, 11, 12};
    /**
     * comboTable, animFrames and armorNames each have 40 entries in four groups of ten. Within
     * each group, comboTable has one four-id row, three three-id rows and six two-id rows. The
     * labels in armorNames follow the same one, three, six pattern.
     */
    public static final int[][] comboTable = new int[][]{{59, 63, 64, 65}, {59, 63, 64}, {59, 64, 65}, {63, 64, 65}, {59, 63}, {59, 64}, {59, 65}, {63, 64}, {63, 65}, {64, 65}, {60, 66, 67, 68}, {60, 66, 67}, {60, 67, 68}, {66, 67, 68}, {60, 66}, {60, 67}, {60, 68}, {66, 67}, {66, 68}, {67, 68}, {61, 69, 70, 71}, {61, 69, 70}, {61, 70, 71}, {69, 70, 71}, {61, 69}, {61, 70}, {61, 71}, {69, 70}, {69, 71}, {70, 71}, {62, 72, 73, 74}, {62, 72, 73}, {62, 73, 74}, {72, 73, 74}, {62, 72}, {62, 73}, {62, 74}, {72, 73}, {72, 74}, {73, 74}};
    public static final int[] animFrames = new int[]{77, 76, 76, 76, 75, 75, 75, 75, 75, 75, 80, 79, 79, 79, 78, 78, 78, 78, 78, 78, 83, 82, 82, 82, 81, 81, 81, 81, 81, 81, 86, 85, 85, 85, 84, 84, 84, 84, 84, 84};
    public static final String[] armorNames = new String[]{"全部凌天套装", "凌天套装3/4", "凌天套装3/4", "凌天套装3/4", "凌天套装2/4", "凌天套装2/4", "凌天套装2/4", "凌天套装2/4", "凌天套装2/4", "凌天套装2/4", "全部赤雪套装", "赤雪套装3/4", "赤雪套装3/4", "赤雪套装3/4", "赤雪套装2/4", "赤雪套装2/4", "赤雪套装2/4", "赤雪套装2/4", "赤雪套装2/4", "赤雪套装2/4", "全部凝露套装", "凝露套装3/4", "凝露套装3/4", "凝露套装3/4", "凝露套装2/4", "凝露套装2/4", "凝露套装2/4", "凝露套装2/4", "凝露套装2/4", "凝露套装2/4", "全部弑魔套装", "弑魔套装3/4", "弑魔套装3/4", "弑魔套装3/4", "弑魔套装2/4", "弑魔套装2/4", "弑魔套装2/4", "弑魔套装2/4", "弑魔套装2/4", "弑魔套装2/4"};
    /**
     * 100 non-decreasing values in ten runs of ten, ending at 999999.
     */
    public static final int[] priceTable = new int[]{4, 6, 8, 10, 14, 18, 24, 30, 35, 40, 60, 70, 80, 90, 95, 105, 110, 115, 120, 125, 250, 275, 300, 325, 350, 400, 450, 500, 550, 600, 1200, 1400, 1600, 1800, 2000, 2200, 2400, 2600, 2800, 3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100, 5400, 5700, 6000, 10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000, 38000, 40000, 42000, 44000, 46000, 48000, 50000, 52000, 54000, 56000, 100000, 102000, 104000, 106000, 108000, 110000, 112000, 114000, 116000, 118000, 210000, 220000, 230000, 240000, 250000, 260000, 270000, 280000, 290000, 300000, 640000, 680000, 720000, 760000, 800000, 840000, 880000, 920000, 980000, 999999};
    public static final short[][][] shopTable = new short[][][]{new short[][]{new short[]{0, 0}, new short[]{3, 3}, new short[]{8, 4}, new short[]{11, 5}, new short[]{15, 6}}, new short[][]{new short[]{0, 15}, new short[]{3, 13}, new short[]{6, 16}, new short[]{9, 17}, new short[]{15, 19}, new short[]{21, 14}}, new short[][]{new short[]{0, 7}, new short[]{3, 11}, new short[]{6, 9}, new short[]{9, 12}, new short[]{20, 10}}, new short[][]{new short[]{0, 20}, new short[]{1, 21}, new short[]{2, 22}, new short[]{3, 23}, new short[]{4, 24}}};
    public static final short[] itemIdsA = new short[]{56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 80, 81, 82};
    public static final short[] itemIdsB = new short[]{84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 105, 106, 107, 108};
    public static final short[] itemIdsC = new short[]{109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125};
    public static final short[] itemIdsD = new short[]{126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165};
    public static final short[][] skillTable = new short[][]{new short[]{0, 63, 56, 1}, new short[]{1, 63, 57, 2}, new short[]{2, 63, 58, 3}, new short[]{3, 63, 59, 4}, new short[]{4, 63, 60, 5}, new short[]{6, 63, 58, 7}, new short[]{7, 63, 59, 8}, new short[]{8, 63, 60, 9}, new short[]{12, 63, 56, 13}, new short[]{13, 63, 57, 14}, new short[]{14, 63, 58, 15}, new short[]{15, 63, 59, 16}, new short[]{16, 63, 60, 17}, new short[]{17, 63, 61, 56}, new short[]{56, 63, 62, 57}, new short[]{18, 63, 29, 19}};
    public static final byte[] skillTypes = new byte[]{0, 0, 2, 2, 2, 0, 0, 0, 1, 0, 0, 0, 2, 2, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2, 1, 1, 1, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 0, 0, 2, 2, 2, 2, 0};
    public static final String[] mapImagePaths = new String[]{"/b_map07.png", "/b_map08.png", "/b_map09.png"};
    public static final int[] mapColors = new int[]{8948030, 11975831, 10661823};
    public static final int[] mapOffsets = new int[]{2, 10, 18, 28, 36, 46, 54, 62, 70, 78, 86, 94, 102, 110, 118, 128, 142, 156, 170, 184, 198, 212, 222, 236, 246, 260, 270, 284, 294, 308, 318, 332, 342, 356, 366, 380, 390, 404, 414, 428, 438, 452, 462, 476, 490, 504, 518, 528, 542, 556, 570, 576, 582, 596, 602, 616, 630, 644, 650, 656, 662, 676, 690, 704, 710, 716, 722, 736, 744, 754, 768, 782};
    /**
     * 46 names indexed by locationIndex. saveRecord stores the current one as the slot's place
     * text, and locationIndex itself is saved as a single byte.
     */
    public static final String[] locationNames = new String[]{"封面", "阴魂林壹", "易园陆云住处", "紫阳真人住处", "易天阁", "绝阴谷叁", "绝阴谷贰", "绝阴谷入口", "神州浩土", "红叶岭壹", "红叶岭贰", "红叶岭叁", "黑域秘境壹", "黑域秘境贰", "阴魂林叁", "绝阴谷壹", "易园前", "易园后", "黑域秘境叁", "妖月洞天壹", "妖月洞天叁", "天剑院前", "终极擂台", "天剑院后", "初赛擂台", "绝阴谷外", "古井下", "黄河水畔叁", "黄河水畔贰", "黄河水畔壹", "天剑院大厅", "天火阁", "天剑客房", "太玄山后山壹", "太玄山后山贰", "太玄山后山叁", "太玄山洞壹", "太玄山洞贰", "太玄山洞叁", "商店", "民居", "阴魂林贰", "神秘洞穴壹", "神秘洞穴贰", "神秘洞穴叁", "妖月洞天贰"};
    public static final int[][] shopStock = new int[][]{new int[]{2, 20, 21}, new int[]{1, 30, 13}, new int[]{0, 30, 17}, new int[]{4, 30, 16}, new int[]{0, 30, 0}, new int[]{1, 30, 3}};
    public static final int[] startMapIds = new int[]{76};
    public static int encounterRate;
    /**
     * The title backdrop that playCredits paints, set by setBackdropImage.
     */
    public static Sprite backdrop;

    /**
     * The first call builds the instance, which runs the constructor's setup once. Later calls
     * return the same object.
     */
    public static CanvasHost getInstance() {
        if (instance == null) {
            instance = new CanvasHost();
        }

        return instance;
    }

    /**
     * The canvas and utilities are set up first, then loadFlags fills stateFlags from its resource
     * before anything can read it.
     */
    private CanvasHost() {
        GameCanvas.getOrCreateInstance();
        GameUtil.init();
        loadFlags();
    }

    private static void loadFlags() {
        // The stream starts with a short count, followed by that many shorts. On an IOException
        // the trace is printed and stateFlags keeps whatever was read so far.
        DataInputStream in = new DataInputStream("/e".getClass().getResourceAsStream("/e"));

        try {
            short count = in.readShort();
            stateFlags = new int[count];

            for(int i = 0; i < count; ++i) {
                stateFlags[i] = in.readShort();
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets frameCount, so getFrameCount counts from zero again after each scene change made
     * through startGame.
     */
    public static void setMapId(int id) {
        frameCount = 0;
        mapId = id;
    }

    public static void initScreen() {
        GameCanvas.resetLineMetrics();
    }

    /**
     * The order matters: loadGameData must finish before the first scene, because loadEnemies
     * needs monsterOffsets and the save code needs myTeam. The loop only ends after stopGame
     * clears running and the scene in progress returns from runLoop.
     */
    public void run() {
        initScreen();
        showLogo();
        loadGameData();
        BattleMenu.loadOverlayImages();
        askMusicOption();

        while(running) {
            updateGame();
        }

        GameMIDlet.exitApp();
    }

    /**
     * Stops the current scene and clears running, so run leaves its loop once updateGame returns,
     * then exits the application.
     */
    public static void stopGame() {
        currentScene.suspended = true;
        currentScene.running = false;
        running = false;
    }

    /**
     * Spins until the clock passes the target, yielding on each pass instead of sleeping. A zero
     * or negative wait returns at once.
     */
    public static void sleepMillis(long millis) {
        long targetTime = millis + System.currentTimeMillis();

        while(targetTime > System.currentTimeMillis()) {
            Thread.yield();
        }

    }

    /**
     * Closes any open frame and then polls input about every 80 ms. It returns on the first frame
     * in which GameCanvas reports any key pressed.
     */
    public static void waitUntilReady() {
        GameCanvas.endFrame();
        GameCanvas.startFrame();

        while(!GameCanvas.anyKeyPressed()) {
            GameCanvas.startFrame();
            Thread.yield();
            GameCanvas.endFrame();
            sleepMillis(80L);
        }

    }

    public static void markFrameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Pads the frame to the given length. For example, a frame that began 30 ms ago with millis 80
     * sleeps 50 ms more, and one already past 80 ms does not sleep at all.
     */
    public static void limitFrameRate(long millis) {
        long delta = System.currentTimeMillis() - frameStartTime;
        if (delta < millis) {
            sleepMillis(millis - delta);
        }

    }

    /**
     * Same as limitFrameRate(80L), measured from the last markFrameStart.
     */
    public static void limitFrame() {
        long delta = System.currentTimeMillis() - frameStartTime;
        if (delta < 80L) {
            sleepMillis(80L - delta);
        }

    }

    /**
     * Must be paired with endFrame. It records the start time that endFrame measures against, then
     * returns the off-screen graphics to draw on.
     */
    public static Graphics beginFrame() {
        markFrameStart();
        GameCanvas.startFrame();
        return GameCanvas.getBufferGraphics();
    }

    /**
     * Shows the buffer, then pads the frame to at least 80 ms. That caps drawing at about 12.5
     * frames a second, and each call adds one to frameCount.
     */
    public static void endFrame() {
        GameCanvas.flushBuffer();
        GameCanvas.endFrame();
        limitFrameRate(80L);
        ++frameCount;
    }

    public static int getFrameCount() {
        return frameCount;
    }

    /**
     * Draws the same screen for 20 frames, each at least 80 ms, so the logo stays up for at least
     * 1.6 seconds.
     */
    public static void showLogo() {
        String[] files = new String[]{"/x6_logo.png", "/x6_2009.png"};
        Image logo = GameUtil.loadImage(files[0]);
        Image yearImage = GameUtil.loadImage(files[1]);
        int j = 20;

        while(j-- > 0) {
            Graphics g = beginFrame();
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            GameCanvas.drawImageCentered(logo, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            // The second image is centred horizontally, with its bottom edge 5 pixels above the
            // screen's bottom.
            GameCanvas.drawAnchoredImage(yearImage, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 5, Graphics.BOTTOM | Graphics.HCENTER);
            endFrame();
        }

    }

    public static void askMusicOption() {
        // endFrame is the loop's update step, so it also runs after the frame in which a key ends
        // the question. Soft key B or fire turns music on, soft key A turns it off, and any other
        // input redraws the prompt.
        for(boolean keepAsking = true; keepAsking; endFrame()) {
            Graphics g = beginFrame();
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            g.setColor(16777215);
            GameCanvas.drawAnchoredText("是否开启音乐？", GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            BattleMenu.drawSoftKeys(g, "确定", "取消");
            if (GameCanvas.isSoftKeyBOrFirePressed()) {
                GameUtil.musicEnabled = true;
                keepAsking = false;
            } else if (GameCanvas.isSoftKeyAPressed()) {
                GameUtil.musicEnabled = false;
                keepAsking = false;
            }
        }

    }

    /**
     * Draws into the buffer without flushing; setLoadingProgress adds the flush. Nothing is drawn
     * once running is false.
     */
    public static void showTip(int progress) {
        if (!running) {
            return;
        }

        Graphics g = GameCanvas.getBufferGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        // A new tip is picked only at progress 0, so the same tip stays on screen for the whole
        // load.
        if (progress == 0) {
            tipIndex = GameUtil.randomRange(0, tips.length - 1);
        }

        BattleMenu.drawLoadingBar(g, progress, tips[tipIndex]);
    }

    /**
     * Shows the bar that showTip draws, for the loaders that only report their progress.
     */
    public static void setLoadingProgress(int progress) {
        showTip(progress);
        GameCanvas.flushBuffer();
    }

    /**
     * Turns music on or off; the caller then plays or stops it by GameUtil.musicEnabled.
     */
    public static void toggleSound() {
        GameUtil.musicEnabled = !GameUtil.musicEnabled;
    }

    /**
     * Example: setBackdropImage("/fengmian1.png", 0) puts that image at the top-left corner, in
     * frame 0.
     */
    public static void setBackdropImage(String path, int frame) {
        backdrop = new Sprite(GameUtil.loadImage(path));
        backdrop.setFrame(frame);
    }

    /**
     * The location is stored as locationIndex, not in the mapId field. tileX, tileY and direction
     * become the lead actor's when the next Stage is built, and -1 keeps the scene's own value.
     * Stopping the current scene makes runLoop return, so updateGame runs again.
     */
    public static void startGame(int location, int tileX, int tileY, int direction) {
        currentScene.suspended = true;
        currentScene.running = false;
        locationIndex = location;
        pendingTileX = tileX;
        pendingTileY = tileY;
        pendingDirection = direction;
        setMapId(0);
    }

    /**
     * Reloads the current location. Once updateGame has used the pending values they are -1, so
     * the lead actor then keeps the scene's own position and direction.
     */
    public static void restartGame() {
        startGame(locationIndex, pendingTileX, pendingTileY, pendingDirection);
    }

    /**
     * Builds the scene for locationIndex at screen size and applies any pending position. It then
     * blocks in runLoop, and run calls it again to build the next scene.
     */
    public static void updateGame() {
        currentScene = Stage.loadScene(locationIndex, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        if (currentScene.leadActor != null) {
            // Each override is applied once and reset to -1, so it affects only the first scene
            // built after it was set.
            if (pendingTileX != -1) {
                currentScene.leadActor.tileX = pendingTileX;
                pendingTileX = -1;
            }

            if (pendingTileY != -1) {
                currentScene.leadActor.tileY = pendingTileY;
                pendingTileY = -1;
            }

            if (pendingDirection != -1) {
                currentScene.leadActor.setDirection(pendingDirection, true);
                pendingDirection = -1;
            }

            // When Actor.moveMode is 2, the lead actor gets state 8 and speed 2; in any other mode
            // its state is reset.
            if (Actor.moveMode == 2) {
                currentScene.leadActor.state = 8;
                currentScene.leadActor.speed = 2;
            } else {
                currentScene.leadActor.resetState();
            }
        }

        currentScene.runLoop();
    }

    /**
     * A name without any slash is turned into a root resource path before loading, and the loaded
     * image is cached under that path.
     */
    public static Image getImage(String file) {
        if (imageCache.containsKey(file)) {
            return (Image)imageCache.get(file);
        } else {
            if (file.indexOf("/") == -1) {
                file = "/" + file;
            }

            Image img = GameUtil.loadImage(file);
            imageCache.put(file, img);
            return img;
        }
    }

    /**
     * The key joins the path and the decimal index; for example "face" with index 3 gives "face3".
     * releaseNumberedImage builds the same key.
     */
    public static Image getNumberedImage(String file, int index) {
        String key = file + index;
        if (imageCache.containsKey(key)) {
            return (Image)imageCache.get(key);
        } else {
            Image img = GameUtil.loadNumberedImage(file, index);
            imageCache.put(key, img);
            return img;
        }
    }

    /**
     * The header must hold at least four bytes. releaseChecksumImage rebuilds this key the same
     * way, so both must be given the same header to address one entry.
     */
    public static Image getChecksumImage(String file, int index, byte[] header) {
        int len = header.length;
        // The cache key uses the last four bytes of the image data.
        String key = file + GameUtil.bytesToInt(header[len - 4], header[len - 3], header[len - 2], header[len - 1]);
        if (imageCache.containsKey(key)) {
            return (Image)imageCache.get(key);
        } else {
            Image img = GameUtil.loadImageWithData(file, index, header);
            imageCache.put(key, img);
            return img;
        }
    }

    /**
     * A null key is ignored. System.gc is requested so the dropped image's memory can be
     * reclaimed.
     */
    public static void releaseImage(String key) {
        if (key != null) {
            imageCache.remove(key);
            System.gc();
        }
    }

    public static void releaseNumberedImage(String file, int index) {
        String key = file + index;
        releaseImage(key);
    }

    public static void releaseChecksumImage(String file, int index, byte[] header) {
        int len = header.length;
        String key = file + GameUtil.bytesToInt(header[len - 4], header[len - 3], header[len - 2], header[len - 1]);
        releaseImage(key);
    }

    /**
     * Steps run in order, and any Throwable is only logged, so a failing step leaves the later
     * fields, such as mates or myTeam, unset.
     */
    private void loadGameData() {
        try {
            ItemFactory.load("/ArmData.bin", 0);
            ItemFactory.load("/ItemData.bin", 1);
            ItemFactory.load("/SkillData.bin", 2);
            // loadEnemies relies on these offsets to skip unwanted records, so they must be loaded
            // first.
            monsterOffsets = readIndexFile("/MonsterData.png");
            mates = loadMates();
            myTeam = loadMyTeam();
        } catch (Throwable e) {
            GameUtil.logError("loadData() error!", e);
        }

    }

    /**
     * Reads a short count and then one record per Button. Entries whose id is below 100 are marked
     * available. The array is also stored in Button.list, and the same array is returned.
     */
    public static Button[] loadMates() {
        DataInputStream in = new DataInputStream("/MateData.bin".getClass().getResourceAsStream("/MateData.bin"));
        Button.list = null;

        try {
            Button.list = new Button[in.readShort()];
        } catch (IOException e) {
            GameUtil.logError("loadMates() error.", e);
        }

        for(int i = 0; i < Button.list.length; ++i) {
            Button.list[i] = new Button();
            Button.list[i].read(in);
            if (Button.list[i].id < 100) {
                Button.list[i].available = true;
            }
        }

        try {
            in.close();
        } catch (IOException e) {
            GameUtil.logError("loadMates() error.", e);
        }

        in = null;
        return Button.list;
    }

    /**
     * Reads an int count, then that many unsigned shorts. It returns null when the stream fails
     * before the array exists, or a partly filled array when it fails while reading.
     */
    public static int[] readIndexFile(String path) {
        int[] offsets = null;

        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            offsets = new int[in.readInt()];

            for(int i = 0; i < offsets.length; ++i) {
                offsets[i] = in.readUnsignedShort();
            }

            in.close();
            in = null;
        } catch (Exception e) {
            GameUtil.logError("readFileIndex() error. file = " + path, e);
        }

        return offsets;
    }

    /**
     * Sets myTeam as well as returning it, so callers that assign the result store the same object
     * again.
     */
    public static Team loadMyTeam() {
        DataInputStream in = new DataInputStream("/OwnTeam.bin".getClass().getResourceAsStream("/OwnTeam.bin"));
        myTeam = new Team();
        myTeam.read(in);

        try {
            in.close();
        } catch (Exception e) {
            GameUtil.logError("World.loadMyTeam() error.", e);
        }

        in = null;
        return myTeam;
    }

    /**
     * Returns an array as long as the file's record count, indexed by monster number. Only the
     * numbers in ids hold a read Monster, and all others stay null.
     */
    public static Monster[] loadEnemies(short[] ids) {
        Monster[] enemies = null;

        try {
            DataInputStream in = new DataInputStream("/MonsterData.bin".getClass().getResourceAsStream("/MonsterData.bin"));
            short len = in.readShort();
            enemies = new Monster[len];

            // Records are read in file order, so an unwanted one is skipped by the gap between its
            // offset and the next. For example, offsets 0, 40 and 95 make skipping monster 0 jump
            // 40 bytes. The last record has no next offset and is not skipped, which is fine
            // because nothing follows it.
            for(int i = 0; i < len; ++i) {
                if (GameUtil.contains((short)i, ids)) {
                    if (enemies[i] == null) {
                        enemies[i] = new Monster();
                        enemies[i].read(in);
                    }
                } else {
                    enemies[i] = null;
                    // Skip the record of a monster that is not needed.
                    if (i < monsterOffsets.length - 1) {
                        in.skip(monsterOffsets[i + 1] - monsterOffsets[i]);
                    }
                }
            }

            in.close();
            in = null;
        } catch (IOException e) {
            GameUtil.logError("readEnemyFromFile() error.", e);
        }

        return enemies;
    }

    /**
     * Returns the world to a new game: default flags, move mode 0, location 1, cleared quest
     * flags, freshly read mates and team.
     */
    public static void resetGame() {
        loadFlags();
        Actor.moveMode = 0;
        locationIndex = 1;

        int i;
        for(i = 0; i < questFlags.length; ++i) {
            questFlags[i] = 0;
        }

        Button[] buttons = loadMates();

        for(i = 0; i < buttons.length; ++i) {
            Button btn = buttons[i];
            // Heals by the missing amount; for example maxHp 120 and hp 45 gives addHp(75), which
            // brings hp to full.
            btn.addHp(btn.maxHp - btn.hp);
            btn.refreshStats();
            btn.ready = true;
        }

        myTeam = null;
        myTeam = loadMyTeam();
        myTeam.reset();
    }

    /**
     * Type 0 writes a slot record; type 1 writes the progress record. A slot record starts with
     * the member ids, location name and time, which selectSlot shows without reading further. Slot
     * -1 writes nothing; otherwise the record id is slot + 1, since record ids start at 1.
     * setRecord does not add records, so the store must already hold that id. Returns false,
     * after logging why, when the store could not be opened or written.
     */
    public static boolean saveRecord(int type, int slot) {
        RecordStore rs = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;

        try {
            rs = RecordStore.openRecordStore("p36_record", true);
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            switch(type) {
                case 0:
                    // These first fields are what selectSlot reads for its menu: member count,
                    // member ids, place name and time. readRecord skips past them before the game
                    // state.
                    out.writeByte(myTeam.memberCount);

                    for(int i = 0; i < myTeam.memberCount; ++i) {
                        out.writeByte(myTeam.memberIds[i]);
                    }

                    out.writeUTF(locationNames[locationIndex]);
                    out.writeUTF(getTimeString());
                    // readRecord reads this part back in the same order through readGameState and
                    // Team.current.readState.
                    writeGameState(out);
                    myTeam.write(out);
                    break;
                case 1:
                    // Progress data always goes to the fourth record.
                    writeProgress(out);
                    slot = 3;
            }

            out.flush();
            byte[] rec = bytes.toByteArray();
            if (slot != -1) {
                rs.setRecord(slot + 1, rec, 0, rec.length);
            }

            rs.closeRecordStore();
            rs = null;
            out.close();
            out = null;
            bytes.close();
            bytes = null;
        } catch (Exception e) {
            GameUtil.logError("saveRecord() error.", e);
            return false;
        } finally {
            // Reached with rs still set only when an exception skipped the normal close, so a
            // successful save does not close the store twice.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    /**
     * Writes the layout that readGameState reads back. When there is no lead actor, the tile and
     * direction are written as -1 each, which on load means the scene keeps its own values.
     */
    private static void writeGameState(DataOutputStream out) throws IOException {
        for(int i = 0; i < stateFlags.length; ++i) {
            out.writeInt(stateFlags[i]);
        }

        if (currentScene.leadActor != null) {
            out.writeShort(currentScene.leadActor.tileX);
            out.writeShort(currentScene.leadActor.tileY);
            out.writeShort(currentScene.leadActor.direction);
        } else {
            out.writeShort(-1);
            out.writeShort(-1);
            out.writeShort(-1);
        }

        out.writeByte(Actor.moveMode);
        out.writeByte(locationIndex);
        out.writeByte(chapter);
        out.writeUTF(currentTask);

        int i;
        // Six false values fill fixed places in the layout; readGameState reads and drops them.
        for(i = 0; i < 6; ++i) {
            out.writeBoolean(false);
        }

        for(i = 0; i < questFlags.length; ++i) {
            out.writeByte(questFlags[i]);
        }

    }

    /**
     * The order here must match readProgress field for field, because the record has no tags.
     */
    private static void writeProgress(DataOutputStream out) throws IOException {
        out.writeBoolean(unlockFlagC);
        out.writeBoolean(unlockFlagB);
        out.writeBoolean(unlockFlagD);
        out.writeBoolean(unlockFlagE);
        out.writeBoolean(unlockFlagF);
        out.writeShort(attackLevel);
        out.writeByte(grade);
        out.writeByte(rank);
        out.writeInt(myTeam.money);
        out.writeBoolean(unlockFlagJ);
        out.writeBoolean(unlockFlagG);
        out.writeBoolean(unlockFlagH);
        out.writeBoolean(soundEnabled);
        out.writeByte(difficulty);
        out.writeInt(sessionCount);
    }

    /**
     * Opens or creates the store. On first use it builds the layout: records 1 to 3 as one-byte
     * empty slots, and record 4 from the current progress values. Otherwise it loads record 4 into
     * the static fields. It returns soundEnabled, or true if anything fails.
     */
    public static boolean isSoundEnabled() {
        try {
            RecordStore rs = RecordStore.openRecordStore("p36_record", true);
            // Creating record 4 here calls writeProgress, which reads myTeam.money, so myTeam must
            // already be loaded.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(new byte[]{0}, 0, 1);
                rs.addRecord(new byte[]{0}, 0, 1);
                rs.addRecord(new byte[]{0}, 0, 1);
                byte[] rec = buildRecordBytes(2);
                rs.addRecord(rec, 0, rec.length);
                rs.closeRecordStore();
            } else {
                readRecord(4, rs);
                rs.closeRecordStore();
            }

            return soundEnabled;
        } catch (Exception e) {
            GameUtil.logError("havePlayedSound() error.", e);
            return true;
        }
    }

    /**
     * Type 0 starts a new game and applies the stored progress. Type 1 shows the slot menu in load
     * mode and returns false when the player cancels. Every other path, including a logged error,
     * returns true.
     */
    public static boolean loadRecord(int type) {
        try {
            RecordStore rs = RecordStore.openRecordStore("p36_record", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(new byte[]{0}, 0, 1);
                rs.addRecord(new byte[]{0}, 0, 1);
                rs.addRecord(new byte[]{0}, 0, 1);
                byte[] rec = buildRecordBytes(2);
                rs.addRecord(rec, 0, rec.length);
            }

            switch(type) {
                case 0:
                    // resetGame runs first, so the values read from record 4 are not overwritten
                    // by the defaults it loads.
                    resetGame();
                    readRecord(4, rs);
                    break;
                case 1:
                    int slot = selectSlot(rs, false);
                    if (slot == -1) {
                        rs.closeRecordStore();
                        return false;
                    }
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            GameUtil.logError("loadRecord() error.", e);
        }

        return true;
    }

    /**
     * In load mode it returns the chosen slot after loading it, or -1 on cancel. In save mode it
     * writes records and keeps the menu open until cancel. On an error it logs and returns the
     * slot that was highlighted.
     */
    public static int selectSlot(RecordStore rs, boolean save) {
        int selected = 0;
        int finished = 0;
        boolean[] isEmpty = new boolean[3];
        byte[][] records = new byte[3][];
        Image[][] images = new Image[3][];
        Image[] teamImages = new Image[4];
        slotTimes = new String[3];
        String[] slotPlaces = new String[3];
        byte[][] teamMembers = new byte[3][];

        try {
            // Only each record's header is parsed here, which is enough to show member names,
            // place and time.
            for(int slot = 0; slot < records.length; ++slot) {
                records[slot] = rs.getRecord(slot + 1);
                // A one-byte record marks an empty slot.
                if (records[slot].length == 1) {
                    isEmpty[slot] = true;
                    slotPlaces[slot] = "存档为空";
                    teamMembers[slot] = new byte[0];
                    slotTimes[slot] = null;
                } else {
                    ByteArrayInputStream bias = new ByteArrayInputStream(records[slot]);
                    DataInputStream dis = new DataInputStream(bias);
                    int len = dis.readByte();
                    teamMembers[slot] = new byte[len];
                    images[slot] = new Image[len];

                    for(int i = 0; i < teamMembers[slot].length; ++i) {
                        teamMembers[slot][i] = dis.readByte();
                    }

                    slotPlaces[slot] = dis.readUTF();
                    slotTimes[slot] = dis.readUTF();
                }
            }

            refreshSlots(selected, slotPlaces, teamMembers, images, teamImages);

            // finished never leaves 0 in this method, so the loop ends only through one of its
            // return statements.
            while(finished == 0) {
                beginFrame();
                if (GameCanvas.isSoftKeyBOrFirePressed()) {
                    if (save) {
                        if (!isEmpty[selected]) {
                            if (BattleMenu.confirmDialog("是否覆盖原来存档？")) {
                                // The slot record is written first. saveRecord(1, 3) then runs
                                // before the && looks at saved, so the progress record is written
                                // even if the slot write failed, and success needs both.
                                boolean saved = saveRecord(0, selected);
                                if (saveRecord(1, 3) && saved) {
                                    slotPlaces[selected] = locationNames[locationIndex];
                                    slotTimes[selected] = getTimeString();
                                    teamMembers[selected] = new byte[myTeam.memberCount];

                                    for(int i = 0; i < teamMembers[selected].length; ++i) {
                                        teamMembers[selected][i] = (byte)myTeam.memberIds[i];
                                    }

                                    refreshSlots(selected, slotPlaces, teamMembers, images, teamImages);
                                    BattleMenu.showTextPages("记录保存完成", 3, 30, false);
                                } else {
                                    BattleMenu.showTextPages("记录保存失败", 3, 30, false);
                                }
                            }
                        } else if (BattleMenu.confirmDialog("确定存在此档？")) {
                            boolean saved = saveRecord(0, selected);
                            if (saveRecord(1, 3) && saved) {
                                isEmpty[selected] = false;
                                slotPlaces[selected] = locationNames[locationIndex];
                                slotTimes[selected] = getTimeString();
                                teamMembers[selected] = new byte[myTeam.memberCount];

                                for(int i = 0; i < teamMembers[selected].length; ++i) {
                                    teamMembers[selected][i] = (byte)myTeam.memberIds[i];
                                }

                                refreshSlots(selected, slotPlaces, teamMembers, images, teamImages);
                                BattleMenu.showTextPages("记录保存完成", 3, 30, false);
                            } else {
                                BattleMenu.showTextPages("记录保存失败", 3, 30, false);
                            }
                        }
                    } else if (!isEmpty[selected]) {
                        // Progress record 4 is applied before the slot's game state. Loading does
                        // not call resetGame, so fields the slot record does not cover keep their
                        // current values.
                        readRecord(4, rs);
                        readRecord(selected + 1, rs);
                        return selected;
                    }
                } else {
                    if (GameCanvas.isSoftKeyAPressed()) {
                        return -1;
                    }

                    if (GameCanvas.isKeyPressed(17)) {
                        int oldSelected = selected;
                        selected = BattleMenu.navigateIndex(selected, 3, true);
                        if (oldSelected != selected) {
                            refreshSlots(selected, slotPlaces, teamMembers, images, teamImages);
                        }
                    }
                }

                drawSlotMenu(selected, slotPlaces, slotTimes);
                endFrame();
            }

            return selected;
        } catch (Exception e) {
            GameUtil.logError("showMultiRecord() error.", e);
            return selected;
        }
    }

    /**
     * For a 240 by 320 screen: menuWidth is 210 and menuX is (240 - 210) >> 1 = 15. The rows are
     * 35 pixels tall at y 15, 60 and 105. placeY is (180 >> 1) + 15 + 135 - 10 = 230.
     */
    public static void drawSlotMenu(int idx, String[] slotPlaces, String[] slotTimes) {
        Graphics g = GameCanvas.getBufferGraphics();
        int menuWidth = GameCanvas.getScreenWidth() - 30;
        int menuHeight = 35;
        // Subtraction binds tighter than the shift, so the free width is halved, which centres the
        // panels.
        int menuX = GameCanvas.getScreenWidth() - menuWidth >> 1;
        int menuY = 15;
        int itemGap = 45;
        int placeY = (GameCanvas.getScreenHeight() - 140 >> 1) + menuY + itemGap * 3 - 10;
        g.setColor(12433828);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        BattleMenu.drawBorderedPanel(g, BattleMenu.bgImage, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        for(int i = 0; i < slotPlaces.length; ++i) {
            String slotName;
            // A slot with a saved time shows that time; an empty slot shows its fixed label. The
            // highlighted row is drawn in a different colour.
            if (slotTimes[i] == null) {
                slotName = slotLabels[i];
            } else {
                slotName = slotTimes[i];
            }

            BattleMenu.drawBorderedPanel(g, BattleMenu.panelImage, menuX, menuY + itemGap * i, menuWidth, menuHeight);
            if (i != idx) {
                g.setColor(5913117);
                GameCanvas.drawTextCentered(slotName, menuX, menuY + itemGap * i, menuWidth, menuHeight);
            } else {
                g.setColor(16719647);
                GameCanvas.drawTextCentered(slotName, menuX, menuY + itemGap * i, menuWidth, menuHeight);
            }
        }

        g.setColor(5913117);
        GameCanvas.drawAnchoredText(slotPlaces[idx], GameCanvas.getScreenWidth() >> 1, placeY, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(5913117);
        BattleMenu.drawSoftKeys(g, "确定", "取消");
    }

    /**
     * Redraws the menu, then rebuilds slotNames: member id 0 gets the first name and every other
     * id the second.
     */
    private static void refreshSlots(int idx, String[] slotPlaces, byte[][] teamMembers, Image[][] memberImages, Image[] teamImages) {
        drawSlotMenu(idx, slotPlaces, slotTimes);

        for(int i = 0; i < teamMembers.length; ++i) {
            slotNames[i] = null;
            slotNames[i] = new String[teamMembers[i].length];

            for(int k = 0; k < teamMembers[i].length; ++k) {
                if (teamMembers[i][k] == 0) {
                    slotNames[i][k] = "江远风";
                } else {
                    slotNames[i][k] = "冷 夜";
                }
            }
        }

    }

    /**
     * The month has no padding, while the day, hour and minute are padded to two digits. For
     * example, March 5 at 9:07 gives "3/05 09:07".
     */
    public static String getTimeString() {
        Date d = new Date();
        StringBuffer sb = new StringBuffer();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        sb.append(c.get(Calendar.MONTH) + 1);
        sb.append("/");
        if (c.get(Calendar.DAY_OF_MONTH) <= 9) {
            sb.append("0");
        }

        sb.append(c.get(Calendar.DAY_OF_MONTH));
        sb.append(" ");
        if (c.get(Calendar.HOUR_OF_DAY) <= 9) {
            sb.append("0");
        }

        sb.append(c.get(Calendar.HOUR_OF_DAY));
        sb.append(":");
        if (c.get(Calendar.MINUTE) <= 9) {
            sb.append("0");
        }

        sb.append(c.get(Calendar.MINUTE));
        return sb.toString();
    }

    /**
     * Record ids 1 to 3 are slots and 4 is progress; other ids are fetched but nothing is read
     * from them. Any failure is rethrown unchanged through rethrow.
     */
    private static void readRecord(int type, RecordStore rs) {
        try {
            byte[] rec = rs.getRecord(type);
            ByteArrayInputStream bias = new ByteArrayInputStream(rec);
            DataInputStream dis = new DataInputStream(bias);
            switch(type) {
                case 1:
                case 2:
                case 3:
                    // Skips the member bytes and reads past the place and time strings, so the
                    // stream is left at the game state.
                    int len = dis.readByte();
                    dis.skip(len);
                    dis.readUTF();
                    dis.readUTF();
                    readGameState(dis);
                    Team.current.readState(dis);
                    break;
                case 4:
                    readProgress(dis);
            }

            dis.close();
            dis = null;
            bias.close();
            bias = null;
        } catch (Throwable e) {
            throw rethrow(e);
        }

    }

    /**
     * Position and direction go into the pending fields instead of the lead actor, so they take
     * effect when updateGame builds the next scene.
     */
    private static void readGameState(DataInputStream dis) throws IOException {
        for(int i = 0; i < stateFlags.length; ++i) {
            stateFlags[i] = dis.readInt();
        }

        pendingTileX = dis.readShort();
        pendingTileY = dis.readShort();
        pendingDirection = dis.readShort();
        Actor.moveMode = dis.readByte();
        locationIndex = dis.readByte();
        chapter = dis.readByte();
        currentTask = dis.readUTF();

        int i;
        for(i = 0; i < 6; ++i) {
            dis.readBoolean();
        }

        for(i = 0; i < questFlags.length; ++i) {
            questFlags[i] = dis.readByte();
        }

    }

    /**
     * Reads the fields in the order writeProgress wrote them.
     */
    private static void readProgress(DataInputStream dis) throws IOException {
        unlockFlagC = dis.readBoolean();
        unlockFlagB = dis.readBoolean();
        unlockFlagD = dis.readBoolean();
        unlockFlagE = dis.readBoolean();
        unlockFlagF = dis.readBoolean();
        attackLevel = dis.readShort();
        grade = dis.readByte();
        rank = dis.readByte();
        // This int is the money writeProgress stored. It is consumed to keep the stream in step
        // but not assigned, so myTeam.money keeps its current value.
        dis.readInt();
        unlockFlagJ = dis.readBoolean();
        unlockFlagG = dis.readBoolean();
        unlockFlagH = dis.readBoolean();
        soundEnabled = dis.readBoolean();
        difficulty = dis.readByte();
        sessionCount = dis.readInt();
    }

    /**
     * Each handled id sets a flag or level and adds money. Ids 12 and any unhandled id change
     * nothing here, but the progress record is still saved.
     */
    public static void useItem(int itemId) {
        switch(itemId) {
            case 0:
                unlockFlagD = true;
                myTeam.money += 3000;
                break;
            case 1:
                myTeam.money += 5000;
                myTeam.money += 3000;
                break;
            case 2:
                // Moves attackLevel to the first threshold above it: 50 becomes 110 and 110
                // becomes 120. At 120 nothing is higher, so it stays the same.
                for(int i = 0; i < levelThresholds.length; ++i) {
                    if (attackLevel < levelThresholds[i]) {
                        attackLevel = levelThresholds[i];
                        break;
                    }
                }

                myTeam.money += 3000;
                break;
            case 3:
                rank = 2;
                myTeam.money += 3000;
                break;
            case 4:
                ++grade;
                // grade goes up by one but never past 4.
                if (grade > 4) {
                    grade = 4;
                }

                myTeam.money += 3000;
                break;
            case 5:
                unlockFlagC = true;
                myTeam.money += 3000;
                break;
            case 6:
                unlockFlagB = true;
                myTeam.money += 3000;
                break;
            case 7:
                unlockFlagF = true;
                myTeam.money += 3000;
                break;
            case 8:
                unlockFlagE = true;
                myTeam.money += 3000;
                break;
            case 9:
                myTeam.money += 3000;
                break;
            case 10:
                unlockFlagG = true;
                myTeam.money += 3000;
                break;
            case 11:
                myTeam.money += 3000;
                break;
            case 13:
                unlockFlagH = true;
                myTeam.money += 3000;
        }

        // The slot argument is replaced by record 4 inside saveRecord type 1.
        saveRecord(1, 0);
    }

    /**
     * Type 0 gives the one-byte empty-slot marker, type 1 the game state followed by Team.current,
     * and type 2 the progress record. Returns null if writing fails.
     */
    private static byte[] buildRecordBytes(int type) {
        byte[] rec = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch(type) {
                case 0:
                    out.close();
                    out = null;
                    bytes.close();
                    bytes = null;
                    // A new byte array is all zeros, so this is the single zero byte that
                    // selectSlot treats as an empty slot.
                    return new byte[1];
                case 1:
                    writeGameState(out);
                    Team.current.write(out);
                    break;
                case 2:
                    writeProgress(out);
            }

            rec = bytes.toByteArray();
            out.close();
            out = null;
            bytes.close();
            bytes = null;
        } catch (Exception e) {
            GameUtil.logError("getByteFromArchive() error.", e);
        }

        return rec;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast does no checking, and the throwable leaves as it is
        // even when it is a checked exception. The RuntimeException return type lets callers write
        // throw rethrow(e).
        throw (T)thrown;
    }
}
