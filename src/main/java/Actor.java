/*
 * Each instance is one cell of the LevelBoard grid. Its state says what the cell holds: positive
 * values are live brick kinds with a sprite, 0 is empty, and -100 to -104 are passing effects;
 * timer carries the count that state needs. A hit enters through onCollide, which adjusts score
 * and totalPoints, picks the next state and calls draw. draw erases the old frame, lets setState
 * choose the new frame, sound or animation, and paints it. Lasting changes go to the level's back
 * buffer: the shared SpriteSheet.graphics is pointed at backBufferG and then restored to
 * GameCanvas.graphics. Each frame, render paints any running animation and then updateState
 * advances the timed states.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * One lazily built Animation per index 0 to 3 used by setAnim; each shares the frames of
     * level.brickAnims but keeps its own tick and frame index.
     */
    private Animation[] anims;
    private Animation currentAnim;
    /**
     * A positive value goes to level.player.dropBonus when a ball hits the cell; it is zeroed
     * then, and also when state -102 restores the brick.
     */
    public int bonus = 0;
    private LevelBoard level;
    private Frame currentFrame;
    /**
     * Meaning depends on state: hits left before a live cell becomes -100, the index source for
     * bombSprites and fuseSprites in states 1 and 2, the delay in -103, and for state 9 one more
     * than the explosion sprites renderOverlay adds.
     */
    public int timer;
    public int state;
    public int x;
    public int column;
    public int y;
    public int row;

    /**
     * The cell sits at level.cellGrid[row][column].
     */
    public Actor(LevelBoard level, int x, int y, int column, int row) {
        this.anims = new Animation[4];
        this.level = level;
        this.x = x;
        this.y = y;
        this.column = column;
        this.row = row;
    }

    public void render() {
        if (this.currentAnim != null && !this.currentAnim.finished) {
            // Centres the current frame in the cell: with cellWidth 16 and a 10-pixel frame it
            // paints at x + 8 - 5 = x + 3. A finished animation is not painted, but updateState
            // still runs so it can release it.
            this.currentAnim.update(this.x + (this.level.cellWidth >> 1) - (this.currentAnim.frames[this.currentAnim.frameIndex].width >> 1), this.y + (this.level.cellHeight >> 1) - (this.currentAnim.frames[this.currentAnim.frameIndex].height >> 1));
        }
        updateState();
    }

    public void updateState() {
        switch (this.state) {
            case -104:
                // The blast animation from clearTiles has played out, so the cell becomes empty;
                // the state is set directly, leaving currentFrame as setState(-103) left it, null.
                if (this.currentAnim != null && this.currentAnim.finished) {
                    this.state = 0;
                    this.currentAnim = null;
                    break;
                }
                break;
            // onCollide sets timer to 6, so the blast fires on the seventh update. The points
            // still pending leave totalPoints with the timer, so the board can come up clear.
            case -103:
                if (this.timer != 0) {
                    this.timer--;
                    this.level.totalPoints--;
                    break;
                } else {
                    clearTiles();
                    this.state = -104;
                    break;
                }
            case -102:
                // Once animation 1 ends, draw(3, 1) paints a state 3 cell with one hit left into
                // the back buffer, and any bonus is gone.
                if (this.currentAnim != null && this.currentAnim.finished) {
                    this.currentAnim = null;
                    SpriteSheet.graphics = this.level.backBufferG;
                    draw(3, 1);
                    SpriteSheet.graphics = GameCanvas.graphics;
                    this.bonus = 0;
                    break;
                }
                break;
            case -101:
                // Idle until Game.randomInt(0, 2000) returns 0, which starts the -102 animation; a
                // finished animation is just released.
                if (this.currentAnim == null) {
                    if (Game.randomInt(0, 2000) == 0) {
                        setState(-102, 1);
                        break;
                    }
                } else if (this.currentAnim.finished) {
                    this.currentAnim = null;
                    break;
                }
                break;
            case -100:
                // -100 lasts one update: the sprites[0] frame set by setState(-100) is erased, and
                // draw(0, 0) leaves an empty cell.
                SpriteSheet.graphics = this.level.backBufferG;
                draw(0, 0);
                SpriteSheet.graphics = GameCanvas.graphics;
                break;
            case 9:
                // Same random idle animation as -101, but it plays animation 2 and the cell stays
                // in state 9.
                if (this.currentAnim == null) {
                    if (Game.randomInt(0, 2000) == 0) {
                        setAnim(2);
                        break;
                    }
                } else if (this.currentAnim.finished) {
                    this.currentAnim = null;
                    break;
                }
                break;
        }
    }

    /**
     * Paints the still frame at the cell's top-left into whatever SpriteSheet.graphics points at;
     * for state 9 it adds timer - 1 explosion sprites.
     */
    public void renderOverlay() {
        if (this.currentFrame != null) {
            this.currentFrame.paint(this.x, this.y);
            if (this.state == 9) {
                for (int i = 0; i < this.timer - 1; i++) {
                    // i % 2 picks the left or right column, and i % 3 the row, the lower one a
                    // pixel below a sprite's height. With timer 4, sprites 0, 1 and 2 land at (x,
                    // y), (x + w, y + h + 1) and (x, y + h + 1).
                    this.level.explosionSprites[i].paint(this.x + ((i % 2) * this.level.explosionSprites[i].width), this.y + (i % 3 == 0 ? 0 : this.level.explosionSprites[i].height + 1));
                }
            }
        }
    }

    /**
     * Plays the blast animation and calls onCollide(null) on each live neighbour in the 3 by 3
     * block, which clears it outright; a neighbour in state 8 starts its own delayed blast, so
     * blasts can chain.
     */
    public void clearTiles() {
        Game.sound.play(Game.soundBoom, 1);
        setAnim(3);
        // Hit every occupied neighbouring cell
        int row = Math.max(0, this.row - 1);
        while (row < Math.min(LevelBoard.ROWS, this.row + 2)) {
            int col = Math.max(0, this.column - 1);
            while (col < Math.min(LevelBoard.COLS, this.column + 2)) {
                if (this.level.cellGrid[row][col].state > 0 && (row != this.row || col != this.column)) {
                    this.level.cellGrid[row][col].onCollide(null);
                }
                col++;
            }
            row++;
        }
    }

    /**
     * The first branch is a single hit, from any non-ball player or a ball whose state is 0 or
     * less. The else branch handles a blast (player null) or a ball with a positive state,
     * crediting the whole remaining timer at once.
     */
    public void onCollide(Player player) {
        // A hit on a state 4 cell ends in -100, whatever branch runs, and sets off a state 8 cell
        // found from the bottom row up.
        int rescan = this.state == 4 ? 1 : 0;
        if (player != null && (player.state <= 0 || player.type != 0)) {
            // In this branch state 5 only makes a sound; its state, timer and score stay
            // unchanged.
            if (this.state == 5) {
                Game.sound.play(Game.soundKick2, 1);
            } else {
                // Example: state 1 with timer 2 drops to timer 1 and stays in state 1, and the
                // draw below then picks bombSprites[1].
                this.timer--;
                if (this.state != 3) {
                    // State 3 cells count toward score but never toward totalPoints.
                    this.level.totalPoints--;
                }
                this.level.score++;
                if (this.state == 3) {
                    this.state = -101;
                } else if (this.timer == 0) {
                    this.state = -100;
                } else {
                    Game.sound.play(Game.soundKick2, 1);
                    if (this.state == 9 && this.currentAnim == null) {
                        setAnim(2);
                    }
                }
            }
        } else {
            if (this.state > 0 && this.state != 5) {
                if (this.state != 3) {
                    this.level.totalPoints -= this.timer;
                }
                this.level.score += this.timer;
            }
            if (player == null) {
                if (this.state == 8) {
                    this.state = -103;
                    this.timer = 6;
                } else {
                    this.state = -100;
                    this.timer = 0;
                }
            } else if (player.state == 5) {
                // A ball in state 5 blasts the neighbours but leaves this cell's state as it is;
                // the cell is only redrawn.
                clearTiles();
            } else {
                // Here player.state is positive and not 5, so a ball in state 1 or 2 turns a state
                // 3 cell into -101; every other case becomes -100.
                this.state = player.state <= 2 && this.state == 3 ? -101 : -100;
                this.timer = 0;
            }
        }
        if (rescan != 0) {
            this.state = -100;
            // Trigger the lowest cell in state 8
            for (int row = LevelBoard.ROWS - 1; row >= 0; row--) {
                int col = 0;
                while (col < LevelBoard.COLS) {
                    if (this.level.cellGrid[row][col].state == 8) {
                        this.level.cellGrid[row][col].clearTiles();
                        break;
                    }
                    col++;
                }
                if (col < LevelBoard.COLS) {
                    break;
                }
            }
        }
        // States above were assigned directly, so draw(this.state, this.timer) is what picks the
        // matching frame and sound, painting into the back buffer.
        SpriteSheet.graphics = this.level.backBufferG;
        draw(this.state, this.timer);
        SpriteSheet.graphics = GameCanvas.graphics;
        // Only a ball (player type 0) makes the brick drop its bonus, which is then cleared.
        if (player != null && player.type == 0 && this.bonus > 0) {
            this.level.player.dropBonus(this.bonus, this.x, this.y);
            this.bonus = 0;
        }
    }

    /**
     * The old area must be erased before setState replaces currentFrame.
     */
    public void draw(int newState, int newTimer) {
        // A previous frame's rectangle is repainted from level.background under a clip, and then
        // the clip is reset to the full screen; a cell with no frame skips this.
        if (this.currentFrame != null) {
            SpriteSheet.graphics.setClip(this.x, this.y, this.currentFrame.width, this.currentFrame.height);
            SpriteSheet.graphics.drawImage(this.level.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            SpriteSheet.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        setState(newState, newTimer);
        renderOverlay();
    }

    public void setState(int state, int timer) {
        this.state = state;
        this.timer = timer;
        switch (state) {
            case -104:
            case -103:
            case 0:
                this.currentFrame = null;
                return;
            case -102:
                this.currentFrame = null;
                setAnim(1);
                return;
            case -101:
                this.currentFrame = null;
                Game.sound.play(Game.soundSensor, 1);
                setAnim(0);
                return;
            case -100:
                this.currentFrame = this.level.sprites[0];
                Game.sound.play(Game.soundKick0, 1);
                return;
            case 1:
                // Timer 2 selects bombSprites[0] and timer 1 selects bombSprites[1]; state 2
                // likewise maps timer 3 to fuseSprites[0].
                this.currentFrame = this.level.bombSprites[2 - timer];
                return;
            case 2:
                this.currentFrame = this.level.fuseSprites[3 - timer];
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // sprites[0] is the -100 frame; states 3 to 9 use their own number as the index.
                this.currentFrame = this.level.sprites[state];
                Game.sound.play(Game.soundKick2, 1);
                break;
        }
    }

    private void setAnim(int animIndex) {
        // restart rewinds to frame 0 and sets looping, which update needs before it will advance.
        if (this.anims[animIndex] == null) {
            this.anims[animIndex] = new Animation();
            this.anims[animIndex].frames = this.level.brickAnims[animIndex].frames;
        }
        this.currentAnim = this.anims[animIndex];
        this.currentAnim.finished = false;
        this.currentAnim.restart();
    }
}
