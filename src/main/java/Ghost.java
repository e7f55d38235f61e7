/*
 * Drives a maze enemy that walks, hangs, climbs, falls, gets trapped and revives; kind 0 chases
 * the player and other kinds turn at random. tick runs once per frame. It advances the state held
 * in actionState, plays the matching animation, checks for a hit by Level.effectSprite, and raises
 * a redecide flag when a turn is due. computeAllowedDirs then probes which direction bits are open
 * (1 left, 2 right, 4 up, 8 down), and chooseDirection or randomDirection passes one to
 * applyDirection, which enters the new state through setAction. Maze.tiles flags are read
 * throughout and written by markVisited, and the sprite images are static fields shared by every
 * ghost.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Ghost
extends Actor {
    /**
     * allowedDirs holds the open bits from computeAllowedDirs. targetDir is kept by kind 0 until
     * it passes the player on that axis. secondaryDir is the sign on the other axis, or 0 when the
     * ghost is level with the player.
     */
    private int kind, allowedDirs, targetDir, secondaryDir;
    /**
     * Counts ticks until kind 0 re-aims (48 after each choice); in state 4096 it instead counts
     * the 240 hidden ticks before the revive animation plays.
     */
    private short turnTimer;
    /**
     * Ticks left in state 256 before the climb out; set to 140.
     */
    private short waitTimer;
    /**
     * Six images, three per kind, so load indexes within range only for kind 0 or 1.
     */
    private static Image[] sprites = new Image[6];
    private static Image spriteSheet;
    /**
     * Frame indices into the current sheet; death and revive run the same seven frames in opposite
     * orders.
     */
    private byte[] animWalkRight = new byte[]{0, 1, 0, 2};
    private byte[] animWalkLeft = new byte[]{8, 7, 8, 6};
    private byte[] animHangRight = new byte[]{6, 7, 6, 8};
    private byte[] animHangLeft = new byte[]{2, 1, 2, 0};
    private byte[] animFallRight = new byte[]{3, 4};
    private byte[] animFallLeft = new byte[]{5, 4};
    private byte[] animLandRight = new byte[]{5};
    private byte[] animLandLeft = new byte[]{3};
    private byte[] animClimb = new byte[]{0, 1, 0, 2};
    private byte[] animDeath = new byte[]{0, 1, 2, 3, 4, 5, 6};
    private byte[] animRevive = new byte[]{6, 5, 4, 3, 2, 1, 0};
    /** Three remembered cells, five bytes each: cell x, cell y, target direction, secondary direction, direction taken. */
    private byte[] memory = new byte[15];
    /**
     * Next slot to overwrite, cycling 0, 1, 2, 0, so a fourth new cell replaces the oldest.
     */
    private byte memoryCount;
    /**
     * Offset (0, 5 or 10) of the slot matched or claimed during the current landing decision, or
     * -1 when none is pending.
     */
    private byte memoryIndex;

    public Ghost() throws IOException {
        this.frameOffsetX = 16;
        this.frameOffsetY = 16;
        this.offsetRight = 3;
        this.offsetLeft = 2;
        this.spriteHeight = 8;
        // The images are static, so only the first ghost built loads them.
        if (spriteSheet != null) return;
        GameScreen gameScreen = GameScreen.instance;
        int index = 0;
        GameScreen.resourceIndex = 6;
        int offset = 0;
        // Two passes, with offset 0 then 4, fill sprites[0..2] and then sprites[3..5].
        while (offset <= 4) {
            sprites[index++] = gameScreen.createPngImage(offset, offset + 1, 1);
            sprites[index++] = gameScreen.createPngImage(offset, offset + 1, 0);
            sprites[index++] = gameScreen.createPngImage(2 + offset, 3 + offset, 0);
            offset += 4;
        }
        spriteSheet = GameScreen.instance.createPngImage(8, 9, 0);
    }

    public final void load(DataInputStream dataInputStream) throws IOException {
        this.kind = dataInputStream.read();
        // Cell coordinates become pixels at 16 per cell; byte 3 gives 48.
        this.spawnX = (short)(dataInputStream.readUnsignedByte() << 4);
        this.spawnY = (short)(dataInputStream.readUnsignedByte() << 4);
        this.speed = 2;
        this.actionState = 0;
        int i = 0;
        while (i < 3) {
            this.frames[i] = sprites[i + this.kind * 3];
            ++i;
        }
        this.reset();
        GameScreen.tileMap.add(this.motion);
    }

    public final void reset() {
        super.reset();
        this.turnTimer = 0;
        this.flags = 0;
        this.secondaryDir = 0;
        this.targetDir = 0;
        int count = 3;
        int offset = 0;
        do {
            this.memory[offset] = 0;
            this.memory[offset + 1] = 0;
            offset += 5;
        } while (--count != 0);
        this.memoryCount = 0;
        this.memoryIndex = -1;
        // The state is read after super.reset(). A reset in state 64 (the death animation ending
        // in tick) starts the revive sequence 4096; any other reset respawns at once through 2048.
        this.setAction(this.actionState != 64 ? 2048 : 4096);
    }

    public final void tick() {
        int animate = 1;
        int redecide = 0;
        // State 512 becomes death before any movement. State 4096 with turnTimer still running
        // only counts down and returns, turning visible at zero; the animation then plays on later
        // ticks.
        if (this.actionState == 512) {
            this.setAction(64);
        } else if (this.actionState != 4096 || this.turnTimer == 0) {
            if (this.platformIndex != -1) {
                GameScreen.stage.moveWithPlatform(this.motion, this.platformIndex);
            }
        } else {
            if (--this.turnTimer != 0) return;
            this.motion.visible = true;
            return;
        }
        // Bit 0x400 skips all movement and animation, leaving only blinking and the hit check
        // below.
        if ((this.actionState & 0x400) == 0) {
            if ((this.actionState & 0xC) != 0) {
                // Walking (8) or hanging (4): a blocked step forces a new choice, and a
                // moveVertically result with bit 0x10 or 0x80 cancels the turn countdown.
                if (this.flags == 1 && !this.moveHorizontally(-2) || this.flags == 2 && !this.moveHorizontally(2)) {
                    redecide = 1;
                } else if ((this.moveVertically(true) & 0x90) != 0) {
                    this.turnTimer = 0;
                } else if (this.currentTile == 2052 || this.headTile == 2052) {
                    // sideDirs drops the left bit when facing is 0 and the right bit otherwise.
                    int sideDirs = this.allowedDirs & ~(this.facing == 0 ? 1 : 2);
                    if (this.currentTile == 2052) {
                        if (this.kind != 0 || this.targetDir == 8) {
                            redecide = 1;
                        } else if ((this.targetDir & sideDirs) == 0 && this.secondaryDir == 8) {
                            redecide = 1;
                        }
                    } else if (this.kind != 0 || this.targetDir == 4) {
                        redecide = 1;
                    } else if ((this.targetDir & sideDirs) == 0 && this.secondaryDir == 4) {
                        redecide = 1;
                    }
                }
            } else if (this.actionState == 2) {
                // Climbing probes downward by speed when flags is 8 and upward otherwise; lost
                // footing resamples the row under the feet and forces a choice.
                if (!this.checkFootingAhead(this.flags == 8 ? this.speed : -this.speed)) {
                    this.sampleTiles((this.motion.posY + 16 >> 4) * Maze.width, true);
                    redecide = 1;
                } else {
                    int footY;
                    // The check runs only with the feet exactly on a row boundary (posY 48 gives
                    // footY 64). It looks for a side cell in the row below with bit 0x400 or
                    // 0x800.
                    if (((footY = this.motion.posY + 16) & 0xF) == 0) {
                        int cell = (this.motion.posX >> 4) + (footY >> 4) * Maze.width;
                        // The posX guard keeps the left neighbour inside the row; column 27 is the
                        // last on the right.
                        if (this.motion.posX != 0 && (Maze.tiles[cell - 1] & 0xC00) != 0) {
                            if (this.kind != 0 || this.targetDir == 1) {
                                redecide = 1;
                            } else if (this.secondaryDir == 1) {
                                redecide = 1;
                            }
                        }
                        if (this.motion.posX >> 4 != 27 && (Maze.tiles[cell + 1] & 0xC00) != 0) {
                            if (this.kind != 0 || this.targetDir == 2) {
                                redecide = 1;
                            } else if (this.secondaryDir == 2) {
                                redecide = 1;
                            }
                        }
                    }
                }
            } else if (this.actionState == 16) {
                int result;
                // Falling goes on while the result has bit 0x10 or 0x80; otherwise a result of
                // exactly 32 lands and any other value forces a choice.
                if (((result = this.moveVertically(true)) & 0x90) == 0) {
                    if (result == 32) {
                        this.setAction(32);
                    } else {
                        redecide = 1;
                    }
                }
            } else if (this.actionState == 128) {
                animate = 0;
                int y;
                // State 128 sinks 3 pixels a tick to the next row boundary. Example: y 37 moves to
                // 40, both in row 2. y 45 would cross into row 3, so it snaps by 3 to 48.
                if (((y = this.motion.posY) & 0xF) != 0) {
                    if (y >> 4 == y + 3 >> 4) {
                        this.motion.posY += 3;
                        animate = 1;
                    } else {
                        this.motion.posY += 16 - (y & 0xF);
                    }
                } else if ((this.motion.posX & 0xF) != 0) {
                    int targetX;
                    // The target is lastSpecialTile modulo 28, times 16: tile 61 gives column 5, x
                    // 80; x moves 1 pixel a tick.
                    if ((targetX = this.lastSpecialTile - this.lastSpecialTile / 28 * 28 << 4) != this.motion.posX) {
                        this.motion.posX += targetX > this.motion.posX ? 1 : -1;
                    }
                } else {
                    this.waitTimer = 140;
                    // Set directly rather than through setAction, so the falling frames stay
                    // during the wait.
                    this.actionState = 256;
                }
            } else if (this.actionState == 256) {
                if (this.waitTimer != 0) {
                    if (--this.waitTimer == 0) {
                        // setAction loads the climb frames and hitbox, then the state returns to
                        // 256 so the climb out below runs instead of normal climbing.
                        this.setFacingState(4);
                        this.setAction(2);
                        this.actionState = 256;
                    }
                    animate = 0;
                } else {
                    // Rises 2 pixels a tick; at a row boundary the tile is marked and a direction
                    // is chosen.
                    if (((this.motion.posY -= 2) & 0xF) == 0) {
                        this.markVisited();
                        redecide = 1;
                    }
                }
            }
            if (animate != 0) {
                // While onSlowFloor is non-zero the countdown drops by two per tick.
                if (this.onSlowFloor != 0) {
                    --this.frameTimer;
                }
                if (this.frameTimer-- <= 0) {
                    this.frameTimer = this.frameDelay;
                    // Climbing up (state 2 or 256 with flags 4) plays the frames backwards.
                    if ((this.actionState & 0x102) != 0 && this.flags == 4) {
                        this.motion.previousFrame();
                    } else {
                        this.motion.nextFrame();
                        // Index 0 after a step means the list wrapped: landing then picks a
                        // direction, death resets (starting the revive), and revive respawns.
                        if (this.motion.frameIndex == 0) {
                            if (this.actionState == 32) {
                                redecide = 1;
                            } else if (this.actionState == 64) {
                                this.reset();
                            } else if (this.actionState == 4096) {
                                this.setAction(2048);
                            }
                        }
                    }
                }
            }
            // Death and revive skip blinking, the hit check and direction choice.
            if ((this.actionState & 0x1040) != 0) {
                return;
            }
        }
        if (this.blinkTimer != 0) {
            // Visible on odd counts, so the final tick, at count 1, leaves the sprite shown.
            this.motion.visible = (this.blinkTimer-- & 1) != 0;
            if (this.blinkTimer == 0 && (this.actionState & 0x400) != 0) {
                this.actionState &= ~0x400;
            }
        }
        if (this.motion.collidesWith(Level.effectSprite)) {
            Player2.score += 50;
            GameScreen.dirtyFlags |= 0x20;
            this.setAction(64);
            return;
        }
        if ((this.actionState & 0x400) != 0) return;
        // The assignment sets redecide when the countdown reaches zero. If the ghost is then
        // between cells on its moving axis, turnTimer goes back to 1, so the choice is retried
        // each tick until aligned.
        if (this.kind == 0 && redecide == 0 && this.turnTimer != 0 && --this.turnTimer == 0 && (redecide = 1) != 0) {
            if ((this.flags & 3) != 0 && (this.motion.posX & 0xF) != 0) {
                redecide = 0;
                ++this.turnTimer;
            } else if ((this.flags & 3) == 0 && (this.motion.posY & 0xF) != 0) {
                redecide = 0;
                ++this.turnTimer;
            }
        }
        if (redecide == 0) return;
        this.computeAllowedDirs();
        this.chooseDirection();
    }

    public final void markVisited() {
        // Tiles with bit 0x400 are left alone; others gain 0x100 and lose 0x800.
        if ((Maze.tiles[this.lastSpecialTile] & 0x400) != 0) return;
        Maze.tiles[this.lastSpecialTile] |= 0x100;
        Maze.tiles[this.lastSpecialTile] &= ~0x800;
    }

    private void computeAllowedDirs() {
        int x = this.motion.posX;
        int col = x >> 4;
        int row = this.motion.posY >> 4;
        int rowStart = row * Maze.width;
        this.allowedDirs = 0;
        if (this.headTile == 2052) {
            this.allowedDirs = 4;
        }
        if (this.currentTile == 2052 || this.actionState == 4) {
            this.allowedDirs |= 8;
        }
        // animationLocked and grounded are set around the two trial moves, and animationLocked is
        // cleared after them.
        this.animationLocked = 1;
        if (x != 0) {
            this.grounded = 1;
        }
        if (this.moveHorizontally(-2)) {
            if (this.actionState != 2) {
                this.allowedDirs |= 1;
            } else if ((Maze.tiles[col - 1 + rowStart] & 0x1000) != 0 || (Maze.tiles[col - 1 + rowStart + Maze.width] & 0xC00) != 0) {
                this.allowedDirs |= 1;
            }
        }
        if (x != 0) {
            this.grounded = 1;
        }
        if (this.moveHorizontally(2)) {
            if (this.actionState != 2) {
                this.allowedDirs |= 2;
            } else if ((Maze.tiles[col + 1 + rowStart] & 0x1000) != 0 || (Maze.tiles[col + 1 + rowStart + Maze.width] & 0xC00) != 0) {
                this.allowedDirs |= 2;
            }
        }
        this.animationLocked = 0;
    }

    private void chooseDirection() {
        if (this.kind != 0) {
            this.randomDirection();
            return;
        }
        int x = this.motion.posX + 8;
        int y = this.motion.posY;
        // Keeps only the horizontal bits of flags when facing is 0 or 1, else only the vertical
        // ones.
        this.flags &= this.facing <= 1 ? 3 : 12;
        // Reversing is excluded except after falling or landing (0x30). Flags 1 or 4 shift up to
        // forbid 2 or 8, flags 2 or 8 shift down to forbid 1 or 4, and flags 0 forbids nothing.
        int candidates = (this.actionState & 0x30) != 0 ? this.allowedDirs : this.allowedDirs & ~((this.flags & 5) != 0 ? this.flags << 1 : this.flags >> 1);
        AnimatedSprite player = GameScreen.player.motion;
        int targetX = player.posX + 8;
        int targetY = player.posY + player.hitY;
        if (this.targetDir == 0 || this.targetDir == 1 && x <= targetX || this.targetDir == 2 && x >= targetX || this.targetDir == 4 && y <= targetY || this.targetDir == 8 && y >= targetY) {
            // Recomputed on the axis with the larger gap, with ties going horizontal. Example:
            // ghost at (40, 64) and player point at (100, 80) give gaps of 60 and 16, so target 2
            // (right) and secondary 8 (down).
            this.targetDir = Math.abs(targetX - x) < Math.abs(targetY - y) ? (targetY > y ? 8 : 4) : (targetX > x ? 2 : 1);
        }
        this.secondaryDir = (this.targetDir & 3) == 0 ? (targetX > x ? 2 : (targetX < x ? 1 : 0)) : (targetY > y ? 8 : (targetY < y ? 4 : 0));
        // On landing, a cell left before with the same aims in either order drops the direction
        // taken then, unless that empties the candidates.
        if (this.actionState == 32) {
            // Find the current cell among the remembered ones, or remember it in the next slot
            int slots = 3;
            int offset = 0;
            int cellX = this.motion.posX >> 4;
            int cellY = this.motion.posY >> 4;
            while (true) {
                if (this.memory[offset] == cellX && this.memory[offset + 1] == cellY) {
                    this.memoryIndex = (byte)offset;
                    int second = this.memory[offset + 3];
                    int first = this.memory[offset + 2];
                    if (first == this.targetDir && second == this.secondaryDir || first == this.secondaryDir && second == this.targetDir) {
                        int mask = ~this.memory[offset + 4];
                        if ((candidates & mask) != 0) {
                            candidates &= mask;
                        }
                    }
                } else {
                    offset += 5;
                    if (--slots != 0) continue;
                }
                // Reached after a match or after all three slots miss; a miss claims slot
                // memoryCount.
                if (this.memoryIndex != -1) break;
                int slot = this.memoryCount * 5;
                this.memoryIndex = (byte)slot;
                this.memory[slot] = (byte)cellX;
                this.memory[slot + 1] = (byte)cellY;
                ++this.memoryCount;
                if (this.memoryCount != 3) break;
                this.memoryCount = 0;
                break;
            }
        }
        // lastSpecialTile is kept only while climbing out in state 256, where markVisited uses it.
        if (this.actionState != 256 && this.lastSpecialTile != 0) {
            this.lastSpecialTile = 0;
        }
        // Prefers the target, then the secondary aim, then whatever candidates remain (possibly
        // several bits together), then all allowed directions.
        this.applyDirection((candidates & this.targetDir) != 0 ? this.targetDir : ((candidates & this.secondaryDir) != 0 ? this.secondaryDir : (candidates != 0 ? candidates : this.allowedDirs)));
        this.turnTimer = 48;
        if (this.memoryIndex < 0) return;
        // Stores the aims and the flags left by applyDirection in the slot chosen above.
        int entry = this.memoryIndex + 2;
        this.memory[entry] = (byte)this.targetDir;
        this.memory[entry + 1] = (byte)this.secondaryDir;
        this.memory[entry + 2] = (byte)this.flags;
        this.memoryIndex = -1;
    }

    private void randomDirection() {
        this.flags &= this.facing <= 1 ? 3 : 12;
        int candidates = (this.actionState & 0x30) != 0 ? this.allowedDirs : this.allowedDirs & ~((this.flags & 5) != 0 ? this.flags << 1 : this.flags >> 1);
        if (candidates == 0) {
            this.applyDirection(this.allowedDirs);
            return;
        }
        int chosen = 0;
        // start and dir advance together, so the first set bit in cyclic order from a random start
        // wins. Example: start 2 with candidates 3 skips bits 4 and 8 and chooses 1. Candidates
        // holds only these four bits and is non-zero, so a bit is always found.
        int start = GameScreen.random.nextInt() & 3;
        int dir = start;
        int tries = 4;
        do {
            if (dir == start && (candidates & 1 << dir) != 0) {
                chosen = 1 << dir;
                break;
            }
            if (dir == start && ++start == 4) {
                start = 0;
            }
            if (++dir != 4) continue;
            dir = 0;
        } while (--tries != 0);
        this.applyDirection(chosen);
    }

    private void applyDirection(int dir) {
        int oldFlags = this.flags;
        int oldAction = this.actionState;
        this.flags = 0;
        // Going down from a hang passes the old horizontal flags as the facing argument.
        this.setFacingState(dir == 8 && oldAction == 4 ? (oldFlags & 3) : dir);
        // Any horizontal bit makes the move horizontal, even in a combined mask; a hanging ghost
        // stays hanging.
        if ((dir & 3) != 0) {
            this.setAction(oldAction == 4 ? 4 : 8);
            return;
        }
        // Down from a hang falls (16) and other vertical moves climb (2). Leaving a hang drops 3
        // pixels and clears the tile caches and the turn countdown.
        this.setAction(dir == 8 && oldAction == 4 ? 16 : 2);
        if (oldAction == 4) {
            this.motion.posY += 3;
            this.headTile = 0;
            this.currentTile = 0;
            this.turnTimer = 0;
            return;
        }
        // Entering the climb from another state snaps x to tileAlignedX.
        if (this.actionState != 2 || oldAction == 2) return;
        this.motion.posX = this.tileAlignedX;
    }

    public final void setAction(int action) {
        // Setting the current state again returns early, so frames and timers are not restarted.
        if (this.actionState == action) return;
        this.actionState = action;
        switch (this.actionState) {
            case 2: {
                this.motion.setFrames(this.animClimb);
                this.motion.setHitBox(0, 0, 16, 16);
                this.frameTimer = 2;
                break;
            }
            case 4: {
                this.motion.setFrames(this.facing == 0 ? this.animHangLeft : this.animHangRight);
                this.frameTimer = 2;
                break;
            }
            case 8: {
                this.motion.setFrames(this.facing == 0 ? this.animWalkLeft : this.animWalkRight);
                this.frameTimer = 2;
                break;
            }
            case 16: 
            case 128: {
                this.motion.setFrames(this.facing == 0 ? this.animFallLeft : this.animFallRight);
                this.frameTimer = 1;
                break;
            }
            case 32: {
                this.motion.setFrames(this.facing == 0 ? this.animLandLeft : this.animLandRight);
                this.frameTimer = 4;
                break;
            }
            case 64: {
                // Death switches to the shared sheet, removes the hitbox and detaches from any
                // platform.
                this.motion.setSheet(spriteSheet, 16, 16);
                this.motion.setFrames(this.animDeath);
                this.motion.setHitBox(0, 0, 0, 0);
                this.motion.visible = true;
                this.facing = 3;
                this.blinkTimer = 0;
                this.platformIndex = -1;
                this.frameTimer = 2;
                break;
            }
            case 2048: {
                // 2048 is a passing respawn step. actionState becomes 0 before the nested choice,
                // so computeAllowedDirs sees neither climbing nor hanging. The nested setAction
                // then always runs, and its state is the one that remains.
                this.facing = 0;
                this.motion.setSheet(this.frames[0], 16, 16);
                this.motion.setHitBox(0, 0, 16, 16);
                this.flags = 0;
                this.actionState = 0;
                this.blinkTimer = 90;
                this.computeAllowedDirs();
                this.chooseDirection();
                break;
            }
            case 4096: {
                this.motion.setSheet(spriteSheet, 16, 16);
                this.motion.setFrames(this.animRevive);
                // Stays hidden until tick runs out turnTimer's 240 ticks.
                this.motion.visible = false;
                this.frameTimer = 3;
                this.turnTimer = 240;
            }
        }
        if ((this.actionState & 0xC) != 0) {
            // Walk and hang hitboxes are 13 wide, offset 2 when facing is non-zero and 1
            // otherwise.
            this.motion.setHitBox(this.facing != 0 ? 2 : 1, 0, 13, 16);
        }
        // tick reloads frameTimer from frameDelay after each frame step.
        this.frameDelay = this.frameTimer;
    }
}
