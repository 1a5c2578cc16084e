import javax.microedition.lcdui.Graphics;

/**
 * The screen around a game: the start screen (id 1) and the one after quitting a paused game (id
 * 3). It shows a title and two soft-key labels; the left soft key or FIRE starts the game and the
 * right soft key ends the MIDlet.
 */
public final class LeftLabelHolder {
	public int frameCount;
	private int pendingState;
	private String titleText;
	private String leftLabel;
	private String rightLabel;

	public LeftLabelHolder(int screenId) {
		pendingState = 0;
		titleText = GameMidlet.readText(0);
		leftLabel = GameMidlet.readText(1);
		rightLabel = GameMidlet.readText(2);
	}

	/**
	 * Zero keeps this screen; 5 asks GameCanvas for the game screen.
	 */
	public int takePendingState() {
		return pendingState;
	}

	public void paint(Graphics g) {
		g.setColor(0);
		GameScreen.fillScaledRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameMidlet.drawTextWidth(g, titleText, 10000, GameScreen.screenHeight - Metrics.lineHeight >> 1);
		// The labels sit in the bottom corners, where the pause screen puts its own.
		int labelY = GameScreen.screenHeight - Metrics.lineHeight - 1;
		GameMidlet.drawTextPanel(g, leftLabel, 1, labelY);
		GameMidlet.drawTextPanelAlt(g, rightLabel, GameScreen.screenWidth - GameMidlet.drawTextWidth(null, rightLabel, 0, 0) - 1, labelY);
	}

	public void onKeyPressed(int keyCode, int action) {
		if (keyCode == GameCanvas.keyRight) {
			GameMidlet.app.exitGame();
		} else if (keyCode == GameCanvas.keyLeft || action == 8) {
			pendingState = 5;
		}
	}

	public void onKeyReleased(int keyCode, int action) {
	}
}
