/*
 * Draws a scrolling tile map with three byte layers through an off-screen buffer one tile wider
 * and taller than the view, whose contents wrap in both directions. setTileset, setMapSize,
 * readLayers and setViewSize must run before paint. paint compares posX/posY with the last painted
 * position. A scroll of up to one tile redraws only the newly exposed column or row, and larger
 * jumps rebuild the whole buffer. The wrapped buffer is then copied to the screen in up to four
 * clipped pieces, and setTile patches single cells in place.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Sprite {

    /**
     * The tileset cell lookup uses tileWidth/tileHeight, but the buffer, scrolling and setTile
     * math shifts by 4, so tiles are expected to be 16 by 16.
     */
    public int tileWidth;
    public int tileHeight;
    public int rows;
    public int columns;
    public Image tilesetImage;
    public Image overlayTilesetImage;
    private int tilesetColumns;
    private int overlayColumns;
    /**
     * Each layer holds one byte per map cell in row-major order; 0 means empty, and a value v
     * draws tileset cell v - 1.
     */
    private byte[] layerOverlay;
    private byte[] layerBack;
    private byte[] layerFront;
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * false forces paint to rebuild the whole buffer through refreshBuffer before copying it.
     */
    public boolean bufferValid;
    /**
     * Pixel position in the buffer where the anchor's tile column or row is drawn; it moves in
     * 16-pixel steps and wraps within bufferWidth/bufferHeight.
     */
    private int bufferOffsetX;
    private int bufferOffsetY;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Negative, tile-aligned scroll position of the tiles held in the buffer. posX/posY are read
     * as offsets that are negative or zero, hence the Math.abs calls.
     */
    private int anchorX;
    private int anchorY;
    private int lastX;
    private int lastY;
    private int viewWidth;
    private int viewHeight;

    public TileMap() {
    }

    /**
     * keepTileset keeps the tile size and main tileset for the next map. The layers must be
     * allocated again by setMapSize before drawing.
     */
    public final void clear(boolean keepTileset) {
        layerFront = null;
        layerBack = null;
        layerOverlay = null;
        rows = 0;
        columns = 0;
        height = 0;
        width = 0;
        if (!keepTileset) {
            tileHeight = 0;
            tileWidth = 0;
            tilesetImage = null;
        }
    }

    /**
     * The column counts let drawTiles turn a tile value into a cell of each tileset image; an
     * overlay image of null keeps the previous overlay.
     */
    public final void setTileset(Image image, Image overlay, int tileW, int tileH) {
        tilesetImage = image;
        tilesetColumns = image.getWidth() / tileW;
        if (overlay != null) {
            overlayTilesetImage = overlay;
            overlayColumns = overlay.getWidth() / tileW;
        }
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * The pixel size uses the current tile size, so it is only right if setTileset ran first. New
     * arrays start filled with zeros, meaning empty cells.
     */
    public final void setMapSize(int cols, int rowCount) {
        columns = cols;
        rows = rowCount;
        int total = cols * rowCount;
        layerFront = null;
        layerBack = null;
        layerOverlay = null;
        layerOverlay = new byte[total];
        layerBack = new byte[total];
        layerFront = new byte[total];
        width = cols * tileWidth;
        height = rowCount * tileHeight;
    }

    /**
     * The back layer is read before the front layer, each filling its whole array. The overlay
     * layer is left as setMapSize or setTile left it.
     */
    public final void readLayers(DataInputStream in) throws IOException {
        in.readFully(layerBack);
        in.readFully(layerFront);
        bufferValid = false;
    }

    /**
     * Example: w 176 gives 11 + 1 = 12 tiles, or 192 pixels, and w 170 gives 10 + 1 + 1 = 12. The
     * buffer image is only recreated when the view size changes, but it is always marked stale.
     */
    public final void setViewSize(int w, int h, int level) {
        if (viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
            bufferWidth = (w >> 4) + 1;
            if (w % tileWidth != 0) {
                bufferWidth++;
            }
            bufferHeight = (h >> 4) + 1;
            if (h % tileHeight != 0) {
                bufferHeight++;
            }
            buffer = null;
            bufferGraphics = null;
            bufferWidth <<= 4;
            bufferHeight <<= 4;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        bufferValid = false;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }

        int absPosX = Math.abs(posX);
        int absPosY = Math.abs(posY);

        // The buffer wraps around; a one-tile scroll redraws only the newly exposed row or column,
        // anything larger invalidates the whole buffer.
        scroll:
        if (bufferValid && (lastX != posX || lastY != posY)) {
            int shiftX = 0;
            int shiftY = 0;
            int shiftFlags = 0;

            // posX decreasing is handled when it passes anchorX by 16 to 31 pixels. The anchor
            // steps one tile, the slot at the old offset is reused for the new rightmost column,
            // and the offset advances with wrap. A move of 32 or more rebuilds the buffer.
            if (lastX > posX) {
                if (anchorX - 16 >= posX) {
                    if (anchorX - 32 >= posX) {
                        bufferValid = false;
                        break scroll;
                    }
                    shiftFlags = 1;
                    anchorX -= 16;
                    shiftX = bufferOffsetX;
                    if ((bufferOffsetX += 16) == bufferWidth) {
                        bufferOffsetX = 0;
                    }
                }
            } else if (posX > anchorX) {
                // posX increasing passes the anchor by 1 to 15 pixels: the offset steps back with
                // wrap and the new leftmost column is drawn at the new offset. A move of 16 or
                // more rebuilds the buffer.
                if (posX - 16 >= anchorX) {
                    bufferValid = false;
                    break scroll;
                }
                shiftFlags = 2;
                anchorX += 16;
                if ((bufferOffsetX -= 16) < 0) {
                    bufferOffsetX = bufferWidth - 16;
                }
                shiftX = bufferOffsetX;
            }

            // The vertical case mirrors the horizontal one, using flags 4 and 8 and bottom/top
            // rows.
            if (lastY > posY) {
                if (anchorY - 16 >= posY) {
                    if (anchorY - 32 >= posY) {
                        bufferValid = false;
                        break scroll;
                    }
                    shiftFlags |= 4;
                    anchorY -= 16;
                    shiftY = bufferOffsetY;
                    if ((bufferOffsetY += 16) == bufferHeight) {
                        bufferOffsetY = 0;
                    }
                }
            } else if (posY > anchorY) {
                if (posY - 16 >= anchorY) {
                    bufferValid = false;
                    break scroll;
                }
                shiftFlags |= 8;
                anchorY += 16;
                if ((bufferOffsetY -= 16) < 0) {
                    bufferOffsetY = bufferHeight - 16;
                }
                shiftY = bufferOffsetY;
            }

            if (shiftFlags != 0) {
                int startCol = absPosX >> 4;
                int startRow = absPosY >> 4;
                int startTile = startCol + startRow * columns;
                int visibleCols = bufferWidth >> 4;
                int visibleRows = bufferHeight >> 4;

                // Near the map's right or bottom edge, the column and row counts are cut so
                // drawTiles never reads past the map.
                if (startCol + visibleCols > columns) {
                    visibleCols = columns - startCol;
                }
                if (startRow + visibleRows > rows) {
                    visibleRows = rows - startRow;
                }

                // A column is redrawn over the visible rows starting at the current bufferOffsetY,
                // and a row over the visible columns starting at the current bufferOffsetX; both
                // offsets are already updated for this move.
                if ((shiftFlags & 3) != 0) {
                    if ((shiftFlags & 2) != 0) {
                        drawTiles(shiftX, bufferOffsetY, 1, visibleRows, startTile);
                    } else {
                        drawTiles(shiftX, bufferOffsetY, 1, visibleRows, startTile + visibleCols - 1);
                    }
                }

                if ((shiftFlags & 12) != 0) {
                    if ((shiftFlags & 8) != 0) {
                        drawTiles(bufferOffsetX, shiftY, visibleCols, 1, startTile);
                    } else {
                        drawTiles(bufferOffsetX, shiftY, visibleCols, 1, startTile + (visibleRows - 1) * columns);
                    }
                }
            }
        }

        if (!bufferValid) {
            refreshBuffer();
        }

        // The view starts inside the buffer at the wrap offset plus the sub-tile scroll. Example:
        // bufferWidth 192, viewWidth 176, offset 32 and sub-tile 5 give startX 37; 37 + 176 > 192,
        // so 155 pixels come from x 37 and the other 21 from buffer x 0.
        int startX = bufferOffsetX + (absPosX & 15);
        int startY = bufferOffsetY + (absPosY & 15);
        int drawWidth;
        int extraWidth = 0;
        int drawHeight;
        int extraHeight = 0;

        if (startX + viewWidth > bufferWidth) {
            drawWidth = bufferWidth - startX;
            extraWidth = viewWidth - drawWidth;
        } else {
            drawWidth = viewWidth;
        }

        if (startY + viewHeight > bufferHeight) {
            drawHeight = bufferHeight - startY;
            extraHeight = viewHeight - drawHeight;
        } else {
            drawHeight = viewHeight;
        }

        // The view is drawn at the top-left of the caller's clip, and that clip is restored after
        // the pieces have changed it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        drawPart(buffer, g, startX, startY, drawWidth, drawHeight, clipX, clipY);
        if (extraWidth != 0) {
            drawPart(buffer, g, 0, startY, extraWidth, drawHeight, clipX + drawWidth, clipY);
        }
        if (extraHeight != 0) {
            drawPart(buffer, g, startX, 0, drawWidth, extraHeight, clipX, clipY + drawHeight);
            if (extraWidth != 0) {
                drawPart(buffer, g, 0, 0, extraWidth, extraHeight, clipX + drawWidth, clipY + drawHeight);
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        lastX = posX;
        lastY = posY;
    }

    public final void drawPart(Image src, Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // Clipping to the destination rectangle and offsetting the whole buffer copies only the
        // wanted source region; 20 is Graphics.TOP | Graphics.LEFT.
        g.setClip(dstX, dstY, width, height);
        g.drawImage(src, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * Draws a block of map cells into the buffer starting at pixel (startX, startY), wrapping x
     * and y at the buffer edges. cols and rows must be at least 1 because of the do-while loops.
     */
    private void drawTiles(int startX, int startY, int cols, int rows, int startIndex) {
        int index = startIndex;
        int y = startY;
        int row = rows;
        do {
            int x = startX;
            int col = cols;
            do {
                bufferGraphics.setClip(x, y, 16, 16);
                int tileValue;
                // The front array is drawn first, the back array over it, and the overlay array
                // last, from its own tileset. Each cell is clipped to 16 by 16 so only one tileset
                // cell shows.
                if ((tileValue = layerFront[index]) != 0) {
                    // The tileset image is offset so that cell v - 1 lands on (x, y). Example: 8
                    // tileset columns and v 11 give cell 10 at column 2, row 1, drawn at x - 32, y
                    // - 16 with 16-pixel tiles.
                    bufferGraphics.drawImage(tilesetImage,
                        x - tileWidth * ((tileValue - 1) % tilesetColumns),
                        y - tileHeight * ((tileValue - 1) / tilesetColumns), 20);
                }
                if ((tileValue = layerBack[index]) != 0) {
                    bufferGraphics.drawImage(tilesetImage,
                        x - tileWidth * ((tileValue - 1) % tilesetColumns),
                        y - tileHeight * ((tileValue - 1) / tilesetColumns), 20);
                }
                if ((tileValue = layerOverlay[index++]) != 0) {
                    bufferGraphics.drawImage(overlayTilesetImage,
                        x - tileWidth * ((tileValue - 1) % overlayColumns),
                        y - tileHeight * ((tileValue - 1) / overlayColumns), 20);
                }
                if ((x += 16) == bufferWidth) {
                    x = 0;
                }
            } while (--col != 0);
            // This skips to the same starting column in the next map row.
            index += columns - cols;
            if ((y += 16) == bufferHeight) {
                y = 0;
            }
        } while (--row != 0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Marks the buffer valid, redraws every visible cell from buffer origin (0, 0) and resets the
     * wrap offsets. The column and row counts are rounded up near the map's right and bottom
     * edges.
     */
    private void refreshBuffer() {
        bufferValid = true;
        int absPosX = Math.abs(posX);
        int visibleCols;
        if (absPosX + bufferWidth <= width) {
            visibleCols = bufferWidth >> 4;
        } else {
            visibleCols = (width - absPosX) >> 4;
            if ((width - absPosX) % tileWidth != 0) {
                visibleCols++;
            }
        }

        int absPosY = Math.abs(posY);
        int visibleRows;
        if (absPosY + bufferHeight <= height) {
            visibleRows = bufferHeight >> 4;
        } else {
            visibleRows = (height - absPosY) >> 4;
            if ((height - absPosY) % tileHeight != 0) {
                visibleRows++;
            }
        }

        bufferOffsetX = 0;
        bufferOffsetY = 0;
        int startIndex = (absPosX >> 4) + (absPosY >> 4) * columns;
        drawTiles(0, 0, visibleCols, visibleRows, startIndex);
        lastX = posX;
        // The anchor is the scroll position rounded down to a whole tile, negated. Example: posX
        // -37 gives anchor -32.
        anchorX = -(Math.abs(lastX) & ~15);
        lastY = posY;
        anchorY = -(Math.abs(lastY) & ~15);
    }

    /**
     * A negative layer argument leaves that layer unchanged.
     */
    public final void setTile(int col, int row, int overlay, int back, int front) {
        int index = col + row * columns;
        if (overlay >= 0) {
            layerOverlay[index] = (byte) overlay;
        }
        if (back >= 0) {
            layerBack[index] = (byte) back;
        }
        if (front >= 0) {
            layerFront[index] = (byte) front;
        }
        if (!visible) {
            return;
        }
        int absPosX = Math.abs(anchorX);
        int absPosY = Math.abs(anchorY);
        // Cells outside the buffered area, measured from the anchor, are only stored; paint draws
        // them once they scroll into view.
        int offsetCol = (col << 4) - absPosX;
        if (offsetCol < 0) {
            return;
        }
        int offsetRow = (row << 4) - absPosY;
        if (offsetRow < 0) {
            return;
        }
        if (offsetCol >= bufferWidth) {
            return;
        }
        if (offsetRow >= bufferHeight) {
            return;
        }
        // The cell's distance from the anchor plus the wrap offset gives its buffer slot, wrapped
        // once. Example: anchorX -32, bufferOffsetX 160, bufferWidth 192 and col 4 give 192, which
        // wraps to 0.
        int drawX = (col << 4) + anchorX + bufferOffsetX;
        if (drawX >= bufferWidth) {
            drawX -= bufferWidth;
        }
        int drawY = (row << 4) + anchorY + bufferOffsetY;
        if (drawY >= bufferHeight) {
            drawY -= bufferHeight;
        }
        drawTiles(drawX, drawY, 1, 1, index);
    }
}
