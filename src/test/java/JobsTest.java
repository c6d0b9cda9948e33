/*
 * Drives the game end to end inside an emulated phone. Phone starts a MIDlet by class name, key
 * presses go in, and each test waits on state and screen numbers or reads and writes GameCore and
 * ball-game fields by reflection. Most tests reach the menu through menu(), and playLevel with
 * awaitPlay brings the first level to live play. Key sequences of star, four digits and star then
 * lose the ball (4444) or win the level (0000), so outcomes are checked without real play. Each
 * test owns one Phone, which stop() ends after the test even when it fails.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** One test a job of the game, driven through RockNRoll (or DRMMidlet) as a player would. */
public class JobsTest {
	/**
	 * Set by each test; stays null if a test fails before starting one, which stop() allows for.
	 */
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) phone.stop();
	}

	/**
	 * Calls GameCore.getText statically (null target), so the string comes from whichever language
	 * is selected at that moment.
	 */
	private String text(int index) throws Exception {
		return (String) phone.call("GameCore", "getText", null, new Class<?>[] {int.class}, index);
	}

	/**
	 * The argument to toMenu is the language entry picked on the way; 1 gives French, as the
	 * language test shows.
	 */
	private Phone menu() throws Exception {
		phone = Phone.start("RockNRoll");
		phone.toMenu(0);
		return phone;
	}

	/** From the main menu: Play, then quest (entry 0) or clock (entry 1), to the first level's play. */
	private void playLevel(int modeEntry, int introScreen, int chooser) throws Exception {
		// Screen 1 is the mode chooser; the intro and chooser screens differ by mode, 27 and 28
		// for quest, 26 and 29 for clock.
		phone.press(Phone.FIRE);
		phone.awaitScreen(1);
		if (modeEntry == 1) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.awaitScreen(introScreen);
		phone.press(Phone.FIRE);
		phone.awaitScreen(chooser);
		phone.press(Phone.FIRE);
		awaitPlay();
	}

	/**
	 * State 0 is play; loadStep reaching 999 and ball state 0 together mark that loading and the
	 * countdown are over, with 20 seconds allowed for both.
	 */
	private void awaitPlay() throws Exception {
		phone.awaitState(0);
		phone.await("play after the countdown", 20000, new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.number("GameCore", "loadStep") == 999 && phone.ballNumber("state") == 0;
			}
		});
	}

	private void awaitBall(final int state) throws Exception {
		phone.await("ball game state " + state, 10000, new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.ballNumber("state") == state;
			}
		});
	}

	private void type(int... keys) throws Exception {
		phone.press(keys);
	}

	/**
	 * States 2, 7, 3 and 8 are expected in that order on a 240 by 320 screen: FIRE leaves 2, the
	 * left soft key on 7 leads to 3, and FIRE there to 8.
	 */
	@Test
	public void startUpShowsThreeSplashesThenTheLanguageChooser() throws Exception {
		phone = Phone.start("RockNRoll");
		phone.awaitState(2);
		assertEquals(240, phone.number("GameCore", "screenWidth"));
		assertEquals(320, phone.number("GameCore", "screenHeight"));
		assertTrue(phone.number("GameCore", "lineHeight") > 0);
		phone.press(Phone.FIRE);
		phone.awaitState(7);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitState(3);
		phone.press(Phone.FIRE);
		phone.awaitState(8);
	}

	/**
	 * Options is main-menu entry 1 (screen 3) and its entry 1 opens the language list, screen 38;
	 * three DOWNs there pick entry 3, whose text 42 reads Ja.
	 */
	@Test
	public void languageIsChosenFirstAndAgainFromOptions() throws Exception {
		phone = Phone.start("RockNRoll");
		phone.toMenu(1);
		assertEquals(1, phone.number("GameCore", "selectedLanguage"));
		assertEquals("Oui", text(42));
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(3);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(38);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(3);
		assertEquals(3, phone.number("GameCore", "selectedLanguage"));
		assertEquals("Ja", text(42));
	}

	/**
	 * Three FIREs pass state 2 to 8, FIRE picks a language and reaches 9, and FIRE there leaves
	 * sound on at screen 10. Options entry 0 is the sound screen, 37, whose cursor starts on frame
	 * 0; DOWN then FIRE turns sound off.
	 */
	@Test
	public void soundIsAskedAfterTheSplashesAndSwitchedInOptions() throws Exception {
		phone = Phone.start("RockNRoll");
		phone.awaitState(2);
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.awaitState(8);
		phone.press(Phone.FIRE);
		phone.awaitState(9);
		phone.press(Phone.FIRE);
		phone.awaitScreen(10);
		assertEquals(Boolean.TRUE, phone.get("GameCore", "soundOn"));
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(3);
		phone.press(Phone.FIRE);
		phone.awaitScreen(37);
		assertEquals(0, phone.number("GameCore", "cursorFrame"));
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(3);
		assertEquals(Boolean.FALSE, phone.get("GameCore", "soundOn"));
	}

	/**
	 * RIGHT_SOFT twice passes through screen 32 to 40. The inner loop presses DOWN entry times
	 * each pass, so it expects the cursor back on the first entry whenever 40 shows again; entries
	 * 0 to 3 lead to screens 1, 3, 4 and 5.
	 */
	@Test
	public void titleLeadsToTheMainMenuAndItsEntries() throws Exception {
		menu();
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitScreen(32);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitScreen(40);
		int[] targets = {1, 3, 4, 5};
		for (int entry = 0; entry < targets.length; entry++) {
			for (int i = 0; i < entry; i++) phone.press(Phone.DOWN);
			phone.press(Phone.FIRE);
			phone.awaitScreen(targets[entry]);
			phone.press(Phone.RIGHT_SOFT);
			phone.awaitScreen(40);
		}
	}

	/**
	 * Help is main-menu entry 2, screen 4; its pages are screens 33 to 36, and FIRE on a page
	 * returns to 4, again with the cursor expected back at the top.
	 */
	@Test
	public void helpOpensItsFourPages() throws Exception {
		menu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(4);
		for (int page = 0; page < 4; page++) {
			for (int i = 0; i < page; i++) phone.press(Phone.DOWN);
			phone.press(Phone.FIRE);
			phone.awaitScreen(33 + page);
			phone.press(Phone.FIRE);
			phone.awaitScreen(4);
		}
	}

	/**
	 * The About screen is polled until GameCore's appVersion equals the midlet.version system
	 * property, while text 48 itself still holds the <version> placeholder.
	 */
	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		menu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(5);
		phone.await("the version drawn", 5000, new Phone.Check() {
			public boolean holds() throws Exception {
				return System.getProperty("midlet.version").equals(phone.get("GameCore", "appVersion"));
			}
		});
		assertTrue(text(48).contains("<version>"));
	}

	/**
	 * The quest starts with five continues. Losing the ball gives ball state 1 and costs one;
	 * after a retry, winning gives state 2, FIRE leads to state 8 and FIRE again back to the map,
	 * screen 28, with questLevel and maxLevel both 1.
	 */
	@Test
	public void questLevelIsRetriedThenFinishedAndTheMapMovesOn() throws Exception {
		menu();
		playLevel(0, 27, 28);
		assertEquals(0, phone.number("GameCore", "gameMode"));
		assertEquals(5, phone.number("GameCore", "continues"));
		type(Phone.STAR, '4', '4', '4', '4', Phone.STAR);
		awaitBall(1);
		assertEquals(4, phone.number("GameCore", "continues"));
		phone.press(Phone.FIRE);
		awaitPlay();
		type(Phone.STAR, '0', '0', '0', '0', Phone.STAR);
		awaitBall(2);
		phone.press(Phone.FIRE);
		awaitBall(8);
		phone.press(Phone.FIRE);
		phone.awaitScreen(28);
		assertEquals(1, phone.number("GameCore", "questLevel"));
		assertEquals(1, phone.number("GameCore", "maxLevel"));
	}

	/**
	 * With continues forced to 1, a lost ball gives state 9 instead of 1; after FIRE to screen 0,
	 * continues are back at 5 and maxLevel is still 0.
	 */
	@Test
	public void questEndsInGameOverWhenTheLastBallIsLost() throws Exception {
		menu();
		playLevel(0, 27, 28);
		phone.set("GameCore", "continues", 1);
		type(Phone.STAR, '4', '4', '4', '4', Phone.STAR);
		awaitBall(9);
		phone.press(Phone.FIRE);
		phone.awaitScreen(0);
		assertEquals(5, phone.number("GameCore", "continues"));
		assertEquals(0, phone.number("GameCore", "maxLevel"));
	}

	/**
	 * questLevel 14 is the fifteenth point, so winning there leads to screen 41 rather than back
	 * to the map.
	 */
	@Test
	public void questShowsItsEndAfterTheFifteenthPoint() throws Exception {
		menu();
		playLevel(0, 27, 28);
		phone.set("GameCore", "questLevel", 14);
		type(Phone.STAR, '0', '0', '0', '0', Phone.STAR);
		awaitBall(2);
		phone.press(Phone.FIRE, Phone.FIRE);
		phone.awaitScreen(41);
		phone.press(Phone.FIRE);
		phone.awaitScreen(0);
	}

	/**
	 * The test relies on writing into the array that phone.get returns, so levels 1 to 4 count as
	 * already timed. The one-second sleep lets play time pass so level 0's recorded time is
	 * positive; winning then unlocks one group, moves currentLevel to 5 and menuColumn to 1.
	 */
	@Test
	public void clockLevelRecordsItsTimeAndUnlocksTheNextGroup() throws Exception {
		menu();
		int[] times = (int[]) phone.get("GameCore", "levelTimes");
		for (int level = 1; level < 5; level++) times[level] = 30;
		playLevel(1, 26, 29);
		assertEquals(1, phone.number("GameCore", "gameMode"));
		assertTrue(phone.ballNumber("remainingTime") > 0);
		Thread.sleep(1200);
		type(Phone.STAR, '0', '0', '0', '0', Phone.STAR);
		awaitBall(2);
		phone.press(Phone.FIRE);
		phone.awaitScreen(29);
		times = (int[]) phone.get("GameCore", "levelTimes");
		assertTrue(times[0] > 0);
		assertEquals(1, phone.number("GameCore", "unlockedLevels"));
		assertEquals(5, phone.number("GameCore", "currentLevel"));
		assertEquals(1, phone.number("GameCore", "menuColumn"));
	}

	/**
	 * With levels 1 to 14 already timed, winning level 0 gives every level a time, so screen 42
	 * shows and clockDone turns true.
	 */
	@Test
	public void clockShowsItsEndWhenEveryLevelHasATime() throws Exception {
		menu();
		int[] times = (int[]) phone.get("GameCore", "levelTimes");
		for (int level = 1; level < 15; level++) times[level] = 30;
		playLevel(1, 26, 29);
		Thread.sleep(1200);
		type(Phone.STAR, '0', '0', '0', '0', Phone.STAR);
		awaitBall(2);
		phone.press(Phone.FIRE);
		phone.awaitScreen(42);
		assertEquals(Boolean.TRUE, phone.get("GameCore", "clockDone"));
	}

	/**
	 * 169 tiles make a 13 by 13 maze, the same width that LevelRulesTest uses for tile indices.
	 */
	@Test
	public void levelLoadsItsTilesBlocksAndArtThenCountsDown() throws Exception {
		menu();
		playLevel(0, 27, 28);
		assertEquals(169, ((short[]) phone.ball("tiles")).length);
		int loaded = phone.number("RotatedImageCanvas", "loadedCount");
		assertTrue(loaded > 20);
		// frames 10, 83 and 84 load but stay upright
		assertEquals(loaded - 3, phone.number("RotatedImageCanvas", "readyCount"));
		// the scan stops at the last block, 99
		assertEquals(99, phone.number("RotatedImageCanvas", "loadIndex"));
		assertEquals(2, phone.ballNumber("totalTargets"));
		assertEquals(9, phone.ballNumber("stepIndex"));
		assertNotNull(((Object[]) phone.ball("ballImageSets"))[2]);
	}

	/**
	 * The ball's y grows over 300 ms with no input. Holding RIGHT for 300 ms through GameCore's
	 * key handlers is expected to leave aimAngle strictly between 0 and a full turn, 92160.
	 */
	@Test
	public void playTurnsTheMazeAndGravityRollsTheBall() throws Exception {
		menu();
		playLevel(0, 27, 28);
		int y = phone.ballNumber("ballY");
		Thread.sleep(300);
		assertTrue("the ball falls", phone.ballNumber("ballY") > y);
		Object canvas = phone.canvas();
		phone.call("GameCore", "keyPressed", canvas, new Class<?>[] {int.class}, Phone.RIGHT);
		Thread.sleep(300);
		phone.call("GameCore", "keyReleased", canvas, new Class<?>[] {int.class}, Phone.RIGHT);
		int angle = phone.number("BallGame", "aimAngle");
		assertTrue(angle > 0 && angle < 92160);
	}

	/**
	 * RIGHT_SOFT raises the pause menu; after DOWN, DOWN, FIRE, soundOn is expected true and
	 * option 2 holds 101. The next entry opens sub-state 1, which RIGHT_SOFT closes, and the one
	 * after resumes. hideNotify raises the menu again and sets the canvas's own paused field,
	 * which FIRE clears; UP, FIRE, FIRE ends at screen 0.
	 */
	@Test
	public void pauseMenuTogglesSoundAndResumes() throws Exception {
		menu();
		playLevel(0, 27, 28);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Boolean.TRUE, phone.get("BallGame", "pauseMenu"));
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(Boolean.TRUE, phone.get("GameCore", "soundOn"));
		assertEquals(101, ((byte[]) phone.get("BallGame", "menuOptions"))[2]);
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(1, phone.ballNumber("pauseSubState"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.ballNumber("pauseSubState"));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(Boolean.FALSE, phone.get("BallGame", "pauseMenu"));
		phone.call("GameCore", "hideNotify", phone.canvas(), new Class<?>[0]);
		assertEquals(Boolean.TRUE, phone.get("BallGame", "pauseMenu"));
		assertEquals(Boolean.TRUE, phone.read(phone.type("GameCore"), phone.canvas(), "paused"));
		phone.press(Phone.FIRE);
		assertEquals(Boolean.FALSE, phone.read(phone.type("GameCore"), phone.canvas(), "paused"));
		phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
		phone.awaitScreen(0);
	}

	/**
	 * maxLevel is set to 6 first so the reset has progress to clear. Options entries 3 and 4 open
	 * screens 54 and 53; on 53 the cursor starts on frame 1 and UP then FIRE turns reverseSteer
	 * on. Entry 2 is screen 39, where FIRE sets maxLevel and selectedLanguage back to -1.
	 */
	@Test
	public void optionsResetProgressShowBestScoreAndReverseSteering() throws Exception {
		menu();
		phone.set("GameCore", "maxLevel", 6);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(3);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(54);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitScreen(3);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(53);
		assertEquals(1, phone.number("GameCore", "cursorFrame"));
		phone.press(Phone.UP, Phone.FIRE);
		phone.awaitScreen(3);
		assertEquals(Boolean.TRUE, phone.get("GameCore", "reverseSteer"));
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(39);
		phone.press(Phone.FIRE);
		phone.awaitScreen(3);
		assertEquals(-1, phone.number("GameCore", "maxLevel"));
		assertEquals(-1, phone.number("GameCore", "selectedLanguage"));
	}

	/**
	 * The second start is handed the stopped phone, and the test expects the language picked in
	 * the first run: three FIREs now reach state 9 without stopping at chooser 8, and entry 2
	 * reads Sì.
	 */
	@Test
	public void progressIsKeptWhenTheMidletStartsAgain() throws Exception {
		phone = Phone.start("RockNRoll");
		phone.toMenu(2);
		phone.stop();
		phone = Phone.start("RockNRoll", phone);
		phone.awaitState(2);
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.awaitState(9);
		assertEquals(2, phone.number("GameCore", "selectedLanguage"));
		assertEquals("Sì", text(42));
	}

	/**
	 * *2222* sets maxLevel to 14 and unlockedLevels to 2, *3333* turns showFps on and *1111*
	 * showDebugInfo.
	 */
	@Test
	public void keySequencesUnlockAndToggleOverlays() throws Exception {
		menu();
		type(Phone.STAR, '2', '2', '2', '2', Phone.STAR);
		assertEquals(14, phone.number("GameCore", "maxLevel"));
		assertEquals(2, phone.number("GameCore", "unlockedLevels"));
		type(Phone.STAR, '3', '3', '3', '3', Phone.STAR);
		assertEquals(Boolean.TRUE, phone.get("GameCore", "showFps"));
		type(Phone.STAR, '1', '1', '1', '1', Phone.STAR);
		assertEquals(Boolean.TRUE, phone.get("GameCore", "showDebugInfo"));
	}

	/**
	 * Exit is main-menu entry 4, the confirm screen 32; FIRE there leads to 15.
	 */
	@Test
	public void exitAsksThenDestroysTheMidlet() throws Exception {
		menu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitScreen(32);
		phone.press(Phone.FIRE);
		phone.awaitScreen(15);
	}

	@Test
	public void licenceWrapperRefusesAndEndsTheMidlet() throws Exception {
		phone = Phone.start("DRMMidlet");
		// The refusal can end DRMMidlet before Phone.start returns, which then finds no MIDlet or
		// the emulator's launcher, which only comes after notifyDestroyed.
		if (phone.midlet == null || phone.midlet instanceof org.microemu.app.launcher.Launcher) return;
		// quitRequested is read from the DRMMidlet instance itself; after it is set, RockNRoll's
		// game field is expected to be null and the MIDlet's context to be gone.
		phone.await("the refusal", 5000, new Phone.Check() {
			public boolean holds() throws Exception {
				return Boolean.TRUE.equals(Phone.read(phone.type("DRMMidlet"), phone.midlet, "quitRequested"));
			}
		});
		assertNull(phone.get("RockNRoll", "game"));
		phone.await("the MIDlet to end", 5000, new Phone.Check() {
			public boolean holds() {
				return org.microemu.MIDletBridge.getMIDletContext(phone.midlet) == null;
			}
		});
	}

	/**
	 * pauseApp marks the canvas paused, and a Form takes the display as an interrupting screen
	 * would. resumed is cleared first so that its true value after startApp comes from that call,
	 * which must also put the same canvas back; FIRE then unpauses it.
	 */
	@Test
	public void resumeShowsThePausedGameAgain() throws Exception {
		menu();
		Object canvas = phone.canvas();
		phone.midlet.getClass().getMethod("pauseApp").invoke(phone.midlet);
		assertEquals(Boolean.TRUE, phone.read(phone.type("GameCore"), canvas, "paused"));
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(phone.midlet);
		display.setCurrent(new javax.microedition.lcdui.Form("call"));
		Thread.sleep(200);
		phone.set("GameCore", "resumed", false);
		phone.midlet.getClass().getMethod("startApp").invoke(phone.midlet);
		Thread.sleep(300);
		assertSame(canvas, display.getCurrent());
		assertEquals(Boolean.TRUE, phone.get("GameCore", "resumed"));
		assertSame(canvas, phone.canvas());
		phone.press(Phone.FIRE);
		assertEquals(Boolean.FALSE, phone.read(phone.type("GameCore"), canvas, "paused"));
	}
}
