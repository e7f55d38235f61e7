/*
 * Moves a game character over a 16-pixel tile grid held in Maze.tiles, using the hit box of its
 * AnimatedSprite. moveHorizontally steps sideways and stops at tiles flagged 1024 or at the level
 * edges. moveVertically checks solid floor, tiles flagged 4096, Level.platforms and tiles flagged
 * 256, and otherwise lets the actor fall 3 pixels; it returns a code for the outcome. sampleTiles
 * and checkFootingAhead support these two moves. Subclasses supply setAction, and all of these
 * methods share the tile fields, grounded, platformIndex and lastSpecialTile.
 */
import javax.microedition.lcdui.Image;

public abstract class Actor {

    public AnimatedSprite motion;
    public Image[] frames;
    public int facing;
    public byte frameOffsetX;
    public byte frameOffsetY;
    public byte frameTimer;
    public byte frameDelay;
    public short spawnX;
    public short spawnY;
    public short currentTile;
    public short headTile;
    public int tileAlignedX;
    public int lastSpecialTile;
    public short blinkTimer;
    /**
     * The low two bits hold the horizontal direction last passed to setFacingState; the higher
     * bits hold the last direction that had neither of those bits.
     */
    public int flags;
    public int actionState;
    public byte speed;
    public byte platformIndex;
    /**
     * Nonzero while sampleTiles finds the floor tile is 1027; moveHorizontally then moves one
     * pixel less per step.
     */
    public byte onSlowFloor;
    public byte grounded;
    public byte animationLocked;
    public byte offsetRight;
    public byte offsetLeft;
    public byte spriteHeight;

    public Actor() {
        motion = new AnimatedSprite();
        frames = new Image[3];
        // No sheet index is -1, so the first setFacingState call always loads a sheet and resets
        // actionState.
        facing = -1;
        actionState = 0;
    }

    public void reset() {
        motion.visible = true;
        motion.setPosition(spawnX, spawnY);
        headTile = 0;
        currentTile = 0;
        grounded = 0;
        onSlowFloor = 0;
        lastSpecialTile = 0;
        // -1 means the actor stands on no platform; moveVertically sets it when a platform catches
        // the feet.
        platformIndex = -1;
    }

    /**
     * Direction 1 gives facing 0 and direction 2 gives facing 1, keeping the other flag bits; a
     * direction without bits 1 or 2 gives facing 2. The sheet is swapped and actionState reset
     * only when the facing index actually changes.
     */
    public final void setFacingState(int direction) {
        int newFacing;
        if ((direction & 3) != 0) {
            flags &= -4;
            flags |= direction & 3;
            newFacing = (direction & 1) != 0 ? 0 : 1;
        } else {
            flags &= 3;
            flags |= direction;
            newFacing = 2;
        }
        if (newFacing != facing) {
            motion.setSheet(frames[newFacing], frameOffsetX, frameOffsetY);
            facing = newFacing;
            actionState = 0;
        }
    }

    public abstract void setAction(int action);

    public final boolean moveHorizontally(int delta) {
        int hitOffsetX = motion.hitX;
        int hitWidth = motion.hitWidth;
        // hitX fits the current sheet; when the move goes against the facing, the offset is
        // mirrored within the sprite width so it fits the sheet that setFacingState will load
        // below.
        if (delta > 0 && facing == 0 || delta < 0 && facing != 0) {
            hitOffsetX = motion.width - (hitOffsetX + hitWidth);
        }
        int actualX = motion.posX + hitOffsetX;
        int posY = motion.posY + motion.hitY;
        int stepX;
        // On a slow floor the step loses one pixel of magnitude, so a step of 1 becomes 0; delta
        // itself is changed too, so the later posX += delta uses the slowed value.
        if (onSlowFloor == 0) {
            stepX = delta;
        } else if (delta > 0) {
            delta--;
            stepX = delta;
        } else {
            delta++;
            stepX = delta;
        }
        int targetX = actualX + stepX;
        boolean autoSnap = true;
        // A move to the right tests the hit box's right edge rather than its left edge.
        if (delta > 0) {
            actualX += hitWidth - 1;
            targetX += hitWidth - 1;
        }
        if (targetX >= 0) {
            if (targetX >= Maze.renderer.width) {
                targetX = Maze.renderer.width - (hitOffsetX + hitWidth);
                autoSnap = false;
            } else {
                targetX >>= 4;
                // Only check the wall column when entering a new tile column or while riding a platform
                if (targetX != actualX >> 4 || grounded != 0) {
                    int tileIndex = targetX + (posY >> 4) * Maze.width;
                    // numTiles counts the extra tile rows the hit box spans, so the do-while
                    // checks every row from the top of the box to its bottom.
                    int numTiles = (posY + motion.hitHeight - 1 >> 4) - (posY >> 4);
                    do {
                        if ((Maze.tiles[tileIndex] & 1024) != 0) {
                            // A wall in the column the edge already occupies blocks the move
                            // entirely, and the actor does not turn or move.
                            if (actualX >> 4 == targetX) {
                                return false;
                            }
                            // The target is converted back to a posX that puts the hit box flush
                            // against the wall. In the example above, a wall at column 3 gives 48
                            // - 14 = 34, so the right edge ends at pixel 47.
                            targetX <<= 4;
                            if (delta > 0) {
                                targetX -= hitOffsetX + hitWidth;
                            } else {
                                targetX += 16 - hitOffsetX;
                            }
                            autoSnap = false;
                            break;
                        }
                        tileIndex += Maze.width;
                    } while (numTiles-- != 0);
                    // A free step into a new column clears grounded, so platform riding must be
                    // detected again by moveVertically.
                    if (autoSnap) {
                        grounded = 0;
                    }
                }
            }
        } else {
            // Stepping past pixel 0 clamps the hit box's left edge to 0.
            targetX = -hitOffsetX;
            autoSnap = false;
        }
        // While animationLocked is set, the tests still run but the actor neither turns nor moves.
        if (animationLocked == 0) {
            setFacingState(delta > 0 ? 2 : 1);
            if (actionState == 1 || actionState == 0) {
                setAction(8);
            }
            if (autoSnap) {
                motion.posX += delta;
            } else {
                motion.posX = targetX;
            }
        }
        // true means the full step was taken; false means the actor was clamped to a wall or edge,
        // or did not move.
        return autoSnap;
    }

    public final int moveVertically(boolean checkCliff) {
        // posY is the first pixel row below the hit box (the feet). posX is the start of a foot
        // span frameTimer pixels wide, shifted by offsetLeft when facing 0 and by offsetRight
        // otherwise.
        int posY = motion.posY + motion.hitY + motion.hitHeight;
        int posX = motion.posX + motion.hitX + (facing == 0 ? offsetLeft : offsetRight);
        int tileBase = (posY >> 4) * Maze.width;
        int tileIndex = tileBase + (posX >> 4);
        int numSolid = (posX + frameTimer - 1 >> 4) - (posX >> 4);
        platformIndex = -1;
        // With the feet exactly on a tile boundary, standing on the tile last turned solid by the
        // 256 case, or on the bottom edge of the level, ends the check at once.
        if ((posY & 15) == 0) {
            if (posY != Maze.renderer.height) {
                if (lastSpecialTile != 0 && tileIndex == lastSpecialTile) {
                    return 0;
                }
            } else {
                if (actionState == 16) {
                    return 32;
                }
                return 0;
            }
        }
        int searchIndex = tileIndex;
        int count = numSolid;
        do {
            // Flags 1024 or 2048 under any foot column count as floor. A landing returns 32 only
            // when the actor was falling (action 16).
            if ((Maze.tiles[searchIndex++] & 3072) != 0) {
                if (actionState == 4) {
                    setAction(8);
                }
                sampleTiles(tileBase, checkCliff);
                if (actionState == 16) {
                    return 32;
                }
                return 0;
            }
        } while (count-- != 0);
        // Only with the feet on a boundary is the row the feet rest in checked for flag 4096.
        // Action 8 there switches to action 4 and returns 0; any other action returns 4.
        if ((posY & 15) == 0) {
            int aboveIndex = tileIndex - Maze.width;
            count = numSolid;
            do {
                if ((Maze.tiles[aboveIndex++] & 4096) != 0) {
                    if (actionState == 8) {
                        headTile = 0;
                        currentTile = 0;
                        setAction(4);
                        return 0;
                    }
                    return 4;
                }
            } while (count-- != 0);
        }
        // Platforms are scanned from the last to the first; the first one that overlaps the foot
        // span horizontally (16 pixels wide) and is near enough vertically catches the actor.
        AnimatedSprite[] platforms = Level.platforms;
        int i = Level.platformCount;
        do {
            if (i-- == 0) {
                break;
            }
            int spriteX = platforms[i].posX;
            if (posX + frameTimer > spriteX && posX < spriteX + 16) {
                spriteX = platforms[i].posY;
                // The feet are caught if the platform top equals posY, is one pixel above it, or
                // is up to three pixels below it. Example: feet at 45 and a platform at 47 gives
                // 45 + 3 >= 47, so posY grows by 2.
                if (spriteX == posY || posY > spriteX && posY - 2 < spriteX || posY < spriteX && posY + 3 >= spriteX) {
                    platformIndex = (byte) i;
                    grounded = 1;
                    if (spriteX != posY) {
                        motion.posY += spriteX - posY;
                    }
                    headTile = 0;
                    currentTile = 0;
                    if (actionState == 16) {
                        return 32;
                    }
                    return 0;
                }
            }
        } while (true);
        // This checks whether a 3-pixel fall would cross into the next tile row. Example: feet at
        // 45 give row 2, and 48 gives row 3.
        int snappedY = posY + 3 >> 4;
        if (posY >> 4 != snappedY) {
            if (snappedY == Maze.height) {
                motion.posY = Maze.renderer.height - motion.hitHeight - motion.hitY;
                return 32;
            }
            int footIndex = tileIndex;
            int ledgeIndex = tileIndex + Maze.width;
            count = numSolid;
            do {
                int ledgeTile;
                // The || short-circuits, so the foot row is only tested when the row below has no
                // floor bits. A hit snaps the feet down to the next boundary (45 becomes 48).
                if ((ledgeTile = Maze.tiles[ledgeIndex++] & 3072) != 0 || (Maze.tiles[footIndex++] & 4096) != 0) {
                    motion.posY += 16 - (posY & 15);
                    if (ledgeTile == 0) {
                        return 4;
                    }
                    sampleTiles(tileBase + Maze.width, checkCliff);
                    return 32;
                }
            } while (count-- != 0);
        } else if (checkCliff && (Maze.tiles[tileIndex] & 256) != 0) {
            Maze.tiles[tileIndex] = (short) (Maze.tiles[tileIndex] & -257);
            lastSpecialTile = tileIndex;
            Maze.tiles[tileIndex] = (short) (Maze.tiles[tileIndex] | 2048);
            if (actionState != 128) {
                headTile = 0;
                currentTile = 0;
                setAction(128);
            }
            motion.posY += 3;
            return 16;
        }
        // Nothing supports the actor, so it falls 3 pixels per call under action 16 and the call
        // returns 16.
        if (actionState != 16) {
            headTile = 0;
            currentTile = 0;
            setAction(16);
        }
        motion.posY += 3;
        return 16;
    }

    /**
     * Reads the tile under the hit box's horizontal centre in the row starting at baseIndex and
     * sets currentTile, tileAlignedX and headTile. onSlowFloor and the upper tile are only updated
     * when the hit box top is on a tile boundary.
     */
    public final void sampleTiles(int baseIndex, boolean isPlayer) {
        int centerX = motion.posX + motion.hitX + (motion.hitWidth >> 1);
        tileAlignedX = centerX & -16;
        int tileCol = baseIndex + (centerX >> 4);
        // Indexes of 588 or more are read as 1026 instead of being looked up.
        currentTile = tileCol >= 588 ? (short) 1026 : Maze.tiles[tileCol];
        if (((motion.posY + motion.hitY) & 15) == 0) {
            onSlowFloor = (byte) (currentTile == 1027 ? 1 : 0);
            headTile = Maze.tiles[tileCol - Maze.width];
        } else {
            headTile = currentTile;
        }
        int subX;
        // When the flag is set and posX is not within one pixel of a tile boundary (remainder 0, 1
        // or 15), tiles of value 2052 read as 0.
        if (!isPlayer || (subX = motion.posX & 15) == 0 || subX == 1 || subX == 15) {
            return;
        }
        if (currentTile == 2052) {
            currentTile = 0;
        }
        if (headTile == 2052) {
            headTile = 0;
        }
    }

    /**
     * Moves the actor vertically by delta, allowing a crossing into another tile row only if the
     * tile there, at the hit box's left column, is 2052. posY is the bottom pixel of a
     * 16-pixel-tall box that starts at the hit box top.
     */
    public final boolean checkFootingAhead(int delta) {
        int posY = motion.posY + motion.hitY + 16 - 1;
        if (posY >> 4 != posY + delta >> 4
                && Maze.tiles[(motion.posX + motion.hitX >> 4) + (posY + delta >> 4) * Maze.width] != 2052) {
            // A blocked move instead snaps to the boundary. Example: hitY 0, posY 30 and delta 3
            // give a bottom of 45, which would cross into row 3; the remainder of 46 is 14, so
            // posY grows by 2 to 32.
            posY++;
            if ((posY & 15) != 0) {
                posY &= 15;
                if (delta > 0) {
                    motion.posY += 16 - posY;
                } else {
                    motion.posY -= posY;
                }
            }
            return false;
        }
        motion.posY += delta;
        return true;
    }
}
