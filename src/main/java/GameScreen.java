import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play screen on a grid of 24-pixel cells. The player only moves up, and turns are made by
 * rotating the whole board. The board is drawn 240 pixels wide, 58 pixels in from the left of a
 * 320 × 240 screen. Per-level counters are instance fields; the summary counters are static.
 */
public final class GameScreen
{
	/*==========================================================================*\
	* Constants
	\*==========================================================================*/

	/** Frames an all-colours or shield pickup lasts. */
	private static final int powerUpFrames = GameScreen2.frameRate * 10;
	
	/** Frames before the shield ends where its warning animation starts. */
	private static final int shieldWarningFrames = GameScreen2.frameRate * 3;

	/** State: player is controlling. */
	public static final byte STATE_PLAYING = 0;

	/** State: ready screen shows. */
	private static final byte STATE_STARTING = 1;

	/** State: complete screen shows. */
	private static final byte STATE_FINISHED = 2;

	/** State: the start animation plays. */
	public static final byte STATE_START_ANIMATION = 5;

	/** State: help dialogs show before play. */
	public static final byte STATE_HELP = 4;

	/** State: ending message displays. */
	public static final byte STATE_ENDED = 6;

	/** Phase where the title slides in. */
	private static final byte PHASE_TITLE = 0;

	/** Phase where the collected label slides in. */
	private static final byte PHASE_COLLECTED_LABEL = 1;

	/** Phase where the collected count runs up. */
	private static final byte PHASE_COLLECTED_COUNT = 2;

	/** Phase where the time label slides in. */
	private static final byte PHASE_TIME_LABEL = 3;

	/** Phase where the time left runs up. */
	private static final byte PHASE_TIME_COUNT = 4;

	/** Phase where count times time runs up. */
	private static final byte PHASE_LEVEL_SCORE = 5;

	/** Phase where a perfect level is checked. */
	private static final byte PHASE_PERFECT_CHECK = 6;

	/** Phase where the total label slides in. */
	private static final byte PHASE_TOTAL_LABEL = 7;

	/** Phase where the total score runs up. */
	private static final byte PHASE_TOTAL_COUNT = 8;

	/** Phase is fully complete. */
	private static final byte PHASE_FINISHED = 9;

	/** Speed values for character move. */
	private static final byte[] moveSteps = new byte[] { 1, 2, 3, 4, 6, 8, 12, 24 };

	/** Move speed index for each colour. */
	private static final byte[] colourSpeeds = new byte[] { 3, 5, 6, 5 };

	/** Frames per clock tick. */
	private static final int tickFrames;

	/** Frames per clock tick on colour 0. */
	private static final int fastTickFrames = (tickFrames = GameScreen2.frameRate) / 2;

	/*==========================================================================*\
	* Static variables
	\*==========================================================================*/

	/** Phase of level completion summary. */
	private static byte phase;

	/** Offset of the sliding title, done at zero. */
	private static short titleOffset;

	/** Offset of the sliding collected label, done at zero. */
	private static short collectedLabelOffset;

	/** Offset of the sliding time label, done at zero. */
	private static short timeLabelOffset;

	/** Offset of the sliding total label, done at zero. */
	private static short totalLabelOffset;

	/** Shown value of the collected count. */
	private static short shownCollected;

	/** Shown value of the time left. */
	private static short shownTime;

	/** Value of score for current level. */
	private static int levelScore;

	/** Shown total score. */
	public static int totalScore;
	
	/** Perfect player on this level. */
	public static short perfectBonus;

	/** Number of crates collected in this level. */
	private static short collectedCount;

	/*==========================================================================*\
	* Instance variables
	\*==========================================================================*/

	/**
	 * State of this screen.
	 */
	public byte state = STATE_PLAYING;

	/**
	 * Receives finishLevel and retryLevel and listens to help dialogs.
	 */
	private GameScreen2 app;
	
	/**
	 * Global reference to this instance.
	 */
	public static GameScreen instance;

	/** The background. */
	private Background map;

	/** 3D view of the map. */
	private FloorRenderer viewport;

	/**
	 * Pending user input bits. These are cleared once they are handled.
	 */
	private int pendingInput;

	/** Whether a level transition is pending. */
	public boolean transitionPending;

	/** Move speed index (lower is slower). */
	private byte moveIndex;

	/** Move speed. */
	private byte moveStep;

	/** Whether we're able to move. */
	private boolean canMove = true;

	/** Whether the player was caught and play has stopped. */
	private boolean gameOver = false;

	/** Step of the board rotation, 0 when not rotating. */
	private byte rotateCounter = 0;

	/** The player projected into the 3D turn. */
	private Offset projectedPlayer = new Offset();

	/** Pixels moved towards the next tile. */
	private byte slideOffset = 0;

	/** Step of the colour change fade, 3 and above when done. */
	private byte fadeStep = 4;

	/** For 3D rendering. */
	private Image buffer;

	/** Whether the last turn of the board was clockwise. */
	private boolean turnedClockwise;

	/*==========================================================================*\
	* Sprites
	\*==========================================================================*/
	public Sprite player;
	
	/** Tile sprites. */
	public Object[][] board;

	/** Current game time. */
	private int frameCount = 0;

	/** Frame at which the ending screen shows. */
	private int gameOverFrame = Integer.MAX_VALUE;

	/** Player's number of lives. */
	private short stock;

	/** Frames left where the player cannot be hurt, -1 when none. */
	private byte cooldown = -1;

	/** Frames before a blocked player loses a life. */
	private byte stuckCounter;

	/** Exit crate sprite. */
	private Sprite exitSprite;

	/** Shield sprite. */
	private Sprite shieldSprite;

	/** Sprite handed to the spawner. */
	private Sprite laserSprite;

	/** Indicator drawn on the player. */
	private Sprite indicatorSprite;

	/** The teleporter sprites. */
	private Sprite[] teleporters;

	/** The start animation. */
	private Sprite startSprite;
	
	/** Whether every crate colour can be collected. */
	private boolean allColours = false;

	/** When collecting every colour ends. */
	private int allColoursEnd;

	/** Whether the shield is active. */
	private boolean shielded = false;

	/** When the shield ends. */
	private int shieldEnd;

	/** Current colour. */
	public byte colour;

	/** Colour set when the fade reaches its middle. */
	private byte pendingColour;

	/** First colour of the level. */
	private byte colourA;

	/** Second colour of the level. */
	private byte colourB;

	/*==== Icons ================================================================*/

	/** Time left. */
	private short timeLeft;

	/** Number of crates of the first colour collected. */
	private byte collectedA;

	/** Number of crates of the second colour collected. */
	private byte collectedB;

	/** Number of type 5 crates collected. */
	private short crateCount;

	/** Tick counter. */
	private byte tickCounter;

	/** Number of crates of the first colour. */
	private byte totalA;

	/** Number of crates of the second colour. */
	private byte totalB;

	/** Required number of crates of the first colour. */
	private byte neededA;

	/** Required number of crates of the second colour. */
	private byte neededB;

	/** Number of type 5 crates in the level. */
	private short crateTotal;

	/** Second counter blink step. */
	private byte blinkStepB;
	
	/** First counter blink step. */
	private byte blinkStepA;

	/** First counter blink frame. */
	private byte blinkFrameA;

	/** Second counter blink frame. */
	private byte blinkFrameB;

	/** Crate icon sprites. */
	private Sprite[] hudIcons = new Sprite[6];

	/*==== Animations =======================================*/

	/** Life lost animation. */
	private byte deathAnim = 0;
	
	/** Time still to add from a bonus pickup. */
	private byte bonusTimer = 0;

	/** Level shaking. */
	private boolean shaking = false;

	/** Frames the level has shaken. */
	private byte shakeCounter = 0;

	/** Shaking offset returns to normal every other frame. */
	private boolean shakeToggle = false;

	/** Value where the level shakes (pixels). */
	private byte shakeAmount;

	/** Height of the message band. */
	private byte bandHeight = 0;

	/** Speed the message band opens or closes. */
	private byte messageSpeed = 0;

	/** Draw x position for the message. */
	private int messageX;

	/** Band message. */
	private String message;

	/** Message width. */
	private int messageWidth;

	/** Repeats of the caught effect. */
	private byte caughtStage = 2;

	/** Frame of the last target spawn. */
	private int lastTargetFrame;

	/**
	 * Shared effect tracks. Indices used here: 0 trail, 1 life lost, 2 hit, 3 colour 2 change, 4
	 * to 8 crate pickups, 9 caught, 10 explosion, 11 broken crate, 12 extra life, 13 power-up, 14
	 * fireworks.
	 */
	private ActorTrack[] tracks = EffectSystem.tracks;

	/** Sprites that finish their animation before removal. */
	private Vector ephemera = new Vector();

	/*==== Message ========================================================*/

	/**
	 * Lines of the ending message.
	 */
	private String[] endingLines;

	/** Levels that show help dialogs. */
	private static final byte[] levelIndexTable = { 0, 1, 5, 8, 4, 13, 6, 9, 10, 11 };

	/** Help messages for each of these levels. */
	private static final byte[][] helpTexts = { { 0, 1, 2, 3 }, //
			{ 5, 6, 7 }, //
			{ 8 }, { 9 }, { 10 }, { 11 }, { 12 }, { 15, 13 }, { 14 }, { 17 } };

	/** Sprite shown with each help message, -1 for none. */
	private static final byte[][] helpSprites = { { -1, 5, 2, -1 }, //
			{ -1, 2, 4 }, { 3 }, { 6 }, { 1 }, { 7 }, { 8 }, { 16, 10 }, { 9 }, { 15 } };

	/** Help sequence row. */
	private byte sequenceRow;

	/** Help sequence position. */
	private byte sequenceCol;

	/** Whether the closing help of the first level has been shown. */
	private boolean closingHelpShown;

	/*==== Palettes =======================================================================*/

	/** A pair of palettes for the fade animation. */
	private static int[][] palettes = new int[2][256];

	/*==== Dialog =========================================================*/

	/** User dialog. */
	public ListMenu dialog;

	/** Whether the dialog shows. */
	public boolean dialogShown = false;

	/** Dialog width. */
	private int dialogWidth;

	/** Dialog height. */
	private int dialogHeight;

	/** Dialog delay counter. */
	private byte dialogTimer;

	/** Dialog full height. */
	private int dialogPanelHeight;

	/** A sprite drawn only for these dialogs. */
	private Sprite dialogSprite;

	/** Dialog blank item. */
	private MenuItem dialogBlank = new MenuItem((byte) 7, null);

	/** Press 'OK' blink counter. */
	private byte blinkCounter = 0;

	/** Minimum frames between target spawns. */
	private short targetInterval;

	/** Chance value for target spawns. */
	private byte targetChance;

	/**
	 * Constructor.
	 */
	public GameScreen(GameScreen2 app)
	{
		// The most recently constructed screen becomes the one reached through instance.
		this.app = app;
		
		// Set the global reference.
		instance = this;
	}

	/**
	 * Loads the current level.
	 */
	public final void startLevel(int width, int height)
	{
		Spawner.reset();
		Hud.clear();
		EffectSystem.clear();
		
		DataInputStream in = null;

		try
		{
			in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/d"));

			// Skip the tile table:
			in.skipBytes(in.readUnsignedShort() << 2);
			// The table above takes four bytes per entry after its count, so 100 entries skip 400
			// bytes.
			in.skipBytes(2);

			// Skip the earlier levels:
			for (int i = 0; i < GameScreen2.selectedLevel; i++)
			{
				// Each level record has 8 fixed bytes (time short, two colours, two needs,
				// interval, chance), then a spawner count and 3 bytes per spawner. A level with 4
				// spawners takes 22 bytes.
				in.skipBytes(8);
				in.skipBytes(in.readUnsignedShort() * 3);
			}

			// Set the time limit and colours:
			timeLeft = in.readShort();
			this.colourA = in.readByte();
			this.colourB = in.readByte();
			neededA = in.readByte();
			neededB = in.readByte();
			// Read as unsigned so the interval spans 0 to 255; a stored 0xC8 gives 200, not -56.
			// An interval of 0 turns target spawns off.
			targetInterval = (short)(in.readByte() & 0xff);
			targetChance = in.readByte();

			int spawnerCount = in.readUnsignedShort();
			
			for (int i = 0; i < spawnerCount; i++)
			{
				byte rate = in.readByte();
				byte row = in.readByte();
				byte col = in.readByte();
				new Spawner(rate, row, col);
			}

			in.close();
			
		}
		catch (Exception e) {}

		colour = this.colourA;

		// Create crate icons:
		hudIcons[0] = new Sprite(2);
		// hudIcons is indexed by colour. Colours 0 to 3 pair with crate kinds 2, 3, 4 and 6, as in
		// collectTile and updateSprites. Kind 5 belongs to no colour. Slots 4 and 5 stay null.
		hudIcons[1] = new Sprite(3);
		hudIcons[2] = new Sprite(4);
		hudIcons[3] = new Sprite(6);

		// Create the map and 3D view:
		Background.setSize(240, 240);
		map = new Background(GameScreen2.selectedLevel);
		Background.baseOffset = 0;
		// Progress goes up in steps of 1024: 10240 is step 10, and 102400, step 100, is reached
		// once loading ends.
		GameScreen2.setProgress(10240);
		viewport = new FloorRenderer(240, 240);

		// Load beginning sprites:
		GameScreen2.setProgress(20480);
		player = new Sprite(0); // Player
		player.play(0);
		player.visible = false;
		Hud.init(this, map);
		shieldSprite = new Sprite(11);
		shieldSprite.play(0);
		shieldSprite.visible = false;
		indicatorSprite = new Sprite(19); // Indicator on player
		indicatorSprite.play(0);
		indicatorSprite.visible = colour == 0;

		// Create the level sprites:
		laserSprite = new Sprite(15);
		Spawner.setTarget(laserSprite);
		startSprite = new Sprite(18);

		ResourceLoader.unload();

		// Set players initial position:
		GameScreen2.setProgress(30720);
		// The start pixel is turned into a cell and re-centred: 130 becomes cell 5 and x 132.
		// Cells are bytes and are read back with & 0xff, giving 0 to 255.
		player.boxX = (byte)(Stage.starts[0].startX / 24);
		player.boxY = (byte)(Stage.starts[0].startY / 24);
		player.x = player.boxX * 24 + 12;
		player.y = player.boxY * 24 + 12;
		player.play(0);
		buffer = Image.createImage(240, 240);

		// Reset variables:
		map.startLayer = (byte)map.tileAt(player.boxX & 0xff, player.boxY & 0xff);
		collectedA = 0;
		collectedB = 0;
		crateCount = 0;
		tickCounter = 0;
		blinkFrameA = 7;
		blinkFrameB = 7;

		map.colour = colour;

		// Set lives and move speed:
		stock = 3;
		// By colour, the speeds are 4, 8, 12 and 8 pixels per step.
		moveStep = moveSteps[colourSpeeds[colour]];
		moveIndex = colourSpeeds[colour];
		lastTargetFrame = 0;

		// Load tile images:
		GameScreen2.setProgress(40960);
		loadTileSets(this.colourA, this.colourB);

		GameScreen2.setProgress(102400);

		// Focus the view:
		map.focus(player.x, player.y);
		map.refresh();
		map.recalc();

		// Set the camera:
		EffectSystem.setCamera(viewport, map.layerSize());

		tracks[14].deactivate();
		EffectSystem.clear();
		tracks[0].activate();
		prepareBuffer();
		state = STATE_STARTING;
		
		// Show an intro message:
		if (GameScreen2.selectedLevel == 0 && !GameScreen2.replaying)
		{
			showHelp(4);
		}
	}
	
	/**
	 * Unloads the current level.
	 * 
	 * @param images
	 *            Clears the images.
	 */
	public final void unloadLevel(boolean sprites, boolean images)
	{
		// Empty all sprites:
		for (int i = 0; i < board.length; i++)
		{
			for (int m = 0; m < board[i].length; m++)
			{
				if (board[i][m] != null)
				{
					((Sprite)board[i][m]).reset();
				}
			}
		}

		// Remove the board:
		board = null;

		if (images)
		{
			// Remove the map and tile images:
			Background.release();
			for (int i = 0; i < 3; i++)
				Background.tileImages[i] = null;
		}

		// These sprites are cleared during loading:
		player.reset();
		shieldSprite.reset();
		indicatorSprite.reset();
		startSprite.reset();
		laserSprite.reset();

		// Any and all sprites that are on screen:
		for (int i = ephemera.size(); --i >= 0;)
		{
			((Sprite)ephemera.elementAt(i)).reset();
		}
		ephemera.removeAllElements();
		Hud.reset();

		// All other sprites:
		for (int i = 0; i < 6; i++)
		{
			if (hudIcons[i] != null)
			{
				hudIcons[i].reset();
			}
		}

		ResourceLoader.unload();
		viewport.releaseImage();
		System.gc();
	}
	
	/**
	 * Update the game screen.
	 */
	public final void update()
	{
		// This is the playing state:
		if (state == STATE_PLAYING || state == STATE_START_ANIMATION || state == STATE_HELP)
		{
			// The board is rotating:
			if (rotateCounter != 0)
			{
				// Set the view for the rotation step:
				viewport.setAngle(rotateCounter * 12);

				if (rotateCounter < 0)
				{
					// Update rotation and check finish:
					if (--rotateCounter < -7)
					{
						rotateCounter = 0;
					}
				}
				else if (rotateCounter > 0 && ++rotateCounter > 7)
				{
					rotateCounter = 0;
				}

				// Check if rotation finished:
				if (rotateCounter == 0)
				{
					snapRotation();
				}
			}
			else if (state != STATE_START_ANIMATION && state != STATE_HELP)
			{
				// Swap to the other colour:
				if (!gameOver && state != STATE_START_ANIMATION && state != STATE_FINISHED && ((pendingInput & 8) != 0 || (pendingInput & 0x2000) != 0) && fadeStep >= 3 && colourA != colourB)
				{
					if (colour == colourA)
					{
						pendingColour = colourB;
						// The fade runs one step per paint through paintTint: -2 and -1 tint, 0
						// flashes white and applies pendingColour, 1 and 2 tint again, and 3 ends
						// it. The colour therefore changes on the third of five painted frames.
						// fadeStep >= 3 above means no fade is running.
						fadeStep = -2;
					}
					else
					{
						pendingColour = colourA;
						fadeStep = -2;
					}
					pendingInput = 0;

					// Determine new move speed:
					moveIndex = colourSpeeds[pendingColour];
					// Colour 2 uses index 5 (8 pixels) instead of its table value 6 (12 pixels).
					// This lasts only until the fade's middle, where paintTint sets moveIndex from
					// colourSpeeds again.
					if (pendingColour == 2)
					{
						moveIndex = 5;
					}

					// Play colour change sound:
					if (GameScreen2.soundOn)
					{
						SoundPlayer.playSound(10, 1);
					}
				}

				// Update positions when game is not stopped:
				if (!gameOver && !dialogShown)
				{
					// Spawn a target now and then:
					if (targetInterval > 0 && Hud.isReady(targetChance) && frameCount - lastTargetFrame > targetInterval)
					{
						lastTargetFrame = frameCount;

						// Teleporters are preferred targets:
						if (teleporters.length > 0)
						{
							int index = GameScreen2.randomRange(0, teleporters.length - 1);
							Sprite tile = teleporters[index];
							Hud.markTarget(tile.boxX, tile.boxY);
						}
						else
						{
							// Get a tile that is not around player:
							int cols = GameScreen2.randomRange(1, map.cols - 2);
							// The random cell is drawn from the inner cells; the edge rows and
							// columns are excluded.
							int rows = GameScreen2.randomRange(1, map.rows - 2);

							// Only on an empty cell:
							if ((map.cellType(cols, rows) == 2 || colour == 3) && board[rows][cols] == null)
							{
								int dx = player.boxX - cols;
								int dy = player.boxY - rows;
								// The target is placed only when it is more than 3 cells from the
								// player on either axis.
								if (dx < -3 || dx > 3 || dy < -3 || dy > 3)
								{
									Hud.markTarget(cols, rows);
								}
							}
						}
					}
					Hud.tick(colour, player.boxX, player.boxY);

					// Count down the invulnerability:
					if (--cooldown < 0)
						cooldown = -1;

					// Grid values for player:
					int cols = player.boxX & 0xff;
					int rows = player.boxY & 0xff;

					// Currently moving:
					if (slideOffset != 0 && slideOffset != 24)
					{
						// Continue moving:
						slideOffset += moveStep;
						// Slides only go up the screen (y and the row index fall); turning is done
						// by rotating the board instead. Every moveSteps value divides 24, and
						// moveStep only changes while standing on a cell, so slideOffset lands
						// exactly on 24. For example, step 8 gives 8, 16, 24.
						player.y -= moveStep;

						// Check if player collides with lasers:
						if (Spawner.hits(player.getBounds(), player.x, player.y))
							playerDied();

						// Check if movement is done.
						if (slideOffset == 24)
							slideOffset = 0;
					}
					else
					{
						slideOffset = 0;
						Object obj;
						Sprite sprite;

						// This is the exit crate:
						if ((obj = board[rows][cols]) != null && (sprite = (Sprite)obj).visible && sprite.kind == 13)
						{
							// startSummary switches to the summary at once. The fade started here
							// is drawn over it, and transitionPending hides the left soft key.
							transitionPending = true;
							startSummary();
							fadeStep = -2;
						}
						else if ((pendingInput & 0x40) == 0 && (pendingInput & 0x80) == 0)
						{
							int currentType;

							canMove = true;

							// Check the current cell:
							if ((currentType = map.cellType(cols, rows)) == 1 || currentType == 3)
							{
								if (colour < 3 || currentType == 3)
								{
									// Penalty for being blocked:
									if (stuckCounter <= 0)
									{
										// Blocked checks count the counter 2, then 1, then 0, and
										// the life is lost on the check that reaches 0. Standing
										// against one blocking cell therefore costs a life on the
										// third frame. Two blocking checks in the same frame count
										// twice. The counter returns to 0 only on a successful
										// step.
										stuckCounter = 2;
									}
									else
									{
										stuckCounter--;
									}
									canMove = false;

									// Player loses a life when they are stuck:
									if (stuckCounter <= 0)
									{
										playerDied();
									}
								}
								else
								{
									moveStep = moveSteps[moveIndex];
								}
							}

							// Check the cell above player:
							int type = map.cellType(cols, rows - 1);

							if (type == 1 || type == 3)
							{
								if (colour < 3 || type == 3)
								{
									// Penalty for being blocked:
									if (stuckCounter <= 0)
									{
										stuckCounter = 2;
									}
									else
									{
										stuckCounter--;
									}
									canMove = false;

									// Player loses a life when they are stuck:
									if (stuckCounter <= 0)
									{
										playerDied();
									}
								}
								else
								{
									moveStep = moveSteps[moveIndex];
								}
							}
							else if (type == 0 && colour == 1)
							{
								// Penalty for being blocked:
								if (stuckCounter <= 0)
								{
									stuckCounter = 2;
								}
								else
								{
									stuckCounter--;
								}
								canMove = false;

								// Player loses a life when they are stuck:
								if (stuckCounter <= 0)
								{
									playerDied();
								}
							}
							else if (type == 2 || colour >= 3)
							{
								moveStep = moveSteps[moveIndex];
							}
							else
							{
								// moveIndex is never below 3 here (colourSpeeds holds 3 to 6, and
								// the override is 5), so moveIndex - 1 stays in range. Colour 0
								// moves 3 pixels instead of 4 on such a cell.
								moveStep = moveSteps[moveIndex - 1];
							}

							// Pick up a crate in the current position:
							collectTile(board[rows][cols]);

							// Pick up the crate above:
							if (canMove)
							{
								// obj still holds the current cell from the exit check above. It
								// is replaced by the cell above only when the player can move. So
								// the collision switch below tests the cell ahead while moving and
								// the cell underfoot while blocked. The reference is kept even if
								// collectTile has just cleared that board cell.
								obj = board[rows - 1][cols];
								collectTile(obj);
							}

							// Checks if player collides with crate:
							if (obj != null)
							{
								switch ((sprite = (Sprite)obj).kind)
								{
									case 12:
									{
										// Only broken in colour 2:
										if (colour == 2)
										{
											// Animation 2 breaks the crate, and resetTile removes
											// it from the board when that animation ends. break
											// skips the penalty, so the player still moves.
											sprite.play(2);
											tracks[11].setPosition(sprite.x, sprite.y);
											tracks[11].activate();

											if (GameScreen2.soundOn)
												SoundPlayer.playSound(6, 1);
											break;
										}

										// Colour 3 passes through:
										if (colour != 3)
										{
											// Penalty for collision:
											if (stuckCounter <= 0)
											{
												stuckCounter = 2;
											}
											else
											{
												stuckCounter--;
											}
											canMove = false;

											// Player loses a life when on crate:
											if (stuckCounter <= 0)
												playerDied();
										}
										break;
									}

									// Player collides with bomb:
									case 14:
									{
										// canMove is cleared even when a shield or cooldown makes
										// playerDied do nothing, so a bomb always stops the step.
										playerDied();
										canMove = false;
										break;
									}
								}
							}

							// Check if player collides with lasers:
							if (Spawner.hits(player.getBounds(), player.x, player.y))
								playerDied();

							// Colour 0 also collects the crates to both sides, and diagonally
							// ahead when moving.
							if (colour == 0)
							{
								// Pick up side crates:
								collectTile(board[rows][cols - 1]);
								collectTile(board[rows][cols + 1]);
								if (canMove)
								{
									collectTile(board[rows - 1][cols - 1]);
									collectTile(board[rows - 1][cols + 1]);
								}
							}

							// Move the player:
							if (canMove)
							{
								stuckCounter = 0;
								slideOffset += moveStep;
								player.y -= moveStep;
								player.boxY--;
							}

							// Mark the cell:
							if (colour < 3)
							{
								// Colours below 3 mark the cell being left; colour 3 leaves none.
								map.clearCell(cols, rows);
								map.setCellFlag(cols, rows);
							}
						}
						else
						{
							int type;

							// Check the current cell:
							if ((type = map.cellType(cols, rows)) == 1 || type == 3)
							{
								if (colour >= 3 && type != 3)
								{
									canMove = true;
								}
								else
								{
									// Increase stuck counter:
									if (stuckCounter <= 0)
									{
										stuckCounter = 2;
									}
									else
									{
										stuckCounter--;
									}
									canMove = false;

									// When player is stuck to death:
									if (stuckCounter <= 0)
									{
										playerDied();
									}
								}
							}

							// When a turn happens, snapRotation later recomputes boxY from
							// player.y. This decrement sets the row that rotateBoard reads below.
							player.boxY--;

							// Mark the cell:
							if (canMove && colour < 3)
							{
								map.clearCell(cols, rows);
								map.setCellFlag(cols, rows);
							}

							// Rotate unless the colour change is at its middle:
							if (fadeStep != 0)
							{
								// fadeStep is 0 only between the paints that flash and apply the
								// colour. The turn bits are kept, so the turn is taken on a later
								// update.
								if ((pendingInput & 0x40) != 0)
								{
									rotateBoard(true);
									// Clearing all input means clockwise wins when both turn bits
									// are pending.
									pendingInput = 0;
								}

								if ((pendingInput & 0x80) != 0)
								{
									rotateBoard(false);
									pendingInput = 0;
								}
							}
						}
					}

					// Update sprites and focus view:
					updateSprites();
					map.focus(player.x, player.y);
					map.recalc();
				}
			}
			else
			{
				updateSprites();
			}

			// The trail follows the player:
			if (!gameOver && rotateCounter == 0)
			{
				// The trail sits at the player's lower edge, half a 24-pixel cell below its
				// centre.
				tracks[0].setPosition(player.x, player.y + 12);
			}
			else if (gameOver)
			{
				tracks[0].deactivate();
			}

			// Update life lost animation:
			if (deathAnim > 0)
			{
				// deathAnim runs 68, 61, ..., 5, -2, so a life is removed on the tenth update
				// after the hit. paintHud draws the last life clipped to deathAnim rows while this
				// runs.
				deathAnim -= 7;
				if (deathAnim <= 0)
					stock--;
			}

			// Add bonus time:
			if (bonusTimer > 0)
			{
				timeLeft++;
				bonusTimer--;
			}

			// Speed of clock depends on colour:
			if (!gameOver && !dialogShown && state == STATE_PLAYING && state != STATE_HELP)
			{
				// The clock loses a second when tickCounter passes its limit, so one period is
				// limit + 1 updates. With frameRate 20 that is every 11 updates on colour 0 and
				// every 21 on the others. tickCounter is a byte, so the limit must stay below 127.
				if (colour == 0)
				{
					if (++tickCounter > fastTickFrames)
					{
						tickCounter = 0;
						timeLeft--;
						if (timeLeft < 0)
						{
							timeLeft = 0;
						}
					}
				}
				else if (++tickCounter > tickFrames)
				{
					tickCounter = 0;
					timeLeft--;
					if (timeLeft < 0)
					{
						timeLeft = 0;
					}
				}
			}

			// Time is up:
			if (timeLeft == 0 && !gameOver)
			{
				// stock = 0 routes playerDied to finishLevel. While a shield or cooldown blocks
				// playerDied, nothing happens and the check repeats on each update until it goes
				// through.
				stock = 0;
				playerDied();
			}

			// Enough crates collected, open the exit:
			if (collectedA >= neededA && collectedB >= neededB && !exitSprite.visible)
			{
				// This needs loadBoard to have found the kind 13 tile. With both needs at 0, the
				// exit opens on the first update without a message.
				exitSprite.visible = true;
				if (neededA != 0 || neededB != 0)
				{
					message = GameScreen2.strings[34];

					// Animate message in from right:
					messageSpeed = 8;
					// The band opens by 8 a step to its 40-pixel limit in 5 updates. The text then
					// enters from x 320 at 16 pixels an update. Once its right edge passes x 0,
					// the band closes at 8 a step. A 200-pixel message scrolls for 33 updates.
					messageX = 320;
					messageWidth = TextRenderer.textWidth(0, message);

					if (GameScreen2.soundOn)
					{
						SoundPlayer.playSound(11, 1);
					}
				}
			}

			// Message band opens and closes:
			if (messageSpeed != 0)
			{
				bandHeight += messageSpeed;
				if (bandHeight >= 40)
				{
					bandHeight = 40;
					messageSpeed = 0;
				}
				else if (bandHeight <= 0)
				{
					bandHeight = 0;
					messageSpeed = 0;
				}
			}

			// Message scrolls through, then the band closes:
			if (bandHeight > 0)
			{
				if (messageX > -messageWidth)
				{
					messageX -= 16;
				}
				else
				{
					messageSpeed = -8;
				}
			}

			// Update spawner, effects:
			Spawner.update(frameCount);
			EffectSystem.update();

			// Caught effect:
			if (!tracks[9].isActive() && caughtStage < 2)
			{
				caughtStage++;
				int dx = GameScreen2.randomRange(-12, 12);
				int dy = GameScreen2.randomRange(-12, 12);
				tracks[9].setPosition(player.x + dx, player.y + dy);
				tracks[9].activate();

				if (caughtStage == 2)
				{
					gameOverFrame = frameCount + 25;
				}
			}

			frameCount++;

			// Show the ending message:
			if (frameCount >= gameOverFrame)
			{
				prepareBuffer();
				state = STATE_ENDED;
				endingLines = TextRenderer.wrap(GameScreen2.strings[52], 300, 33);
				transitionPending = true;

				if (GameScreen2.soundOn)
				{
					SoundPlayer.playSound(5, 1);
				}
			}

			// Collecting every colour has expired:
			if (allColours && frameCount > allColoursEnd)
			{
				// Fading to the same colour lets updateSprites return crates of other colours to
				// their inactive look.
				allColours = false;
				pendingColour = colour;
				fadeStep = -2;
			}

			// Shield:
			if (shielded)
			{
				// Warn before the shield ends:
				if (shieldSprite.animation == 0 && frameCount > shieldEnd - shieldWarningFrames)
				{
					// With frameRate 20, the shield lasts 200 frames and its warning plays from
					// frame 140 on.
					shieldSprite.play(1);
				}

				// Shield ended:
				if (frameCount > shieldEnd)
				{
					shielded = false;
					shieldSprite.visible = false;
					return;
				}
			}
		}
		else if (state == STATE_STARTING)
		{
			if ((pendingInput & 8) != 0)
			{
				// Start the level:
				player.visible = true;
				state = STATE_START_ANIMATION;
				pendingInput = 0;
				startSprite.play(0);
				startSprite.x = 160;
				startSprite.y = 80;

				// Levels with help show their dialogs first:
				if (!GameScreen2.replaying)
				{
					// The row index chosen here selects both helpTexts and helpSprites. Replays
					// skip the help.
					for (int i = 0; i < levelIndexTable.length; i++)
					{
						if (levelIndexTable[i] == GameScreen2.selectedLevel)
						{
							sequenceCol = 0;
							sequenceRow = (byte)i;
							showHelp(helpTexts[sequenceRow][sequenceCol]);
							state = STATE_HELP;
							return;
						}
					}
				}
			}
		}
		else if (state == STATE_FINISHED)
		{
			// Fireworks for a perfect level:
			if (phase >= PHASE_TOTAL_LABEL && perfectBonus > 0 && !tracks[14].isActive())
			{
				int x = GameScreen2.randomRange(10, 310);
				int y = GameScreen2.randomRange(10, 230);
				tracks[14].setPosition(x, y);
				tracks[14].activate();
			}
			EffectSystem.update();

			if ((pendingInput & 8) != 0)
			{
				if (phase != PHASE_FINISHED)
				{
					// Skip the counting:
					titleOffset = 0;
					collectedLabelOffset = 0;
					timeLabelOffset = 0;
					totalLabelOffset = 0;
					shownCollected = collectedCount;
					shownTime = timeLeft;
					totalScore = levelScore = timeLeft * collectedCount;
					// Skipping uses the same perfect test and bonus as PHASE_PERFECT_CHECK,
					// without its flash.
					if (collectedA >= totalA && collectedB >= totalB && crateCount >= crateTotal)
					{
						perfectBonus = 10000;
						totalScore += perfectBonus;
					}
					phase = PHASE_FINISHED;
				}
				else
				{
					app.finishLevel(true);
				}
				pendingInput = 0;
			}

			// Closing help after the first level:
			if (phase == PHASE_FINISHED && GameScreen2.selectedLevel == 0 && !closingHelpShown && !GameScreen2.replaying)
			{
				closingHelpShown = true;
				sequenceCol = 0;
				showHelp(16);
				return;
			}
		}
		else if (state == STATE_ENDED)
		{
			if ((pendingInput & 8) != 0 || (pendingInput & 2) != 0)
			{
				app.retryLevel();
				return;
			}
			if ((pendingInput & 4) != 0)
			{
				app.finishLevel(false);
			}
		}
	}

	private void snapRotation()
	{
		// Snap the player to place:
		int size = map.rowCount();
		// Adding 12 to a cell-centre y gives the row below the player, not the player's row: y = 5
		// * 24 + 12 = 132 gives (132 + 12) / 24 = 6. Both branches below account for this.
		// Clockwise uses size - temp and anticlockwise uses boxY - 1, so the results match the
		// sprite formulas in rotateBoard.
		player.boxY = (byte)((player.y + 12) / 24);

		if (turnedClockwise)
		{
			byte temp = player.boxY;
			player.boxY = player.boxX;
			player.boxX = (byte)(size - temp);
		}
		else
		{
			byte temp = player.boxX;
			player.boxX = (byte)(player.boxY - 1);
			player.boxY = (byte)(size - temp - 1);
		}

		// Snap the player to grid:
		player.x = player.boxX * 24 + 12;
		player.y = player.boxY * 24 + 12;
		EffectSystem.rotate(turnedClockwise);
		Spawner.rotate(turnedClockwise, map.layerSize());

		// Reset the map:
		map.focus(player.x, player.y);
		map.recalc();
		map.refresh();
	}

	/**
	 * Updates all the sprites and tiles.
	 */
	private void updateSprites()
	{
		Object obj;
		Sprite sprite;

		// Check each grid element for crates:
		for (int i = map.rows; --i >= 0;)
		{
			for (int m = map.cols; --m >= 0;)
			{
				if ((obj = board[i][m]) != null)
				{
					sprite = (Sprite)obj;

					// Crates change look at the middle of a colour change:
					if (fadeStep == 0)
					{
						// fadeStep becomes 0 in paintTint and is moved past 0 by the next paint.
						// This block therefore runs on the update between those two paints, before
						// colour is switched, so it must judge crates by pendingColour.
						switch (sprite.kind)
						{
							case 2:
							{
								if (pendingColour != 0 && !allColours)
								{
									sprite.play(1);
								}
								else
								{
									sprite.play(0);
								}
								break;
							}

							case 3:
							{
								if (pendingColour != 1 && !allColours)
								{
									sprite.play(1);
								}
								else
								{
									sprite.play(0);
								}
								break;
							}

							case 4:
							{
								if (pendingColour != 2 && !allColours)
								{
									sprite.play(1);
								}
								else
								{
									sprite.play(0);
								}
								break;
							}

							case 6:
							{
								if (pendingColour != 3 && !allColours)
								{
									sprite.play(1);
								}
								else
								{
									sprite.play(0);
								}
								break;
							}

							case 12:
							{
								// Unless already broken:
								if (sprite.animation != 2)
								{
									if (pendingColour == 3)
									{
										sprite.play(1);
									}
									else
									{
										sprite.play(0);
									}
								}
								break;
							}
						}
					}

					// Update crate:
					sprite.advance();
				}
			}
		}
	}

	/**
	 * Collects a tile the player touches.
	 */
	private void collectTile(Object obj)
	{
		if (obj != null)
		{
			Sprite sprite = (Sprite)obj;

			// Animation 1 is the inactive look that loadBoard and updateSprites give crates of
			// other colours, so those are not counted. When colourA equals colourB, one crate
			// raises both counters; only the first is drawn.
			if (sprite.kind == hudIcons[colourA].kind && sprite.animation != 1)
			{
				collectedA++;

				// Blink the counter:
				if (collectedA == neededA)
				{
					blinkFrameA = 0;
					blinkStepA = 0;
				}
			}

			if (sprite.kind == hudIcons[colourB].kind && sprite.animation != 1)
			{
				collectedB++;

				// Blink the counter:
				if (collectedB == neededB)
				{
					blinkFrameB = 0;
					blinkStepB = 0;
				}
			}

			switch (sprite.kind)
			{
				// Extra life:
				case 1:
				{
					stock++;
					if (stock > 3)
						stock = 3;

					sprite.play(1);
					ephemera.addElement(sprite);
					// The cell is cleared at once so it no longer collides. The sprite stays in
					// ephemera until its animation hides it.
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;

					// Graphical effect:
					tracks[12].setPosition(sprite.x, sprite.y);
					tracks[12].activate();

					if (GameScreen2.soundOn)
					{
						SoundPlayer.playSound(7, 1);
						return;
					}
					break;
				}

				case 2:
				{
					if (colour != 0 && !allColours)
						break;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 3:
				{
					if (colour != 1 && !allColours)
						break;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 4:
				{
					if (colour != 2 && !allColours)
						break;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 5:
				{
					// Kind 5 crates are taken in any colour and counted apart from the two colour
					// counters.
					crateCount++;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 6:
				{
					if (colour != 3 && !allColours)
						break;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				// Collect every colour for a while:
				case 7:
				{
					sprite.play(1);
					ephemera.addElement(sprite);
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;
					allColours = true;
					// The end frame is counted in update's frameCount. The same-colour fade makes
					// every crate look active at its middle.
					allColoursEnd = frameCount + powerUpFrames;
					pendingColour = colour;
					fadeStep = -2;

					tracks[13].setPosition(sprite.x, sprite.y);
					tracks[13].activate();
					return;
				}

				// Bonus time:
				case 8:
				{
					bonusTimer += 5;
					sprite.play(1);
					ephemera.addElement(sprite);
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;

					tracks[13].setPosition(sprite.x, sprite.y);
					tracks[13].activate();
					return;
				}

				// Clears the targets:
				case 9:
				{
					sprite.play(1);
					ephemera.addElement(sprite);
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;
					Hud.clear();

					// Shaking effect:
					startShake(true);
					pendingColour = colour;
					fadeStep = -2;

					tracks[13].setPosition(sprite.x, sprite.y);
					tracks[13].activate();
					return;
				}

				// Shield:
				case 10:
				{
					sprite.play(1);
					ephemera.addElement(sprite);
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;

					shielded = true;
					shieldSprite.visible = true;
					shieldEnd = frameCount + powerUpFrames;
					shieldSprite.play(0);

					tracks[13].setPosition(sprite.x, sprite.y);
					tracks[13].activate();
					break;
				}
			}
		}
	}

	/**
	 * Removes a collected crate from the board.
	 */
	private void stashTile(Sprite sprite)
	{
		sprite.play(2);
		ephemera.addElement(sprite);
		board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;

		// Play the pickup sound effect:
		if (GameScreen2.soundOn)
			SoundPlayer.playSound(9, 1);
	}

	/**
	 * Called when the player has been hurt.
	 */
	public final void playerDied()
	{
		if (!shielded && cooldown < 0)
		{
			if (stock > 0)
			{
				deathAnim = 68;

				// Shaking effect:
				startShake(false);
				canMove = false;
				// Twenty updates of immunity outlast the death animation, which takes 10 updates
				// (68 down by 7). stock is therefore decremented before another hit can be taken.
				cooldown = 20;

				if (GameScreen2.soundOn)
					SoundPlayer.playSound(6, 1);
			}
			else
			{
				// With no lives left, a hit ends play through the caught effect. The ending screen
				// follows once that effect has played.
				finishLevel(player.x, player.y, true);
			}

			// Graphical effect:
			tracks[2].setPosition(player.x, player.y - 12);
			tracks[2].activate();
			tracks[2].tick();
		}
	}

	/**
	 * Plays the caught or explosion effect.
	 */
	public final void finishLevel(int x, int y, boolean caught)
	{
		if (caught)
		{
			// Pop effect and stop gameplay:
			tracks[9].setPosition(x, y);
			tracks[9].activate();
			// gameOver stops movement and the clock. caughtStage 0 starts the repeats in update.
			gameOver = true;

			startShake(true);
			caughtStage = 0;
		}
		else
		{
			// Explosion effect:
			tracks[10].setPosition(x, y);
			tracks[10].activate();

			startShake(false);
		}

		if (GameScreen2.soundOn)
			SoundPlayer.playSound(8, 1);

		if (GameScreen2.vibrateOn)
			Main.vibrate(200);
	}

	/**
	 * Starts the level shaking.
	 */
	private void startShake(boolean delay)
	{
		// paint raises shakeCounter once per call until it passes 16. Starting at 0 gives 17
		// paints of shaking and starting at 10 gives 7, with a 2-pixel offset on every other
		// paint.
		shaking = true;
		shakeToggle = false;
		shakeAmount = 2;

		// A shorter shake unless delayed:
		if (delay)
			shakeCounter = 0;
		else
			shakeCounter = 10;

		// Level shake vibrates:
		if (GameScreen2.vibrateOn)
			Main.vibrate(200);
	}

	/**
	 * Queues a key press.
	 */
	public final void queueInput(int action, int keys)
	{
		// No input during the start animation:
		if (state == STATE_START_ANIMATION)
		{
			return;
		}

		// Translate these codes to game keys:
		if (keys == 0)
		{
			// With no key code, these action codes become the turn-clockwise bit 0x40, the OK bit
			// 8 and the turn-anticlockwise bit 0x80.
			switch (action)
			{
				case 4096:
					keys = 64;
					action = 0;
					break;

				case 8192:
					keys = 8;
					action = 0;
					break;

				case 16384:
					keys = 128;
					action = 0;
					break;
			}
		}

		// If one of the matching keys is new, then it is queued:
		if (keys != 0 && (pendingInput & keys) == 0)
		{
			// keys is added only when none of its bits are pending, which for a single bit works
			// like OR. action is queued when keys is 0 or already pending.
			pendingInput += keys;
		}
		else if (action != 0 && (pendingInput & action) == 0)
		{
			pendingInput += action;
		}
	}

	/**
	 * Paints the game screen.
	 */
	public final void paint(Graphics g, boolean preview)
	{
		// This is the playing state:
		if (state == STATE_PLAYING || state == STATE_START_ANIMATION || state == STATE_HELP)
		{
			// Get the map position:
			int mapX = map.viewX - 58;
			int mapY = map.viewY;

			// In play, the board sits 58 pixels from the screen's left edge. The preview renders
			// into the 240-pixel buffer, so it uses no offset.
			if (preview)
				mapX = map.viewX;

			// We are not rotating right now:
			if (rotateCounter == 0)
			{
				byte shakeValue = 0;

				// Level is shaking:
				if (shaking && shakeToggle)
				{
					shakeValue = shakeAmount;
					g.translate(shakeValue, 0);
				}

				// Draw the map:
				if (preview)
				{
					map.draw(g, 0);
				}
				else
				{
					map.draw(g, 58);
				}

				// Draw the side pieces next to the player:
				if (!preview && colour < 3)
				{
					// The side pieces are drawn only beside cells of type 0. Their clip is the
					// part of the cell already slid into, or a full 24 pixels while standing.
					int leftType = map.cellType(player.boxX - 1, player.boxY);
					int rightType = map.cellType(player.boxX + 1, player.boxY);
					int heightValue = slideOffset;
					if (slideOffset == 0)
						heightValue = 24;

					Image img = GameScreen2.images[19 + colour];
					g.setClip(0, player.y - mapY - 12, 320, heightValue);

					if (leftType == 0)
					{
						g.drawImage(img, player.x - mapX - 12, player.y - mapY - 12, Graphics.TOP | Graphics.RIGHT);
					}

					if (rightType == 0)
					{
						g.drawImage(img, player.x - mapX + 12, player.y - mapY - 12, Graphics.TOP | Graphics.LEFT);
					}

					// Reset clip:
					g.setClip(0, 0, 320, 240);
				}

				// Get visible grid elements:
				int firstCol = mapX / 24;
				int firstRow = mapY / 24;
				int lastRow = firstRow + map.rows + 1;
				int lastCol = firstCol + map.cols + 1;

				// Draw visible sprites:
				for (int i = firstRow; i < lastRow; i++)
				{
					// The window spans map.rows + 1 rows from firstRow; rows outside the board are
					// skipped here.
					if (i >= 0 && i < map.rows)
					{
						for (int m = firstCol; m < lastCol; m++)
						{
							Object obj;
							if (m >= 0 && m < map.cols && (obj = board[i][m]) != null)
							{
								((Sprite)obj).paint(g, -mapX, -mapY);
							}
						}
					}
				}

				// Draw the targets:
				Hud.draw(g, mapX, mapY);

				// Draw and advance ephemeral sprites:
				for (int i = ephemera.size(); --i >= 0;)
				{
					// Iterating backwards lets removeElementAt(i) run without skipping the next
					// sprite. These sprites advance once per paint.
					Sprite sprite = (Sprite)ephemera.elementAt(i);
					sprite.advance();
					sprite.paint(g, -mapX, -mapY);

					// Remove it once its animation is over:
					if (!sprite.visible)
					{
						sprite.reset();
						ephemera.removeElementAt(i);
					}
				}

				// Draw and advance player sprite:
				player.advance();
				player.drawAt(-mapX, -mapY);
				shieldSprite.advance();
				shieldSprite.drawAt(player.x - mapX, player.y - mapY);

				indicatorSprite.advance();
				indicatorSprite.drawAt(player.x - mapX, player.y - mapY);

				// Advance shaking counter.
				if (shaking)
				{
					if (shakeToggle)
					{
						// Un-shake the background:
						g.translate(-shakeValue, 0);
					}

					// Stop shaking when counter expires:
					shakeToggle = !shakeToggle;
					if (++shakeCounter > 16)
					{
						shaking = false;
					}
				}

				// Draw the spawner above the board:
				Spawner.draw(g, -mapX, -mapY);
				if (!preview)
				{
					// The HUD is drawn between the two effect passes, so the second pass shows
					// above it.
					EffectSystem.draw(g, -mapX, -mapY, false, false);

					// Draw the user interface:
					paintHud(g);

					EffectSystem.draw(g, -mapX, -mapY, true, false);
				}

				// Draw the start animation:
				if (state == STATE_START_ANIMATION)
				{
					startSprite.drawAt(0, 0);
					startSprite.advance();
				}

				// The fade is for the screen: the host's drawRGB does not clip to the 240 pixel buffer
				if (fadeStep < 3 && !preview)
				{
					paintTint(g);
				}
			}
			else
			{
				// Fill the screen with black:
				g.setColor(0x000000);
				g.fillRect(0, 0, 320, 240);

				// Draw the 3D viewport:
				viewport.render(g);

				// Resolve player position:
				int playerX = player.x - mapX - 58;
				int playerY = player.y - mapY;

				if (playerX < 0)
					playerX = 0;
				if (playerY < 0)
					playerY = 0;
				projectedPlayer.set(playerX, playerY);

				// Convert onto projection point:
				viewport.project(projectedPlayer, projectedPlayer);
				playerX = -player.x + projectedPlayer.x + 58;
				playerY = -player.y + projectedPlayer.y;

				// Draw player:
				player.drawAt(playerX, playerY);
				shieldSprite.drawAt(projectedPlayer.x + 58, projectedPlayer.y);
				indicatorSprite.drawAt(projectedPlayer.x + 58, projectedPlayer.y);

				EffectSystem.draw(g, -mapX, -mapY, false, true);
				paintHud(g);
				EffectSystem.draw(g, -mapX, -mapY, true, true);
			}

			// Draw the message band:
			if (bandHeight > 0 && !preview)
			{
				// Subtraction binds before the shift, so this is (240 - bandHeight) / 2. A
				// 40-pixel band spans y 100 to 140 around the text line at 117.
				int ypos = 240 - bandHeight >> 1;
				g.setClip(0, ypos, 320, bandHeight);

				// Draw wallpaper:
				for (int y = ypos; y < ypos + bandHeight; y += 16)
				{
					for (int x = 304; x > -16; x -= 16)
					{
						g.drawImage(GameScreen2.images[32], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}

				g.setClip(0, 0, 320, 240);

				// Draw the message:
				TextRenderer.drawText(0, message, messageX, 117, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		else if (state == STATE_STARTING)
		{
			clearScreen(g);
			int lineHeight = TextRenderer.lineHeight(0);
			// Four lines plus 20 pixels of padding. With 16-pixel lines, the box is 84 high and
			// starts at y 78.
			int boxHeight = (lineHeight << 2) + 20;
			int ypos = 240 - boxHeight >> 1;
			TextRenderer.drawText(0, GameScreen2.strings[41], 160, ypos - lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.drawText(32, GameScreen2.strings[42], 160, ypos - lineHeight, Graphics.TOP | Graphics.HCENTER);
			GameScreen2.drawFrame(g, 20, ypos, 280, boxHeight, -1);

			// First colour:
			ypos += 10;
			g.drawImage(GameScreen2.images[27 + colourA], 160, ypos, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.drawText(0, GameScreen2.strings[43 + colourA], 172, ypos, Graphics.TOP | Graphics.HCENTER);
			hudIcons[colourA].setFrame(0, 0);
			hudIcons[colourA].drawAt(42, ypos + 12);
			ypos += lineHeight;
			TextRenderer.drawText(0, neededA + "/" + totalA, 160, ypos, Graphics.TOP | Graphics.HCENTER);

			// Second colour:
			if (colourA != colourB)
			{
				ypos += lineHeight + 4;
				g.drawImage(GameScreen2.images[27 + colourB], 160, ypos, Graphics.TOP | Graphics.HCENTER);
				TextRenderer.drawText(0, GameScreen2.strings[43 + colourB], 172, ypos, Graphics.TOP | Graphics.HCENTER);
				hudIcons[colourB].setFrame(0, 0);
				hudIcons[colourB].drawAt(42, ypos + 12);
				TextRenderer.drawText(0, neededB + "/" + totalB, 160, ypos + lineHeight, Graphics.TOP | Graphics.HCENTER);
			}

			// Draw "Press OK".
			if (++blinkCounter >= 10)
				blinkCounter = 0;
			// The counter is shared with the summary screen and cycles 0 to 9, so the text shows
			// for 5 of every 10 paints.
			if (blinkCounter < 5)
			{
				TextRenderer.drawText(33, GameScreen2.strings[33], 160, 200, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else if (state == STATE_FINISHED)
		{
			int offset, lineHeight = 0;

			clearScreen(g);
			if (phase >= PHASE_TOTAL_LABEL)
			{
				// Draw fireworks for a perfect level:
				if (perfectBonus > 0)
				{
					EffectSystem.draw(g, 0, 0, false, false);
				}
			}

			// Advance the summary:
			switch (phase)
			{
				// The summary advances in paint, not update. Each label slides 16 pixels a paint,
				// so -120 takes 8 paints and the total label's -180 takes 12.
				case PHASE_TITLE:
				{
					if ((titleOffset += 16) >= 0)
					{
						titleOffset = 0;
						phase++;
					}
					break;
				}

				case PHASE_COLLECTED_LABEL:
				{
					if ((collectedLabelOffset += 16) >= 0)
					{
						collectedLabelOffset = 0;
						phase++;
					}
					break;
				}

				// Run collected counter.
				case PHASE_COLLECTED_COUNT:
				{
					// Each counter steps by total / frameRate, at least 1, so it finishes in about
					// frameRate paints. With frameRate 20, 12 crates count 1 a paint for 12
					// paints, and a score of 360 counts 18 a paint for 20 paints.
					int delay = collectedCount / GameScreen2.frameRate;
					if (delay == 0) delay = 1;
					if ((shownCollected += delay) >= collectedCount)
					{
						shownCollected = collectedCount;
						phase++;
					}
					break;
				}

				case PHASE_TIME_LABEL:
				{
					if ((timeLabelOffset += 16) >= 0)
					{
						timeLabelOffset = 0;
						phase++;
					}
					break;
				}

				// Run time counter.
				case PHASE_TIME_COUNT:
				{
					int delay = timeLeft / GameScreen2.frameRate;
					if (delay == 0) delay = 1;
					if ((shownTime += delay) >= timeLeft)
					{
						shownTime = timeLeft;
						phase++;
					}
					break;
				}

				// Run level score counter.
				case PHASE_LEVEL_SCORE:
				{
					int score = timeLeft * collectedCount;
					int delay = score / GameScreen2.frameRate;
					if (delay == 0) delay = 1;
					if ((levelScore += delay) >= score)
					{
						levelScore = score;
						phase++;
					}
					break;
				}

				// Check for a perfect level.
				case PHASE_PERFECT_CHECK:
				{
					if (collectedA >= totalA && collectedB >= totalB && crateCount >= crateTotal)
					{
						// A fade from -1 flashes the summary. paintTint, called at the end of this
						// branch, reaches its middle on the next paint and keeps state at
						// STATE_FINISHED because transitionPending is set.
						fadeStep = -1;
						perfectBonus = 10000;
					}
					phase++;
					break;
				}

				case PHASE_TOTAL_LABEL:
				{
					if ((totalLabelOffset += 16) >= 0)
					{
						totalLabelOffset = 0;
						phase++;
					}
					break;
				}

				// Run total score counter.
				case PHASE_TOTAL_COUNT:
				{
					int delay = (levelScore + perfectBonus) / GameScreen2.frameRate;
					if (delay == 0) delay = 1;
					if ((totalScore += delay) >= levelScore + perfectBonus)
					{
						totalScore = levelScore + perfectBonus;
						phase++;
					}
					break;
				}
			}

			// Draw the head text.
			lineHeight = TextRenderer.lineHeight(0);
			TextRenderer.drawText(0, GameScreen2.strings[36], 160, 20 + titleOffset, Graphics.TOP | Graphics.HCENTER);

			// Draw collected text:
			offset = 20 + (lineHeight << 1);
			TextRenderer.drawText(32, GameScreen2.strings[37], 20 + collectedLabelOffset, offset, Graphics.TOP | Graphics.LEFT);
			if (phase >= PHASE_COLLECTED_COUNT)
			{
				TextRenderer.drawText(32, "" + shownCollected, 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw time left text.
			offset += lineHeight;
			TextRenderer.drawText(32, GameScreen2.strings[38], 20 + timeLabelOffset, offset, Graphics.TOP | Graphics.LEFT);
			if (phase >= PHASE_TIME_COUNT)
			{
				TextRenderer.drawText(32, "X " + shownTime, 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw level score counter.
			offset += lineHeight;
			if (phase >= PHASE_LEVEL_SCORE)
			{
				TextRenderer.drawText(32, "" + levelScore, 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw perfect bonus.
			offset += lineHeight;
			if (phase >= PHASE_PERFECT_CHECK && perfectBonus > 0)
			{
				TextRenderer.drawText(64, GameScreen2.strings[39], 20, offset, Graphics.TOP | Graphics.LEFT);
				// This literal must match the 10000 assigned to perfectBonus here and in update.
				TextRenderer.drawText(64, "10000", 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw total score at bottom:
			offset += lineHeight << 1;
			TextRenderer.drawText(0, GameScreen2.strings[40], 20 + totalLabelOffset, offset, Graphics.TOP | Graphics.LEFT);

			if (phase >= PHASE_TOTAL_COUNT)
			{
				TextRenderer.drawText(0, "" + totalScore, 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw "Press OK" blinking:
			if (phase >= PHASE_FINISHED)
			{
				if (++blinkCounter >= 10)
					blinkCounter = 0;
				if (blinkCounter < 5)
				{
					TextRenderer.drawText(33, GameScreen2.strings[33], 160, 200, Graphics.TOP | Graphics.HCENTER);
				}
			}

			if (fadeStep < 3)
			{
				paintTint(g);
			}
		}
		else if (state == STATE_ENDED)
		{
			g.drawImage(buffer, 0, 22, Graphics.TOP | Graphics.LEFT);
			paintHud(g);

			int lineHeight = TextRenderer.lineHeight(0);
			int ypos = 120 - lineHeight;

			clearScreen(g);

			// Draw title:
			TextRenderer.drawText(0, GameScreen2.strings[51], 160, ypos, Graphics.TOP | Graphics.HCENTER);
			ypos += lineHeight;

			// Draw text lines:
			for (int i = 0; i < endingLines.length; i++)
			{
				TextRenderer.drawText(33, endingLines[i], 160, ypos + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		if (dialogShown)
		{
			// Animate in:
			if (--dialogTimer > 0)
			{
				// The dialog grows as 310 divided by 7, 6, ..., 1: widths 44, 51, 62, 77, 103, 155
				// and 310 over seven paints. The frame colour restarts only on the paint where the
				// timer is exactly 0. Items are drawn once the timer is 0 or below.
				dialogWidth = 310 / dialogTimer;
				dialogHeight = dialogPanelHeight / dialogTimer;
			}
			else
			{
				dialogWidth = 310;
				dialogHeight = dialogPanelHeight;
				if (dialogTimer == 0)
				{
					GameScreen2.frameColorIndex = 0;
					GameScreen2.frameColorStep = 1;
				}
				dialogTimer = -1;
			}

			// Draw the dialog's back.
			GameScreen2.drawFrame(g, 320 - dialogWidth >> 1, 240 - dialogHeight - 28 - 2, dialogWidth, dialogHeight + 13, 0);

			// Draw the dialog.
			if (dialogTimer <= 0)
			{
				TextRenderer.resetStyle();
				dialog.paintItems(g);
			}
		}

		// Soft key labels:
		if (state == STATE_ENDED || (dialogShown && dialogTimer <= 0))
		{
			g.drawImage(GameScreen2.images[3], 1, 239, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(GameScreen2.images[4], 319, 239, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else if (!transitionPending)
		{
			g.drawImage(GameScreen2.images[7], 1, 239, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Counters and lives interface.
	 */
	private void paintHud(Graphics g)
	{
		int font;

		// Side panels:
		g.drawImage(GameScreen2.images[17], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameScreen2.images[16], 320, 0, Graphics.TOP | Graphics.RIGHT);

		// Draws the lives.
		for (int i = 0; i < stock; i++)
		{
			// The life being lost shrinks:
			if (i == stock - 1 && deathAnim > 0)
			{
				// Lives are 78 pixels apart from y 7. Track 1 follows the lower edge of the
				// shrinking life.
				g.drawRegion(GameScreen2.images[18], 0, 0, 7, deathAnim, 0, 313, i * 78 + 7, Graphics.TOP | Graphics.RIGHT);
				tracks[1].activate();
				tracks[1].setPosition(309, i * 78 + 7 + deathAnim);
				tracks[1].tick();
			}
			else
			{
				g.drawImage(GameScreen2.images[18], 313, i * 78 + 7, Graphics.TOP | Graphics.RIGHT);
			}
		}

		if (deathAnim <= 0)
		{
			tracks[1].deactivate();
		}

		// Time left:
		TextRenderer.drawText(2, "" + timeLeft, 4, 10, Graphics.TOP | Graphics.LEFT);

		// Current colour:
		if (allColours)
		{
			g.drawImage(GameScreen2.images[11], 29, 80, Graphics.VCENTER | Graphics.HCENTER);
		}
		else
		{
			hudIcons[colour].setFrame(0, 0);
			hudIcons[colour].drawAt(29, 80);
		}
		shieldSprite.drawAt(29, 80);

		// First colour counter:
		hudIcons[colourA].setFrame(2, 1);
		hudIcons[colourA].drawAt(29, 120);
		font = 32;
		if (collectedA >= neededA)
		{
			font = 64;
		}
		// Meeting the need sets blinkFrameA to 0. It then advances every third paint up to 6, and
		// the count drops back to font 32 on odd frames, for 18 paints in all. startLevel sets it
		// to 7 to keep it idle.
		if (blinkFrameA < 6)
		{
			if (++blinkStepA > 2)
			{
				blinkStepA = 0;
				blinkFrameA++;
			}
			if (blinkFrameA % 2 == 1)
			{
				font = 32;
			}
		}
		TextRenderer.drawText(font, collectedA + "/" + totalA, 29, 126, Graphics.TOP | Graphics.HCENTER);

		// Second colour counter:
		if (colourB != colourA)
		{
			hudIcons[colourB].setFrame(2, 1);
			hudIcons[colourB].drawAt(29, 170);

			font = 32;
			if (collectedB >= neededB)
			{
				font = 64;
			}
			if (blinkFrameB < 6)
			{
				if (++blinkStepB > 2)
				{
					blinkStepB = 0;
					blinkFrameB++;
				}
				if (blinkFrameB % 2 == 1)
				{
					font = 32;
				}
			}
			TextRenderer.drawText(font, collectedB + "/" + totalB, 29, 176, Graphics.TOP | Graphics.HCENTER);
		}

		// Bottom strip:
		for (int i = 0; i < 320; i += 24)
		{
			// 24-pixel pieces from x 0 to 312 make 14 draws across the 320-pixel width.
			g.drawImage(GameScreen2.images[22 + colour], i, 240, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Called when a sprite's animation has ended.
	 */
	public final void resetTile(Sprite sprite)
	{
		switch (sprite.kind)
		{
			// Player:
			case 0:
			{
				player.play(0);
				return;
			}

			case 1:
			{
				// Hiding the sprite lets paint's ephemera loop reset and drop it.
				sprite.visible = false;
				return;
			}

			// Broken crate:
			case 12:
			{
				// A broken crate leaves the board only when its break animation ends.
				sprite.reset();
				board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;
				return;
			}

			// Start animation done:
			case 18:
			{
				state = STATE_PLAYING;
				break;
			}
		}
	}

	/**
	 * Loads the tile data from a DataInputStream.
	 */
	public final void loadBoard(DataInputStream inputStream, int width)
	{
		// The board is square, indexed [row][column]. Stored positions are pixels plus 1, so a
		// stored 133 becomes x 132, in cell 5. hudIcons, colourA, colourB and colour must already
		// be set, since the counts and crate looks below use them.
		board = new Object[width][width];
		totalA = 0;
		totalB = 0;
		crateTotal = 0;
		teleporters = null;
		int teleporterCount = 0;

		try
		{
			int numTiles = inputStream.readUnsignedByte();

			for (int i = 0; i < numTiles; i++)
			{
				int kind = inputStream.readUnsignedByte();
				int variant = inputStream.readUnsignedByte();

				// Targets are kept by the HUD:
				if (kind == 17)
				{
					// Targets share the tile record layout but go to the Hud instead of the board.
					// Their last byte is skipped.
					int x = inputStream.readUnsignedShort() - 1;
					int y = inputStream.readUnsignedShort() - 1;
					byte boxX = (byte)(x / 24);
					byte boxY = (byte)(y / 24);
					byte rate = inputStream.readByte();
					inputStream.skipBytes(1);

					Hud.placeTarget(boxX, boxY, rate);
					continue;
				}

				Sprite sprite = new Sprite(kind, variant);

				// Set position and size:
				sprite.x = inputStream.readUnsignedShort() - 1;
				sprite.y = inputStream.readUnsignedShort() - 1;
				sprite.boxX = (byte)(sprite.x / 24);
				sprite.boxY = (byte)(sprite.y / 24);
				sprite.size = inputStream.readByte();
				// The stored size byte is read so that the next field lines up; every sprite gets
				// size 9.
				sprite.size = 9;
				sprite.play(inputStream.readUnsignedByte());

				// The exit is hidden at first:
				if (sprite.kind == 13)
				{
					exitSprite = sprite;
					exitSprite.visible = false;
				}
				else if (sprite.kind == 16)
				{
					teleporterCount++;
				}

				// Coloured crates:
				if (sprite.kind >= 2 && sprite.kind <= 6)
				{
					if (sprite.kind == hudIcons[colourA].kind)
					{
						totalA++;
					}

					if (sprite.kind == hudIcons[colourB].kind)
					{
						totalB++;
					}

					// Crates of the current colour look active:
					switch (sprite.kind)
					{
						case 2:
						{
							if (colour != 0)
							{
								sprite.play(1);
							}
							else
							{
								sprite.play(0);
							}
							break;
						}
						case 3:
						{
							if (colour != 1)
							{
								sprite.play(1);
							}
							else
							{
								sprite.play(0);
							}
							break;
						}
						case 4:
						{
							if (colour != 2)
							{
								sprite.play(1);
							}
							else
							{
								sprite.play(0);
							}
							break;
						}
						case 6:
						{
							if (colour != 3)
							{
								sprite.play(1);
							}
							else
							{
								sprite.play(0);
							}
							break;
						}
					}
				}
				if (sprite.kind == 5)
				{
					crateTotal++;
				}

				// Add the tile to the board:
				board[sprite.boxY][sprite.boxX] = sprite;
			}
		}
		catch (Exception e) {}

		// Collect the teleporters:
		teleporters = new Sprite[teleporterCount];
		// An empty array, not null, when there are none; update tests its length before picking a
		// teleporter. teleporters is null while this method reads.
		if (teleporterCount > 0)
		{
			for (int i = 0, m = board.length; --m >= 0;)
			{
				for (int s = board[m].length; --s >= 0;)
				{
					Object obj;
					Sprite sprite;
					if ((obj = board[m][s]) != null && (sprite = (Sprite)obj).kind == 16)
					{
						teleporters[i++] = sprite;
					}
				}
			}
		}
	}

	/**
	 * Rotates the level (right = true) (left = false).
	 */
	private void rotateBoard(boolean clockwise)
	{
		// Render the board as the rotating texture:
		turnedClockwise = clockwise;
		// The preview paint (no 58-pixel offset, HUD, tint or band) is taken before any tiles
		// move. This gives the 3D view the board as it looked before the turn.
		paint(buffer.getGraphics(), true);
		viewport.setTexture(buffer);

		int mapSize = map.columnCount();
		int x = player.boxX & 0xff;
		// Captured before the board and map rotate. boxY has already been moved one row up in
		// update.
		int y = player.boxY & 0xff;

		// Rotate the tiles:
		int width = map.cols;
		int height = map.rows;
		Object[][] nextBoard = new Object[height][width];
		Sprite sprite;

		Hud.rotate(clockwise);
		if (clockwise)
		{
			rotateCounter = -1;
			for (int i = height; --i >= 0;)
			{
				for (int m = 0; m < width; m++)
				{
					// A clockwise turn moves the cell at row r, column c to row c, column size - r
					// - 1. On a 10-wide board, row 2 column 5 goes to row 5 column 7. This
					// indexing assumes the square board loadBoard creates.
					Object obj = board[width - m - 1][i];
					nextBoard[i][m] = obj;

					// Keep track of the coordinates:
					if (obj != null)
					{
						byte temp = (sprite = (Sprite)obj).boxY;
						sprite.boxY = sprite.boxX;
						sprite.boxX = (byte)(mapSize - temp - 1);
						// Sprites are re-centred on their new cell, so any offset within a cell is
						// dropped.
						sprite.x = sprite.boxX * 24 + 12;
						sprite.y = sprite.boxY * 24 + 12;
					}
				}
			}

			// Rotate all ephemeral sprites:
			for (int i = ephemera.size(); --i >= 0;)
			{
				sprite = (Sprite)ephemera.elementAt(i);
				byte temp = sprite.boxY;
				sprite.boxY = sprite.boxX;
				sprite.boxX = (byte)(mapSize - temp - 1);
				sprite.x = sprite.boxX * 24 + 12;
				sprite.y = sprite.boxY * 24 + 12;
			}
		}
		else
		{
			rotateCounter = 1;
			for (int i = height; --i >= 0;)
			{
				for (int m = 0; m < width; m++)
				{
					Object obj = board[m][i];
					// An anticlockwise turn moves row r, column c to row size - c - 1, column r.
					// On a 10-wide board, row 2 column 5 goes to row 4 column 2.
					nextBoard[height - i - 1][m] = obj;

					// Rotate coordinates:
					if (obj != null)
					{
						byte temp = (sprite = (Sprite)obj).boxX;
						sprite.boxX = sprite.boxY;
						sprite.boxY = (byte)(mapSize - temp - 1);
						sprite.x = sprite.boxX * 24 + 12;
						sprite.y = sprite.boxY * 24 + 12;
					}
				}
			}

			// Rotate all ephemeral sprites:
			for (int i = ephemera.size(); --i >= 0;)
			{
				sprite = (Sprite)ephemera.elementAt(i);
				byte temp = sprite.boxX;
				sprite.boxX = sprite.boxY;
				sprite.boxY = (byte)(mapSize - temp - 1);
				sprite.x = sprite.boxX * 24 + 12;
				sprite.y = sprite.boxY * 24 + 12;
			}
		}

		board = nextBoard;
		map.rotate(clockwise, x, y - 1);
		// The first angle step is drawn now, and the counter moves on to ±2. update continues from
		// there up to ±7 and then calls snapRotation.
		viewport.setAngle(rotateCounter * 12);

		// Set the next angle:
		if (rotateCounter < 0)
		{
			rotateCounter--;
			return;
		}
		if (rotateCounter > 0)
		{
			rotateCounter++;
		}
	}

	/**
	 * Fills the fade palettes with translucent white.
	 */
	public static void initPalettes()
	{
		// 255 / 3 is 85 in integer division, so palettes[0] has alpha 170 (used at fadeStep ±1)
		// and palettes[1] has alpha 85 (used at ±2). The tint therefore grows stronger towards the
		// white flash and weaker after it. Each palette holds 256 pixels, enough for one 16×16
		// block.
		for (int i = 1; i < 3; i++)
		{
			int rgb = 0x00ffffff + (255 / 3 * (3 - i) << 24);
			for (int m = 0; m < palettes[i - 1].length; m++)
			{
				palettes[i - 1][m] = rgb;
			}
		}
	}

	/**
	 * Draws the colour change fade; at its middle the new colour is applied.
	 */
	private void paintTint(Graphics screen)
	{
		if (fadeStep == 0)
		{
			// Flash white:
			screen.setColor(0xffffff);
			screen.fillRect(58, 0, 240, 240);

			// Apply the new colour:
			map.setLevel(pendingColour);
			byte previousColour = colour;
			colour = pendingColour;
			moveIndex = colourSpeeds[pendingColour];
			// On the summary, the colour is applied without changing the player's animation.
			if (state != STATE_FINISHED)
			{
				if (colour == 2)
				{
					player.play(1);
					tracks[3].setPosition(player.x, player.y);
					tracks[3].activate();
					tracks[3].tick();
				}
				else
				{
					player.play(0);
					if (previousColour == 2)
					{
						tracks[3].setPosition(player.x, player.y);
						tracks[3].activate();
						tracks[3].tick();
					}
				}
			}

			// Hide or show the indicator:
			if (colour != 0)
			{
				indicatorSprite.visible = false;
			}
			else
			{
				indicatorSprite.visible = true;
			}

			// Player reached the goal, move on screen:
			if (transitionPending)
			{
				state = STATE_FINISHED;
			}
		}
		else
		{
			int index = fadeStep;
			if (index < 0)
			{
				index = -index;
			}

			// Fill the board area with the palette:
			screen.setClip(58, 0, 240, 240);
			// 15 × 15 blocks of 16 pixels cover the 240-pixel board at x 58 to 297. The clip keeps
			// the outer edges off the side panels.
			for (int y = 224; y > -16; y -= 16)
			{
				for (int x = 282; x > 42; x -= 16)
				{
					screen.drawRGB(palettes[index - 1], 0, 16, x, y, 16, 16, true);
				}
			}
			screen.setClip(0, 0, 320, 240);
		}
		fadeStep++;
	}

	/**
	 * Loads the tile images of the two colours.
	 */
	private void loadTileSets(int colourA, int colourB)
	{
		// Unload current graphics that are unneeded:
		for (int i = 0; i < 3; i++)
		{
			// Sets still needed are kept rather than read again. Only indices 0 to 2 have sets.
			if (Background.tileImages[i] != null && i != colourA && i != colourB)
			{
				Background.tileImages[i] = null;
			}
		}

		DataInputStream dataInputStream = null;

		// Progress is counted in steps of 1024. Tile loading starts at 40 steps and each set adds
		// 20, spread over its tiles; 40 tiles advance 512 per tile.
		int progress = 40 * 1024;

		for (int i = 0; i < 3; i++)
		{
			// Load the tile set if not loaded yet:
			if ((i == colourA || i == colourB) && Background.tileImages[i] == null)
			{
				try
				{
					// Each tile set file holds three shorts (strip width, tile width, palette
					// size), the palette as ARGB ints, then one index per pixel. Indices are one
					// byte for palettes of up to 256 colours and two bytes otherwise. A 960-wide
					// strip of 24-pixel tiles gives 40 tiles.
					dataInputStream = new DataInputStream(getClass().getResourceAsStream("/" + i));

					// Read the total width, tile width, and palette length:
					int imageWidth = dataInputStream.readUnsignedShort();
					int tileWidth = dataInputStream.readUnsignedShort();
					int numPaletteColors = dataInputStream.readUnsignedShort();

					// Set up the array of images:
					int tileCount = imageWidth / tileWidth;
					Background.tileImages[i] = new Image[tileCount];

					// Progress per frame:
					int progressStep = 20 * 1024 / tileCount;

					int[] colorPalette = new int[numPaletteColors];

					for (int n = 0; n < numPaletteColors; n++)
					{
						colorPalette[n] = dataInputStream.readInt();
					}

					for (int m = 0; m < tileCount; m++)
					{
						// Read frame into array:
						int[] frame = new int[tileWidth * tileWidth];

						for (int k = 0; k < frame.length; ++k)
						{
							if (numPaletteColors <= 256)
							{
								frame[k] = colorPalette[dataInputStream.readUnsignedByte()];
							}
							else
							{
								frame[k] = colorPalette[dataInputStream.readUnsignedShort()];
							}
						}

						GameScreen2.setProgress(progress + m * progressStep);

						// Create a frame:
						Background.tileImages[i][m] = Image.createRGBImage(frame, tileWidth, tileWidth, true);
					}

					progress += 20 * 1024;
					dataInputStream.close();

				}
				catch (Exception e) {}
			}
		}
	}

	/*==========================================================================*\
	* Private methods
	\*==========================================================================*/

	/**
	 * Plays the pickup effect for a crate kind.
	 */
	private void playEffect(int kind, int x, int y)
	{
		// Crate kinds 2 to 6 map to tracks 4 to 8 (kind + 2).
		kind -= 2;
		kind += 4;

		tracks[kind].setPosition(x, y);
		tracks[kind].activate();
		tracks[kind].tick();
	}

	/**
	 * Focuses the view.
	 */
	public final void refreshView()
	{
		map.focus(player.x, player.y);
		map.recalc();
		map.refresh();
	}

	/**
	 * Ends play and starts the level summary.
	 */
	private void startSummary()
	{
		prepareBuffer();
		state = STATE_FINISHED;
		phase = PHASE_TITLE;
		titleOffset = -120;
		collectedLabelOffset = -120;
		timeLabelOffset = -120;
		totalLabelOffset = -180;
		levelScore = 0;
		totalScore = 0;
		perfectBonus = 0;
		// Kind 5 crates count towards the summary total along with both colours.
		collectedCount = (short) (collectedA + collectedB + crateCount);
		tracks[0].deactivate();
		EffectSystem.clear();

		if (GameScreen2.soundOn)
		{
			SoundPlayer.playSound(4, 1);
		}
	}

	/**
	 * Ends any rotation and fills the buffer with wallpaper.
	 */
	private void prepareBuffer()
	{
		// A turn in progress is completed at once, and any fade is cancelled, before the buffer is
		// drawn.
		if (rotateCounter != 0)
		{
			rotateCounter = 0;
			snapRotation();
			fadeStep = 3;
		}

		paint(buffer.getGraphics(), true);
		for (int y = 224; y > -16; y -= 16)
		{
			for (int x = 304; x > -16; x -= 16)
			{
				buffer.getGraphics().drawImage(GameScreen2.images[32], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Handles a "cheat".
	 */
	public final void handleCheat(String code)
	{
		if (code.equals("946"))
		{
			// Full counts make the perfect check pass on the summary.
			collectedA = totalA;
			collectedB = totalB;
			crateCount = crateTotal;
			transitionPending = true;
			startSummary();
			fadeStep = -2;
			return;
		}
		if (code.equals("3245"))
		{
			gameOver = true;
			finishLevel(player.x, player.y, true);
			return;
		}
		if (code.equals("34625"))
		{
			// Finish the level and jump to the last one.
			collectedA = totalA;
			collectedB = totalB;
			crateCount = crateTotal;
			transitionPending = true;
			GameScreen2.selectedLevel = GameScreen2.levelCount - 1;
			startSummary();
			fadeStep = -2;
		}
	}

	private void showHelp(int helpIndex)
	{
		ListMenu list = new ListMenu(0, 0, 320, 240, -1);

		// Split the message into lines.
		String[] display = TextRenderer.wrap(GameScreen2.helpStrings[helpIndex], 300, 1);

		switch (helpIndex)
		{
			// Text only:
			case 0:
			case 4:
			case 16:
			{
				list.addStrings((byte) 2, display);
				break;
			}

			// These may have a sprite to display:
			case 1:
			case 2:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			{
				// The sprite comes from sequenceRow and sequenceCol, so callers must point them at
				// the helpTexts entry being shown. helpSprites has the same shape as helpTexts.
				byte icon = helpSprites[sequenceRow][sequenceCol];

				if (icon >= 0)
				{
					dialogSprite = new Sprite(icon);
					dialogSprite.play(0);

					list.addItem(dialogBlank);
					list.addItem(new MenuItem((byte) 5, dialogSprite));
				}

				// Now the text and optional image:
				list.addStrings((byte) 2, display);
				switch (helpIndex)
				{
					case 2:
						list.addItem(dialogBlank);
						list.addItem(new MenuItem((byte) 3, GameScreen2.images[13]));
						break;
				}
				break;
			}

			case 3:
			{
				dialogSprite = new Sprite(17);
				dialogSprite.play(0);
				list.addItem(dialogBlank);
				list.addItem(new MenuItem(dialogSprite, GameScreen2.images[12]));

				list.addItem(dialogBlank);
				list.addStrings((byte) 2, display);
				list.addItem(dialogBlank);
				list.addItem(new MenuItem((byte) 3, GameScreen2.images[14]));
				break;
			}

			case 5:
			{
				list.addItem(dialogBlank);
				list.addItem(new MenuItem((byte) 3, GameScreen2.images[15]));

				list.addItem(dialogBlank);
				list.addStrings((byte) 2, display);
				break;
			}
		}

		list.mode = 2;
		list.layout();
		Vector items = list.items;

		// Limit the height:
		dialogPanelHeight = list.totalHeight + 5;
		// Sequence help is capped at 150 pixels, and the intro and closing texts (4 and 16) at 70.
		// The dialog's bottom stays at y 212, leaving 28 pixels for the soft keys.
		if (helpIndex != 4 && helpIndex != 16)
		{
			if (dialogPanelHeight > 150)
				dialogPanelHeight = 150;
		}
		else if (dialogPanelHeight > 70)
		{
			dialogPanelHeight = 70;
		}
		
		dialog = new ListMenu(0, 240 - dialogPanelHeight - 28, 320, dialogPanelHeight - 2, -1);

		for (int i = 0; i < items.size(); i++)
		{
			dialog.addItem((MenuItem)items.elementAt(i));
		}
		dialog.wraps = false;
		dialog.listener = app;
		dialog.mode = 2;
		dialog.hintMode = 13;
		dialog.layout();
		dialog.offsetY = 0;
		dialogShown = true;
		// Any key pending in the app is dropped when a dialog opens.
		app.pendingAction = 0;
		app.pendingKey = 0;

		// Animate the dialog:
		dialogWidth = 0;
		dialogHeight = 0;
		dialogTimer = 8;
	}

	/**
	 * Moves to the next dialog bubble.
	 */
	public final void nextDialogStep()
	{
		// Remove any sprite in the dialog.
		if (dialogSprite != null)
		{
			dialogSprite.reset();
			dialogSprite = null;
		}

		// The level 0 intro (shown while starting) and the closing help (shown on the summary)
		// only close. Sequence help moves on to the next text, or to the start animation after the
		// last.
		if (state != STATE_STARTING && state != STATE_FINISHED)
		{
			if (++sequenceCol >= helpTexts[sequenceRow].length)
			{
				// Begin playing.
				dialogShown = false;
				state = STATE_START_ANIMATION;
				return;
			}

			showHelp(helpTexts[sequenceRow][sequenceCol]);
			return;
		}

		dialogShown = false;
	}

	/**
	 * Skips the dialog.
	 */
	public final void skipDialog()
	{
		// 126 is past every helpTexts row length, so the next step ends the sequence. The
		// increment to 127 still fits in a byte.
		sequenceCol = 126;
		nextDialogStep();
	}

	public static void loadTables(DataInputStream dataInputStream)
	{
		try
		{
			int size = dataInputStream.readUnsignedShort();

			short[] xs = new short[size];
			short[] ys = new short[size];
			for (int i = 0; i < size; i++)
			{
				xs[i] = dataInputStream.readShort();
				ys[i] = dataInputStream.readShort();
			}

			// The tables are replaced only after every pair has been read, so a failed read leaves
			// the previous ones in place.
			Spawner.xs = xs;
			Spawner.ys = ys;
		}
		catch (Exception e) {}
	}

	private static void clearScreen(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 240);
	}
}
