/*
 * Runs the game's frame loop on a full-screen canvas and routes key and touch input to whichever
 * screen is active. At most one of gameScreen and menuScreen is non-null at a time; changeScreen
 * builds a GameScreen for id 5 and a LeftLabelHolder for any other non-zero id. Each paint asks
 * the active screen for a pending screen id and switches when it is non-zero. Touch positions are
 * shifted by the drawing offset, halved and tested against two button rectangles that screens set
 * through setButtonOneBounds and setButtonTwoBounds. The static readers load one shared byte table
 * from GameMidlet.loadMainData on first use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private volatile Thread thread;
	private long frameTime;
	private long previousFrameTime;
	private boolean needsInit;
	private int canvasWidth;
	private int canvasHeight;
	private int screenId;
	private GameScreen gameScreen;
	private LeftLabelHolder menuScreen;
	public SpriteSheet background;
	public int transitionFrames;
	private boolean needsClear;
	public int offsetX;
	public int offsetY;
	public static byte[] bitData;
	public static final int keyLeft;
	public static final int keyRight;
	public static final int keyAction;
	public static final int levelCount;
	private static int frameDelay;
	public int pointerX;
	public int pointerY;
	public boolean inButtonOne;
	public int buttonOneX;
	public int buttonOneY;
	public int buttonOneW;
	public int buttonOneH;
	public boolean inButtonTwo;
	public int buttonTwoX;
	public int buttonTwoY;
	public int buttonTwoW;
	public int buttonTwoH;
	public boolean pointerDown;
	public int pointerActive;
	public boolean released;
	public int[] pointerXs;
	public int[] pointerYs;

	static {
		keyLeft = readByte(20);
		keyRight = readByte(21);
		keyAction = readByte(29);
		levelCount = readByte(30);
		frameDelay = 25;
	}

	/**
	 * Only the screen id is stored here; no screen object exists until the first paint runs
	 * changeScreen.
	 */
	public GameCanvas(int initialScreen) {
		menuScreen = null;
		gameScreen = null;
		frameTime = 0;
		previousFrameTime = 0;
		needsInit = true;
		canvasWidth = 0;
		canvasHeight = 0;
		transitionFrames = 1;
		needsClear = true;
		offsetX = 0;
		offsetY = 0;
		pointerX = 0;
		pointerY = 0;
		inButtonOne = false;
		buttonOneX = 0;
		buttonOneY = 0;
		buttonOneW = 0;
		buttonOneH = 0;
		inButtonTwo = false;
		buttonTwoX = 0;
		buttonTwoY = 0;
		buttonTwoW = 0;
		buttonTwoH = 0;
		pointerDown = false;
		released = false;
		pointerActive = 0;
		pointerXs = new int[1];
		pointerYs = new int[1];
		screenId = initialScreen;
		setFullScreenMode(true);
	}

	/**
	 * The comparisons are strict, so a point on an edge counts as outside: with x 10 and width 20,
	 * only x 11 to 29 is inside.
	 */
	protected void updateHitAreas() {
		inButtonOne = pointerX > buttonOneX && pointerY > buttonOneY && pointerX < buttonOneX + buttonOneW && pointerY < buttonOneY + buttonOneH;
		inButtonTwo = pointerX > buttonTwoX && pointerY > buttonTwoY && pointerX < buttonTwoX + buttonTwoW && pointerY < buttonTwoY + buttonTwoH;
	}

	private void dispatchAction(boolean isDown, int code, int action) {
		if (gameScreen != null) {
			if (isDown) {
				gameScreen.onKeyPressed(code, action);
			} else {
				gameScreen.onKeyReleased(code, action);
			}
		}
		if (menuScreen != null) {
			if (isDown) {
				menuScreen.onKeyPressed(code, action);
			} else {
				menuScreen.onKeyReleased(code, action);
			}
		}
	}

	/**
	 * True when any bit of mask is set in the byte; an index past the end of the table gives
	 * false.
	 */
	public static boolean testBit(int index, int mask) {
		if (bitData == null) {
			bitData = GameMidlet.loadMainData();
		}
		if (index < bitData.length) {
			return (bitData[index] & mask) > 0;
		}
		return false;
	}

	public static int getFrameDelay() {
		return frameDelay;
	}

	/**
	 * Big-endian: bytes 0x01 then 0x40 give 320. The & 255 undoes the sign of readByte, so a byte
	 * 0xC8 counts as 200, not -56.
	 */
	public static int readShort(int index) {
		return ((readByte(index) & 255) << 8) + (readByte(index + 1) & 255);
	}

	/**
	 * Returns the signed byte; an index past the end of the table gives 0.
	 */
	public static int readByte(int index) {
		if (bitData == null) {
			bitData = GameMidlet.loadMainData();
		}
		if (index < bitData.length) {
			return bitData[index];
		}
		return 0;
	}

	/**
	 * getGameAction can throw for a code with no mapping; the action then stays 0 and the event is
	 * still passed on.
	 */
	private void dispatchKey(boolean isDown, int code) {
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}
		dispatchAction(isDown, code, action);
	}

	/**
	 * Even frames go at the left edge and odd frames right-aligned, in rows half a frame index
	 * apart: i = 0, 2, 4, 6 gives y = -112, h - 112, 2h - 112, 3h - 112. Together with the 112
	 * translation in paint, the first row lands at screen y 0.
	 */
	public void drawBackground(Graphics g) {
		if (background.frames == null) {
			return;
		}
		int baseY = -112;
		for (int i = 0; i < 8; i += 2) {
			int y = ((i * background.getHeight()) >> 1) + baseY;
			background.drawFrame(g, i, 0, y);
			background.drawFrame(g, 1 + i, canvasWidth - background.getWidth(), y);
		}
	}

	public static void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	protected void setButtonOneBounds(int x, int y, int w, int h) {
		buttonOneX = x;
		buttonOneY = y;
		buttonOneW = w;
		buttonOneH = h;
	}

	protected void setButtonTwoBounds(int x, int y, int w, int h) {
		buttonTwoX = x;
		buttonTwoY = y;
		buttonTwoW = w;
		buttonTwoH = h;
	}

	/**
	 * An id of 0 means no change, which lets paint call this every frame. The cache and both
	 * screens are dropped before the new screen is built, and two extra background redraws are
	 * scheduled.
	 */
	protected void changeScreen(int newScreen) {
		if (newScreen == 0) {
			return;
		}
		GameMidlet.clearCache();
		gameScreen = null;
		menuScreen = null;
		System.gc();
		setFrameDelay(25);
		screenId = newScreen;
		if (screenId == 5) {
			gameScreen = new GameScreen();
		} else {
			menuScreen = new LeftLabelHolder(screenId);
		}
		frameTime = System.currentTimeMillis();
		transitionFrames += 2;
	}

	protected void hideNotify() {
		GameMidlet.pauseGame();
	}

	protected void keyPressed(int code) {
		dispatchKey(true, code);
	}

	protected void keyReleased(int code) {
		dispatchKey(false, code);
	}

	protected void paint(Graphics g) {
		// Only the first paint blacks out a fixed 1024 by 1024 area.
		if (needsClear) {
			needsClear = false;
			g.setColor(0);
			g.fillRect(0, 0, 1024, 1024);
		}
		if (needsInit) {
			needsInit = false;
			canvasWidth = readShort(36);
			canvasHeight = readShort(38);
			if (canvasWidth == 0) {
				canvasWidth = getWidth();
				canvasHeight = getHeight();
			}
			// Whatever the stored or device size, the dimensions end up 360 by 640.
			canvasWidth = 360;
			canvasHeight = 640;
			background = new SpriteSheet(1, "/k81.hex");
			changeScreen(screenId);
			offsetX = 0;
			offsetY = 112;
		}

		// All drawing until the matching translate at the end uses coordinates shifted down by
		// offsetY.
		g.translate(offsetX, offsetY);

		try {
			int r = 0;
			if (menuScreen != null) {
				menuScreen.frameCount++;
			}
			if (menuScreen != null) {
				r = menuScreen.takePendingState();
			}
			if (gameScreen != null) {
				r = gameScreen.takePendingState();
			}
			// r stays 0 when neither screen has asked to switch, which makes changeScreen do
			// nothing.
			changeScreen(r);
			// The background is redrawn only while transitionFrames is positive. The clip is given
			// in translated coordinates so that it covers the whole canvas.
			if (transitionFrames > 0) {
				transitionFrames--;
				g.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight);
				drawBackground(g);
			}
			g.setClip(0, 0, 360, 480);
			if (menuScreen != null) {
				menuScreen.paint(g);
			}
			if (gameScreen != null) {
				gameScreen.paint(g);
			}
		} catch (Exception e) {
		}

		g.translate(-offsetX, -offsetY);
	}

	protected void pointerDragged(int iX, int iY) {
		updatePointer(iX, iY);
	}

	/**
	 * The offset-corrected position is kept in pointerXs and pointerYs, and its half is used for
	 * hit tests. A touch at (200, 312) with offsetY 112 stores (200, 200) and tests (100, 100).
	 */
	protected void updatePointer(int iX, int iY) {
		pointerX = iX - offsetX;
		pointerY = iY - offsetY;
		pointerXs[0] = pointerX;
		pointerYs[0] = pointerY;
		pointerX = pointerX >> 1;
		pointerY = pointerY >> 1;
		updateHitAreas();
	}

	protected void pointerPressed(int iX, int iY) {
		pointerX = iX - offsetX;
		pointerY = iY - offsetY;
		pointerActive = 1;
		pointerXs[0] = pointerX;
		pointerYs[0] = pointerY;
		pointerX = pointerX >> 1;
		pointerY = pointerY >> 1;
		updateHitAreas();
		if (gameScreen != null) {
			gameScreen.handleFireTap(pointerX, pointerY, inButtonOne || inButtonTwo);
		}
		pointerDown = true;
	}

	/**
	 * The hit flags are not recomputed here, so the button states left by the last press or drag
	 * decide the result. If the game screen's handleDoubleTap returns true, no key is sent.
	 */
	protected void pointerReleased(int iX, int iY) {
		pointerX = iX - offsetX;
		pointerY = iY - offsetY;
		pointerX = pointerX >> 1;
		pointerY = pointerY >> 1;
		if (gameScreen != null) {
			if (gameScreen.handleDoubleTap(pointerX, pointerY, inButtonOne || inButtonTwo)) {
				;
			} else if (inButtonOne) {
				keyPressed(keyLeft);
				keyReleased(keyLeft);
			} else if (inButtonTwo) {
				keyPressed(keyRight);
				keyReleased(keyRight);
			}
		}
		if (menuScreen != null) {
			if (inButtonOne) {
				keyPressed(keyLeft);
				keyReleased(keyLeft);
			} else if (inButtonTwo) {
				keyPressed(keyRight);
				keyReleased(keyRight);
			}
		}
		pointerActive = 0;
		pointerDown = false;
		released = true;
	}

	/**
	 * The loop lasts while thread still refers to this thread. Once it has run at least once,
	 * leaving it exits the application.
	 */
	public void run() {
		boolean running = false;
		try {
			while (Thread.currentThread() == thread) {
				running = true;
				frameTime = System.currentTimeMillis();
				// A gap of more than 2.5 s between frames pauses the game
				if (previousFrameTime != 0 && frameTime - previousFrameTime > 2500) {
					GameMidlet.pauseGame();
				}
				previousFrameTime = frameTime;
				if (thread != null) {
					repaint();
					serviceRepaints();
				}
				// The wait is the frame's target end minus the current time, with a floor of 2 ms:
				// a frame that started at 1000 with delay 25 and reaches here at 1010 waits 15.
				long wait = frameTime + frameDelay - System.currentTimeMillis();
				if (wait <= 0) {
					wait = 2;
				}
				synchronized (this) {
					wait(wait);
				}
			}
		} catch (Exception e) {
		}
		if (running && GameMidlet.app != null) {
			GameMidlet.app.exitGame();
		}
	}

	protected void sizeChanged(int w, int h) {
		transitionFrames += 3;
		GameMidlet.pauseGame();
	}

	public synchronized void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Errors from onIdle are ignored. Clearing thread makes run leave its loop at the next check.
	 */
	public synchronized void stopThread() {
		try {
			if (gameScreen != null) {
				gameScreen.onIdle();
			}
		} catch (Exception e) {
		}
		thread = null;
	}
}
