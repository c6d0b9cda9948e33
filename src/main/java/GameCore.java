/*
 * Runs the game's canvas. A single thread, started by startGame, loops in run: each pass steps a
 * state machine held in gameState, then repaints through repaintNow and sleeps so a frame takes
 * about 50 ms. Startup reads the screen size, loads records, fonts and text, shows three timed
 * splash images, then an optional language list and a sound prompt, and reaches the menu screens,
 * where currentScreen indexes the static per-screen tables. keyPressed and keyReleased only set
 * action flags in keyDown, which run reads and clears with consumeKey on its next pass. Starting a
 * level sets gameState 0, whose loading steps build a BallGame and then update it each frame,
 * until requestReset brings the menus back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared with other classes through package access, so a second
 * instance would share and overwrite it; the instance fields only hold the display, the pause flag
 * and timers.
 */
public final class GameCore extends RotatedImageCanvas implements Runnable {
    /**
     * Set from screen 53, where entry 0 turns it on and entry 1 off; it is stored as the last
     * field of the saved record.
     */
    static boolean reverseSteer = false;
    static int hitAngle = -1;
    /**
     * When set, the next reset sends map-mode play back to screen 0 instead of the map, and the
     * reset clears it.
     */
    static boolean gameOverShown = false;
    private static boolean debugMode = false;
    private int frameCounter;
    /**
     * Slot of the blinking mark in the ten-slot name entry; on screen 47 the back key cuts the
     * name to this length minus one.
     */
    private static int nameCursor;
    private static String playerName;
    static int scoreToUpload;
    /**
     * Set by showNotify; run clears it and skips the rest of that pass, sleep included.
     */
    private static boolean skipFrame;
    private Display display;
    /**
     * Only shown by the debug overlay in paint.
     */
    private static int lastKeyCode;
    /**
     * One score per level, fifteen in all; computeTotalScore sums them and finishGame clears them.
     */
    static int[] levelScores;
    static int bestScore;
    static int currentScore;
    /**
     * Reset to 5 by the defaults in loadRecords, by finishGame and by the progress reset on screen
     * 39.
     */
    static int continues;
    /**
     * Four marker images loaded by loadMenuImages; drawMap picks one by zone start and lit state.
     */
    private static Image[] markerImages;
    private static boolean showDebugInfo;
    /**
     * While true, paint shows only text 124 on black, keyPressed ignores every key but KEY_NUM5,
     * and keyReleased ignores all keys.
     */
    public boolean paused;
    private static String[] languageCodes;
    private static boolean multiLanguage;
    /**
     * Loading step inside gameState 0: step 0 frees menu images, 1 creates the BallGame, 2 saves
     * the help flag, and later steps call BallGame.processPhase. The value 999 marks the level as
     * loaded, and the loading bar in paint also reads it.
     */
    static int loadStep;
    /**
     * When set, loading jumps from step 6 straight to step 9.
     */
    public static boolean skipLoading;
    static Image counterIcon;
    /**
     * All strings of the current language joined end to end; textOffsets and textLengths give each
     * string's slice, indexed by text number.
     */
    private static StringBuffer textBuffer;
    private static int[] textOffsets;
    private static int[] textLengths;
    /**
     * Reused for several texts: the level name set when a grid level starts, the map point name
     * and each grid row label.
     */
    private static String statusText;
    /**
     * Page index on the paged text screens, which drawDialog uses to pick the page shown; plain
     * menus also change it with up and down, but their highlighted entry is cursorFrame.
     */
    private static int menuSelection;
    static boolean clockDone;
    static boolean wonRecorded;
    /**
     * When set, the next reset shows screen 42 and clears it.
     */
    static boolean clockWonFlag;
    /**
     * When set, the next reset shows screen 41.
     */
    static boolean gameWon;
    /**
     * Value of frameTick at the last fps update.
     */
    private static int lastScoreFrame;
    private static int frameTick;
    /**
     * Average frame time in milliseconds times 1.28, recomputed at the end of each pass and capped
     * at 200; 50 until two frames have been measured.
     */
    static int scale;
    /**
     * Count and total in milliseconds of all measured frames since start; passes of 1000 ms or
     * more are left out.
     */
    private static int speedSamples;
    private static long speedTotal;
    /**
     * Set when the canvas is hidden and cleared at loading step 0.
     */
    static boolean resumed;
    private static boolean showFps;
    /**
     * The last six key codes pressed, oldest first, matched against cheatCodes.
     */
    private static int[] keyHistory;
    private static int[][] cheatCodes;
    /**
     * Index into languageCodes, or -1 while no language is chosen, which routes startup through
     * the language list; it is saved with the records.
     */
    private static int selectedLanguage;
    /**
     * Opened by loadRecords and saveRecords for each use and set back to null afterwards, so each
     * call opens it again.
     */
    private static RecordStore recordStore;
    /**
     * One x, y pair per map point, laid out for a 176 by 220 map; drawMap scales them to the
     * loaded map image.
     */
    private static int[][] mapPoints;
    /**
     * Highest grid column, each a group of five levels, that can be played: 0 to 2.
     */
    static int unlockedLevels;
    /**
     * Grid position on screen 29: column 0 to 2, row 0 to 4, and the level is row + 5 * column.
     */
    private static int menuColumn;
    private static int menuRow;
    /**
     * Best time per level in seconds, as formatTime prints it; 0 means no time yet.
     */
    private static int[] levelTimes;
    static final String[] resourcePaths;
    /**
     * Height of the title image, used as the top of the menu list drawn by drawCursorFrame.
     */
    private static int titleHeight;
    /**
     * Map point selected on screen 28; the up and down keys keep it between 0 and maxLevel.
     */
    static int questLevel;
    static int currentLevel;
    /**
     * Whether the grid has been opened once; while false, entering or leaving the grid passes
     * through screen 26.
     */
    private static boolean timedModeSeen;
    /**
     * Whether the map has been opened once; while false, entering or leaving the map passes
     * through screen 27, and finishGame clears it again.
     */
    private static boolean quickModeSeen;
    /**
     * While false, going to screen 0 shows screen 40 instead, and the level loader sets it at step
     * 2.
     */
    private static boolean helpSeen;
    /**
     * 1 for levels started from the grid (screen 29), 0 for levels started from the map (screen
     * 28).
     */
    static int gameMode;
    /**
     * Highest map point reached; drawMap lights every point up to it, and the map cursor can't
     * pass it.
     */
    static int maxLevel;
    private static int bestLevel;
    /**
     * Extra pixels added to every glyph width, one entry per font.
     */
    private static int[] fontSpacing;
    static Image skyImage;
    private static Image mapImage;
    /**
     * Text numbers of the entries of the list shown now, taken from screenCursors; cursorFrame
     * indexes it.
     */
    private static byte[] cursorFrames;
    /**
     * Text numbers of the language list. Its order must match languageCodes, because the chosen
     * position is passed to loadLanguage as an index into that array.
     */
    private static byte[] cursorBytes;
    /**
     * Set by requestReset; run then tears down the level and returns to the menus at the end of
     * the same pass.
     */
    private static boolean pendingReset;
    static boolean soundOn;
    /**
     * Highlighted entry of cursorFrames; updateCursorFrame keeps it within the list.
     */
    private static int cursorFrame;
    /**
     * Index into the per-screen tables, or -1 before the first menu screen.
     */
    private static int currentScreen;
    private static int[] multiLangActions;
    private static byte[] multiLangCursors;
    private static int[] singleLangActions;
    private static byte[] singleLangCursors;
    private static int[] activeActions;
    private static byte[] activeCursors;
    private static int[][] screenActions;
    private static byte[][] screenCursors;
    private static int[] screenBack;
    private static int[] screenTitles;
    /**
     * One SpriteSheet per entry of fontImagePaths, built in gameState 10 and chosen by index in
     * setFont.
     */
    private static SpriteSheet[] fonts;
    private static String[] fontImagePaths;
    private static String[] fontDataPaths;
    private static SpriteSheet currentFont;
    /**
     * Number of pages of the shown text; 0 tells drawDialog to split the text again, and
     * changeScreen resets it to 0.
     */
    private static int pageCount;
    /**
     * Index in the full text where each page ends, filled by drawDialog; it has room for ten
     * pages.
     */
    private static int[] pageBreaks;
    /**
     * False while the loading steps of gameState 0 run; true once loadStep reaches 999.
     */
    private static boolean levelLoaded;
    private static Image tagSplash;
    private static Image otgSplash;
    private static Image szSplash;
    static Image rollImage;
    private static Image rockImage;
    private static Image titleImage;
    private static Image splashImage;
    private static final Random random;
    /**
     * freeMemMax takes the free-memory reading whenever it rises above the previous one.
     */
    private static long freeMemMax;
    private static long lastFreeMem;
    private static long freeMem;
    /**
     * Frames per second times ten, so 235 means 23.5.
     */
    private static int fps;
    private long fpsTimer;
    /**
     * Number of BallGame updates that finished without throwing.
     */
    public static int tick;
    protected static long lastTime;
    /**
     * Level time in milliseconds; run adds at most 200 per pass while timeRunning is true, and
     * now() returns it.
     */
    private static long playTime;
    private static boolean timeRunning;
    private static Thread gameThread;
    private static RockNRoll midlet;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Start time of the splash shown now, for the three-second timers in run.
     */
    private long stateStart;
    private static BallGame ballGame;
    /**
     * Class whose getResourceAsStream openEntry uses, set in the constructor.
     */
    private static Class ownerClass;
    /**
     * Twelve flags, one per action slot returned by keyToAction.
     */
    private static boolean[] keyDown;
    private static boolean[] keyUp;
    /**
     * Top-level state: 4 and 10 start up, 2, 7 and 3 show the splash images, 8 is the language
     * list, 9 the sound prompt, 1 the menus and 0 a level.
     */
    private static int gameState;
    /**
     * One time limit per level, fifteen entries.
     */
    static int[] levelTimeLimits;
    private static String appVersion;
    /**
     * Glyph order of the current font: a character's position here is its frame index in the
     * sprite sheet; setFont replaces it.
     */
    private static String charset;
    private static int fontOffset;
    /**
     * Tallest glyph of the current font, set by setFont and used as the line step of all text
     * layout.
     */
    static int lineHeight;

    static {
        String[] keypadLetters = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", ""};
        nameCursor = 0;
        playerName = "";
        scoreToUpload = 0;
        skipFrame = false;
        lastKeyCode = 0;
        showDebugInfo = false;
        // Each code names a text resource "/<code>.bin" read by loadText.
        languageCodes = new String[]{"EN", "FR", "IT", "DE", "ES"};
        // Both strings are the same literal, so this is true and the option screen gets the tables
        // with the language entry.
        multiLanguage = "EN-FR-IT-DE-ES".equals("EN-FR-IT-DE-ES");
        loadStep = 0;
        skipLoading = false;
        statusText = "";
        menuSelection = 0;
        clockDone = false;
        wonRecorded = false;
        clockWonFlag = false;
        gameWon = false;
        lastScoreFrame = 0;
        frameTick = 0;
        // Used until two frames have been measured.
        scale = 50;
        speedSamples = 0;
        speedTotal = 0L;
        resumed = false;
        showFps = false;
        keyHistory = new int[6];
        // Each sequence is six key codes ending with KEY_STAR. keyPressed matches them against
        // keyHistory in this order, and the first match wins.
        cheatCodes = new int[][]{{KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_NUM0, KEY_NUM0, KEY_STAR},
                {KEY_STAR, KEY_NUM1, KEY_NUM1, KEY_NUM1, KEY_NUM1, KEY_STAR},
                {KEY_STAR, KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_STAR},
                {KEY_STAR, KEY_NUM3, KEY_NUM3, KEY_NUM3, KEY_NUM3, KEY_STAR},
                {KEY_STAR, KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_STAR}};
        // -1 means no language chosen yet, until loadRecords reads a saved one.
        selectedLanguage = -1;
        recordStore = null;
        unlockedLevels = 0;
        String[] resourceKeys = {"resource:failure", "resource:success", "resource:jungle", "resource:mountain",
                "resource:underwater", "resource:menu"};
        resourcePaths = new String[]{"/failure", "/success", "/jungle", "/mountain", "/underwater", "/menu"};
        String[] soundNames = {"/failure", "/success", "/jungle", "/mountain", "/underwater", "/menu", "jungle-theme-split-1",
                "jungle-theme-split-2", "jungle-theme-split-3", "jungle-theme-split-4", "jungle-theme-split-5",
                "jungle-theme-split-6", "jungle-theme-split-all", "underwater-theme-split-1",
                "underwater-theme-split-2", "underwater-theme-split-3", "underwater-theme-split-4",
                "underwater-theme-split-5", "underwater-theme-split-6", "underwater-theme-split-all",
                "mountain-theme-split-1", "mountain-theme-split-2", "mountain-theme-split-3", "mountain-theme-split-4",
                "mountain-theme-split-5", "mountain-theme-split-6", "mountain-theme-split-all"};
        titleHeight = 0;
        questLevel = 0;
        currentLevel = 0;
        timedModeSeen = false;
        quickModeSeen = false;
        helpSeen = false;
        gameMode = 1;
        maxLevel = 0;
        bestLevel = 0;
        fontSpacing = new int[]{0, 0, 0, 0, 0};
        cursorFrames = null;
        // Text numbers of the five language names, in the order of languageCodes.
        cursorBytes = new byte[]{80, 81, 82, 83, 84};
        pendingReset = false;
        String[] blockImagePaths = {"/block11.png", "/block17.png", "/block20.png", "/block21.png", "/block22.png"};
        int[] unusedIndices = {0, 1};
        soundOn = false;
        cursorFrame = 0;
        currentScreen = -1;
        // Option screen entries as target screens and text numbers. The multi-language pair has
        // one more entry, text 74 leading to screen 38, the language list.
        multiLangActions = new int[]{37, 38, 39, 54, 53};
        multiLangCursors = new byte[]{58, 74, 60, 117, 53};
        int[] altMultiLangActions = {37, 38, 39, 49, 53};
        byte[] altMultiLangCursors = {58, 74, 60, 117, 53};
        singleLangActions = new int[]{37, 39, 54, 53};
        singleLangCursors = new byte[]{58, 60, 117, 53};
        int[] altSingleLangActions = {37, 39, 49, 53};
        byte[] altSingleLangCursors = {58, 60, 117, 53};
        activeActions = null;
        activeCursors = null;
        // The chosen pair becomes row 3 of screenActions and screenCursors.
        if (multiLanguage) {
            activeActions = multiLangActions;
            activeCursors = multiLangCursors;
        } else {
            activeActions = singleLangActions;
            activeCursors = singleLangCursors;
        }
        // Per-screen tables, all indexed by screen number. screenActions gives the screen each
        // menu entry leads to, screenCursors the text index of each entry, screenBack the back
        // target (-1 for none), and screenTitles the title text (-1 for none).
        screenActions = new int[][]{{1, 3, 4, 5, 32}, {22, 23}, new int[0], activeActions, {33, 34, 35, 36}, new int[0], new int[0],
                new int[0], new int[0], new int[0], {0}, new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], {22}, new int[0], {26}, {23}, {28, 17, 18}, {29, 20, 21}, new int[0],
                new int[0], {29}, {28}, {25}, {24}, {27, 22}, {26, 23}, {15}, new int[0], new int[0], new int[0],
                new int[0], {3, 3}, {3, 3, 3, 3, 3}, {3}, {1, 3, 4, 5, 32}, {43}, {0}, {47}, new int[0], {44}, {0},
                new int[0], {47}, {51}, new int[0], new int[0], {51}, {3, 3}, new int[0]};
        screenCursors = new byte[][]{{69, 70, 50, 49, 120}, {72, 73}, new byte[0], activeCursors, {75, 53, 76, 77}, new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], {78}, new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {42, 43},
                {42, 43}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {46, 47}, cursorBytes, {79},
                {69, 70, 50, 49, 120}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {46, 47}, new byte[0]};
        // Example: screenBack[4] is 0, so back on screen 4 shows screen 0, and screenBack[2] is
        // -1, so back does nothing there.
        screenBack = new int[]{32, 0, -1, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 22, -1, -1, 23, 1, 1, -1, -1,
                1, 1, 0, 0, 22, 23, 0, 4, 4, 4, 4, 3, 3, 3, 32, 0, 0, 0, -1, 0, 0, -1, 0, 3, 3, -1, 3, 3, 3};
        // Example: screenTitles[43] is 107, so screen 43 shows text 107 four lines down; screens
        // 30 and 31 hold 0 and show text 37 at the top.
        screenTitles = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, 0, 0, 38, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 107, -1, 109, -1, -1, 113,
                118, -1, -1, 109, -1, -1};
        String[] menuLabels = {"Quick Play", "Start", "Records", "Options", "Help", "Exit"};
        String[] modeNames = {"Rock Quest", "Rock The Clock"};
        fontImagePaths = new String[]{"/mainfontblueNew0.png", "/mainfontNew0.png", "/font_subheader_whiteNew0.png",
                "/font_subheader_yellowNew0.png", "/hudfontNew0.png"};
        fontDataPaths = new String[]{"/mainfontblueNew.dat", "/mainfontNew.dat", "/font_subheader_whiteNew.dat",
                "/font_subheader_yellowNew.dat", "/hudfontNew.dat"};
        String[] menuFontImages = {"/mainfontblueNew0.png", "/mainfontNew0.png"};
        String[] menuFontData = {"/mainfontblueNew.dat", "/mainfontNew.dat"};
        (new String[1])[0] = "/mainfontNew0.png";
        (new String[1])[0] = "/mainfontNew.dat";
        pageCount = 0;
        pageBreaks = new int[10];
        levelLoaded = false;
        random = new Random();
        freeMemMax = 0L;
        lastFreeMem = 0L;
        freeMem = 0L;
        fps = 0;
        tick = 0;
        System.currentTimeMillis();
        lastTime = 0L;
        playTime = 0L;
        timeRunning = true;
        midlet = null;
        ownerClass = null;
        // Startup begins in state 4, which the first pass of run turns into reading the screen
        // size.
        gameState = 4;
        levelTimeLimits = new int[]{45, 55, 65, 60, 70, 65, 125, 165, 180, 180, 120, 135, 175, 135, 180};
        appVersion = "0.0.0";
        // Fonts 0 to 3 use this full set; setFont gives font 4 a digits-only set.
        charset = "0123456789'*,()/\\?\u00bf.:!\u00a1+-#%;@^~ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00a8<>";
        fontOffset = 0;
        lineHeight = 0;
    }

    /**
     * Stores the display and the MIDlet in statics, gives BallGame this class for resource lookup,
     * and makes this canvas current. The game thread starts only when startGame is called.
     */
    protected GameCore(Display display, RockNRoll midlet) {
        int[] colors = {16777215, 16777215, 0};
        paused = false;
        frameCounter = 0;
        fpsTimer = 0;
        stateStart = -1L;
        GameCore.midlet = midlet;
        this.display = display;
        BallGame.resourceClass = GameCore.ownerClass = this.getClass();
        // Twelve slots cover every value keyToAction returns, 0 to 11.
        keyDown = new boolean[12];
        keyUp = new boolean[12];
        this.display.setCurrent(this);
    }

    /**
     * Takes the width from the canvas but fixes the height at 320, then lets the application
     * properties FORCEDSCREENWIDTH and FORCEDSCREENHEIGHT override either; a value that isn't a
     * number throws NumberFormatException out to run's catch.
     */
    private void readAppProperties() {
        timeRunning = true;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        screenHeight = 320;
        String appProperty;
        if ((appProperty = midlet.getAppProperty("FORCEDSCREENWIDTH")) != null) {
            screenWidth = Integer.parseInt(appProperty.trim());
        }
        String appProperty1;
        if ((appProperty1 = midlet.getAppProperty("FORCEDSCREENHEIGHT")) != null) {
            screenHeight = Integer.parseInt(appProperty1.trim());
        }
    }

    final void startGame() {
        // Only the first call creates a thread; later calls do nothing.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * serviceRepaints waits until paint has run, so each pass of run draws its frame before it
     * sleeps.
     */
    final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void run() {
        while (true) {
            // Each pass handles keys for the current state, advances timers or loading, performs a
            // pending reset, repaints and sleeps. Any Throwable drops the rest of the pass, and
            // the loop goes on.
            Thread.yield();
            ++this.frameCounter;
            try {
                // After showNotify the first pass does nothing, so no input or time gathered while
                // hidden is acted on.
                if (skipFrame) {
                    skipFrame = false;
                    continue;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Fire (7) or the confirm soft key (10) skips a splash at once. consumeKey clears
                // the flag, so one press skips only one splash even though the next check follows
                // straight after.
                if (GameCore.gameState == 2 && (consumeKey(7) || consumeKey(10))) {
                    GameCore.gameState = 7;
                    this.stateStart = System.currentTimeMillis();
                }
                if (GameCore.gameState == 7 && (consumeKey(7) || consumeKey(10))) {
                    GameCore.gameState = 3;
                    this.stateStart = System.currentTimeMillis();
                }
                // Leaving the last splash goes to the language list only while no language is
                // chosen, otherwise to the sound prompt.
                if (GameCore.gameState == 3) {
                    if (consumeKey(7) || consumeKey(10)) {
                        if (GameCore.multiLanguage && GameCore.selectedLanguage == -1) {
                            GameCore.gameState = 8;
                        }
                        else {
                            GameCore.gameState = 9;
                        }
                    }
                }
                else if (GameCore.gameState == 1) {
                    // The title screen moves on only with fire; the soft keys do nothing here.
                    if (GameCore.currentScreen == 10) {
                        if (consumeKey(7)) {
                            confirmSelection();
                        }
                    }
                    else if (GameCore.currentScreen == 33 || GameCore.currentScreen == 34 || GameCore.currentScreen == 35 || GameCore.currentScreen == 36 || GameCore.currentScreen == 5 || GameCore.currentScreen == 26 || GameCore.currentScreen == 27 || GameCore.currentScreen == 41 || GameCore.currentScreen == 42) {
                        // Back or left steps one page back. On the first page the back key leaves
                        // the screen, while the left key only stays.
                        if (isKeyDown(11) || consumeKey(8)) {
                            if (--GameCore.menuSelection < 0) {
                                GameCore.menuSelection = 0;
                                if (consumeKey(11)) {
                                    selectDefault();
                                }
                            }
                        }
                        else if (consumeKey(7) || (isKeyDown(10) && (GameCore.pageCount > 1 || GameCore.currentScreen == 27 || GameCore.currentScreen == 26 || GameCore.currentScreen == 41 || GameCore.currentScreen == 42)) || (isKeyDown(9) && GameCore.pageCount > 1)) {
                            // Going past the last page clamps it. Fire or confirm then leaves:
                            // screens 26, 27, 41 and 42 follow their single action, the others go
                            // back. Right on the last page stays, since its consumeKey(9) returns
                            // true.
                            if (++GameCore.menuSelection > GameCore.pageCount - 1) {
                                GameCore.menuSelection = GameCore.pageCount - 1;
                                if (!consumeKey(9) || (consumeKey(10) && GameCore.pageCount > 1)) {
                                    if (GameCore.currentScreen == 26 || GameCore.currentScreen == 27 || GameCore.currentScreen == 41 || GameCore.currentScreen == 42) {
                                        changeScreen(GameCore.screenActions[GameCore.currentScreen][0]);
                                    }
                                    else {
                                        selectDefault();
                                    }
                                }
                            }
                            // isKeyDown doesn't clear these flags, so they are cleared here, or a
                            // held key would turn a page on every pass.
                            GameCore.keyDown[9] = false;
                            GameCore.keyDown[10] = false;
                        }
                    }
                    else if (isKeyDown(5)) {
                        if (--GameCore.menuSelection < 0) {
                            GameCore.menuSelection = 0;
                        }
                    }
                    else if (isKeyDown(6)) {
                        ++GameCore.menuSelection;
                    }
                    // Grid: up and down move the row within 0 to 4, left and right the column
                    // within 0 to 2, and a column change starts again at row 0.
                    if (GameCore.currentScreen == 29) {
                        if (consumeKey(5)) {
                            if (GameCore.menuRow > 0) {
                                --GameCore.menuRow;
                            }
                        }
                        else if (consumeKey(6)) {
                            if (GameCore.menuRow < 4) {
                                ++GameCore.menuRow;
                            }
                        }
                        else if (consumeKey(8)) {
                            if (GameCore.menuColumn > 0) {
                                --GameCore.menuColumn;
                            }
                            GameCore.menuRow = 0;
                        }
                        else if (consumeKey(9)) {
                            if (GameCore.menuColumn < 2) {
                                ++GameCore.menuColumn;
                            }
                            GameCore.menuRow = 0;
                        }
                    }
                    else if (GameCore.currentScreen == 28) {
                        // On the map, up moves to the next point, no further than maxLevel, and
                        // down to the previous one.
                        if (consumeKey(5)) {
                            if (GameCore.questLevel < GameCore.maxLevel) {
                                ++GameCore.questLevel;
                            }
                        }
                        else if (consumeKey(6) && GameCore.questLevel > 0) {
                            --GameCore.questLevel;
                        }
                    }
                    else if (GameCore.currentScreen == 47) {
                        // Name entry: confirm goes to screen 44; back deletes the last character,
                        // and on an empty name goes to screen 43.
                        if (consumeKey(10)) {
                            changeScreen(44);
                        }
                        else if (consumeKey(11)) {
                            if (GameCore.nameCursor > 0) {
                                // Example: "ROCK" with nameCursor 4 becomes "ROC" with nameCursor
                                // 3.
                                GameCore.playerName = GameCore.playerName.substring(0, --GameCore.nameCursor);
                            }
                            else {
                                GameCore.playerName = "";
                                changeScreen(43);
                            }
                        }
                    }
                    else {
                        updateCursorFrame();
                    }
                    // Confirm on any screen except the paged ones and the title screen, whose fire
                    // is handled above, follows screenActions for the highlighted entry.
                    if ((consumeKey(7) || consumeKey(10)) && GameCore.currentScreen != 33 && GameCore.currentScreen != 34 && GameCore.currentScreen != 35 && GameCore.currentScreen != 36 && GameCore.currentScreen != 5 && GameCore.currentScreen != 26 && GameCore.currentScreen != 27 && GameCore.currentScreen != 41 && GameCore.currentScreen != 42 && GameCore.currentScreen != 10) {
                        confirmSelection();
                    }
                    else if (consumeKey(11) && GameCore.currentScreen != 33 && GameCore.currentScreen != 34 && GameCore.currentScreen != 35 && GameCore.currentScreen != 36 && GameCore.currentScreen != 5 && GameCore.currentScreen != 26 && GameCore.currentScreen != 27 && GameCore.currentScreen != 41 && GameCore.currentScreen != 42 && GameCore.currentScreen != 46) {
                        selectDefault();
                    }
                }
                else if (GameCore.gameState == 8) {
                    updateCursorFrame();
                    if (consumeKey(7) || consumeKey(10)) {
                        // The list position is the index into languageCodes, since the list shows
                        // cursorBytes in that order.
                        loadLanguage(GameCore.cursorFrame);
                        GameCore.gameState = 9;
                    }
                }
                else if (GameCore.gameState == 9) {
                    // Confirm or fire turns music on, back leaves it off; either way the splash
                    // images are dropped and the title screen is shown.
                    if (consumeKey(10) || consumeKey(7)) {
                        GameCore.soundOn = true;
                        MidiPlayer.play(5, -1);
                        GameCore.gameState = 1;
                        GameCore.tagSplash = null;
                        GameCore.otgSplash = null;
                        GameCore.szSplash = null;
                        changeScreen(10);
                    }
                    else if (consumeKey(11)) {
                        GameCore.soundOn = false;
                        GameCore.gameState = 1;
                        GameCore.tagSplash = null;
                        GameCore.otgSplash = null;
                        GameCore.szSplash = null;
                        changeScreen(10);
                    }
                }
                // freeMemMax takes the reading only when free memory grew since the last pass.
                if ((GameCore.freeMem = Runtime.getRuntime().freeMemory()) > GameCore.lastFreeMem) {
                    GameCore.freeMemMax = GameCore.freeMem;
                }
                GameCore.lastFreeMem = GameCore.freeMem;
                if (GameCore.gameState == 4) {
                    // First pass: read the screen size, then start loading on the next pass.
                    readAppProperties();
                    GameCore.gameState = 10;
                }
                else if (GameCore.gameState == 10) {
                    // Loading order matters: the records come first because selectedLanguage
                    // chooses the text file, and the fonts come before setFont(1) below.
                    readAppProperties();
                    loadRecords();
                    fonts = new SpriteSheet[GameCore.fontImagePaths.length];
                    for (int k = 0; k < fonts.length; ++k) {
                        fonts[k] = new SpriteSheet();
                        fonts[k].setImage(0, loadImage(GameCore.fontImagePaths[k]));
                        fonts[k].load(openResource(GameCore.fontDataPaths[k]));
                    }
                    loadSplashImages();
                    if (GameCore.counterIcon == null) {
                        GameCore.counterIcon = loadImage("/noteicon.png");
                    }
                    if (GameCore.multiLanguage) {
                        // With no saved language the English text is loaded so the list can be
                        // drawn, and the list entries are set up; the 8 set here is replaced by 2
                        // below, so the list comes after the splashes.
                        if (GameCore.selectedLanguage == -1) {
                            loadText("EN");
                            GameCore.gameState = 8;
                            GameCore.cursorFrames = GameCore.cursorBytes;
                        }
                        else {
                            loadText(GameCore.languageCodes[GameCore.selectedLanguage]);
                        }
                    }
                    else {
                        loadText("EN-FR-IT-DE-ES");
                    }
                    setFont(1);
                    GameCore.cursorFrame = 0;
                    // Loading ends by starting the first splash and its three-second timer.
                    GameCore.gameState = 2;
                    this.stateStart = System.currentTimeMillis();
                }
                else if (GameCore.gameState == 2) {
                    // Each splash lasts three seconds unless a key skips it; the timer restarts
                    // from the moment of every change.
                    if (System.currentTimeMillis() - this.stateStart > 3000L) {
                        this.stateStart = System.currentTimeMillis();
                        GameCore.gameState = 7;
                    }
                }
                else if (GameCore.gameState == 7) {
                    if (System.currentTimeMillis() - this.stateStart > 3000L) {
                        this.stateStart = System.currentTimeMillis();
                        GameCore.gameState = 3;
                    }
                }
                else if (GameCore.gameState == 3) {
                    if (System.currentTimeMillis() - this.stateStart > 3000L) {
                        this.stateStart = System.currentTimeMillis();
                        if (GameCore.multiLanguage && GameCore.selectedLanguage == -1) {
                            GameCore.gameState = 8;
                        }
                        else {
                            GameCore.gameState = 9;
                        }
                    }
                }
                else if (GameCore.gameState == 8) {}
                else if (GameCore.gameState == 1) {}
                else if (GameCore.gameState == 0) {
                    // While the canvas isn't shown, every pass pauses the game again.
                    if (!this.isShown()) {
                        pauseGame();
                        GameCore.resumed = true;
                    }
                    else if (!GameCore.levelLoaded) {
                        // Step 0 drops the menu and splash images and asks for garbage collection
                        // before the level is built, then goes on to step 1 in the same pass.
                        if (GameCore.loadStep == 0) {
                            GameCore.resumed = false;
                            GameCore.splashImage = null;
                            GameCore.mapImage = null;
                            GameCore.tagSplash = null;
                            GameCore.otgSplash = null;
                            GameCore.szSplash = null;
                            GameCore.titleImage = null;
                            System.gc();
                            ++GameCore.loadStep;
                        }
                        if (GameCore.loadStep == 999) {
                            GameCore.levelLoaded = true;
                        }
                        else {
                            // The level clock stays at zero for the whole loading.
                            GameCore.playTime = 0L;
                            if (GameCore.loadStep == 1) {
                                GameCore.rockImage = null;
                                if (GameCore.ballGame == null) {
                                    GameCore.ballGame = new BallGame();
                                }
                            }
                            else if (GameCore.loadStep == 2) {
                                if (!GameCore.helpSeen) {
                                    GameCore.helpSeen = true;
                                    saveRecords();
                                }
                            }
                            else {
                                GameCore.ballGame.processPhase();
                            }
                            // loadStep stops rising at 6 and keeps calling processPhase there,
                            // unless skipLoading moves it on to 9; only 999 ends loading.
                            if (GameCore.loadStep != 999) {
                                if (GameCore.loadStep != 6) {
                                    ++GameCore.loadStep;
                                }
                                if (GameCore.skipLoading && GameCore.loadStep == 6) {
                                    GameCore.loadStep = 9;
                                }
                            }
                        }
                    }
                    else {
                        // A throwing update is ignored, and tick counts only updates that
                        // finished.
                        try {
                            GameCore.ballGame.update();
                            ++GameCore.tick;
                        }
                        catch (Throwable t2) {}
                        // Time between passes, capped at 200 ms while the clock runs: a 1500 ms
                        // stall adds only 200.
                        long n = System.currentTimeMillis() - GameCore.lastTime;
                        if (GameCore.timeRunning) {
                            if (n > 200L) {
                                n = 200L;
                            }
                            GameCore.playTime += n;
                        }
                        GameCore.lastTime = System.currentTimeMillis();
                    }
                }
                // Reset order: stop the music, drop the BallGame, call RotatedImageCanvas.clear,
                // collect garbage, reload the menu images, then pick the screen to return to.
                if (GameCore.pendingReset) {
                    MidiPlayer.stop();
                    GameCore.ballGame = null;
                    RotatedImageCanvas.clear();
                    System.gc();
                    loadSplashImages();
                    MidiPlayer.play(5, -1);
                    GameCore.pendingReset = false;
                    GameCore.levelLoaded = false;
                    GameCore.gameState = 1;
                    GameCore.currentScreen = 0;
                    // Priority order: quest won (41), then clock won (42), then by mode. Mode 1
                    // goes to the level grid (29) and other modes to the map (28), unless the
                    // game is over or was quit from the pause menu, which go to screen 0.
                    if (GameCore.gameWon) {
                        changeScreen(41);
                    }
                    else if (GameCore.clockWonFlag) {
                        changeScreen(42);
                        GameCore.clockWonFlag = false;
                    }
                    else if (GameCore.gameMode == 1) {
                        if (BallGame.pauseMenu) {
                            changeScreen(0);
                        }
                        else {
                            changeScreen(29);
                        }
                    }
                    else if (GameCore.gameOverShown) {
                        GameCore.gameOverShown = false;
                        changeScreen(0);
                    }
                    else if (BallGame.pauseMenu) {
                        changeScreen(0);
                    }
                    else {
                        changeScreen(28);
                    }
                }
                repaintNow();
                try {
                    // Sleeps for what is left of 50 ms, at least 5 ms: a pass that took 30 ms
                    // sleeps 20, one that took 80 ms sleeps 5.
                    final long n2 = Math.max(50L - (System.currentTimeMillis() - currentTimeMillis), 5L);
                    if (n2 > 0L) {
                        Thread.sleep(n2);
                    }
                    // The frame time includes the sleep. Example: 500 ms over 10 frames gives (500
                    // << 7) * 48 / (10 * 4800) = 64.
                    final long n3 = System.currentTimeMillis() - currentTimeMillis;
                    if (n3 < 1000L) {
                        GameCore.speedTotal += n3;
                        if (++GameCore.speedSamples >= 2) {
                            GameCore.scale = (int)((GameCore.speedTotal << 7) * 48L / (GameCore.speedSamples * 4800));
                        }
                        if (GameCore.scale > 200) {
                            GameCore.scale = 200;
                        }
                    }
                }
                catch (Exception ex) {}
                // Every six frames: frames * 10000 / elapsed ms. Example: 6 frames in 300 ms gives
                // 200, shown as 20.0.
                if (++GameCore.frameTick - GameCore.lastScoreFrame > 5) {
                    GameCore.fps = (int)(10000 * (GameCore.frameTick - GameCore.lastScoreFrame) / (System.currentTimeMillis() - this.fpsTimer));
                    this.fpsTimer = System.currentTimeMillis();
                    GameCore.lastScoreFrame = GameCore.frameTick;
                }
            }
            catch (Throwable t) {}
        }
    }

    /**
     * Draws the frame for the current gameState. It also loads each splash image the first time
     * its state is drawn, and any Throwable leaves the frame partly drawn.
     */
    public final void paint(final Graphics graphics) {
        try {
            if (this.paused) {
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                drawWrappedText(graphics, getText(124), 4, GameCore.screenHeight >> 2, 1, GameCore.screenWidth - 8, true, 0, 0);
                return;
            }
            if (GameCore.gameState == 0) {
                // While BallGame asks for a restart it draws itself; otherwise the loading screen
                // is shown.
                if (ballGame != null && ballGame.restartRequested) {
                    ballGame.paint(graphics);
                }
                else {
                    clearScreen(graphics);
                    if (splashImage != null) {
                        drawCentered(graphics, splashImage);
                    }
                    setFont(0);
                    setFont(1);
                    drawCentered(graphics, statusText, GameCore.screenHeight / 3);
                    drawCentered(graphics, getText(98), GameCore.screenHeight / 2);
                    drawLabels(graphics, "", "");
                    // loading progress bar
                    final int barY = GameCore.screenHeight - GameCore.screenHeight / 25;
                    final int barWidth = GameCore.screenWidth;
                    final int barHeight = GameCore.screenHeight / 20;
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(0, barY, barWidth, barHeight);
                    // The bar has 13 segments, one per step plus one. Example: width 240 gives
                    // step 18, so at loadStep 3 the red part is 72 wide; at step 6 up to three
                    // more segments fill as readyCount approaches loadedCount.
                    final int step = barWidth / 13;
                    int filled = (GameCore.loadStep + 1) * step;
                    if (GameCore.loadStep == 6 && GameCore.loadedCount > 0) {
                        filled += GameCore.readyCount * (step * 3) / GameCore.loadedCount;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(filled + 0, barY, barWidth - filled, barHeight);
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(0, barY, barWidth, barHeight);
                }
            }
            else if (GameCore.gameState == 1) {
                if (GameCore.currentScreen != -1) {
                    titleHeight = 0;
                    if (GameCore.titleImage != null) {
                        titleHeight = GameCore.titleImage.getHeight();
                    }
                    clearScreen(graphics);
                    switch (GameCore.currentScreen) {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 9:
                        case 22:
                        case 23:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 53: {
                            // Menu screens: the splash image centered, with the title at the top
                            // of the splash, or at y 0 if the splash is taller than the screen.
                            if (GameCore.splashImage != null) {
                                drawCentered(graphics, GameCore.splashImage);
                            }
                            if (GameCore.titleImage != null) {
                                int n = (GameCore.screenWidth - GameCore.titleImage.getWidth()) / 2;
                                int n2 = 0;
                                if (GameCore.splashImage != null) {
                                    n2 = (GameCore.screenHeight - GameCore.splashImage.getHeight()) / 2;
                                }
                                if (n2 < 0) {
                                    n2 = 0;
                                }
                                graphics.drawImage(GameCore.titleImage, n, n2, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        }
                        case 10: {
                            // Title screen: the title sits at the top of the splash area. Sky,
                            // rock and roll are laid out below it, 4/5 of the title height plus 25
                            // pixels down. The roll sits two thirds down the sky, moved up if it
                            // would pass the splash height.
                            if (GameCore.splashImage != null) {
                                drawCentered(graphics, GameCore.splashImage);
                            }
                            final int width = GameCore.splashImage.getWidth();
                            int height;
                            if ((height = GameCore.splashImage.getHeight()) > GameCore.screenHeight) {
                                height = GameCore.screenHeight;
                            }
                            final int left = (GameCore.screenWidth - width) / 2;
                            int top = (GameCore.screenHeight - height) / 2 + (GameCore.titleImage.getHeight() << 2) / 5;
                            final int skyX = (width - GameCore.skyImage.getWidth()) / 2;
                            int rollY;
                            if ((rollY = (GameCore.skyImage.getHeight() << 1) / 3) + GameCore.rollImage.getHeight() > height) {
                                rollY = height - GameCore.rollImage.getHeight();
                            }
                            // The rock is aligned to the right edge of the splash, 15 pixels in,
                            // and the roll 15 pixels from its left edge.
                            int rockX = width - GameCore.rockImage.getWidth();
                            final int rockY = rollY;
                            top += 25;
                            rockX -= 15;
                            graphics.drawImage(GameCore.titleImage, (GameCore.screenWidth - GameCore.titleImage.getWidth()) / 2, (GameCore.screenHeight - height) / 2, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(GameCore.rockImage, rockX + left, rockY + top, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(GameCore.skyImage, skyX + left, top, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(GameCore.rollImage, left + 15, rollY + top, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 28: {
                            drawCentered(graphics, GameCore.mapImage);
                            break;
                        }
                        case 29: {
                            drawCentered(graphics, GameCore.mapImage);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final int titleIndex;
                    // screenTitles holds a title text per screen. -1 means none. 0 draws text 37
                    // at the top in the current font. Any other value draws that text four lines
                    // down in font 2.
                    if ((titleIndex = GameCore.screenTitles[GameCore.currentScreen]) == 0) {
                        drawWrappedText(graphics, getText(37), 0, 0, 0, GameCore.screenWidth, true, 0, 0);
                    }
                    else if (titleIndex != -1) {
                        final int titleY = GameCore.lineHeight << 2;
                        setFont(2);
                        drawWrappedText(graphics, getText(titleIndex), 0, titleY, 0, GameCore.screenWidth, true, 0, 0);
                    }
                    if (GameCore.currentScreen == 10) {
                        setFont(1);
                        // Text 59 blinks: shown for the first 500 ms of each second.
                        if (System.currentTimeMillis() % 1000L < 500L) {
                            drawWrappedText(graphics, getText(59), 0, GameCore.screenHeight - GameCore.lineHeight * 5 / 4, 0, GameCore.screenWidth, true, 0, 0);
                        }
                    }
                    else if (GameCore.currentScreen == 39) {
                        // Screens 39, 37 and 53 put their question text one line under the title,
                        // moved down by the splash image's top margin.
                        setFont(1);
                        int textY = GameCore.titleImage.getHeight() + GameCore.lineHeight;
                        if (GameCore.splashImage != null) {
                            textY += (GameCore.screenHeight - GameCore.splashImage.getHeight()) / 2;
                        }
                        drawWrappedText(graphics, getText(60), 0, textY, 0, GameCore.screenWidth, true, 0, 0);
                    }
                    else if (GameCore.currentScreen == 37) {
                        setFont(1);
                        int textY = GameCore.titleImage.getHeight() + GameCore.lineHeight;
                        if (GameCore.splashImage != null) {
                            textY += (GameCore.screenHeight - GameCore.splashImage.getHeight()) / 2;
                        }
                        drawWrappedText(graphics, getText(58), 0, textY, 0, GameCore.screenWidth, true, 0, 0);
                    }
                    else if (GameCore.currentScreen == 53) {
                        setFont(1);
                        int textY = GameCore.titleImage.getHeight() + GameCore.lineHeight;
                        if (GameCore.splashImage != null) {
                            textY += (GameCore.screenHeight - GameCore.splashImage.getHeight()) / 2;
                        }
                        drawWrappedText(graphics, getText(119), 0, textY, 0, GameCore.screenWidth, true, 0, 0);
                    }
                    if (GameCore.currentScreen == 27) {
                        drawTwoLines(graphics, "", getText(0));
                    }
                    else if (GameCore.currentScreen == 28) {
                        drawMap(graphics);
                    }
                    if (GameCore.currentScreen == 26) {
                        drawTwoLines(graphics, "", getText(1));
                    }
                    else if (GameCore.currentScreen == 29) {
                        // Grid: text 36 at the top, then the column heading with arrows toward the
                        // columns that exist, then the lock text when the column is beyond
                        // unlockedLevels.
                        setFont(1);
                        drawWrappedText(graphics, getText(36), 0, 0, 0, GameCore.screenWidth, true, 0, 0);
                        final int headingY = 0 + (GameCore.lineHeight << 1);
                        setFont(2);
                        String heading = getText(32 + GameCore.menuColumn);
                        if (GameCore.menuColumn > 0) {
                            heading = "< " + heading;
                        }
                        if (GameCore.menuColumn < 2) {
                            heading = heading + " >";
                        }
                        drawCentered(graphics, heading, headingY);
                        final int lockedY = headingY + GameCore.lineHeight;
                        if (GameCore.menuColumn > GameCore.unlockedLevels) {
                            setFont(3);
                            drawCentered(graphics, getText(35), lockedY);
                            setFont(2);
                        }
                        int rowY = lockedY + GameCore.lineHeight * 3;
                        // Five rows, each a level name (text level + 2) and its best time on the
                        // right. Example: column 2, row 3 is level 13. The selected row uses font
                        // 3 only in an unlocked column.
                        for (int l = 0; l < 5; ++l) {
                            if (l == GameCore.menuRow && GameCore.menuColumn <= GameCore.unlockedLevels) {
                                setFont(3);
                            }
                            else {
                                setFont(2);
                            }
                            String timeText = "-:--";
                            final int level = l + 5 * GameCore.menuColumn;
                            final int time = GameCore.levelTimes[level];
                            GameCore.statusText = getText(level + 2);
                            if (time > 0) {
                                timeText = formatTime(time);
                            }
                            drawText(graphics, GameCore.statusText, 1, rowY);
                            drawText(graphics, timeText, GameCore.screenWidth - textWidth(timeText), rowY);
                            rowY += GameCore.lineHeight * 3 / 2;
                        }
                    }
                    else if (GameCore.currentScreen != 50) {
                        if (GameCore.currentScreen == 5) {
                            // The about text replaces "<version>" (9 characters) with the
                            // MIDlet-Version property; without that property nothing is drawn.
                            final String appProperty;
                            if ((appProperty = midlet.getAppProperty("MIDlet-Version")) != null) {
                                GameCore.appVersion = appProperty.trim();
                                final String string = getText(48);
                                final String aboutText = string.substring(0, string.indexOf("<version>")) + GameCore.appVersion + string.substring(string.indexOf("<version>") + 9);
                                drawTwoLines(graphics, getText(49), aboutText);
                            }
                        }
                        else if (GameCore.currentScreen == 33) {
                            drawTwoLines(graphics, getText(75), getText(62));
                        }
                        else if (GameCore.currentScreen == 36) {
                            drawDialog(graphics, getText(51), getText(61), 0);
                        }
                        else if (GameCore.currentScreen == 35) {
                            drawTwoLines(graphics, getText(54), getText(64));
                        }
                        else if (GameCore.currentScreen == 34) {
                            drawDialog(graphics, getText(53), getText(57), 0);
                        }
                        else if (GameCore.currentScreen == 41) {
                            drawTwoLines(graphics, getText(52), getText(56));
                        }
                        else if (GameCore.currentScreen == 42) {
                            drawTwoLines(graphics, getText(52), getText(55));
                        }
                        else if (GameCore.currentScreen == 47) {
                            drawNameEntry(graphics);
                        }
                        else if (GameCore.currentScreen == 54) {
                            setFont(2);
                            String text2;
                            // A best score of 0 or less shows text 122 instead of a number.
                            if (GameCore.bestScore <= 0) {
                                text2 = getText(122);
                            }
                            else {
                                text2 = getText(123) + ": " + GameCore.bestScore;
                            }
                            drawWrappedText(graphics, text2, 0, GameCore.screenHeight / 2, 0, GameCore.screenWidth, true, 0, 0);
                        }
                    }
                    if (GameCore.currentScreen != -1) {
                        // The highlighted list starts below the title height measured above.
                        drawCursorFrame(graphics, GameCore.cursorFrames, GameCore.cursorFrame, 1, 0, GameCore.titleHeight);
                    }
                    // Soft key labels: the right label defaults to text 39 and the left starts
                    // empty; the branches below set them per screen.
                    String leftLabel = "";
                    String rightLabel = getText(39);
                    setFont(2);
                    if (GameCore.currentScreen == 10) {
                        leftLabel = "";
                        rightLabel = "";
                    }
                    else if (GameCore.currentScreen == 33 || GameCore.currentScreen == 34 || GameCore.currentScreen == 35 || GameCore.currentScreen == 36 || GameCore.currentScreen == 5 || GameCore.currentScreen == 26 || GameCore.currentScreen == 27 || GameCore.currentScreen == 41 || GameCore.currentScreen == 42) {
                        // On paged screens the left label shows only when confirm can turn a page
                        // or leave the screen.
                        if (GameCore.pageCount > 1 || GameCore.currentScreen == 27 || GameCore.currentScreen == 26 || GameCore.currentScreen == 41 || GameCore.currentScreen == 42) {
                            leftLabel = getText(40);
                        }
                    }
                    else if (GameCore.currentScreen != 39 && GameCore.currentScreen != 48 && GameCore.currentScreen != 32 && GameCore.currentScreen != 43 && GameCore.currentScreen != 45 && GameCore.currentScreen != 49 && GameCore.currentScreen != 52) {
                        // Map and grid show text 44 on the left, the grid only in an unlocked
                        // column.
                        if (GameCore.currentScreen == 28) {
                            leftLabel = getText(44);
                        }
                        else if (GameCore.currentScreen == 29) {
                            if (GameCore.menuColumn <= GameCore.unlockedLevels) {
                                leftLabel = getText(44);
                            }
                        }
                        else if (GameCore.currentScreen != 44 && GameCore.currentScreen != 51 && GameCore.currentScreen != 45 && GameCore.currentScreen != 46) {
                            if (GameCore.currentScreen == 50) {
                                rightLabel = getText(39);
                            }
                            else if (GameCore.currentScreen != 33 && GameCore.currentScreen != 34 && GameCore.currentScreen != 35 && GameCore.currentScreen != 36 && GameCore.currentScreen != 5) {
                                leftLabel = getText(45);
                            }
                        }
                    }
                    else {
                        // Screens 39, 48, 32, 43, 45, 49 and 52 show the pair of texts 42 and 43.
                        leftLabel = getText(42);
                        rightLabel = getText(43);
                    }
                    if (GameCore.currentScreen == 0 || GameCore.currentScreen == 40) {
                        rightLabel = getText(120);
                    }
                    if (GameCore.currentScreen == 54) {
                        leftLabel = "";
                    }
                    drawLabels(graphics, leftLabel, rightLabel);
                }
            }
            else if (GameCore.gameState == 2) {
                if (GameCore.szSplash == null) {
                    GameCore.szSplash = loadImage("/szsplash.png");
                }
                // If paint comes before readAppProperties, the canvas size is used, with the
                // height fixed at 320.
                if (GameCore.screenWidth == 0) {
                    GameCore.screenWidth = this.getWidth();
                    GameCore.screenHeight = this.getHeight();
                    GameCore.screenHeight = 320;
                }
                clearScreen(graphics);
                drawCentered(graphics, GameCore.szSplash);
            }
            else if (GameCore.gameState == 3) {
                if (GameCore.otgSplash == null) {
                    GameCore.otgSplash = loadImage("/otgsplash.png");
                }
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                drawCentered(graphics, GameCore.otgSplash);
            }
            else if (GameCore.gameState == 7) {
                if (GameCore.tagSplash == null) {
                    GameCore.tagSplash = loadImage("/tagsplash.png");
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                drawCentered(graphics, GameCore.tagSplash);
            }
            else if (GameCore.gameState == 10) {
                if (GameCore.screenWidth == 0) {
                    GameCore.screenWidth = this.getWidth();
                    GameCore.screenHeight = this.getHeight();
                    GameCore.screenHeight = 320;
                }
                clearScreen(graphics);
            }
            else if (GameCore.gameState == 8) {
                int screenWidth;
                clearScreen(graphics);
                if (GameCore.splashImage != null) {
                    drawCentered(graphics, GameCore.splashImage);
                    screenWidth = GameCore.splashImage.getWidth();
                }
                else {
                    screenWidth = GameCore.screenWidth;
                }
                setFont(1);
                // The height of one blank line at y 10 becomes the top of the language list.
                final int listTop = drawWrappedText(graphics, " ", 0, 10, 0, screenWidth, true, 0, 0);
                setFont(2);
                drawLabels(graphics, getText(45), "");
                drawCursorFrame(graphics, GameCore.cursorBytes, GameCore.cursorFrame, 1, 0, listTop);
            }
            else if (GameCore.gameState == 9) {
                setFont(1);
                clearScreen(graphics);
                if (GameCore.splashImage != null) {
                    drawCentered(graphics, GameCore.splashImage);
                }
                drawWrappedText(graphics, getText(100), 0, GameCore.screenHeight / 3, 0, GameCore.screenWidth, true, 0, 0);
                setFont(2);
                drawLabels(graphics, getText(42), getText(43));
            }
            if (showFps) {
                graphics.setColor(200, 200, 200);
                final String fpsDigits = Integer.toString(fps);
                String fpsText;
                // fps holds tenths: 235 is drawn as 23.5 and 7 as 0.7.
                if (fpsDigits.length() > 1) {
                    fpsText = fpsDigits.substring(0, fpsDigits.length() - 1) + "." + fpsDigits.substring(fpsDigits.length() - 1, fpsDigits.length());
                }
                else {
                    fpsText = "0." + fpsDigits;
                }
                graphics.drawString("fps: " + fpsText, 1, GameCore.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
            }
            if (showDebugInfo) {
                graphics.setColor(255, 255, 255);
                graphics.drawString("mem:" + freeMemMax, 1, GameCore.screenHeight - 60, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("key " + lastKeyCode, 1, GameCore.screenHeight - 80, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Returns the drawn width, from drawText.
     */
    public static int drawCentered(final Graphics graphics, final String s, final int n) {
        return drawText(graphics, s, (GameCore.screenWidth - textWidth(s)) / 2, n);
    }

    protected final void keyPressed(final int keyCode) {
        if (paused) {
            // key 5 leaves the pause screen
            if (keyCode == KEY_NUM5) {
                clearKeys();
                paused = false;
                showNotify();
            }
            return;
        }
        // Shifts the history left and appends the new code, so keyHistory always holds the latest
        // six presses.
        lastKeyCode = keyCode;
        for (int i = 1; i < GameCore.keyHistory.length; ++i) {
            GameCore.keyHistory[i - 1] = GameCore.keyHistory[i];
        }
        GameCore.keyHistory[GameCore.keyHistory.length - 1] = keyCode;
        // Sequences are checked only when KEY_STAR arrives, since every sequence ends with it.
        if (keyCode == KEY_STAR) {
            int index = -1;
            for (int j = 0; j < GameCore.cheatCodes.length; ++j) {
                boolean b = true;
                for (int k = 0; k < GameCore.cheatCodes[j].length; ++k) {
                    if (GameCore.keyHistory[k] != GameCore.cheatCodes[j][k]) {
                        b = false;
                    }
                }
                if (b) {
                    index = j;
                    break;
                }
            }
            // Sequence 0 ends a running level, 1 toggles the debug overlay, 2 opens all map points
            // and grid columns, 3 toggles the fps display, 4 uses a continue.
            switch (index) {
                case 0: {
                    if (GameCore.gameState == 0 && GameCore.ballGame != null && GameCore.ballGame.state == 0) {
                        GameCore.ballGame.finishLevel();
                    }
                    break;
                }
                case 1: {
                    GameCore.showDebugInfo = !GameCore.showDebugInfo;
                    break;
                }
                case 2: {
                    GameCore.maxLevel = 14;
                    GameCore.bestLevel = 14;
                    GameCore.unlockedLevels = 2;
                    break;
                }
                case 3: {
                    GameCore.showFps = !GameCore.showFps;
                    break;
                }
                case 4: {
                    if (GameCore.ballGame != null && GameCore.ballGame.state == 0) {
                        GameCore.ballGame.useContinue();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Only the latest key is down: a new press clears every other flag.
        for (int l = 0; l < GameCore.keyDown.length; ++l) {
            GameCore.keyDown[l] = false;
        }
        GameCore.keyDown[keyToAction(keyCode)] = true;
    }

    /**
     * Clears every down flag, even that of a key pressed after this one, and marks the released
     * key's slot in keyUp.
     */
    protected final void keyReleased(final int n) {
        if (paused) return;
        clearKeys();
        GameCore.keyUp[keyToAction(n)] = true;
    }

    private static void clearKeys() {
        for (int i = 0; i < GameCore.keyDown.length; ++i) {
            GameCore.keyDown[i] = false;
        }
    }

    /**
     * Reads without clearing, so a held key stays true on every pass until released or consumed.
     */
    static boolean isKeyDown(final int n) {
        return GameCore.keyDown[n];
    }

    /**
     * Returns the flag and clears it, so each press is acted on once.
     */
    static boolean consumeKey(final int n) {
        final boolean b = GameCore.keyDown[n];
        GameCore.keyDown[n] = false;
        return b;
    }

    /**
     * Level time in milliseconds, advanced by run only while the clock runs.
     */
    protected static final int now() {
        return (int)GameCore.playTime;
    }

    public static final void setPlaying(final boolean timeRunning) {
        GameCore.timeRunning = timeRunning;
    }

    /**
     * Sets defaults first, so a missing store or a short record leaves them for every field not
     * yet read. With createIfNecessary false, openRecordStore throws when the store doesn't exist,
     * and the method returns false.
     */
    private static boolean loadRecords() {
        GameCore.continues = 5;
        GameCore.levelTimes = new int[15];
        GameCore.levelScores = new int[15];
        GameCore.unlockedLevels = 0;
        try {
            if (GameCore.recordStore == null) {
                GameCore.recordStore = RecordStore.openRecordStore("ROCKNROLL", false);
            }
            if (GameCore.recordStore == null) {
                return false;
            }
            // Everything lives in record 1, read in exactly the order saveRecords writes it; a
            // change to one must be matched in the other.
            final byte[] record = GameCore.recordStore.getRecord(1);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            GameCore.clockDone = dataInputStream.readBoolean();
            GameCore.wonRecorded = dataInputStream.readBoolean();
            GameCore.helpSeen = dataInputStream.readBoolean();
            GameCore.gameMode = dataInputStream.readInt();
            GameCore.currentLevel = dataInputStream.readInt();
            GameCore.questLevel = dataInputStream.readInt();
            GameCore.timedModeSeen = dataInputStream.readBoolean();
            GameCore.quickModeSeen = dataInputStream.readBoolean();
            GameCore.maxLevel = dataInputStream.readInt();
            GameCore.bestLevel = dataInputStream.readInt();
            GameCore.unlockedLevels = dataInputStream.readInt();
            GameCore.selectedLanguage = dataInputStream.readInt();
            for (int i = 0; i < GameCore.levelTimes.length; ++i) {
                GameCore.levelTimes[i] = dataInputStream.readInt();
            }
            GameCore.continues = dataInputStream.readInt();
            for (int j = 0; j < GameCore.levelScores.length; ++j) {
                GameCore.levelScores[j] = dataInputStream.readInt();
            }
            GameCore.bestScore = dataInputStream.readInt();
            GameCore.currentScore = dataInputStream.readInt();
            GameCore.playerName = "";
            GameCore.nameCursor = 0;
            // the stored player name is skipped
            dataInputStream.readUTF();
            GameCore.reverseSteer = dataInputStream.readBoolean();
            dataInputStream.close();
            // The store is closed and the reference dropped, so saveRecords opens it again.
            GameCore.recordStore.closeRecordStore();
            GameCore.recordStore = null;
            System.gc();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes every progress field into one record: the first save adds it, as record 1 of a new
     * store, and later saves overwrite record 1. Errors are ignored, and the reference is dropped
     * afterwards.
     */
    protected static final void saveRecords() {
        try {
            if (GameCore.recordStore == null) {
                GameCore.recordStore = RecordStore.openRecordStore("ROCKNROLL", true);
            }
            if (GameCore.recordStore != null) {
                final ByteArrayOutputStream byteArrayOutputStream;
                final DataOutputStream dataOutputStream;
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream())).writeBoolean(GameCore.clockDone);
                dataOutputStream.writeBoolean(GameCore.wonRecorded);
                dataOutputStream.writeBoolean(GameCore.helpSeen);
                dataOutputStream.writeInt(GameCore.gameMode);
                dataOutputStream.writeInt(GameCore.currentLevel);
                dataOutputStream.writeInt(GameCore.questLevel);
                dataOutputStream.writeBoolean(GameCore.timedModeSeen);
                dataOutputStream.writeBoolean(GameCore.quickModeSeen);
                dataOutputStream.writeInt(GameCore.maxLevel);
                dataOutputStream.writeInt(GameCore.bestLevel);
                dataOutputStream.writeInt(GameCore.unlockedLevels);
                dataOutputStream.writeInt(GameCore.selectedLanguage);
                for (int i = 0; i < GameCore.levelTimes.length; ++i) {
                    dataOutputStream.writeInt(GameCore.levelTimes[i]);
                }
                dataOutputStream.writeInt(GameCore.continues);
                for (int j = 0; j < GameCore.levelScores.length; ++j) {
                    dataOutputStream.writeInt(GameCore.levelScores[j]);
                }
                dataOutputStream.writeInt(GameCore.bestScore);
                dataOutputStream.writeInt(GameCore.currentScore);
                dataOutputStream.writeUTF(GameCore.playerName);
                dataOutputStream.writeBoolean(GameCore.reverseSteer);
                dataOutputStream.flush();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                if (GameCore.recordStore.getNumRecords() == 0) {
                    GameCore.recordStore.addRecord(byteArray, 0, byteArray.length);
                }
                else {
                    GameCore.recordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
            }
            GameCore.recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        GameCore.recordStore = null;
        System.gc();
    }

    /**
     * Splash and title are reloaded on every call, because loading step 0 frees them; roll, rock
     * and sky load once and are kept.
     */
    private static void loadSplashImages() {
        GameCore.splashImage = loadImage("/rocknrollsplash.png");
        if (GameCore.rollImage == null) {
            GameCore.rollImage = loadImage("/roll.png");
        }
        if (GameCore.rockImage == null) {
            GameCore.rockImage = loadImage("/rock.png");
        }
        if (GameCore.skyImage == null) {
            GameCore.skyImage = loadImage("/skyspirit.png");
        }
        GameCore.titleImage = loadImage("/title.png");
    }

    /**
     * The file holds a short that is skipped, a count, then an x, y short pair per point. Pairs
     * are stored from the last index down, so the first pair read becomes the last point.
     */
    private static void loadMapPoints() {
        try {
            final DataInputStream resource = openResource("/mappointsNew.dat");
            resource.readShort();
            final int[][] array = new int[resource.readShort()][2];
            GameCore.mapPoints = array;
            for (int i = array.length - 1; i >= 0; --i) {
                GameCore.mapPoints[i][0] = resource.readShort();
                GameCore.mapPoints[i][1] = resource.readShort();
            }
            resource.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Maps a key code to one of twelve action slots: 5 up, 6 down, 8 left, 9 right, 7 fire, 10
     * confirm and 11 back. Keypad digits 2, 4, 5, 6 and 8 map directly, other keys go through
     * getGameAction, and keys with no mapping land in slot 0, which run doesn't read.
     */
    private final short keyToAction(final int n) {
        int action = 0;
        switch (n) {
            case -11:
            case -7:
            case 11: {
                action = 11;
                break;
            }
            case -6:
            case 10: {
                action = 10;
                break;
            }
            case KEY_NUM2: {
                action = 5;
                break;
            }
            case KEY_NUM4: {
                action = 8;
                break;
            }
            case KEY_NUM5: {
                action = 7;
                break;
            }
            case KEY_NUM6: {
                action = 9;
                break;
            }
            case KEY_NUM8: {
                action = 6;
                break;
            }
            default: {
                switch (this.getGameAction(n)) {
                    case UP: {
                        action = 5;
                        break;
                    }
                    case LEFT: {
                        action = 8;
                        break;
                    }
                    case RIGHT: {
                        action = 9;
                        break;
                    }
                    case DOWN: {
                        action = 6;
                        break;
                    }
                    case FIRE: {
                        action = 7;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
        return (short)action;
    }

    /**
     * Called when the canvas is hidden: it pauses and marks the game as resumed.
     */
    protected final void hideNotify() {
        pauseGame();
        GameCore.resumed = true;
    }

    /**
     * Shows the pause screen and stops the level clock; only KEY_NUM5 in keyPressed clears paused.
     */
    private void pauseGame() {
        paused = true;
        // pause the running game, or stop the menu music
        if (GameCore.gameState == 0) {
            if (GameCore.ballGame != null) GameCore.ballGame.pauseGame();
        } else {
            MidiPlayer.stop();
        }
        GameCore.timeRunning = false;
    }

    protected final void showNotify() {
        if (paused) return; // the pause screen waits for key 5
        // The test reduces to the menu state: music restarts there if sound is on, while a level
        // stays paused by its own logic.
        if (GameCore.gameState != 0 && GameCore.gameState == 1) {
            if (GameCore.soundOn) {
                MidiPlayer.stop();
                startSound();
            }
        }
        // The next pass of run is skipped, the clock runs again, and keys held before hiding are
        // dropped.
        GameCore.skipFrame = true;
        GameCore.timeRunning = true;
        clearKeys();
    }

    /**
     * Returns null when the image can't be created.
     */
    public static final Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Throwable t) {}
        return image;
    }

    /**
     * Returns a value from 0 to |n| - 1, or 0 when n is 0. Example: random(6) gives 0 to 5.
     */
    public static final int random(final int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(GameCore.random.nextInt() % n);
    }

    /**
     * Clears the screen, then draws the header and the paged body through drawDialog.
     */
    private static void drawTwoLines(final Graphics graphics, final String str, final String str2) {
        clearScreen(graphics);
        drawDialog(graphics, str, str2, 0);
    }

    /**
     * Points 0, 5 and 10 start a zone and use markers 2 and 3. Other points use markers 0 and 1,
     * with the higher one meaning lit. Points up to maxLevel are lit, and the point at questLevel
     * blinks 200 ms on, 200 ms off.
     */
    private static void drawMap(final Graphics graphics) {
        int n = 0;
        int n2 = 0;
        if (GameCore.mapImage != null) {
            // The map is centered, and n, n2 are its top-left corner on screen.
            n = (GameCore.screenWidth - GameCore.mapImage.getWidth()) / 2;
            n2 = (GameCore.screenHeight - GameCore.mapImage.getHeight()) / 2;
        }
        try {
            int questLevel;
            // A quest level of -1 is shown as point 0.
            if ((questLevel = GameCore.questLevel) == -1) {
                questLevel = 0;
            }
            for (int i = 0; i < GameCore.mapPoints.length; ++i) {
                final int n3 = GameCore.mapPoints[i][0];
                final int n4 = GameCore.mapPoints[i][1];
                // Scales from the 176 by 220 layout to the map image. Example: point (88, 110) on
                // a 240 by 300 map lands at (120, 150).
                final int n5 = n3 * GameCore.mapImage.getWidth() / 176;
                final int n6 = n4 * GameCore.mapImage.getHeight() / 220;
                boolean lit = false;
                boolean zoneStart = false;
                if (i == 0 || i == 5 || i == 10) {
                    zoneStart = true;
                }
                if (i <= GameCore.maxLevel) {
                    lit = true;
                }
                if (i == questLevel) {
                    if (System.currentTimeMillis() % 400L < 200L) {
                        lit = true;
                    }
                    else {
                        lit = false;
                    }
                }
                int n7;
                if (zoneStart) {
                    if (lit) {
                        n7 = 3;
                    }
                    else {
                        n7 = 2;
                    }
                }
                else if (lit) {
                    n7 = 1;
                }
                else {
                    n7 = 0;
                }
                final Image image = GameCore.markerImages[n7];
                final int width = image.getWidth();
                // Centers the marker on the point, using its width for both axes.
                graphics.drawImage(image, n5 - width / 2 + n, n6 - width / 2 + n2, Graphics.TOP | Graphics.LEFT);
            }
            int n9;
            // Zone heading: points 0-4 use text 33, points 5-9 text 32, and 10 and up text 34. The
            // point's name is text 17 + questLevel.
            if (questLevel < 5) {
                n9 = 1;
            }
            else if (questLevel < 10) {
                n9 = 0;
            }
            else {
                n9 = 2;
            }
            setFont(1);
            drawWrappedText(graphics, getText(n9 + 32), 0, 0, 0, GameCore.screenWidth, true, 0, 0);
            int n10 = 0 + GameCore.lineHeight;
            setFont(2);
            n10 += GameCore.lineHeight;
            GameCore.statusText = getText(questLevel + 17);
            drawCentered(graphics, GameCore.statusText, n10);
        }
        catch (Exception ex) {}
    }

    /**
     * Seconds to " m:ss" with a leading space. Example: 125 gives " 2:05" and 60 gives " 1:00".
     */
    static String formatTime(final int n) {
        String str = " " + n / 60 + ":";
        int n2;
        if ((n2 = n % 60) < 10) {
            str += "0";
        }
        return str + n2;
    }

    /**
     * True only in grid mode when all five levels of the current level's group have a time.
     * Example: currentLevel 7 checks levels 5 to 9.
     */
    static boolean isZoneComplete() {
        if (GameCore.gameMode == 1) {
            final int zone = GameCore.currentLevel / 5;
            boolean complete = true;
            for (int i = 0; i < 5; ++i) {
                if (GameCore.levelTimes[zone * 5 + i] == 0) {
                    complete = false;
                }
            }
            return complete;
        }
        return false;
    }

    /**
     * Stores the time and saves when the level had no time or the new one is lower, and returns
     * whether it did. Example: stored 70, new 65, so 65 is saved and true is returned.
     */
    static boolean saveTime(final int n) {
        boolean b = false;
        final int n2;
        if ((n2 = GameCore.levelTimes[GameCore.currentLevel]) == 0 || n < n2) {
            GameCore.levelTimes[GameCore.currentLevel] = n;
            saveRecords();
            b = true;
        }
        return b;
    }

    /**
     * Selects the sprite sheet, its charset, its spacing and lineHeight. Font 4 has only digits,
     * ':' and '/', so letters drawn in it take no width.
     */
    static final void setFont(final int n) {
        if (n == 0 || n == 1) {
            GameCore.charset = "0123456789'*,()/\\?\u00bf.:!\u00a1+-#%;@^~ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00a8<>";
        }
        else if (n == 4) {
            GameCore.charset = "0123456789:/";
        }
        else {
            GameCore.charset = "0123456789'*,()/\\?\u00bf.:!\u00a1+-#%;@^~ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00a8<>";
        }
        GameCore.currentFont = GameCore.fonts[n];
        fontOffset = fontSpacing[n];
        lineHeight = GameCore.currentFont.getMaxHeight(0);
    }

    /**
     * Draws glyph by glyph from x n and returns the total advance, so the caller can place the
     * next text.
     */
    protected static final int drawText(final Graphics graphics, final String s, final int n, final int n2) {
        int n3 = n;
        for (int i = 0; i < s.length(); ++i) {
            n3 += drawChar(graphics, s.charAt(i), n3, n2);
        }
        return n3 - n;
    }

    /**
     * Draws one character at (n, n2), or only measures it when graphics is null, and returns its
     * advance. A space advances 2/3 of glyph 0's width, without fontOffset. A character not in
     * charset draws nothing and advances 0.
     */
    private static int drawChar(final Graphics graphics, final char c, final int n, final int n2) {
        if (c == ' ') return GameCore.currentFont.widths[0] * 2 / 3;
        // accented letters are drawn as their base letter plus an accent glyph
        char c3;
        switch (c) {
            case '\u00c0': case '\u00c1': case '\u00c2': case '\u00c3': case '\u00c4': case '\u00c5':
                c3 = 'A';
                break;
            case '\u00c8': case '\u00c9': case '\u00ca': case '\u00cb':
                c3 = 'E';
                break;
            case '\u00cc': case '\u00cd': case '\u00ce': case '\u00cf':
                c3 = 'I';
                break;
            case '\u00d0':
                c3 = 'D';
                break;
            case '\u00d1':
                c3 = 'N';
                break;
            case '\u00d2': case '\u00d3': case '\u00d4': case '\u00d5': case '\u00d6':
                c3 = 'O';
                break;
            case '\u00d8':
                c3 = 'O';
                break;
            case '\u00d9': case '\u00da': case '\u00db': case '\u00dc':
                c3 = 'U';
                break;
            case '\u00dd':
                c3 = 'Y';
                break;
            case '\u00de': case '\u00fe':
                c3 = 'b';
                break;
            case '\u00e0': case '\u00e1': case '\u00e2': case '\u00e3': case '\u00e4': case '\u00e5':
                c3 = 'a';
                break;
            case '\u00e8': case '\u00e9': case '\u00ea': case '\u00eb':
                c3 = 'e';
                break;
            case '\u00ec': case '\u00ed': case '\u00ee': case '\u00ef':
                c3 = 'i';
                break;
            case '\u00f1':
                c3 = 'n';
                break;
            case '\u00f2': case '\u00f3': case '\u00f4': case '\u00f5': case '\u00f6': case '\u00f8':
                c3 = 'o';
                break;
            case '\u00f9': case '\u00fa': case '\u00fb': case '\u00fc':
                c3 = 'u';
                break;
            case '\u00fd': case '\u00ff':
                c3 = 'y';
                break;
            default:
                c3 = c;
                break;
        }
        final int index;
        // '~' is in charset but is drawn with no width, since drawWrappedText uses it as a
        // paragraph mark.
        if ((index = GameCore.charset.indexOf(c3)) == -1 || c == '~') {
            return 0;
        }
        // The advance is the base glyph's width plus the font spacing; an accent adds none.
        final int width = GameCore.currentFont.widths[index] + GameCore.fontOffset;
        if (graphics != null) {
            GameCore.currentFont.drawFrame(graphics, index, n, n2, false);
            int accent;
            switch (c) {
                case '\u00c0': case '\u00c8': case '\u00cc': case '\u00d2': case '\u00d9':
                case '\u00e0': case '\u00e8': case '\u00ec': case '\u00f2': case '\u00f9':
                    accent = 96;
                    break;
                case '\u00c1': case '\u00c9': case '\u00cd': case '\u00d3': case '\u00da': case '\u00dd':
                case '\u00e1': case '\u00e9': case '\u00ed': case '\u00f3': case '\u00fa': case '\u00fd':
                    accent = 39;
                    break;
                case '\u00c2': case '\u00ca': case '\u00ce': case '\u00d4': case '\u00db':
                case '\u00e2': case '\u00ea': case '\u00ee': case '\u00f4': case '\u00fb':
                    accent = 94;
                    break;
                case '\u00c3': case '\u00d1': case '\u00d5': case '\u00e3': case '\u00f1': case '\u00f5':
                    accent = 126;
                    break;
                case '\u00c4': case '\u00cb': case '\u00cf': case '\u00d6': case '\u00dc':
                case '\u00e4': case '\u00eb': case '\u00ef': case '\u00f6': case '\u00fc': case '\u00ff':
                    accent = 168;
                    break;
                case '\u00c5': case '\u00e5':
                    accent = 176;
                    break;
                case '\u00d0':
                    accent = 45;
                    break;
                case '\u00d8': case '\u00f8':
                    accent = 47;
                    break;
                default:
                    accent = 65535;
                    break;
            }
            final int index2;
            // The accent is looked up in charset as a character code, and one that isn't there
            // draws nothing, so 65535 means no accent. A found accent is centered over the base
            // glyph one pixel higher.
            if ((index2 = GameCore.charset.indexOf(accent)) >= 0) {
                GameCore.currentFont.drawFrame(graphics, index2, n + (GameCore.currentFont.widths[index] - GameCore.currentFont.widths[index2] >> 1), n2 - 1, false);
            }
        }
        return width;
    }

    static void setClip(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(n, n2, n3, n4);
    }

    /**
     * Sums drawChar advances without drawing, so it matches what drawText would draw in the
     * current font.
     */
    public static int textWidth(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            n += drawChar(null, s.charAt(i), 0, 0);
        }
        return n;
    }

    /**
     * Draws the list of text numbers as a vertically centered column between y n3 and the soft key
     * line, in font 1 for entry n and font 0 for the others. Example: five entries with lineHeight
     * 20, a 16-pixel font-2 line, n3 40 and height 320 start at y (264 - 100) / 2 + 40 = 122.
     */
    static void drawCursorFrame(final Graphics graphics, final byte[] array, final int n, final int font, final int n2, final int n3) {
        setFont(2);
        final int selLineH = lineHeight;
        setFont(1);

        graphics.setColor(255, 255, 255);
        final int h = lineHeight * array.length;

        final int bottomY = screenHeight - (n3 + selLineH);
        int y = (bottomY - h) / 2 + n3;
        for (int i = 0; i < array.length; i++) {
            setFont(i == n ? 1 : 0);
            y += drawWrappedText(graphics, getText(array[i]), 0, y, 0, screenWidth, true, 0, 0);
        }
    }

    /**
     * Lays s out in lines no wider than n4 minus twice the margin n, each centered between the
     * margins, from y n2 with n3 extra pixels between lines, and returns the height used; with
     * graphics null it only measures. Lines break after the last space or '@' that fits, or at a
     * '.', and always at '\n' or '~'; '~' also ends a paragraph and adds a blank line. Example:
     * two lines of height 20 with n3 1 return 41.
     */
    protected static final int drawWrappedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final boolean b, final int n5, final int n6) {
        final int maxWidth = n4 - (n << 1);
        int lineWidth = 0;
        int y = n2;
        int lineStart = 0;
        int lineEnd = 0;
        int breakIndex = 0;
        int breakWidth = 0;
        int paragraphEnd = 0;
        GameCore.currentFont.setShowBounds(false);
        boolean lineDone = false;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            final int charWidth = drawChar(null, char1, 0, 0);
            // When the next character would reach the limit, the line ends at the last break point
            // and the scan restarts there; with no break point yet, the line keeps growing.
            if (lineWidth + charWidth >= maxWidth && breakWidth != 0) {
                lineEnd = breakIndex;
                i = breakIndex;
                lineDone = true;
                lineWidth = breakWidth - textWidth(" ");
            }
            if (char1 == ' ' || char1 == '@') {
                breakIndex = i + 1;
                breakWidth = lineWidth;
                lineWidth += charWidth;
            }
            else if (char1 == '.') {
                breakIndex = i;
                breakWidth = lineWidth;
                lineWidth += charWidth;
            }
            else if (char1 == '\n') {
                lineEnd = i + 1;
                lineDone = true;
            }
            else if (char1 == '~') {
                lineEnd = i + 1;
                lineDone = true;
                paragraphEnd = i + 1;
            }
            else {
                lineWidth += charWidth;
            }
            if (i == s.length() - 1) {
                lineEnd = i + 1;
                lineDone = true;
            }
            if (!lineDone) continue;
            int j = lineStart;
            lineStart = lineEnd;
            // a negative result is the index where the text no longer fits
            if (n6 != 0 && y + GameCore.lineHeight + n3 > n6) {
                if (graphics != null) {
                    return -lineEnd;
                }
                // Measuring returns the end of the last finished paragraph, so drawDialog pages
                // break at '~'. A text whose first paragraph alone overflows returns 0 and counts
                // as fitting.
                return -paragraphEnd;
            }
            int x = (maxWidth - lineWidth) / 2;
            // A trailing space is not drawn.
            if (lineEnd != 0 && s.charAt(lineEnd - 1) == ' ') {
                --lineEnd;
            }
            while (j < lineEnd) {
                x += drawChar(graphics, s.charAt(j), x + n, y);
                ++j;
            }
            y += GameCore.lineHeight + n3;
            if (lineEnd == paragraphEnd) {
                y += GameCore.lineHeight + n3;
            }
            lineWidth = 0;
            breakWidth = 0;
            lineDone = false;
        }
        GameCore.currentFont.setShowBounds(true);
        // Drawing leaves the clip at the full screen.
        if (graphics != null) {
            setClip(graphics, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
        return y - n3 - n2;
    }

    static void requestReset() {
        GameCore.pendingReset = true;
    }

    private static void clearScreen(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    /**
     * Down moves to the next entry and up to the previous one, clamped at both ends of
     * cursorFrames.
     */
    private static void updateCursorFrame() {
        if (consumeKey(6)) {
            if (++GameCore.cursorFrame >= GameCore.cursorFrames.length) {
                GameCore.cursorFrame = GameCore.cursorFrames.length - 1;
            }
        }
        else if (consumeKey(5) && --GameCore.cursorFrame < 0) {
            GameCore.cursorFrame = 0;
        }
    }

    /**
     * Starts a level: run's gameState 0 branch then runs the loading steps from 0.
     */
    private static void resetState() {
        GameCore.levelLoaded = false;
        GameCore.loadStep = 0;
        GameCore.gameState = 0;
    }

    /**
     * Shows a screen, first applying its side effects and redirections: 15 exits the MIDlet, 14
     * goes to the grid or map by gameMode, 22 and 23 pass through the intro pages until seen, 43
     * becomes 0, and 0 becomes 40 while help is unseen. Page and selection state are reset for the
     * new screen.
     */
    private void changeScreen(int currentScreen) {
        GameCore.menuSelection = 0;
        GameCore.pageCount = 0;
        if (currentScreen == 15) {
            MidiPlayer.stop();
            midlet.destroyApp(true);
        }
        if (currentScreen == 14) {
            if (GameCore.gameMode == 1) {
                currentScreen = 29;
            }
            else if (GameCore.gameMode == 0) {
                currentScreen = 28;
            }
        }
        // Screen 25 starts the selected map level: it raises maxLevel to it, saves, and switches
        // to the level state.
        if (currentScreen == 25) {
            GameCore.gameMode = 0;
            if (GameCore.questLevel > GameCore.maxLevel) {
                GameCore.maxLevel = GameCore.questLevel;
            }
            saveRecords();
            resetState();
        }
        else if (currentScreen == 22) {
            if (!GameCore.quickModeSeen) {
                currentScreen = 27;
            }
            else {
                currentScreen = 28;
            }
        }
        else if (currentScreen == 28) {
            if (!GameCore.quickModeSeen) {
                GameCore.quickModeSeen = true;
                saveRecords();
            }
        }
        else if (currentScreen == 24) {
            // Screen 24 starts the selected grid level. A locked column returns at once and leaves
            // the screen unchanged.
            if (GameCore.menuColumn > GameCore.unlockedLevels) {
                return;
            }
            if ((GameCore.currentLevel = GameCore.menuRow + 5 * GameCore.menuColumn) > GameCore.bestLevel) {
                GameCore.bestLevel = GameCore.currentLevel;
            }
            GameCore.gameMode = 1;
            saveRecords();
            GameCore.statusText = getText(2 + GameCore.currentLevel);
            resetState();
        }
        else if (currentScreen == 23) {
            if (!GameCore.timedModeSeen) {
                currentScreen = 26;
            }
            else {
                currentScreen = 29;
            }
        }
        else if (currentScreen == 43) {
            currentScreen = 0;
        }
        // The grid opens with its cursor on the current level. Example: currentLevel 13 gives
        // column 2, row 3.
        if (currentScreen == 29) {
            if (!GameCore.timedModeSeen) {
                GameCore.timedModeSeen = true;
                saveRecords();
            }
            GameCore.menuColumn = GameCore.currentLevel / 5;
            GameCore.menuRow = GameCore.currentLevel % 5;
        }

        if (currentScreen == 0 && !GameCore.helpSeen) {
            currentScreen = 40;
        }

        if (currentScreen != -1) {
            // Sets the list for the new screen, loads the map images for map and grid, and starts
            // the cursor on entry 0, except on the sound and steering screens, where it starts on
            // the setting in force.
            GameCore.cursorFrames = GameCore.screenCursors[currentScreen];
            if (currentScreen != 27 && currentScreen != 26) {
                if (currentScreen == 28) {
                    loadMenuImages();
                }
                else if (currentScreen == 29) {
                    loadMenuImages();
                }
            }
            GameCore.cursorFrame = 0;
            if (currentScreen == 37 && !GameCore.soundOn) {
                GameCore.cursorFrame = 1;
            }
            if (currentScreen == 53 && !GameCore.reverseSteer) {
                GameCore.cursorFrame = 1;
            }
            GameCore.currentScreen = currentScreen;
        }
    }

    /**
     * Back goes to screenBack for the current screen, where -1 means stay. The map and grid return
     * to screen 1, or to their intro page while it is unseen.
     */
    private void selectDefault() {
        int n = GameCore.screenBack[GameCore.currentScreen];
        if (GameCore.currentScreen == 29) {
            if (GameCore.timedModeSeen) {
                n = 1;
            }
            else {
                n = 26;
            }
        }
        else if (GameCore.currentScreen == 28) {
            if (GameCore.quickModeSeen) {
                n = 1;
            }
            else {
                n = 27;
            }
        }
        if (n != -1) {
            changeScreen(n);
        }
    }

    /**
     * Applies the setting chosen on screens 37 (sound), 38 (language), 53 (steering) and 39 (entry
     * 0 erases all progress and saves), then follows screenActions for the highlighted entry.
     * Example: entry 2 on screen 0 leads to screenActions[0][2], screen 4.
     */
    private void confirmSelection() {
        if (GameCore.currentScreen == 37) {
            if (GameCore.cursorFrame == 0) {
                startSound();
            }
            else if (GameCore.cursorFrame == 1) {
                GameCore.soundOn = false;
                MidiPlayer.stop();
            }
        }
        if (GameCore.currentScreen == 38) {
            loadLanguage(GameCore.cursorFrame);
        }
        if (GameCore.currentScreen == 53) {
            if (GameCore.cursorFrame == 0) {
                GameCore.reverseSteer = true;
                saveRecords();
            }
            else if (GameCore.cursorFrame == 1) {
                GameCore.reverseSteer = false;
                saveRecords();
            }
        }
        if (GameCore.currentScreen == 39 && GameCore.cursorFrame == 0) {
            GameCore.helpSeen = false;
            GameCore.bestLevel = -1;
            GameCore.maxLevel = -1;
            GameCore.unlockedLevels = 0;
            GameCore.currentLevel = 0;
            GameCore.questLevel = 0;
            GameCore.timedModeSeen = false;
            GameCore.quickModeSeen = false;
            GameCore.clockDone = false;
            GameCore.wonRecorded = false;
            GameCore.selectedLanguage = -1;
            GameCore.levelTimes = new int[15];
            GameCore.continues = 5;
            GameCore.levelScores = new int[15];
            GameCore.bestScore = 0;
            GameCore.currentScore = 0;
            GameCore.playerName = "";
            GameCore.nameCursor = 0;
            saveRecords();
        }
        int n = 0;
        if (GameCore.currentScreen != -1) {
            n = GameCore.screenActions[GameCore.currentScreen][GameCore.cursorFrame];
        }
        changeScreen(n);
    }

    /**
     * Turns music on with track 5, the menu track, looping.
     */
    private static void startSound() {
        GameCore.soundOn = true;
        MidiPlayer.play(5, -1);
    }

    static void stopSound() {
        GameCore.soundOn = false;
        MidiPlayer.stop();
    }

    /**
     * Stores and saves the choice before reloading the text, so the next start uses it.
     */
    private static void loadLanguage(final int language) {
        GameCore.selectedLanguage = language;
        saveRecords();
        loadText(GameCore.languageCodes[GameCore.selectedLanguage]);
    }

    static void drawCentered(final Graphics graphics, final Image image) {
        graphics.drawImage(image, (GameCore.screenWidth - image.getWidth()) / 2, (GameCore.screenHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the map, the four marker images and the point table; changeScreen calls it for map and
     * grid.
     */
    private static void loadMenuImages() {
        GameCore.mapImage = loadImage("/map.png");
        GameCore.markerImages = new Image[4];
        for (int i = 0; i < GameCore.markerImages.length; ++i) {
            GameCore.markerImages[i] = loadImage("/marker" + i + ".png");
        }
        loadMapPoints();
    }

    /**
     * Draws header s in font 1 at the top, then one page of s2 in font 2, centered vertically in
     * the space left, with "<" and ">" hints at the bottom. Pages are split once per screen, and
     * menuSelection chooses the page.
     */
    private static int drawDialog(final Graphics graphics, final String s, final String s2, final int n) {
        setFont(1);
        int n2 = 0;
        final int headerHeight = drawWrappedText(graphics, s, 2, 1, 1, GameCore.screenWidth - 2, true, 0, 0);
        if (s.length() != 0) {
            n2 = headerHeight + 0 + 5;
        }
        setFont(2);
        if (GameCore.pageCount == 0) {
            // split the text into pages that fit above the softkeys
            int page = 0;
            int offset = 0;
            String rest = s2;
            while (true) {
                rest = rest.substring(offset);
                final int n4;
                // Measures the rest of the text down to two lines above the bottom; a result of 0
                // or more means it fits.
                if ((n4 = drawWrappedText(null, rest, 4, n2, 1, GameCore.screenWidth - 4, true, 0, GameCore.screenHeight - (GameCore.lineHeight << 1))) >= 0) {
                    GameCore.pageBreaks[page] = s2.length();
                    break;
                }
                if (page == 0) {
                    // -n4 is the index just past the '~' that ends the page, so the page stops
                    // before the mark, and the next page starts after it, at pageBreaks + 1.
                    GameCore.pageBreaks[page] = -n4 - 1;
                }
                else {
                    // Offsets from the measured rest are turned into indices in the full text by
                    // adding the previous page end.
                    GameCore.pageBreaks[page] = -n4 + GameCore.pageBreaks[page - 1];
                    if (rest.length() <= -n4) {
                        break;
                    }
                }
                offset = -n4;
                ++page;
            }
            GameCore.pageCount = page + 1;
        }
        if (GameCore.menuSelection == 0) {
            final String substring = s2.substring(0, GameCore.pageBreaks[0]);
            drawWrappedText(graphics, substring, 4, n2 + (GameCore.screenHeight - n2 - GameCore.lineHeight - drawWrappedText(null, substring, 4, 0, 1, GameCore.screenWidth - 4, true, 0, 0)) / 2, 1, GameCore.screenWidth - 4, true, 0, 0);
        }
        else {
            final String substring2 = s2.substring(GameCore.pageBreaks[GameCore.menuSelection - 1] + 1, GameCore.pageBreaks[GameCore.menuSelection]);
            drawWrappedText(graphics, substring2, 4, n2 + (GameCore.screenHeight - n2 - GameCore.lineHeight - drawWrappedText(null, substring2, 4, 0, 1, GameCore.screenWidth - 4, true, 0, 0)) / 2, 1, GameCore.screenWidth - 4, true, 0, 0);
        }
        String str3 = "";
        if (GameCore.menuSelection > 0) {
            str3 += "< ";
        }
        else {
            str3 += "  ";
        }
        if (GameCore.menuSelection < GameCore.pageCount - 1) {
            str3 += ">";
        }
        drawCentered(graphics, str3, GameCore.screenHeight - GameCore.lineHeight);
        return 20;
    }

    /**
     * True only when all fifteen levels have a time above zero.
     */
    static boolean isClockComplete() {
        boolean unlocked = true;
        for (int i = 0; i < GameCore.levelTimes.length; ++i) {
            if (GameCore.levelTimes[i] <= 0) {
                unlocked = false;
            }
        }
        return unlocked;
    }

    /**
     * Reads "/<code>.bin": a short count, then that many UTF strings, which are joined into
     * textBuffer with each string's offset and length recorded. Example: "Play" and "Exit" get
     * offsets 0 and 4, both of length 4. A read error keeps whatever was loaded before it, and the
     * return value is null.
     */
    private static String[] loadText(final String s) {
        int n = 0;
        GameCore.textBuffer = new StringBuffer();
        try {
            final DataInputStream dataInputStream;
            final int length = (dataInputStream = openResource("/" + s + ".bin")).readShort();
            GameCore.textOffsets = new int[length];
            GameCore.textLengths = new int[length];
            for (int i = 0; i < length; ++i) {
                final String utf;
                final int length2 = (utf = dataInputStream.readUTF()).length();
                GameCore.textBuffer.append(utf);
                GameCore.textOffsets[i] = n;
                GameCore.textLengths[i] = length2;
                n += length2;
            }
            dataInputStream.close();
        }
        catch (Throwable t) {}
        return null;
    }

    /**
     * Returns text n as a slice of the joined buffer.
     */
    static String getText(final int n) {
        final int start = GameCore.textOffsets[n];
        return GameCore.textBuffer.toString().substring(start, start + GameCore.textLengths[n]);
    }

    /**
     * Scales the 8.8 vector in place to length 256. The larger component becomes ±256 and the
     * smaller one its ratio, then both are divided by sqrt(1 + ratio²). Example: (3, 4) becomes
     * (192, 256), then 400 under the root gives 320, and the result is (154, 205), about (0.6,
     * 0.8). Both components 0 divide by zero and throw.
     */
    public static final void normalize(final int[] array) {
        final int abs = Math.abs(array[0]);
        final int abs2 = Math.abs(array[1]);
        int n2;
        if (abs > abs2) {
            array[1] = (array[1] << 8) / abs;
            array[0] = ((array[0] < 0) ? -256 : 256);
            n2 = 256 + (int)((long)array[1] * (long)array[1] >> 8);
        }
        else {
            array[0] = (array[0] << 8) / abs2;
            array[1] = ((array[1] < 0) ? -256 : 256);
            n2 = 256 + (int)((long)array[0] * (long)array[0] >> 8);
        }
        final int n3 = (int)sqrtFixed(n2);
        array[0] = (int)divFixed(array[0], n3);
        array[1] = (int)divFixed(array[1], n3);
    }

    /**
     * Cosine in the units of sin. Adding 23040 (90 degrees) shifts sin by a quarter turn, so
     * cos(0) is 256.
     */
    public static final int cos(final int n) {
        return sin(n + 23040);
    }

    /**
     * Sine of n in degrees times 256 (92160 is a full turn), returned in 8.8 so sin of 90 degrees
     * is 256. The angle is folded into 0 to 90 degrees with the sign tracked.
     */
    public static final int sin(long n) {
        boolean b = false;
        if (n < 0L) {
            n = -n;
            b = true;
        }
        if (n > 92160L) {
            n %= 92160L;
        }
        if (n > 46080L) {
            n -= 46080L;
            b = !b;
        }
        if (n > 23040L) {
            n = 46080L - n;
        }
        // polynomial approximation in 16.16 fixed point
        final long x = n * 804L / 180L;
        final long x2 = x * x >> 8 >> 8;
        final long term = (498L * x2 >> 8 >> 8) - 10882L;
        final long poly = (term * x2 >> 8 >> 8) + 65536L;
        final long result = (poly * x >> 8 >> 15) + 1L >> 1;
        if (b) {
            return (int)-result;
        }
        return (int)result;
    }

    /**
     * Angle of the vector with components n and n2, in whole degrees from 0 to 359, where n2 = 0
     * gives 90 for n > 0 and 270 for n < 0. The origin gives -1, and so does a vector with n = 0.
     * Example: angleOf(256, 256) gives 45.
     */
    public static int angleOf(final int n, final int n2) {
        if (n2 == 0 && n == 0) {
            return -1;
        }
        if (n2 == 0 && n > 0) {
            return 90;
        }
        if (n2 == 0 && n < 0) {
            return 270;
        }
        // ratio is n / n2 in 8.8. Above 1.0 in magnitude, the arctangent of the inverse ratio is
        // taken and subtracted from plus or minus 90, which keeps atanFixed inside its range.
        final long ratio = divFixed((long)n << 8, (long)n2 << 8);
        long n5;
        if (ratio > 256L) {
            n5 = 90 - ((int)divFixed(atanFixed(divFixed((long)n2 << 8, (long)n << 8)) * 180L, 804L) >> 8);
        }
        else if (ratio < -256L) {
            n5 = -90 - ((int)divFixed(atanFixed(divFixed((long)n2 << 8, (long)n << 8)) * 180L, 804L) >> 8);
        }
        else {
            n5 = (int)divFixed(atanFixed(divFixed((long)n << 8, (long)n2 << 8)) * 180L, 804L) >> 8;
        }
        // The arctangent alone covers -90 to 90; the signs of n and the result pick the quadrant
        // and move it by 180 or 360.
        if (n5 > 0L && n > 0) {
            return (int)n5;
        }
        if (n5 < 0L && n > 0) {
            return (int)(n5 + 180L);
        }
        if (n5 < 0L && n < 0) {
            return (int)(n5 + 360L);
        }
        if (n5 > 0L && n < 0) {
            return (int)(n5 + 180L);
        }
        return -1;
    }

    /**
     * Odd polynomial in the 8.8 value n. For |n| up to 256 it approximates the arctangent in
     * radians times 256. Example: atanFixed(256) is 201, about pi/4 * 256. angleOf only passes
     * ratios within that range.
     */
    private static long atanFixed(final long n) {
        final long sq = n * n >> 8;
        final long t1 = (1365L * sq >> 8) - 5579L;
        final long t2 = (t1 * sq >> 8) + 11805L;
        final long t3 = (t2 * sq >> 8) - 21646L;
        final long t4 = (t3 * sq >> 8) + 65527L;
        return (t4 * n >> 8) >> 8;
    }

    /**
     * Product of two 8.8 values. Example: fixedMul(384, 512) is 768, 1.5 * 2.0 = 3.0.
     */
    public static long fixedMul(final long n, final long n2) {
        return n * n2 >> 8;
    }

    /**
     * Same as fixedMul but in int, so it overflows once |n * n2| passes 2^31 - 1.
     */
    public static int ratio(final int n, final int n2) {
        return n * n2 >> 8;
    }

    /**
     * Quotient n / n2 in 8.8, rounded half away from zero. Example: divFixed(512, 256) is 512 and
     * divFixed(-512, 256) is -512. n2 of 0 throws ArithmeticException.
     */
    public static long divFixed(final long n, final long n2) {
        if ((n >= 0L && n2 > 0L) || (n <= 0L && n2 < 0L)) {
            return ((n << 8) + (n2 >> 1)) / n2;
        }
        return ((n << 8) - (n2 >> 1)) / n2;
    }

    public static long abs(final long n) {
        return n < 0L ? -n : n;
    }

    /**
     * Cosine of an angle in whole degrees, in 8.8: the share of a speed that acts along a
     * direction that far from it.
     */
    public static int cosDegrees(final int n) {
        return cos((int)scaleUp(n));
    }

    /**
     * Whole number to 8.8.
     */
    public static long scaleUp(final long n) {
        return n << 8;
    }

    /**
     * The long is cast to int before the shift, so only values that fit in int convert correctly.
     * The arithmetic shift rounds down: scaleDown(-1) is -1.
     */
    public static int scaleDown(final long n) {
        return (int)n >> 8;
    }

    /**
     * Square root of an 8.8 value, in 8.8. Inputs above 1879048192 are quartered k times and the
     * root doubled k times at the end. Ten Newton steps from (n + 256) / 2 follow. Example: 1024
     * (4.0) goes 640, 525, 512 and stays at 512 (2.0).
     */
    private static long sqrtFixed(long n) {
        int n2 = 0;
        while (n > 1879048192L) {
            n >>= 2;
            ++n2;
        }
        long n3 = n + 256L >> 1;
        for (int i = 0; i < 10; ++i) {
            if (n3 > 0L) {
                n3 = n3 + divFixed(n, n3) >> 1;
            }
        }
        if (n2 > 0) {
            n3 <<= n2;
        }
        return n3;
    }

    /**
     * Length of an 8.8 vector. Example: (768, 1024) gives sqrtFixed(6400) = 1280, so 3, 4 gives 5.
     */
    public static long magnitude(final long n, final long n2) {
        return sqrtFixed((n * n >> 8) + (n2 * n2 >> 8));
    }

    public static long squareFixed(final long n) {
        return n * n >> 8;
    }

    /**
     * Projects the first vector onto the second: array3 = (a·b / b·b) * b, in 8.8. A zero second
     * vector divides by zero.
     */
    public static void project(final int[] array, final int[] array2, final int[] array3) {
        final long dotProduct = dot(array, array2);
        final long dotProduct2 = dot(array2, array2);
        array3[0] = (int)divFixed(dotProduct * array2[0] >> 8, dotProduct2);
        array3[1] = (int)divFixed(dotProduct * array2[1] >> 8, dotProduct2);
    }

    /**
     * The products are int, so components must stay below about 46340 in magnitude.
     */
    public static long dot(final int[] array, final int[] array2) {
        return (array[0] * array2[0] >> 8) + (array[1] * array2[1] >> 8);
    }

    /**
     * Rotates the point (n, n2) by angle n3 (degrees times 256): n*cos - n2*sin. The products
     * are int, so n and n2 must stay below 2^23 in magnitude.
     */
    public static int rotateX(final int n, final int n2, final int n3) {
        return (int)(n * cos(n3) - n2 * sin(n3)) >> 8;
    }

    /**
     * Second coordinate of the rotation: n*sin + n2*cos, with the same range rule as rotateX.
     */
    public static int rotateY(final int n, final int n2, final int n3) {
        return (int)(n * sin(n3) + n2 * cos(n3)) >> 8;
    }

    /**
     * Opens a resource by absolute path for DataInputStream reading.
     */
    private static DataInputStream openResource(final String s) {
        return new DataInputStream(s.getClass().getResourceAsStream(s));
    }

    /**
     * Reads a packed resource s whose header is an entry count, then per entry a UTF name, an int
     * offset and a skipped int. The last entry whose name ends with s2 wins, and its offset is
     * skipped from the end of the header. With no match the skip is -1, which skips nothing, and
     * null comes back if the resource can't be opened.
     */
    public static final DataInputStream openEntry(final String s, final String s2) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(GameCore.ownerClass.getResourceAsStream(s));
            final int int1 = dataInputStream.readInt();
            int int2 = -1;
            for (int i = 0; i < int1; ++i) {
                final String utf = dataInputStream.readUTF();
                final int int3 = dataInputStream.readInt();
                dataInputStream.readInt();
                if (utf.endsWith(s2)) {
                    int2 = int3;
                }
            }
            dataInputStream.skipBytes(int2);
        }
        catch (Throwable t) {}
        return dataInputStream;
    }

    /**
     * Sums every level score into currentScore and scoreToUpload.
     */
    static void computeTotalScore() {
        int n = 0;
        for (int i = 0; i < GameCore.levelScores.length; ++i) {
            n += GameCore.levelScores[i];
        }
        GameCore.currentScore = n;
        GameCore.scoreToUpload = n;
    }

    /**
     * Ends a map run: the best score is kept, map progress, continues and level scores are reset,
     * quickModeSeen is cleared so the intro shows again, and everything is saved.
     */
    static void finishGame() {
        if (GameCore.currentScore > GameCore.bestScore) {
            GameCore.bestScore = GameCore.currentScore;
        }
        System.out.println("**** set the highscore to upload as: " + GameCore.scoreToUpload);
        GameCore.scoreToUpload = GameCore.currentScore;
        GameCore.questLevel = 0;
        GameCore.maxLevel = 0;
        GameCore.continues = 5;
        GameCore.levelScores = new int[GameCore.levelScores.length];
        GameCore.currentScore = 0;
        GameCore.quickModeSeen = false;
        saveRecords();
    }

    /**
     * Draws text 111 and ten slots filled from playerName, with empty slots and spaces drawn as
     * dashes. The row is centered by the width of eleven dashes.
     */
    private static void drawNameEntry(final Graphics graphics) {
        drawWrappedText(graphics, getText(111), 0, GameCore.lineHeight, 0, GameCore.screenWidth, true, 0, 0);
        setFont(2);
        final int n = GameCore.screenHeight / 2 - GameCore.lineHeight;
        String substring = GameCore.playerName + "-----------";
        substring = substring.substring(0, 10);
        int n2 = (GameCore.screenWidth - textWidth("-----------")) / 2;
        for (int i = 0; i < 10; ++i) {
            String substring2 = "-";
            if (i < substring.length() && (substring2 = substring.substring(i, i + 1)).equals(" ")) {
                substring2 = "-";
            }
            // the cursor position blinks
            boolean visible = true;
            // The slot at nameCursor is hidden for the first 150 ms of every 400 ms.
            if (i == GameCore.nameCursor && System.currentTimeMillis() % 400L < 150L) {
                visible = false;
            }
            if (visible) {
                drawText(graphics, substring2, n2, n);
            }
            n2 += textWidth(substring2) + 1;
        }
    }
}
