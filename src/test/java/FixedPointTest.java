/*
 * Calls GameCore's static fixed-point helpers directly, with 256 standing for 1.0, and compares
 * their results with hand-worked values. Animation objects are stepped by repeated update calls to
 * check stepped moves and frame sequences.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCore's 8.8 fixed-point helpers and Animation moves, called directly. */
public class FixedPointTest {
	@Test
	public void sineTakesDegreesTimes256AndFoldsEveryQuadrant() {
		// Angles are degrees times 256: 23040 is 90 degrees and 11520 is 45, whose sine of 0.7071
		// gives about 181, hence the tolerance of 1.
		assertEquals(256, GameCore.sin(23040));
		assertEquals(-256, GameCore.sin(-23040));
		assertEquals(181, GameCore.sin(11520), 1);
		// 46080 + 11520 is 225 degrees, in the third quadrant, so the sign turns negative; 92160
		// is a full turn and gives 0.
		assertEquals(-181, GameCore.sin(46080 + 11520), 1);
		assertEquals(0, GameCore.sin(92160));
		assertEquals(256, GameCore.cos(0));
		assertEquals(0, GameCore.cos(23040), 1);
		assertEquals(256, GameCore.cosDegrees(0));
		assertEquals(-256, GameCore.cosDegrees(180));
		assertEquals(0, GameCore.cosDegrees(90), 1);
	}

	@Test
	public void angleOfGivesWholeDegreesByQuadrant() {
		assertEquals(-1, GameCore.angleOf(0, 0));
		assertEquals(90, GameCore.angleOf(256, 0));
		assertEquals(270, GameCore.angleOf(-256, 0));
		assertEquals(45, GameCore.angleOf(256, 256), 1);
		assertEquals(135, GameCore.angleOf(256, -256), 1);
		assertEquals(225, GameCore.angleOf(-256, -256), 1);
		assertEquals(315, GameCore.angleOf(-256, 256), 1);
	}

	@Test
	public void lengthUsesTheSquareRoot() {
		// 768 and 1024 are 3 and 4, so the length is 5, or 1280.
		assertEquals(1280, GameCore.magnitude(768, 1024), 2);
		assertEquals(0, GameCore.magnitude(0, 0));
		assertEquals(256 * 100, GameCore.magnitude(256 * 60, 256 * 80), 2);
	}

	@Test
	public void divisionRoundsToNearestAwayFromZero() {
		// 256 / 768 is one third, 85.33 in 8.8, which rounds to 85; 512 / 768 is 170.67, which
		// rounds up to 171.
		assertEquals(85, GameCore.divFixed(256, 768));
		assertEquals(-85, GameCore.divFixed(-256, 768));
		assertEquals(-85, GameCore.divFixed(256, -768));
		assertEquals(171, GameCore.divFixed(512, 768));
		assertEquals(384, GameCore.fixedMul(512, 192));
		assertEquals(384, GameCore.ratio(512, 192));
		assertEquals(-1, GameCore.scaleDown(-1));
		assertEquals(7, GameCore.abs(-7));
	}

	@Test
	public void normalizeScalesToLength256AndProjects() {
		// (3, 4) has length 5, so scaling it to 256 gives 153.6 and 204.8, rounded to 154 and 205.
		int[] v = {3, 4};
		GameCore.normalize(v);
		assertArrayEquals(new int[] {154, 205}, v);
		int[] negative = {-512, 0};
		GameCore.normalize(negative);
		assertArrayEquals(new int[] {-256, 0}, negative);
		int[] projection = new int[2];
		GameCore.project(new int[] {256, 512}, new int[] {0, 256}, projection);
		assertArrayEquals(new int[] {0, 512}, projection);
		assertEquals(256 + 512, GameCore.dot(new int[] {256, 512}, new int[] {256, 256}));
	}

	@Test
	public void animationMovesInHundredthsAndSnapsToTheEnd() {
		Animation a = new Animation();
		// Moving from (0, 0) to (10, -5) with a last argument of 3 is expected to advance x by 3
		// per update and stop at 10 on the fourth, with stepTotal back at 0.
		a.startMove(0, 0, 10, -5, 3);
		int[] xs = new int[4];
		for (int i = 0; i < 4; i++) {
			a.update();
			xs[i] = a.posX;
		}
		assertArrayEquals(new int[] {3, 6, 9, 10}, xs);
		assertEquals(-5, a.posY);
		assertEquals(0, a.stepTotal);
	}

	@Test
	public void animationFramesLoopOrEnd() throws Exception {
		Animation a = new Animation();
		a.frameSequence = new int[] {4, 7};
		a.loop = true;
		int[] frames = new int[4];
		for (int i = 0; i < 4; i++) {
			a.update();
			frames[i] = a.frameNumber;
			// The short sleeps let time pass between updates; with loop set, the expected 4, 7, 7,
			// 4 wraps back to the first frame.
			Thread.sleep(2);
		}
		assertArrayEquals(new int[] {4, 7, 7, 4}, frames);
		Animation once = new Animation();
		once.frameSequence = new int[] {4};
		once.update();
		Thread.sleep(2);
		once.update();
		// Without loop, sequenceIndex ends at -1 while frameNumber keeps the last frame shown, 4.
		assertEquals(-1, once.sequenceIndex);
		Thread.sleep(2);
		once.update();
		assertEquals(4, once.frameNumber);
	}
}
