/*
 * Drives whole play sessions through the shared canvas that Host starts. Each test builds a game,
 * either from the start screen or with play(), feeds keys or pointer positions, and advances with
 * frames(). It then checks the GameScreen, its units and GameMidlet's saved progress. Unit
 * positions are 20-bit fixed point, so n << 20 is pixel n. Pointer coordinates are screen pixels:
 * a game pixel doubled, with y shifted down by 112. Every test shares one MIDlet, so tests that
 * change static progress or modes put them back in finally blocks or at their end.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test a job, through the running MIDlet: keys and pointer positions into the canvas, then
 * frames.
 */
public class GameTest extends Host {
	/**
	 * Half of the 1048576 units that Unit.sinOf takes as a full turn; turning left must carry the
	 * ship's heading above it.
	 */
	static final int SHIP_HEADING = 524288;

	/**
	 * Walks a unit list through nextUnit; a null head counts as 0.
	 */
	static int count(Unit head) {
		int n = 0;
		for (; head != null; head = head.nextUnit) {
			n++;
		}
		return n;
	}

	@Test
	public void startScreenStartsAGameAtTheSavedLevel() throws Exception {
		// Sets the progress the start screen should carry into the new game; the finally block
		// restores the defaults the shared MIDlet starts with.
		GameMidlet.savedLevel = 2;
		GameMidlet.score = 700;
		try {
			// The left soft key builds the game in GAME_STATE_INIT at the saved level and score,
			// without starting play.
			canvas.changeScreen(1);
			frames(1);
			press(SOFT_LEFT);
			frames(1);
			GameScreen game = screen();
			assertEquals(GameScreen.GAME_STATE_INIT, game.state);
			assertEquals(2, game.level);
			assertEquals(700, GameMidlet.score);

			canvas.changeScreen(1);
			frames(1);
			// FIRE on the start screen builds the game the same way; a second FIRE is what moves
			// INIT into the game loop.
			press(FIRE);
			frames(1);
			game = screen();
			assertEquals(GameScreen.GAME_STATE_INIT, game.state);
			press(FIRE);
			frames(1);
			assertEquals(GameScreen.GAME_STATE_GAMELOOP, game.state);
		} finally {
			GameMidlet.savedLevel = 1;
			GameMidlet.score = 0;
		}
	}

	@Test
	public void keypadTurnsThrustsAndFiresWhileHeld() throws Exception {
		GameScreen game = play();
		Unit ship = game.player;
		// A held key acts on every frame: five frames turn the ship past its start heading, and
		// five more keep turning it.
		canvas.keyPressed(LEFT);
		frames(5);
		int heading = ship.heading;
		assertTrue(heading > SHIP_HEADING);
		frames(5);
		assertTrue(ship.heading > heading);
		// After release the heading stays fixed through three frames.
		canvas.keyReleased(LEFT);
		heading = ship.heading;
		frames(3);
		assertEquals(heading, ship.heading);
		canvas.keyPressed(RIGHT);
		frames(3);
		canvas.keyReleased(RIGHT);
		assertTrue(ship.heading < heading);

		canvas.keyPressed(UP);
		frames(5);
		canvas.keyReleased(UP);
		// With the ship pointing up, thrust gives it a negative, upward y velocity.
		assertTrue(ship.velY < 0);

		canvas.keyPressed(FIRE);
		frames(10);
		// Holding FIRE for ten frames repeats the shot without a new press.
		assertTrue(count(Unit.playerShots) >= 2);
		canvas.keyReleased(FIRE);
		assertFalse(game.firePressed);
	}

	@Test
	public void touchButtonsTurnThrustAndFireUntilLifted() throws Exception {
		GameScreen game = play();
		Unit ship = game.player;
		// 552 is 112 plus 440, low on the 640-pixel screen. The asserts below show that x 40, 130,
		// 310 and 230 land on the turn-left, turn-right, thrust and fire buttons.
		int y = 112 + 440;
		canvas.pointerPressed(40, y);
		frames(5);
		assertTrue(game.leftPressed);
		assertTrue(ship.heading > SHIP_HEADING);
		// The heading is read only after one frame has applied the release, so the frames after it
		// must leave it unchanged.
		canvas.pointerReleased(40, y);
		frames(1);
		int heading = ship.heading;
		frames(3);
		assertEquals(heading, ship.heading);
		assertFalse(game.leftPressed);

		canvas.pointerPressed(130, y);
		frames(3);
		canvas.pointerReleased(130, y);
		assertTrue(ship.heading < heading);

		canvas.pointerPressed(310, y);
		frames(5);
		canvas.pointerReleased(310, y);
		frames(1);
		assertFalse(game.thrustPressed);
		int velY = ship.velY;
		assertTrue(velY < 0);
		frames(3);
		// With the thrust flag clear, the velocity no longer changes.
		assertEquals(velY, ship.velY);

		canvas.pointerPressed(230, y);
		frames(10);
		assertTrue(count(Unit.playerShots) >= 2);
		canvas.pointerReleased(230, y);
		frames(1);
		assertFalse(game.firePressed);
	}

	@Test
	public void shotsSplitBigRocksAndScore() throws Exception {
		GameScreen game = play();
		Unit rock = Unit.activeUnits;
		// Straight ahead of the ship, which points up from (90, 144).
		rock.xPos = 90 << 20;
		rock.yPos = 80 << 20;
		canvas.keyPressed(FIRE);
		// Runs frames until the first shot lands, which drops the rock's shots from 5 to 4 and
		// sets state 2; the 40-frame cap bounds the loop.
		for (int i = 0; i < 40 && rock.shots == 5; i++) {
			frames(1);
		}
		assertEquals(4, rock.shots);
		assertEquals(2, rock.state);
		// State 2 lasts until the rock is replaced. It then ends in state 6, scores 50 and leaves
		// two small rocks at the head of the list, ahead of the big one.
		for (int i = 0; i < 60 && rock.state == 2; i++) {
			frames(1);
		}
		assertEquals(6, rock.state);
		assertEquals(50, game.score);
		assertEquals(3, count(Unit.activeUnits));
		// One small rock stays in the line of fire, the other is moved out of it.
		for (Unit small = Unit.activeUnits; small != rock; small = small.nextUnit) {
			assertEquals(1, small.state);
			small.xPos = (small == Unit.activeUnits ? 90 : 30) << 20;
			small.velX = small.velY = small.turnSpeed = 0;
		}
		// The small rock left at x 90 is hit next, adding 30 to reach 80.
		for (int i = 0; i < 60 && game.score == 50; i++) {
			frames(1);
		}
		canvas.keyReleased(FIRE);
		assertEquals(80, game.score);
	}

	@Test
	public void saucerComesFiresAtTheShipAndScores200() throws Exception {
		GameScreen game = play();
		Unit saucer = game.saucer;
		Unit ship = game.player;
		// Phase 0 waits on the timer. Zeroing the timer makes the next frame bring the saucer in
		// on a whole row inside the map.
		assertEquals(0, saucer.phase);
		saucer.timer = 0;
		frames(1);
		assertEquals(1, saucer.phase);
		assertTrue(saucer.cellY >= 0 && saucer.cellY < Unit.mapHeight);
		assertEquals(saucer.cellY, saucer.yPos >> 20);
		int x = saucer.xPos;
		frames(5);
		assertTrue(saucer.xPos != x);

		// Moving the saucer and zeroing the timer again switches it to phase 2, which fires only
		// once fireCooldown runs out.
		saucer.xPos = 20 << 20;
		saucer.yPos = 40 << 20;
		saucer.timer = 0;
		frames(1);
		assertEquals(2, saucer.phase);
		assertNull(Unit.saucerShots);
		saucer.fireCooldown = 0;
		frames(1);
		Unit shot = Unit.saucerShots;
		assertNotNull(shot);
		// The dot product of the saucer-to-ship vector with the shot velocity is positive only
		// when the shot heads toward the ship.
		long dx = ship.xPos - saucer.xPos, dy = ship.yPos - saucer.yPos;
		assertTrue(dx * shot.velX + dy * shot.velY > 0);

		// The saucer is stopped and placed just left of the line above the ship, so held FIRE
		// reaches it; the loop waits for state 7 to end.
		saucer.xPos = 83 << 20;
		saucer.yPos = 80 << 20;
		saucer.velX = saucer.velY = 0;
		canvas.keyPressed(FIRE);
		for (int i = 0; i < 40 && saucer.state == 7; i++) {
			frames(1);
		}
		canvas.keyReleased(FIRE);
		assertEquals(6, saucer.state);
		assertEquals(200, game.score);
	}

	@Test
	public void hitsCostLivesAfterTheGraceAndTheLastEndsTheRun() throws Exception {
		// The starting score goes in through GameMidlet, as on the start screen; game.score
		// replaces it below.
		GameMidlet.score = 10;
		GameScreen game = play();
		Unit rock = Unit.activeUnits;
		// The still rock sits on the ship's spot, so only the grace period keeps the ship alive
		// through 20 frames; zeroing player.timer ends the grace.
		rock.xPos = 90 << 20;
		rock.yPos = 144 << 20;
		frames(20);
		assertEquals(3, game.lives);
		game.player.timer = 0;
		frames(1);
		assertEquals(2, game.lives);
		assertEquals(6, game.player.state);
		// After the hit the ship passes through state 6 and comes back in state 3 within 45
		// frames, while play goes on.
		frames(45);
		assertEquals(3, game.player.state);
		assertEquals(GameScreen.GAME_STATE_GAMELOOP, game.state);

		// With one life left, a hit ends the run. The game moves to GAME_STATE_NEW_GAME_INIT, and
		// its score is copied into GameMidlet and saved, as the reload shows.
		game.lives = 1;
		game.score = 100;
		game.player.timer = 0;
		frames(46);
		assertEquals(0, game.lives);
		assertEquals(GameScreen.GAME_STATE_NEW_GAME_INIT, game.state);
		assertEquals(100, GameMidlet.score);
		GameMidlet.score = 0;
		GameMidlet.loadProgress();
		assertEquals(100, GameMidlet.score);
		GameMidlet.score = 0;
	}

	@Test
	public void clearedLevelIsSavedAndLeadsToTheNextOnItsOwnBackground() throws Exception {
		GameScreen game = play();
		// Clearing every unit counts as clearing the level on the next frame, which raises the
		// level and saves it.
		game.score = 120;
		game.lives = 2;
		Unit.clearUnits();
		frames(1);
		assertEquals(GameScreen.GAME_STATE_GAMEOVER, game.state);
		assertEquals(2, game.level);
		GameMidlet.savedLevel = 0;
		GameMidlet.loadProgress();
		assertEquals(2, GameMidlet.savedLevel);

		// FIRE shows the next stage's intro image and a second FIRE passes the intermission. One
		// frame later the new level starts with score and lives kept.
		press(FIRE);
		frames(1);
		assertEquals(GameScreen.GAME_STATE_INTRO, game.state);
		assertNotNull(game.stageImage.frames[0]);
		press(FIRE);
		frames(1);
		assertEquals(GameScreen.GAME_STATE_INTERMISSION, game.state);
		frames(1);
		assertEquals(GameScreen.GAME_STATE_INIT, game.state);
		assertEquals(2, game.level);
		assertEquals(120, game.score);
		assertEquals(2, game.lives);
		// The check bytes of /k02.hex sit 8 bytes into the table.
		assertEquals(8, game.background.checksumOffset);
		assertNotNull(game.background.frames[0]);
		GameMidlet.savedLevel = 1;
	}

	@Test
	public void pauseShowsTwoLabelsThatResumeOrQuit() throws Exception {
		GameScreen game = play();
		// The pause from the soft key shows after two frames, with both label buttons laid out;
		// the same key resumes at once, without a frame.
		press(SOFT_LEFT);
		frames(2);
		assertEquals(GameScreen.GAME_STATE_PAUSE, game.state);
		assertTrue(canvas.buttonOneW > 0 && canvas.buttonTwoW > 0);
		press(SOFT_LEFT);
		assertEquals(GameScreen.GAME_STATE_GAMELOOP, game.state);

		// Two quick taps high on the screen also pause.
		for (int tap = 0; tap < 2; tap++) {
			canvas.pointerPressed(180, 200);
			canvas.pointerReleased(180, 200);
		}
		assertEquals(GameScreen.GAME_STATE_PAUSE, game.state);
		frames(2);
		// Screen x is double the button's x, and screen y is double its y plus 112; the +5 puts
		// the tap inside the button's strict edges.
		int x = (canvas.buttonOneX + 5) * 2, y = (canvas.buttonOneY + 5) * 2 + 112;
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		assertEquals(GameScreen.GAME_STATE_GAMELOOP, game.state);

		// Pausing, then pressing the right soft key, quits to screen 3, which is again a
		// LeftLabelHolder.
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		frames(1);
		assertEquals(3, field("screenId"));
		assertTrue(field("menuScreen") instanceof LeftLabelHolder);
	}

	@Test
	public void outsidePauseStopsPlayAndDropsHeldInput() throws Exception {
		GameScreen game = play();
		// Losing the screen while keys are held pauses the game and clears the held flags.
		canvas.keyPressed(LEFT);
		canvas.keyPressed(FIRE);
		canvas.hideNotify();
		frames(1);
		assertEquals(GameScreen.GAME_STATE_PAUSE, game.state);
		assertFalse(game.leftPressed || game.firePressed);

		press(SOFT_LEFT);
		// A pause from the platform through pauseApp does the same while thrust is held.
		canvas.keyPressed(UP);
		GameMidlet.app.pauseApp();
		frames(1);
		assertEquals(GameScreen.GAME_STATE_PAUSE, game.state);
		assertFalse(game.thrustPressed);
	}

	@Test
	public void progressSurvivesARestart() throws Exception {
		// Progress written by saveProgress comes back through loadProgress after the fields are
		// cleared. With the record store deleted, loadProgress falls back to level 1 and score 0.
		GameMidlet.savedLevel = 2;
		GameMidlet.score = 900;
		GameMidlet.saveProgress();
		GameMidlet.savedLevel = 0;
		GameMidlet.score = 0;
		GameMidlet.loadProgress();
		assertEquals(2, GameMidlet.savedLevel);
		assertEquals(900, GameMidlet.score);

		RecordStore.deleteRecordStore("rms_data");
		GameMidlet.loadProgress();
		assertEquals(1, GameMidlet.savedLevel);
		assertEquals(0, GameMidlet.score);
	}

	@Test
	public void devModeSkipsLevelsOnlyWhenTheDataSetsIt() throws Exception {
		// Key code 42 is the MIDP star key. With devMode off it does nothing; with devMode on it
		// clears the level at once.
		assertFalse(Metrics.devMode);
		GameScreen game = play();
		canvas.keyPressed(42);
		assertEquals(1, game.level);
		Metrics.devMode = true;
		try {
			canvas.keyPressed(42);
			assertEquals(2, game.level);
			assertEquals(GameScreen.GAME_STATE_GAMEOVER, game.state);
			game = play();
			// A press at game pixel (5, 5), the top-left corner, also skips the level: (10 / 2,
			// (122 - 112) / 2).
			canvas.pointerPressed(10, 112 + 10);
			frames(1);
			assertEquals(GameScreen.GAME_STATE_GAMEOVER, game.state);
			canvas.pointerReleased(10, 112 + 10);
		} finally {
			// Restored so later tests on the shared MIDlet run without dev mode, at level 1.
			Metrics.devMode = false;
			GameMidlet.savedLevel = 1;
		}
	}
}
