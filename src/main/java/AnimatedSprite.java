/*
 * Draws one cell of a grid-shaped image sheet, steps through cells in a chosen order, and tests
 * rectangular hit boxes for overlap. setSheet fixes the cell grid and setFrames builds the play
 * order from it, so setSheet must run first. nextFrame and previousFrame move frameIndex within
 * that order, and paint reads frameOrder[frameIndex] to pick the cell. Hit boxes are offsets from
 * the sprite position and do not depend on the cell size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {
    public Image sheet;
    public int frameTotal;
    public int columns;
    /**
     * These are cell numbers into the sheet, read row by row. frameIndex points into this array,
     * not into the sheet.
     */
    public byte[] frameOrder;
    public int frameIndex;
    public int frameCount;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;

    public AnimatedSprite() {
    }

    public AnimatedSprite(Image img) {
        setSheet(img, img.getWidth(), img.getHeight());
        setFrames(null);
    }

    public AnimatedSprite(Image img, int frameW, int frameH) {
        setSheet(img, frameW, frameH);
        setFrames(null);
    }

    /**
     * Cells run left to right, then top to bottom, and integer division drops partial cells. For
     * example, a 64x40 sheet with 16x16 cells gives 4 columns, 2 full rows and 8 frames.
     */
    public final void setSheet(Image img, int frameW, int frameH) {
        this.sheet = img;
        this.width = frameW;
        this.columns = this.sheet.getWidth() / this.width;
        this.height = frameH;
        this.frameTotal = columns * (this.sheet.getHeight() / this.height);
    }

    /**
     * A null list plays every cell in sheet order. A given array is kept by reference, not copied.
     * In both cases playback restarts at the first entry.
     */
    public final void setFrames(byte[] frameList) {
        this.frameOrder = null;
        if (frameList != null) {
            this.frameOrder = frameList;
        } else {
            this.frameOrder = new byte[this.frameTotal];
            for (int i = 0; i < this.frameTotal; i++) {
                this.frameOrder[i] = (byte) i;
            }
        }
        this.frameIndex = 0;
        this.frameCount = this.frameOrder.length;
    }

    public final void nextFrame() {
        this.frameIndex++;
        if (this.frameIndex == this.frameCount) {
            this.frameIndex = 0;
        }
    }

    public final void previousFrame() {
        // The post-decrement means the test sees the old index, so stepping back from 0 wraps to
        // the last entry.
        if (this.frameIndex-- == 0) {
            this.frameIndex = this.frameCount - 1;
        }
    }

    /**
     * Strict comparisons mean boxes that only share an edge do not collide. Only the other
     * sprite's visibility is checked.
     */
    public final boolean collidesWith(AnimatedSprite other) {
        if (!other.visible) {
            return false;
        }
        int aLeft = this.posX + this.hitX;
        int bLeft = other.posX + other.hitX;
        if (aLeft < bLeft + other.hitWidth && aLeft + this.hitWidth > bLeft) {
            int aTop = this.posY + this.hitY;
            int bTop = other.posY + other.hitY;
            if (aTop < bTop + other.hitHeight && aTop + this.hitHeight > bTop) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean intersects(int x, int y, int w, int h) {
        int aLeft;
        int aRight = (aLeft = this.posX + this.hitX) + this.hitWidth;
        int aTop;
        int aBottom = (aTop = this.posY + this.hitY) + this.hitHeight;
        if (aLeft < (w + x) && aRight > x && aTop < (h + y) && aBottom > y) {
            return true;
        }
        return false;
    }

    public final void setHitBox(int x, int y, int w, int h) {
        this.hitX = x;
        this.hitY = y;
        this.hitWidth = w;
        this.hitHeight = h;
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        // The sprite position is relative to the clip origin, so the sprite rectangle is shifted
        // by the clip corner before it is intersected with the clip.
        int clipLeft;
        int clipRight = (clipLeft = g.getClipX()) + g.getClipWidth();
        int clipTop;
        int clipBottom = (clipTop = g.getClipY()) + g.getClipHeight();
        int spriteLeft;
        int spriteRight = (spriteLeft = clipLeft + this.posX) + this.width;
        int spriteTop;
        int spriteBottom = (spriteTop = clipTop + this.posY) + this.height;
        if (spriteLeft < clipRight && spriteRight > clipLeft && spriteTop < clipBottom && spriteBottom > clipTop) {
            int drawLeft = spriteLeft < clipLeft ? clipLeft : spriteLeft;
            int drawTop = spriteTop < clipTop ? clipTop : spriteTop;
            int drawRight = spriteRight <= clipRight ? spriteRight : clipRight;
            int drawBottom = spriteBottom <= clipBottom ? spriteBottom : clipBottom;
            // Narrowing the clip to the visible part of the sprite keeps neighbouring cells of the
            // sheet from showing.
            g.setClip(drawLeft, drawTop, drawRight - drawLeft, drawBottom - drawTop);
            int frame = this.frameOrder[this.frameIndex];
            int srcX = frame % this.columns;
            int srcY = frame / this.columns;
            // The whole sheet is drawn shifted so that the chosen cell lands on the sprite. With 4
            // columns, frame 5 gives column 1 and row 1, so the sheet moves one cell left and one
            // cell up. Anchor 20 is TOP|LEFT.
            g.drawImage(this.sheet, (clipLeft + this.posX) - (this.width * srcX), (clipTop + this.posY) - (this.height * srcY), 20);
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
    }
}
