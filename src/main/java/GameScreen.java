/*
 * Runs one play session as a state machine driven by paint: each repaint draws the screen for the
 * current state and may move it on. Key presses and taps only set input flags or state fields, and
 * the next paint acts on them. During play, drawGameFrame turns held keys and touches in the
 * bottom button strip into flags. It then steps the units, saucer and player by elapsed
 * fixed-point time, fires on a cooldown and draws the score and lives. The best score and the
 * level are written back to GameMidlet when a run ends or a level is cleared.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Screen size is read once, when the class loads, and every layout calculation below uses it.
     */
    public static final int screenWidth = GameMidlet.getDisplayWidth();
    public static final int screenHeight = GameMidlet.getDisplayHeight();
    public static final int levelCount = GameCanvas.levelCount;
    public SpriteSheet saucerSprite;
    public SpriteSheet headerSprite;
    public SpriteSheet buttonSheet;
    public SpriteSheet digitFont;

    /**
     * The usual cycle is INIT, STARTGAME, GAMELOOP, then GAMEOVER when a level is cleared, then
     * INTRO, LOAD_LEVEL_IMAGE and INTERMISSION, whose reset returns to INIT. When the last life is
     * lost, the run goes through NEW_GAME_INIT and EXIT, which resets fully back to INIT.
     */
    static final int GAME_STATE_INIT = 0;
    static final int GAME_STATE_STARTGAME = 1;
    static final int GAME_STATE_GAMELOOP = 2;
    static final int GAME_STATE_PAUSE = 3;
    static final int GAME_STATE_GAMEOVER = 4;
    static final int GAME_STATE_INTRO = 5;
    static final int GAME_STATE_INTERMISSION = 6;
    static final int GAME_STATE_LOAD_LEVEL_IMAGE = 7;
    static final int GAME_STATE_NEW_GAME_INIT = 8;
    static final int GAME_STATE_EXIT = 9;
    /**
     * The input flags are set by keys and touches and read once per frame by drawGameFrame.
     */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean thrustPressed;
    public boolean firePressed;
    public int lives;
    public int level = GameMidlet.savedLevel;
    public int score;
    /**
     * lastScore is the score after the previous addScore and is used to detect bonus-life
     * thresholds; previousScore and scoreTween animate the displayed counter.
     */
    public int lastScore;
    public int previousScore;
    public int scoreTween;
    /**
     * Counts down in the same 20-bit fixed-point time units as the frame delta; 0 lets the next
     * held-fire frame shoot.
     */
    public int cooldown;
    /**
     * Read by takePendingState; only pauseGame sets it to anything other than INIT.
     */
    public int pendingState = GAME_STATE_INIT;
    public int state;
    /**
     * The state and frame delay to restore when leaving pause.
     */
    public int savedState;
    public int savedTimer;
    public String titleText;
    public String scoreLabel;
    public String bestLabel;
    public String levelLabel;
    public String tapHint;
    public String leftLabel;
    public String rightLabel;
    public String retryText;
    public String messageText;
    /**
     * A value of 0 means there is no previous frame, so the next delta is zero.
     */
    public long lastFrameTime;
    public Unit player;
    public Unit saucer;
    public Unit flame;
    public SpriteSheet stageImage;
    public SpriteSheet background;
    public boolean blinkOn;
    public long lastTapTime;

    /**
     * resetGame(true) loads the sprites, units and texts and leaves the screen in INIT.
     */
    public GameScreen() {
        this.flameFrame = false;
        this.thrustPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.resetGame(true);
        this.resetControls();
    }

    /**
     * Takes half-resolution coordinates, doubles them and draws a second line one pixel across the
     * major axis to thicken it. For example, (1,2)-(5,3) is shallow, so it draws (2,4)-(10,6) and
     * then (2,5)-(10,7).
     */
    public static final void drawThickLine(Graphics g, int i, int j, int k, int l) {
        int i1 = Math.abs(k - i);
        int j1 = Math.abs(l - j);
        boolean flag = i1 < j1;
        i <<= 1;
        j <<= 1;
        k <<= 1;
        l <<= 1;
        g.drawLine(i, j, k, l);
        if (flag) {
            g.drawLine(i + 1, j, k + 1, l);
        } else {
            g.drawLine(i, j + 1, k, l + 1);
        }
    }

    /**
     * Uses the same doubling as drawThickLine, so callers work in half-resolution units.
     */
    public static final void fillScaledRect(Graphics graphics, int x,
            int y, int w, int h) {
        graphics.fillRect(x << 1, y << 1, w << 1, h << 1);
    }

    public void onIdle() {
    }

    /**
     * Has no effect during INTRO. The state and frame delay are saved only when not already
     * paused, so a second call cannot overwrite savedState with PAUSE.
     */
    public void enterPause(boolean key) {
        if (this.state != GAME_STATE_INTRO) {
            if (this.state != GAME_STATE_PAUSE) {
                this.savedState = this.state;
                this.savedTimer = GameCanvas.getFrameDelay();
            }
            this.state = GAME_STATE_PAUSE;
        }
    }

    /**
     * Stores and persists the score only when it beats the stored best, then shows the final-score
     * screen.
     */
    public void endRun() {
        if (this.score > GameMidlet.score) {
            GameMidlet.score = this.score;
            GameMidlet.saveProgress();
        }
        this.state = GAME_STATE_NEW_GAME_INIT;
    }

    /**
     * Undoes enterPause by restoring the saved frame delay and state.
     */
    public void resumeFromPause() {
        GameCanvas.setFrameDelay(this.savedTimer);
        this.state = this.savedState;
        this.resetControls();
        this.requestRedraw();
    }

    /**
     * Zero-size bounds stop both canvas buttons from catching taps.
     */
    public void resetControls() {
        GameMidlet.canvas.setButtonOneBounds(0, 0, 0, 0);
        GameMidlet.canvas.setButtonTwoBounds(0, 0, 0, 0);
    }

    /**
     * Restores the frame delay and posts PAUSE through pendingState, which takes effect only when
     * takePendingState is read.
     */
    public void pauseGame() {
        GameCanvas.setFrameDelay(this.savedTimer);
        this.onIdle();
        this.pendingState = GAME_STATE_PAUSE;
    }

    /**
     * Grants a life on first crossing 1250, and whenever the remainder mod 2500 drops, meaning a
     * multiple of 2500 was crossed. For example, 1200 to 1300 gives a life, and so does 2400 to
     * 2600, since 2400 is greater than 100. Resetting scoreTween restarts the counter animation
     * from previousScore.
     */
    public void addScore(int amount) {
        this.previousScore = this.score;
        this.score += amount;
        this.scoreTween = 0;
        if (this.lastScore < 1250 && this.score >= 1250
                || this.lastScore % 2500 > this.score % 2500) {
            ++this.lives;
        }
        this.lastScore = this.score;
    }

    /**
     * Returns true when the tap was consumed. In GAMEOVER and INTRO, any tap acts as fire. In
     * other menu states, only taps off a canvas button act as fire.
     */
    public boolean handleDoubleTap(int pointerX, int pointerY, boolean onButton) {
        if (this.state != GAME_STATE_GAMEOVER && this.state != GAME_STATE_INTRO) {
            if (this.state == GAME_STATE_GAMELOOP) {
                long now = System.currentTimeMillis();
                // Taps in the lower part of the screen clear the timer, so they can neither pause
                // nor pair with a later tap; two upper taps within 400 ms pause.
                if (pointerY > 200) {
                    this.lastTapTime = 0L;
                } else {
                    if (now - this.lastTapTime < 400L) {
                        this.enterPause(true);
                        return true;
                    }
                    this.lastTapTime = now;
                }
            } else if (!onButton) {
                this.onKeyPressed(0, 8);
            }
            return false;
        } else {
            this.onKeyPressed(0, 8);
            return true;
        }
    }

    /**
     * Checks every active pointer against the fire button's rectangle, the same one drawGameFrame
     * draws. It returns true throughout GAMELOOP, whether or not a pointer hit it.
     */
    public boolean handleFireTap(int pointerX, int pointerY, boolean onButton) {
        if (this.state == GAME_STATE_GAMELOOP) {
            for (int i = 0; i < GameMidlet.canvas.pointerActive; ++i) {
                int x = GameMidlet.canvas.pointerXs[i];
                int y = GameMidlet.canvas.pointerYs[i];
                if (y >= 419 && y < 472) {
                    if (x >= 196 && x < 270) {
                        this.firePressed = true;
                        this.cooldown = 0;
                        this.onKeyPressed(0, 8);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A partial reset keeps lives and score for the next level. A full reset also restores 3 lives
     * and a zero score.
     */
    public void resetGame(boolean fullReset) {
        this.state = GAME_STATE_INIT;
        this.blinkOn = true;
        this.redraw = true;
        if (fullReset) {
            this.lives = 3;
            this.score = 0;
            this.lastScore = 0;
        }
        // A full tween makes the counter show the real score at once instead of animating.
        this.scoreTween = 0x100000;
        Unit.init(this);
        Unit.clearUnits();
        // Old images are dropped before gc and the cache clear so their memory is free before new
        // ones load.
        this.stageImage = null;
        this.background = null;
        System.gc();
        GameMidlet.clearCache();
        // Shared sprites load once. The player and saucer units are also created once, while
        // flame is rebuilt each reset.
        if (this.digitFont == null) {
            this.saucerSprite = SpriteSheet.getSprite("/k22.hex");
            this.headerSprite = SpriteSheet.getSprite("/k20.hex");
            this.buttonSheet = SpriteSheet.getSpriteWithFlags("/k23.hex", 1);
            this.digitFont = SpriteSheet.getSprite("/k21.hex");
        }
        if (this.player == null) {
            this.saucer = new Unit();
            this.player = new Unit();
        }
        this.flame = new Unit();
        // The background cycles through the levels: level 1 and level levelCount+1 both use index
        // 1.
        this.background = new SpriteSheet(8256, 1 + (this.level - 1) % levelCount);
        this.player.initPlayer();
        this.saucer.initSaucer();
        // Spawns six units, three at x 0 and three at screenWidth. The third argument steps by
        // half the screen height and wraps: with a height of 480 it goes 0, 240, 480, 0, 240, 480.
        int extra = 0;
        for (int spawned = 0; spawned < 6; spawned++) {
            Unit.spawn(2, (spawned < 3 ? 0 : screenWidth), extra);
            extra += screenHeight >> 1;
            if (extra > screenHeight) {
                extra = extra - screenHeight - (screenHeight >> 1);
            }
        }
        // Texts are re-read on every reset.
        this.messageText = GameMidlet.readText(10);
        this.leftLabel = GameMidlet.readText(5);
        this.rightLabel = GameMidlet.readText(15);
        this.tapHint = GameMidlet.readText(7);
        this.levelLabel = GameMidlet.readText(6);
        this.retryText = GameMidlet.readText(8);
        this.titleText = GameMidlet.readText(9);
        this.scoreLabel = GameMidlet.readText(12);
        this.bestLabel = GameMidlet.readText(11);
        GameCanvas.setFrameDelay(25);
    }

    public boolean isLeftSoftKey(int keyCode) {
        return keyCode == GameCanvas.keyLeft;
    }

    public boolean isRightSoftKey(int keyCode) {
        return keyCode == GameCanvas.keyRight;
    }

    public boolean flameFrame;
    public boolean redraw = true;

    public void requestRedraw() {
        this.redraw = true;
    }

    /**
     * Releasing a soft key clears nothing. Action codes are 1 thrust, 8 fire, 2 left and 5 right,
     * the same as in onKeyPressed.
     */
    public void onKeyReleased(int keyCode, int action) {
        if (!this.isLeftSoftKey(keyCode) && !this.isRightSoftKey(keyCode)) {
            switch (action) {
                case 1: {
                    this.thrustPressed = false;
                    return;
                }
                case 8: {
                    this.firePressed = false;
                    return;
                }
                case 2: {
                    this.leftPressed = false;
                    return;
                }
                case 5: {
                    this.rightPressed = false;
                    return;
                }
            }
        }
    }

    /**
     * The left soft key toggles pause. The right soft key pauses, or posts PAUSE through pauseGame
     * when already paused. Neither does anything in GAMEOVER or INTRO.
     */
    public void onKeyPressed(int keyCode, int action) {
        if (this.isLeftSoftKey(keyCode)) {
            if (this.state != GAME_STATE_GAMEOVER && this.state != GAME_STATE_INTRO) {
                if (this.state == GAME_STATE_PAUSE) {
                    this.resumeFromPause();
                } else {
                    this.enterPause(true);
                }
            }
            return;
        }
        if (this.isRightSoftKey(keyCode)) {
            if (this.state != GAME_STATE_GAMEOVER && this.state != GAME_STATE_INTRO) {
                if (this.state == GAME_STATE_PAUSE) {
                    this.pauseGame();
                } else {
                    this.enterPause(false);
                }
            }
            return;
        }
        // Key code 42 is the star key in MIDP; it skips the level only in dev mode.
        if (keyCode == 42) {
            if (Metrics.devMode) {
                this.advanceLevel();
            }
            return;
        }
        switch (action) {
            default: {
                return;
            }
            case 1: {
                this.thrustPressed = true;
                return;
            }
            case 2: {
                this.leftPressed = true;
                return;
            }
            case 5: {
                this.rightPressed = true;
                return;
            }
            // Fire also advances every menu state: INIT to STARTGAME, INTRO to LOAD_LEVEL_IMAGE,
            // NEW_GAME_INIT to EXIT and GAMEOVER to INTRO.
            case 8: {
                switch (this.state) {
                    default: {
                        return;
                    }
                    case GAME_STATE_GAMELOOP: {
                        this.firePressed = true;
                        this.cooldown = 0;
                        return;
                    }
                    case GAME_STATE_INTRO: {
                        this.state = GAME_STATE_LOAD_LEVEL_IMAGE;
                        return;
                    }
                    case GAME_STATE_INIT: {
                        this.state = GAME_STATE_STARTGAME;
                        return;
                    }
                    case GAME_STATE_NEW_GAME_INIT: {
                        this.state = GAME_STATE_EXIT;
                        return;
                    }
                    case GAME_STATE_GAMEOVER: {
                        this.stageImage = null;
                        System.gc();
                        GameMidlet.clearCache();
                        // advanceLevel has already incremented level, so level - 2 selects the
                        // finished level's image. After level 1, level is 2 and the index is 1,
                        // the same as level 1's background.
                        this.stageImage = SpriteSheet.getSpriteByIndex(1 + (this.level - 2) % levelCount, 64);
                        this.state = GAME_STATE_INTRO;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Persists the new level right away and shows the level-cleared screen.
     */
    public void advanceLevel() {
        GameMidlet.savedLevel++;
        ++this.level;
        GameMidlet.saveProgress();
        this.state = GAME_STATE_GAMEOVER;
    }

    /**
     * Any posted state other than INIT clears all units. pendingState itself is left unchanged.
     */
    public int takePendingState() {
        int state = this.pendingState;
        if (state != GAME_STATE_INIT) {
            Unit.clearAll();
        }
        return state;
    }

    public void drawGameFrame(Graphics graphics) {
        long now = System.currentTimeMillis();
        // Outside play, lastFrameTime is zeroed before the delta is taken, so units do not move.
        // On the first play frame, the delta is measured from the previous paint.
        if (this.state != GAME_STATE_GAMELOOP) {
            this.lastFrameTime = 0L;
        }
        // elapsed time in 20-bit fixed-point seconds, capped at about 0.1 s
        long deltaTime = this.lastFrameTime == 0L ? 0L : Math.min((now - this.lastFrameTime << 20) / 1000L, 104857L);
        this.lastFrameTime = now;

        this.background.drawFrame(graphics, 0, 0, 0);
        boolean drawPlayer = true;
        // Sampled before the player updates, so shooting and the flame use this frame's starting
        // state.
        boolean playerAlive = this.player.state == 3;
        // Taken before the touch flags are cleared, so thrust follows the key state or the
        // previous frame's touches.
        boolean thrusting = this.thrustPressed;
        // While a pointer is down the flags follow the touches, and they are cleared once when it
        // lifts; with no touch, the keys' flags stand until their release.
        if (GameMidlet.canvas.pointerActive > 0 || GameMidlet.canvas.released) {
            GameMidlet.canvas.released = false;
            this.leftPressed = false;
            this.rightPressed = false;
            this.firePressed = false;
            this.thrustPressed = false;
        }
        if (this.state == GAME_STATE_GAMELOOP) {
            // The button strip spans y 419 to 471, with left, right, fire and thrust zones
            // matching the frames drawn below.
            for (int i = 0; i < GameMidlet.canvas.pointerActive; ++i) {
                int pointerX = GameMidlet.canvas.pointerXs[i];
                int pointerY = GameMidlet.canvas.pointerYs[i];
                if (pointerY < 419 || pointerY >= 472) continue;
                this.leftPressed |= (pointerX >= 10 && pointerX < 84);
                this.rightPressed |= (pointerX >= 94 && pointerX < 168);
                this.firePressed |= (pointerX >= 196 && pointerX < 270);
                this.thrustPressed |= (pointerX >= 278 && pointerX < 352);
            }
        }
        if (this.leftPressed) {
            this.buttonSheet.drawFrame(graphics, 0, 10, 419);
        }
        if (this.rightPressed) {
            this.buttonSheet.drawFrame(graphics, 1, 94, 419);
        }
        if (this.firePressed) {
            this.buttonSheet.drawFrame(graphics, 2, 196, 419);
        }
        if (this.thrustPressed) {
            this.buttonSheet.drawFrame(graphics, 3, 278, 419);
        }
        // Units move first, then the saucer, which is re-initialised when its update returns true,
        // then the player's thrust, turning and update.
        Unit.updateAll(deltaTime);
        if (this.saucer.update(deltaTime)) {
            this.saucer.initSaucer();
        }
        if (thrusting) {
            this.player.accelerate(deltaTime);
        }
        if (this.leftPressed) {
            this.player.turn(deltaTime, true);
        }
        if (this.rightPressed) {
            this.player.turn(deltaTime, false);
        }
        // A true result re-initialises the player. With no lives left, the run ends and
        // player.state is set to 0.
        if (this.player.update(deltaTime)) {
            this.player.initPlayer();
            if (this.lives == 0) {
                this.endRun();
                this.player.state = 0;
            }
        }
        // While player.timer is positive in the game loop, the player is hidden whenever bit 7 of
        // the clock is set, flashing every 128 ms.
        if (this.state != GAME_STATE_GAMELOOP || this.player.timer <= 0 || (now >> 7 & 1L) != 1L) {
            if (playerAlive && thrusting && this.flameFrame) {
                this.flame.initFlame(this.player);
                this.flame.update(deltaTime);
            }
        } else {
            drawPlayer = false;
        }
        if (this.state == GAME_STATE_GAMELOOP) {
            if (this.firePressed) {
                this.cooldown = (int)(this.cooldown - deltaTime);
                if (this.cooldown < 0) {
                    // 0x4cccc is about 0.3 s in 20-bit fixed point, so held fire shoots about
                    // three times a second. The cooldown still resets while the player is not
                    // alive.
                    this.cooldown = 0x4cccc;
                    if (playerAlive) {
                        this.player.fireShot();
                    }
                }
            }
        } else {
            // flameFrame alternates while the player is alive and thrusting, so the flame copy is
            // taken and drawn every other frame.
            this.flameFrame = false;
        }
        this.saucer.draw(graphics);
        // The active units form a list linked by nextUnit.
        Unit unit = Unit.activeUnits;
        while (unit != null) {
            unit.draw(graphics);
            unit = unit.nextUnit;
        }
        if (drawPlayer) {
            this.player.draw(graphics);
            if (playerAlive && thrusting) {
                if (this.flameFrame) {
                    this.flame.draw(graphics);
                    this.flameFrame = false;
                } else {
                    this.flameFrame = true;
                }
            }
        } else {
            this.player.freeSegments();
        }
        // drawShots returns the list head, which is stored back for the next frame.
        Unit.playerShots = Unit.drawShots(graphics, Unit.playerShots);
        Unit.saucerShots = Unit.drawShots(graphics, Unit.saucerShots);
        boolean drawZero = false;
        this.headerSprite.drawFrame(graphics, 0, 1, 1);
        // The second header frame sits just left of the lives digit at the right edge.
        this.headerSprite.drawFrame(graphics, 1, screenWidth - this.headerSprite.getWidth() - this.digitFont.getWidth() - 2, 1);
        int x = 2 + this.headerSprite.getWidth();
        int divisor = 10000;
        this.scoreTween = (int)(this.scoreTween + deltaTime);
        int drawScore = this.score;
        // The counter slides over one second of fixed-point time. For example, from 100 to 200
        // with scoreTween at 0x80000, it shows 150.
        if (this.scoreTween < 0x100000) {
            drawScore = this.previousScore + (this.score - this.previousScore) * this.scoreTween / 0x100000;
        } else {
            this.scoreTween = 0x100000;
        }
        drawScore = Math.min(drawScore, 99999);
        // Leading zeros are skipped until a nonzero digit appears, and the units digit is always
        // drawn. For example, 305 shows as three digits, and 0 shows as a single 0.
        while (divisor > 0) {
            int digit = drawScore / divisor;
            if (digit > 0 || divisor == 1) {
                drawZero = true;
            }
            if (drawZero) {
                this.digitFont.drawFrame(graphics, digit, x, 1);
                x += this.digitFont.getWidth();
            }
            drawScore -= digit * divisor;
            divisor /= 10;
        }
        // Lives above 9 are shown as 9.
        this.digitFont.drawFrame(graphics, Math.min(this.lives, 9), screenWidth - this.digitFont.getWidth() - 1, 1);
        // The level ends when no units are active and saucer.phase is 0.
        if (this.state == GAME_STATE_GAMELOOP && Unit.activeUnits == null && this.saucer.phase == 0) {
            this.advanceLevel();
        }
    }

    /**
     * With one line, the top text and the hint sit half a line-plus-padding above and below
     * centre; with two, a full step apart. The hint appears only on blink-on paints, at the bottom
     * when bottomAction is set.
     */
    public void drawCenteredLabels(Graphics graphics, String topText, String bottomText, boolean bottomAction) {
        int offset = (Metrics.lineHeight + Metrics.padding) / (bottomText == null ? 2 : 1);
        int centerY = (screenHeight - Metrics.lineHeight >> 1);
        GameMidlet.drawTextWidth(graphics, topText, 10000, centerY - offset);
        if (bottomText != null) {
            GameMidlet.drawTextWidth(graphics, bottomText, 10000, centerY);
        }
        if (this.blinkOn) {
            int hintY = centerY + offset;
            if (bottomAction) {
                hintY = screenHeight - Metrics.lineHeight - 1;
            }
            GameMidlet.drawTextWidth(graphics, this.tapHint, 10000, hintY);
        }
    }

    /**
     * Each call draws the current state and may change it. The menu states set a 200 delay, toggle
     * blinkOn and request a redraw, so their hint flashes.
     */
    public void paint(Graphics graphics) {
        // In dev mode, touching the top-left 20-by-20 corner skips the level.
        if (GameMidlet.canvas.pointerDown && Metrics.devMode && this.state != GAME_STATE_GAMEOVER && GameMidlet.canvas.pointerX < 20 && GameMidlet.canvas.pointerY < 20) {
            this.advanceLevel();
        }
        // Draws the stage image and message once; the next paint, in INTERMISSION, draws nothing
        // and does the level reset.
        if (this.state == GAME_STATE_LOAD_LEVEL_IMAGE) {
            this.stageImage.drawFrame(graphics, 0, 0, 0);
            int messageY = screenHeight - GameMidlet.currentFont.getHeight() >> 1;
            GameMidlet.drawTextWidth(graphics, this.messageText, 10000, messageY - (Metrics.lineHeight >> 1));
            this.state = GAME_STATE_INTERMISSION;
        } else {
            if (this.state != GAME_STATE_INTERMISSION) {
                if (this.state == GAME_STATE_INTRO) {
                    this.stageImage.drawFrame(graphics, 0, 0, 0);
                } else {
                    this.drawGameFrame(graphics);
                }
            }
            switch (this.state) {
                case GAME_STATE_INTERMISSION:
                    // A partial reset keeps lives and score and returns to INIT.
                    this.resetGame(false);
                    return;
                case GAME_STATE_GAMEOVER:
                    GameCanvas.setFrameDelay(200);
                    this.drawCenteredLabels(graphics, this.retryText, null, false);
                    this.blinkOn = !this.blinkOn;
                    this.requestRedraw();
                    return;
                case GAME_STATE_INTRO:
                    this.drawCenteredLabels(graphics, "", null, true);
                    this.blinkOn = !this.blinkOn;
                    return;
                case GAME_STATE_EXIT:
                    this.resetGame(true);
                    return;
                case GAME_STATE_NEW_GAME_INIT:
                    GameCanvas.setFrameDelay(200);
                    this.drawCenteredLabels(graphics, this.titleText, this.scoreLabel + ' ' + this.score, false);
                    this.blinkOn = !this.blinkOn;
                    this.requestRedraw();
                    return;
                case GAME_STATE_INIT:
                    GameCanvas.setFrameDelay(200);
                    this.drawCenteredLabels(graphics, this.levelLabel + ' ' + this.level, this.bestLabel + ' ' + GameMidlet.score, false);
                    this.blinkOn = !this.blinkOn;
                    this.requestRedraw();
                    return;
                case GAME_STATE_STARTGAME:
                    GameCanvas.setFrameDelay(25);
                    GameMidlet.paused = false;
                    this.state = GAME_STATE_GAMELOOP;
                    this.requestRedraw();
                    return;
                // When GameMidlet.paused has been raised, play is paused and all held inputs are
                // dropped, so nothing stays pressed on resume.
                case GAME_STATE_GAMELOOP:
                    if (GameMidlet.paused) {
                        GameMidlet.paused = false;
                        this.enterPause(false);
                        this.firePressed = false;
                        this.thrustPressed = false;
                        this.leftPressed = false;
                        this.rightPressed = false;
                    }
                    return;
                case GAME_STATE_PAUSE:
                    GameCanvas.setFrameDelay(200);
                    if (GameMidlet.paused) {
                        GameMidlet.paused = false;
                    }
                    if (this.blinkOn) {
                        String leftLabel = this.leftLabel;
                        String rightLabel = this.rightLabel;
                        int leftY = screenHeight - Metrics.lineHeight - 1;
                        GameMidlet.drawTextPanel(graphics, leftLabel, 1, leftY);
                        // Calling drawTextWidth with null graphics is used only for its return
                        // value, the label width, which right-aligns the label.
                        int rightX = screenWidth - GameMidlet.drawTextWidth(null, rightLabel, 0, 0) - 1;
                        GameMidlet.drawTextPanelAlt(graphics, rightLabel, rightX, leftY);
                    }
                    this.blinkOn = !this.blinkOn;
                    this.requestRedraw();
                    return;
            }
        }
    }

}
