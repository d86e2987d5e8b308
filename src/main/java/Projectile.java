public class Projectile {
    private Frame sprite;
    public static int speed = 1;
    public int active = 0;
    private int posX;
    private int posY;

    public Projectile() {
        this.sprite = null;
    }

    public void update() {
        if (this.active != 0) {
            this.sprite.paint(this.posX, this.posY);
        }
    }

    public void spawn(int index, int x, int y) {
        // A value of 0 means inactive, so spawn(0, ...) never yields a live projectile.
        this.active = index;
        this.sprite = Game.bonusImages[index];
        this.posX = x + 2;
        this.posY = y;
    }

    public int checkHit(int x, int y, int w) {
        if (this.active != 0) {
            // Each call also moves the projectile, so call this once per tick.
            this.posY += speed;
            // A hit needs horizontal overlap with the projectile spanning line y. The projectile
            // is then consumed and its type returned.
            if (this.posX + this.sprite.width > x && this.posX < x + w && this.posY + this.sprite.height > y && this.posY < y) {
                int type = this.active;
                this.active = 0;
                return type;
            } else if (this.posY + this.sprite.height > GameCanvas.screenHeight) {
                this.active = 0;
            }
        }
        return 0;
    }
}
