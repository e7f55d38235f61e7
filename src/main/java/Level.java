/*
 * Holds one level's play state: collectable cells, dig-hole timers, moving platforms, teleporters,
 * ghosts, bullets, floating pickups, background stars and power-up countdowns. The constructor
 * builds sprite pools and loads their images once, load then fills them from a stream and
 * registers them with GameScreen.tileMap, reset restores a loaded level for another try, and
 * update advances everything by one step. Most state is static and shared with GameScreen and
 * other classes, and the constructor must run before load, and load before reset or update. Cell
 * and tile positions are in 16-pixel tiles, turned into pixels with << 4.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Level {

    /**
     * Capacity of the cells table; each cell takes three bytes, with the type in the low four bits
     * of the first and 0x40 marking a collected cell.
     */
    public static final int MAX_CELLS = 50;

    /* three bytes per cell: type, x, y */
    public static byte[] cells = new byte[MAX_CELLS * 3];
    /**
     * Cells [0, cellCount - tailCount) are shown when loaded; the rest stay hidden until a hole is
     * dug on their tile.
     */
    private int cellCount;

    /**
     * Counts only cells of type 0 and 1 before the first special cell.
     */
    private int treasureCount;
    public static int tailCount; /* cells from firstSpecial to the end */
    /**
     * Stays 0 while no special cell has been read, so 0 also means the level has none.
     */
    public static int firstSpecial; /* first special cell */
    /**
     * treasuresLeft counts down in applyCell and is then reused by advanceGoal as a step delay.
     */
    public static int hiddenFound, treasuresLeft;

    private static final int MAX_TIMERS = 10;
    /**
     * Four shorts per slot: state (0 free, 1 waiting, 2 dig animation, 3 regrowth animation, 4
     * waiting to start regrowth), tile x, tile y, and the countdown used in state 1.
     */
    private short[] timers = new short[MAX_TIMERS * 4];
    /**
     * Loops over timers stop after seeing this many nonzero slots, so it must match the count of
     * slots whose state is not 0.
     */
    public int activeTimers;

    public static AnimatedSprite digSprite = new AnimatedSprite();
    public static AnimatedSprite effectSprite = new AnimatedSprite();
    /**
     * The dig sprite plays these frames backwards from 4 and the effect forwards from 0; update
     * relies on the frame index coming back to its start to detect the end.
     */
    private static byte[] indexOrder = new byte[] {
        0, 1, 2, 3,
        4
    };

    /**
     * One delay shared by the dig and regrowth animations; reset to 2, so each frame lasts three
     * updates.
     */
    private int holeFrameDelay;

    /**
     * Each platform's lanes entry holds lower and upper bound in tiles, direction (0 left, 1 up, 2
     * right, 3 down) and a pause countdown.
     */
    private static final int MAX_PLATFORMS = 4;
    /* per platform: two bounds, direction, pause */
    private byte[] lanes = new byte[MAX_PLATFORMS * 4];

    public static AnimatedSprite[] platforms = new AnimatedSprite[MAX_PLATFORMS];
    public static int platformCount;

    public static AnimatedSprite goalSprite;
    /**
     * Pixel row where the goal appears once all treasures are taken.
     */
    public static int goalY;
    private static final byte[] pairOrder = {0, 1};

    private static final int MAX_TELEPORTERS = 3;
    /**
     * Sprites come in pairs: entries 2k and 2k+1 share one image.
     */
    public static AnimatedSprite[] teleporters = new AnimatedSprite[MAX_TELEPORTERS * 2];
    private int teleporterCount;

    private static final int MAX_ENEMIES = 4;
    /**
     * A fixed pool; only the first enemyCount ghosts are loaded and updated.
     */
    public static Ghost[] enemies = new Ghost[MAX_ENEMIES];
    public static int enemyCount;

    private static final byte[] idleFrames = {0};
    private static final byte[] hitFrames = {0, 1, 2, 3};

    private Image bulletRight, bulletLeft;
    private Image bulletHitImage;

    private static final int MAX_BULLETS = 3;
    private AnimatedSprite[] bullets = new AnimatedSprite[MAX_BULLETS];
    /**
     * Signed pixels per update along x; 0 means the bullet has hit something and is playing its
     * hit animation.
     */
    private byte[] bulletSpeeds = new byte[MAX_BULLETS];

    /**
     * Must equal the number of visible bullets, since update's bullet loop stops after that many.
     */
    public static int bulletCount;

    private static final int MAX_STARS = 30;
    /**
     * An x of -1 marks an inactive star waiting for its starTimers entry to run out.
     */
    private static short[] starX = new short[MAX_STARS];
    private static short[] starY = new short[MAX_STARS];
    private static byte[] starTimers = new byte[MAX_STARS];

    public static final int MAX_PICKUPS = 5;
    private AnimatedSprite[] pickups = new AnimatedSprite[MAX_PICKUPS];
    /**
     * Updates left for each pickup to float; 0 marks a free slot.
     */
    private byte[] pickupTimers = new byte[MAX_PICKUPS];
    private int pickupCount;

    private TileAnimation scenery = new TileAnimation();

    /**
     * These countdowns are set to 300 by applyCell and decremented once per update.
     */
    public static short freezeTimer;
    public static short shieldTimer;
    public static short speedTimer;

    /**
     * GameScreen.instance must already exist; resourceIndex is set to 2 before any image is loaded
     * from it.
     */
    public Level() throws IOException {
        GameScreen gameScreen = GameScreen.instance;
        GameScreen.resourceIndex = 2;
        int i;
        Image image = null;

        effectSprite.setFrames(indexOrder);
        digSprite.setFrames(indexOrder);

        image = gameScreen.createPngImage(18, 19, 0);
        digSprite.setSheet(gameScreen.createPngImage(0, 1, 0), 16, 16);
        // The effect reuses the dig sprite's sheet instead of loading a second copy.
        effectSprite.setSheet(digSprite.sheet, 16, 16);

        /* initialize other sprites */
        for (i = 0; i < MAX_PLATFORMS; ++i)
            platforms[i] = new AnimatedSprite(image);

        // A new image is loaded only for even i, so each pair uses image 7 + k; for example i = 2
        // and 3 both use createPngImage(6, 8, 0).
        for (i = 0; i < MAX_TELEPORTERS * 2; ++i) {
            if ((i & 1) == 0)
                image = gameScreen.createPngImage(6, 7 + (i >> 1), 0);

            teleporters[i] = new AnimatedSprite(image, 16, 16);
            teleporters[i].setFrames(pairOrder);
            teleporters[i].setHitBox(4, 4, 8, 12);
        }

        bulletRight = gameScreen.createPngImage(10, 11, 0);
        bulletLeft = gameScreen.createPngImage(10, 11, 1);
        bulletHitImage = gameScreen.createPngImage(12, 13, 0);
        // Bullets get their sheets later in spawnBullet.
        i = MAX_BULLETS;
        while (i-- != 0) bullets[i] = new AnimatedSprite();

        goalSprite = new AnimatedSprite(gameScreen.createPngImage(4, 5, 0), 16, 16);
        goalSprite.setHitBox(5, 6, 6, 10);

        image = gameScreen.createPngImage(14, 15, 0);
        // All four arrows share one sheet and differ only by frame: left 1, up 2, down 3, while
        // right keeps its initial frame.
        GameScreen.leftArrow = new AnimatedSprite(image, 12, 12);
        GameScreen.leftArrow.frameIndex = 1;

        GameScreen.rightArrow = new AnimatedSprite(image, 12, 12);

        GameScreen.upArrow = new AnimatedSprite(image, 12, 12);
        GameScreen.upArrow.frameIndex = 2;
        GameScreen.downArrow = new AnimatedSprite(image, 12, 12);
        GameScreen.downArrow.frameIndex = 3;

        image = gameScreen.createPngImage(16, 17, 0);
        // Pickup frames are 16 by 7; addPickup picks the frame for the kind collected.
        i = MAX_PICKUPS;
        while (i-- != 0) pickups[i] = new AnimatedSprite(image, 16, 7);

        i = MAX_ENEMIES;
        while (i-- != 0) enemies[i] = new Ghost();
    }

    /**
     * Reads the level in a fixed order: goal position, ghosts, cells, platforms, teleporters, then
     * scenery; each value is one byte from in.read(), and changing the order breaks the format.
     */
    public final void load(DataInputStream in) throws IOException {
        int i;
        int k;

        GameScreen.tileMap.add(GameScreen.leftArrow);
        GameScreen.tileMap.add(GameScreen.rightArrow);
        GameScreen.tileMap.add(GameScreen.upArrow);
        GameScreen.tileMap.add(GameScreen.downArrow);
        GameScreen.tileMap.add(GameScreen.player.motion);

        i = MAX_PICKUPS;
        while (i-- != 0) {
            pickups[i].visible = false;
            GameScreen.tileMap.add(pickups[i]);
            pickupTimers[i] = 0;
        }

        // No pickups or bullets carry over from a previous level.
        pickupCount = bulletCount = 0;

        i = MAX_BULLETS;
        while (i-- != 0) {
            bullets[i].visible = false;
            GameScreen.tileMap.add(bullets[i]);
        }

        // The goal stays hidden until the last treasure is taken.
        goalSprite.visible = false;
        goalSprite.posX = in.read() << 4;
        goalY = in.read() << 4;

        /* load enemies */

        enemyCount = in.read();

        // Each ghost reads its own bytes, so ghost data sits between the goal and the cell count.
        if (enemyCount != 0)
            for (i = 0; i < enemyCount; ++i)
                enemies[i].load(in);

        /* load cells */
        k = cellCount = in.read();
        // Clearing firstSpecial first matters because the loop below uses 0 to mean no special
        // cell seen yet.
        firstSpecial = 0;
        hiddenFound = treasureCount = 0;

        int type;
        // i starts at -1 so the pre-increments write bytes 0, 1, 2 for the first cell; the current
        // cell index is cellCount - k, e.g. with cellCount 5 the first pass has k = 5 and index 0.
        for (i = -1; k > 0; --k) {
            cells[++i] = (byte) (type = in.read());
            cells[++i] = (byte) in.read();
            cells[++i] = (byte) in.read();

            // Once a type of 11 or more is read, it and every later cell are stored but neither
            // counted nor shown; markTile reveals them when a hole is dug on their tile.
            if (firstSpecial == 0) {
                if (type < 11) {
                    if (type == 0 || type == 1)
                        ++treasureCount;

                    markCell(cellCount - k, true);
                } else firstSpecial = cellCount - k;
            }
        }

        treasuresLeft = treasureCount;
        // Example: 12 cells with the first special at 9 give 3 hidden cells.
        tailCount = (firstSpecial != 0) ?
                        (cellCount - firstSpecial) :
                        0;

        /* load platforms */
        platformCount = in.read();

        k = 0;
        // Each platform reads lower bound, upper bound and direction into lanes, then its fixed
        // coordinate on the other axis.
        for (i = 0; i < platformCount; ++i, k += 4) {
            /* read both bounds and the direction; the pause starts at 0 */
            for (int j = 0; j < 3; ++j) lanes[k + j] = (byte) in.read();
            lanes[k + 3] = 0;

            /* fixed coordinate on the other axis */
            int startY = in.read() << 4;

            /* move platforms to their start positions */
            AnimatedSprite platform = platforms[i];

            // Even directions are horizontal with y fixed; a platform starts at the upper bound
            // when moving left or up and at the lower bound otherwise. Example: bounds 2 and 8
            // with direction 0 start at x = 128, y = startY; odd directions put startY in x
            // instead.
            if ((lanes[k + 2] & 1) == 0)
                    platform.setPosition(lanes[k + ((lanes[k + 2] == 0) ? 1 : 0)] << 4, startY);
            else platform.setPosition(startY, lanes[k + ((lanes[k + 2] == 1) ? 1 : 0)] << 4);

            GameScreen.tileMap.add(platform);
        }

        effectSprite.visible = digSprite.visible = false;
        activeTimers = 0;
        k = MAX_TIMERS;
        i = 0;
        // Only each slot's state is cleared; openHole overwrites the other three shorts when it
        // reuses a slot.
        while (k-- != 0) {
            timers[i] = 0;
            i += 4;
        }

        /* Load teleporters */
        i = teleporterCount = in.read() << 1;

        // teleporterCount counts sprites, twice the pair count read.
        for (k = 0; k < i; ++k) {
            Sprite sprite = teleporters[k];
            GameScreen.tileMap.add(sprite);
            sprite.posX = in.read() << 4;
            sprite.posY = in.read() << 4;
        }

        scenery.load(in);

        GameScreen.tileMap.add(goalSprite);
        GameScreen.tileMap.add(digSprite);
        GameScreen.tileMap.add(effectSprite);
        GameScreen.tileMap.add(scenery);
        GameScreen.tileMap.add(Maze.renderer);

        for (i = 0; i < MAX_STARS; ++i) {
            // The unsigned shift keeps x in 0..173, while y may be negative because % keeps the
            // sign of a negative random value.
            starX[i] = (short) ((GameScreen.random.nextInt() >>> 1) % (176 - 2));
            starY[i] = (short) (GameScreen.random.nextInt() % (204 - 2));
        }

        speedTimer = shieldTimer = freezeTimer = 0;
    }

    /**
     * Puts a loaded level back into its starting state without rereading the stream.
     */
    public final void reset() {
        int i;

        for (i = 0; i < enemyCount; ++i)
            enemies[i].reset();

        /* reset cell flags */
        i = 0;
        // Walks only the shown cells; power-up types 2 to 8 lose their flag bits and reappear,
        // while collected treasures stay collected.
        for (int j = 0; j < cellCount - tailCount; ++j, i += 3) {
            int cell = (cells[i] & 0x0f);
            if (cell >= 2 && cell <= 8) {
                cells[i] &= 0x0f;
                markCell(j, true);
            }
        }

        /* remove timers */
        i = 0;
        int j = activeTimers;
        // Each active slot is cleared and its tile restored with the same setTile call update uses
        // when a brick grows back.
        while (j != 0) {
            if (timers[i] != 0) {
                --j;
                timers[i] = 0;
                GameScreen.tileData.setTile(timers[i + 1], timers[i + 2],
                        false, true);
            }

            i += 4;
        }

        /* hide the dig sprites */
        activeTimers = 0;
        effectSprite.visible = digSprite.visible = false;

        /* remove all bullets */
        bulletCount = 0;
        i = MAX_BULLETS;

        while (i-- != 0) bullets[i].visible = false;

        speedTimer = shieldTimer = freezeTimer = 0;
    }

    /* update level's sprites */
    public final void update() {

        // The speed power-up sets speed 4 in applyCell; when its countdown expires the player
        // returns to speed 3.
        if (freezeTimer != 0) --freezeTimer;
        if (shieldTimer != 0) --shieldTimer;
        if (speedTimer != 0)
            if (--speedTimer == 0)
                GameScreen.player.speed = 3;

        int i, j, k;

        /* update platforms */
        k = 0;
        for (i = 0; i < platformCount; ++i) {
            AnimatedSprite platform = platforms[i];

            // A platform moves only when not paused, or on the update its pause reaches 0, so it
            // rests 30 updates at each end.
            if (lanes[k + 3] == 0 || --lanes[k + 3] == 0) {
                if ((j = lanes[k + 2]) <= 1) {
                    if (j == 0) platform.posX -= 2;
                    else platform.posY -= 2;

                    if (j == 0) j = platform.posX;
                    else j = platform.posY;

                    // Positions start on a bound times 16 and move by 2, so they reach the other
                    // bound exactly and the equality test works.
                    if (j == (lanes[k + 0] << 4)) {
                        // Adding 2 modulo 4 reverses the direction: left 0 becomes right 2, down 3
                        // becomes up 1.
                        lanes[k + 2] = (byte) ((lanes[k + 2] + 2) & 3);
                        lanes[k + 3] = 30;
                    }
                } else {
                    if (j == 2) platform.posX += 2;
                    else platform.posY += 2;

                    if (j == 2) j = platform.posX;
                    else j = platform.posY;

                    if (j == (lanes[k + 1] << 4)) {
                        lanes[k + 2] = (byte) ((lanes[k + 2] + 2) & 3);
                        lanes[k + 3] = 30;
                    }
                }
            }

            k += 4;
        }

        /* update timers */
        j = activeTimers;
        // Stops after visiting activeTimers nonzero slots, so free slots past the last active one
        // are not scanned.
        i = 0;
        while (j != 0) {
            if (timers[i] != 0) {
                --j;

                switch (timers[i]) {
                    /* waiting timer */
                    case 1:
                        // The countdown only runs in this state, so a brick grows back 180 updates
                        // after waiting begins.
                        if (--timers[i + 3] == 0) /* activate timer */
                            timers[i] = 4; /* grow back */

                        break;

                    /* dig animation */
                    case 2:
                        // With the delay reset to 2 a frame advances on every third update;
                        // stepping back from 4 through 0 and reaching 4 again means all five
                        // frames have played.
                        if (holeFrameDelay-- == 0) {
                            holeFrameDelay = 2;
                            digSprite.previousFrame();
                            if (digSprite.frameIndex == 4) {
                                digSprite.visible = false;
                                timers[i] = 1; /* wait for the brick to grow back */
                            }
                        }
                        break;

                    /* regrowth effect */
                    case 3:
                        if (holeFrameDelay-- == 0) {
                            holeFrameDelay = 2;

                            effectSprite.nextFrame();
                            // The hit box grows 2 pixels on each side per frame from the 0 by 0
                            // box at the tile centre: 4 by 4 at offset 6, then 8, 12, 16 by 16 at
                            // offset 0.
                            effectSprite.hitX -= 2;
                            effectSprite.hitY -= 2;
                            effectSprite.hitWidth += 4;
                            effectSprite.hitHeight += 4;
                            if (effectSprite.frameIndex == 0) {
                                /* disable the effect and its timer */
                                effectSprite.visible = false;
                                timers[i] = 0;
                                --activeTimers;
                                /* the brick is solid again */
                                GameScreen.tileData.setTile(timers[i + 1], timers[i + 2],
                                        false, true);

                                // An uncollected hidden cell shown on the dug tile disappears
                                // again once the brick is solid.
                                markTile(timers[i + 1], timers[i + 2], false);
                            }
                        }
                        break;

                    /* start the regrowth effect */
                    case 4:
                        // Only one regrowth effect can play, so other slots in state 4 wait here
                        // until effectSprite is hidden.
                        if (!effectSprite.visible) {
                            effectSprite.visible = true;
                            effectSprite.frameIndex = 0;
                            effectSprite.setPosition((timers[i + 1] << 4), timers[i + 2] << 4);
                            effectSprite.setHitBox(16 / 2, 16 / 2, 0, 0);
                            holeFrameDelay = 2;
                            timers[i] = 3; /* play effect */
                        }
                        break;
                }
            }

            i += 4;
        }

        /* update ghosts */
        k = enemyCount;
        // j starts at 1 so the loop runs at least once even with no ghosts; k counts ghosts down
        // and j drops to 0 after the first pass. With two ghosts the passes are k = 1, then k = 0,
        // then it exits.
        j = 1;
        while (k-- > 0 || j != 0) { /* once for the bullets when there is no ghost */
            Ghost enemy = k < 0 ? null : enemies[k];

            /* update bullets */
            if (bulletCount != 0) {
                // Scans slots from the last and stops after bulletsLeft visible ones; continue
                // jumps to the while test, so hidden slots cost nothing.
                int bulletsLeft = bulletCount;
                int i2 = MAX_BULLETS;
                do {
                    AnimatedSprite bullet = bullets[--i2];

                    if (!bullet.visible) continue;
                    --bulletsLeft;
                    // Bullets move and animate only on the first pass; later passes only test them
                    // against the next ghost.
                    if (j != 0) { // move bullets only once per frame

                        /* update each bullet */
                        if (bulletSpeeds[i2] != 0) {

                            /* MOVE TO THE NEXT POSITION HORIZONTALLY */

                            int bulletX = bullet.posX += bulletSpeeds[i2];

                            // The bullet box is 13 pixels wide, so its right edge must stay inside
                            // the map's width and its left edge above 0.
                            if (bulletX + 16 - 3 < Maze.renderer.width && bulletX > 0) {
                                // The box covers tiles tx..xc and ty..yc, turned into offsets and
                                // scanned backwards; any tile with bit 0x400 stops the bullet.
                                // Example: posX 30, posY 40 give tx 1, xc 2, one row at ty 2, so
                                // columns 2 and 1 are checked.
                                int tx = bulletX >> 4, ty = bullet.posY >> 4;
                                int xc = (bullet.posX + 16 - 3 - 1) >> 4;
                                int yc = (bullet.posY + 13 - 7 - 1) >> 4;

                                xc -= tx;
                                yc -= ty;
                                int mapIndex = tx + (ty * Maze.width);
                                scan:
                                do {
                                    int col = xc;
                                    do {
                                        if ((Maze.tiles[mapIndex + col] & 0x400) != 0) {
                                            /* the bullet hit a blocking tile */
                                            bulletSpeeds[i2] = 0;
                                            break scan;
                                        }
                                    } while (col-- != 0);

                                    mapIndex += Maze.width;
                                } while (yc-- != 0);
                            } else {
                                bulletSpeeds[i2] = 0;
                            }

                            // The 16 by 16 hit sheet is shifted up and left so it sits over the
                            // stopped bullet.
                            if (bulletSpeeds[i2] == 0) {
                                bullet.setSheet(bulletHitImage, 16, 16);
                                bullet.setFrames(hitFrames);
                                --bullet.posX;
                                bullet.posY -= 2 + 3;
                            }
                        }

                        if (bulletSpeeds[i2] == 0) {
                            // The hit animation advances every other frame and ends when its four
                            // frames come back to 0.
                            if ((GameScreen.frameCounter & 1) == 0) {
                                bullet.nextFrame();
                                if (bullet.frameIndex == 0) {
                                    bullet.visible = false;
                                    --bulletCount;
                                }
                            }
                            continue;
                        }
                    }

                    /* check bullet to ghost hit */
                    if (enemy != null && bulletSpeeds[i2] != 0 && enemy.blinkTimer == 0 && bullet.collidesWith(enemy.motion)) {
                        // Only moving bullets hit, and only ghosts whose blinkTimer is 0; the
                        // bullet is used up and the score rises by 50.
                        bullet.visible = false;
                        --bulletCount;

                        enemy.actionState = 512;
                        Player2.score += 50;
                        GameScreen.dirtyFlags |= 0x20;
                    }
                } while (bulletsLeft != 0);
            }

            j = 0;
            // Each ghost moves after all bullets have been tested against its old position.
            if (enemy != null) enemy.tick();
        }

        /* animate teleporters */
        if (teleporterCount != 0)
            if ((GameScreen.frameCounter & 3) == 3) {
                // Teleporters advance a frame on every fourth frame counter value.
                j = teleporterCount;
                while (j-- != 0)
                    teleporters[j].nextFrame();
            }

        /* float pickups upwards */
        j = pickupCount;
        // Pickups rise one pixel per update for 32 updates, then their slots are freed.
        i = 0;
        while (j != 0) {
            if (pickupTimers[i] != 0) {
                AnimatedSprite pickup = pickups[i];
                --pickup.posY;
                --j;
                if (--pickupTimers[i] == 0) {
                    pickup.visible = false;
                    --pickupCount;
                }
            }

            ++i;
        }

        if (goalSprite.visible) {
            // The goal animates on odd frame counter values only.
            if ((GameScreen.frameCounter & 1) != 0)
                goalSprite.nextFrame();
        }
    }

    /**
     * Moves and draws 15 stars from index i, so i must be 0..15 to stay inside the arrays. x
     * shifts by -scrollX and wraps into 0..175; y first moves by v, and a star that ends at 204 or
     * more goes inactive for 0 to 15 calls, then respawns at y 0 with x in 0..174. Visible stars
     * are drawn 2 by 2, 16 pixels lower.
     */
    public static final void updateStars(int i, int v) {
        int xi, yi, count = MAX_STARS >> 1;

        do {
            if ((xi = starX[i]) >= 0) {
                xi -= GameScreen.scrollX;
                if (xi >= 176)
                    xi -= 176;
                else if (xi < 0) xi += 176;

                starX[i] = (short) xi;

                yi = (starY[i] += v);
                if (yi < 204) { /* visible */
                    yi -= GameScreen.scrollY;
                    if (yi >= 204) yi -= 204;
                    else if (yi < 0) yi += 204;

                    starY[i] = (short) yi;

                    GameScreen.graphics.fillRect(xi, yi + 16, 2, 2);
                } else {
                    starX[i] = -1;
                    starTimers[i] = (byte) (GameScreen.random.nextInt() & 0x0f);
                }
            } else {
                if (starTimers[i]-- == 0) {
                   starX[i] = (short) ((GameScreen.random.nextInt() >>> 1) % 175);
                   starY[i] = 0;
                }
            }

            ++i;
        } while (--count != 0);
    }

    /**
     * Takes the first free timer slot; if all ten are busy no hole is opened.
     */
    public final void openHole(int x, int y) {
        int j = MAX_TIMERS, k = 0;

        while (j-- != 0) {
            if (timers[k] == 0) {
                ++activeTimers;
                timers[k] = 2; /* animate the dig */
                // Only one dig animation plays, so a hole opened while it runs goes straight to
                // waiting.
                if (!digSprite.visible) {
                    digSprite.visible = true;
                    digSprite.frameIndex = 4;
                    digSprite.setPosition(x << 4, y << 4);
                    holeFrameDelay = 2;
                } else
                    timers[k] = 1; /* the dig sprite is busy: only wait */

                timers[++k] = (short) (x);
                timers[++k] = (short) (y);
                timers[++k] = 180; /* frames until the brick grows back */
                // A hidden cell lying on this tile becomes visible and collectable.
                markTile(x, y, true);
                break;
            }

            k += 4;
        }
    }

    /**
     * key is a platform index; the rider gets the same 2-pixel step that platform took in update.
     * A pause of 30 means update just reversed the platform after its last move, so the old
     * direction is restored with (state + 2) & 3; this only matches if update has already run this
     * frame.
     */
    public final void moveWithPlatform(AnimatedSprite rider, int key) {
        key *= 4;

        int state = lanes[key + 3];
        if (state != 0 && state != 30)
            return;

        state = lanes[key + 2];
        if (lanes[key + 3] != 0) state = (state + 2) & 3;

        switch (state) {
            case 0:
                rider.posX -= 2;
                break;
            case 1:
                rider.posY -= 2;
                break;
            case 2:
                rider.posX += 2;
                break;
            case 3:
                rider.posY += 2;
                break;
        }
    }

    /**
     * Uses the last free slot; if all three bullets are in flight nothing is fired.
     */
    public final void spawnBullet() {
        Actor player = GameScreen.player;
        int i = MAX_BULLETS;
        Sprite motion = player.motion;

        while (i-- != 0) {
            if (!bullets[i].visible) {
                AnimatedSprite bullet;
                ++bulletCount;

                bullet = bullets[i];
                bullet.visible = true;
                bullet.posY = motion.posY + 8;
                // Bit 1 of player.flags means facing left: the 13-pixel bullet starts at posX - 13
                // so it ends at the player's left edge; facing right it starts at the right edge.
                if ((player.flags & 1) != 0) {
                    bullet.posX = motion.posX - 2 - 16 + 5;
                    bulletSpeeds[i] = -5;
                    bullet.setSheet(bulletLeft, 13, 6);
                } else {
                    bullet.posX = motion.posX + motion.width;
                    bulletSpeeds[i] = 5;
                    bullet.setSheet(bulletRight, 13, 6);
                }

                bullet.setFrames(idleFrames);
                break;
            }
        }
    }

    /**
     * Collects cell i and applies its effect by type. It returns 3 when the last treasure is
     * taken, 4 for type 8, 5 for type 5, and 0 otherwise. Types 6, 7, 9 and 10 stop at caps of 3,
     * 3, 9 and 3 lives or charges; at the cap the cell stays on the map, though its visited bit is
     * already set.
     */
    public final int applyCell(int i) {
        boolean apply = true;
        int result = 0;
        int cell;

        /* mark the cell as visited */
        cell = (cells[i * 3] |= 0x40) & 0x0f;

        switch (cell) {
            case 0:
            case 1:
                GameScreen.dirtyFlags |= 0x24;
                Player2.score += (cell == 0) ? 15 : 30;
                addPickup((cell == 0) ? 0 : 1, i);
                // The goal is sized to zero height at goalY; advanceGoal then grows it.
                if (--treasuresLeft == 0) {
                    goalSprite.height = 0; /* the goal rises from zero height */
                    goalSprite.posY = goalY;
                    result = 3;
                }
                break;
            case 4:
                for (int j = 0; j < enemyCount; ++j) {
                    // Ghosts whose actionState is exactly 64 are left alone; all others get bit
                    // 0x400 and blink for 300 updates.
                    if (enemies[j].actionState != 64) {
                        enemies[j].actionState |= 0x400;
                        enemies[j].blinkTimer = 300;
                    }
                }

                freezeTimer = 300;
                break;
            case 3:
                shieldTimer = 300;
                GameScreen.player.blinkTimer = 300;
                break;
            case 2:
                speedTimer = 300;
                GameScreen.player.speed = 4;
                break;
            case 6:
                if (Player2.fireCount != 3) {
                    GameScreen.dirtyFlags |= 8;
                    ++Player2.fireCount;
                } else apply = false;
                break;
            case 7:
                if (Player2.digCharges != 3) {
                    GameScreen.dirtyFlags |= 0x10;
                    ++Player2.digCharges;
                } else apply = false;
                break;
            case 9:
                if (Player2.lives != 9) {
                    ++Player2.lives;
                    GameScreen.dirtyFlags |= 1;
                } else apply = false;
                break;
            case 10:
                if (Player2.hitsLeft != 3) {
                    ++Player2.hitsLeft;
                    GameScreen.dirtyFlags |= 2;
                } else apply = false;
                break;
            case 11:
                GameScreen.dirtyFlags |= 0x20;
                Player2.score += 100;
                // Collecting the last hidden cell grants a life unless lives are already 9.
                if ((++hiddenFound) == tailCount &&
                    Player2.lives != 9) {

                    ++Player2.lives;
                    GameScreen.dirtyFlags |= 1;
                }

                addPickup(2, i);
                break;
            case 8:
                result = 4;
                break;
            case 5:
                for (int j = 0; j < enemyCount; ++j) {
                    // Ghosts with bit 0x1000 or 0x40 set are skipped; those with 0x80 or 0x100
                    // call markVisited before being set to 512.
                    if (((cell = enemies[j].actionState) & 0x1040) == 0) {

                        if ((cell & 0x180) != 0)
                            enemies[j].markVisited();

                        enemies[j].actionState = 512;
                    }
                }
                result = 5;
                break;
        }

        // Only an applied cell plays the sound, unless settings bit 4 is set, and is removed from
        // the map.
        if (apply) {
            if ((GameScreen.settingsFlags & 4) == 0)
                GameScreen.instance.playMusic(3, 0);

            markCell(i, false);
        }

        return result;
    }

    /**
     * flags picks the pickup frame: 0 and 1 for the two treasure types, 2 for a hidden cell. The
     * pickup starts at the cell's pixel position; with all five slots busy nothing is shown.
     */
    private void addPickup(int flags, int i) {
        int j = 0;

        while (j < MAX_PICKUPS) {
            if (pickupTimers[j] == 0) {
                pickupTimers[j] = 32;
                AnimatedSprite pickup = pickups[j];
                pickup.visible = true;
                pickup.posX = cells[ (i *= 3) + 1 ] << 4;
                pickup.posY = cells[ i + 2 ] << 4;
                pickup.frameIndex = flags;
                ++pickupCount;
                break;
            }

            ++j;
        }
    }

    /**
     * Showing draws tile type + 1 and sets bit 0x4000 with index + 64 in the low bits of
     * Maze.tiles, e.g. index 3 stores 67; hiding clears the drawn tile and the bits under mask
     * 0x40ff.
     */
    private void markCell(int i, boolean v) {
        int index = i;
        Maze.renderer.setTile( cells[ (i *= 3) + 1 ], cells[ i + 2 ],
                v ? ((cells[i] & 0x0f) + 1) : 0, -1, -1 );

        i = cells[ i + 1] + (cells[ i + 2] * Maze.width);
        short cell = Maze.tiles[i];
        /* the low bits store the cell's index + 64 */
        cell = (short) ((v) ?
                (cell | 0x4000 | (index + 64)) :
                (cell & ~0x40ff));
        Maze.tiles[i] = cell;
    }

    /**
     * Searches the hidden cells for one at (x, y) and skips it if collected. Showing draws tile
     * 0xc and replaces the map entry with 0x4100 and the cell index + 64; hiding only clears the
     * drawn tile.
     */
    private void markTile(int x, int y, boolean v) {
        int k = tailCount;
        int i = firstSpecial * 3;

        while (k-- != 0) {
            if (cells[i + 1] == x && cells[i + 2] == y) {
                if ((cells[i] & 0x40) != 0) break;
                Maze.renderer.setTile(x, y, v ? 0xc : 0, - 1, - 1);
                if (v) /* store a reference to a cell */
                    Maze.tiles[x + (y * Maze.width)] = (short)
                            (0x4100 | (64 + firstSpecial + (tailCount - k - 1)));
                break;
            }

            i += 3;
        }
    }

    /**
     * Expects treasuresLeft to be 0 or 1 after the last treasure; it toggles so the goal grows 2
     * pixels every second call and reaches 16 after 16 calls, after which every call returns true.
     */
    public final boolean advanceGoal() {
        if (treasuresLeft-- != 0) return false;
        treasuresLeft = 1;

        if (goalSprite.height != 16) {
            goalSprite.height += 2;
            goalSprite.posY -= 2;
            return false;
        } else return true;
    }
}
