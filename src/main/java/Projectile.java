/**
 * A falling pickup. spawn gives it a nonzero type, which picks its image from Game.bonusImages,
 * and places it 2 pixels right of x. Each checkHit moves it down by speed and returns the type
 * once it overlaps the catcher box with its top above y, or drops it at the screen bottom; update
 * only paints.
 */
public class Projectile {
    private Frame sprite;
    public static int speed = 1;
    public int type = 0;
    private int posX;
    private int posY;

    public Projectile() {
        this.sprite = null;
    }

    public void update() {
        if (this.type != 0) {
            this.sprite.paint(this.posX, this.posY);
        }
    }

    public void spawn(int type, int x, int y) {
        // A type of 0 means inactive, so spawn(0, ...) never yields a live projectile.
        this.type = type;
        this.sprite = Game.bonusImages[type];
        this.posX = x + 2;
        this.posY = y;
    }

    public int checkHit(int x, int y, int w) {
        if (this.type != 0) {
            this.posY += speed;
            if (this.posX + this.sprite.width > x && this.posX < x + w && this.posY + this.sprite.height > y && this.posY < y) {
                int caught = this.type;
                this.type = 0;
                return caught;
            } else if (this.posY + this.sprite.height > GameCanvas.screenHeight) {
                this.type = 0;
            }
        }
        return 0;
    }
}
