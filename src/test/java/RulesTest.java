/*
 * Checks single rules one call at a time rather than through play. The rules cover data and sprite
 * loading, text reading and measuring, progress saving, scoring, and pause and tap handling. They
 * also cover Unit geometry: angles, wrapping, polygon tests, outline splitting and shot lists.
 * Most tests call methods directly or build a bare GameScreen or Unit. The hit-area test uses the
 * shared canvas from Host and resets what it changes.
 */
import static org.junit.Assert.*;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that the jobs rest on: loading the data, text, scoring and pause rules, unit
 * geometry and hit areas.
 */
public class RulesTest extends Host {
	/**
	 * Reads one pixel as RGB and masks off the alpha byte, so it compares with 0xRRGGBB values.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * Builds a closed square outline of four segments from (x, y) to (x + size, y + size), going
	 * clockwise on screen. The unit's bounds start at the corner, and each segment then computes
	 * its own bounds.
	 */
	static Unit square(int x, int y, int size) {
		Unit unit = new Unit();
		unit.minX = unit.maxX = x;
		unit.minY = unit.maxY = y;
		unit.addSegment(x, y, x + size, y);
		unit.addSegment(x + size, y, x + size, y + size);
		unit.addSegment(x + size, y + size, x, y + size);
		unit.addSegment(x, y + size, x, y);
		for (Particle seg = unit.segments; seg != null; seg = seg.spare) {
			seg.computeBounds();
		}
		return unit;
	}

	@Test
	public void spritesLoadInTheirFrameSizesAndScales() {
		SpriteSheet font = SpriteSheet.getSprite("/k13.hex");
		// The font has one frame per character of text 19. Each glyph is 5 pixels wide in the data
		// and stored at double scale, 10 by 14.
		assertEquals(GameMidlet.readText(19).length(), font.getFrameCount());
		assertEquals(5, font.getFrameWidth(0));
		assertEquals(10, font.frames[0].getWidth());
		assertEquals(14, font.frames[0].getHeight());
		assertEquals(0xffffff, pixel(font.frames[0], 1, 1));
		// Flag 512 tints the same white pixel to 0xffe040.
		assertEquals(0xffe040, pixel(SpriteSheet.getSpriteWithFlags("/k13.hex", 512).frames[0], 1, 1));

		SpriteSheet buttons = SpriteSheet.getSpriteWithFlags("/k23.hex", 1);
		assertEquals(4, buttons.getFrameCount());
		assertEquals(74, buttons.frames[3].getWidth());
		assertEquals(52, buttons.frames[3].getHeight());

		// 104x224 stands for a 360x480 frame, stored in three blocks; palette entry 96 is
		// (96, 192, 159).
		SpriteSheet stage = SpriteSheet.getSpriteByIndex(2, 64);
		assertEquals(360, stage.getWidth());
		assertEquals(360, stage.frames[0].getWidth());
		assertEquals(480, stage.frames[0].getHeight());
		assertEquals(0x60c09f, pixel(stage.frames[0], 359, 479));

		// Grey mapped with the check bytes of /k85.hex: 96 maps to 72, and even pixels of even
		// rows are lightened.
		SpriteSheet grey = new SpriteSheet(8256, 2);
		assertEquals(0x484848, pixel(grey.frames[0], 1, 1));
		assertEquals(0x7e7e7e, pixel(grey.frames[0], 0, 0));
		// An odd width keeps the pattern on the even columns of each even row.
		Image odd = SpriteSheet.toGrayscale(Image.createRGBImage(new int[25], 5, 5, false));
		// Row 4 and column 0 are both even, so that black pixel is lightened; column 1 of row 2
		// stays black.
		assertEquals(0x4c4c4c, pixel(odd, 0, 4));
		assertEquals(0, pixel(odd, 1, 2));

		// A missing file gives an empty sheet instead of an exception.
		SpriteSheet missing = new SpriteSheet(0, "/k99.hex");
		assertEquals(0, missing.getFrameCount());
	}

	@Test
	public void computeCrc32IsTheStandardCrcOfARange() {
		byte[] data = "0123456789".getBytes();
		CRC32 crc = new CRC32();
		crc.update(data, 2, 5);
		// The CRC32 of bytes 2 to 6 equals computeCrc32(2, 7, data), so the end index is
		// exclusive.
		assertEquals((int) crc.getValue(), SpriteSheet.computeCrc32(2, 7, data));
	}

	@Test
	public void textSegmentsArePickedWithoutCarriageReturns() {
		// Reads text 5 of the default text file; setting textPath reads segments from another file
		// until it is set back to null.
		assertEquals("RESUME", GameMidlet.readText(5));
		GameMidlet.textPath = "/segments.txt";
		try {
			assertEquals("a", GameMidlet.readText(0));
			// Newlines inside a segment are kept, and an empty segment reads as an empty string.
			assertEquals("b\nc", GameMidlet.readText(1));
			assertEquals("d", GameMidlet.readText(2));
			assertEquals("", GameMidlet.readText(3));
		} finally {
			GameMidlet.textPath = null;
		}
		// A missing file gives null.
		assertNull(GameMidlet.readSegment(0, "/missing.txt"));
	}

	@Test
	public void drawTextWidthMeasuresSpacesAndCentres() {
		// Without Graphics only the width is measured: four characters of 6 pixels each, the space
		// included, make 24.
		assertEquals(24, GameMidlet.drawTextWidth(null, "AB C", 0, 0));
		Image image = Image.createImage(360, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 360, 20);
		// (180 - 6) / 2 = 87, and the glyph sits one pixel in, at double scale.
		assertEquals(6, GameMidlet.drawTextWidth(g, "A", 10000, 0));
		// 2 x 87 = 174, so screen column 175 is left of the glyph, 177 and 185 are on it, and 187
		// is past it.
		assertEquals(0, pixel(image, 175, 1));
		assertEquals(0xffffff, pixel(image, 177, 1));
		assertEquals(0xffffff, pixel(image, 185, 1));
		assertEquals(0, pixel(image, 187, 1));
	}

	@Test
	public void dataLoadsWithItsHeaders() {
		// With the header flag set, the stated sizes come back: 6 bytes and 768 bytes. /k85.hex is
		// read whole as 16 bytes, and a missing file gives null from both loaders.
		assertEquals(6, GameMidlet.loadBytes("/k42.hex", true).length);
		assertEquals(768, GameMidlet.loadBytes("/palette256.hex", true).length);
		assertEquals(16, GameMidlet.loadBytes("/k85.hex", false).length);
		assertNull(GameMidlet.loadBytes("/missing.hex", false));
		int[] sines = GameMidlet.loadIntArray("/k30.hex");
		assertEquals(64, sines.length);
		assertNull(GameMidlet.loadIntArray("/missing.hex"));
	}

	@Test
	public void saveProgressClampsTheLevelIndex() {
		// When levelIndex is below savedLevel, the save raises it to 2. A too-large index is
		// stored as levelCount + 1, as the reload shows.
		GameMidlet.savedLevel = 2;
		GameMidlet.levelIndex = 0;
		GameMidlet.saveProgress();
		assertEquals(2, GameMidlet.levelIndex);
		GameMidlet.levelIndex = 50;
		GameMidlet.saveProgress();
		GameMidlet.levelIndex = 0;
		GameMidlet.loadProgress();
		assertEquals(GameCanvas.levelCount + 1, GameMidlet.levelIndex);
		GameMidlet.savedLevel = 1;
	}

	@Test
	public void extraLivesComeAt1250AndAtEach2500() {
		GameScreen game = new GameScreen();
		// 1200 gives no life; 1300 passes 1250 for a fourth; 2400 gives none; 2600 passes 2500 for
		// a fifth.
		game.addScore(1200);
		assertEquals(3, game.lives);
		game.addScore(100);
		assertEquals(4, game.lives);
		game.addScore(1100);
		assertEquals(4, game.lives);
		game.addScore(200);
		assertEquals(5, game.lives);
	}

	@Test
	public void scoreCountsUpOverOneSecond() {
		GameScreen game = new GameScreen();
		// score and lastScore start equal, so addScore(100) makes the display count from 100 up to
		// 200.
		game.score = game.lastScore = 100;
		game.addScore(100);
		game.state = GameScreen.GAME_STATE_GAMELOOP;
		Image image = Image.createImage(360, 480);
		// The second digit, read from the colour of its frame: five frames of the 0.1 s cap show
		// 149, and eleven show 200.
		int x = 2 * (2 + game.headerSprite.getWidth() + game.digitFont.getWidth()) + 1;
		for (int frame = 1; frame <= 11; frame++) {
			// Setting the last frame 200 ms back makes every frame hit the 0.1 s cap, so the count
			// advances by a fixed step.
			game.lastFrameTime = System.currentTimeMillis() - 200;
			game.drawGameFrame(image.getGraphics());
			if (frame == 5) {
				assertEquals(pixel(game.digitFont.frames[4], 1, 1), pixel(image, x, 3));
			}
		}
		// After eleven frames the second digit has reached the 0 of 200.
		assertEquals(pixel(game.digitFont.frames[0], 1, 1), pixel(image, x, 3));
	}

	@Test
	public void pauseKeepsTheFirstSavedStateAndDoubleTapsNeedTwoHighQuickTaps() {
		GameScreen game = new GameScreen();
		game.state = GameScreen.GAME_STATE_GAMELOOP;
		// The first pause saves frame delay 25. The second pause, at delay 200, must not overwrite
		// it, so resuming brings back the game loop and 25.
		GameCanvas.setFrameDelay(25);
		game.enterPause(true);
		GameCanvas.setFrameDelay(200);
		game.enterPause(false);
		game.resumeFromPause();
		assertEquals(GameScreen.GAME_STATE_GAMELOOP, game.state);
		assertEquals(25, GameCanvas.getFrameDelay());
		game.state = GameScreen.GAME_STATE_INTRO;
		// Outside the game loop, enterPause leaves the state alone.
		game.enterPause(true);
		assertEquals(GameScreen.GAME_STATE_INTRO, game.state);

		game.state = GameScreen.GAME_STATE_GAMELOOP;
		// A tap at y 201 is too low to count and breaks the pair, so the next tap at 100 starts
		// over. Moving lastTapTime 500 ms back makes the following tap too late, and only the tap
		// after that pauses.
		assertFalse(game.handleDoubleTap(0, 100, false));
		assertFalse(game.handleDoubleTap(0, 201, false));
		assertFalse(game.handleDoubleTap(0, 100, false));
		game.lastTapTime -= 500;
		assertFalse(game.handleDoubleTap(0, 100, false));
		assertEquals(GameScreen.GAME_STATE_GAMELOOP, game.state);
		assertTrue(game.handleDoubleTap(0, 100, false));
		assertEquals(GameScreen.GAME_STATE_PAUSE, game.state);
	}

	@Test
	public void sinAndCosFoldTheQuarterTableOverEveryTurn() {
		new GameScreen();
		for (int step = -256; step < 256; step++) {
			// Angles step by 4096 across one turn of 1048576 units either side of zero, shifted by
			// half a step. Results are scaled by 1048576 and may be off by 1.
			int angle = (step << 12) + 2048;
			double radians = angle * Math.PI * 2 / 1048576;
			assertEquals(Math.sin(radians) * 1048576, Unit.sinOf(angle), 1);
			assertEquals(Math.cos(radians) * 1048576, Unit.cosOf(angle), 1);
		}
	}

	@Test
	public void directionIndexPointsAwayInEachQuadrant() {
		Unit unit = new Unit();
		// Indices run from 0 to 31. Vectors just either side of straight down give 16 and 15, and
		// just either side of straight up give 31 and 0. (100, 1), (-100, -1) and (10, 10) give
		// 23, 7 and 20.
		assertEquals(16, unit.directionIndex(1, 100));
		assertEquals(31, unit.directionIndex(1, -100));
		assertEquals(15, unit.directionIndex(-1, 100));
		assertEquals(0, unit.directionIndex(-1, -100));
		assertEquals(23, unit.directionIndex(100, 1));
		assertEquals(7, unit.directionIndex(-100, -1));
		assertEquals(20, unit.directionIndex(10, 10));
	}

	@Test
	public void moveAndWrapWrapsPastTheMargin() {
		Unit unit = new Unit();
		unit.xPos = (Unit.mapWidth + 15) << 20;
		unit.yPos = 100 << 20;
		unit.velX = 1 << 20;
		// A step of 0 moves nothing and reports no wrap. One pixel more puts x at mapWidth + 16,
		// past the margin, and it wraps by mapWidth + 30 to -14; y wraps the same way, from -16 to
		// mapHeight + 14.
		assertFalse(unit.moveAndWrap(0));
		assertTrue(unit.moveAndWrap(1 << 20));
		assertEquals(-14 << 20, unit.xPos);
		unit.velX = 0;
		unit.yPos = -15 << 20;
		unit.velY = -1 << 20;
		assertTrue(unit.moveAndWrap(1 << 20));
		assertEquals((Unit.mapHeight + 14) << 20, unit.yPos);
	}

	@Test
	public void isInsidePolygonCountsVerticesOnTheLineOnce() {
		Unit diamond = new Unit();
		diamond.addSegment(5, 0, 10, 5);
		diamond.addSegment(10, 5, 5, 10);
		diamond.addSegment(5, 10, 0, 5);
		diamond.addSegment(0, 5, 5, 0);
		// (2, 5) lies on the row through the vertices (0, 5) and (10, 5) and is still inside,
		// while (12, 5) on the same row is outside. A vertex on the test row therefore counts
		// once, and with no segments the point is outside.
		assertTrue(diamond.isInsidePolygon(5, 3, diamond.segments));
		assertFalse(diamond.isInsidePolygon(9, 1, diamond.segments));
		assertTrue(diamond.isInsidePolygon(2, 5, diamond.segments));
		assertFalse(diamond.isInsidePolygon(12, 5, diamond.segments));
		assertFalse(diamond.isInsidePolygon(5, 5, null));
	}

	@Test
	public void collideWithSplitsWhereOutlinesCrossAndHidesThePartInside() {
		Unit a = square(0, 0, 10);
		Unit b = square(5, 5, 10);
		// The overlap splits a's right edge at (10, 5) and its bottom edge at (5, 10), giving six
		// segments. The two halves inside b, whose midpoints lie past 5 on both axes, are hidden.
		a.collideWith(b);
		int visible = 0, hidden = 0;
		for (Particle seg = a.segments; seg != null; seg = seg.spare) {
			boolean inside = seg.x1 + seg.x2 > 10 && seg.y1 + seg.y2 > 10;
			assertEquals(inside, seg.hidden);
			if (seg.hidden) {
				hidden++;
			} else {
				visible++;
			}
		}
		assertEquals(4, visible);
		assertEquals(2, hidden);
	}

	@Test
	public void pickByLevelClampsToTheLastEntry() {
		GameScreen game = new GameScreen();
		game.level = 1;
		// Level 1 gives 30; level 100 clamps to the last entry, 1.
		assertEquals(30, Unit.pickByLevel(Unit.idleTimes));
		game.level = 100;
		assertEquals(1, Unit.pickByLevel(Unit.idleTimes));
	}

	@Test
	public void drawDyingUnitsDropsDeadShotsHeadIncluded() {
		Unit head = new Unit(), middle = new Unit(), tail = new Unit();
		head.nextUnit = middle;
		middle.nextUnit = tail;
		head.dead = tail.dead = true;
		Unit.shotPool = null;
		// The dead head and tail leave the list, so middle becomes the head with no next. Each
		// dead unit is pushed on the front of shotPool, head first, so tail ends on top, pointing
		// to head.
		assertSame(middle, Unit.drawShots(graphics, head));
		assertNull(middle.nextUnit);
		assertSame(tail, Unit.shotPool);
		assertSame(head, tail.nextUnit);
	}

	@Test
	public void hitAreasHaveStrictEdgesAndDataPastTheEndReadsClear() {
		// x 10 lies on the left edge and misses, x 11 is inside, and x 30 misses.
		canvas.setButtonOneBounds(10, 10, 20, 20);
		canvas.pointerY = 15;
		canvas.pointerX = 10;
		canvas.updateHitAreas();
		assertFalse(canvas.inButtonOne);
		canvas.pointerX = 11;
		canvas.updateHitAreas();
		assertTrue(canvas.inButtonOne);
		canvas.pointerX = 30;
		canvas.updateHitAreas();
		assertFalse(canvas.inButtonOne);
		// Zero bounds so later tests on the shared canvas do not hit this button.
		canvas.setButtonOneBounds(0, 0, 0, 0);

		// testBit checks masks against data byte 20. An index past the data reads as 0, so every
		// bit there is clear.
		assertTrue(GameCanvas.testBit(20, 2));
		assertFalse(GameCanvas.testBit(20, 1));
		assertFalse(GameCanvas.testBit(1000, 255));
		assertEquals(0, GameCanvas.readByte(1000));
	}
}
