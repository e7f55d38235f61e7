import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The maze grid: its size, a runtime {@code short} of flags per cell and the
 * {@link TileMap} used to draw it.
 */
public final class Maze {

    /** Renderer used to draw the maze tiles. */
    public static TileMap renderer = new TileMap();
    /** Maze width in tiles (set during {@link #load}). */
    public static int width;
    /** Maze height in tiles (set during {@link #load}). */
    public static int height;
    /** Runtime per-cell tile flags. */
    public static short[] tiles;

    public static int firstVisibleColumn;
    public static int lastVisibleColumn;

    /** Tileset variant id of the currently loaded maze, or {@code -1} if none. */
    private byte tilesetId = -1;

    /**
     * Releases the currently loaded tiles and clears the renderer.
     */
    public final void unload() {
        renderer.clear(false);
        this.tilesetId = -1;
        tiles = null;
    }

    /**
     * Loads the maze size, tile map layers and cell data from the given
     * stream. The tileset image is only reloaded when its variant id differs
     * from the previous load. Cell bytes 1..3, 4, 5 and values of 32 and
     * above are mapped to runtime tile flags; other values are kept as read.
     *
     * @param dataInputStream maze data.
     * @throws IOException on stream read failure.
     */
    public final void load(DataInputStream dataInputStream) throws IOException {
        width = dataInputStream.read();
        height = dataInputStream.read();
        int n;
        if ((n = dataInputStream.read()) != this.tilesetId) {
            this.tilesetId = (byte) n;
            // The tileset is named after its id plus 8, so id 2 loads "/10". The overlay image is
            // only loaded when the renderer has none yet.
            renderer.setTileset(Image.createImage(new StringBuffer().append("/").append(8 + this.tilesetId).toString()), renderer.overlayTilesetImage != null ? null : Image.createImage("/20"), 16, 16);
        }
        // This byte is skipped, which keeps the layer data aligned.
        dataInputStream.skip(1L);
        renderer.setMapSize(width, height);
        renderer.readLayers(dataInputStream);
        // Drops the old array before allocating, so both are not held at once.
        tiles = null;
        tiles = new short[width * height];
        int index = 0;
        int remaining = width * height;
        while (remaining-- != 0) {
            n = dataInputStream.read();
            // 1..3 become 0x401..0x403, 4 becomes 0x804, and 5 becomes 0x1000. Values of 32 and up
            // keep their low five bits under 0x2000, so 37 gives 0x2005. At end of stream read
            // gives -1, which is stored with all bits set.
            if (n >= 1 && n <= 3) {
                n |= 0x400;
            } else if (n == 4) {
                n = 2052;
            } else if (n == 5) {
                n = 4096;
            } else if (n >= 32) {
                n = 0x2000 | (n & 31);
            }
            tiles[index++] = (short) n;
        }
    }

    /**
     * Tests whether the cell at {@code (x, y)} is a solid cell while the
     * stage's {@code activeTimers} is not 10. Columns outside 0..27 and rows
     * from 21 on return {@code false}.
     * <p>When {@code horizontalCheck} is set, the cell above must also lack
     * flag {@code 0x400}.</p>
     *
     * @param x              column index.
     * @param y              row index.
     * @param horizontalCheck whether the cell above is checked too.
     * @return {@code true} if the cell blocks.
     */
    public final boolean isBlocked(int x, int y, boolean horizontalCheck) {
        // Bounds are fixed at 28 columns and 21 rows. With horizontalCheck the cell above is read,
        // so y must be at least 1.
        if (x < 0 || x >= 28 || y >= 21) {
            return false;
        }
        int n;
        // Only the exact value 1025 blocks; 1026, 1027 or 1025 with extra flags do not.
        if (tiles[n = x + y * width] == 1025 && GameScreen.stage.activeTimers != 10) {
            if (!horizontalCheck) {
                return true;
            }
            if ((tiles[n - width] & 0x400) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties or fills a single maze cell, then redraws it and its
     * neighbours. Emptying a cell also notifies the stage.
     *
     * @param x        column index.
     * @param y        row index.
     * @param empty    {@code true} to empty the cell, {@code false} to make it solid.
     * @param fromTop  when emptying, leaves flag {@code 0x100} in the cell.
     */
    public final void setTile(int x, int y, boolean empty, boolean fromTop) {
        int n = x + y * width;
        if (empty) {
            // Emptying replaces every flag of the cell.
            tiles[n] = fromTop ? (short) 256 : (short) 0;
            renderer.setTile(x, y, -1, 0, -1);
        } else {
            tiles[n] = 1025;
            this.drawTileEdges(x, y);
        }
        // Neighbours are redrawn because their edges depend on this cell.
        if (x != 0) {
            this.drawTileEdges(x - 1, y);
        }
        if (y != 0) {
            this.drawTileEdges(x, y - 1);
        }
        if (x + 1 != width) {
            this.drawTileEdges(x + 1, y);
        }
        if (y + 1 != height) {
            this.drawTileEdges(x, y + 1);
        }
        if (empty) {
            // Called last, after the cell and its neighbours hold their new state.
            GameScreen.stage.openHole(x, y);
        }
    }

    /**
     * Recomputes the edge frame of a solid cell at {@code (x, y)} from its
     * four neighbouring tiles, then asks the renderer to redraw it.
     *
     * @param x column index.
     * @param y row index.
     */
    private void drawTileEdges(int x, int y) {
        int n = x + y * width;
        int edges = 0;
        if (tiles[n] != 1025) {
            return;
        }
        // Edge bits 8 left, 4 up, 2 right and 1 down mark a side with no solid neighbour or at the
        // map border. The frame is bits + 1, so a cell open only to the right uses frame 3.
        if (x == 0 || tiles[n - 1] != 1025) {
            edges = 8;
        }
        if (y == 0 || tiles[n - width] != 1025) {
            edges |= 4;
        }
        if (x + 1 == width || tiles[n + 1] != 1025) {
            edges |= 2;
        }
        if (y + 1 == height || tiles[n + width] != 1025) {
            edges |= 1;
        }
        renderer.setTile(x, y, -1, edges + 1, -1);
    }
}
