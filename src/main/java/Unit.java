/*
 * Runs a world of outlined rocks, a player ship with its flame, an enemy saucer and shots. Each of
 * these is a pooled Unit kept in intrusive linked lists held in static fields. Positions and
 * velocities are 20-bit fixed point, angles use 1048576 per turn, and sines come from a
 * quarter-wave table that init loads, so init must run before anything else. Each frame updateAll
 * moves units and rebuilds their outlines from pooled Particle segments, and collideWith splits
 * and hides the edges where outlines overlap. draw then paints those segments and hands them back
 * to particlePool, so update and draw have to alternate. Units, segments and shots that are
 * finished go back to their pools instead of being dropped.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Position in 20-bit fixed point; cellX and cellY receive its whole-pixel part on every move.
     */
    public int xPos;
    public int yPos;
    public int velX;
    public int velY;
    /**
     * Angle with 1048576 per turn. It is never normalised, because sinOf and sinScaled read only
     * bits 12 to 19, and int overflow leaves those bits correct.
     */
    public int heading;
    /**
     * Codes as used here: 0 only moves; 1 and 2 are rocks, and a 2 splits into two 1s when it
     * dies; 3 is the player, 4 the flame, 5 a shot, 6 exploding debris and 7 the saucer.
     */
    public int state;
    public int cellX;
    public int cellY;
    /**
     * Outline edges linked through Particle.spare, newest first. update rebuilds them and draw
     * empties them, except while the unit is exploding.
     */
    public Particle segments = null;
    /**
     * Radius in pixels and angle offset from heading for each vertex. Radii must stay below 35 to
     * index scaledSine.
     */
    public int[] segmentLengths;
    public int[] angles;
    public int timer;
    /**
     * Bounding box over every segment endpoint. addSegment only widens it, so update resets it
     * before rebuilding.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Hits left before a rock or the saucer dies.
     */
    public int shots;
    public int fireCooldown;
    public int turnSpeed;
    public int phase; //AI Ship states
    /**
     * Set on shots that wrapped or struck something; drawShots later returns them to shotPool.
     */
    public boolean dead;
    /**
     * Link in whichever list or pool currently holds this unit.
     */
    public Unit nextUnit = null;
    public static GameScreen game;
    /**
     * Units updated by updateAll; spawn pushes new ones on the front.
     */
    public static Unit activeUnits = null;
    public static Unit playerShots = null;
    public static Unit pendingUnits = null;
    public static Unit saucerShots = null;
    public static Unit unitPool = null;
    public static Particle particlePool = null;
    public static Unit shotPool = null;
    /**
     * Quarter wave that sinOf reads at indices 0 to 63. Callers treat its values as 20-bit
     * fractions; scaledSine[r][i] holds the same wave times r, in whole pixels.
     */
    public static int[] sineTable;
    public static byte[][] scaledSine;
    public static final int mapWidth = GameScreen.screenWidth;
    public static final int mapHeight = GameScreen.screenHeight;
    /**
     * Which of the saucer's 15 sprite cells are drawn this frame.
     */
    public static boolean[] cellHit;
    public static final int[] launchSpeeds = {0, 5, 10, 15, 20};
    public static final int[] speeds = {45, 50, 55, 60, 65, 70, 75, 80, 90, 100, 110, 120, 130, 140, 150};
    public static final int[] rockSizeRanges = {15, 15, 16, 16, 17, 17, 18, 18, 19, 20};
    /**
     * Parsed as (mapWidth + 30) << 20, because + binds tighter than <<. This is the jump that
     * carries a unit from 15 pixels past one edge to the matching point past the other edge.
     */
    public static final int wrapWidth = mapWidth + 30 << 20;
    public static final int wrapHeight = mapHeight + 30 << 20;
    /**
     * The nose vertex sits at the heading and the two rear vertices at plus and minus 393216,
     * three eighths of a turn. The flame's vertices lie at 7/16, 1/2 and 9/16 of a turn, behind
     * the ship, with the middle one reaching farthest.
     */
    public static final int[] playerAngles = {0, 393216, -393216};
    public static final int[] playerRadii = {7, 8, 8};
    public static final int[] flameAngles = {458752, 524288, 589824};
    public static final int[] flameRadii = {9, 13, 9};
    /**
     * Per-level tables read through pickByLevel, in whole timer units and shifted left 20 when
     * used. fireDelays is shifted only 19, so each of its entries counts half units.
     */
    public static final int[] idleTimes = {30, 25, 20, 18, 16, 14, 12, 10, 8, 5, 4, 3, 2, 1};
    public static final int[] cruiseTimes = {20, 18, 16, 14, 12, 10, 8, 6, 4, 2, 1};
    public static final int[] firingTimes = {10, 10, 10, 10, 10, 12, 14, 16, 18, 20, 25, 30};
    public static final int[] fireDelays = {6, 6, 6, 5, 4, 3, 3, 3, 2, 2};

    /**
     * Pops a Particle from particlePool, creating one if the pool is empty, pushes it onto the
     * front of segments and widens the bounding box to cover both endpoints.
     */
    public void addSegment(int x1, int y1, int x2, int y2) {
        if (particlePool == null) {
            particlePool = new Particle();
        }

        Particle segment = particlePool;
        particlePool = segment.spare;
        segment.spare = this.segments;
        this.segments = segment;
        segment.x1 = x1;
        segment.y1 = y1;
        segment.x2 = x2;
        segment.y2 = y2;
        if (x1 < this.minX) {
            this.minX = x1;
        }

        if (x2 < this.minX) {
            this.minX = x2;
        }

        if (x1 > this.maxX) {
            this.maxX = x1;
        }

        if (x2 > this.maxX) {
            this.maxX = x2;
        }

        if (y1 < this.minY) {
            this.minY = y1;
        }

        if (y2 < this.minY) {
            this.minY = y2;
        }

        if (y1 > this.maxY) {
            this.maxY = y1;
        }

        if (y2 > this.maxY) {
            this.maxY = y2;
        }

    }

    /**
     * Moves a unit from unitPool to the front of activeUnits. Type 1 gets radii starting at 5 and
     * 3 hits; other types get radii from 10 plus a level-dependent range, and 5 hits. x and y are
     * pixels, shifted by randomInt(10) - 5 before conversion to fixed point.
     */
    public static void spawn(int type, int x, int y) {
        if (unitPool == null) {
            unitPool = new Unit();
        }

        Unit unit = unitPool;
        unitPool = unit.nextUnit;
        unit.nextUnit = activeUnits;
        activeUnits = unit;
        unit.state = type;
        if (type == 1) {
            unit.randomize(5, 10);
            unit.shots = 3;
        } else {
            unit.randomize(10, pickByLevel(rockSizeRanges));
            unit.shots = 5;
        }

        unit.xPos = x + GameMidlet.randomInt(10) - 5 << 20;
        unit.yPos = y + GameMidlet.randomInt(10) - 5 << 20;
    }

    /**
     * Buckets (dx, dy) into 32 directions. The first chain picks 0 to 7 by slope, from 0 when |dy|
     * is more than eight times |dx| to 7 when |dx| is more than eight times |dy|. The signs then
     * keep that value when both are at most 0, mirror it to 8..15 when only dy > 0, add 16 when
     * both are positive, and mirror it to 24..31 when only dx > 0. Example: dx = 3, dy = -10; 3 <<
     * 1 = 6 < 10 gives 2, and 31 - 2 = 29.
     */
    public int directionIndex(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int index;
        if (absX << 3 < absY) {
            index = 0;
        } else if (absX << 2 < absY) {
            index = 1;
        } else if (absX << 1 < absY) {
            index = 2;
        } else if (absX < absY) {
            index = 3;
        } else if (absY << 3 < absX) {
            index = 7;
        } else if (absY << 2 < absX) {
            index = 6;
        } else if (absY << 1 < absX) {
            index = 5;
        } else {
            index = 4;
        }

        if (dx > 0) {
            if (dy > 0) {
                index += 16;
            } else {
                index = 31 - index;
            }
        } else if (dy > 0) {
            index = 15 - index;
        }

        return index;
    }

    /**
     * Adds velocity times elapsed, both 20-bit fixed point, then refreshes cellX and cellY.
     * Returns true after a wrap; for example, cellX = -16 moves xPos forward by mapWidth + 30
     * pixels, to about mapWidth + 14.
     */
    public boolean moveAndWrap(long elapsed) {
        boolean wrapped = false;
        this.xPos += (int)(elapsed * this.velX >> 20);
        this.yPos += (int)(elapsed * this.velY >> 20);
        this.cellX = this.xPos >> 20;
        this.cellY = this.yPos >> 20;
        if (this.cellX < -15) {
            this.xPos += wrapWidth;
            wrapped = true;
        }

        if (this.cellY < -15) {
            this.yPos += wrapHeight;
            wrapped = true;
        }

        if (this.cellX > mapWidth + 15) {
            this.xPos -= wrapWidth;
            wrapped = true;
        }

        if (this.cellY > mapHeight + 15) {
            this.yPos -= wrapHeight;
            wrapped = true;
        }

        return wrapped;
    }

    //Check if two units overlap
    public boolean overlaps(Unit other) {
        // A box test only; a unit in state 6 never matches, so debris collides with nothing.
        return other.state != 6 && other.minX <= this.maxX && other.maxX >= this.minX && other.minY <= this.maxY && other.maxY >= this.minY;
    }

    //line segment intersections for collision
    public void collideWith(Unit other) {
        // Outlines meet only where their boxes overlap; the per-segment boxes used below come from
        // computeBounds, which update runs first.
        if (this.overlaps(other)) {
            Particle seg = this.segments;

            // Splits insert new pieces into this list, so the count of 25 bounds how many pieces
            // are visited.
            for(int count = 0; seg != null && count < 25; ++count) {
                for(Particle otherSeg = other.segments; otherSeg != null; otherSeg = otherSeg.spare) {
                    if (!otherSeg.hidden && otherSeg.lastSplit != seg && seg.minX <= otherSeg.maxX && seg.maxX >= otherSeg.minX && seg.minY <= otherSeg.maxY && seg.maxY >= otherSeg.minY) {
                        // Solves a + tA*(aDelta) = b + tB*(bDelta) with 20-bit fractions. Example:
                        // seg (0,0)-(10,0) against (5,-5)-(5,5) gives numA = 50 << 20 and denA =
                        // 100 << 20, so tA = 524288, one half, and the hit lands at (5,0).
                        long ax = seg.x1 << 20;
                        long ay = seg.y1 << 20;
                        long bx = otherSeg.x1 << 20;
                        long by = otherSeg.y1 << 20;
                        long adx = (seg.x2 << 20) - ax;
                        long ady = (seg.y2 << 20) - ay;
                        long bdx = (otherSeg.x2 << 20) - bx;
                        long bdy = (otherSeg.y2 << 20) - by;
                        long numA = (bx - ax) * bdy - (by - ay) * bdx >> 20;
                        long denA = adx * bdy - ady * bdx >> 20;
                        // Parallel segments give a zero cross product; using 1 avoids dividing by
                        // zero, and the range tests then decide the outcome.
                        if (denA == 0L) {
                            denA = 1L;
                        }

                        long tA = (numA << 20) / denA;
                        // 1048576 stands for 1.0, so this accepts only points on seg itself; the
                        // tB test checks the same for otherSeg.
                        if (tA >= 0L && tA <= 1048576L) {
                            long numB = (ax - bx) * ady - (ay - by) * adx >> 20;
                            long denB = bdx * ady - bdy * adx >> 20;
                            if (denB == 0L) {
                                denB = 1L;
                            }

                            long tB = (numB << 20) / denB;
                            if (tB >= 0L && tB <= 1048576L) {
                                int hitX = (int)(ax + (adx * tA >> 20) >> 20);
                                int hitY = (int)(ay + (ady * tA >> 20) >> 20);
                                // A crossing exactly at an endpoint is not split, so no
                                // zero-length piece is made.
                                boolean atEndpoint = seg.x1 == hitX && seg.y1 == hitY || seg.x2 == hitX && seg.y2 == hitY;

                                if (!atEndpoint) {
                                    if (particlePool == null) {
                                        particlePool = new Particle();
                                    }

                                    // split the segment at the intersection point
                                    Particle split = particlePool;
                                    particlePool = split.spare;
                                    // The new piece is linked straight after seg, so the outer
                                    // loop visits it next and tests it against other as well.
                                    split.spare = seg.spare;
                                    seg.spare = split;
                                    split.x2 = seg.x2;
                                    split.y2 = seg.y2;
                                    seg.x2 = hitX;
                                    seg.y2 = hitY;
                                    split.x1 = seg.x2;
                                    split.y1 = seg.y2;
                                    split.hidden = seg.hidden;
                                    split.computeBounds();
                                    seg.computeBounds();
                                    // Remembers the new piece on otherSeg so the otherSeg.lastSplit !=
                                    // seg test skips comparing the two again; they already meet at
                                    // the split point.
                                    otherSeg.lastSplit = split;
                                }
                            }
                        }
                    }
                }

                // A piece whose midpoint lies inside other's outline is hidden, and hidden
                // segments are skipped when other tests this unit's outline.
                if (this.isInsidePolygon(seg.x1 + seg.x2 >> 1, seg.y1 + seg.y2 >> 1, other.segments)) {
                    seg.hidden = true;
                }

                seg = seg.spare;
            }

        }
    }

    //ray caster
    public boolean isInsidePolygon(int x, int y, Particle edge) {
        // Even-odd ray test. For the square (0,0) (10,0) (10,10) (0,10) and point (5,5), only the
        // right edge counts: 0 >= -50 matches endBelow, giving one crossing, so the point is
        // inside. Point (15,5) gets 0 >= 50, false, so no crossing and it is outside.
        int crossings = 0;
        for(; edge != null; edge = edge.spare) {
            // An edge counts only when y falls between its endpoints, using >= at one end so a
            // shared vertex is counted once.
            boolean startBelow = edge.y1 >= y;
            boolean endBelow = edge.y2 >= y;

            if (startBelow != endBelow) {
                boolean side = (edge.y2 - y) * (edge.x1 - edge.x2) >= (edge.x2 - x) * (edge.y1 - edge.y2);

                if (side == endBelow) {
                    ++crossings;
                }
            }
        }

        return (crossings & 1) == 1;
    }

    public boolean checkHits() {
        Unit unit = activeUnits;

        // Every path ends in a return, so the outer loop runs a single time.
        while(true) {
            while(unit != null) {
                if (!this.overlaps(unit)) {
                    unit = unit.nextUnit;
                } else {
                    // Only the player's vertices, the x1/y1 of each segment, are tested against
                    // the other outline.
                    for(Particle seg = this.segments; seg != null; seg = seg.spare) {
                        if (this.isInsidePolygon(seg.x1, seg.y1, unit.segments)) {
                            return true;
                        }
                    }

                    unit = unit.nextUnit;
                }
            }

            // Enemy shots inside the player's outline are marked dead so drawShots drops
            // them.
            for(unit = saucerShots; unit != null; unit = unit.nextUnit) {
                if (this.maxX >= unit.cellX && this.maxY >= unit.cellY && this.minX <= unit.cellX + 1 && this.minY <= unit.cellY + 1 && this.isInsidePolygon(unit.cellX, unit.cellY, this.segments)) {
                    unit.dead = true;
                    return true;
                }
            }

            // The saucer can only hit while on screen, phase not 0, and it explodes on contact.
            Unit saucer = game.saucer;
            if (saucer.phase != 0 && this.overlaps(saucer)) {
                saucer.explodeBurst();
                return true;
            }

            return false;
        }
    }

    /**
     * 262144 is a quarter turn, so cosine is sine read a quarter turn ahead.
     */
    public static int cosOf(int angle) {
        return sinOf(angle + 262144);
    }

    public static int cosScaled(int angle, int radius) {
        return sinScaled(angle + 262144, radius);
    }

    //Fill the object pools and precompute sine tables
    public static void init(GameScreen screen) {
        game = screen;
        // Pools are filled only while unitPool is null; clearAll sets it back to null, so a later
        // init rebuilds everything.
        if (unitPool == null) {
            for(int i = 0; i < 16; ++i) {
                Unit unit = new Unit();
                unit.nextUnit = unitPool;
                unitPool = unit;
            }

            for(int i = 0; i < 100; ++i) {
                Particle particle = new Particle();
                particle.spare = particlePool;
                particlePool = particle;
            }

            for(int i = 0; i < 8; ++i) {
                Unit sprite = new Unit();
                sprite.nextUnit = shotPool;
                shotPool = sprite;
            }

            sineTable = GameMidlet.loadIntArray("/k30.hex");
            scaledSine = new byte[35][64];

            for(int radius = 0; radius < 35; ++radius) {
                for(int step = 0; step < 64; ++step) {
                    // step << 12 turns the quarter index back into an angle; for example, radius 8
                    // at step 63 stores sinOf(63 << 12) * 8 >> 20.
                    scaledSine[radius][step] = (byte)(sinOf(step << 12) * radius >> 20);
                }
            }

            cellHit = new boolean[15];
        }
    }

    //Value for the current level, clamped to the last entry
    public static int pickByLevel(int[] values) {
        // Level 1 reads index 0, and a level past the end reads the last entry; speeds at level 20
        // gives index 14, which is 150. game.level must be at least 1.
        return values[Math.min(game.level - 1, values.length - 1)];
    }

    public void fireShot() {
        // Shots come from the 8-entry shotPool shared by both shot lists; when it is empty no
        // shot is fired.
        if (shotPool != null) {
            Unit sprite = shotPool;
            shotPool = shotPool.nextUnit;
            sprite.nextUnit = playerShots;
            playerShots = sprite;
            sprite.state = 5;
            // The shot starts 14 pixels out along the heading, past the nose at radius 7, and
            // moves at 200 pixels per timer unit.
            sprite.xPos = this.xPos + (sinScaled(this.heading, 14) << 20);
            sprite.yPos = this.yPos + (cosScaled(this.heading, 14) << 20);
            sprite.velX = sinOf(this.heading) * 200;
            sprite.velY = cosOf(this.heading) * 200;
            sprite.cellX = sprite.xPos >> 20;
            sprite.cellY = sprite.yPos >> 20;
            sprite.dead = false;
        }
    }

    public void die() {
        // spread is handed to each segment's setup: 8 for a rock of state 2, 4 otherwise.
        int spread = 4;
        if (this.state == 1) {
            game.addScore(30);
        }

        if (this.state == 2) {
            spawn(1, this.cellX, this.cellY);
            spawn(1, this.cellX, this.cellY);
            spread = 8;
            game.addScore(50);
        }

        if (this.state == 7) {
            game.addScore(200);
        }

        // State 6 makes update animate the pieces and makes draw keep them between frames.
        this.state = 6;

        for(Particle seg = this.segments; seg != null; seg = seg.spare) {
            seg.setup(spread);
        }

    }

    public void randomize(int baseLength, int lengthRange) {
        // Each velocity component falls in half the level speed either side of zero.
        int speed = pickByLevel(speeds) << 20;
        this.velX = GameMidlet.randomInt(speed) - (speed >> 1);
        this.velY = GameMidlet.randomInt(speed) - (speed >> 1);
        if (this.segmentLengths == null) {
            this.segmentLengths = new int[6];
        }

        if (this.angles == null) {
            this.angles = new int[6];
        }

        for(int i = 0; i < this.segmentLengths.length; ++i) {
            this.segmentLengths[i] = baseLength + GameMidlet.randomInt(lengthRange);
            // Six vertices evenly spaced 174762 apart, with random radii, give an irregular
            // hexagon.
            this.angles[i] = i * (1048576 / this.segmentLengths.length);
        }

        this.heading = GameMidlet.randomInt(1048576);
        // Spin rate in heading units per timer unit, starting at 52428.
        this.turnSpeed = 52428 + GameMidlet.randomInt(209715);
    }

    public void initPlayer() {
        this.state = 3;
        this.segmentLengths = playerRadii;
        this.angles = playerAngles;
        // x is the centre of the map (mapWidth << 19 is half of mapWidth << 20), and y is six
        // tenths down.
        this.xPos = mapWidth << 19;
        this.yPos = (mapHeight * 6 << 20) / 10;
        this.velX = 0;
        this.velY = -pickByLevel(launchSpeeds) << 20;
        // A half turn makes cosOf negative, so the nose points toward smaller y and the ship moves
        // that way at launch speed.
        this.heading = 524288;
        // Three timer units before checkHits starts running.
        this.timer = 3145728;
    }

    public void initFlame(Unit parent) {
        this.state = 4;
        this.segmentLengths = flameRadii;
        this.angles = flameAngles;
        this.xPos = parent.xPos;
        this.yPos = parent.yPos;
        this.heading = parent.heading;
    }

    public void initSaucer() {
        this.state = 7;
        // 62914560 is 60 << 20, so each component is offset by -30 << 20 around zero.
        this.velX = GameMidlet.randomInt(62914560) - 31457280;
        this.velY = GameMidlet.randomInt(62914560) - 31457280;
        this.shots = 1;
        this.phase = 0;
        this.timer = pickByLevel(idleTimes) << 20;
    }

    public void fireAtPlayer() {
        if (shotPool != null) {
            Unit sprite = shotPool;
            shotPool = shotPool.nextUnit;
            sprite.nextUnit = saucerShots;
            saucerShots = sprite;
            // Index << 15 turns 32 directions into a full 1048576 turn; +16384 is half a step.
            // Example: index 16 gives 540672, just past a half turn, so the shot heads up when
            // this is below game.player.
            int angle = (this.directionIndex(this.cellX - game.player.cellX, this.cellY - game.player.cellY) << 15) + 16384;
            sprite.state = 5;
            // The +7 and +4 move the muzzle to the middle of the 15 by 9 sprite that drawSaucer
            // draws from cellX and cellY.
            sprite.xPos = this.xPos + (sinScaled(angle, 8) + 7 << 20);
            sprite.yPos = this.yPos + (cosScaled(angle, 8) + 4 << 20);
            sprite.velX = sinOf(angle) * 100;
            sprite.velY = cosOf(angle) * 100;
            sprite.cellX = sprite.xPos >> 20;
            sprite.cellY = sprite.yPos >> 20;
            sprite.dead = false;
        }
    }

    public void draw(Graphics g) {
        Particle seg = this.segments;
        if (this.state == 7) {
            this.drawSaucer(g, game.saucerSprite);
        }

        while(seg != null) {
            seg.draw(g);
            Particle nextSeg = seg.spare;
            // Live outlines are rebuilt by the next update, so their segments go back to the pool
            // reset to white; debris keeps its list.
            if (this.state != 6) {
                seg.spare = particlePool;
                particlePool = seg;
                seg.color = 0xFFFFFF;
            }

            seg = nextSeg;
        }

        if (this.state != 6) {
            this.segments = null;
        }

    }

    /**
     * Removes dead shots into shotPool and draws the rest as 2x2 white squares. The caller
     * must store the returned head, because the first node may have been removed.
     */
    public static Unit drawShots(Graphics g, Unit head) {
        Unit previous = null;
        Unit following;

        for(Unit current = head; current != null; current = following) {
            following = current.nextUnit;
            if (current.dead) {
                if (previous == null) {
                    head = current.nextUnit;
                } else {
                    previous.nextUnit = current.nextUnit;
                }

                current.nextUnit = shotPool;
                shotPool = current;
            } else {
                previous = current;
                g.setColor(0xFFFFFF);
                GameScreen.fillScaledRect(g, current.cellX, current.cellY, 2, 2);
            }
        }

        return head;
    }

    public void drawSaucer(Graphics g, SpriteSheet sheet) {
        // Hides each 3-pixel cell whose centre lies inside an overlapping rock. Example: cell 7 is
        // row 1, column 2; it is sampled at (cellX + 7, cellY + 4) and drawn at (cellX + 6, cellY
        // + 3).
        if (this.phase != 0) {
            Unit unit = activeUnits;

            for(int i = 0; i < 15; ++i) {
                cellHit[i] = true;
            }

            while(unit != null) {
                if (!this.overlaps(unit)) {
                    unit = unit.nextUnit;
                } else {
                    int y = this.cellY + 1;
                    int cell = 0;

                    for(int row = 0; row < 3; ++row) {
                        int x = this.cellX + 1;

                        for(int col = 0; col < 5; ++col) {
                            if (cellHit[cell] && this.isInsidePolygon(x, y, unit.segments)) {
                                cellHit[cell] = false;
                            }

                            x += 3;
                            ++cell;
                        }

                        y += 3;
                    }

                    unit = unit.nextUnit;
                }
            }

            int y = this.cellY;
            int cell = 0;

            for(int row = 0; row < 3; ++row) {
                int x = this.cellX;

                for(int col = 0; col < 5; ++col) {
                    if (cellHit[cell]) {
                        sheet.drawFrame(g, cell, x, y);
                    }

                    x += 3;
                    ++cell;
                }

                y += 3;
            }

        }
    }

    public static void clearAll() {
        // Dropping unitPool to null lets init rebuild the pools and tables.
        game = null;
        activeUnits = null;
        playerShots = null;
        pendingUnits = null;
        saucerShots = null;
        unitPool = null;
        particlePool = null;
        shotPool = null;
        sineTable = null;
        scaledSine = null;
        cellHit = null;
    }

    /**
     * Pushes every unit of the list onto shotPool; the caller must clear its own head afterwards,
     * as clearUnits does.
     */
    public static void recycle(Unit head) {
        while(head != null) {
            Unit unit = head;
            head = head.nextUnit;
            unit.nextUnit = shotPool;
            shotPool = unit;
        }

    }

    public void freeSegments() {
        while(this.segments != null) {
            Particle seg = this.segments;
            this.segments = seg.spare;
            seg.spare = particlePool;
            particlePool = seg;
            seg.reset();
        }
    }

    public static void clearUnits() {
        Unit unit;
        // The loop's update clause frees the segments of the unit that was just moved into
        // unitPool.
        for(; activeUnits != null; unit.freeSegments()) {
            unit = activeUnits;
            activeUnits = unit.nextUnit;
            unit.nextUnit = unitPool;
            unitPool = unit;
        }

        recycle(playerShots);
        recycle(saucerShots);
        playerShots = null;
        saucerShots = null;
    }

    public void accelerate(long elapsed) {
        // Thrust of 160 pixels per timer unit squared, along the heading.
        this.velX = (int)(this.velX + (elapsed * sinOf(this.heading) * 160L >> 20));
        this.velY = (int)(this.velY + (elapsed * cosOf(this.heading) * 160L >> 20));
    }

    public void turn(long elapsed, boolean clockwise) {
        // 524288 per timer unit is half a turn.
        int delta = (int)(elapsed * 524288L >> 20);
        if (clockwise) {
            this.heading += delta;
        } else {
            this.heading -= delta;
        }

    }

    public static int sinOf(int angle) {
        int step = angle >> 12 & 255;
        // Mirrors the quarter table across all 256 steps; for example, step 100 reads table[27],
        // and step 200 reads -table[55].
        return step < 64 ? sineTable[step] : (step < 128 ? sineTable[127 - step] : (step < 192 ? -sineTable[step - 128] : -sineTable[63 - (step - 192)]));
    }

    public static int sinScaled(int angle, int radius) {
        int step = angle >> 12 & 255;
        // Same mirroring as sinOf, applied to scaledSine for the given radius.
        return step < 64 ? scaledSine[radius][step] : (step < 128 ? scaledSine[radius][127 - step] : (step < 192 ? -scaledSine[radius][step - 128] : -scaledSine[radius][63 - (step - 192)]));
    }

    public void explodeBurst() {
        // The saucer builds no outline, so five zero-length segments at its cell supply the pieces
        // that die turns into debris.
        this.addSegment(this.cellX, this.cellY, this.cellX, this.cellY);
        this.addSegment(this.cellX, this.cellY, this.cellX, this.cellY);
        this.addSegment(this.cellX, this.cellY, this.cellX, this.cellY);
        this.addSegment(this.cellX, this.cellY, this.cellX, this.cellY);
        this.addSegment(this.cellX, this.cellY, this.cellX, this.cellY);
        this.die();
    }

    /**
     * Returns true only when debris has expired, which tells updateAll to move the unit back to
     * unitPool.
     */
    public boolean update(long elapsed) {
        this.moveAndWrap(elapsed);
        switch(this.state) {
            case 0:
                return false;
            case 1:
            case 2:
                this.heading = (int)(this.heading + (elapsed * this.turnSpeed >> 20));
                break;
            case 6:
                for(Particle seg = this.segments; seg != null; seg = seg.spare) {
                    seg.update(elapsed);
                }

                // Only the head segment's life is checked to decide when all the debris is gone.
                if (this.segments.life == 0) {
                    this.freeSegments();
                    return true;
                }

                return false;
            case 7:
                this.updateSaucer(elapsed);
                return false;
            default:
                break;
        }

        // Resets the box so the addSegment calls below rebuild it from scratch.
        this.maxY = Integer.MIN_VALUE;
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        // Vertex i sits at heading + angles[i] and radius segmentLengths[i], with x taken from
        // sine and y from cosine, the same as in fireShot.
        int angle = this.heading + this.angles[0];
        int firstX = sinScaled(angle, this.segmentLengths[0]);
        int firstY = cosScaled(angle, this.segmentLengths[0]);
        int lastX = firstX;
        int lastY = firstY;

        for(int i = 1; i < this.segmentLengths.length; ++i) {
            angle = this.heading + this.angles[i];
            int pointX = sinScaled(angle, this.segmentLengths[i]);
            int pointY = cosScaled(angle, this.segmentLengths[i]);
            this.addSegment(this.cellX + lastX, this.cellY + lastY, this.cellX + pointX, this.cellY + pointY);
            lastX = pointX;
            lastY = pointY;
        }

        // The flame stays an open V with no closing edge; its two segments are the two newest, and
        // they are colored red.
        if (this.state == 4) {
            this.segments.color = 0xFF0000;
            this.segments.spare.color = 0xFF0000;
            return false;
        } else {
            this.addSegment(this.cellX + lastX, this.cellY + lastY, this.cellX + firstX, this.cellY + firstY);
            if (this.state == 3) {
                this.timer = (int)(this.timer - elapsed);
                if (this.timer < 0) {
                    this.timer = 0;
                    if (this.checkHits()) {
                        this.die();
                        game.lives--;
                    }
                }

                return false;
            } else {
                // Each player shot inside the rock is marked dead and removes one hit.
                for(Unit bullet = playerShots; bullet != null; bullet = bullet.nextUnit) {
                    if (this.isInsidePolygon(bullet.cellX, bullet.cellY, this.segments)) {
                        bullet.dead = true;
                        --this.shots;
                        if (this.shots == 0) {
                            this.die();
                            return false;
                        }
                    }
                }

                // collideWith needs per-segment boxes, and the player path above never computes
                // them.
                for(Particle seg = this.segments; seg != null; seg = seg.spare) {
                    seg.computeBounds();
                }

                // Only units ahead of this one in activeUnits are tested; updateAll has already
                // rebuilt their outlines this frame, so each pair is handled once.
                for(Unit unit = activeUnits; unit != this; unit = unit.nextUnit) {
                    this.collideWith(unit);
                }

                return false;
            }
        }
    }

    public static void updateAll(long elapsed) {
        Unit previous = null;
        Unit following;

        // following is read before update, because die can push new units onto the list and a
        // finished unit is relinked into unitPool.
        for(Unit current = activeUnits; current != null; current = following) {
            following = current.nextUnit;
            if (current.update(elapsed)) {
                if (previous == null) {
                    activeUnits = following;
                } else {
                    previous.nextUnit = following;
                }

                current.nextUnit = unitPool;
                unitPool = current;
            } else {
                previous = current;
            }
        }

        for(Unit bullet = playerShots; bullet != null; bullet = bullet.nextUnit) {
            // A shot that wraps is retired, so it never crosses the screen twice.
            if (bullet.moveAndWrap(elapsed)) {
                bullet.dead = true;
            }
        }

        for(Unit bullet = saucerShots; bullet != null; bullet = bullet.nextUnit) {
            if (bullet.moveAndWrap(elapsed)) {
                bullet.dead = true;
            }
        }

    }

    public void updateSaucer(long elapsed) {
        this.timer = (int)(this.timer - elapsed);
        this.fireCooldown = (int)(this.fireCooldown - elapsed);
        if (this.phase == 0) {
            if (this.timer < 0) {
                this.phase = 1;
                // Enters 15 pixels left of the screen at a random height.
                this.cellX = -15;
                this.cellY = GameMidlet.randomInt(mapHeight);
                this.xPos = this.cellX << 20;
                this.yPos = this.cellY << 20;
                // Keeps overlaps false for the rest of this frame; the real box is set on the next
                // update.
                this.maxX = -100;
                this.timer = pickByLevel(cruiseTimes) << 20;
            }
        } else {
            if (this.moveAndWrap(elapsed) && this.phase == 3) {
                this.phase = 0;
                this.timer = pickByLevel(idleTimes) << 20;
                return;
            }

            // Firing happens only in phase 2; the cooldown counts down in every phase.
            if (this.phase == 2 && this.fireCooldown < 0) {
                this.fireCooldown = pickByLevel(fireDelays) << 19;
                this.fireAtPlayer();
            }

            if (this.timer < 0) {
                // Phase 2 is tested before phase 1, so a saucer that just moved to 2 can't skip
                // straight to 3 in the same frame.
                if (this.phase == 2) {
                    this.phase = 3;
                }

                if (this.phase == 1) {
                    this.phase = 2;
                    this.timer = pickByLevel(firingTimes) << 20;
                    this.fireCooldown = pickByLevel(fireDelays) << 19;
                }
            }

            // 15x9 box inset by one pixel, matching the 5x3 grid of 3-pixel cells in drawSaucer.
            this.minX = this.cellX + 1;
            this.maxX = this.cellX + 15 - 2;
            this.minY = this.cellY + 1;
            this.maxY = this.cellY + 9 - 2;

            for(Unit bullet = playerShots; bullet != null; bullet = bullet.nextUnit) {
                if (this.maxX >= bullet.cellX && this.maxY >= bullet.cellY && this.minX <= bullet.cellX + 1 && this.minY <= bullet.cellY + 1) {
                    bullet.dead = true;
                    --this.shots;
                    if (this.shots == 0) {
                        this.explodeBurst();
                        return;
                    }
                }
            }
        }

    }
}
