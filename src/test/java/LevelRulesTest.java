/*
 * Reaches the first quest level once for the whole class, holds physics still by raising the pause
 * menu, and calls BallGame's collision and bounce methods directly on a ball placed by hand.
 * Positions and speeds are 8.8 fixed point and a maze cell is 47 pixels, so cell(row, column)
 * returns the index in the 13-wide tile array. still() resets pause, scale, zoom, velocity and
 * delayActive before each test, but tile and bomb changes carry over through the one shared
 * session.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play, on the first quest level held still (pause menu up, so the game thread
 * runs no physics): bounces, tile effects, and the pre-rotated blocks.
 */
public class LevelRulesTest {
	/**
	 * 47 * 256 = 12032, one cell in fixed point.
	 */
	private static final int CELL = 47 * 256;
	private static Phone phone;
	/**
	 * The BallGame instance taken from GameCore.ballGame, the target of every ball() call.
	 */
	private static Object game;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start("RockNRoll");
		phone.toMenu(0);
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.awaitScreen(28);
		phone.press(Phone.FIRE);
		phone.await("play", 20000, new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.state() == 0 && phone.number("GameCore", "loadStep") == 999 && phone.ballNumber("state") == 0;
			}
		});
		phone.set("BallGame", "pauseMenu", true);
		game = phone.get("GameCore", "ballGame");
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	/**
	 * Scale 64 is the factor in expected speeds such as 70 * 64; the game thread may run between
	 * tests, so each test starts from zero velocity.
	 */
	@Before
	public void still() throws Exception {
		phone.set("BallGame", "pauseMenu", true);
		phone.set("GameCore", "scale", 64);
		ball("setZoomLevel", new Class<?>[] {int.class}, 1);
		velocity(0, 0);
		phone.setBall("delayActive", false);
	}

	private static Object ball(String method, Class<?>[] types, Object... args) throws Exception {
		return phone.call("BallGame", method, game, types, args);
	}

	private static final Class<?>[] SIX = {int.class, int.class, int.class, int.class, int.class, int.class};

	private void at(int x, int y) throws Exception {
		phone.setBall("ballX", x);
		phone.setBall("ballY", y);
	}

	/** The ball at the centre of a maze cell. */
	private int cell(int row, int column) throws Exception {
		at(column * CELL, row * CELL);
		return row * 13 + column;
	}

	private void velocity(int x, int y) throws Exception {
		phone.set("BallGame", "velocityX", x);
		phone.set("BallGame", "velocityY", y);
	}

	private int vx() throws Exception {
		return phone.number("BallGame", "velocityX");
	}

	private int vy() throws Exception {
		return phone.number("BallGame", "velocityY");
	}

	private void collide() throws Exception {
		ball("checkTileCollisions", new Class<?>[0]);
	}

	private short[] tiles() throws Exception {
		return (short[]) phone.ball("tiles");
	}

	/**
	 * A ball half a radius inside the box's right side, moving left, hits side 270: vx flips and
	 * is damped by 117/256, and -117000 >> 8 floors to -458, so 458; the ball is put at CELL + r +
	 * 1. Overlapping the top-left corner gives about 45 degrees and reflects both axes; a ball far
	 * off returns -1 and keeps its speed.
	 */
	@Test
	public void boxSidesFlipAndDampCornersReflect() throws Exception {
		int r = phone.ballNumber("ballRadius");
		at(CELL + r / 2, 20 * 256);
		velocity(-1000, 0);
		assertEquals(270, ball("bounceOffRect", new Class<?>[] {int.class, int.class, int.class, int.class}, 0, 0, 47, 47));
		assertEquals(Math.abs(-1000 * 117 >> 8), vx());
		assertEquals(CELL + r + 1, phone.ballNumber("ballX"));

		at(-r / 3, -r / 3);
		velocity(1000, 1000);
		assertEquals(45, (Integer) ball("bounceOffRect", new Class<?>[] {int.class, int.class, int.class, int.class}, 0, 0, 47, 47), 1);
		assertTrue(vx() < 0 && vy() < 0);

		at(3 * CELL, 3 * CELL);
		velocity(1000, 1000);
		assertEquals(-1, ball("bounceOffRect", new Class<?>[] {int.class, int.class, int.class, int.class}, 0, 0, 47, 47));
		assertEquals(1000, vx());
	}

	/**
	 * Both shapes use corners (0, 0), (0, 47), (47, 47); the ball starts inside each, moving left
	 * and down, and must leave heading away from the slope or back towards the arc centre.
	 */
	@Test
	public void triangleAndCurvedCornerSendTheBallBackInside() throws Exception {
		at(27 * 256, 19 * 256);
		velocity(-1000, 1000);
		assertTrue((Integer) ball("bounceOffTriangle", SIX, 0, 0, 0, 47, 47, 47) != -1);
		assertTrue("away from the slope", vx() - vy() > 0);

		at(20 * 256, 30 * 256);
		velocity(-1000, 1000);
		assertTrue((Integer) ball("bounceOffQuad", SIX, 0, 0, 0, 47, 47, 47) != -1);
		assertTrue("back towards the arc centre", vx() > 0 && vy() < 0);
	}

	/**
	 * The circle's centre is (100, 100) pixels with radius 20 * 256; the ball starts 25 pixels
	 * right of it, moving left. Without the flag vx reverses but shrinks and the ball is moved out
	 * to centre + radius + r; with it vx is set to 70 * 64, 4480.
	 */
	@Test
	public void circlesDampOrThrowTheBallOut() throws Exception {
		int r = phone.ballNumber("ballRadius");
		Class<?>[] circle = {int.class, int.class, int.class, boolean.class};
		at((100 + 25) * 256, 100 * 256);
		velocity(-1000, 0);
		assertTrue((Integer) ball("bounceOffCircle", circle, 100, 100, 20 * 256, false) != -1);
		assertTrue(vx() > 0 && vx() < 1000);
		assertEquals(100 * 256 + 20 * 256 + r, phone.ballNumber("ballX"));

		at((100 + 25) * 256, 100 * 256);
		velocity(-1000, 0);
		ball("bounceOffCircle", circle, 100, 100, 20 * 256, true);
		assertEquals(70 * 64, vx());
	}

	/**
	 * The target at (1, 3) clears to -1, adds a hit and 500 points; the bonus ball at (3, 6)
	 * clears too, raises speedLevel to 2 and adds 250 more, 750 in all.
	 */
	@Test
	public void targetsAndBonusBallsAreCollected() throws Exception {
		int hits = phone.number("BallGame", "hitCount");
		int score = phone.ballNumber("score");
		int target = cell(1, 3);
		collide();
		assertEquals(-1, tiles()[target]);
		assertEquals(hits + 1, phone.number("BallGame", "hitCount"));
		assertEquals(score + 500, phone.ballNumber("score"));

		int bonus = cell(3, 6);
		collide();
		assertEquals(-1, tiles()[bonus]);
		assertEquals(2, phone.ballNumber("speedLevel"));
		assertEquals(score + 750, phone.ballNumber("score"));
	}

	/**
	 * The limit tile at (6, 2) cuts both vx and maxPower to speedLimit. The hazard at (4, 6) costs
	 * 50 points and sets delayActive only while blinkOn is true.
	 */
	@Test
	public void speedLimitCutsTheSpeedAndHazardsHurtOnlyWhileLit() throws Exception {
		cell(6, 2);
		velocity(20000, 0);
		phone.set("BallGame", "speedMagnitude", 20000L);
		collide();
		int limit = phone.ballNumber("speedLimit");
		assertEquals(limit, phone.ballNumber("maxPower"));
		assertEquals(limit, vx());

		int score = phone.ballNumber("score");
		cell(4, 6);
		phone.setBall("blinkOn", false);
		collide();
		assertEquals(score, phone.ballNumber("score"));
		phone.setBall("blinkOn", true);
		collide();
		assertEquals(score - 50, phone.ballNumber("score"));
		assertEquals(Boolean.TRUE, phone.ball("delayActive"));
	}

	/**
	 * bonusEndTime -1 means no bonus runs. The first bonus at (6, 10) sets an end after playTime,
	 * stores the remaining 33 seconds and adds 8 to timeBudget; a second at (2, 6) only pushes the
	 * end 8000 ms later.
	 */
	@Test
	public void timeBonusFreezesTheClockAndAnotherExtendsIt() throws Exception {
		phone.set("BallGame", "bonusEndTime", -1);
		phone.setBall("remainingTime", 33);
		int budget = phone.ballNumber("timeBudget");
		cell(6, 10);
		collide();
		int end = phone.number("BallGame", "bonusEndTime");
		assertTrue(end > phone.number("GameCore", "playTime"));
		assertEquals(33, phone.number("BallGame", "frozenSeconds"));
		assertEquals(budget + 8, phone.ballNumber("timeBudget"));
		cell(2, 6);
		collide();
		assertEquals(end + 8000, phone.number("BallGame", "bonusEndTime"));
	}

	/**
	 * The test writes into the game's own bombs array. Row 0 holds this cell's index; first
	 * contact sets stage 1 and a time 2000 to 2500 ms past playTime, before which contact costs
	 * nothing, and once that time has passed contact costs 50. The ball then moves to (6, 6) and
	 * physics runs until the stage reaches -1.
	 */
	@Test
	public void bombsArmThenHurtThenBlowUpInStages() throws Exception {
		int[][] bombs = (int[][]) phone.ball("bombs");
		int index = cell(10, 9);
		assertEquals(index, bombs[0][0]);
		collide();
		int now = phone.number("GameCore", "playTime");
		assertEquals(1, bombs[0][1]);
		assertTrue(bombs[0][2] >= now + 2000 && bombs[0][2] < now + 2500);
		int score = phone.ballNumber("score");
		collide();
		assertEquals(score, phone.ballNumber("score"));
		bombs[0][2] = now - 1;
		collide();
		assertEquals(score - 50, phone.ballNumber("score"));

		cell(6, 6);
		phone.set("BallGame", "pauseMenu", false);
		final int[] bomb = bombs[0];
		phone.await("the bomb to blow up", 5000, new Phone.Check() {
			public boolean holds() {
				return bomb[1] == -1;
			}
		});
	}

	/**
	 * Block 11 * 13 + 5 = 148 is hit from above at launch angle 180. A hit of 500 turns it to 15,
	 * one of 2000 to 16, another 2000 to -999; from 15 a single hit of 6000 goes straight to -999.
	 */
	@Test
	public void breakableBlocksCrackThenShatterByHitStrength() throws Exception {
		int block = 11 * 13 + 5;
		int r = phone.ballNumber("ballRadius");
		Object[][] hits = {{500L, 15}, {2000L, 16}, {2000L, -999}};
		for (Object[] hit : hits) {
			at(5 * CELL, 11 * CELL - CELL / 2 - r / 2);
			velocity(0, 1000);
			phone.set("BallGame", "launchAngle", 180);
			phone.set("BallGame", "speedMagnitude", hit[0]);
			collide();
			assertEquals("after a hit of " + hit[0], ((Integer) hit[1]).shortValue(), tiles()[block]);
		}
		tiles()[block] = 15;
		at(5 * CELL, 11 * CELL - CELL / 2 - r / 2);
		phone.set("BallGame", "launchAngle", 180);
		phone.set("BallGame", "speedMagnitude", 6000L);
		collide();
		assertEquals(-999, tiles()[block]);
	}

	/**
	 * The kicker at (9, 8) sets vx to 150 * 64 = 9600 and speedMagnitude to 5000. The push tile at
	 * (10, 7) acts only while pulseOn, setting vy to -120 * 64 and the ball at pixel row 470 - 23
	 * = 447 less its radius. The side pusher near (6, 4) acts only when pulsePrev is false, giving
	 * vx 1024. Tile 73, placed and then cleared, leaves animId 2.
	 */
	@Test
	public void pushersKickAndPushTilesDriveTheBall() throws Exception {
		cell(9, 8);
		collide();
		assertEquals(150 * 64, vx());
		assertEquals(5000L, phone.get("BallGame", "speedMagnitude"));

		velocity(0, 0);
		cell(10, 7);
		phone.setBall("pulseOn", false);
		collide();
		assertEquals(0, vy());
		phone.setBall("pulseOn", true);
		collide();
		assertEquals(-120 * 64, vy());
		assertEquals((10 * 47 - 47 / 2) * 256 - phone.ballNumber("ballRadius"), phone.ballNumber("ballY"));

		int r = phone.ballNumber("ballRadius");
		velocity(0, 0);
		at(4 * CELL + CELL / 2 + r / 2, 6 * CELL);
		phone.setBall("pulsePrev", true);
		collide();
		assertEquals(0, vx());
		phone.setBall("pulsePrev", false);
		at(4 * CELL + CELL / 2 + r / 2, 6 * CELL);
		collide();
		assertEquals(1024, vx());

		int trap = cell(1, 4);
		tiles()[trap] = 73;
		collide();
		tiles()[trap] = -1;
		assertEquals(2, phone.ballNumber("animId"));
	}

	/**
	 * 4608 is 18 degrees, so the side is (cos 18 + sin 18) times 47, about 322 * 4700 / 25600 =
	 * 59. Each block has four rotated entries starting at index * 4, and block 6 has none.
	 * drawRotated at 90 + 18 degrees onto a 240 by 320 image is read back at its centre pixel.
	 */
	@Test
	public void blocksArePreRotatedIntoSquaresOfTheirRealPixels() throws Exception {
		byte[][] widths = (byte[][]) phone.get("RotatedImageCanvas", "rotatedWidths");
		short[][] pixels = (short[][]) phone.get("RotatedImageCanvas", "rotatedPixels");
		int side = (GameCore.cos(4608) + GameCore.sin(4608)) * 4700 / 25600;
		assertEquals(47, widths[49][0]);
		assertEquals(side, widths[49][1]);
		short[] first = pixels[49 * 4];
		assertEquals(side * side, first.length);
		assertEquals((short) 0xF0E0, first[side / 2 * side + side / 2]);
		assertEquals(0, first[0]);
		assertNull(pixels[6 * 4]);

		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		Class<?>[] draw = {Graphics.class, int.class, int.class, int.class, int.class};
		phone.call("RotatedImageCanvas", "drawRotated", null, draw, g, 49, 23040 + 4608, 120, 160);
		int[] argb = new int[1];
		screen.getRGB(argb, 0, 1, 120, 160, 1, 1);
		assertEquals(0xEE00, argb[0] & 0xffffff);
	}
}
