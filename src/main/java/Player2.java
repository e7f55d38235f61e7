import java.io.DataInputStream;
import java.io.IOException;

public final class Player2 extends Actor {
	public byte variant;
	
	public static byte lives, hitsLeft, fireCount, digCharges;
	
	public static int score;
	
	private byte targetIndex; // index of the teleporter sprite the player currently overlaps
	
	private int tileX, tileY; // used for collapsing blocks
	private boolean digBelow; // whether the dug brick is below the player's feet
	
	// Sequences of animation frames
	private byte[] frameSetWalkRight = {0, 1, 0, 2};
	private byte[] frameSetWalkLeft = {5, 4, 5, 3};
	private byte[] frameSetHangRight = {3, 4, 3, 5};
	private byte[] frameSetHangLeft = {2, 1, 2, 0};
	private byte[] frameSetDigRight = {10, 11, 12, 13};
	private byte[] frameSetDigLeft = {7, 6, 17, 16};
	private byte[] frameSetShootRight = {6, 7, 8, 9};
	private byte[] frameSetShootLeft = {11, 10, 9, 8};
	private byte[] frameSetFallRight = {15, 16};
	private byte[] frameSetFallLeft = {14, 13};
	private byte[] frameSetLandRight = {17};
	private byte[] frameSetLandLeft = {12};
	private byte[] frameSetClimb = {0, 1, 0, 2};
	private byte[] frameSetTeleportOut = {5, 6, 7, 8, 9};
	private byte[] frameSetTeleportIn = {9, 8, 7, 6, 5};
	private byte[] frameSetDying = {3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4};
	private byte[] frameSetHit = {3};
	
	public Player2() throws IOException {
		frameOffsetX = 16;
		frameOffsetY = 20;
		offsetRight = 4;
		offsetLeft = 2;
		spriteHeight = 8;
    	
    	// Load sprite sheets
		GameScreen me = GameScreen.instance;
		GameScreen.resourceIndex = 4;
        frames[0] = me.createPngImage(0, 1, 1);
        frames[1] = me.createPngImage(0, 1, 0);
        frames[2] = me.createPngImage(2, 3, 0); // hurt and death
	}
	
	public final void resetCounters() {
		score = 0;
		lives = 3;
		hitsLeft = 3;
	}
	
	// Set the position of the player's sprite from parameters in the level file
	public final void readState(DataInputStream input) throws IOException {
		// Level bytes are tile units, times 16 for pixels: 3 gives x=48, y=46.
		spawnX = (short)(input.readUnsignedByte() << 4);
		spawnY = (short)(((input.readUnsignedByte() << 4) - 2));
		variant = (byte)input.read();
		// Clearing actionState first stops setAction(1) from returning early, and lets reset clear
		// blinkTimer.
		actionState = 0;
		reset();
	}
	
	public final void reset() {
		super.reset();
		// While still dying, the 90 set when the death animation ended is kept as post-respawn
		// blinking.
		if (actionState != 64) blinkTimer = 0;
		speed = 3;
		fireCount = 0;
		digCharges = 0;
		targetIndex = -1;
		// Start facing direction depending on variant
		setFacingState(variant);
		flags |= 4;
		setAction(1); // standing
		GameScreen.dirtyFlags |= 24; // 8 | 16
	}
	
	public final int update() {
		if (platformIndex != -1) GameScreen.stage.moveWithPlatform(motion, platformIndex);
		
		int keys = GameScreen.keyState;
		int x = motion.posX;
		int y = motion.posY;
		boolean hasMoved = true;
		
		// State machine: perform actions on keypress / on keyhold
		if ((actionState & 15) != 0) { // is on foot
			if (GameScreen.wasPressed(16) && (actionState & 9) != 0) { // dig
				// which brick would be dug?
				tileX = x + 8;
				// The column is taken from the sprite centre. Off a tile boundary it is the
				// neighbouring column: x=20 gives 28, column 1, so 0 when flags bit 1 is set, else
				// 2. On a boundary, x=24 gives 32, column 1 with the bit set, else 2.
				if ((tileX - 1) >> 4 == tileX >> 4) tileX = (tileX >> 4) + ((flags & 1) != 0 ? -1 : 1);
				else {
					if ((flags & 1) != 0) tileX--;
					tileX >>= 4;
				}
				// Reads as (y + 20) >> 4, the row under the feet.
				if (GameScreen.tileData.isBlocked(tileX, tileY = y + 20 >> 4, true)) { // collapses block under self
					setAction(128);
					digBelow = true;
				} else if (digCharges != 0 && GameScreen.tileData.isBlocked(tileX, --tileY, false)) { // collapses block above self
					setAction(128);
					digBelow = false;
					digCharges--;
					GameScreen.dirtyFlags |= 16;
				}
			} else if ((keys & 4) != 0) moveHorizontally(-((actionState != 4) ? speed : speed - 1)); // left
			else if ((keys & 8) != 0) moveHorizontally(((actionState != 4) ? speed : speed - 1)); // right
			else if ((keys & 3) != 0) { // up/down
				if (actionState == 4) {
					if ((keys & 1) != 0) {
						motion.posY += 3;
						setAction(16);
					}
				} else if (actionState == 2) {

					flags &= 3;
					if ((keys & 1) != 0) { // (down)
						flags |= 8;
						// y now holds the climb step, not a position.
						y = speed - 1;
					} else { // (up)
						flags |= 4;
						y = -(speed - 1);
					}
					if ( !checkFootingAhead(y)) {
						setFacingState(flags & 3);
						setAction(1); // STANDING
					}
				}
				else if ((actionState & 8 | 1) != 0) {
					if ((keys & 1) != 0) { // (down)
						if (currentTile == 2052) {
							motion.posX = tileAlignedX;
							motion.posY += speed - 1;
							setFacingState(8);
							setAction(2);
						}
						else flags = flags & 3 | 8;
					} else if (targetIndex != -1) {
						setFacingState(flags & ~3);
						setAction(256);
						headTile = 0;
						currentTile = headTile;
					} else if (headTile == 2052) {
						motion.posX = tileAlignedX;
						setFacingState(4);
						setAction(2);
						// Here y is still the starting Y, so the move is undone when there is no
						// footing.
						if ( !checkFootingAhead(-(speed - 1))) motion.posY = y;
					} else {
						flags = flags & 3 | 4;
					}
				}
			}
			if ((actionState & 12) != 0 && motion.posX == x) {
				if (actionState == 8) setAction(1);
				else hasMoved = false;
			} else if (actionState == 2 && motion.posY == y)
				hasMoved = false;
		}
		
		// Shoot button
		if (actionState == 1 && GameScreen.wasPressed(4096) && fireCount != 0 && Level.bulletCount != 3) setAction(1024);
		
		// Apply gravity and check where the player lands
		if ((actionState & 28) != 0) { // 16 + 8 + 4
			int result = moveVertically(false);
			if (result == 32 || result == 4) {
				grounded = 1;
				setAction(result);
			}
		}
		
		if (hasMoved && actionState != 1) {
			// The extra decrement makes frames advance about twice as often.
			if ((speed == 4 && (actionState & 14) != 0) || onSlowFloor != 0) frameTimer--;
			
			// Post-decrement: with a delay of 2 the frame advances on every third update (2, 1,
			// 0).
			if (frameTimer-- <= 0) { // proceed to next frame
				frameTimer = frameDelay; // reset animation speed
				if (actionState == 2 && (flags & 4) != 0)
					motion.previousFrame(); // reverse-play animation
				else {
					motion.nextFrame();
					if (actionState == 1024 && motion.frameIndex == 2) {
						GameScreen.stage.spawnBullet();
					}
					// Index 0 after nextFrame means the sequence wrapped, so the action is
					// finished.
					if (motion.frameIndex == 0) { // reached end of action animation loop
						if (actionState == 32) setAction(1);
						else if (actionState == 128) {
							GameScreen.tileData.setTile(tileX, tileY, true, digBelow); // collapse block
							setAction(1);
							moveVertically(false); // will check for landing
						} 
						else if (actionState == 64) { // death animation finished
							blinkTimer = 90;
							if (lives != 0) return 1;
							return 6; // GAMEOVER
						}
						else if (actionState == 256) {
							setAction(512);
							return 2;
						}
						else if (actionState == 512) {
							setFacingState(flags & 3);
							setAction(1);
						}
						else if (actionState == 1024) {
							setAction(1);
						} else if (actionState == 2048) {
							motion.setSheet(frames[facing == 0 ? 0 : 1], 16, 20);
							blinkTimer = 90;
							setAction(1);
						}
					}
				}
			}
		}
		
		// No interaction possible in these states
		if ((actionState & 0xb40) != 0) return 0;
		
		// Player-enemy collision
		if (blinkTimer == 0) {
			for (int i = Level.enemyCount; i-- != 0; ) {
				Actor enemy = Level.enemies[i];
				
				if (enemy.blinkTimer == 0 && motion.collidesWith(enemy.motion)) { takeDamage(false); break; }
			}
		}
		else motion.visible = (blinkTimer-- & 1) != 0;
		
		// Player-effect collision
		if (motion.collidesWith(Level.effectSprite)) takeDamage(true);
		// Player-goal collision
		if (motion.collidesWith(Level.goalSprite)) return 7;
		
		// Check the surrounding tiles for platforms and collectibles
		return scanTiles();
	}
	
	public final void setAction(int operation) {
		// Re-entering the current state keeps its frames and timers running instead of restarting
		// them.
		if (operation == actionState) return;
		
		switch (operation) {
			case 1: // standing
				motion.setFrames(facing == 0 ? frameSetWalkLeft : frameSetWalkRight);
				
				// Determine which colliding tiles to probe, based on current motion
				sampleTiles( (motion.posY + 2 + 16 >> 4) * Maze.width, false); // reference tile
				break;
			case 2: // climbing
				motion.setFrames(frameSetClimb);
				motion.setHitBox(0, 2, 16, 16);
				frameTimer = 2;
				break;
			case 4:
				motion.setFrames(facing == 0 ? frameSetHangLeft : frameSetHangRight);
				frameTimer = 2;
				break;
			case 8:
				motion.setFrames(facing == 0 ? frameSetWalkLeft : frameSetWalkRight);
				frameTimer = 2;
				break;
			case 16: // falling
				motion.setFrames(facing == 0 ? frameSetFallLeft : frameSetFallRight);
				frameTimer = 1;
				break;
			case 32: // landing
				motion.setFrames(facing == 0 ? frameSetLandLeft : frameSetLandRight);
				frameTimer = 4;
				break;
			case 64: // dying
				motion.visible = true;
				motion.setSheet(frames[facing = 2], 16, 20);
				motion.setFrames(frameSetDying);
				platformIndex = -1;
				frameTimer = 2;
				if ( (GameScreen.settingsFlags & 4) == 0) GameScreen.instance.playMusic(4, 0);
				break;
			case 128: // digging
				motion.setFrames(facing == 0 ? frameSetDigLeft : frameSetDigRight);
				frameTimer = 2;
				break;
			case 256:
				motion.visible = true;
				motion.setFrames(frameSetTeleportOut);
				frameTimer = 2;
				break;
			case 512:
				motion.setFrames(frameSetTeleportIn);
				frameTimer = 2;
				// Teleporters pair by adjacent index, even with the next odd: 4 goes to 5, 5 to 4.
				targetIndex += ((targetIndex & 1) == 0 ? 1 : -1); // switch to the paired teleporter
				motion.visible = false;
				// Clearing the low four bits snaps to the tile grid: 37 becomes 32. The -2 on Y
				// matches the spawn offset in readState.
				motion.posX = Level.teleporters[targetIndex].posX >> 4 << 4; // align actor position to tile
				motion.posY = (Level.teleporters[targetIndex].posY >> 4 << 4) - 2;
				break;
			case 1024: // shooting
				fireCount--;
				GameScreen.dirtyFlags |= 8;
				motion.setFrames(facing == 0 ? frameSetShootLeft : frameSetShootRight);
				frameTimer = 2;
				break;
			case 2048: // hit, standing still
				motion.setSheet(frames[2], 16, 20);
				motion.setFrames(frameSetHit);
				frameTimer = 10;
				break;
			default:
				break;
		}
		actionState = operation;
		if ((operation & 9) != 0) { // grounded states
			motion.setHitBox(facing == 0 ? 0 : 2, 2, 14, 16);
		}
		// States that do not set frameTimer, like standing, keep the previous delay.
		frameDelay = frameTimer;
	}
	
	private int scanTiles() {
		targetIndex = -1;
		
		int x = motion.posX;
		int y = motion.posY;
		x += 4; // a little leniency for collision sensing
		int a = x >> 4; // first column
		int b = (y += motion.hitY) >> 4; // first row
		// The sensing box starts 4 px in and is 8 px wide. posX=10 gives x=14, a=0, w=2.
		int w = (x + 8 - 1 >> 4) - a + 1; // effective column count
		int h = (y + motion.hitHeight - 1 >> 4) - b + 1; // effective row count
		
		// Units are added directly while backtracking the matrix
		int tileIndex = a + b * Maze.width;
		// Added after each row to jump from past the last probed column to the first column of the
		// next row.
		int rowAmount = Maze.width - w;
		short[] map = Maze.tiles;
		
		for (int i = h; i-- != 0; tileIndex += rowAmount)
			for (int j = w; j-- != 0; ) {
				short tile = map[tileIndex++];
				if ((tile & 24576) != 0) { // interactable
					if ((tile & 0x4000) != 0) {// level cell
						int accel;
						// The first nonzero result is returned at once and the remaining tiles are
						// not scanned.
						if ((accel = GameScreen.stage.applyCell((tile & 255) - 64)) != 0) {
							return accel;
						}
					} else { // hint
						if ((GameScreen.settingsFlags & 1) != 0) {
							GameScreen.messageIndex = tile & 31; // hint index
							int bit;
							// Each hint index (0 to 31) owns one bit, so a seen hint is shown
							// again only while input 2 is pressed.
							if ( (GameScreen.hintsSeen & (bit = 1 << GameScreen.messageIndex)) != 0 && !GameScreen.wasPressed(2)) continue; // already marked, skip
							GameScreen.hintsSeen |= bit;
							return 8;
						}
					}
				} else {
					short b2 = 0;
					// Tiles 6 to 11 map to teleporters 0 to 5. b2 is assigned only after the range
					// test passes, so the index is never negative.
					if (tile < 6 || tile > 11 || !motion.collidesWith(Level.teleporters[b2 = (byte) (tile - 6)])) continue;
					targetIndex = (byte) b2;
				}
			}
		return 0;
	}
	
	public final void takeDamage(boolean ranged) {
		GameScreen.dirtyFlags |= 2;
		// Losing the last hit costs a life and always means death. hitsLeft refills only while
		// lives remain, otherwise it stays 0.
		if (--hitsLeft == 0) { // no hit points left
			if (--lives != 0)
				hitsLeft = 3; // reset health
			ranged = true; // DIE
			GameScreen.dirtyFlags |= 1;
		}
		if (ranged)
			setAction(64); // DIE
		else {
			if ((actionState & 9) != 0)
				setAction(2048); // STOP 
			else if (actionState == 4) {
				motion.posY += 3;
				setAction(16);
			}
			blinkTimer = 90;
		}
		
		// Vibrate on damage taken
		if ( (GameScreen.settingsFlags & 2) != 0) {
			// Failures are ignored since vibration is optional. Death buzzes longer than a hit.
			try { GameScreen.app.iDisplay.vibrate(ranged ? 300 : 100); }
			catch (Exception doesntExist) {}
		}
	}
}
