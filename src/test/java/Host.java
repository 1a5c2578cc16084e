import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, as a phone starts it, and
 * drives its canvas as a player does. Each test holds the canvas lock, so the host's own frame
 * thread waits and only the test paints.
 */
public class Host {
	static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas canvas;
	static Graphics graphics;

	@Rule
	public TestRule holdCanvas = (base, description) -> new Statement() {
		public void evaluate() throws Throwable {
			synchronized (canvas) {
				base.evaluate();
			}
		}
	};

	@BeforeClass
	public static void startHost() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
		for (int i = 0; i < 200 && (GameMidlet.canvas == null || field("menuScreen") == null); i++) {
			Thread.sleep(50);
		}
		canvas = GameMidlet.canvas;
		graphics = Image.createImage(360, 640).getGraphics();
	}

	static Object field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameMidlet.canvas);
	}

	static GameScreen screen() throws Exception {
		return (GameScreen) field("gameScreen");
	}

	/** Paints n frames, each 50 ms of game time after the one before. */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			GameScreen screen = screen();
			if (screen != null && screen.lastFrameTime != 0) {
				screen.lastFrameTime = System.currentTimeMillis() - 50;
			}
			canvas.paint(graphics);
		}
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/**
	 * From the start screen, its left soft key builds the game and FIRE starts play; the rocks are
	 * then replaced by one still rock far from the ship.
	 */
	static GameScreen play() throws Exception {
		canvas.changeScreen(1);
		frames(1);
		press(SOFT_LEFT);
		frames(1);
		press(FIRE);
		frames(1);
		Unit.clearUnits();
		Unit.spawn(2, 20, 20);
		Unit.activeUnits.velX = Unit.activeUnits.velY = Unit.activeUnits.turnSpeed = 0;
		return screen();
	}
}
