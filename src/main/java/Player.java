/**
 * Moves one ball, bullet or bomb (type 0, 1 or 2), keeping positions as fixed point with 4
 * fractional bits and advancing them by velocity times speedScale. For a ball, states 0 to 2 draw
 * a single Frame and states 3 to 5 play a looping fire Animation. advanceState and retreatState
 * step size within a group, while selectAnim and mapStateToAnim switch groups at the same size;
 * types 1 and 2 only set currentAnim. updateAirborne runs ball physics against the screen edges,
 * ceilingY and a paddle, while checkLanding and checkCeiling move items that stop on the paddle or
 * at the ceiling. setMoving and reset switch the flags that decide whether the ball flies, rides
 * the paddle or is hidden.
 */
public class Player {
    public static int DEFAULT_SPEED = 2;
    public boolean active;
    private Animation activeAnim;
    private Animation walkAnim;
    private Animation fallAnim;
    private Animation idleAnim;
    public boolean stopped;
    public boolean ready;
    private Frame currentAnim;
    private Frame hitAnim;
    private Frame runAnim;
    private Frame standAnim;
    /**
     * The ball's x offset from the paddle's baseX while it rides inactive; a paddle catch with
     * canPush records where the ball landed.
     */
    private int pushBack;
    /**
     * Half the sprite width, used as the collision radius around x and y; setState and reset add
     * 1.
     */
    public int halfSize;
    public boolean drawn;
    /**
     * speedScale multiplies velocity, and subTick counts active updates until the scale rises.
     */
    public int speedScale;
    public int state;
    public int velX;
    public int velY;
    public int subTick;
    public int type = 0;
    public int x;
    public int xFixed;
    /**
     * edgeMargin and ceilingY bound the flight; both start at 0 here.
     */
    public int edgeMargin;
    public int y;
    public int yFixed;
    public int ceilingY;

    public Player(int type) {
        this.state = 1;
        this.halfSize = 3;
        // Starts 15 pixels plus twice the initial halfSize of 3 above the bottom, centred
        // horizontally, moving right and up.
        this.y = (GameCanvas.screenHeight - 5) - 10;
        this.y -= this.halfSize << 1;
        this.x = GameCanvas.screenWidth >> 1;
        this.yFixed = this.y << 4;
        this.xFixed = this.x << 4;
        this.velX = 2;
        this.velY = -15;
        this.speedScale = DEFAULT_SPEED;
        this.subTick = 0;
        this.active = false;
        this.stopped = false;
        this.ready = false;
        this.drawn = false;
        this.pushBack = 2;
        this.type = type;
        switch (type) {
            case 0:
                this.standAnim = Game.ballSmallImage;
                this.runAnim = Game.ballImage;
                this.hitAnim = Game.ballBigImage;
                this.currentAnim = this.runAnim;
                this.idleAnim = new Animation();
                this.walkAnim = new Animation();
                this.fallAnim = new Animation();
                this.idleAnim.frames = Game.fireSmall.frames;
                this.walkAnim.frames = Game.fireMedium.frames;
                this.fallAnim.frames = Game.fireBig.frames;
                this.activeAnim = this.walkAnim;
                break;
            case 1:
                this.currentAnim = Game.bulletImage;
                break;
            case 2:
                this.currentAnim = Game.bombImage;
                break;
        }
        // Recomputed from the chosen image, without the extra pixel setState adds.
        this.halfSize = this.currentAnim.width >> 1;
    }

    public void advanceState() {
        // Stops at 2 and 5, so it never crosses from the frame group into the animation group.
        if (this.state != 2 && this.state != 5) {
            this.state++;
            setState(this.state);
        }
    }

    public void draw() {
        if (this.drawn) {
            if (this.state < 3) {
                // Both paths place the top-left at x - halfSize, y - halfSize, so x and y are the
                // centre.
                this.currentAnim.paint(this.x - this.halfSize, this.y - this.halfSize);
            } else {
                this.activeAnim.update(this.x - this.halfSize, this.y - this.halfSize);
            }
        }
    }

    public void selectAnim() {
        switch (this.state) {
            case 0:
                setState(3);
                return;
            case 1:
                setState(4);
                return;
            case 2:
                setState(5);
                return;
            default:
                return;
        }
    }

    public void setMoving(boolean moving) {
        this.active = moving;
        this.drawn = moving;
        this.ready = moving;
        this.stopped = !moving;
    }

    /**
     * baseX and left to right describe the paddle, and top is its upper edge. Returns true only
     * when the ball drops to the screen bottom, after which it is stopped and hidden.
     */
    public boolean updateAirborne(int baseX, int top, int left, int right, boolean canPush) {
        int oldY = this.y;
        applyVelocity();
        if (this.active) {
            if (this.y >= GameCanvas.screenHeight) {
                setMoving(false);
                return true;
            }
            // Each wall reflects only while the ball moves toward it, so a ball already past a
            // wall is not flipped back and forth.
            if ((this.x - this.halfSize <= this.edgeMargin && this.velX < 0) || (this.x + this.halfSize >= GameCanvas.screenWidth - this.edgeMargin && this.velX > 0)) {
                this.velX *= -1;
            }
            if (this.y - this.halfSize < this.ceilingY && this.velY < 0) {
                this.velY *= -1;
            }
            // A paddle hit needs horizontal overlap, the bottom reaching top and the previous
            // centre at or above top, so a ball coming from below passes through.
            if (this.x + this.halfSize >= left && this.x - this.halfSize <= right && this.y + this.halfSize >= top && oldY <= top) {
                Game.sound.play(Game.soundKick1, 1);
                this.y = top - this.halfSize;
                this.yFixed = this.y << 4;
                // Bounce angle depends on where the paddle was hit
                int halfWidth = (right - left) >> 1;
                // Shift binds looser than minus, so this is ((x - left) - halfWidth) >> 1. With
                // left 40, right 80 and x 70: halfWidth 20, velX (30 - 20) >> 1 = 5, and
                // getDecay(5) gives velY -15. A result of 0 becomes -1 or 1.
                this.velX = (this.x - left) - halfWidth >> 1;
                if (this.velX == 0) {
                    this.velX = (this.x - left < halfWidth ? -1 : 1);
                } else if (this.velX > 15) {
                    this.velX = 15;
                } else if (this.velX < -15) {
                    this.velX = -15;
                }
                this.velY = -getDecay(this.velX);
                // With canPush the ball sticks: it stops flying and remembers its offset from the
                // paddle.
                if (canPush) {
                    this.active = false;
                    this.pushBack = this.x - baseX;
                }
            }
            this.subTick++;
            // With DEFAULT_SPEED 2, the scale rises to 3 after 513 active updates, then to 4 after
            // 769 more.
            if (this.subTick > this.speedScale << 8) {
                this.speedScale++;
                this.subTick = 0;
            }
        } else {
            // An inactive ball rides the paddle at baseX + pushBack, resting on top.
            setPosition(baseX + this.pushBack, top - this.halfSize);
        }
        return false;
    }

    /**
     * Moves one step and returns true only when the item crosses the paddle top from above while
     * overlapping it; a catch or reaching the screen bottom stops it.
     */
    public boolean checkLanding(int top, int left, int right) {
        int oldY = this.y;
        applyVelocity();
        if (this.x + this.halfSize < left || this.x - this.halfSize > right || this.y + this.halfSize < top || oldY > top) {
            if (this.y >= GameCanvas.screenHeight - this.halfSize) {
                setMoving(false);
                return false;
            }
            return false;
        }
        setMoving(false);
        return true;
    }

    public void checkCeiling() {
        // Stops once the centre reaches ceilingY.
        applyVelocity();
        if (this.y <= this.ceilingY) {
            setMoving(false);
        }
    }

    public void mapStateToAnim() {
        switch (this.state) {
            case 3:
                setState(0);
                return;
            case 4:
                setState(1);
                return;
            case 5:
                setState(2);
                return;
            default:
                return;
        }
    }

    public void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                this.currentAnim = this.standAnim;
                break;
            case 1:
                this.currentAnim = this.runAnim;
                break;
            case 2:
                this.currentAnim = this.hitAnim;
                break;
            case 3:
                this.activeAnim = this.idleAnim;
                break;
            case 4:
                this.activeAnim = this.walkAnim;
                break;
            case 5:
                this.activeAnim = this.fallAnim;
                break;
        }
        // halfSize gets one spare pixel, taken from the still frame or the first animation frame;
        // animations restart.
        if (state < 3) {
            this.halfSize = (this.currentAnim.width >> 1) + 1;
        } else {
            this.halfSize = (this.activeAnim.frames[0].width >> 1) + 1;
            this.activeAnim.restart();
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.xFixed = x << 4;
        this.yFixed = y << 4;
    }

    // Positions are kept in fixed point with 4 fractional bits
    private void applyVelocity() {
        this.xFixed += this.velX * this.speedScale;
        this.yFixed += this.velY * this.speedScale;
        this.x = this.xFixed >> 4;
        this.y = this.yFixed >> 4;
    }

    public void retreatState() {
        if (this.state != 0 && this.state != 3) {
            this.state--;
            setState(this.state);
        }
    }

    public void reset(int x, int y) {
        // Puts the ball back on the paddle, drawn but inactive, at the default speed with a gentle
        // rightward start; the state is kept.
        setPosition(x, y);
        if (this.state < 3) {
            this.halfSize = (this.currentAnim.width >> 1) + 1;
        } else {
            this.halfSize = (this.activeAnim.frames[0].width >> 1) + 1;
        }
        this.speedScale = DEFAULT_SPEED;
        this.velX = 1;
        this.velY = -15;
        this.drawn = true;
        this.ready = true;
        this.active = false;
    }

    /**
     * Vertical speed for a sideways speed, so steeper bounces climb slower: |value| 0 to 3 gives
     * 16 and 15 gives 5. updateAirborne clamps velX to 15 either way, so its calls never reach 16
     * or the default.
     */
    public int getDecay(int value) {
        switch (Math.abs(value)) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 16;
            case 4:
            case 5:
            case 6:
                return 15;
            case 7:
            case 8:
                return 14;
            case 9:
            case 10:
                return 13;
            case 11:
                return 12;
            case 12:
                return 11;
            case 13:
                return 10;
            case 14:
                return 8;
            case 15:
                return 5;
            case 16:
                return 2;
            default:
                return 1;
        }
    }
}
