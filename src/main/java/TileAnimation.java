/*
 * Loads horizontal strips of tiles, draws them with a four-step animation, and applies their
 * effect each time paint runs. load reads the strips and creates the tile image on first use only.
 * paint checks each strip against Level's enemies. For strips inside the view it also checks
 * GameScreen's player, then draws the strip tile by tile using Maze's visible column range and
 * SpriteGroup's scroll offsets.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileAnimation extends Sprite {
    private Image tileSheet;
    /**
     * Three bytes per strip: start column, row, and width in tiles. The 15 bytes hold five strips.
     */
    private byte[] tileData;
    public static int tileCount;
    private int phase;
    private static final byte[] phaseOffsets = {0, 2, 0, 1};

    public TileAnimation() {
        this.tileData = new byte[15];
    }

    public final void load(DataInputStream in) throws IOException {
        GameScreen.resourceIndex = 2;
        if (this.tileSheet == null) {
            this.tileSheet = GameScreen.instance.createPngImage(20, 21, 0);
        }
        if ((tileCount = in.read()) != 0) {
            int idx = 0;
            for (int i = 0; i < tileCount; i++) {
                this.tileData[idx++] = (byte) in.read();
                this.tileData[idx++] = (byte) in.read();
                this.tileData[idx++] = (byte) in.read();
            }
        }
        this.phase = 0;
    }

    public final void paint(Graphics g) {
        // The phase moves forward only on odd frame counter values, cycling through sheet columns
        // 0, 2, 0, 1.
        this.phase += GameScreen.frameCounter & 1;
        if (this.phase == 4) {
            this.phase = 0;
        }
        int spriteY = phaseOffsets[this.phase] << 4;
        int i = tileCount;
        int idx = 0;
        int enemyIdx = Level.enemyCount;
        while (i-- != 0) {
            int tileX = this.tileData[idx++];
            int pixelLeft = tileX << 4;
            // Each strip covers a 10-pixel band that starts 6 pixels below the top of its 16-pixel
            // row.
            int pixelTop = (this.tileData[idx++] << 4) + 6;
            int tileW = this.tileData[idx++];
            int pixelRight = tileW << 4;
            int j = enemyIdx;
            while (j-- != 0) {
                Actor a = Level.enemies[j];
                // Enemies with neither bit 64 nor bit 512 in actionState that touch the strip get
                // state 512.
                boolean deadOrInvincible = (a.actionState & 576) != 0;
                if (!deadOrInvincible && a.motion.intersects(pixelLeft, pixelTop, pixelRight, 10)) {
                    a.actionState = 512;
                }
            }
            // The view is 204 pixels tall from SpriteGroup.clipY. This test also guarantees that
            // at least one column survives the trimming below, which the do-while needs.
            if (pixelTop + 10 > SpriteGroup.clipY && pixelTop < SpriteGroup.clipY + 204 && tileX <= Maze.lastVisibleColumn && tileX + tileW > Maze.firstVisibleColumn) {
                if (GameScreen.player.actionState != 64 && GameScreen.player.blinkTimer == 0 && GameScreen.player.motion.intersects(pixelLeft, pixelTop, pixelRight, 10)) {
                    GameScreen.player.takeDamage(true);
                }
                int drawHeight = 10;
                int drawY = pixelTop - SpriteGroup.clipY;
                if (drawY < 0) {
                    // For example, a strip starting 6 pixels above the view draws 4 rows at drawY
                    // 0, and srcY becomes 16 - 6 = 10 so the lower rows of the tile show.
                    drawHeight = 10 + drawY;
                    drawY = 0;
                } else if (drawY + 10 > 204) {
                    drawHeight = 204 - drawY;
                }
                // The play area starts 16 pixels down the screen.
                int drawY2 = drawY + 16;
                int tWidth = tileW;
                int col = tileX;
                if (col < Maze.firstVisibleColumn) {
                    tWidth -= Maze.firstVisibleColumn - col;
                    col = Maze.firstVisibleColumn;
                }
                if (col + tWidth - 1 > Maze.lastVisibleColumn) {
                    tWidth = (Maze.lastVisibleColumn - col) + 1;
                }
                int cameraX = (col << 4) - SpriteGroup.clipX;
                int srcY = drawY2 - (drawY == 0 ? 10 - drawHeight : 0);
                do {
                    int drawW = 16;
                    // A tile cut by either edge of the 176-pixel-wide view gets a narrower clip. A
                    // cut on the left also shifts the image so the tile's right part shows.
                    if (cameraX < 0) {
                        drawW = 16 + cameraX;
                        cameraX = 0;
                    } else if (cameraX + 16 > 176) {
                        drawW = 176 - cameraX;
                    }
                    GameScreen.graphics.setClip(cameraX, drawY2, drawW, drawHeight);
                    GameScreen.graphics.drawImage(this.tileSheet, (cameraX - (cameraX == 0 ? 16 - drawW : 0)) - spriteY, srcY, 20);
                    cameraX += drawW;
                } while (--tWidth != 0);
            }
        }
        // Resets the clip to the full play area rather than restoring the caller's clip.
        GameScreen.graphics.setClip(0, 16, 176, 204);
    }
}
