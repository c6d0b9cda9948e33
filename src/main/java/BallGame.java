/*
 * Runs one level of a ball game played in a maze that the player turns. Content is loaded in
 * stages chosen by GameCore.loadStep, then update advances physics, tile effects, timers and
 * screens, and paint draws them. processPhase must walk the load steps in order: choose the
 * scenery variant, read the tile table, scan the map (which also flags the tile frames
 * RotatedImageCanvas must load), load blocks, load ball frames, load other images, then reset the
 * level, which starts the intro. update is a state machine on the state field, with the pause menu
 * layered over it. During play it moves the ball in sub-steps, and each sub-step calls
 * checkTileCollisions, whose bounce helpers write ballX, ballY, velocityX and velocityY directly.
 * paint reads the same fields, drawing the maze turned by aimAngle around a ball kept at screen
 * centre, and paintTiles also advances the countdown of shattering tiles.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Velocity, aim angle, freeze timer, hit count and the tile tables are static, so they outlive one
 * instance until resetLevel or processPhase overwrites them.
 */
public final class BallGame
{
	/**
	 * Quest points for this attempt: +500 per target, +250 per bonus ball, +100 per shattered tile
	 * and -50 per penalty. finishLevel clamps a negative value to 0 before recording it.
	 */
	private int score = 0;

	/**
	 * Full and empty images of the quest progress bar. paintPlayField draws the empty one, then
	 * the full one clipped to the share of targets collected.
	 */
	private Image notesFull;
	private Image notesEmpty;

	private int animFrame;// cycled when a bonus tile is collected while sound is on

	// number of animated background objects of each type, per variant
	private static int[][] objectCounts =
	{
			{ 2, 3 },

			{ 1, 2, 0, 1, 1 },

			{ 1, 1, 1 },

	};

	/**
	 * Top-left of the counter icon, set by paintPlayField in quest mode. The flying counter sprite
	 * heads here and is drawn only while it is above hudY.
	 */
	private int hudX = 0;
	private int hudY = 0;

	/**
	 * Sprite showing the counter icon. It flies from screen centre towards hudX, hudY each time a
	 * target is collected, and update moves it only while state is 0.
	 */
	private Animation explosion;

	private int litBumper;// cell of the power bumper that pushed the ball this step, drawn lit

	private Image[] explosionImages;// images for explosion animation

	/**
	 * Row layout is [cell, state, time]. State 0 means untouched, and 1 means armed until the time
	 * in column 2 passes. update then steps it to 2, to 3 and to -1, and paintTiles shows blast
	 * images for stages 1 to 3 once that time has passed.
	 */
	private int[][] bombs;// per bomb: cell position, state, explode time

	/**
	 * -1 when idle. applyPenalty sets it to 0, and updateTimers counts it 1, 2, 3, 4 before
	 * putting it back to -1, so it runs for four updates. While it runs, paintPlayField shows no
	 * impact frame.
	 */
	private int flashTimer = -1;

	/**
	 * Set by finishLevel when a clock-mode record opens the next group of levels. It makes the
	 * results screen show text 92 instead of the record or default line.
	 */
	private boolean groupUnlocked;

	/**
	 * Result of GameCore.saveTime in clock mode. It chooses text 93 over text 52 on the results
	 * screen.
	 */
	private boolean newRecord;

	/**
	 * Seconds left when a clock level is finished, taken from the running or the frozen clock. The
	 * results screen shows timeBudget minus this value. Quest mode stores 1.
	 */
	private int timeLeft;

	/**
	 * Only entry 0 is read, by resetLevel, to time the first intro step. Later steps use
	 * stepDurations.
	 */
	private static int[] introDurations = { 500, 500, 500, 500 };// ms

	/**
	 * Intro images in load order. frameIndex entries index this list through images.
	 */
	private static String[] imagePaths =
			{ "/3.png", "/2.png", "/1.png", "/flag1.png", "/flag2.png" };

	private static Image[] images;

	/**
	 * Milliseconds each intro step stays up, read from index 1 on. With the 500 ms first step, the
	 * nine steps take 500 + 500 + 500 + 6 * 200 = 2700 ms.
	 */
	private static int[] stepDurations = { 500, 500, 500, 200, 200, 200, 200, 200, 200 };

	/**
	 * Steps 0 to 2 show images 0, 1 and 2, and steps 3 to 8 alternate images 3 and 4. paint shifts
	 * image 3 right and image 4 left by a quarter of their width.
	 */
	private static int[] frameIndex = { 0, 1, 2, 3, 4, 3, 4, 3, 4 }; // array for indexing images

	/**
	 * GameCore.now() time at which the intro moves on to the next step.
	 */
	private int nextStepTime;

	private int stepIndex;

	private boolean timedOut = false;// was time running out?

	/**
	 * Scenery set 0 to 2, chosen in load step 3 from the mode and the level. It selects the fill
	 * colour, the background image, the music and the background object tables.
	 */
	private int variant;

	/**
	 * Copied from GameCore.gameMode. 0 uses quest maps, targets, score and continues. 1 uses clock
	 * maps, a countdown and time records.
	 */
	private int mode;

	/**
	 * GameCore.now() time when the clock freeze started by onTargetHit ends, or -1 when no freeze
	 * runs. While it is set, update does not recompute remainingTime.
	 */
	private static int bonusEndTime = -1;

	/**
	 * Remaining seconds captured when a freeze starts. The clock HUD shows this value, and
	 * finishLevel uses it as the time left while the freeze runs.
	 */
	private static int frozenSeconds = -1;

	/**
	 * Scenery sprites built by createBackgroundObjects, moved by updateBackgroundObjects and drawn
	 * behind the tiles.
	 */
	private Animation[] backgroundObjects;

	private Image[][] objectFrames;// frames that will be used to draw the various types of animated background objects

	private static byte[] menuOptions =
	{ 68, 85, 101, 71 };// string ids of the pause menu entries

	private int totalTargets;// number of bonus tiles in maze, used for drawing progress bar in quest mode
	/**
	 * Despite its name, this is added to the velocity every update as acceleration, along the
	 * direction given by aimAngle. update reassigns it from speedTable on each physics pass.
	 */
	private int maxVelocity;
	/**
	 * Current zoom level from 0 to 2, used as the index into zoomSizes and ballImageSets. A bonus
	 * ball raises it, and the end of the powerless delay lowers it.
	 */
	private int speedLevel;
	/**
	 * GameCore.tick at the last target pickup. updateTimers clears flashActive once three ticks
	 * have passed.
	 */
	private int lastHitTick;
	private boolean flashActive;
	private boolean bounceFlash;
	/**
	 * GameCore.tick at the last bonus ball pickup. bounceFlash is cleared three ticks later.
	 */
	private int bounceTick;
	/**
	 * Updates left to show the impact frame. A hit stronger than 24 * scale sets it to 5, and when
	 * it runs out GameCore.hitAngle goes back to -1.
	 */
	private int highlightTimer;
	private int delayStart;
	/**
	 * True for 1000 ms after a penalty. While it is set, setAnimation accepts only id 7, and when
	 * it ends the ball loses a zoom level.
	 */
	private boolean delayActive;

	/**
	 * True for the first 300 ms of every 3000 ms. It drives the blinking tile frames and makes
	 * tiles of kinds 13 and 14 dangerous.
	 */
	private boolean blinkOn;
	/**
	 * True for the first 2000 ms of every 4000 ms. It enables frame-55 push tiles and makes kind
	 * 21 blocks solid.
	 */
	private boolean pulseOn;
	/**
	 * Value of pulseOn on the previous update, so kind 21 blocks give their extra kick only on the
	 * update where the pulse switches on.
	 */
	private boolean pulsePrev;

	/**
	 * Ball scale for each zoom level, overwritten by loadImages with each frame set's width
	 * relative to the base set. checkTileCollisions also divides hit strength by it to judge
	 * whether a tile breaks.
	 */
	private int zoomSizes[] =
	{ 192, 256, 320 };

	/**
	 * Targets collected this attempt, compared with totalTargets to finish the level. resetLevel
	 * zeroes it.
	 */
	private static int hitCount;

	public boolean restartRequested = false;

	private Image[] ballImages2;// ball frames for the current zoom level

	/**
	 * Speed reference for drag, reset from accelTable on each physics pass. A speed limit tile
	 * lowers it to speedLimit and clamps the current speed to that value.
	 */
	private int maxPower;

	/**
	 * Computed once in resetLevel as GameCore.ratio(maxPower, 20). It is the speed cap used by
	 * kind 9 tiles.
	 */
	private int speedLimit;

	/**
	 * Highlighted pause menu entry. Keys 5 and 6 move it and wrap it over the four menuOptions
	 * entries.
	 */
	private int menuIndex;
	/**
	 * Screen state. 6 is the intro, 0 play, 2 the level results, 8 the quest score summary, 7
	 * advancing to the next level, 1 ball lost, 9 game over, 3 waiting to reset, and 5 leaving,
	 * where update calls GameCore.requestReset. The pause menu can also turn 4 into 0.
	 */
	int state;

	/**
	 * While set, update skips the intro and play logic and reads menu keys, and paint draws the
	 * menu instead of the current screen.
	 */
	static boolean pauseMenu;
	static Class resourceClass;// the MIDlet's class, whose jar holds the resources
	/**
	 * Page of the pause menu: 0 is the entry list, 1 the confirm-leave text and 2 the
	 * confirm-restart text.
	 */
	private int pauseSubState = 0;

	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * GameCore.now() when play began. Clock time is measured from this value, which is taken again
	 * when the intro ends.
	 */
	private int startTime = 0;
	private int remainingTime = 0;// seconds remaining in clock mode.

	private int bonusCount = 0;

	/**
	 * Level time in seconds from GameCore.levelTimeLimits. onTargetHit adds 8 for every freeze, so
	 * the frozen seconds are not deducted once the clock resumes.
	 */
	private int timeBudget = 0;
	private Image background = null;

	/**
	 * Map size in cells, read from the map header in load step 5. Cell (m, n) is stored at tiles[m
	 * + n * mapWidth].
	 */
	private int mapWidth = 0;
	private int mapHeight = 0;

	private int cellCount = 0;

	private static int cellSize;// size of the level blocks, in pixels

	/**
	 * Cell of the last kind-3 tile found in the map. resetLevel places the ball at this cell's
	 * centre.
	 */
	private int startCol;

	private int startRow;

	/**
	 * Ball centre in maze units, meaning pixels passed through GameCore.scaleUp. Tile column m
	 * covers about scaleUp(m * cellSize - cellSize / 2) up to that value plus scaleUp(cellSize).
	 */
	private int ballX;
	private int ballY;
	/**
	 * Ball position at the end of the previous sub-step. Subtracting it gives the movement that
	 * update rotates into offsetX and offsetY.
	 */
	private int lastX = 0;
	private int lastY = 0;

	private int startX;
	/**
	 * Screen y for the ball on the lost screen. onBallLost sets it to screen centre minus
	 * ballRadius.
	 */
	private int fallY;

	private static int aimAngle = 0;// angle at which the maze and tiles are rotated around the player ball
	/**
	 * Bounce factor. Flat sides scale the reflected component with GameCore.ratio(v, 117). The
	 * other bounces subtract the projected component scaled by (256 - (256 - 117) / 2) << 1, which
	 * is (256 - 69) * 2 = 374.
	 */
	private static int damping = 117;

	/**
	 * Ball velocity in maze units per update. It is static, and resetLevel zeroes both components.
	 */
	private static int velocityX = 0;

	private static int velocityY = 0;

	/**
	 * Length of the velocity from GameCore.magnitude, refreshed in update whenever the velocity
	 * changes. Push tiles set it to 5000.
	 */
	private static long speedMagnitude = 0;

	private static int launchAngle = 0;// direction of the current velocity

	/**
	 * Only clears the static pause flag. The level itself is built later by processPhase's load
	 * steps.
	 */
	protected BallGame()
	{
		pauseMenu = false;
	}

	private Image[] ballImages;// images used for drawing the ball

	/**
	 * Ball frames per zoom level. Set 0 comes from the ball<i>s.png files, set 1 is the base
	 * ballImages, and set 2 comes from the ball<i>l.png files.
	 */
	private Image[][] ballImageSets;

	private int ballWidth = 0;

	private int ballRadius = 0;// current radius of the ball
	/**
	 * Half of the scaled base ball width. setZoomLevel scales it by the zoom size to get
	 * ballRadius.
	 */
	private int halfWidth = 0;

	private int animIndex = 0;

	/**
	 * Row of animFrames that is playing, or -1 for none. paintPlayField reads
	 * animFrames[animId][animIndex] as the ball frame.
	 */
	private int animId;
	/**
	 * Time of the last animation frame advance. Frames move on only when more than 150 ms have
	 * passed since then.
	 */
	private int lastAnimTick = 0;
	/**
	 * When false, the animation returns to -1 after its last frame. When true, it restarts from
	 * frame 0.
	 */
	private boolean animLoop = false;

	private short[] tiles;// tiles container for current stage

	private short[] initialTiles; // a starting state, so the levels can be reset

	/**
	 * Rotation of each tile type in degrees, indexed by the tile value stored in tiles. Shaped
	 * tiles use 0, 90, 180 or 270. The same value picks the push direction of push tiles and the
	 * drawing rotation.
	 */
	private static short[] tileParams = null;
	/**
	 * Image frame of each tile type, indexed like tileParams. Several checks test it directly, for
	 * example frame 55 push tiles and the alternating frames in paintTiles.
	 */
	private static byte[] tileFrames = null;

	private static byte[] tileKinds = null;// types of tiles

	/**
	 * Collision radius of kind 6 round tiles. loadBallFrames replaces it with half the scaled
	 * width of RotatedImageCanvas image 10 when that frame is requested.
	 */
	private static int detectRange = 1152;

	/**
	 * Ball frame lists per animation id. Id 0 starts at random, 1 on a bonus ball, 2 when the ball
	 * is lost, 3 on a speed limit tile, 4 on a target and 7 on a penalty. Frames 9 and 10 are not
	 * listed here because paintPlayField chooses them for impacts.
	 */
	private static int[][] animFrames =
	{
			{ 0, 1, 1 },
			{ 2, 2, 3, 2 },
			{ 0 },
			{ 4, 4, 5, 5, 4, 4, 5, 5 },
			{ 2, 2, 3, 2 },
			{ 8, 8, 8, 8, 8, 8, 8, 8, 8 },
			{ 2, 2, 3, 2 },
			{ 6, 7 },
	};

	// number of image frames for each background object type, per variant
	private static int[][] frameCounts =
	{
			{ 2, 6 },

			{ 1, 1, 2, 1, 1 },

			{ 1, 1, 1 },
	};

	/**
	 * Resource path prefixes per variant and object group. Frame b of group a loads prefix + b +
	 * ".png", for example "/fisha0.png".
	 */
	private static String[][] framePrefixes =
	{

			{ "/Butterfly", "/fly" },

			{ "/fisha","/fishb","/sub","/bubblea","/bubbleb" },

			{ "/clouda","/cloudb","/cloudc" },


	};

	/**
	 * Order of frame numbers each sprite cycles through, per variant and object group.
	 */
	private static int[][][] frameSequences =
	{
			{ { 0, 1 }, { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 } },

			{ {0},{0},{0,0,0,0,0,0,0,1,1,0,0,0,0,0},{0},{0}, },

			{ {0},{0},{0} },

	};

	/**
	 * Type of each group, per variant. It indexes objectVelocities, and in variant 1 types 3 and 4
	 * rise from the bottom instead of drifting.
	 */
	private static int[][] objectTypes =
	{
		{ 0, 1 },

		{ 0,1,2,3,4 },

			{0,1,2}

	};

	/**
	 * Frame delay per variant and group, copied into each sprite's frameDelay.
	 */
	private static int[][] objectSpeeds =
	{
			{ 200,100},

			{1000,1000,1000,1000,1000},

			{100,100,100}

	};

	/**
	 * Speed argument for startMove, indexed by variant and object type.
	 */
	private static int[][] objectVelocities =
	{
		{100,30},

			{300,200,200,100,80},

			{500,400,300}

	};

	/**
	 * The first entry times GameCore.scale gives maxVelocity, the acceleration added every update.
	 */
	private static int speedTable[] =new int[]
	{ 3, 6, 8, 10 };

	/**
	 * The first entry times GameCore.scale gives maxPower, the speed reference for drag.
	 */
	private static int accelTable[] =new int[]
	{ 40, 56, 72, 100 };

	/**
	 * Runs the one loading step named by GameCore.loadStep. The caller must advance loadStep in
	 * order, because each step uses what earlier ones built: the tile table before the map scan,
	 * requested frames before the ball frames, and ball frames before loadImages.
	 */
	protected final void processPhase()
	{

		// Step 3 picks the variant. Clock levels 0-4 use 0, 5-9 use 1 and 10 and up use 2. Quest
		// levels 0-4 use 1, 5-9 use 0 and 10 and up use 2. A level of -1 counts as 0, so quest
		// level 7 gives variant 0. Modes other than 0 and 1 leave variant unchanged.
		if (GameCore.loadStep == 3)
		{
			mode = GameCore.gameMode;

			if (mode == 1)
			{

				int level;

				if( (level=GameCore.currentLevel)==-1)
				{
					level=0;
				}

				if (level < 5)
				{

					variant = 0;

				}
				else
				{
					if (level >= 10)
					{
						variant = 2;
						return;
					}

					variant = 1;

				}
			}
			else
			{
				if (mode == 0)
				{
					int level;

					if( (level=GameCore.questLevel)==-1)
					{
						level=0;
					}

					if (level < 5)
					{

						variant = 1;

					}
					else
					{
						if (level >= 10)
						{
							variant = 2;
							return;
						}

						variant = 0;

					}
				}

			}

		}
		else
		{

			// Step 4 reads the tile type table shared by every map into tileFrames, tileKinds and
			// tileParams.
			if (GameCore.loadStep == 4)
			{

				try
				{

					// Every frame except 10, 83 and 84 is marked ready. paintTiles draws frames
					// that are not ready at angle 0 instead of rotating them.
					RotatedImageCanvas.readyFlags = new boolean[100];

					for (int i = 0; i < 100; i++)
					{

						RotatedImageCanvas.readyFlags[i] = i != 10 && i != 83 && i != 84;

					}

					// Table layout: one skipped byte and an unsigned tile count, then for each
					// tile a skipped byte, a frame byte, a kind byte and a short parameter.
					DataInputStream dis = GameCore.openEntry("/maps.pak", "/game.properties");

					cellSize=47;

					dis.readByte();

					int tilecount;

					// readByte is signed, so counts above 127 come back negative. Adding 256 turns
					// -56 into 200.
					if ((tilecount = dis.readByte()) < 0)
					{
						tilecount += 256;
					}

					tileFrames = new byte[tilecount];// init arrays that hold the tile types for this maze
					tileParams = new short[tilecount];

					tileKinds = new byte[tilecount];

					for (int i = 0; i < tilecount; i++)
					{

						dis.readByte();

						tileFrames[i] = dis.readByte();

						tileKinds[i] = dis.readByte();

						tileParams[i] = dis.readShort();// rotation to apply to tile graphic when drawing
					}

					dis.close();

				}
				catch (Throwable t)
				{

					// On any read failure the step ends here, keeping whatever entries were
					// already read.
					return;
				}

			}
			else
			{

				// Step 5 reads the map for the current mode and level. It fills tiles and
				// initialTiles, finds the start cell, counts targets, lists the bombs and flags
				// every tile frame RotatedImageCanvas must load.
				if (GameCore.loadStep == 5)
				{
					tiles = null;// clear out old maze data

					totalTargets = 0;
					String mapname = null;

					// create an array to hold flags that are set if we want to read a certain block
					RotatedImageCanvas.requestFlags = new boolean[100];

					for (int i = 0; i < RotatedImageCanvas.requestFlags.length; i++)
					{
						RotatedImageCanvas.requestFlags[i] = false;
					}

					try
					{
						Vector bombs = new Vector();// init the bomb list

						if (mode == 1)// decide which map to load
						{
							// The file name is built from mode and level, so quest level 3 reads
							// "/quest3.map" inside "/maps.pak".
							mapname="/clock"+GameCore.currentLevel+".map";
						}
						else
						{
							if (mode == 0)
							{

								mapname="/quest"+GameCore.questLevel+".map";
							}
						}

						// Map header: three ints (width, height, version), followed by width *
						// height tile values in row-major order.
						DataInputStream dis = GameCore.openEntry("/maps.pak",mapname);

						mapWidth = dis.readInt();// width, in tiles
						mapHeight = dis.readInt();// height, in tiles
						cellCount = mapWidth * mapHeight;
						int mapversion=dis.readInt();

						tiles = new short[mapWidth * mapHeight];
						initialTiles = new short[mapWidth * mapHeight];

						for (short i = 0; i < cellCount; i++)
						{

							int tileindex;

							// Version 1 stores each tile as a short minus 1. Other versions store
							// an unsigned byte minus 1: byte 0 becomes -1 (an empty cell), byte 1
							// becomes tile 0, and byte -1 (255) becomes -2 + 256 = 254.
							if (mapversion == 1)
							{
								tileindex = dis.readShort()-1;
							}
							else if ((tileindex = (short) dis.readByte() - 1) < -1)
							{
								tileindex += 256;
							}

							tiles[i] = (short) tileindex;
							initialTiles[i] = (short) tileindex;

							if (tileindex > -1)// if this tile actually exists
							{

								if (tileKinds[tileindex] == 3)// starting position
								{
									startCol = i % mapWidth;// get the col and row
									startRow = i / mapWidth;
								}

								// paintTiles swaps some frames for others: 15 for 16 and 25, 49
								// for 47 and 48, 72 for 71, 54 for 53 and 76 for 82. So those
								// alternates must be requested as well.
								if (tileFrames[tileindex] == 15)
								{
									RotatedImageCanvas.requestFlags[16] = true;
									RotatedImageCanvas.requestFlags[25] = true;
								}

								if (tileFrames[tileindex] == 49)
								{
									RotatedImageCanvas.requestFlags[47] = true;
									RotatedImageCanvas.requestFlags[48] = true;
								}

								if (tileFrames[tileindex] == 72)
								{
									RotatedImageCanvas.requestFlags[71] = true;
								}
								if (tileFrames[tileindex] == 54)
								{
									RotatedImageCanvas.requestFlags[53] = true;
								}

								if (tileFrames[tileindex] == 76)
								{
									RotatedImageCanvas.requestFlags[82] = true;
								}

								if (tileFrames[tileindex] == 23)
								{
									RotatedImageCanvas.requestFlags[24] = true;
								}

								// Frames 83 and 84 are the blast frames paintTiles draws for
								// shattering tiles. They are requested when the map holds frame 23
								// or 24 tiles.
								if (tileFrames[tileindex] == 23 || tileFrames[tileindex] == 24)
								{
									RotatedImageCanvas.requestFlags[83] = true;
									RotatedImageCanvas.requestFlags[84] = true;
								}

								// Bomb cells are collected in map order. Both checkTileCollisions
								// and paintTiles later find a bomb by comparing its stored cell
								// position.
								if (tileKinds[tileindex] == 24)
								{

									bombs.addElement(new Integer(i));
								}

								// This lookup has its own try, so a frame outside the 100 flags
								// skips only this tile's flag and target count, not the rest of
								// the map.
								try
								{
									RotatedImageCanvas.requestFlags[tileFrames[tileindex]] = true;// add the tile's frame to the list of frames that need to be read


									if (tileKinds[tileindex] == 7 || tileKinds[tileindex] == 12)
									{
										totalTargets++;// add this to the total number of bonus tiles
									}
								}
								catch (Throwable t2)
								{

								}

							}
						}

						// Frame 6 is never requested, whatever the map holds.
						RotatedImageCanvas.requestFlags[6] = false;
						int bombcount = bombs.size();
						this.bombs = new int[bombcount][3];

						for (int i = 0; i < bombcount; i++)
						{
							this.bombs[i][0] = ((Integer) bombs.elementAt(i)).intValue();// cell position of the bomb
							this.bombs[i][1] = 0;// bomb state, 0 is default, -1 is exploded
						}

						dis.close();
					}
					catch (Throwable t)
					{

					}

					// Cleared here and set again by step 6 once loadIndex reaches 99.
					GameCore.skipLoading = false;

					RotatedImageCanvas.loadIndex = -1;// reset the load state
					RotatedImageCanvas.readyCount = 0;

				}
				else
				{
					if (GameCore.loadStep == 6)
					{
						RotatedImageCanvas.loadNextBlock();// load some tile images

						if (RotatedImageCanvas.loadIndex >= 99)
						{
							GameCore.skipLoading = true;
						}

					}
					else
					{
						if (GameCore.loadStep == 10)
						{
							// Step 10 has to come after step 6, because loadBallFrames reads image
							// 10 from RotatedImageCanvas. Step 11 then builds the ball sets from
							// the frames loaded here.
							loadBallFrames();

						}
						else
						{
							if (GameCore.loadStep == 11)
							{
								loadImages();

							}
							else
							{
								if (GameCore.loadStep == 12)
								{
									// Step 12 restores the saved tiles and resets the level, which
									// starts the intro.
									restartRequested = true;
									restartLevel();
								}

								else
								{
									if (GameCore.loadStep == 13)
									{
										// 999 marks the level as playable. update runs ball
										// physics only at this value.
										GameCore.loadStep = 999;

									}
								}
							}

						}
					}

				}
			}

		}

	}

	/**
	 * Puts every per-attempt value back to its start: score and flags, speed references, zoom
	 * level 1, the ball at the start cell with no velocity or rotation, a full clock, and scenery
	 * positions. It then enters the intro. The whole body is inside one try whose catch does
	 * nothing.
	 */
	private void resetLevel()
	{
		// reset all of the game state variables used to control the game at this level

		try
		{
			score = 0;
			GameCore.gameWon = false;
			GameCore.wonRecorded = false;

			explosion.visible = false;
			animFrame = 0;
			flashTimer = -1;
			litBumper = -1;
			groupUnlocked = false;
			timeLeft = 0;
			newRecord = false;
			animId= -1;

			highlightTimer = 0;
			animIndex = 0;
			timedOut = false;

			// speedLimit is derived from maxPower here and not on later updates, so the speed
			// limit tile cap stays fixed for the attempt.
			maxPower = accelTable[0] * GameCore.scale;
			maxVelocity = speedTable[0] * GameCore.scale;
			speedLimit = GameCore.ratio(maxPower, 20);

			// Middle zoom level. setZoomLevel also chooses the ball frames and sets ballRadius.
			setZoomLevel(1);
			flashActive = false;
			lastHitTick = 0;
			bounceFlash = false;
			delayStart = 0;
			delayActive = false;

			blinkOn=false;
			pulseOn=false;
			pulsePrev=false;

			hitCount = 0;
			// Start cell times cellSize gives the cell centre in pixels, and scaleUp turns that
			// into maze units.
			this.ballX = (int) GameCore.scaleUp(startCol * cellSize);
			this.ballY = (int) GameCore.scaleUp(startRow * cellSize);

			// lastX and lastY must match the new position, or the first sub-step would count the
			// jump from the old position as movement.
			lastX = ballX;
			lastY = ballY;

			velocityX = 0;
			velocityY = 0;
			offsetX = 0;
			offsetY = 0;
			aimAngle = 0;

			int level;

			// currentLevel picks the time budget in both modes. A value of -1 counts as 0.
			if( (level=GameCore.currentLevel)==-1)
			{
				level=0;
			}

			timeBudget = GameCore.levelTimeLimits[level];
			remainingTime = timeBudget;

			bonusCount = 0;
			BallGame.bonusEndTime = -1;
			BallGame.frozenSeconds = -1;

			// Music stops here and restarts only if resumeGame runs, which happens when
			// GameCore.resumed is false.
			MidiPlayer.stop();

			if (GameCore.resumed == false)
			{
				resumeGame();
			}

			menuIndex = 0;

			int s = 0;

			// reset positions of background objects, so they all start on screen
			for (int i = 0; i < backgroundObjects.length; i++)
			{
				Animation obj = backgroundObjects[i];

				// Variant 2 objects are stacked down the screen, each two thirds of its first
				// frame's height below the previous one, and sent left by one screen width. Other
				// variants are scattered at random.
				if (variant == 2)
				{
					obj.posY = s;

					obj.posX = GameCore.random(GameCore.screenWidth);// randomise the horizontal location

					s += ((obj.frames[0].getHeight() << 1) / 3);

					obj.startMove(obj.posX, obj.posY, obj.posX - GameCore.screenWidth, obj.posY, objectVelocities[variant][
					        obj.type]);
				}
				else
				{
					obj.posX = GameCore.random(GameCore.screenWidth);// randomise the horizontal location
					obj.posY = GameCore.random(GameCore.screenHeight);
				}

			}

			startTime = GameCore.now();

			setAnimation(-1, true, false);

			// One update pass runs in play state before the intro, so values computed on each play
			// update, such as the blink and pulse flags and the clock, are set before the intro is
			// drawn.
			state = 0;
			update();

			state = 6;// start the intro sequence

			stepIndex = 0;
			// The first intro step uses introDurations[0], and update takes each later step's
			// duration from stepDurations.
			nextStepTime = GameCore.now() + introDurations[stepIndex];

		}
		catch (Throwable t)
		{

		}
	}

	/**
	 * Quest mode goes from results (2) to the score summary (8) and then to 7. Clock mode goes
	 * from 2 straight to 7, where update advances. Because of the short-circuit, key 10 is checked
	 * only if key 7 was not consumed.
	 */
	private void updateEndMenu()
	{
		// handle the confirm key on the results screens

		if (GameCore.consumeKey(7) || GameCore.consumeKey(10))
		{
			if(state == 2)
			{
				if(mode==0)
				{
					state=8;
					return;
				}

				state=7;
				return;
			}

			if(state==8)
			{
				state=7;
			}

		}
	}

	/**
	 * Swaps the third pause menu entry between string ids 101 and 102 to match GameCore.soundOn.
	 * It is called on pause and after each toggle.
	 */
	private static void updateSoundOption()
	{
		int option=0;

		if(GameCore.soundOn==true)
		{
			option=101;
		}
		else
		{
			option=102;
		}

		BallGame.menuOptions[2]=(byte)option;
	}

	/**
	 * Stops play and music, opens the pause menu at its entry list and refreshes the sound label.
	 * resumeGame undoes this.
	 */
	final void pauseGame()
	{

		System.out.println("pauseGame called");

		GameCore.setPlaying(false);

		pauseSubState = 0;
		updateSoundOption();
		BallGame.pauseMenu = true;
		MidiPlayer.stop();
	}

	private void resumeGame()
	{

		// lastTime is stamped both before and after the music starts, and the later stamp is the
		// one that remains.
		GameCore.lastTime = System.currentTimeMillis();
		GameCore.setPlaying(true);

		BallGame.pauseMenu = false;

		if (GameCore.soundOn == true)
		{
			// start the music for this level, the ids depend on the variant.
			int music = 0;
			// Music id follows the variant: 0 plays 2, 1 plays 4 and 2 plays 3.
			if (variant == 0)
			{
				music = 2;
			}
			else
			{
				if (variant == 1)
				{
					music = 4;
				}
				else
				{
					if (variant == 2)
					{
						music = 3;
					}
				}
			}

			MidiPlayer.play(music, -1);
		}

		GameCore.lastTime = System.currentTimeMillis();

		GameCore.resumed = false;

	}

	/**
	 * Copies the saved starting tiles over tiles, so collected and broken tiles come back, then
	 * runs resetLevel for everything else.
	 */
	private void restartLevel()
	{

		for (int i = 0; i < this.tiles.length; i++)
		{

			this.tiles[i] = this.initialTiles[i];

		}

		this.resetLevel();

	}

	private void updateBackgroundObjects()
	{

		try
		{
			for (int i = 0; i < backgroundObjects.length; i++)
			{

				Animation obj = backgroundObjects[i];
				Image image = obj.frames[obj.frameNumber];

				// An object gets a new move when it has stopped (stepTotal 0) or has left the
				// screen entirely, judged by its current frame's size.
				if ((obj.stepTotal == 0
				        || (obj.posX <= -image.getWidth() || obj.posY <= -image.getHeight() || obj.posX >= GameCore.screenWidth || obj.posY >= GameCore.screenHeight)))
				{
					// the object is no longer moving or is off the screen, give it a new destination

					int startX, startY;
					int destX, destY;

					// Variant 2 scrolls objects from the right edge to just past the left edge at
					// their current height. Variant 1 sends types 3 and 4 from the bottom to y =
					// -20 at a random x. Every other case drifts from the current spot towards a
					// random point.
					if (variant == 2)
					{
						// place the object just off the screen on the right and scroll it across the screen
						startX = GameCore.screenWidth;
						startY = obj.posY;
						destX = -image.getWidth();
						destY = startY;

					}
					else if (variant == 1)
					{
						if (obj.type != 3 && obj.type != 4)
						{
							// keep the object in the same location
							startX = obj.posX;
							startY = obj.posY;

							destX = GameCore.random(GameCore.screenWidth);
							destY = GameCore.random(GameCore.screenHeight);
						}
						else
						{
							// bubbles rise from the bottom of the screen
							startX = GameCore.random(GameCore.screenWidth);
							startY = GameCore.screenHeight;

							destX = startX;
							destY = -20;
						}
					}
					else
					{
						// keep the object in the same location
						startX = obj.posX;
						startY = obj.posY;

						destX = GameCore.random(GameCore.screenWidth);
						destY = GameCore.random(GameCore.screenHeight);

					}

					// The move speed is looked up by the object's type.
					obj.startMove(startX, startY, destX, destY, objectVelocities[variant][
					        obj.type]);

				}

				obj.update();

			}

		}
		catch (Exception e)
		{
			System.out.println("exception in updateBackgroundObjects: " + e);
		}
	}

	/**
	 * Clamps the level to 0-2, switches to that level's ball frames and sets ballRadius =
	 * GameCore.ratio(halfWidth, zoomSizes[level]), minus 256 at level 2. speedLevel keeps the
	 * level so later raises and drops start from it.
	 */
	private void setZoomLevel(int level)
	{
		// zoom in or out if possible

		if (level < 0)
		{
			level = 0;
		}
		else
		{
			if (level >= zoomSizes.length)
			{
				level = zoomSizes.length - 1;
			}

		}

		int zoomSize = zoomSizes[level];

		ballImages2 = ballImageSets[level];

		ballRadius = GameCore.ratio(halfWidth, zoomSize);
		if (level==2)
		{
			ballRadius-=256;
		}

		speedLevel = level;

	}

	private void applyPenalty()
	{
		// subtract 50 points, and start the powerless delay if it isn't running yet

		score -= 50;

		if (delayActive==false)
		{

			// Animation 7 loops until updateTimers ends the delay 1000 ms after delayStart.
			// flashTimer 0 hides the impact frame for four updates.
			setAnimation(7, true, true);
			delayStart = GameCore.now();
			delayActive = true;
			flashTimer = 0;

		}
	}

	/**
	 * Continues at zero or below after the decrement lead to game over (state 9), otherwise to the
	 * lost screen (state 1). Clock mode always goes to state 1. Either way the music changes to
	 * track 0.
	 */
	final void useContinue()
	{
		// use a continue in quest mode when the player loses a level

		if (mode == 0)
		{
			GameCore.continues--;

			System.out.println("continues down to "+GameCore.continues);

			if (GameCore.continues <= 0)
			{
				state = 9;// show the Game Over screen
			}
			else
			{

				state = 1;
			}
		}
		else
		{

			state = 1;
		}

		MidiPlayer.stop();
		MidiPlayer.play(0, 1);

	}

	/**
	 * Runs the countdowns for one update: the powerless delay, the flash counters, the impact
	 * highlight and the ball animation. update calls it in play state.
	 */
	private void updateTimers()
	{
		// After 1000 ms of delay the ball drops one zoom level, so level 2 goes to 1. At level 0
		// the level stays 0 and a continue is used instead.
		if (delayActive == true && (GameCore.now() - delayStart) > 1000)
		{
			delayActive = false;
			setAnimation(-1, true, false);

			int newLevel;

			// lose a level of zoom, if possible
			if ((newLevel = speedLevel - 1) < 0)
			{
				newLevel = 0;
				useContinue();
			}

			setZoomLevel(newLevel);
		}

		if (flashTimer != -1)
		{
			// Starting from 0 it counts 1, 2, 3 and 4 and then resets, so it stays non -1 for four
			// updates.
			flashTimer++;

			if (flashTimer > 3)
			{
				flashTimer = -1;
			}
		}

		if (flashActive == true)
		{
			int tickDelta = GameCore.tick - lastHitTick;

			// Taken together, the three tests only require a gap of at least 3 ticks.
			if (tickDelta >= 1 && tickDelta >= 2 && tickDelta >= 3)
			{
				flashActive = false;
			}
		}

		if (bounceFlash == true)
		{
			int tickDelta = GameCore.tick - bounceTick;

			if (tickDelta >= 1 && tickDelta >= 2 && tickDelta >= 3)
			{
				bounceFlash = false;
			}
		}

		// The countdown runs only while a hit angle is set. When it runs out, or no angle is set,
		// the angle is cleared and paintPlayField stops showing the impact frame.
		if (highlightTimer > 0 && GameCore.hitAngle > -1)
		{
			highlightTimer--;
		}
		else
		{
			highlightTimer = 0;
			GameCore.hitAngle = -1;

		}

		int nowTick;

		// Animation frames move on at most once every 150 ms. With no animation playing, id 0
		// starts when GameCore.random(100) is below 6. A non-looping animation ends after its last
		// frame.
		if ((nowTick = GameCore.now()) - lastAnimTick > 150)
		{

			lastAnimTick = nowTick;

			// if there is no animation currently playing make a random chance that one starts

			if (animId == -1 && GameCore.random(100) < 6)
			{
				setAnimation(0, false, false);
			}

			if (animId != -1)
			{
				animIndex++;// advance to the next frame of the animation

				if (animIndex >= BallGame.animFrames[animId].length)
				{
					animIndex = 0;

					if (this.animLoop == false)
					{
						animId = -1;
					}
				}

			}

		}

	}



	/**
	 * Tests the ball against the 3 by 3 cells around its cell and applies each tile's effect.
	 * Bounce helpers move the ball and change its velocity, while pickups change tiles, score and
	 * state. Returns true when the strongest bounce counted, the speed times the cosine between
	 * wall direction and travel direction, exceeds 768.
	 */
	private boolean checkTileCollisions()
	{

		int strongestHit = 0;

		long oldVx = velocityX;// save old velocity vector (before surface interaction)
		long oldVy = velocityY;

		try
		{

			// Tiles are centred on multiples of cellSize, so dividing can land one cell off. With
			// cellSize 47, x = 120 px gives column 2, yet tile 3 covers 118 to 165, which is why
			// the neighbours are checked too.
			int curCol = GameCore.scaleDown(ballX) / cellSize;
			int curRow = GameCore.scaleDown(ballY) / cellSize;

			for (int n = (curRow - 1); n < curRow + 2; n++)
			{

				for (int m = (curCol - 1); m < curCol + 2; m++)
				{

					if (m >= 0 && n >= 0 && m < mapWidth && n < mapHeight)
					{

						int cellposition = m + (n * mapWidth);// m is the column, n is the row

						short tileIndex;

						// Values below -900 are shattering tiles counting down in paintTiles, and
						// they are ignored here.
						if((tileIndex=tiles[cellposition])>-900)
						{
							// not marked for deletion

							int wallx = m * cellSize - cellSize / 2;
							// wallx and wally are the cell's top-left corner in pixels, half a
							// cell before m * cellSize and n * cellSize. The bounce helpers
							// convert them with scaleUp.
							int wally = n * cellSize - cellSize / 2;

							// Stays -1 unless a bounce happens. A direction set here feeds the hit
							// strength and breakable tile checks after the switch.
							int bouncedAngle = -1;

							if (tileIndex != -1)
							{

								// Solid kinds bounce through a shape helper. Pickup kinds act only
								// when isBallInCell finds the ball centre inside the cell.
								switch (tileKinds[tileIndex])
								{
								// These kinds all bounce like a full square block. Kinds 15 and 16
								// can also break, below.
								case 0:
								case 11:
								case 15:
								case 16:
								case 20:
								{
									bouncedAngle = bounceOffRect(wallx, wally, cellSize, cellSize);
									break;
								}

								case 2:// exit tile
								{
									// The state check keeps an exit tile from finishing the level
									// twice while the results screen is up.
									if (isBallInCell(m, n) && this.state != 2)
									{
										finishLevel();
									}

									break;

								}

								case 4:// bonus ball
								{

									// On collection the tile is removed with animation 1, the zoom
									// goes up one level (capped at 2), 250 points are added and
									// the bounce flash starts.
									if (isBallInCell(m, n))
									{
										removeTile(cellposition);

										this.bonusCount++;
										bounceFlash = true;
										bounceTick = GameCore.tick;
										setZoomLevel(speedLevel + 1);
										this.score+=250;

									}

									break;
								}

								case 5:// triangular wall
								{
									// In each case b is the right-angle corner, so ab and bc are
									// square sides and ac is the diagonal. With y growing
									// downward, 0 fills the lower-left half, 90 the upper-left,
									// 180 the upper-right and 270 the lower-right.
									switch (tileParams[tileIndex])
									{
									case 0:
									{

										bouncedAngle = bounceOffTriangle(wallx, wally, wallx, wally + cellSize, wallx + cellSize, wally
												+ cellSize);

										break;
									}
									case 90:
									{

										bouncedAngle = bounceOffTriangle(wallx + cellSize, wally, wallx, wally, wallx, wally + cellSize);

										break;
									}
									case 180:
									{

										bouncedAngle = bounceOffTriangle(wallx, wally, wallx + cellSize, wally, wallx + cellSize, wally
												+ cellSize);

										break;
									}
									case 270:
									{

										bouncedAngle = bounceOffTriangle(wallx + cellSize, wally, wallx + cellSize, wally + cellSize, wallx,
												wally + cellSize);

										break;
									}
									default:
										break;
									}

									break;
								}

								case 6:
								{
									// Kind 6 is a round obstacle of radius detectRange around the
									// cell centre.
									bouncedAngle = bounceOffCircle(wallx + (cellSize / 2), wally + cellSize / 2, detectRange, false);

									break;

								}

								case 7:
								case 12:
								{
									// The tile is cleared, counted and scored, and the counter
									// sprite starts flying from screen centre to hudX, hudY.
									// Collecting the last target finishes the level before the
									// sound-dependent counter step.
									if (isBallInCell(m, n))
									{

										tiles[cellposition] = -1;

										hitCount++;

										this.score += 500;

										setAnimation(4, true, false);
										flashActive = true;
										lastHitTick = GameCore.tick;

										int expX = (GameCore.screenWidth - GameCore.counterIcon.getWidth()) / 2;
										int expY = (GameCore.screenHeight - GameCore.counterIcon.getHeight()) / 2;

										// hudX and hudY hold the values from the last paint, and
										// 10 is passed as the move speed.
										explosion.startMove(expX, expY, hudX, hudY, 10);

										explosion.visible = true;

										if (hitCount >= this.totalTargets)
										{
											finishLevel();
											break;

										}

										if (GameCore.soundOn)
										{
											animFrame++;

											if (animFrame >= 6)
											{
												animFrame = 0;
											}
										}

									}

									break;

								}

								case 8:// curved corner
								{
									// Same corner layout as the triangles. bounceOffQuad adds the
									// curved face around the cell corner opposite b.
									switch (tileParams[tileIndex])
									{
									case 0:
									{

										bouncedAngle = bounceOffQuad(wallx, wally, wallx, wally + cellSize, wallx + cellSize, wally
												+ cellSize);

										break;
									}

									case 90:
									{

										bouncedAngle = bounceOffQuad(wallx + cellSize, wally, wallx, wally, wallx, wally + cellSize);

										break;
									}

									case 180:
									{

										bouncedAngle = bounceOffQuad(wallx, wally, wallx + cellSize, wally, wallx + cellSize, wally + cellSize);

										break;
									}

									case 270:
									{

										bouncedAngle = bounceOffQuad(wallx + cellSize, wally, wallx + cellSize, wally + cellSize, wallx,
												wally + cellSize);

										break;
									}
									default:
										break;

									}
									break;

								}

								case 9:// speed limit tile
								{

									// Both components are scaled by maxPower / speed, so the
									// direction is kept: a speed of 2000 against a cap of 1000
									// halves each component. update restores maxPower on its next
									// physics pass.
									if (isBallInCell(m, n))
									{

										maxPower = speedLimit;

										if (speedMagnitude > maxPower)
										{

											velocityX = (int) ((velocityX * maxPower) / speedMagnitude);

											velocityY = (int) ((velocityY * maxPower) / speedMagnitude);

											speedMagnitude = maxPower;

										}

										setAnimation(3, false, false);
									}

									break;

								}
								case 10:
								{
									// Bounces like a full square block, but kind 10 is not among
									// the breakable kinds.
									bouncedAngle = bounceOffRect(wallx, wally, cellSize, cellSize);

									break;

								}

								case 13:
								case 14:
								{

									// These hazards hurt only during blinkOn, the first 300 ms of
									// every 3000 ms.
									if (isBallInCell(m, n)&&(blinkOn==true))
									{

										applyPenalty();

									}

									break;

								}

								// Kinds 17 and 18 both remove the tile and freeze the clock
								// through onTargetHit.
								case 17:
								{
									if (isBallInCell(m, n))
									{

										onTargetHit(cellposition);

									}

									break;
								}

								case 18:
								{
									if (isBallInCell(m, n))
									{

										onTargetHit(cellposition);

									}

									break;

								}

								case 21:
								{
									// The block is solid while pulseOn. On the one update where
									// the pulse switches on (pulsePrev false) it also kicks the
									// ball 1024 units away from the side that was hit. For a hit
									// from above bounceOffRect returns 180, (180 + 45) / 90 % 4 =
									// 2, and velocityY drops by 1024, upward.
									if (pulseOn==true && (bouncedAngle=bounceOffRect(wallx, wally, cellSize, cellSize))>=0 && pulsePrev==false)
									{
										int direction=((bouncedAngle+45)/90)%4;

										switch(direction)
										{
												case 0:velocityY+=1024; break;
												case 1:velocityX-=1024; break;
												case 2:velocityY-=1024; break;
												case 3:velocityX+=1024; break;
												default: break;
										}
									}

									break;
								}

								case 23:
								{

									// A round post as wide as the cell, with a radius of half the
									// scaled cell size.
									bouncedAngle = bounceOffCircle(wallx + (cellSize / 2), wally + cellSize / 2,
											(int) GameCore.scaleUp(cellSize) >> 1, false);

									break;

								}

								case 24:// bomb
								{
									// The first touch arms the bomb with an explode time of now +
									// 2000 + GameCore.random(500) ms. Touching it after that time,
									// while its state is not yet -1, costs a penalty. Exploded
									// bombs are skipped.
									if (isBallInCell(m, n))
									{

										for (int kk = 0; kk < bombs.length; kk++)
										{

											if (bombs[kk][0] == cellposition && bombs[kk][1] != -1)
											{

												if (bombs[kk][1] == 0)
												{
													bombs[kk][1] = 1;
													bombs[kk][2] = GameCore.now() + GameCore.random(500) + 2000;

												}
												else
												{
													if (GameCore.now() > bombs[kk][2])
													{
														applyPenalty();
													}
												}

											}

										}

									}

									break;
								}


								case 25:
								{
									// With power set, bounceOffCircle throws the ball away at a
									// fixed speed. The cell goes into litBumper so paintTiles
									// draws it lit on this update.
									if ((bouncedAngle=bounceOffCircle(wallx + (cellSize / 2), wally + cellSize / 2,
											(int) GameCore.scaleUp(cellSize) >> 1, true))!=-1)
									{
										litBumper=cellposition;
									}

									break;
								}

								default:
									break;

							}

							// Push tile: frame 55 while pulseOn, or kind 26 at any time, with the
							// ball centre strictly inside the cell. The velocity is replaced by a
							// push along tileParams (0 up, 90 right, 180 down, 270 left), at
							// GameCore.scale * 150 for kind 26 and * 120 otherwise.
							if ((tileFrames[tileIndex] == 55 &&pulseOn==true || tileKinds[tileIndex] == 26)
									&& ballX > GameCore.scaleUp(wallx) && ballX < GameCore.scaleUp(wallx + cellSize)
									&& ballY > GameCore.scaleUp(wally) && ballY < GameCore.scaleUp(wally + cellSize))// push tile
							{

								int pushspeed;

								if(tileKinds[tileIndex] == 26)
								{
									pushspeed=(GameCore.scale*150);
								}
								else
								{
									pushspeed=(GameCore.scale*120);
								}

								// The rotation doubles as the bounce direction used for the hit
								// strength below.
								bouncedAngle=tileParams[tileIndex];

								speedMagnitude=5000L;

								int nudgeX=0,nudgeY=0;

								switch(tileParams[tileIndex])
								{
									case 0:
										velocityY=-pushspeed;
										nudgeY=-1;

										// Frame 55 tiles also place the ball one radius past the
										// cell edge in the push direction.
										if(tileFrames[tileIndex] == 55)
										{
											this.ballY=(int)GameCore.scaleUp(wally)-ballRadius;
										}

										break;
									case 90:
										velocityX=pushspeed;
										nudgeX=1;

										if(tileFrames[tileIndex] == 55)
										{
											this.ballX=(int)GameCore.scaleUp(wallx + cellSize)+ballRadius;
										}

										break;
									case 180:
										velocityY=pushspeed;
										nudgeY=1;

										if(tileFrames[tileIndex] == 55)
										{
											this.ballY=(int)GameCore.scaleUp(wally + cellSize)+ballRadius;
										}

										break;
									case 270:
										velocityX=-pushspeed;
										nudgeX=-1;

										if(tileFrames[tileIndex] == 55)
										{
											this.ballX=(int)GameCore.scaleUp(wallx)-ballRadius;
										}

										break;
									default:
										break;
								}

								short nextTile;

								// a wall or gate in the push direction stops the ball
								if(((nextTile=tiles[(m+nudgeX) + ((n+nudgeY) *mapWidth)]) >-1) && (tileKinds[nextTile]==0||(tileKinds[nextTile] == 21)))
								{
									// The code does not stop the ball here: onBallLost switches to
									// the lost or game over state.
									onBallLost();
								}

							}
							}

							int hitStrength;

							// Hit strength is |speed * cos(bounce direction - travel direction)|
							// through GameCore.fixedMul, so a head-on bounce counts fully and a
							// glancing one little. Only strengths above 24 * scale set the impact
							// highlight.
							if (bouncedAngle > -1 && (hitStrength = Math.abs((int) GameCore.fixedMul(speedMagnitude, GameCore.cosDegrees(bouncedAngle - launchAngle)))) > strongestHit)
							{
								if (hitStrength > (24*GameCore.scale))
								{
									strongestHit=hitStrength;
									GameCore.hitAngle = bouncedAngle;
									highlightTimer = 5;
								}

								if (tileKinds[tileIndex] == 15 || tileKinds[tileIndex]==16)// breakable tiles
								{

									// Thresholds apply to hit strength divided by the zoom size.
									// Above 80 * scale the tile shatters and the velocity becomes
									// fixedMul(pre-bounce velocity, 200). Above 40 * scale it
									// shatters. Above 16 * scale kind 16 shatters and kind 15
									// cracks to its next frame. Weaker hits only bounce. Each
									// shatter scores 100.
									if (GameCore.ratio(hitStrength, zoomSizes[speedLevel]) > (80*GameCore.scale))
									{
										velocityX = (int) (GameCore.fixedMul(oldVx, 200L));
										velocityY = (int) (GameCore.fixedMul(oldVy, 200L));

										// shatter the tile if the impact is hard enough
										this.tiles[cellposition]=-999;

										score+=100;

									}
									else
									{

										if (GameCore.ratio(hitStrength, zoomSizes[speedLevel]) > (40*GameCore.scale))
										{
											// -999 starts the shatter countdown that paintTiles
											// advances once per painted frame.
											this.tiles[cellposition]=-999;
											score+=100;

										}
										else
										{

											if (GameCore.ratio(hitStrength, zoomSizes[speedLevel]) > (16*GameCore.scale) && tileKinds[tileIndex]==16)
											{
												this.tiles[cellposition]=-999;

												score+=100;

											}
											else
											{

												if (GameCore.ratio(hitStrength, zoomSizes[speedLevel]) > (16*GameCore.scale) && tileKinds[tileIndex]==15)
												{
													// switch to the tile showing the next damage frame

													int nextFrame= tileFrames[tileIndex]+1;

													short rotation=tileParams[tileIndex];

													short damagedTile=0;

													// Finds a tile with the next frame number and the
													// same rotation. If none exists, damagedTile stays 0
													// and the cell becomes tile 0.
													for (short tl=0;tl<tileFrames.length;tl++)
													{

														if (tileFrames[tl]== nextFrame && tileParams[tl]==rotation)
														{

															damagedTile=tl;

														}

													}

													this.tiles[cellposition]=damagedTile;

												}
											}
										}
									}
								}
							}

						}

					}

				}
			}
		}
		catch (Throwable t)
		{

		}

		if (strongestHit > 768)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Runs one game tick. State 5 requests a reset and returns at once. Otherwise the pause menu
	 * takes input if it is shown, else the intro or play logic runs. Scenery movement, the
	 * end-of-level states, the pause key and the explosion sprite are handled after that in every
	 * case. All exceptions are swallowed.
	 */
	protected final void update()
	{
		// update the game state variables and frames of animation

		try
		{

			if (state == 5)
			{
				GameCore.requestReset();
				return;
			}

			if (BallGame.pauseMenu == true)
			{
				if (pauseSubState == 0)
				{
					// Keys 5 and 6 move the selection, wrapping over the four entries, and 7 or 10
					// confirms.
					int itemCount = menuOptions.length;

					// Select a menu option
					if (GameCore.consumeKey(5))
					{
						menuIndex--;

						if (menuIndex < 0)
						{
							menuIndex = itemCount - 1;
						}
					}
					else
					{
						if (GameCore.consumeKey(6))
						{
							menuIndex++;

							if (menuIndex >= itemCount)
							{
								menuIndex = 0;
							}
						}
						else
						{
							if (GameCore.consumeKey(7) || GameCore.consumeKey(10))
							{

								// In state 4 confirm only returns to state 0 and leaves pauseMenu
								// set. Otherwise entry 0 resumes, 1 opens the restart page, 2
								// toggles sound and 3 opens the leave page.
								if(this.state==4)
								{
									this.state=0;
								}
								else if (menuIndex == 0)
								{

									resumeGame();

								}
								else if (menuIndex == 3)
								{
									pauseSubState = 1;
								}
								else if (menuIndex == 1)
								{
									pauseSubState=2;
								}
								else if (menuIndex == 2)// toggle sound
								{
									// Sound is turned off through GameCore.stopSound. Turning it
									// on only sets the flag, so music starts at the next
									// resumeGame.
									if (GameCore.soundOn==true)
									{

										GameCore.stopSound();

									}
									else
									{
										GameCore.soundOn=true;
									}

									updateSoundOption();
								}

							}
						}

					}

				}
				else
				{
					// On the confirm pages, 7 or 10 accepts (leave sets state 5, restart calls
					// restartLevel) and 11 returns to the entry list.
					if (pauseSubState == 1)
					{

						if (!GameCore.consumeKey(7) && !GameCore.consumeKey(10))
						{
							if(GameCore.consumeKey(11))
							{
								pauseSubState = 0;
							}
						}
						else
						{
							state = 5;
						}
					}
					else if (pauseSubState == 2)
					{
						if (!GameCore.consumeKey(7) && !GameCore.consumeKey(10))
						{
							if(GameCore.consumeKey(11))
							{
								pauseSubState = 0;
							}
						}
						else
						{
							this.restartLevel();
						}
					}
				}

			}
			else
			{

				if (state == 6)
				{
					// if it is time to move onto the next intro step, move on

					int timeNow;

					// After step 8 the index reaches 9, past the nine durations, so play starts.
					// startTime is taken again so the intro does not use up clock time.
					if ((timeNow = GameCore.now()) > nextStepTime)
					{
						stepIndex++;

						if (stepIndex >= stepDurations.length)
						{

							// now that the sequence is complete, start the level

							startTime = GameCore.now();

							state = 0;
						}
						else
						{
							nextStepTime = timeNow + stepDurations[stepIndex];

						}
					}
				}

				else
				{

					if (state == 0)
					{

						// While a freeze runs the clock is not recomputed; after it, remaining =
						// timeBudget - elapsed seconds. With a budget of 60 and a pickup at 20 s,
						// 40 stays frozen until 28 s, and the 8 added to timeBudget gives 68 - 28
						// = 40 when the clock resumes.
						if (mode == 1)
						{
							if (bonusEndTime != -1)
							{
								// if bonus time has now expired, set that there is no bonus time in effect
								if (GameCore.now() > bonusEndTime)
								{

									bonusEndTime = -1;
								}
							}
							else
							{
								int offset = GameCore.now() - startTime;
								remainingTime = timeBudget - (offset / 1000);
								// Less than one second left counts as running out. onBallLost
								// moves the game out of state 0, so this branch does not repeat.
								if (remainingTime < 1)
								{
									remainingTime = 0;

									timedOut = true;

									onBallLost();

								}
								else
								{
									if (remainingTime > timeBudget)
									{
										remainingTime = timeBudget;
									}

								}
							}
						}

						// Cleared on every update, so a bumper is drawn lit only on updates where
						// it pushed the ball.
						litBumper=-1;
						blinkOn=(GameCore.now() % 3000)<300;
						// The old value must be copied before pulseOn is recomputed, so kind 21
						// blocks can see the switch-on edge.
						pulsePrev=pulseOn;
						pulseOn=(GameCore.now() % 4000)<2000;

						if (GameCore.loadStep == 999)// if the game is playable
						{

							// Reassigning maxPower here undoes any speed limit tile from the
							// previous pass.
							maxVelocity= speedTable[0] * GameCore.scale;

							maxPower= accelTable[0] * GameCore.scale;

							speedMagnitude=GameCore.magnitude(velocityX,velocityY);

							int accelerationX = GameCore.rotateX(0, maxVelocity, -aimAngle);// accelerate in the direction the maze is turned to
							int accelerationY  = GameCore.rotateY(0, maxVelocity, -aimAngle);

							// Drag: excess = 4 * (speed - 3/4 maxPower), clamped to 0..maxPower,
							// is turned into that share of maxVelocity through divFixed and
							// fixedMul, then 30 is added. At speed = maxPower, excess = maxPower
							// and drag is the full maxVelocity + 30. Below three quarters only the
							// 30 applies, and a speed under 30 stops the ball.
							if(speedMagnitude>0L)
							{
								long oldSpeedMag=speedMagnitude;
								long excess=(speedMagnitude-((maxPower*3)/4))<<2;

								if(excess<0L)
								{
									excess=0L;
								}

								if(excess > maxPower)
								{
									excess = maxPower;
								}

								long drag= GameCore.fixedMul(GameCore.divFixed(excess, maxPower),maxVelocity);

								if(drag>maxVelocity)
								{
									drag=maxVelocity;
								}

								drag+=30L;

								// decelerate
								speedMagnitude -= drag;

								if(speedMagnitude<30L)
								{
									speedMagnitude=0L;
								}

								// Both components are rescaled by new speed / old speed, so drag
								// never changes the direction.
								velocityX = (int)(velocityX * speedMagnitude / oldSpeedMag);
								velocityY = (int)(velocityY *speedMagnitude / oldSpeedMag);

							}

							long oldX=velocityX;
							long oldY=velocityY;

							velocityX+=accelerationX;//accelerate
							velocityY+=accelerationY;

							// Sub-step count is scaleDown(largest component / 3) + 1, and each
							// sub-step moves velocity / count. Fast balls therefore cross a cell
							// in several collision checks instead of one jump.
							int velMax=Math.abs(velocityX);

							if(Math.abs(velocityY)>velMax)
							{
								velMax=Math.abs(velocityY);
							}

							// move in several small steps, always at least one
							velMax=GameCore.scaleDown(velMax/3)+1;

							for(int fine=0;fine<velMax;fine++)
							{
								// Speed and travel direction are recomputed only when a bounce or
								// the acceleration has changed the velocity.
								if((oldX!=velocityX)|| (oldY!=velocityY) )
								{
									speedMagnitude=GameCore.magnitude(velocityX,velocityY);

									oldX=velocityX;oldY=velocityY;

									launchAngle=GameCore.angleOf(velocityX, velocityY);
								}

								// limit the speed
								if(speedMagnitude>(120*GameCore.scale))
								{
									long oldSpeedMag=speedMagnitude;
									speedMagnitude=120*GameCore.scale;
									velocityX = (int) (velocityX * speedMagnitude / oldSpeedMag);
									velocityY  = (int) (velocityY * speedMagnitude / oldSpeedMag);
								}

								// The step divisor keeps the count computed before the loop, even
								// after a bounce changes the velocity.
								ballX += velocityX/velMax;
								ballY += velocityY/velMax;

								checkTileCollisions();

								// The movement since the last sub-step, rotated by aimAngle, is
								// subtracted from offsetX and offsetY.
								int ax=ballX-lastX;
								int ay=ballY-lastY;

								int xmove = GameCore.rotateX(ax, ay, aimAngle);
								int ymove = GameCore.rotateY(ax, ay, aimAngle);

								offsetX -= xmove;
								offsetY -= ymove;

								lastX = ballX;
								lastY = ballY;
							}
						}

						updateTimers();

						// Keys 8 and 9 turn the maze by 4608 per update in opposite directions,
						// and reverseSteer swaps them. The angle is then wrapped back into the
						// range 0 to scaleUp(360).
						if (GameCore.isKeyDown(8))
						{
							if (GameCore.reverseSteer==false)
							{
								aimAngle -= 4608;

							}
							else
							{
								aimAngle += 4608;
							}
						}
						else
						{
							if (GameCore.isKeyDown(9))
							{
								if (GameCore.reverseSteer==true)
								{
									aimAngle -= 4608;
								}
								else
								{
									aimAngle += 4608;
								}
							}
						}

						if (aimAngle < 0)
						{
							aimAngle = (int) (aimAngle + GameCore.scaleUp(360L));
						}
						else if (aimAngle > GameCore.scaleUp(360L))
						{
							aimAngle = (int) (aimAngle - GameCore.scaleUp(360L));
						}

						// advance the bombs that are counting down

						for (int i = 0; i < bombs.length; i++)
						{
							// Once past its time, an armed bomb steps 1 to 2 and then 2 to 3. On
							// the third update 3 becomes 4 and at once -1, so three blast stages
							// are shown before it vanishes.
							if (bombs[i][1] >= 1 && GameCore.now() > bombs[i][2])
							{
								System.out.println("bomb "+bombs[i][0]+" frame: "+bombs[i][1]);

								if (bombs[i][1] <= 3)
								{
									bombs[i][1]++;

								}
								if (bombs[i][1] > 3)
								{
									bombs[i][1] = -1;

								}
							}
						}

					}
				}
			}

			// Scenery keeps moving in intro and play, including while the pause menu covers it,
			// because this runs outside the pause branch.
			if (state == 6 || state == 0)
			{
				updateBackgroundObjects();
			}

			if (state == 7)
			{
				// Quest mode takes the next level here. Going past level 14 keeps 14 and records
				// the game as won once. A new highest level updates maxLevel and saves records.
				// Clock mode sets the clock-complete flags once.
				if (mode == 0)
				{
					// in quest mode move onto the next level after showing the won screen

					if(++GameCore.questLevel>=15)
					{
						GameCore.questLevel=14;

						if(GameCore.wonRecorded!=true)
						{
							System.out.println("game won!!!");
							GameCore.gameWon = true;
							GameCore.wonRecorded=true;
							GameCore.finishGame();

						}

					}

					if (GameCore.questLevel > GameCore.maxLevel)
					{
						GameCore.maxLevel = GameCore.questLevel;
						GameCore.saveRecords();
					}
				}
				else
				{
					if (this.mode == 1 && GameCore.isClockComplete() && !GameCore.clockDone)
					{
						GameCore.clockWonFlag = true;
						GameCore.clockDone = true;
					}

				}

				// Leaving the level: the next update calls GameCore.requestReset.
				state = 5;
			}
			else
			{
				if (state == 2)
				{
					updateEndMenu();

				}
				else
				{

					if (state == 8)
					{
						updateEndMenu();

					}
					else
					{
						if (state == 1)
						{
							// On the lost screen, 7 or 10 restarts the level and 11 saves records
							// and leaves.
							if (!GameCore.consumeKey(7) && !GameCore.consumeKey(10))
							{
								if(GameCore.consumeKey(11))
								{
									GameCore.saveRecords();
									state = 5;
								}
							}
							else
							{
								this.restartLevel();
							}
						}
						else
						{
							if (state == 1)
							{
								updateTimers();
								fallY -= 2;
								if (fallY < (GameCore.screenHeight / 4))
								{
									state = 3;
								}
							}
							else
							{
								if (state == 9)
								{
									// On the game over screen, confirm finishes the game and
									// leaves.
									if (GameCore.consumeKey(7) || GameCore.consumeKey(10))
									{
										GameCore.finishGame();
										GameCore.gameOverShown = true;

										state = 5;

									}

								}
								else
								{
									if (state == 3)
									{
										if (GameCore.consumeKey(7) || GameCore.consumeKey(10))
										{

											this.resetLevel();

										}
									}
								}
							}
						}
					}
				}
			}

			// Key 11 pauses only in intro or play. In the other states the screen handlers above
			// read it.
			if ((state == 0 || this.state == 6) && GameCore.consumeKey(11))
			{
				pauseGame();
			}

			if (state == 0)
			{
				// The counter sprite moves only while state is 0.
				explosion.update();
			}
		}
		catch (Throwable t)
		{
		}

	}

	private void onBallLost()
	{
		// show the lost animation, then either the results screen or the game over screen

		if (animId != 2)
		{
			setAnimation(2, true, true);
		}

		// The lost screen draws the ball at this height, screen centre minus its radius.
		fallY = (GameCore.screenHeight / 2) - ballRadius;

		// A better quest level score is saved here only when no continues remain; otherwise the
		// lost screen allows a retry with the score unsaved.
		if (mode == 0 && GameCore.continues <= 0)
		{
			int lvl = GameCore.questLevel;

			if (score > (GameCore.levelScores[lvl]))
			{
				GameCore.levelScores[lvl] = score;
				GameCore.computeTotalScore();
				GameCore.saveRecords();
			}

			state = 9;// it's game over, display the game over screen
		}
		else
		{
			state = 1;// show standard results screen
		}

		MidiPlayer.stop();
		MidiPlayer.play(0, 1);

	}

	/**
	 * Draws the lost screen: the roll image centred (one line higher in quest mode), text 95 after
	 * a timeout or text 96 otherwise, one ball icon per continue, a prompt line and the soft keys.
	 */
	private void paintResultScreen(Graphics g)
	{

		GameCore.setFont(1);

		paintBackground(g);

		int px = (GameCore.screenWidth - GameCore.rollImage.getWidth()) / 2;
		int py = (GameCore.screenHeight - GameCore.rollImage.getHeight()) / 2;

		if (mode == 0)
		{
			py -= GameCore.lineHeight;// shift it up
		}

		g.drawImage(GameCore.rollImage, px, py, Graphics.TOP | Graphics.LEFT);

		if (timedOut == true)
		{
			GameCore.drawWrappedText(g, GameCore.getText(95), 0, GameCore.lineHeight, 0, GameCore.screenWidth, true, 0, 0);
		}
		else
		{
			GameCore.drawWrappedText(g, GameCore.getText(96), 0, 2, 0, GameCore.screenWidth, true, 0, 0);
		}

		// render one ball icon for each continue left
		if (mode == 0)
		{
			// Icons use the first frame of zoom set 0, centred as a row above the prompt. With 3
			// continues and 16 px icons on a 240 px screen the row is 48 px wide and starts at x =
			// 96.
			Image ballIcon = ballImageSets[0][0];

			int count = GameCore.continues;
			int totalWidth = ballIcon.getWidth() * count;
			int xn = (GameCore.screenWidth - totalWidth) / 2;
			int yn = GameCore.screenHeight - ((GameCore.lineHeight << 1) + ballIcon.getHeight());

			for (int b = 0; b < count; b++)
			{
				g.drawImage(ballIcon, xn, yn, Graphics.TOP | Graphics.LEFT);
				xn += ballIcon.getWidth();
			}
		}

		if (mode == 0)
		{
			GameCore.drawCentered(g, (GameCore.getText(68) + "?"), GameCore.screenHeight
			        - (GameCore.lineHeight << 1));

		}
		else
		{
			GameCore.drawCentered(g, GameCore.getText(97), GameCore.screenHeight - (GameCore.lineHeight << 1));
		}

		GameCore.setFont(2);

		RotatedImageCanvas.drawLabels(g, GameCore.getText(42), GameCore.getText(43));

	}

	/**
	 * Draws the pause menu if it is shown, otherwise the screen for the current state, then the
	 * soft keys in play or pause. Any exception ends the frame where it happens.
	 */
	public final void paint( Graphics g)
	{

		try
		{

			if (BallGame.pauseMenu == true)
			{
				paintBackground(g);

				switch (pauseSubState)
				{

				case 0:

					GameCore.drawCursorFrame(g, menuOptions, menuIndex, 1, 0, 0);

					break;

				case 1:
				{
					GameCore.setFont(1);

					// The call with a null Graphics is used for its return value, taken as the
					// text height that centres the second, drawing call.
					int h = GameCore.drawWrappedText(null, GameCore.getText(114), 0, 0, 1,
					        GameCore.screenWidth, true, 0, 0);

					GameCore.drawWrappedText(g, GameCore.getText(114), 4, ((GameCore.screenHeight - h) / 2),
					        1, GameCore.screenWidth - 4, true, 0, 0);

					break;
				}

				case 2:
				{
					GameCore.setFont(1);

					int hy = GameCore.drawWrappedText(null, GameCore.getText(115), 0, 0, 1,
					        GameCore.screenWidth, true, 0, 0);

					GameCore.drawWrappedText(g, GameCore.getText(115), 4, ((GameCore.screenHeight - hy) / 2),
					        1, GameCore.screenWidth - 4, true, 0, 0);

					break;
				}
				default:
					break;

				}

			}
			else
			{
				if (state == 7)
				{
					// Shown for the single update state 7 lasts before state 5.
					paintBackground(g);

					GameCore.setFont(1);

					GameCore.drawCentered(g, GameCore.getText(98), GameCore.screenHeight / 3);

					RotatedImageCanvas.drawLabels(g, "", "");

				}
				else
				{
					if (state == 2)// results screen
					{

						GameCore.setFont(1);

						paintBackground(g);

						GameCore.drawCentered(g, GameCore.skyImage);

						// The heading call returns the height that places the quest score line.
						// Clock mode shows the time taken, timeBudget - timeLeft, one line down,
						// so a budget of 68 with 40 left shows 28.
						int headingHeight = GameCore.drawWrappedText(g, GameCore.getText(90), 0, 0, 0,
						        GameCore.screenWidth, true, 0, 0);

						if (mode == 1)
						{
							String timeTaken = GameCore.formatTime(timeBudget - timeLeft);

							GameCore.drawCentered(g, GameCore.getText(91) + timeTaken, GameCore.lineHeight + 1);

						}
						else
						{
							if (mode == 0)
							{
								String scoreStr = GameCore.getText(103) + ": " + score;

								GameCore.drawCentered(g, scoreStr, headingHeight + GameCore.lineHeight);

							}

						}

						// The unlock message takes precedence over the new-record message.
						if (groupUnlocked == true)
						{
							GameCore.drawWrappedText(g, GameCore.getText(92), 0, GameCore.screenHeight
							        - (GameCore.lineHeight * 3), 0, GameCore.screenWidth, true, 0, 0);
						}
						else
						{
							if (newRecord == true)
							{
								GameCore.drawWrappedText(g, GameCore.getText(93), 0, (GameCore.screenHeight
								        - ((GameCore.lineHeight << 1))), 0, GameCore.screenWidth, true, 0, 0);

							}
							else
							{
								GameCore.drawWrappedText(g, GameCore.getText(52), 0, (GameCore.screenHeight
								        - ((GameCore.lineHeight << 1))), 0, GameCore.screenWidth, true, 0, 0);

							}
						}

						GameCore.setFont(2);

						RotatedImageCanvas.drawLabels(g, GameCore.getText(94), "");

					}
					else
					{
						if (state == 8)// quest mode score summary
						{
							GameCore.setFont(1);

							paintBackground(g);

							// Three lines, three line heights apart, centred in a block seven
							// lines high.
							int hix = (GameCore.screenHeight - ((GameCore.lineHeight * 7))) / 2;

							GameCore.drawCentered(g, GameCore.getText(103) + ": " + score, hix);
							hix += (GameCore.lineHeight * 3);

							GameCore.drawCentered(g, GameCore.getText(104) + ": " + GameCore.bestScore, hix);
							hix += (GameCore.lineHeight * 3);

							GameCore.drawCentered(g, GameCore.getText(105) + ": " + GameCore.currentScore, hix);

							GameCore.setFont(2);

							RotatedImageCanvas.drawLabels(g, GameCore.getText(94), "");

						}
						else if (state == 1)
						{
							this.paintResultScreen(g);
						}
						else if (state == 6)
						{
							paintPlayField(g);

							// paint the current intro frame

							int j = frameIndex[stepIndex];
							// Images 3 and 4 are nudged a quarter width right and left, so the
							// alternating steps swap sides.
							Image image = images[j];
							int px = (GameCore.screenWidth - image.getWidth()) / 2;
							int py = (GameCore.screenHeight - image.getHeight()) / 2;

							if (j == 3)
							{
								px += (image.getWidth() / 4);// shift a bit to the right
							}
							else
							{
								if (j == 4)
								{
									px -= (image.getWidth() / 4);// shift a bit to the left
								}
							}

							g.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);

						}
						else if (state == 0)
						{
							paintPlayField(g);
						}
						else if (state == 9)// game over screen
						{
							GameCore.setFont(1);

							paintBackground(g);

							boolean newHighScore = false;

							int blockHeight = GameCore.lineHeight << 2;

							// When bestScore exceeds currentScore, text 106 and two more line
							// heights are added, and bestScore is shown on both score lines.
							if (GameCore.bestScore > GameCore.currentScore)
							{
								newHighScore = true;
								blockHeight += GameCore.lineHeight << 1;
							}

							int yi = (GameCore.screenHeight - blockHeight) / 2;

							GameCore.drawCentered(g, GameCore.getText(96), yi);
							yi += (GameCore.lineHeight << 1);

							if (newHighScore)
							{
								GameCore.drawWrappedText(g, GameCore.getText(106), 0, yi, 0,
								        GameCore.screenWidth, true, 0, 0);
								yi += (GameCore.lineHeight << 1);

							}

							GameCore.drawCentered(g, GameCore.getText(104) + ": " + GameCore.bestScore, yi);
							yi += (GameCore.lineHeight << 1);

							if (newHighScore)
							{
								GameCore.drawCentered(g, GameCore.getText(105) + ": " + GameCore.bestScore, yi);
							}
							else
							{
								GameCore.drawCentered(g, GameCore.getText(105) + ": " + GameCore.currentScore, yi);
							}

							GameCore.setFont(2);

							RotatedImageCanvas.drawLabels(g, GameCore.getText(94), "");

						}
					}
				}

			}

			// draw softkeys during gameplay and in the pause menu
			if (state == 0 || BallGame.pauseMenu == true)
			{

				GameCore.setFont(2);

				String softKey1 = "";
				String softKey2 = "";

				if (BallGame.pauseMenu == true)
				{
					// The entry list shows label 94 only, the confirm pages show 42 and 43, and
					// play shows 99.
					if (pauseSubState == 0)
					{
						softKey2 = GameCore.getText(94);
					}
					else
					{

						softKey2 = GameCore.getText(42);
						softKey1 = GameCore.getText(43);
					}
				}
				else
				{
					if (this.state == 0 || state == 6)
					{
						softKey1 = GameCore.getText(99);
					}

				}

				RotatedImageCanvas.drawLabels(g, softKey2, softKey1);
				GameCore.setFont(1);

			}
		}
		catch (Exception e)
		{

		}

	}

	/**
	 * Draws the scenery, the turned maze, the ball at screen centre in play state, the HUD for the
	 * mode and the flying counter sprite.
	 */
	private void paintPlayField(Graphics g)
	{
		paintBackground(g);

		// paint background objects

		try
		{

			for (int i = 0; i < backgroundObjects.length; i++)
			{
				Animation obj = backgroundObjects[i];

				boolean flipped = false;

				// Objects moving right (positive stepX) are drawn flipped.
				if (obj.stepX > 0)
				{
					flipped = true;
				}

				obj.draw(g, flipped);

			}
		}
		catch (Exception e)
		{
			System.out.println("exception int paintBackgroundObjects: " + e);
		}

		this.paintTiles(g);

		if (state == 0)
		{
			// paint the ball

			int frame = 0;

			if (animId != -1)
			{
				frame = animFrames[animId][animIndex];

			}

			int ballPaintX = 0;
			int ballPaintY = 0;

			int nudgeX = 0, nudgeY = 0;

			// show the impact frame, nudged towards the side that was hit
			if (GameCore.hitAngle > -1 && flashTimer == -1)
			{
				// hitAngle is in maze terms, so the aim angle is added to get the screen side.
				// hitAngle 180 with aim 0 gives 225 / 90 = 2: frame 2 % 2 + 9 = 9 and a nudge of
				// +2 in y before scaleDown.
				frame = (((GameCore.hitAngle + GameCore.scaleDown(aimAngle) + 45) / 90) % 2) + 9;

				switch( ((GameCore.hitAngle +GameCore.scaleDown(aimAngle) + 45) / 90) % 4)
				{
				case 0:				nudgeY = -2;	break;
				case 1:				nudgeX = 2;		break;
				case 2:				nudgeY = 2;		break;
				case 3:				nudgeX = -2;		break;
				default:	break;
				}
			}

			Image imageToPaint;

			// A missing frame in the current set falls back to frame 0 of that set.
			if ((imageToPaint = this.ballImages2[frame]) == null)
			{
				imageToPaint = this.ballImages2[0];
			}

			if (this.state != 0 && this.state != 6)
			{
				if (this.state == 1)
				{
					this.startX=(GameCore.screenWidth - imageToPaint.getWidth()) / 2;

					ballPaintX=startX;
					ballPaintY=fallY;
				}
			}
			else
			{
				// In play the ball sits at screen centre, and paintTiles draws the maze around it.
				ballPaintX=(GameCore.screenWidth - imageToPaint.getWidth()) / 2 + GameCore.scaleDown(nudgeX);
				ballPaintY=(GameCore.screenHeight - imageToPaint.getHeight()) / 2 + GameCore.scaleDown(nudgeY);
			}

			g.drawImage(imageToPaint, ballPaintX, ballPaintY, Graphics.TOP | Graphics.LEFT);

		}

		GameCore.setFont(4);

		if (mode == 0)
		{
			// Quest HUD: the counter icon at the bottom-left with hits/targets beside it, and the
			// notes bar near the top. The bar's full part is clipped to hitCount * width /
			// totalTargets, so 3 of 12 on an 80 px bar fills 20 px. The clip is then reset to the
			// whole screen.
			String showText = hitCount + "/" + totalTargets;

			GameCore.drawText(null, showText, 0, 0);

			hudX = 2;
			hudY = (GameCore.screenHeight - GameCore.counterIcon.getHeight());
			g.drawImage(GameCore.counterIcon, hudX, hudY, Graphics.TOP | Graphics.LEFT);

			GameCore.drawText(g, showText, hudX + GameCore.counterIcon.getWidth(), GameCore.screenHeight
			        - (GameCore.lineHeight + 2));

			// progress bar made of notes

			int noteWidth=notesEmpty.getWidth();
			int noteHeight=notesEmpty.getHeight();

			int noteX=(GameCore.screenWidth-noteWidth)/2;
			int noteY = (GameCore.screenHeight/30);

			int fullWidth = ((hitCount*noteWidth)/totalTargets);


			g.drawImage(notesEmpty, noteX, noteY, Graphics.TOP | Graphics.LEFT);

			if(fullWidth>0)
			{
				g.setClip(noteX, noteY, fullWidth, noteHeight);

				g.drawImage(notesFull, noteX, noteY, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0,0,GameCore.screenWidth,GameCore.screenHeight);

		}
		else
		{
			if (mode == 1)
			{

				// Clock HUD: during a freeze it shows frozenSeconds and hides it in the first 200
				// ms of every 400 ms, so it blinks.
				int timeToShow = remainingTime;
				boolean draw = true;

				// blink the frozen time while the bonus is running
				if (bonusEndTime != -1)
				{
					if ((System.currentTimeMillis() % 400L) < 200L)
					{
						draw = false;
					}

					timeToShow = frozenSeconds;
				}

				String timeStr = GameCore.formatTime(timeToShow);

				if (draw == true)
				{
					GameCore.drawCentered(g, timeStr, 1);

				}
			}
		}

		// The counter sprite is drawn only while it is above the HUD icon's top, so it disappears
		// when it arrives.
		if (explosion.posY < hudY)
		{
			explosion.draw(g, false);
		}

	}

	/**
	 * Edges count as inside: the summed distance outside the square on both axes must be 0. Column
	 * m spans m * S - S / 2 to m * S + S / 2, with S = scaleUp(cellSize), matching the wall
	 * coordinates in checkTileCollisions.
	 */
	private boolean isBallInCell(int targetCol, int targetRow)
	{
		// determine whether the ball centre lies within this tile

		int centerX;
		int centerY;

		centerX = (targetCol * (int) GameCore.scaleUp(cellSize)) - ((int) GameCore.scaleUp(cellSize) / 2);
		centerY = (targetRow * (int) GameCore.scaleUp(cellSize)) - ((int) GameCore.scaleUp(cellSize) / 2);

		int xEnd = (centerX + (int) GameCore.scaleUp(cellSize));
		int yEnd = (centerY + (int) GameCore.scaleUp(cellSize));

		long totalDeviance = 0L;

		if (ballX < centerX)
		{
			totalDeviance += GameCore.abs(ballX - centerX);
		}
		else
		{
			if (ballX > xEnd)
			{
				totalDeviance += GameCore.abs(ballX - xEnd);
			}

		}

		if (ballY < centerY)
		{
			totalDeviance += GameCore.abs(ballY - centerY);
		}
		else
		{
			if (ballY > yEnd)
			{
				totalDeviance += GameCore.abs(ballY - yEnd);
			}

		}

		if (totalDeviance <= 0L)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * -1 marks an empty cell for every other method, and animation 1 is forced over any playing
	 * one.
	 */
	private void removeTile(int cellPosition)
	{
		// remove the tile from the maze, and display an animation effect

		tiles[cellPosition] = -1;
		setAnimation(1, true, false);

	}

	private void onTargetHit(int cellPosition)
	{
		// freeze the clock for 8 seconds, or extend a running freeze

		removeTile(cellPosition);

		// The first pickup with 40 s left ends the freeze 8000 ms from now and shows 40. A pickup
		// during the freeze moves the end 8000 ms later. Every pickup adds 8 to timeBudget so the
		// frozen seconds are not deducted afterwards.
		if (BallGame.bonusEndTime == -1)
		{
			BallGame.bonusEndTime = GameCore.now() + 8000;

			BallGame.frozenSeconds = remainingTime;

		}
		else
		{
			BallGame.bonusEndTime += 8000;

		}

		timeBudget += 8;

	}

	/**
	 * Switches to the results state and records the result. Clock mode saves the time taken and
	 * may unlock the next group. Quest mode saves a better non-negative level score. Both modes
	 * then play track 1.
	 */
	final void finishLevel()
	{
		// calculate score, high score if applicable

		state = 2;// show the results screen

		if (mode == 1)
		{
			if (bonusEndTime == -1)
			{
				timeLeft = remainingTime;

			}
			else
			{
				timeLeft = frozenSeconds;
			}

			// A budget of 68 with 40 s left records 28 s.
			int timeTaken = timeBudget - timeLeft;

			// Zone completion is read before and after recording the time. Only a record that
			// completes the zone opens the next group.
			boolean wasComplete = GameCore.isZoneComplete();

			newRecord = GameCore.saveTime(timeTaken);

			boolean nowComplete = GameCore.isZoneComplete();

			// unlock the next group of clock levels
			if (newRecord == true && wasComplete == false && nowComplete == true && GameCore.clockDone == false && GameCore.unlockedLevels < 2)
			{
				groupUnlocked = true;
				// Advances to the first level of the next group of five. With unlockedLevels below 2
				// this can only reach levels 5 and 10.
				GameCore.currentLevel = (++GameCore.unlockedLevels * 5);
				GameCore.saveRecords();
			}

		}
		else
		{
			if (mode == 0)
			{

				if (score < 0)// don't record negative scores
				{
					score = 0;
				}

				int lvl = GameCore.questLevel;

				if (score > (GameCore.levelScores[lvl]))
				{
					GameCore.levelScores[lvl] = score;
					GameCore.computeTotalScore();
					GameCore.saveRecords();
				}

				// Quest mode sets timeLeft to 1.
				timeLeft = 1;

			}
		}

		if (mode == 0)
		{
			MidiPlayer.play(1, 1);
			return;
		}

		if (mode == 1)
		{
			MidiPlayer.play(1, 1);
		}
	}

	/**
	 * Id -1 always clears the animation. Otherwise, while the delay runs only id 7 may start, so
	 * setAnimation(4, true, false) from a target is ignored then. Without force, a new id starts
	 * only when nothing is playing.
	 */
	private final void setAnimation(int newAnimId, boolean force, boolean loop)
	{
		// change the current animation id, and reset the animation frame also

		if( (newAnimId)==-1)
		{
			animIndex = 0;
			animId = -1;

			return;

		}

		// while the powerless delay runs only its own animation may start
		if ((!delayActive || newAnimId == 7) && (force || !force && animId == -1))
		{
			animIndex = 0;
			animId = newAnimId;
			animLoop = loop;
		}

	}

	private void paintBackground(Graphics g)
	{
		// Variant 0 uses one fill colour and the other variants another. The variant's background
		// image, if loaded, is then centred over the fill.
		if (variant == 0)
		{
			g.setColor(156,237,236);

		}
		else
		{
			g.setColor(24, 115, 165);
		}

		g.fillRect(0,0,GameCore.screenWidth,GameCore.screenHeight);

		if (background != null)
		{
			GameCore.drawCentered(g, background);
		}

	}

	/**
	 * Three blast images. paintTiles indexes them by bomb stage minus 1.
	 */
	private void loadExplosionImages()
	{
		explosionImages = new Image[3];

		for (int i = 0; i < explosionImages.length; i++)
		{
			explosionImages[i] = GameCore.loadImage("/explosion" + i + ".png" );

		}

	}

	/**
	 * Load step 11 builds the three ball frame sets, the zoom sizes, the blast images, the
	 * background, the scenery sprites, the intro images, the counter sprite and the notes bar. It
	 * needs ballImages from step 10 and the variant from step 3.
	 */
	private void loadImages()
	{
		try
		{
			ballImageSets = new Image[3][ballImages.length];// frames for the various ball sizes

			for (int i = 0; i < ballImages.length; i++)
			{
				ballImageSets[0][i] = (GameCore.loadImage("/ball" + i + "s.png" ));

			}

			for (int i = 0; i < ballImages.length; i++)
			{
				ballImageSets[1][i] = ballImages[i];
			}

			for (int i = 0; i < ballImages.length; i++)
			{
				ballImageSets[2][i] = (GameCore.loadImage("/ball" + i + "l.png" ));

			}

			// pre-calculate the zoom for each ball size

			for(int i=0;i<3;i++)
			{
				// Each set's size relative to the base set: scaleUp of set i's width divided by
				// the base width, so set 1 gives scaleUp(w) / w.
				zoomSizes[i] = ((int) GameCore.scaleUp(ballImageSets[i][0].getWidth()) / ballImages[0].getWidth());
			}

			loadExplosionImages();

			// Applied again now that zoomSizes holds measured values.
			setZoomLevel(1);

			// load the background graphic for the current variant of the game

			background = GameCore.loadImage("/background" + variant + ".png" );

			createBackgroundObjects();

			// load the intro images
			images = new Image[imagePaths.length];

			for (int i = 0; i < images.length; i++)
			{
				images[i] = GameCore.loadImage(imagePaths[i]);

			}

			// start up the explosion, but make it invisible

			explosion = new Animation();
			explosion.frames = new Image[1];
			explosion.frames[0] = GameCore.counterIcon;

			explosion.visible = false;

			notesFull = GameCore.loadImage("/notes_full.png" );
			notesEmpty = GameCore.loadImage("/notes_empty.png" );

		}
		catch (Throwable t)
		{
		}

	}

	/**
	 * Load step 10 reads the eleven base ball frames and derives halfWidth for setZoomLevel. Image
	 * 10 comes from RotatedImageCanvas, so this must run after step 6.
	 */
	private void loadBallFrames()
	{
		if (RotatedImageCanvas.requestFlags[10])
		{
			detectRange = (int) GameCore.scaleUp(RotatedImageCanvas.images[10].getWidth()) / 2;

		}

		ballImages = new Image[11];

		for (int i = 0; i < ballImages.length; i++)
		{
			ballImages[i] = (GameCore.loadImage("/ball" + i + ".png" ));

		}

		ballWidth = ballImages[0].getWidth();

		halfWidth = (int) GameCore.scaleUp(ballWidth) >> 1;

	}

	/**
	 * Loads each group's frames for the variant and makes objectCounts[variant][g] sprites per
	 * group. Variant 1 has counts 1, 2, 0, 1 and 1, so five sprites are made, and the third
	 * group's frames load without any sprite using them.
	 */
	private void createBackgroundObjects()
	{
		int type = framePrefixes[variant].length;// how many groups of images are used for animated objects

		objectFrames = new Image[type][];

		// determine how many animated background objects are needed

		int total = 0;

		for (int i = 0; i < objectCounts[variant].length; i++)
		{
			total += (objectCounts[variant])[i];
		}

		backgroundObjects = new Animation[total];

		// first load in the images for the objects

		for (int a = 0; a < type; a++)
		{
			objectFrames[a] = new Image[frameCounts[variant][a]];

			for (int b = 0; b < frameCounts[variant][a]; b++)
			{
				String name = framePrefixes[variant][a] + b + ".png";

				objectFrames[a][b] = GameCore.loadImage(name);

			}
		}

		int objIndex = 0;

		// now create the needed sprites

		for (int g = 0; g < type; g++)
		{
			int how = objectCounts[variant][g];

			for (int h = 0; h < how; h++)
			{
				Animation obj = new Animation();

				obj.frames = objectFrames[g];

				// The object's type picks its speed in objectVelocities and its rising behaviour in
				// variant 1.
				obj.type = objectTypes[variant][g];

				obj.frameSequence = frameSequences[variant][g];
				obj.loop = true;
				obj.sequenceIndex = 0;
				obj.frameNumber = obj.frameSequence[obj.sequenceIndex];
				obj.frameDelay = objectSpeeds[variant][g];

				backgroundObjects[objIndex++] = obj;
			}

		}
	}

	/**
	 * Draws the visible part of the maze turned by aimAngle around the ball at screen centre. It
	 * picks animated frames per tile and advances shatter countdowns.
	 */
	private void paintTiles(Graphics g)
	{

		try
		{

			int halfWidth = GameCore.screenWidth / 2;
			int halfHeight = GameCore.screenHeight / 2;

			int midX = GameCore.scaleDown(ballX) / cellSize;
			int midY = GameCore.scaleDown(ballY) / cellSize;

			// With cellSize 47, a 240 px wide screen and the ball in column 10, the span is 240 /
			// 47 + 2 = 7, the first column 10 - 3 - 2 = 5 and the end 5 + 7 + 4 = 16, so columns 5
			// to 15 are drawn. The margin covers corners that the rotation brings into view.
			int columnSpan = GameCore.screenWidth / cellSize + 2;
			int rowSpan = GameCore.screenHeight / cellSize + 2;

			int leftSpan = midX - (columnSpan / 2) - 2;

			int topSpan = midY - (rowSpan / 2) - 2;

			int lastPaintX = leftSpan + columnSpan + 4;
			int lastPaintY = topSpan + rowSpan + 4;

			int relX = -ballX;
			int relY = -ballY;

			// The screen position of the maze origin is the ball's negated position rotated by
			// aimAngle, added to screen centre. Each column and row then adds its own rotated step
			// vector.
			int startX = halfWidth + GameCore.scaleDown(GameCore.rotateX(relX, relY, aimAngle));
			int startY = halfHeight + GameCore.scaleDown(GameCore.rotateY(relX, relY, aimAngle));

			int nextColSX = GameCore.rotateX((int) GameCore.scaleUp(cellSize), 0, aimAngle);
			int nextColSY = GameCore.rotateY((int) GameCore.scaleUp(cellSize), 0, aimAngle);

			int nextRowSX = GameCore.rotateX(0, (int) GameCore.scaleUp(cellSize), aimAngle);
			int nextRowSY = GameCore.rotateY(0, (int) GameCore.scaleUp(cellSize), aimAngle);

			for (int j = leftSpan; j < lastPaintX; j++)
			{

				for (int k = topSpan; k < lastPaintY; k++)
				{

					if (j < 0 || j >= mapWidth || k < 0 || k >= mapHeight)
					{
						continue;

					}

					int explosionStage = -1;

					int ax = aimAngle;

					int cellposition = j + (k * mapWidth);

					short tileIndex = tiles[cellposition];

					boolean destroying = false;

					// A shattering cell borrows tile index 82 only to get a frame and flags for
					// the checks below, and the image drawn is 83 or 84.
					if (tileIndex < -900)
					{
						// tile is being shattered
						tileIndex = 82;
						destroying = true;
					}

					if (tileIndex != -1)
					{

						byte frame = (tileFrames[tileIndex]);

						if (RotatedImageCanvas.requestFlags[frame] && tileIndex >= 0)
						{
							int paintX = GameCore.scaleDown(nextColSX * j + nextRowSX * k) + startX;
							int paintY = GameCore.scaleDown(nextColSY * j + nextRowSY * k) + startY;

							// Tile rotation plus maze rotation, in the same units as aimAngle.
							int rotationAngle = (int) (ax + GameCore.scaleUp(tileParams[tileIndex]));

							// a frame of -1 means the tile is not drawn this time
							switch (frame)
							{

							// Frame 15 shows 16 during blinkOn, and otherwise 25 for the first 75
							// ms of every 900.
							case 15:

								if(this.blinkOn==true)
								{
									frame=16;
									break;
								}

								if (GameCore.now()%900<75)
								{
									frame = 25;
								}

								break;

							case 18:

								if(blinkOn==false)
								{
									frame = -1;
								}

								break;

							// Outside blinkOn, frame 49 alternates 47 for 160 ms and 48 for 40 ms
							// in every 200 ms. During blinkOn it stays 49.
							case 49:

								if (blinkOn==false)
								{
									if (GameCore.now()%200<160)
									{
										frame=47;
										break;
									}

									frame=48;
								}

								break;

							case 50:

								if (blinkOn==false)
								{
									frame = -1;
								}

								break;

							case 54:

								if (pulseOn == false)
								{
									frame = 53;
								}

								break;

							case 55:

								if (pulseOn == false)
								{
									frame = -1;
								}

								break;

							case 72:

								if(this.blinkOn==false)
								{
									frame=71;
								}

								break;

							case 73:

								if(blinkOn==false)
								{
									frame = -1;
								}

								break;

							case 76:

								// Lit only on the update where this bumper pushed the ball.
								if (cellposition == litBumper)
								{
									frame = 82;
								}

								break;

							// Bombs show blast images for stages 1 to 3 after the explode time and
							// are hidden once they reach -1. Before that time an armed bomb is
							// hidden on even ticks, so it blinks. An untouched bomb has time 0, so
							// it is shown steadily.
							case 77:
							{
								// find the bomb at this position

								int bombIndex=-1;

								for (int kp=0;kp<this.bombs.length;kp++)
								{
									if(bombs[kp][0]==cellposition)
									{
										bombIndex=kp;
										break;
									}
								}

								int bombState=bombs[bombIndex][1];

								int explodeTime = bombs[bombIndex][2];

								if (bombState >= 1 && bombState <= 3 && GameCore.now() > explodeTime)
								{
									explosionStage = bombState;
									break;
								}

								if (bombState == -1)
								{
									frame = -1;
									break;
								}

								// blink while waiting to explode
								if (GameCore.now() < explodeTime && GameCore.tick % 2 < 1)
								{
									frame = -1;
								}

								break;
							}

							default:
								break;
							}

							if (frame != -1)
							{

								if (explosionStage != -1)
								{
									int explosionFrame = explosionStage - 1;

									if (explosionImages[explosionFrame] != null)
									{
										Image exploding = explosionImages[explosionFrame];

										// The blast image is centred on the cell's screen point,
										// with its width used for both offsets.
										g.drawImage(exploding, paintX - (exploding.getWidth() / 2), paintY
										        - (exploding.getWidth() / 2), Graphics.TOP | Graphics.LEFT);

									}

								}
								else
								{
									if (destroying)
									{

										int drawIndex;

										// Shatter countdown, advanced once per painted frame. -999
										// and -998 draw blast frame 83, -997 draws frame 84, and
										// the pass at -996 clears the cell to -1. Because -1 is
										// not below -10, nothing is drawn on that last pass.
										if (tiles[cellposition] <= -998)// pick the right blast frame to draw
										{
											drawIndex = 83;
											tiles[cellposition]++;
										}
										else
										{
											drawIndex = 84;
											tiles[cellposition]++;
										}

										if (tiles[cellposition] > -996)
										{
											tiles[cellposition] = -1;
										}

										if (tiles[cellposition] < -10)
										{
											RotatedImageCanvas.drawRotated(g, drawIndex, 0, paintX, paintY);
										}
									}
									else
									{
										// Frames left not ready in load step 4 (10, 83 and 84) are
										// drawn unrotated.
										if (!RotatedImageCanvas.readyFlags[frame])
										{
											RotatedImageCanvas.drawRotated(g, frame, 0, paintX, paintY);
										}
										else
										{
											try
											{
												RotatedImageCanvas.drawRotated(g, frame, rotationAngle, paintX, paintY);

											}
											catch (Exception except)
											{
												System.out.println("exception 994: " + except);
												System.out.println("frame was " + frame);
												System.out.println("paint coords were " + paintX + "," + paintY);

											}
										}

									}

								}
							}
						}
					}
				}
			}

		}
		catch (Throwable t)
		{
			return;
		}

	}

	/**
	 * Pushes the ball out of a square wall it touches and returns the direction of the face hit:
	 * 0, 90, 180 or 270 for the sides, or the angle to the corner for corners. Returns -1 when
	 * nothing is hit. x, y, width and height are in pixels.
	 */
	private int bounceOffRect(int x, int y, int width, int height)
	{
		int wallX = (int) GameCore.scaleUp(x);
		int wallY = (int) GameCore.scaleUp(y);
		int destX = wallX + (int) GameCore.scaleUp(width);
		int destY = wallY + (int) GameCore.scaleUp(height);

		int newDirection = -1;

		try
		{
			int r = this.ballRadius;

			// see which of the sides or corners the ball is beside

			int edge = 0;

			long magnitude = 0L;

			if (ballX < wallX)
			{
				magnitude += GameCore.abs(ballX - wallX);
				edge = 1;
			}
			else
			{
				if (ballX > destX)
				{
					magnitude += GameCore.abs(ballX - destX);
					edge = 2;
				}
			}

			if (ballY < wallY)
			{
				magnitude += GameCore.abs(ballY - wallY);
				edge += 4;
			}
			else
			{
				if (ballY > destY)
				{
					magnitude += GameCore.abs(ballY - destY);
					edge += 8;
				}
			}

			if (magnitude > GameCore.abs(r))
			{
				// ball did not hit the rectangle
				edge = 0;

			}

			int[] in =
			{ velocityX, velocityY };

			int[] p =
			{ 0, 0 };

			int[] j =
			{ 0, 0 };

			boolean doCollision = false;

			switch (edge)
			{
			case 1:// to the left of
			{
				// Sides reflect one component, scaled by GameCore.ratio with damping and forced to
				// point away from the wall. The ball is placed one unit past its radius from the
				// face.
				in[0] = - Math.abs(GameCore.ratio(in[0], damping));
				ballX = wallX - r - 1;

				newDirection = 90;

				break;
			}

			case 2:// to the right of
			{

				in[0] = Math.abs(GameCore.ratio(in[0], damping));
				ballX = destX + r + 1;

				newDirection = 270;

				break;
			}

			case 4:// above
			{
				in[1] = -Math.abs(GameCore.ratio(in[1], damping));
				ballY = wallY - r - 1;

				newDirection = 180;

				break;
			}

			case 5:// top left corner
			{
				// Corners: the ball is moved onto the corner, the velocity loses the part along
				// the ball-to-corner line scaled by 374, and the ball is backed off by the radius
				// along that line.
				j[0] = (wallX - ballX);
				j[1] = (wallY - ballY);

				ballX = wallX;
				ballY = wallY;

				doCollision = true;

				newDirection = GameCore.angleOf(j[0], j[1]);

				break;
			}

			case 6:// top right corner
			{
				j[0] = (destX - ballX);
				j[1] = (wallY - ballY);

				ballX = destX;
				ballY = wallY;

				doCollision = true;

				newDirection = GameCore.angleOf(j[0], j[1]);

				break;
			}

			case 8:// below
			{

				in[1] = Math.abs(GameCore.ratio(in[1], damping));
				ballY = destY + r + 1;

				newDirection = 0;

				break;
			}

			case 9:// bottom left corner
			{

				j[0] = (wallX - ballX);
				j[1] = (destY - ballY);

				ballX = wallX;
				ballY = destY;

				doCollision = true;

				newDirection = GameCore.angleOf(j[0], j[1]);

				break;
			}

			case 10:// bottom right corner
			{

				j[0] = (destX - ballX);
				j[1] = (destY - ballY);

				ballX = destX;
				ballY = destY;

				doCollision = true;

				newDirection = GameCore.angleOf(j[0], j[1]);

				break;
			}

			default:
				break;

			}

			if (doCollision)
			{
				GameCore.project(in, j, p);

				in[0] -= (GameCore.ratio(p[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(p[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(j);

				ballX -= GameCore.ratio(j[0], r);
				ballY -= GameCore.ratio(j[1], r);

			}

			// Side cases write back only the changed component, and the other keeps its value.
			velocityX = in[0];
			velocityY = in[1];

		}
		catch( Throwable t)
		{
		}

		return newDirection;

	}

	/**
	 * Finds the nearest feature of triangle abc, a vertex or an edge, from dot products against ab
	 * and ac. If it is closer than ballRadius by |dx| + |dy|, the ball is pushed ballRadius away
	 * from the nearest point, part of the velocity along that line is removed, and the face
	 * direction is returned. Otherwise -1 is returned.
	 */
	private int bounceOffTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int ax = (int) GameCore.scaleUp(x1);
		int ay = (int) GameCore.scaleUp(y1);

		int bx = (int) GameCore.scaleUp(x2);
		int by = (int) GameCore.scaleUp(y2);

		int cx = (int) GameCore.scaleUp(x3);
		int cy = (int) GameCore.scaleUp(y3);

		int[] ab =
		{ bx - ax, by - ay };
		int[] ac =
		{ cx - ax, cy - ay };

		// where the ball is relative to vertex a
		int[] ball =
		{ ballX - ax, ballY - ay };

		long e1 = GameCore.dot(ab, ball);

		long e2 = GameCore.dot(ac, ball);

		int newDirection = -1;

		// Each vertex or edge region returns as soon as it matches, hit or not, so only one
		// feature is tested.
		if ((e1 <= 0L) && (e2 <= 0L))
		{
			// closest to vertex a

			if (GameCore.abs(ax - ballX) + GameCore.abs(ay - ballY) < GameCore.abs(ballRadius))
			{
				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, ball, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(ball);

				// move the ball to just beyond the vertex
				ballX = ax + GameCore.ratio(ball[0], ballRadius);
				ballY = ay + GameCore.ratio(ball[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				newDirection = GameCore.angleOf(-ball[0], -ball[1]);

			}

			return newDirection;

		}

		// check vertex b
		int[] ballB =
		{ ballX - bx, ballY - by };

		long e3 = GameCore.dot(ab, ballB);
		long e4 = GameCore.dot(ac, ballB);

		if ((e3 >= 0L) && e4 <= e3)
		{
			// closest to vertex b

			if (GameCore.abs(bx - ballX) + GameCore.abs(by - ballY) < GameCore.abs(ballRadius))
			{
				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, ballB, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(ballB);

				ballX = bx + GameCore.ratio(ballB[0], ballRadius);
				ballY = by + GameCore.ratio(ballB[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				newDirection = GameCore.angleOf(-ballB[0], -ballB[1]);

			}

			return newDirection;

		}

		// check edge ab

		long con = GameCore.fixedMul(e1, e4) - GameCore.fixedMul(e3, e2);

		if ((con <= 0L) && (e1 >= 0L) && (e3 <= 0L))
		{
			long t = GameCore.divFixed(e1, e1 - e3);

			// closest point to the ball on this edge
			int p[] =
			{ ax + (int) GameCore.fixedMul(t, ab[0]), ay + (int) GameCore.fixedMul(t, ab[1]) };

			if (GameCore.abs(p[0] - ballX) + GameCore.abs(p[1] - ballY) < GameCore.abs(ballRadius))
			{
				int[] normal =
				{ ballX - p[0], ballY - p[1] };

				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, normal, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(normal);

				ballX = p[0] + GameCore.ratio(normal[0], ballRadius);
				ballY = p[1] + GameCore.ratio(normal[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				// Later tests win, so a normal with any y component ends as 0 or 180, and only
				// purely horizontal normals keep 90 or 270.
				if (normal[0] < 0)
				{
					newDirection = 90;
				}
				if (normal[0] > 0)
				{
					newDirection = 270;
				}
				if (normal[1] < 0)
				{
					newDirection = 0;
				}
				if (normal[1] > 0)
				{
					newDirection = 180;
				}

			}

			return newDirection;

		}

		// check vertex c
		int[] ballC =
		{ ballX - cx, ballY - cy };

		long e5 = GameCore.dot(ab, ballC);
		long e6 = GameCore.dot(ac, ballC);

		if ((e6 >= 0L) && e5 <= e6)
		{
			// closest to vertex c

			if (GameCore.abs(cx - ballX) + GameCore.abs(cy - ballY) < GameCore.abs(ballRadius))
			{
				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, ballC, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(ballC);

				ballX = cx + GameCore.ratio(ballC[0], ballRadius);
				ballY = cy + GameCore.ratio(ballC[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				newDirection = GameCore.angleOf(-ballC[0], -ballC[1]);

			}

			return newDirection;

		}

		// check edge ac

		con = GameCore.fixedMul(e5, e2) - GameCore.fixedMul(e1, e6);

		if ((con <= 0L) && (e2 >= 0L) && (e6 <= 0L))
		{
			long t = GameCore.divFixed(e2, e2 - e6);

			int p[] =
			{ ax + (int) GameCore.fixedMul(t, ac[0]), ay + (int) GameCore.fixedMul(t, ac[1]) };

			if (GameCore.abs(p[0] - ballX) + GameCore.abs(p[1] - ballY) < GameCore.abs(ballRadius))
			{
				int[] normal =
				{ ballX - p[0], ballY - p[1] };

				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, normal, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(normal);

				ballX = p[0] + GameCore.ratio(normal[0], ballRadius);
				ballY = p[1] + GameCore.ratio(normal[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				// Edge ac is the diagonal, so the direction is 45, 135, 225 or 315 by the normal's
				// quadrant. A normal with a zero component keeps -1.
				if (normal[0] < 0 && normal[1] < 0)
				{
					newDirection = 135;
				}
				if (normal[0] > 0 && normal[1] < 0)
				{
					newDirection = 225;
				}
				if (normal[0] < 0 && normal[1] > 0)
				{
					newDirection = 45;
				}
				if (normal[0] > 0 && normal[1] > 0)
				{
					newDirection = 315;
				}

			}

			return newDirection;

		}

		// check edge bc

		con = GameCore.fixedMul(e3, e6) - GameCore.fixedMul(e5, e4);

		if ((con <= 0L) && (e4 - e3 >= 0L) && (e5 - e6 >= 0L))
		{
			// The nearest point on bc is at t = (e4 - e3) / ((e4 - e3) + (e5 - e6)) from b.
			long t = GameCore.divFixed(e4 - e3, e4 - e3 + e5 - e6);

			int p[] =
			{ bx + (int) GameCore.fixedMul(t, cx - bx), by + (int) GameCore.fixedMul(t, cy - by) };

			if (GameCore.abs(p[0] - ballX) + GameCore.abs(p[1] - ballY) < GameCore.abs(ballRadius))
			{
				int[] normal =
				{ ballX - p[0], ballY - p[1] };

				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, normal, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(normal);

				ballX = p[0] + GameCore.ratio(normal[0], ballRadius);
				ballY = p[1] + GameCore.ratio(normal[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				if (normal[0] < 0)
				{
					newDirection = 90;
				}
				if (normal[0] > 0)
				{
					newDirection = 270;
				}
				if (normal[1] < 0)
				{
					newDirection = 0;
				}
				if (normal[1] > 0)
				{
					newDirection = 180;
				}

			}

			return newDirection;

		}

		return -1;
	}

	/**
	 * Bounces the ball off a circle of the given scaled radius around the pixel point x, y when
	 * |dx| + |dy| is under radius + ballRadius. A normal bounce loses the radial part scaled by
	 * 374, while a power bounce replaces the velocity with 70 * scale away from the centre. Either
	 * way the ball ends radius + ballRadius from the centre, and the angle towards the centre is
	 * returned.
	 */
	private int bounceOffCircle(int x, int y, int radius, boolean power)
	{
		int newDirection = -1;

		int centerX = (int) GameCore.scaleUp(x);
		int centerY = (int) GameCore.scaleUp(y);

		if (GameCore.abs(centerX - ballX) + GameCore.abs(centerY - ballY) < GameCore.abs(radius + ballRadius))
		{
			int[] ball =
			{ ballX - centerX, ballY - centerY };
			int[] j =
			{ 0, 0 };
			int[] in =
			{ velocityX, velocityY };

			GameCore.project(in, ball, j);

			if (power == true)
			{
				// throw the ball away from the centre at a fixed speed
				GameCore.normalize(ball);

				in[0] = GameCore.ratio(ball[0], 70 * GameCore.scale);
				in[1] = GameCore.ratio(ball[1], 70 * GameCore.scale);
			}
			else
			{
				in[0] -= GameCore.ratio(j[0], ((256 - ((256 - damping) / 2)) << 1));
				in[1] -= GameCore.ratio(j[1], ((256 - ((256 - damping) / 2)) << 1));

			}

			GameCore.normalize(ball);

			// move the ball to just outside the circle
			ballX = centerX + GameCore.ratio(ball[0], ballRadius + radius);
			ballY = centerY + GameCore.ratio(ball[1], ballRadius + radius);

			velocityX = in[0];
			velocityY = in[1];

			newDirection = GameCore.angleOf(-ball[0], -ball[1]);

		}

		return newDirection;

	}

	/**
	 * Uses the same vertex and edge tests as bounceOffTriangle, plus a curved face. When no
	 * feature matches, a ball inside the square between b and o = c - ab that lies farther than
	 * arcRadius - ballRadius from o is pulled back onto that arc.
	 */
	private int bounceOffQuad(int x1, int y1, int x2, int y2, int x3, int y3)
	{

		int newDirection = -1;

		int ax = (int) GameCore.scaleUp(x1);
		int ay = (int) GameCore.scaleUp(y1);

		int bx = (int) GameCore.scaleUp(x2);
		int by = (int) GameCore.scaleUp(y2);

		int cx = (int) GameCore.scaleUp(x3);
		int cy = (int) GameCore.scaleUp(y3);

		int[] ab =
		{ bx - ax, by - ay };
		int[] ac =
		{ cx - ax, cy - ay };

		// where the ball is relative to vertex a
		int[] ball =
		{ ballX - ax, ballY - ay };

		long e1 = GameCore.dot(ab, ball);

		long e2 = GameCore.dot(ac, ball);

		if ((e1 <= 0L) && (e2 <= 0L))
		{
			// closest to vertex a

			if (GameCore.abs(ax - ballX) + GameCore.abs(ay - ballY) < GameCore.abs(ballRadius))
			{
				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, ball, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(ball);

				ballX = ax + GameCore.ratio(ball[0], ballRadius);
				ballY = ay + GameCore.ratio(ball[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				newDirection = GameCore.angleOf(-ball[0], -ball[1]);

			}

			return newDirection;

		}

		// check vertex b
		int[] ballB =
		{ ballX - bx, ballY - by };

		long e3 = GameCore.dot(ab, ballB);
		long e4 = GameCore.dot(ac, ballB);

		if ((e3 >= 0L) && e4 <= e3)
		{
			// closest to vertex b

			if (GameCore.abs(bx - ballX) + GameCore.abs(by - ballY) < GameCore.abs(ballRadius))
			{
				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, ballB, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(ballB);

				ballX = bx + GameCore.ratio(ballB[0], ballRadius);
				ballY = by + GameCore.ratio(ballB[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				newDirection = GameCore.angleOf(-ballB[0], -ballB[1]);

			}

			return newDirection;

		}

		// check edge ab

		long con = GameCore.fixedMul(e1, e4) - GameCore.fixedMul(e3, e2);

		if ((con <= 0L) && (e1 >= 0L) && (e3 <= 0L))
		{
			long t = GameCore.divFixed(e1, e1 - e3);

			// closest point to the ball on this edge
			int p[] =
			{ ax + (int) GameCore.fixedMul(t, ab[0]), ay + (int) GameCore.fixedMul(t, ab[1]) };

			if (GameCore.abs(p[0] - ballX) + GameCore.abs(p[1] - ballY) < GameCore.abs(ballRadius))
			{
				int[] normal =
				{ ballX - p[0], ballY - p[1] };

				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, normal, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(normal);

				ballX = p[0] + GameCore.ratio(normal[0], ballRadius);
				ballY = p[1] + GameCore.ratio(normal[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				if (normal[0] < 0)
				{
					newDirection = 90;
				}
				if (normal[0] > 0)
				{
					newDirection = 270;
				}
				if (normal[1] < 0)
				{
					newDirection = 0;
				}
				if (normal[1] > 0)
				{
					newDirection = 180;
				}

			}

			return newDirection;

		}

		// check vertex c
		int[] ballC =
		{ ballX - cx, ballY - cy };

		long e5 = GameCore.dot(ab, ballC);
		long e6 = GameCore.dot(ac, ballC);

		if ((e6 >= 0L) && e5 <= e6)
		{
			// closest to vertex c

			if (GameCore.abs(cx - ballX) + GameCore.abs(cy - ballY) < GameCore.abs(ballRadius))
			{
				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, ballC, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(ballC);

				ballX = cx + GameCore.ratio(ballC[0], ballRadius);
				ballY = cy + GameCore.ratio(ballC[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				newDirection = GameCore.angleOf(-ballC[0], -ballC[1]);

			}

			return newDirection;

		}

		// check edge bc

		con = GameCore.fixedMul(e3, e6) - GameCore.fixedMul(e5, e4);

		if ((con <= 0L) && (e4 - e3 >= 0L) && (e5 - e6 >= 0L))
		{
			long t = GameCore.divFixed(e4 - e3, e4 - e3 + e5 - e6);

			int p[] =
			{ bx + (int) GameCore.fixedMul(t, cx - bx), by + (int) GameCore.fixedMul(t, cy - by) };

			if (GameCore.abs(p[0] - ballX) + GameCore.abs(p[1] - ballY) < GameCore.abs(ballRadius))
			{
				int[] normal =
				{ ballX - p[0], ballY - p[1] };

				int[] j =
				{ 0, 0 };

				int[] in =
				{ velocityX, velocityY };

				GameCore.project(in, normal, j);

				in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
				in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

				GameCore.normalize(normal);

				ballX = p[0] + GameCore.ratio(normal[0], ballRadius);
				ballY = p[1] + GameCore.ratio(normal[1], ballRadius);

				velocityX = in[0];
				velocityY = in[1];

				if (normal[0] < 0)
				{
					newDirection = 90;
				}
				if (normal[0] > 0)
				{
					newDirection = 270;
				}
				if (normal[1] < 0)
				{
					newDirection = 0;
				}
				if (normal[1] > 0)
				{
					newDirection = 180;
				}

			}

			return newDirection;

		}

		// inside the curved part: keep the ball within the arc around the opposite corner

		int arcRadius;

		// At rotation 0, a is top-left, b bottom-left and c bottom-right. ab is vertical, so
		// arcRadius = |ab y|, one scaled cell, and o is the top-right corner. The ball then has to
		// pass the second of the four orientation tests.
		if ((arcRadius = Math.abs(ab[0])) == 0)
		{
			arcRadius = Math.abs(ab[1]);
		}

		int ox = cx - ab[0];
		int oy = cy - ab[1];

		if ((ballX > bx && ballX < ox && ballY > by && ballY < oy && bx < ox && by < oy
		        || ballX > bx && ballX < ox && ballY < by && ballY > oy && bx < ox && by > oy
		        || ballX < bx && ballX > ox && ballY > by && ballY < oy && bx > ox && by < oy
		        || ballX < bx && ballX > ox && ballY < by && ballY > oy && bx > ox && by > oy)
		        && GameCore.abs(ox - ballX) + GameCore.abs(oy - ballY) > GameCore.abs(arcRadius - ballRadius))
		{
			int[] normal =
			{ ox - ballX, oy - ballY };

			int[] j =
			{ 0, 0 };

			int[] in =
			{ velocityX, velocityY };

			GameCore.project(in, normal, j);

			in[0] -= (GameCore.ratio(j[0], (256 - ((256 - damping) / 2)) << 1));
			in[1] -= (GameCore.ratio(j[1], (256 - ((256 - damping) / 2)) << 1));

			GameCore.normalize(normal);

			// The ball is placed arcRadius - ballRadius from o along the line towards o, inside
			// the arc.
			ballX = ox - GameCore.ratio(normal[0], arcRadius - ballRadius);
			ballY = oy - GameCore.ratio(normal[1], arcRadius - ballRadius);

			velocityX = in[0];
			velocityY = in[1];

			newDirection = GameCore.angleOf(-normal[0], -normal[1]);
		}

		return newDirection;
	}
}
