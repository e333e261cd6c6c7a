import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/*==========================================================================*\
	* Constants
	\*==========================================================================*/

	/** Frames a freeze or shield pickup lasts. */
	private static final int shortDelay = GameScreen2.frameRate * 10;
	
	/** Frames before the shield ends where its warning animation starts. */
	private static final int longDelay = GameScreen2.frameRate * 3;

	/** State: player is controlling. */
	public static final byte STATE_PLAYING = 0;

	/** State: ready screen shows. */
	private static final byte STATE_STARTING = 1;

	/** State: complete screen shows. */
	private static final byte STATE_FINISHED = 2;

	/** State: the start animation plays. */
	public static final byte STATE_ROTATING = 5;

	/** State: help dialogs show before play. */
	public static final byte STATE_ENDING = 4;

	/** State: ending message displays. */
	public static final byte STATE_ENDED = 6;

	/** Phase where the title slides in. */
	private static final byte PHASE_TIME = 0;

	/** Phase where the first label slides in. */
	private static final byte PHASE_MOVES_1 = 1;

	/** Phase where the collected count runs up. */
	private static final byte PHASE_MOVES_2 = 2;

	/** Phase where the time label slides in. */
	private static final byte PHASE_TIME_1 = 3;

	/** Phase where the time left runs up. */
	private static final byte PHASE_TIME_2 = 4;

	/** Phase where count times time runs up. */
	private static final byte PHASE_TOTAL_1 = 5;

	/** Phase where a perfect level is checked. */
	private static final byte PHASE_ALL = 6;

	/** Phase where the total label slides in. */
	private static final byte PHASE_PERFECT = 7;

	/** Phase where the total score runs up. */
	private static final byte PHASE_TOTAL_2 = 8;

	/** Phase is fully complete. */
	private static final byte PHASE_FINISHED = 9;

	/** Speed values for character move. */
	private static final byte[] moveSteps = new byte[] { 1, 2, 3, 4, 6, 8, 12, 24 };

	/** Move speed index for each difficulty. */
	private static final byte[] frameDelays = new byte[] { 3, 5, 6, 5 };

	/** Frames per clock tick. */
	private static final int tileSize;

	/** Frames per clock tick on difficulty 0. */
	private static final int halfTileSize = (tileSize = GameScreen2.frameRate) / 2;

	/*==========================================================================*\
	* Static variables
	\*==========================================================================*/

	/** Phase of level completion summary. */
	private static byte phase;

	/** Phase time A finishes at zero. */
	private static short phaseOffsetA;

	/** Phase time B finishes at zero. */
	private static short phaseOffsetB;

	/** Phase time C finishes at zero. */
	private static short phaseOffsetC;

	/** Phase time D finishes at zero. */
	private static short phaseOffsetD;

	/** Shown value of the collected count. */
	private static short scoreCounter;

	/** Shown value of the time left. */
	private static short timeBonus;

	/** Value of score for current level. */
	private static int levelScore;

	/** Shown total score. */
	public static int totalScore;
	
	/** Perfect player on this level. */
	public static short perfectBonus;

	/** Number of crates collected in this level. */
	private static short maxCount;

	/*==========================================================================*\
	* Instance variables
	\*==========================================================================*/

	/**
	 * State of this screen.
	 */
	public byte state = STATE_PLAYING;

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
	private boolean paused = false;

	/** Step of the board rotation, 0 when not rotating. */
	private byte rotateCounter = 0;

	/** Camera offset. */
	private Offset cameraOffset = new Offset();

	/** Pixels moved towards the next tile. */
	private byte slideOffset = 0;

	/** Step of the colour change fade, 3 and above when done. */
	private byte rotatePhase = 4;

	/** For 3D rendering. */
	private Image buffer;

	/** Whether the board rotates the other way. */
	private boolean flipped;

	/*==========================================================================*\
	* Sprites
	\*==========================================================================*/
	public Sprite player;
	
	/** Tile sprites. */
	public Object[][] board;

	/** Current game time. */
	private int frameCount = 0;

	/** Frame at which the ending screen shows. */
	private int nextSpawnTick = Integer.MAX_VALUE;

	/** Player's number of lives. */
	private short stock;

	/** Frames left where the player cannot be hurt, -1 when none. */
	private byte cooldown = -1;

	/** Frames before a blocked player loses a life. */
	private byte stuckCounter;

	/** Exit crate sprite. */
	private Sprite exitSprite;

	/** Shield sprite. */
	private Sprite timerSprite;

	/** Sprite handed to the spawner. */
	private Sprite counterSprite;

	/** Indicator drawn on the player. */
	private Sprite indicatorSprite;

	/** The teleporter sprites. */
	private Sprite[] teleporters;

	/** The start animation. */
	private Sprite bonusSprite;
	
	/** Whether every crate colour can be collected. */
	private boolean freezing = false;

	/** When collecting every colour ends. */
	private int freezeEnd;

	/** Whether the shield is active. */
	private boolean timedFreeze = false;

	/** When the shield ends. */
	private int timerEnd;

	/** Current colour. */
	public byte difficulty;

	/** Colour set when the fade reaches its middle. */
	private byte pendingDifficulty;

	/** First colour of the level. */
	private byte minLevel;

	/** Second colour of the level. */
	private byte maxLevel;

	/*==== Icons ================================================================*/

	/** Time left. */
	private short timeLeft;

	/** Number of crates of the first colour collected. */
	private byte goalsReached;

	/** Number of crates of the second colour collected. */
	private byte boxesPlaced;

	/** Number of type 5 crates collected. */
	private short crateCount;

	/** Tick counter. */
	private byte tickCounter;

	/** Number of crates of the first colour. */
	private byte totalGoals;

	/** Number of crates of the second colour. */
	private byte totalBoxes;

	/** Required number of crates of the first colour. */
	private byte requiredGoals;

	/** Required number of crates of the second colour. */
	private byte requiredBoxes;

	/** Number of type 5 crates in the level. */
	private short crateTotal;

	/** Second counter blink step. */
	private byte boxAnimStep;
	
	/** First counter blink step. */
	private byte goalAnimStep;

	/** First counter blink frame. */
	private byte goalAnimFrame;

	/** Second counter blink frame. */
	private byte boxAnimFrame;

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
	private byte messageOffset = 0;

	/** Speed the message band opens or closes. */
	private byte messageSpeed = 0;

	/** Draw x position for the message. */
	private int messageX;

	/** Band message. */
	private String message;

	/** Message width. */
	private int messageWidth;

	/** Exit animation stage. */
	private byte exitStage = 2;

	/** Frame of the last target spawn. */
	private int lastMoveFrame;

	private ActorTrack[] widgets = EffectSystem.objects;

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
	private static final byte[][] levelSequence = { { 0, 1, 2, 3 }, //
			{ 5, 6, 7 }, //
			{ 8 }, { 9 }, { 10 }, { 11 }, { 12 }, { 15, 13 }, { 14 }, { 17 } };

	/** Sprite shown with each help message, -1 for none. */
	private static final byte[][] levelCodeTable = { { -1, 5, 2, -1 }, //
			{ -1, 2, 4 }, { 3 }, { 6 }, { 1 }, { 7 }, { 8 }, { 16, 10 }, { 9 }, { 15 } };

	/** Help sequence row. */
	private byte sequenceRow;

	/** Help sequence position. */
	private byte sequenceCol;

	/** Whether the closing help of the first level has been shown. */
	private boolean bonusGranted;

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
	private short moveLimit;

	/** Chance value for target spawns. */
	private byte remainingTime;

	/**
	 * Constructor.
	 */
	public GameScreen(GameScreen2 app)
	{
		this.app = app;
		
		// Set the global reference.
		instance = this;
	}

	/**
	 * Loads the current level.
	 */
	public final void startLevel(int minLevel, int maxLevel)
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
			in.skipBytes(2);

			// Skip the earlier levels:
			for (int i = 0; i < GameScreen2.selectedLevel; i++)
			{
				in.skipBytes(8);
				in.skipBytes(in.readUnsignedShort() * 3);
			}

			// Set the time limit and colours:
			timeLeft = in.readShort();
			this.minLevel = in.readByte();
			this.maxLevel = in.readByte();
			requiredGoals = in.readByte();
			requiredBoxes = in.readByte();
			moveLimit = (short)(in.readByte() & 0xff);
			remainingTime = in.readByte();

			int dartCount = in.readUnsignedShort();
			
			for (int i = 0; i < dartCount; i++)
			{
				byte rate = in.readByte();
				byte row = in.readByte();
				byte col = in.readByte();
				new Spawner(rate, row, col);
			}

			in.close();
			
		}
		catch (Exception e) {}

		difficulty = this.minLevel;

		// Create crate icons:
		hudIcons[0] = new Sprite(2);
		hudIcons[1] = new Sprite(3);
		hudIcons[2] = new Sprite(4);
		hudIcons[3] = new Sprite(6);

		// Create the map and 3D view:
		Background.setSize(240, 240);
		map = new Background(GameScreen2.selectedLevel);
		Background.baseOffset = 0;
		GameScreen2.setProgress(10240);
		viewport = new FloorRenderer(240, 240);

		// Load beginning sprites:
		GameScreen2.setProgress(20480);
		player = new Sprite(0); // Player
		player.play(0);
		player.visible = false;
		Hud.init(this, map);
		timerSprite = new Sprite(11);
		timerSprite.play(0);
		timerSprite.visible = false;
		indicatorSprite = new Sprite(19); // Indicator on player
		indicatorSprite.play(0);
		indicatorSprite.visible = difficulty == 0;

		// Create the level sprites:
		counterSprite = new Sprite(15);
		Spawner.setTarget(counterSprite);
		bonusSprite = new Sprite(18);

		ResourceLoader.unload();

		// Set players initial position:
		GameScreen2.setProgress(30720);
		player.boxX = (byte)(Stage.starts[0].startX / 24);
		player.boxY = (byte)(Stage.starts[0].startY / 24);
		player.x = player.boxX * 24 + 12;
		player.y = player.boxY * 24 + 12;
		player.play(0);
		buffer = Image.createImage(240, 240);

		// Reset variables:
		map.startLayer = (byte)map.tileAt(player.boxX & 0xff, player.boxY & 0xff);
		goalsReached = 0;
		boxesPlaced = 0;
		crateCount = 0;
		tickCounter = 0;
		goalAnimFrame = 7;
		boxAnimFrame = 7;

		map.difficulty = difficulty;

		// Set lives and move speed:
		stock = 3;
		moveStep = moveSteps[frameDelays[difficulty]];
		moveIndex = frameDelays[difficulty];
		lastMoveFrame = 0;

		// Load tile images:
		GameScreen2.setProgress(40960);
		initSprites(this.minLevel, this.maxLevel);

		GameScreen2.setProgress(102400);

		// Focus the view:
		map.focus(player.x, player.y);
		map.refresh();
		map.recalc();

		// Set the camera:
		EffectSystem.setCamera(viewport, map.layerSize());

		widgets[14].deactivate();
		EffectSystem.clear();
		widgets[0].activate();
		prepareBuffer();
		state = STATE_STARTING;
		
		// Show an intro message:
		if (GameScreen2.selectedLevel == 0 && !GameScreen2.replaying)
		{
			showMessage(4);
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
		timerSprite.reset();
		indicatorSprite.reset();
		bonusSprite.reset();
		counterSprite.reset();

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
		if (state == STATE_PLAYING || state == STATE_ROTATING || state == STATE_ENDING)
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
			else if (state != STATE_ROTATING && state != STATE_ENDING)
			{
				// Swap to the other colour:
				if (!paused && state != STATE_ROTATING && state != STATE_FINISHED && ((pendingInput & 8) != 0 || (pendingInput & 0x2000) != 0) && rotatePhase >= 3 && minLevel != maxLevel)
				{
					if (difficulty == minLevel)
					{
						pendingDifficulty = maxLevel;
						rotatePhase = -2;
					}
					else
					{
						pendingDifficulty = minLevel;
						rotatePhase = -2;
					}
					pendingInput = 0;

					// Determine new move speed:
					moveIndex = frameDelays[pendingDifficulty];
					if (pendingDifficulty == 2)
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
				if (!paused && !dialogShown)
				{
					// Spawn a target now and then:
					if (moveLimit > 0 && Hud.isReady(remainingTime) && frameCount - lastMoveFrame > moveLimit)
					{
						lastMoveFrame = frameCount;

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
							int rows = GameScreen2.randomRange(1, map.rows - 2);

							// Only on an empty cell:
							if ((map.cellType(cols, rows) == 2 || difficulty == 3) && board[rows][cols] == null)
							{
								int dx = player.boxX - cols;
								int dy = player.boxY - rows;
								if (dx < -3 || dx > 3 || dy < -3 || dy > 3)
								{
									Hud.markTarget(cols, rows);
								}
							}
						}
					}
					Hud.tick(difficulty, player.boxX, player.boxY);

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
						player.y -= moveStep;

						// Check if player collides with lasers:
						if (Spawner.hits(player.getFlags(), player.x, player.y))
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
							transitionPending = true;
							beginPlay();
							rotatePhase = -2;
						}
						else if ((pendingInput & 0x40) == 0 && (pendingInput & 0x80) == 0)
						{
							int type2;

							canMove = true;

							// Check the current cell:
							if ((type2 = map.cellType(cols, rows)) == 1 || type2 == 3)
							{
								if (difficulty < 3 || type2 == 3)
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

							// Check the cell above player:
							int type = map.cellType(cols, rows - 1);

							if (type == 1 || type == 3)
							{
								if (difficulty < 3 || type == 3)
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
							else if (type == 0 && difficulty == 1)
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
							else if (type == 2 || difficulty >= 3)
							{
								moveStep = moveSteps[moveIndex];
							}
							else
							{
								moveStep = moveSteps[moveIndex - 1];
							}

							// Pick up a crate in the current position:
							collectTile(board[rows][cols]);

							// Pick up the crate above:
							if (canMove)
							{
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
										if (difficulty == 2)
										{
											sprite.play(2);
											widgets[11].setPosition(sprite.x, sprite.y);
											widgets[11].activate();

											if (GameScreen2.soundOn)
												SoundPlayer.playSound(6, 1);
											break;
										}

										// Colour 3 passes through:
										if (difficulty != 3)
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
										playerDied();
										canMove = false;
										break;
									}
								}
							}

							// Check if player collides with lasers:
							if (Spawner.hits(player.getFlags(), player.x, player.y))
								playerDied();

							if (difficulty == 0)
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
							if (difficulty < 3)
							{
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
								if (difficulty >= 3 && type != 3)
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

							player.boxY--;

							// Mark the cell:
							if (canMove && difficulty < 3)
							{
								map.clearCell(cols, rows);
								map.setCellFlag(cols, rows);
							}

							// Rotate unless the colour change is at its middle:
							if (rotatePhase != 0)
							{
								if ((pendingInput & 0x40) != 0)
								{
									rotateBoard(true);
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
			if (!paused && rotateCounter == 0)
			{
				widgets[0].setPosition(player.x, player.y + 12);
			}
			else if (paused)
			{
				widgets[0].deactivate();
			}

			// Update life lost animation:
			if (deathAnim > 0)
			{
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

			// Speed of clock depends on difficulty:
			if (!paused && !dialogShown && state == STATE_PLAYING && state != STATE_ENDING)
			{
				if (difficulty == 0)
				{
					if (++tickCounter > halfTileSize)
					{
						tickCounter = 0;
						timeLeft--;
						if (timeLeft < 0)
						{
							timeLeft = 0;
						}
					}
				}
				else if (++tickCounter > tileSize)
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
			if (timeLeft == 0 && !paused)
			{
				stock = 0;
				playerDied();
			}

			// Enough crates collected, open the exit:
			if (goalsReached >= requiredGoals && boxesPlaced >= requiredBoxes && !exitSprite.visible)
			{
				exitSprite.visible = true;
				if (requiredGoals != 0 || requiredBoxes != 0)
				{
					String message = GameScreen2.strings[34];

					// Animate message in from right:
					messageSpeed = 8;
					messageX = 320;
					this.message = message;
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
				messageOffset += messageSpeed;
				if (messageOffset >= 40)
				{
					messageOffset = 40;
					messageSpeed = 0;
				}
				else if (messageOffset <= 0)
				{
					messageOffset = 0;
					messageSpeed = 0;
				}
			}

			// Message scrolls through, then the band closes:
			if (messageOffset > 0)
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

			// Exit effect:
			if (!widgets[9].isActive() && exitStage < 2)
			{
				exitStage++;
				int dx = GameScreen2.randomRange(-12, 12);
				int dy = GameScreen2.randomRange(-12, 12);
				widgets[9].setPosition(player.x + dx, player.y + dy);
				widgets[9].activate();

				if (exitStage == 2)
				{
					nextSpawnTick = frameCount + 25;
				}
			}

			frameCount++;

			// Show the ending message:
			if (frameCount >= nextSpawnTick)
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
			if (freezing && frameCount > freezeEnd)
			{
				freezing = false;
				pendingDifficulty = difficulty;
				rotatePhase = -2;
			}

			// Shield:
			if (timedFreeze)
			{
				// Warn before the shield ends:
				if (timerSprite.frame == 0 && frameCount > timerEnd - longDelay)
				{
					timerSprite.play(1);
				}

				// Shield ended:
				if (frameCount > timerEnd)
				{
					timedFreeze = false;
					timerSprite.visible = false;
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
				state = STATE_ROTATING;
				pendingInput = 0;
				bonusSprite.play(0);
				bonusSprite.x = 160;
				bonusSprite.y = 80;

				// Levels with help show their dialogs first:
				if (!GameScreen2.replaying)
				{
					for (int i = 0; i < levelIndexTable.length; i++)
					{
						if (levelIndexTable[i] == GameScreen2.selectedLevel)
						{
							sequenceCol = 0;
							sequenceRow = (byte)i;
							showMessage(levelSequence[sequenceRow][sequenceCol]);
							state = STATE_ENDING;
							return;
						}
					}
				}
			}
		}
		else if (state == STATE_FINISHED)
		{
			// Fireworks for a perfect level:
			if (phase >= PHASE_PERFECT && perfectBonus > 0 && !widgets[14].isActive())
			{
				int x = GameScreen2.randomRange(10, 310);
				int y = GameScreen2.randomRange(10, 230);
				widgets[14].setPosition(x, y);
				widgets[14].activate();
			}
			EffectSystem.update();

			if ((pendingInput & 8) != 0)
			{
				if (phase != PHASE_FINISHED)
				{
					// Skip the counting:
					phaseOffsetA = 0;
					phaseOffsetB = 0;
					phaseOffsetC = 0;
					phaseOffsetD = 0;
					scoreCounter = maxCount;
					timeBonus = timeLeft;
					totalScore = levelScore = timeLeft * maxCount;
					if (goalsReached >= totalGoals && boxesPlaced >= totalBoxes && crateCount >= crateTotal)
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
			if (phase == PHASE_FINISHED && GameScreen2.selectedLevel == 0 && !bonusGranted && !GameScreen2.replaying)
			{
				bonusGranted = true;
				sequenceCol = 0;
				showMessage(16);
				return;
			}
		}
		else if (state == STATE_ENDED)
		{
			if ((pendingInput & 8) != 0 || (pendingInput & 2) != 0)
			{
				app.showPauseMenu();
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
		player.boxY = (byte)((player.y + 12) / 24);

		if (flipped)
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
		EffectSystem.mirror(flipped);
		Spawner.rotate(flipped, map.layerSize());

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
					if (rotatePhase == 0)
					{
						switch (sprite.kind)
						{
							case 2:
							{
								if (pendingDifficulty != 0 && !freezing)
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
								if (pendingDifficulty != 1 && !freezing)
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
								if (pendingDifficulty != 2 && !freezing)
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
								if (pendingDifficulty != 3 && !freezing)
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
								if (sprite.frame != 2)
								{
									if (pendingDifficulty == 3)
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

			if (sprite.kind == hudIcons[minLevel].kind && sprite.frame != 1)
			{
				goalsReached++;

				// Blink the counter:
				if (goalsReached == requiredGoals)
				{
					goalAnimFrame = 0;
					goalAnimStep = 0;
				}
			}

			if (sprite.kind == hudIcons[maxLevel].kind && sprite.frame != 1)
			{
				boxesPlaced++;

				// Blink the counter:
				if (boxesPlaced == requiredBoxes)
				{
					boxAnimFrame = 0;
					boxAnimStep = 0;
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
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;

					// Graphical effect:
					widgets[12].setPosition(sprite.x, sprite.y);
					widgets[12].activate();

					if (GameScreen2.soundOn)
					{
						SoundPlayer.playSound(7, 1);
						return;
					}
					break;
				}

				case 2:
				{
					if (difficulty != 0 && !freezing)
						break;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 3:
				{
					if (difficulty != 1 && !freezing)
						break;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 4:
				{
					if (difficulty != 2 && !freezing)
						break;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 5:
				{
					crateCount++;
					stashTile(sprite);
					playEffect(sprite.kind, sprite.x, sprite.y);
					return;
				}

				case 6:
				{
					if (difficulty != 3 && !freezing)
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
					freezing = true;
					freezeEnd = frameCount + shortDelay;
					pendingDifficulty = difficulty;
					rotatePhase = -2;

					widgets[13].setPosition(sprite.x, sprite.y);
					widgets[13].activate();
					return;
				}

				// Bonus time:
				case 8:
				{
					bonusTimer += 5;
					sprite.play(1);
					ephemera.addElement(sprite);
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;

					widgets[13].setPosition(sprite.x, sprite.y);
					widgets[13].activate();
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
					pendingDifficulty = difficulty;
					rotatePhase = -2;

					widgets[13].setPosition(sprite.x, sprite.y);
					widgets[13].activate();
					return;
				}

				// Shield:
				case 10:
				{
					sprite.play(1);
					ephemera.addElement(sprite);
					board[sprite.boxY & 0xff][sprite.boxX & 0xff] = null;

					timedFreeze = true;
					timerSprite.visible = true;
					timerEnd = frameCount + shortDelay;
					timerSprite.play(0);

					widgets[13].setPosition(sprite.x, sprite.y);
					widgets[13].activate();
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
		if (!timedFreeze && cooldown < 0)
		{
			if (stock > 0)
			{
				deathAnim = 68;

				// Shaking effect:
				startShake(false);
				canMove = false;
				cooldown = 20;

				if (GameScreen2.soundOn)
					SoundPlayer.playSound(6, 1);
			}
			else
			{
				finishLevel(player.x, player.y, true);
			}

			// Graphical effect:
			widgets[2].setPosition(player.x, player.y - 12);
			widgets[2].activate();
			widgets[2].tick();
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
			widgets[9].setPosition(x, y);
			widgets[9].activate();
			paused = true;

			startShake(true);
			exitStage = 0;
		}
		else
		{
			// Explosion effect:
			widgets[10].setPosition(x, y);
			widgets[10].activate();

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
	public final void queueInput(int code, int keyPressed)
	{
		// No input during the start animation:
		if (state == STATE_ROTATING)
		{
			return;
		}

		// Copy values:
		int code2 = code, keyPressed2 = keyPressed;

		// Translate these codes to game keys:
		if (keyPressed2 == 0)
		{
			switch (code2)
			{
				case 4096:
					keyPressed2 = 64;
					code2 = 0;
					break;

				case 8192:
					keyPressed2 = 8;
					code2 = 0;
					break;

				case 16384:
					keyPressed2 = 128;
					code2 = 0;
					break;
			}
		}

		// If one of the matching keys is new, then it is queued:
		if (keyPressed2 != 0 && (pendingInput & keyPressed2) == 0)
		{
			pendingInput += keyPressed2;
		}
		else if (code2 != 0 && (pendingInput & code2) == 0)
		{
			pendingInput += code2;
		}
	}

	/**
	 * Paints the game screen.
	 */
	public final void paint(Graphics g, boolean preview)
	{
		// This is the playing state:
		if (state == STATE_PLAYING || state == STATE_ROTATING || state == STATE_ENDING)
		{
			// Get the map position:
			int mapX = map.pixelWidth - 58;
			int mapY = map.pixelHeight;

			if (preview)
				mapX = map.pixelWidth;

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
				if (!preview && difficulty < 3)
				{
					int leftType = map.cellType(player.boxX - 1, player.boxY);
					int rightType = map.cellType(player.boxX + 1, player.boxY);
					int heightValue = slideOffset;
					if (slideOffset == 0)
						heightValue = 24;

					Image img = GameScreen2.images[19 + difficulty];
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
				timerSprite.advance();
				timerSprite.drawAt(player.x - mapX, player.y - mapY);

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
					EffectSystem.draw(g, -mapX, -mapY, false, false);

					// Draw the user interface:
					paintHud(g);

					EffectSystem.draw(g, -mapX, -mapY, true, false);
				}

				// Draw the start animation:
				if (state == STATE_ROTATING)
				{
					bonusSprite.drawAt(0, 0);
					bonusSprite.advance();
				}

				// The fade is for the screen: the host's drawRGB does not clip to the 240 pixel buffer
				if (rotatePhase < 3 && !preview)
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
				cameraOffset.set(playerX, playerY);

				// Convert onto projection point:
				viewport.project(cameraOffset, cameraOffset);
				playerX = -player.x + cameraOffset.x + 58;
				playerY = -player.y + cameraOffset.y;

				// Draw player:
				player.drawAt(playerX, playerY);
				timerSprite.drawAt(cameraOffset.x + 58, cameraOffset.y);
				indicatorSprite.drawAt(cameraOffset.x + 58, cameraOffset.y);

				EffectSystem.draw(g, -mapX, -mapY, false, true);
				paintHud(g);
				EffectSystem.draw(g, -mapX, -mapY, true, true);
			}

			// Draw the message band:
			if (messageOffset > 0 && !preview)
			{
				int ypos = 240 - messageOffset >> 1;
				g.setClip(0, ypos, 320, messageOffset);

				// Draw wallpaper:
				for (int y = ypos; y < ypos + messageOffset; y += 16)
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
			int boxHeight = (lineHeight << 2) + 20;
			int ypos = 240 - boxHeight >> 1;
			TextRenderer.drawText(0, GameScreen2.strings[41], 160, ypos - lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.drawText(32, GameScreen2.strings[42], 160, ypos - lineHeight, Graphics.TOP | Graphics.HCENTER);
			GameScreen2.drawFrame(g, 20, ypos, 280, boxHeight, -1);

			// First colour:
			ypos += 10;
			g.drawImage(GameScreen2.images[27 + minLevel], 160, ypos, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.drawText(0, GameScreen2.strings[43 + minLevel], 172, ypos, Graphics.TOP | Graphics.HCENTER);
			hudIcons[minLevel].setFrame(0, 0);
			hudIcons[minLevel].drawAt(42, ypos + 12);
			ypos += lineHeight;
			TextRenderer.drawText(0, requiredGoals + "/" + totalGoals, 160, ypos, Graphics.TOP | Graphics.HCENTER);

			// Second colour:
			if (minLevel != maxLevel)
			{
				ypos += lineHeight + 4;
				g.drawImage(GameScreen2.images[27 + maxLevel], 160, ypos, Graphics.TOP | Graphics.HCENTER);
				TextRenderer.drawText(0, GameScreen2.strings[43 + maxLevel], 172, ypos, Graphics.TOP | Graphics.HCENTER);
				hudIcons[maxLevel].setFrame(0, 0);
				hudIcons[maxLevel].drawAt(42, ypos + 12);
				TextRenderer.drawText(0, requiredBoxes + "/" + totalBoxes, 160, ypos + lineHeight, Graphics.TOP | Graphics.HCENTER);
			}

			// Draw "Press OK".
			if (++blinkCounter >= 10)
				blinkCounter = 0;
			if (blinkCounter < 5)
			{
				TextRenderer.drawText(33, GameScreen2.strings[33], 160, 200, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else if (state == STATE_FINISHED)
		{
			int offset, lineHeight = 0;

			clearScreen(g);
			if (phase >= PHASE_PERFECT)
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
				case PHASE_TIME:
				{
					if ((phaseOffsetA += 16) >= 0)
					{
						phaseOffsetA = 0;
						phase++;
					}
					break;
				}

				case PHASE_MOVES_1:
				{
					if ((phaseOffsetB += 16) >= 0)
					{
						phaseOffsetB = 0;
						phase++;
					}
					break;
				}

				// Run collected counter.
				case PHASE_MOVES_2:
				{
					int delay = maxCount / GameScreen2.frameRate;
					if (delay == 0) delay = 1;
					if ((scoreCounter += delay) >= maxCount)
					{
						scoreCounter = maxCount;
						phase++;
					}
					break;
				}

				case PHASE_TIME_1:
				{
					if ((phaseOffsetC += 16) >= 0)
					{
						phaseOffsetC = 0;
						phase++;
					}
					break;
				}

				// Run time counter.
				case PHASE_TIME_2:
				{
					int delay = timeLeft / GameScreen2.frameRate;
					if (delay == 0) delay = 1;
					if ((timeBonus += delay) >= timeLeft)
					{
						timeBonus = timeLeft;
						phase++;
					}
					break;
				}

				// Run level score counter.
				case PHASE_TOTAL_1:
				{
					int score = timeLeft * maxCount;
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
				case PHASE_ALL:
				{
					if (goalsReached >= totalGoals && boxesPlaced >= totalBoxes && crateCount >= crateTotal)
					{
						rotatePhase = -1;
						perfectBonus = 10000;
					}
					phase++;
					break;
				}

				case PHASE_PERFECT:
				{
					if ((phaseOffsetD += 16) >= 0)
					{
						phaseOffsetD = 0;
						phase++;
					}
					break;
				}

				// Run total score counter.
				case PHASE_TOTAL_2:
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
			TextRenderer.drawText(0, GameScreen2.strings[36], 160, 20 + phaseOffsetA, Graphics.TOP | Graphics.HCENTER);

			// Draw collected text:
			offset = 20 + (lineHeight << 1);
			TextRenderer.drawText(32, GameScreen2.strings[37], 20 + phaseOffsetB, offset, Graphics.TOP | Graphics.LEFT);
			if (phase >= PHASE_MOVES_2)
			{
				TextRenderer.drawText(32, "" + scoreCounter, 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw time left text.
			offset += lineHeight;
			TextRenderer.drawText(32, GameScreen2.strings[38], 20 + phaseOffsetC, offset, Graphics.TOP | Graphics.LEFT);
			if (phase >= PHASE_TIME_2)
			{
				TextRenderer.drawText(32, "X " + timeBonus, 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw level score counter.
			offset += lineHeight;
			if (phase >= PHASE_TOTAL_1)
			{
				TextRenderer.drawText(32, "" + levelScore, 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw perfect bonus.
			offset += lineHeight;
			if (phase >= PHASE_ALL && perfectBonus > 0)
			{
				TextRenderer.drawText(64, GameScreen2.strings[39], 20, offset, Graphics.TOP | Graphics.LEFT);
				TextRenderer.drawText(64, "10000", 300, offset, Graphics.TOP | Graphics.RIGHT);
			}

			// Draw total score at bottom:
			offset += lineHeight << 1;
			TextRenderer.drawText(0, GameScreen2.strings[40], 20 + phaseOffsetD, offset, Graphics.TOP | Graphics.LEFT);

			if (phase >= PHASE_TOTAL_2)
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

			if (rotatePhase < 3)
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
			// Get the dialog at full height.
			int heightValue = dialogPanelHeight;

			// Animate in:
			if (--dialogTimer > 0)
			{
				dialogWidth = 310 / dialogTimer;
				dialogHeight = heightValue / dialogTimer;
			}
			else
			{
				dialogWidth = 310;
				dialogHeight = heightValue;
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
		int color;

		// Side panels:
		g.drawImage(GameScreen2.images[17], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameScreen2.images[16], 320, 0, Graphics.TOP | Graphics.RIGHT);

		// Draws the lives.
		for (int i = 0; i < stock; i++)
		{
			// The life being lost shrinks:
			if (i == stock - 1 && deathAnim > 0)
			{
				g.drawRegion(GameScreen2.images[18], 0, 0, 7, deathAnim, 0, 313, i * 78 + 7, Graphics.TOP | Graphics.RIGHT);
				widgets[1].activate();
				widgets[1].setPosition(309, i * 78 + 7 + deathAnim);
				widgets[1].tick();
			}
			else
			{
				g.drawImage(GameScreen2.images[18], 313, i * 78 + 7, Graphics.TOP | Graphics.RIGHT);
			}
		}

		if (deathAnim <= 0)
		{
			widgets[1].deactivate();
		}

		// Time left:
		TextRenderer.drawText(2, "" + timeLeft, 4, 10, Graphics.TOP | Graphics.LEFT);

		// Current colour:
		if (freezing)
		{
			g.drawImage(GameScreen2.images[11], 29, 80, Graphics.VCENTER | Graphics.HCENTER);
		}
		else
		{
			hudIcons[difficulty].setFrame(0, 0);
			hudIcons[difficulty].drawAt(29, 80);
		}
		timerSprite.drawAt(29, 80);

		// First colour counter:
		hudIcons[minLevel].setFrame(2, 1);
		hudIcons[minLevel].drawAt(29, 120);
		color = 32;
		if (goalsReached >= requiredGoals)
		{
			color = 64;
		}
		if (goalAnimFrame < 6)
		{
			if (++goalAnimStep > 2)
			{
				goalAnimStep = 0;
				goalAnimFrame++;
			}
			if (goalAnimFrame % 2 == 1)
			{
				color = 32;
			}
		}
		TextRenderer.drawText(color, goalsReached + "/" + totalGoals, 29, 126, Graphics.TOP | Graphics.HCENTER);

		// Second colour counter:
		if (maxLevel != minLevel)
		{
			hudIcons[maxLevel].setFrame(2, 1);
			hudIcons[maxLevel].drawAt(29, 170);

			color = 32;
			if (boxesPlaced >= requiredBoxes)
			{
				color = 64;
			}
			if (boxAnimFrame < 6)
			{
				if (++boxAnimStep > 2)
				{
					boxAnimStep = 0;
					boxAnimFrame++;
				}
				if (boxAnimFrame % 2 == 1)
				{
					color = 32;
				}
			}
			TextRenderer.drawText(color, boxesPlaced + "/" + totalBoxes, 29, 176, Graphics.TOP | Graphics.HCENTER);
		}

		// Bottom strip:
		for (int i = 0; i < 320; i += 24)
		{
			g.drawImage(GameScreen2.images[22 + difficulty], i, 240, Graphics.BOTTOM | Graphics.LEFT);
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
				sprite.visible = false;
				return;
			}

			// Broken crate:
			case 12:
			{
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
		board = new Object[width][width];
		totalGoals = 0;
		totalBoxes = 0;
		crateTotal = 0;
		teleporters = null;
		int teleporterCount = 0;

		try
		{
			int numTiles = inputStream.readUnsignedByte();

			for (int i = 0; i < numTiles; i++)
			{
				int kind = inputStream.readUnsignedByte();
				int targets = inputStream.readUnsignedByte();

				// Targets are kept by the HUD:
				if (kind == 17)
				{
					int x = inputStream.readUnsignedShort() - 1;
					int y = inputStream.readUnsignedShort() - 1;
					byte boxX = (byte)(x / 24);
					byte boxY = (byte)(y / 24);
					byte rate = inputStream.readByte();
					inputStream.skipBytes(1);

					Hud.placeTarget(boxX, boxY, rate);
					continue;
				}

				Sprite sprite = new Sprite(kind, targets);

				// Set position and size:
				sprite.x = inputStream.readUnsignedShort() - 1;
				sprite.y = inputStream.readUnsignedShort() - 1;
				sprite.boxX = (byte)(sprite.x / 24);
				sprite.boxY = (byte)(sprite.y / 24);
				sprite.size = inputStream.readByte();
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
					if (sprite.kind == hudIcons[minLevel].kind)
					{
						totalGoals++;
					}

					if (sprite.kind == hudIcons[maxLevel].kind)
					{
						totalBoxes++;
					}

					// Crates of the current colour look active:
					switch (sprite.kind)
					{
						case 2:
						{
							if (difficulty != 0)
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
							if (difficulty != 1)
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
							if (difficulty != 2)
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
							if (difficulty != 3)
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
	private void rotateBoard(boolean flag)
	{
		// Render the board as the rotating texture:
		flipped = flag;
		paint(buffer.getGraphics(), true);
		viewport.setTexture(buffer);

		int mapSize = map.columnCount();
		int x = player.boxX & 0xff;
		int y = player.boxY & 0xff;

		// Rotate the tiles:
		int width = map.cols;
		int height = map.rows;
		Object[][] nextBoard = new Object[height][width];
		Sprite sprite;

		Hud.rotate(flag);
		if (flag)
		{
			rotateCounter = -1;
			for (int i = height; --i >= 0;)
			{
				for (int m = 0; m < width; m++)
				{
					Object obj = board[width - m - 1][i];
					nextBoard[i][m] = obj;

					// Keep track of the coordinates:
					if (obj != null)
					{
						byte temp = (sprite = (Sprite)obj).boxY;
						sprite.boxY = sprite.boxX;
						sprite.boxX = (byte)(mapSize - temp - 1);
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
		map.rotate(flag, x, y - 1);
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
		if (rotatePhase == 0)
		{
			// Flash white:
			screen.setColor(0xffffff);
			screen.fillRect(58, 0, 240, 240);

			// Apply the new colour:
			map.setLevel(pendingDifficulty);
			byte lastDifficulty = difficulty;
			difficulty = pendingDifficulty;
			moveIndex = frameDelays[pendingDifficulty];
			if (state != STATE_FINISHED)
			{
				if (difficulty == 2)
				{
					player.play(1);
					widgets[3].setPosition(player.x, player.y);
					widgets[3].activate();
					widgets[3].tick();
				}
				else
				{
					player.play(0);
					if (lastDifficulty == 2)
					{
						widgets[3].setPosition(player.x, player.y);
						widgets[3].activate();
						widgets[3].tick();
					}
				}
			}

			// Hide or show the indicator:
			if (difficulty != 0)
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
			int index = rotatePhase;
			if (index < 0)
			{
				index = -index;
			}

			// Fill the board area with the palette:
			screen.setClip(58, 0, 240, 240);
			for (int y = 224; y > -16; y -= 16)
			{
				for (int x = 282; x > 42; x -= 16)
				{
					screen.drawRGB(palettes[index - 1], 0, 16, x, y, 16, 16, true);
				}
			}
			screen.setClip(0, 0, 320, 240);
		}
		rotatePhase++;
	}

	/**
	 * Loads the tile images of the two colours.
	 */
	private void initSprites(int minLevel, int maxLevel)
	{
		// Unload current graphics that are unneeded:
		for (int i = 0; i < 3; i++)
		{
			if (Background.tileImages[i] != null && i != minLevel && i != maxLevel)
			{
				Background.tileImages[i] = null;
			}
		}

		DataInputStream dataInputStream = null;

		int lastPos = 40 * 1024;

		for (int i = 0; i < 3; i++)
		{
			// Load the tile set if not loaded yet:
			if ((i == minLevel || i == maxLevel) && Background.tileImages[i] == null)
			{
				try
				{
					dataInputStream = new DataInputStream(getClass().getResourceAsStream("/" + i));

					// Read the total width, tile width, and palette length:
					int imageWidth = dataInputStream.readUnsignedShort();
					int tileWidth = dataInputStream.readUnsignedShort();
					int numPaletteColors = dataInputStream.readUnsignedShort();

					// Set up the array of images:
					int frameCount = imageWidth / tileWidth;
					Background.tileImages[i] = new Image[frameCount];

					// Progress per frame:
					int loaderDelay = 20 * 1024 / frameCount;

					int[] colorPalette = new int[numPaletteColors];

					for (int n = 0; n < numPaletteColors; n++)
					{
						colorPalette[n] = dataInputStream.readInt();
					}

					for (int m = 0; m < frameCount; m++)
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

						GameScreen2.setProgress(lastPos + m * loaderDelay);

						// Create a frame:
						Background.tileImages[i][m] = Image.createRGBImage(frame, tileWidth, tileWidth, true);
					}

					lastPos += 20 * 1024;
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
		kind -= 2;
		kind += 4;

		widgets[kind].setPosition(x, y);
		widgets[kind].activate();
		widgets[kind].tick();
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
	private void beginPlay()
	{
		prepareBuffer();
		state = STATE_FINISHED;
		phase = PHASE_TIME;
		phaseOffsetA = -120;
		phaseOffsetB = -120;
		phaseOffsetC = -120;
		phaseOffsetD = -180;
		levelScore = 0;
		totalScore = 0;
		perfectBonus = 0;
		maxCount = (short) (goalsReached + boxesPlaced + crateCount);
		widgets[0].deactivate();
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
		if (rotateCounter != 0)
		{
			rotateCounter = 0;
			snapRotation();
			rotatePhase = 3;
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
			goalsReached = totalGoals;
			boxesPlaced = totalBoxes;
			crateCount = crateTotal;
			transitionPending = true;
			beginPlay();
			rotatePhase = -2;
			return;
		}
		if (code.equals("3245"))
		{
			paused = true;
			finishLevel(player.x, player.y, true);
			return;
		}
		if (code.equals("34625"))
		{
			// Finish the level and jump to the last one.
			goalsReached = totalGoals;
			boxesPlaced = totalBoxes;
			crateCount = crateTotal;
			transitionPending = true;
			GameScreen2.selectedLevel = GameScreen2.levelCount - 1;
			beginPlay();
			rotatePhase = -2;
		}
	}

	private void showMessage(int messageCode)
	{
		ListMenu list = new ListMenu(0, 0, 320, 240, -1);

		// Split the message into lines.
		String[] display = TextRenderer.wrap(GameScreen2.helpStrings[messageCode], 300, 1);

		switch (messageCode)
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
				byte icon = levelCodeTable[sequenceRow][sequenceCol];

				if (icon >= 0)
				{
					dialogSprite = new Sprite(icon);
					dialogSprite.play(0);

					list.addItem(dialogBlank);
					list.addItem(new MenuItem((byte) 5, dialogSprite));
				}

				// Now the text and optional image:
				list.addStrings((byte) 2, display);
				switch (messageCode)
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
		if (messageCode != 4 && messageCode != 16)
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

		if (state != STATE_STARTING && state != STATE_FINISHED)
		{
			if (++sequenceCol >= levelSequence[sequenceRow].length)
			{
				// Begin playing.
				dialogShown = false;
				state = STATE_ROTATING;
				return;
			}

			showMessage(levelSequence[sequenceRow][sequenceCol]);
			return;
		}

		dialogShown = false;
	}

	/**
	 * Skips the dialog.
	 */
	public final void skipDialog()
	{
		sequenceCol = 126;
		nextDialogStep();
	}

	public static void loadTables(DataInputStream dataInputStream)
	{
		try
		{
			int size = dataInputStream.readUnsignedShort();

			short[] angleX = new short[size];
			short[] angleZ = new short[size];
			for (int i = 0; i < size; i++)
			{
				angleX[i] = dataInputStream.readShort();
				angleZ[i] = dataInputStream.readShort();
			}

			Spawner.xs = angleX;
			Spawner.ys = angleZ;
		}
		catch (Exception e) {}
	}

	private static void clearScreen(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 240);
	}
}
