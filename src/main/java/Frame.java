/*
 * Describes one rectangle of the loaded sprite sheet, its offset and size, plus the transform
 * SpriteSheet.paintFrame uses to pick the matching rotated or mirrored Sprite.
 */
import javax.microedition.lcdui.game.Sprite;

public class Frame {
    public int transform;
    public int height;
    public boolean visible = false;
    public int width;
    public int offsetX;
    public int offsetY;

    // Maps the frame rectangle into the rotated or mirrored sheet
    void applyTransform(int transform) {
        this.transform = transform;
        if (transform == Sprite.TRANS_MIRROR) {
            // On a 100-pixel-wide sheet, a 20-wide frame at offsetX 10 mirrors to 100 - 10 - 20 =
            // 70; the rotations below swap width and height first.
            this.offsetX = SpriteSheet.width - this.offsetX - this.width;
        }
        if (transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_ROT90) {
            int oldWidth = this.width;
            this.width = this.height;
            this.height = oldWidth;
            if (transform == Sprite.TRANS_ROT270) {
                int oldX = this.offsetX;
                this.offsetX = this.offsetY;
                this.offsetY = (SpriteSheet.width - oldX) - this.height;
                return;
            }
            int oldX = this.offsetX;
            this.offsetX = (SpriteSheet.height - this.offsetY) - this.width;
            this.offsetY = oldX;
        }
    }

    public final void paint(int x, int y) {
        SpriteSheet.paintFrame(x, y, this);
    }
}
