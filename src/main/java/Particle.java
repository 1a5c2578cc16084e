/*
 * Models one spinning line fragment. setup places it at the midpoint of its current endpoints with
 * random spin and drift. update moves and rotates it by elapsed fixed-point time and rebuilds the
 * endpoints, and draw renders it as a thick line whose grey fades with remaining life.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle {

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int life;
    public int size;
    public int rotation;
    public int spinSpeed;
    public int color;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public boolean hidden;
    public Particle lastSplit;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public Particle spare = null;

    public Particle() {
        this.reset();
    }

    /**
     * Orders each endpoint pair into min and max.
     */
    public void computeBounds() {
        if (this.x1 < this.x2) {
            this.minX = this.x1;
            this.maxX = this.x2;
        } else {
            this.minX = this.x2;
            this.maxX = this.x1;
        }
        if (this.y1 < this.y2) {
            this.minY = this.y1;
            this.maxY = this.y2;
        } else {
            this.minY = this.y2;
            this.maxY = this.y1;
        }
    }

    public void reset() {
        this.color = 0xFFFFFF;
        this.hidden = false;
        this.lastSplit = null;
    }

    public void setup(int size) {
        // Shifting the endpoint sum left 19 gives the midpoint in 20-bit fixed point: endpoints 10
        // and 30 give 20 << 20.
        this.posX = this.x1 + this.x2 << 19;
        this.posY = this.y1 + this.y2 << 19;
        this.rotation = GameMidlet.randomInt(0x100000);
        this.spinSpeed = 0xCCCC + GameMidlet.randomInt(0x4CCCC);
        // Since update adds velX times a delta of 1 << 20 per second, the drift is -75 to 74
        // pixels per second.
        this.velX = GameMidlet.randomInt(150) - 75;
        this.velY = GameMidlet.randomInt(150) - 75;
        this.size = size;
        // 0x200000 is two seconds of fixed-point time.
        this.life = 0x200000;
    }

    public void draw(Graphics g) {
        if (!this.hidden) {
            g.setColor(this.color);
            GameScreen.drawThickLine(g, this.x1, this.y1, this.x2, this.y2);
        }
        // Hidden and lastSplit are cleared after each draw, so both must be set again every frame.
        this.hidden = false;
        this.lastSplit = null;
    }

    public void update(long t) {
        this.posX = (int)(this.posX + this.velX * t);
        this.posY = (int)(this.posY + this.velY * t);
        this.rotation = (int)(this.rotation + (this.spinSpeed * t >> 20));
        int x = Unit.sinScaled(this.rotation, this.size);
        int y = Unit.cosScaled(this.rotation, this.size);
        this.x1 = (this.posX >> 20) - x;
        this.y1 = (this.posY >> 20) - y;
        this.x2 = (this.posX >> 20) + x;
        this.y2 = (this.posY >> 20) + y;
        this.life = (int)(this.life - t);
        if (this.life < 0) {
            this.life = 0;
        }
        // fade from white towards dark grey as life runs out
        int c = 48 + (207 * this.life >> 21);
        // The value goes into all three RGB channels: a full life gives 255, which is white, and
        // zero gives 48.
        this.color = c + (c << 8) + (c << 16);
    }
}
