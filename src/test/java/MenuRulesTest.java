import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: records, texts, packed resources, fonts, wrapping, screens, keys. */
public class MenuRulesTest {
	private static Phone phone;
	private static Object canvas;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start("RockNRoll");
		phone.toMenu(0);
		canvas = phone.canvas();
		game("hideNotify", new Class<?>[0]);
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	private static Object game(String method, Class<?>[] types, Object... args) throws Exception {
		return phone.call("GameCore", method, canvas, types, args);
	}

	private static final Class<?>[] INT = {int.class};

	private int screen(int target) throws Exception {
		game("changeScreen", INT, target);
		return phone.screen();
	}

	@Test
	public void recordsRoundTripAndAMissingStoreKeepsTheDefaults() throws Exception {
		phone.set("GameCore", "maxLevel", 7);
		phone.set("GameCore", "reverseSteer", true);
		((int[]) phone.get("GameCore", "levelTimes"))[3] = 42;
		game("saveRecords", new Class<?>[0]);
		phone.set("GameCore", "maxLevel", 0);
		phone.set("GameCore", "reverseSteer", false);
		assertEquals(Boolean.TRUE, game("loadRecords", new Class<?>[0]));
		assertEquals(7, phone.number("GameCore", "maxLevel"));
		assertEquals(Boolean.TRUE, phone.get("GameCore", "reverseSteer"));
		assertEquals(42, ((int[]) phone.get("GameCore", "levelTimes"))[3]);

		RecordStore.deleteRecordStore("ROCKNROLL");
		phone.set("GameCore", "continues", 2);
		assertEquals(Boolean.FALSE, game("loadRecords", new Class<?>[0]));
		assertEquals(5, phone.number("GameCore", "continues"));
		assertEquals(0, ((int[]) phone.get("GameCore", "levelTimes"))[3]);
	}

	@Test
	public void textsLoadPerLanguage() throws Exception {
		game("loadText", new Class<?>[] {String.class}, "ES");
		assertEquals(125, ((int[]) phone.get("GameCore", "textOffsets")).length);
		assertEquals("Sí", game("getText", INT, 42));
		assertEquals("", game("getText", INT, 41));
		assertEquals("Deutsch", game("getText", INT, 83));
		game("loadText", new Class<?>[] {String.class}, "EN");
		assertEquals("Yes", game("getText", INT, 42));
	}

	@Test
	public void packedLookupTakesTheLastMatchAndStaysAtTheBodiesWithoutOne() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(3);
		String[] names = {"/a.map", "/xb.map", "/b.map"};
		for (int i = 0; i < 3; i++) {
			out.writeUTF(names[i]);
			out.writeInt(i);
			out.writeInt(0);
		}
		out.write(new byte[] {10, 11, 12});
		File pak = new File(MenuRulesTest.class.getResource("/").toURI().getPath(), "lookup.pak");
		FileOutputStream file = new FileOutputStream(pak);
		file.write(bytes.toByteArray());
		file.close();
		Phone.write(GameCore.class, null, "ownerClass", MenuRulesTest.class);
		assertEquals(12, GameCore.openEntry("/lookup.pak", "b.map").readByte());
		assertEquals(10, GameCore.openEntry("/lookup.pak", "/none.map").readByte());
		DataInputStream tiles = (DataInputStream) phone.call("GameCore", "openEntry", null,
				new Class<?>[] {String.class, String.class}, "/maps.pak", "/game.properties");
		tiles.readByte();
		assertEquals(109, tiles.readUnsignedByte());
	}

	@Test
	public void spriteSheetClipsEachFrameAndSurvivesAShortFile() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] header = {2, 20, 0};
		int[][] frames = {{0, 1, 8, 9, 0, 0, 0}, {2, 0, 10, 12, 0, 8, 0}};
		for (int v : header) out.writeInt(v);
		for (int[] frame : frames) for (int v : frame) out.writeInt(v);
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(12, sheet.getMaxHeight(0));
		sheet.setImage(0, Image.createImage(20, 12));
		GameCore.screenWidth = 240;
		GameCore.screenHeight = 320;
		Graphics g = Image.createImage(100, 100).getGraphics();
		sheet.setShowBounds(false);
		sheet.drawFrame(g, 1, 30, 40, false);
		assertArrayEquals(new int[] {32, 40, 10, 12}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
		sheet.setShowBounds(true);
		sheet.drawFrame(g, 0, 30, 40, false);
		assertEquals(0, g.getClipX());

		SpriteSheet cut = new SpriteSheet();
		byte[] part = new byte[12 + 28 + 10];
		System.arraycopy(bytes.toByteArray(), 0, part, 0, part.length);
		cut.load(new DataInputStream(new ByteArrayInputStream(part)));
		assertEquals(9, cut.getMaxHeight(0));
	}

	@Test
	public void wrappingBreaksAtSpacesAndDialogsSplitIntoPages() throws Exception {
		Class<?>[] wrap = {Graphics.class, String.class, int.class, int.class, int.class, int.class, boolean.class, int.class, int.class};
		game("setFont", INT, 2);
		int line = phone.number("GameCore", "lineHeight");
		assertEquals(line, game("drawWrappedText", wrap, null, "aaaa bbbb", 0, 0, 0, 240, true, 0, 0));
		assertEquals(2 * line, game("drawWrappedText", wrap, null, "aaaa bbbb", 0, 0, 0, 60, true, 0, 0));
		assertEquals(3 * line, game("drawWrappedText", wrap, null, "a~b", 0, 0, 0, 240, true, 0, 0));
		assertEquals(2 * line, game("drawWrappedText", wrap, null, "a\nb", 0, 0, 0, 240, true, 0, 0));
		assertEquals(-4, game("drawWrappedText", wrap, null, "a~b~c", 0, 0, 0, 240, true, 0, 3 * line));

		StringBuilder text = new StringBuilder();
		while (text.length() < 2000) text.append("word word word word word word word word word word~");
		phone.set("GameCore", "pageCount", 0);
		phone.set("GameCore", "menuSelection", 0);
		Graphics g = Image.createImage(240, 320).getGraphics();
		game("drawDialog", new Class<?>[] {Graphics.class, String.class, String.class, int.class}, g, "Help", text.toString(), 0);
		int pages = phone.number("GameCore", "pageCount");
		assertTrue(pages > 1);
		int[] breaks = (int[]) phone.get("GameCore", "pageBreaks");
		for (int i = 1; i < pages; i++) assertTrue(breaks[i] > breaks[i - 1]);
		assertEquals(text.length(), breaks[pages - 1]);
	}

	@Test
	public void screensRedirectByModeAndWhatWasSeen() throws Exception {
		phone.set("GameCore", "gameMode", 1);
		assertEquals(29, screen(14));
		phone.set("GameCore", "gameMode", 0);
		assertEquals(28, screen(14));
		phone.set("GameCore", "quickModeSeen", false);
		assertEquals(27, screen(22));
		screen(28);
		assertEquals(28, screen(22));
		phone.set("GameCore", "timedModeSeen", false);
		assertEquals(26, screen(23));
		screen(29);
		assertEquals(29, screen(23));
		phone.set("GameCore", "helpSeen", false);
		assertEquals(40, screen(43));
		phone.set("GameCore", "helpSeen", true);
		assertEquals(0, screen(0));
		screen(29);
		phone.set("GameCore", "menuColumn", 2);
		phone.set("GameCore", "unlockedLevels", 1);
		assertEquals(29, screen(24));
		assertEquals(1, phone.number("GameCore", "gameState"));
		game("selectDefault", new Class<?>[0]);
		assertEquals(1, phone.screen());
		screen(29);
		phone.set("GameCore", "timedModeSeen", false);
		game("selectDefault", new Class<?>[0]);
		assertEquals(26, phone.screen());
		screen(35);
		game("selectDefault", new Class<?>[0]);
		assertEquals(4, phone.screen());
	}

	@Test
	public void keysMapToActionsAndSequencesNeedAllSixKeys() throws Exception {
		int[][] map = {{-6, 10}, {-7, 11}, {50, 5}, {52, 8}, {53, 7}, {54, 9}, {56, 6}, {35, 0}};
		for (int[] pair : map) {
			assertEquals("key " + pair[0], (short) pair[1], game("keyToAction", INT, pair[0]));
		}
		phone.set("GameCore", "showFps", false);
		Phone.write(phone.type("GameCore"), canvas, "paused", false);
		int[] wrong = {42, '3', '3', '3', '4', 42};
		for (int key : wrong) game("keyPressed", INT, key);
		assertEquals(Boolean.FALSE, phone.get("GameCore", "showFps"));
		int[] right = {42, '3', '3', '3', '3', 42};
		for (int key : right) game("keyPressed", INT, key);
		assertEquals(Boolean.TRUE, phone.get("GameCore", "showFps"));
		game("hideNotify", new Class<?>[0]);
		game("keyPressed", INT, 49);
		assertEquals(42, ((int[]) phone.get("GameCore", "keyHistory"))[5]);
	}

	@Test
	public void clockTimesKeepTheBestAndUnlockPerZone() throws Exception {
		phone.set("GameCore", "levelTimes", new int[15]);
		phone.set("GameCore", "gameMode", 1);
		phone.set("GameCore", "currentLevel", 7);
		Class<?>[] none = new Class<?>[0];
		assertEquals(Boolean.TRUE, game("saveTime", INT, 50));
		assertEquals(Boolean.FALSE, game("saveTime", INT, 60));
		assertEquals(Boolean.TRUE, game("saveTime", INT, 40));
		assertEquals(40, ((int[]) phone.get("GameCore", "levelTimes"))[7]);
		assertEquals(Boolean.FALSE, game("isZoneComplete", none));
		int[] times = (int[]) phone.get("GameCore", "levelTimes");
		for (int level = 5; level < 10; level++) times[level] = 30;
		assertEquals(Boolean.TRUE, game("isZoneComplete", none));
		phone.set("GameCore", "gameMode", 0);
		assertEquals(Boolean.FALSE, game("isZoneComplete", none));
		assertEquals(Boolean.FALSE, game("isClockComplete", none));
		for (int level = 0; level < 15; level++) times[level] = 30;
		assertEquals(Boolean.TRUE, game("isClockComplete", none));
	}
}
