/*
 * Serves as the MIDlet entry point and as a static toolkit for the canvas and screens. The first
 * startApp creates the canvas, loads saved progress and starts the render thread; later calls only
 * pause. Text is drawn with a bitmap font whose frames are found through charIndex, which the
 * constructor fills from text segment 19, and wrapInto breaks strings into lines that fit a pixel
 * width. Resources are read through length-prefixed loaders or as ';'-separated text. Sprite
 * sheets are cached in three parallel arrays that are emptied on every screen change. Progress is
 * stored as three ints in the record store "rms_data".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
	public static Random random;
	public static GameMidlet app;
	public static GameCanvas canvas;
	public static int gameMode;
	public static String textPath;
	public static int savedLevel;
	public static int score;
	public static int levelIndex;
	public static byte[] charIndex;
	/**
	 * Set by fitTextToWidth when it cut at a newline; wrapInto reads it to step over that newline.
	 */
	public static boolean lineBreak;
	/**
	 * Entry i of cacheNames, cacheValues and cacheIds together make one cache entry.
	 */
	public static String[] cacheNames;
	public static SpriteSheet[] cacheValues;
	public static int[] cacheIds;
	public static boolean paused;
	public static SpriteSheet currentFont;
	public static SpriteSheet defaultFont;
	public static SpriteSheet largeFont;
	public static int displayWidth;
	public static int displayHeight;
	public static boolean firstStart;

	public static String[] wrapText(String sInData, int iMaxWidth) {
		Vector oLines = new Vector();
		Vector sLines = wrapInto(oLines, sInData, iMaxWidth);
		String aLines[] = new String[sLines.size()];
		for (int i = 0; i < aLines.length; i++) {
			aLines[i] = (String) sLines.elementAt(i);
		}
		return aLines;
	}

	/**
	 * Each pass skips leading spaces, takes at most 30 characters and trims them to the width.
	 * Empty input yields one empty line.
	 */
	public static Vector wrapInto(Vector oLines, String sInData, int iMaxWidth) {
		for (int iStart = 0;;) {
			while (iStart < sInData.length() && sInData.charAt(iStart) == ' ') {
				iStart++;
			}
			int iEndPlus = Math.min(sInData.length(), iStart + 30);
			lineBreak = false;
			String sNextLine = fitTextToWidth(sInData.substring(iStart, iEndPlus), iMaxWidth);
			// A line cut inside a word ends instead after its last space.
			int iCut = iStart + sNextLine.length();
			if (!lineBreak && iCut < sInData.length() && sInData.charAt(iCut) != ' ' && sNextLine.lastIndexOf(' ') > 0) {
				sNextLine = sNextLine.substring(0, sNextLine.lastIndexOf(' ') + 1);
			}
			// When the line ended at a newline, the newline character is consumed as well.
			iStart += sNextLine.length() + (lineBreak ? 1 : 0);
			oLines.addElement(sNextLine.trim());
			if (iStart >= sInData.length()) {
				return oLines;
			}
		}
	}

	/**
	 * Each character of segment 19 maps to its position, which is its font frame: a segment
	 * starting "AB" maps 'A' to 0 and 'B' to 1. Characters not listed map to frame 0.
	 */
	public GameMidlet() {
		GameMidlet.app = this;
		defaultFont = currentFont = SpriteSheet.getSprite("/k13.hex");
		largeFont = SpriteSheet.getSpriteWithFlags("/k13.hex", 512);
		String sChars = readText(19);
		for (int i = 0; i < sChars.length(); i++) {
			byte value = (byte) sChars.charAt(i);
			byte slot = (byte) i;
			charIndex[value] = slot;
		}
	}

	/**
	 * The thread is stopped before the display is cleared and the MIDlet reports itself destroyed.
	 */
	public void exitGame() {
		if (canvas != null) {
			canvas.stopThread();
		}
		canvas = null;
		Display.getDisplay(app).setCurrent(canvas);
		app.notifyDestroyed();
	}

	public static void clearCache() {
		cacheNames = new String[0];
		cacheValues = new SpriteSheet[0];
		cacheIds = new int[0];
		System.gc();
	}

	/**
	 * Linear search matching both slot id and name; null when absent.
	 */
	public static SpriteSheet findCached(String sName, int iSlot) {
		for (int i = 0; i < cacheNames.length; i++) {
			if (iSlot == cacheIds[i] && 0 == sName.compareTo(cacheNames[i])) {
				return cacheValues[i];
			}
		}
		return null;
	}

	/**
	 * Gives the default when the property is missing, empty or not a number.
	 */
	public static int getIntAppProperty(String sName, int iDef) {
		try {
			String sValue = app.getAppProperty(sName);
			if (sValue == null || sValue.length() <= 0) {
				return iDef;
			}
			return Integer.parseInt(sValue);
		} catch (Exception e) {
			return iDef;
		}
	}

	/**
	 * For a positive iMod the result lies in 0 to iMod - 1; iMod 0 gives 0.
	 */
	public static int randomInt(int iMod) {
		return iMod == 0 ? 0 : Math.abs(random.nextInt()) % iMod;
	}

	public static InputStream openResource(String sName) {
		return app.getClass().getResourceAsStream(sName);
	}

	/**
	 * Read once and kept; 0 doubles as "not read yet".
	 */
	public static int getDisplayHeight() {
		if (displayHeight == 0) {
			displayHeight = getIntAppProperty("Device-Display-Height", 240);
		}
		return displayHeight;
	}

	public static int getDisplayWidth() {
		if (displayWidth == 0) {
			displayWidth = getIntAppProperty("Device-Display-Width", 180);
		}
		return displayWidth;
	}

	static {
		random = new Random();
		gameMode = 1;
		textPath = null;
		savedLevel = 1;
		score = 0;
		levelIndex = 1;
		charIndex = new byte[128];
		cacheNames = new String[0];
		cacheValues = new SpriteSheet[0];
		cacheIds = new int[0];
		paused = false;
		displayWidth = 0;
		displayHeight = 0;
		firstStart = true;
	}

	/**
	 * The new arrays have iExtra + 1 slots, and the first iExtra are copied, so the old arrays
	 * must hold at least iExtra entries. Passing the current length leaves one empty slot at the
	 * end.
	 */
	public static void growCache(int iExtra) {
		SpriteSheet aValues[] = new SpriteSheet[iExtra + 1];
		String aNames[] = new String[iExtra + 1];
		System.arraycopy(cacheNames, 0, aNames, 0, iExtra);
		System.arraycopy(cacheValues, 0, aValues, 0, iExtra);
		int aIds[] = new int[iExtra + 1];
		System.arraycopy(cacheIds, 0, aIds, 0, iExtra);
		cacheNames = aNames;
		cacheValues = aValues;
		cacheIds = aIds;
	}

	public void destroyApp(boolean unconditional) {
		exitGame();
	}

	public void pauseApp() {
		pauseGame();
	}

	public void startApp() {
		startGame();
	}

	/**
	 * The read order matches saveProgress. With no store, readRecord gives an empty array, readInt
	 * throws and the defaults apply.
	 */
	public static void loadProgress() {
		try {
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(readRecord("rms_data")));
			savedLevel = reader.readInt();
			score = reader.readInt();
			levelIndex = reader.readInt();
		} catch (Exception e) {
			savedLevel = 1;
			score = 0;
			levelIndex = 1;
		}
	}

	/**
	 * The text is drawn at (iX, iY), and button one is set around it with a 20-pixel margin above
	 * and to the right. The large font is used while the pointer is held inside the button.
	 */
	public static void drawTextPanel(Graphics g, String sText, int iX, int iY) {
		if (canvas.pointerDown && canvas.inButtonOne) {
			currentFont = largeFont;
		}
		canvas.setButtonOneBounds(iX, iY - 20, drawTextWidth(g, sText, iX, iY) + 20, Metrics.lineHeight + 20 + 1);
		currentFont = defaultFont;
	}

	/**
	 * Same as drawTextPanel but for button two, with the rectangle also starting 20 pixels to the
	 * left.
	 */
	public static void drawTextPanelAlt(Graphics g, String sText, int iX, int iY) {
		if (canvas.pointerDown && canvas.inButtonTwo) {
			currentFont = largeFont;
		}
		canvas.setButtonTwoBounds(iX - 20, iY - 20, drawTextWidth(g, sText, iX, iY) + 20, Metrics.lineHeight + 20 + 1);
		currentFont = defaultFont;
	}

	/**
	 * With a null Graphics this only measures. A space advances 6 pixels, and any other character
	 * advances its frame's offset plus width.
	 */
	public static int drawTextWidth(Graphics g, String sText, int iX, int iY) {
		byte encoded[] = sText.getBytes();
		int iStartX = iX;
		// An x of 10000 centers the text on the display width
		if (iStartX == 10000) {
			// Subtraction binds before the shift: a display width of 180 and text 60 wide start at
			// (180 - 60) >> 1 = 60.
			iStartX = getDisplayWidth() - drawTextWidth(null, sText, 0, 0) >> 1;
		}
		iX = iStartX;
		for (int i = 0; i < encoded.length; i++) {
			if (encoded[i] == ' ') {
				iX += 6;
				continue;
			}
			byte frameIndex = charIndex[encoded[i]];
			if (g != null) {
				currentFont.drawFrame(g, frameIndex, iX, iY);
			}
			iX += currentFont.offsetX[frameIndex] + currentFont.getFrameWidth(frameIndex);
		}
		return iX - iStartX;
	}

	// The header is either a count of RGB triples or a 16-bit little-endian length
	public static byte[] loadBytes(String sName, boolean headerByte) {
		try {
			InputStream reader = openResource(sName);
			int iSize;
			if (headerByte) {
				// A count byte of 16 gives 48 bytes; a count of 0 stands for 256 triples, or 768
				// bytes.
				iSize = reader.read() * 3;
				if (iSize == 0) {
					iSize = 768;
				}
			} else {
				iSize = reader.read() & 255 | reader.read() << 8;
			}
			byte[] buffer = new byte[iSize];
			SpriteSheet.readFully(reader, buffer);
			reader.close();
			return buffer;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] loadPalette(String sName) {
		return loadBytes(sName, true);
	}

	public static byte[] loadBinary(String sName) {
		try {
			InputStream reader = openResource(sName);
			// The 24-bit little-endian length header 0x10, 0x27, 0x00 gives 10000 bytes; any
			// failure returns null.
			byte[] buffer = new byte[(reader.read() & 255) | (reader.read() << 8) | (reader.read() << 16)];
			SpriteSheet.readFully(reader, buffer);
			reader.close();
			return buffer;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only the first record is read; an absent or unreadable store gives an empty array.
	 */
	public static byte[] readRecord(String sName) {
		byte[] data = new byte[0];
		try {
			RecordStore rs = RecordStore.openRecordStore(sName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				data = rs.getRecord(re.nextRecordId());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Big-endian short count followed by that many ints; null on any failure.
	 */
	public static int[] loadIntArray(String sName) {
		try {
			DataInputStream reader = new DataInputStream(openResource(sName));
			short count = reader.readShort();
			int[] values = new int[count];
			for (int i = 0; i < count; i++) {
				values[i] = reader.readInt();
			}
			reader.close();
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The length is a single byte, so the table holds at most 255 bytes.
	 */
	public static byte[] loadMainData() {
		try {
			InputStream is = openResource("/k45.hex");
			int len = is.read();
			byte[] data = new byte[len];
			SpriteSheet.readFully(is, data);
			is.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	// Returns the segment after the given number of ';' separators, without carriage returns
	public static String readSegment(int skips, String sName) {
		try {
			InputStream reader = openResource(sName);
			int iByte;
			String sText = "";
			for (iByte = reader.read(); iByte >= 0; iByte = reader.read()) {
				if ((char) iByte == ';') {
					skips--;
					if (skips < 0) {
						break;
					}
				} else if (skips == 0 && (char) iByte != '\r') {
					sText = sText + (char) iByte;
				}
			}
			reader.close();
			System.gc();
			return sText;
		} catch (Exception e) {
			return null;
		}
	}

	public static String readText(int index) {
		// A non-null textPath replaces the default text resource.
		return readSegment(index, textPath == null ? "/k44.hex" : textPath);
	}

	// Cuts the text at the first newline, then drops trailing words until it fits
	public static String fitTextToWidth(String sData, int iMaxW) {
		int newlinePos = sData.indexOf("\n");
		if (newlinePos >= 0) {
			lineBreak = true;
			sData = sData.substring(0, newlinePos);
		}
		// Each pass cuts back to the previous space, or stops at one character or when no space
		// follows position 0. Trimming resets lineBreak, so the newline is then left for the next
		// line.
		while (drawTextWidth(null, sData, 0, 0) > iMaxW) {
			do {
				lineBreak = false;
				sData = sData.substring(0, sData.length() - 1);
			} while (!sData.endsWith(" ") && sData.length() > 1 && sData.indexOf(" ") > 0);
		}
		return sData;
	}

	public static void saveProgress() {
		// levelIndex is clamped between savedLevel and levelCount + 1: with savedLevel 3,
		// levelIndex 1 and levelCount 10 it becomes 3.
		levelIndex = Math.max(levelIndex, savedLevel);
		levelIndex = Math.min(levelIndex, GameCanvas.levelCount + 1);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(bos);

			writer.writeInt(savedLevel);
			writer.writeInt(score);
			writer.writeInt(levelIndex);

			writeRecord("rms_data", bos.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Besides the flag, the next three paints redraw the background.
	 */
	public static void pauseGame() {
		paused = true;
		if (canvas != null) {
			canvas.transitionFrames = 3;
		}
	}

	public static void startGame() {
		if (firstStart) {
			firstStart = false;
			canvas = new GameCanvas(1);
			loadProgress();
			canvas.startThread();
			Display.getDisplay(app).setCurrent(canvas);
		} else {
			pauseGame();
		}
	}

	/**
	 * Deleting first leaves the store with a single record, which is the one readRecord returns.
	 */
	public static void writeRecord(String sName, byte[] data) {
		try {
			RecordStore.deleteRecordStore(sName);
		} catch (Exception e) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(sName, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
