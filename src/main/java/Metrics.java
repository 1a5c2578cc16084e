/**
 * Text layout sizes, and the dev-mode switch read from the game data.
 */
public final class Metrics {
	// The height of one text line in the default font.
	public static int lineHeight = GameMidlet.defaultFont.getHeight();
	// The gap between centred lines.
	public static int padding = 4;
	// Bit 0 of data byte 28; the shipped data leaves it clear.
	public static boolean devMode = GameCanvas.testBit(28, 1);
}
