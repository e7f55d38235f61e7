/*
 * Keeps a growable list of sprites and paints them into one clipped window. add enlarges the array
 * by capacity when full, and draw paints visible sprites from the last added to the first,
 * shifting each by a scroll offset. The clip and offset are static, so every group shares the
 * values set by setClipOffset.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteGroup {

    public Sprite[] sprites;
    public int spriteCount, capacity;

    public static int clipX, clipY, clipWidth, clipHeight;

    public SpriteGroup(int capacity) {
        this.capacity = capacity;
    }

    public final void clear() {
        sprites = null;
        spriteCount = 0;
    }

    public final void add(Sprite sprite) {
        Sprite[] references;

        if (sprites == null || spriteCount == sprites.length) {
            // Example: with capacity 8 the ninth add copies 8 references into a new 16-slot array.
            references = new Sprite[spriteCount + capacity];
            if (sprites != null) {
                System.arraycopy(sprites, 0, references, 0, spriteCount);
            }
            sprites = references;
        }

        sprites[spriteCount++] = sprite;
    }

    public final void setClipOffset(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public final void draw(Graphics g, int x, int y) {
        int i = spriteCount;
        // clipX and clipY are the scroll offset, not the clip origin; the clip sits at (x, y).
        g.setClip(x, y, clipWidth, clipHeight);
        while (i-- != 0) {
            Sprite s = sprites[i];
            if (s.visible) {
                int px = s.posX;
                int py = s.posY;
                s.posX -= clipX;
                s.posY -= clipY;
                s.paint(g);

                // Positions are restored after painting so each sprite keeps its map coordinates.
                s.posX = px;
                s.posY = py;
            }
        }
    }

}
