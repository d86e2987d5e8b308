/*
 * Runs a brick-breaking game on a MIDP device, with a static state number choosing what update and
 * paint do: loading screens, a menu, high-score, help and about views, level announcements and
 * play. During play, update calls handleInput and then updateFrame. updateFrame moves up to 32
 * ball objects in fixed-point coordinates (pixels times 16), sweeps five probe points of each ball
 * against the facing edges of solid grid cells, and bounces the ball off the nearest crossing
 * through placeObject. checkHits then lets three wandering movers capture or deflect balls, while
 * loseLife, resetLevel and loadLevel handle lost balls, lives and rounds. init must run first
 * because it builds every shared object, and the sound flag and high scores are kept in record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Play data lives in instance fields, while state, paused, frameStart, the menus, images and the
 * sound player are static, so the static helpers here use them without an instance.
 */
public class Game {
    /**
     * Ten placeholder rows that init writes to the high-score table when that table has no names
     * yet.
     */
    private int[] scores = new int[10];
    private String[] scoreNames = new String[10];
    /**
     * The about screen (state 3) paints only while this is true, and choosing that menu entry sets
     * it back to true, so the screen is drawn once per visit and left on the display afterwards.
     */
    private boolean firstDraw = true;
    
    /**
     * Sound ids are indexes into the path array built in init: intro 0, new 1, die 2, boom 3, the
     * three kicks 4 to 6, sensor 7 and shoot 8. Changing one means changing that array's order
     * too.
     */
    public static int soundBoom = 3;
    public static int soundDie = 2;
    public static int soundKick0 = 4;
    public static int soundKick1 = 5;
    public static int soundKick2 = 6;
    public static int soundSensor = 7;
    public static int soundShoot = 8;
    public static int soundIntro = 0;
    public static int soundNew = 1;
    
    /**
     * Values used by update and paint: -2 first logo, -1 loading bar, 0 menu, 1 high scores, 2
     * help text, 3 about, 253 level shown until a key, 254 play, 256 wait after a lost life, 260
     * win message, 261 timed level announcement.
     */
    public static int state = -1;
    /**
     * Animation table read from "/anim.txt"; loadSprite looks sprite names up in it.
     */
    private static Config animations;
    public static Animation fireMedium;
    public static Animation fireBig;
    public static Animation fireSmall;
    public static Animation[] monsterSprites = new Animation[3];
    
    /**
     * Fixed number of ball slots. init allocates exactly this many non-null objects, and every
     * loop over objects runs to this bound.
     */
    public int objectCount = 32;
    public Player[] objects;
    public LevelBoard level;
    /**
     * Scratch output of checkEdgeHit: the crossing point of the edge tested last.
     */
    private int crossX;
    private int crossY;
    
    /**
     * Starts at 5 and goes back to 5 on a new game, after game over and when a level is chosen by
     * key sequence.
     */
    private int lives = 5;
    private int moverCount = 3;
    private Wanderer[] movers;

    private Frame abyssIcon;
    public static Frame ballBigImage;
    public static Frame ballImage;
    private Frame lifeIcon;
    public static Frame ballSmallImage;
    
    public static Frame bulletImage;
    
    public static Frame bombImage;
    public static Frame[] bonusImages = new Frame[13];
    private static SpriteSheet dataPack;
    
    private Image rayImage;
    public static Image splashImage;
    private Image ribbonImage;
    private Image ribbonImage2;
    
    /**
     * True while the menu was opened from play. showMenu then puts a continue entry first, and
     * update lowers the chosen index by one to keep the other entries on the same cases.
     */
    public static boolean paused = false;
    /**
     * Time base for the 1500 ms waits of states 256 and 261. handleInput also stamps it on every
     * play frame, and loseLife stamps it when entering 256.
     */
    private static long frameStart;

    private int currentLevel;

    /**
     * Per probe point 0 to 4, the nearest crossing found this frame: hitDist is the squared
     * distance, hitX and hitY the crossing, hitSeg the cell column, hitSub the cell row, and
     * hitFlag2 whether the edge was vertical. noHit[k] stays true until a crossing is recorded.
     */
    private int[] hitDist = new int[ 5 ];

    public static HighScoreScreen menu;
    /**
     * ptX and ptY hold each probe point at the start of the step, and ptOffX and ptOffY hold it at
     * the end; checkEdgeHit intersects the segment between them.
     */
    private int[] ptOffX = new int[ 5 ];
    private int[] ptOffY = new int[ 5 ];
    private int[] ptX = new int[ 5 ];
    private int[] ptY = new int[ 5 ];
    
    private boolean[] noHit= new boolean[1+4];
    private int[] hitX = new int[ 5 ];
    private int[] hitY = new int[ 5 ];
    private int[] hitSeg = new int[ 5 ];
    private int[] hitSub = new int[ 5 ];
    
    public Player2 player;
    /**
     * Loading bar state: setProgress scales barMaxWidth by the percentage into progressWidth,
     * which paint uses in state -1.
     */
    private int progress;
    private int barMaxWidth;
    private int progressWidth;
    public static int bgColor = 0x00FFFFFF;
    public static Random random = new Random();
    public static String scoreLabel;
    public static String pauseLabel;
    public static HighScoreScreen highScoreMenu;
    
    /**
     * X where the score digits start. init sets it to the screen width minus the width of "99999",
     * so five digits fit at the right edge.
     */
    private int scoreX;
    private boolean[] hitFlag2 = new boolean[ 5 ];
    /**
     * Sound player, addressed by the sound ids above; init creates it and release drops it.
     */
    public static Progress sound;
    /**
     * Table loaded from "/translate": menu labels, messages, colour, sound priority, screen
     * height, device flags and key codes.
     */
    private static Config texts;
    
    /**
     * Advances every ball by one step: balls not yet launched follow the paddle, free balls are
     * swept against solid cells, and a ball whose path crosses an edge is placed at the nearest
     * crossing and bounced.
     */
    private void updateObjects() {
        for (int i = 0; i < this.objectCount; i++) {
            // A ball that is not launched rides on the paddle. With a sticky paddle,
            // updateAirborne gets the paddle centre, baseline and both edges; otherwise the ball
            // is placed at centerX + halfSize, one pixel above baseY.
            if (!(this.objects[i].active)) {
                if (this.player.sticky) {
                    this.objects[i].updateAirborne( this.player.centerX, this.player.baseY, 
                            this.player.centerX - (this.player.width >> 1), this.player.centerX + (this.player.width >> 1),
                            this.player.sticky);
                } else {
                    this.objects[i].setPosition( this.player.centerX + this.objects[i].halfSize, this.player.baseY - 1);
                }
                continue;
            }
            
            // Balls that are not ready are skipped; checkHits clears ready when a mover takes a
            // ball.
            if (!(this.objects[i].ready)) {
                continue;
            }
            
            // Start and end of this step in fixed-point units; the end is velocity times
            // speedScale past the start. For example xFixed 800, velX 3 and speedScale 4 give
            // seg0end 812.
            int seg0start = this.objects[i].xFixed;
            int sub0start = this.objects[i].yFixed;
            int seg0end = this.objects[i].xFixed + this.objects[i].velX * this.objects[i].speedScale;
            int sub0end = this.objects[i].yFixed + this.objects[i].velY * this.objects[i].speedScale;

            // margin is halfSize in fixed-point units (halfSize 4 gives 64). margin2 and margin3
            // form the vector (-velY, velX) times halfSize, which is perpendicular to the motion.
            int margin = this.objects[i].halfSize << 4;
            int margin2 = -this.objects[i].halfSize * this.objects[i].velY;
            int margin3 = this.objects[i].halfSize * this.objects[i].velX;
            
            int marginSeg = 0;
            int marginSub = 0;

            // Probes 0 and 1 lie on either side of the centre across the motion, and probe 2 leads
            // along the velocity. With halfSize 4, velX 3 and velY -2, margin2 is 8 and margin3 is
            // 12, so probe 2 starts at (xFixed + 12, yFixed - 8).
            this.ptX[ 0 ] = seg0start + margin2;
            this.ptY[ 0 ]= sub0start + margin3;
            this.ptX[ 1 ] = seg0start - margin2;
            this.ptY[ 1 ] = sub0start - margin3;
            this.ptX[ 2 ] = seg0start + margin3;
            this.ptY[ 2 ] = sub0start - margin2;
            
            this.ptOffX[ 0 ] = seg0end + margin2;
            this.ptOffY[ 0 ] = sub0end + margin3;
            this.ptOffX[ 1 ] = seg0end - margin2;
            this.ptOffY[ 1 ] = sub0end - margin3;
            this.ptOffX[ 2 ] = seg0end + margin3;
            this.ptOffY[ 2 ] = sub0end - margin2;

            // Probe 3 keeps the centre's y and probe 4 the centre's x. The switch fills the other
            // coordinate with the side of the ball facing the direction of travel, giving a side
            // point and a top or bottom point.
            this.ptX[ 3 ] = 0;
            this.ptOffX[ 3 ] = 0;
            this.ptY[ 3 ] = sub0start;
            this.ptOffY[ 3 ] = sub0end;
            this.ptX[ 4 ] = seg0start;
            this.ptOffX[ 4 ] = seg0end;
            this.ptY[ 4 ] = 0;
            this.ptOffY[ 4 ] = 0;
            
            // direction code: 1/4/7 for velY <0/==0/>0, plus 0/1/2 for velX <0/==0/>0
            int intDirectPar = (this.objects[i].velY < 0) ? 1 : (this.objects[i].velY == 0) ? 4 : 7;
            intDirectPar += (this.objects[i].velX < 0) ? 0 : (this.objects[i].velX == 0) ? 1 : 2;
            // The hit arrays are shared by all balls, so they are cleared for each ball before any
            // edge is tested.
            for (int k = 0; k < 5; ++k) {
                this.hitX[ k ] = 0;
                this.hitY[ k ] = 0;
                this.hitSeg[ k ] = 0;
                this.hitSub[ k ] = 0;
                this.hitFlag2[ k ] = false;
                this.noHit[ k ] = true;
            }
            
            // Codes 1, 2 and 4 are handled as moving up and left, 3 as up-right, 6, 8 and 9 as
            // down and right, and 7 as down-left. Code 5, a ball with no velocity, tests nothing
            // and so reaches updateAirborne below.
            switch (intDirectPar) {
                case 1:
                case 2:
                case 4: {
                    // Leading sides here are left and up, so probe 3 becomes the ball's left point
                    // and probe 4 its top point.
                    marginSeg = -margin;
                    marginSub = -margin;
                    this.ptX[ 3 ] = seg0start + marginSeg;
                    this.ptOffX[ 3 ] = seg0end + marginSeg;
                    this.ptY[ 4 ] = sub0start + marginSub;
                    this.ptOffY[ 4 ] = sub0end + marginSub;

                    // Cells are scanned from one cell beyond the start to one cell beyond the end.
                    // In `a + margin >> 4` the sum is shifted, since + binds tighter than >>,
                    // which turns fixed-point into pixels before columnAt and rowAt.
                    int colFrom = this.level.columnAt(seg0start + margin >> 4) + 1;
                    int rowFrom = this.level.rowAt(sub0start + margin >> 4) + 1;
                    int colTo = this.level.columnAt(seg0end - margin >> 4) - 1;
                    int rowTo = this.level.rowAt(sub0end - margin >> 4) - 1;

                    // The padded ranges may run past the grid, so only rows 0 to 20 and columns 0
                    // to 10 are read.
                    for (int j = rowFrom; j >= rowTo; j--) {
                        if ((j >= 0) && (j <= 20)) {
                            for (int k = colFrom; k >= colTo; k--) {
                                if (!((k < 0) || (k > 10))) {
                                    // A cell with state above 0 is solid. For each probe only the
                                    // two edges facing the ball are tested, here the right side
                                    // (type 1) and the bottom (type 0).
                                    if ( level.cellGrid[ j ][ k ].state > 0) {
                                        for (int m = 0; m < 5; ++m) {
                                            this.checkEdgeHit(k,j,1, m);
                                            this.checkEdgeHit(k,j,0, m);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // Up-right: probe 3 is the right point and probe 4 the top point. Columns are
                    // scanned upward, and the left side (type 3) and bottom (type 0) are tested.
                    marginSeg = margin;
                    marginSub = -margin;
                    this.ptX[ 3 ] = seg0start + marginSeg;
                    this.ptOffX[ 3 ] = seg0end + marginSeg;
                    this.ptY[ 4 ] = sub0start + marginSub;
                    this.ptOffY[ 4 ] = sub0end + marginSub;

                    int colFrom = this.level.columnAt(seg0start - margin >> 4) - 1;
                    int rowFrom = this.level.rowAt(sub0start + margin >> 4) + 1;
                    int colTo = this.level.columnAt(seg0end + margin >> 4) + 1;
                    int rowTo = this.level.rowAt(sub0end - margin >> 4) - 1;

                    for (int j = rowFrom; j >= rowTo; j--) {
                        if ((j >= 0) && (j <= 20)) {
                            for (int k = colFrom; k <= colTo; k++) {
                                if (!((k < 0) || (k > 10))) {
                                    if ( level.cellGrid[ j ][ k ].state > 0) {
                                        for (int m = 0; m < 5; ++m) {
                                            this.checkEdgeHit(k,j,3, m);
                                            this.checkEdgeHit(k,j,0, m);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 6:
                case 8:
                case 9: {
                    // Down and right: probe 3 is the right point and probe 4 the bottom point. The
                    // left side (type 3) and top (type 2) are tested.
                    marginSeg = margin;
                    marginSub = margin;
                    this.ptX[ 3 ] = seg0start + marginSeg;
                    this.ptOffX[ 3 ] = seg0end + marginSeg;
                    this.ptY[ 4 ] = sub0start + marginSub;
                    this.ptOffY[ 4 ] = sub0end + marginSub;

                    int colFrom = this.level.columnAt(seg0start - margin >> 4) - 1;
                    int rowFrom = this.level.rowAt(sub0start - margin >> 4) - 1;
                    int colTo = this.level.columnAt(seg0end + margin >> 4) + 1;
                    int rowTo = this.level.rowAt(sub0end + margin >> 4) + 1;

                    for (int j = rowFrom; j <= rowTo; j++) {
                        if ((j >= 0) && (j <= 20)) {
                            for (int k = colFrom; k <= colTo; k++) {
                                if (!((k < 0) || (k > 10))) {
                                    if ( level.cellGrid[ j ][ k ].state > 0) {
                                        for (int m = 0; m < 5; ++m) {
                                            this.checkEdgeHit(k,j,3, m);
                                            this.checkEdgeHit(k,j,2, m);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    // Down-left: probe 3 is the left point and probe 4 the bottom point. The right
                    // side (type 1) and top (type 2) are tested.
                    marginSeg = -margin;
                    marginSub = margin;
                    this.ptX[ 3 ] = seg0start + marginSeg;
                    this.ptOffX[ 3 ] = seg0end + marginSeg;
                    this.ptY[ 4 ] = sub0start + marginSub;
                    this.ptOffY[ 4 ] = sub0end + marginSub;

                    int colFrom = this.level.columnAt(seg0start + margin >> 4) + 1;
                    int rowFrom = this.level.rowAt(sub0start - margin >> 4) - 1;
                    int colTo = this.level.columnAt(seg0end - margin >> 4) - 1;
                    int rowTo = this.level.rowAt(sub0end + margin >> 4) + 1;

                    for (int j = rowFrom; j <= rowTo; j++) {
                        if ((j >= 0) && (j <= 20)) {
                            for (int k = colFrom; k >= colTo; k--) {
                                if (!((k < 0) || (k > 10))) {
                                    if ( level.cellGrid[ j ][ k ].state > 0) {
                                        for (int m = 0; m < 5; ++m) {
                                            this.checkEdgeHit(k,j,1, m);
                                            this.checkEdgeHit(k,j,2, m);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            
            // no cell edge crossed: the object moves on freely
            if (this.noHit[ 0 ] && this.noHit[ 1 ] && this.noHit[ 2 ] && this.noHit[ 3 ] && this.noHit[ 4 ]) {
                // updateAirborne moves the ball freely. A true result is taken as the ball being
                // lost and goes to loseLife.
                if (this.objects[i].updateAirborne( this.player.centerX, this.player.baseY, 
                        this.player.centerX - (this.player.width >> 1), this.player.centerX + (this.player.width >> 1),
                        this.player.sticky)) {
                    this.loseLife();
                }
                continue;
            }
            
            // Picks the probe with the nearest crossing. Because k counts down and the test uses
            // <=, the lower probe index wins on equal distances, and 1000000 is the starting
            // bound.
            int dist = 1000000;
            int indexMvd = 0;
            for (int k = 4; k >= 0; --k) {
                if (!(this.noHit[ k ]) && (this.hitDist[ k ] <= dist)) {
                    dist = this.hitDist[ k ];
                    indexMvd = k;
                }
            }
            // placeObject gets the ball centre, not the probe. Each case removes its probe's
            // offset from the crossing point: probe 1 sat at centre minus (margin2, margin3), so
            // the centre is the crossing plus that vector. Probes 3 and 4 were offset on one axis
            // only, so only that coordinate is corrected.
            switch (indexMvd) {
                case 1:
                    placeObject(this.objects[i],
                            this.hitX[ 1 ] + margin2,
                            this.hitY[ 1 ] + margin3,
                            this.hitSeg[ 1 ],
                            this.hitSub[ 1 ],
                            this.hitFlag2[ 1 ]);
                    break;
                case 2:
                    placeObject(this.objects[i],
                            this.hitX[ 2 ] - margin3,
                            this.hitY[ 2 ] + margin2,
                            this.hitSeg[ 2 ],
                            this.hitSub[ 2 ],
                            this.hitFlag2[ 2 ]);
                    break;
                case 3:
                    placeObject(this.objects[i],
                            this.hitX[ 3 ] - marginSeg,
                            this.hitY[ 3 ],
                            this.hitSeg[ 3 ],
                            this.hitSub[ 3 ],
                            this.hitFlag2[ 3 ]);
                    break;
                case 4:
                    placeObject(this.objects[i],
                            this.hitX[ 4 ],
                            this.hitY[ 4 ] - marginSub,
                            this.hitSeg[ 4 ],
                            this.hitSub[ 4 ],
                            this.hitFlag2[ 4 ]);
                    break;
                case 0:
                    placeObject(this.objects[i],
                            this.hitX[ 0 ] - margin2,
                            this.hitY[ 0 ] - margin3,
                            this.hitSeg[ 0 ],
                            this.hitSub[ 0 ],
                            this.hitFlag2[ 0 ]);
                    break;
            }
        }
        
        // Run after all balls have moved, so drawn balls are packed at the front of objects for
        // the next frame.
        this.compactObjects();
    }

    /**
     * Steps each mover and tests it against every ready ball as circles in pixel coordinates. A
     * mover that is not moving is asked to start, and only one that is moving afterwards wanders
     * and tests.
     */
    private void checkHits() {
        for (int i = 0; i < this.moverCount; i++) {
            if (!(this.movers[i].moving)) {
                this.movers[i].startWander();
            }
            if (this.movers[i].moving) {
                this.movers[i].wander();
                for (int j = 0; j < this.objectCount; j++) {
                    if (this.objects[j].ready) {
                        int dx = this.objects[j].x - this.movers[i].posX;
                        int dy = this.objects[j].y - this.movers[i].posY;
                        
                        // Touching counts as a hit: with halfSize 4 and radius 6 the limit is 10
                        // squared, so dx 6 and dy 8 give 100, which is within it.
                        if (dx * dx + dy * dy <= (this.objects[j].halfSize + this.movers[i].radius) * (this.objects[j].halfSize + this.movers[i].radius)) {
                            int moverState = this.movers[i].state;
                            // Mover state 0 captures the ball. Any other state ends the mover's
                            // move and sends the ball back.
                            if (moverState == 0) {
                                // Capture costs a life only when player.ballCount is 1. With a
                                // larger count, ballCount drops by one and the object goes to the
                                // mover.
                                if (this.player.ballCount == 1) {
                                    if (this.lives > 0) { 
                                        this.lives--;
                                        
                                        if (this.lives == 0) {
                                            // ballCount is forced to 1 so that loseLife drops it
                                            // to 0 and takes its life-lost path, which resets the
                                            // level and enters state 256.
                                            this.player.ballCount = 1;
                                            this.loseLife();
                                            return;
                                        }
                                        
                                        // While lives remain, a replacement ball is put on the
                                        // paddle in the first slot not drawn, with the captured
                                        // ball's size, and it is not launched.
                                        this.sound.play(Game.soundDie, 1);
                                        
                                        // spawn a replacement object in the first free slot
                                        int k = 0;
                                        while (k < this.objectCount) {
                                            if (this.objects[k].drawn) {
                                                k++;
                                                continue;
                                            }
                                            this.objects[k].active = false;
                                            this.objects[k].drawn = true;
                                            this.objects[k].ready = true;
                                            this.objects[k].halfSize = this.objects[j].halfSize;
                                            this.objects[k].reset( this.player.centerX + this.objects[j].halfSize, this.player.baseY - 1);
                                            break;
                                        }
                                        // The captured ball goes to the mover only if a free slot
                                        // was found; with all slots drawn it stays in play.
                                        if (k != this.objectCount) {
                                            this.objects[j].ready = false;
                                            this.movers[i].target = this.objects[j];
                                            this.movers[i].state = 3;
                                        }
                                    } else {
                                        // With no lives left, ballCount is forced to 1 as well, so
                                        // loseLife takes its life-lost path.
                                        this.player.ballCount = 1;
                                        this.loseLife();
                                    }

                                } else {
                                    this.objects[j].ready = false;
                                    this.movers[i].target = this.objects[j];
                                    this.movers[i].state = 3;
                                    this.player.ballCount--;
                                }

                            } else {
                                // Both velocity components are negated, so the ball goes straight
                                // back along its path.
                                this.movers[i].finishMove();
                                this.objects[j].velY *= -1;
                                this.objects[j].velX *= -1;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one play frame. When the level's points have run out it checks for a finished round;
     * otherwise it processes paddle events, moves balls, updates paddle shots and tests movers.
     */
    private void updateFrame() {

        // Before the round ends, the board is recounted: the timers of every cell whose state is
        // not 3, -101, -102 or 5 are summed. A positive sum becomes the new total and ends this
        // frame early.
        if ( this.level.totalPoints <= 0) {
            
            int remaining = 0;
            for (int k = 0; k < LevelBoard.ROWS; k++) {
                Actor[] row = this.level.cellGrid[k];
                for (int m = 0; m < LevelBoard.COLS; m++) {
                    Actor cell = row[m];
                    if (cell.state != 3 && cell.state != -101 && cell.state != -102 && cell.state != 5) {
                        remaining = remaining + cell.timer;
                    }
                }
            }
            
            if (remaining > 0) {
                this.level.totalPoints = remaining;
                return;
            } else {
                // The round is cleared: all balls stop. Level 50 ends the game through endGame.
                // Otherwise the next level is loaded, and reaching level 8 shows the win message
                // (260) while other levels get the timed announcement (261).
                for (int i = 0; i < this.objectCount; i++) {
                    if (this.objects[i] != null) {
                        this.objects[i].setMoving(false);
                    }
                }
                if (this.currentLevel == 50) {
                    this.endGame();
                    this.paused = false;
                    return;
                }
                this.currentLevel = this.currentLevel + 1;
                if (this.currentLevel == 8) {
                    state = 260;
                } else {
                    state = 261;
                }
                // Clearing anyKeyHeld keeps a key held during play from skipping the next screen.
                KeyState.anyKeyHeld = false;
                this.resetLevel();
                this.loadLevel(this.currentLevel, true);
                return;
            }
        } 
        // handleSlotEvents returns the new life count. Balls move before checkHits, so movers test
        // against this frame's ball positions.
        this.lives = this.player.handleSlotEvents(this.lives, this.objectCount);
        
        this.updateObjects();
        this.player.updateGilzs();
        this.checkHits();
    }

    /**
     * Reads the held-key flags for one play frame: moves the paddle, launches balls on Up, and
     * jumps to a level entered by key sequence.
     */
    public void handleInput() {
        frameStart = System.currentTimeMillis();
        
        // Right takes priority; left is read only when right is not held.
        if (KeyState.rightHeld) {
            // When move reports it can go no further, the held flag is cleared, so the key has
            // to be pressed again.
            if (!this.player.move(true)) {
                KeyState.rightHeld = false;
            }
        } else if (KeyState.leftHeld && !this.player.move(false)) {
            KeyState.leftHeld = false;
        }

        // Up acts once per press: its flag is cleared, every object is launched, shots are fired,
        // and an armed paddle (state 5) shows its spent cases.
        if (KeyState.upHeld) {
            KeyState.upHeld = false;
            KeyState.anyKeyHeld = false;
            for (int i = 0; i < this.objectCount; i++) {
                this.objects[i].active = true;
            }
            this.player.spawnGilzs();
            if (this.player.state == 5) {
                this.player.startGilzFx();
            }
        }

        if (KeyState.cheatActivated) {
            // The last two entries of the sequence give the level number, so ending in 1 and 2
            // gives level 12. Lives go back to 5, and the level starts through the same
            // announcement states as a cleared round.
            this.currentLevel = KeyState.cheatCodeSequence[KeyState.cheatCodeSequence.length - 2] * 10 + KeyState.cheatCodeSequence[KeyState.cheatCodeSequence.length - 1];
            KeyState.cheatActivated = false;
            if (this.currentLevel == 8) {
                state = 260;
            } else {
                state = 261;
            }
            this.lives = 5;
            KeyState.anyKeyHeld = false;
            this.resetLevel();
            this.loadLevel(this.currentLevel, true);
        }
    }

    /**
     * Rebuilds the main menu labels from texts and resets the menu's selection. The order of
     * entries must match the option cases in update, and the paused layout only adds continue at
     * the top.
     */
    public static void showMenu() {
        String[] entries;
        if (!paused) {
            entries = new String[7];
            entries[0] = texts.getString("start");
            entries[1] = texts.getString("highscores");
            entries[2] = texts.getString("help");
            entries[3] = texts.getString("entername");
            entries[4] = texts.getString(Progress.soundOn ? "soundon" : "soundoff");
            entries[5] = texts.getString("about");
            entries[6] = texts.getString("exit");
        } else {
            entries = new String[8];
            entries[0] = texts.getString("continue");
            entries[1] = texts.getString("start");
            entries[2] = texts.getString("highscores");
            entries[3] = texts.getString("help");
            entries[4] = texts.getString("entername");
            entries[5] = texts.getString(Progress.soundOn ? "soundon" : "soundoff");
            entries[6] = texts.getString("about");
            entries[7] = texts.getString("exit");
        }

        // Scroll, selection and chosen are reset so that a previous choice is not acted on again.
        Game.menu.scrollOffset = 0;
        Game.menu.selectedIndex = 0;
        Game.menu.chosen = false;
        Game.menu.setNames(entries);
        // Each row is one and a half lines high; for example, 12-pixel lines give 18-pixel rows.
        // visibleLines is listHeight divided by that height.
        Game.menu.rowHeight = BitmapFont.getLineHeight() + (BitmapFont.getLineHeight() >> 1);
        Game.menu.visibleLines = Game.menu.listHeight / Game.menu.rowHeight;
        HighScoreScreen.introProgress = 0;
        HighScoreScreen.introY = 0;
    }

    /**
     * Reads the sound flag from record 1 of store "c", creating the store if needed. An empty
     * store or any exception leaves Progress.soundOn unchanged.
     */
    public static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("c", true);
            if (store.getNumRecords() != 0) {
                byte[] storeData = store.getRecord(1);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(storeData);
                DataInputStream dataInput = new DataInputStream(inputStream);
                Progress.soundOn = dataInput.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the sound flag as a one-boolean record. An empty store gets it added as its first
     * record, which RecordStore numbers 1 and loadSettings reads; otherwise record 1 is
     * overwritten. Failures are ignored.
     */
    public static void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("c", true);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(outputStream);
            dataOutput.writeBoolean(Progress.soundOn);
            byte[] data = outputStream.toByteArray();
            dataOutput.close();

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Looks the name up in the animation table, splits the value on ';' and builds an Animation
     * from the pieces. Any exception gives null, so callers must allow null sprites.
     */
    public static Animation loadSprite(String name) {
        try {
            return new Animation( Config.split( animations.getString(name), ';'));
        } catch (Exception e) {
            return null;
        }
    }

    // Intersects the path of probe point ptIndex with one edge of cell (segIndex, subIndex);
    // even edge types are horizontal borders, odd ones vertical borders.
    private boolean checkEdgeHit(int segIndex, int subIndex, int edgeType, int ptIndex) {
        // Edge type 0 is the row's bottom and 2 its top; type 1 is the column's right side and 3
        // its left side.
        if (edgeType % 2 == 0) {
            this.crossY = edgeType == 0
                    ? level.rowBottom( subIndex )
                    : level.rowTop( subIndex );

            // The product is negative only when the probe's start and end lie strictly on opposite
            // sides. Ending exactly on the edge does not count, and this also keeps the divisor
            // below from being zero.
            if ((this.ptY[ ptIndex ] - this.crossY) * (this.ptOffY[ ptIndex ] - this.crossY) < 0) {
                // Two-point line formula for x at crossY. From (0,0) to (10,20) crossing y = 10
                // gives (10 * 10 + 0 - 0) / 20 = 5; integer division truncates toward zero.
                this.crossX = ((this.ptOffX[ ptIndex ] - this.ptX[ ptIndex ]) * 
                        this.crossY + this.ptX[ ptIndex ] * this.ptOffY[ ptIndex ] - 
                        this.ptY[ ptIndex ] * this.ptOffX[ ptIndex ])
                        / (this.ptOffY[ ptIndex ] - this.ptY[ ptIndex ]);

                // The crossing must lie strictly between the cell's left and right, so a hit
                // exactly on a corner counts for neither edge.
                if ( (level.columnLeft( segIndex ) - this.crossX)
                        * (level.columnRight( segIndex ) - this.crossX) < 0) {

                    int segLen = this.crossX - this.ptX[ ptIndex ];
                    int subLen = this.crossY - this.ptY[ ptIndex ];
                    // Squared distance from the probe's start to the crossing. It is only compared
                    // with other squared distances of the same probe.
                    int segDist = segLen * segLen + subLen * subLen;

                    // Keeps the nearest crossing per probe; on an equal distance the later cell
                    // replaces the earlier one. hitFlag2 false marks a horizontal edge, so
                    // placeObject will reverse velY.
                    if ( this.noHit[ ptIndex ] || 
                            (segDist <= this.hitDist[ ptIndex ])) {
                        
                        this.hitDist[ ptIndex ] = segDist;

                        this.hitX[ ptIndex ] = this.crossX;
                        this.hitY[ ptIndex ] = this.crossY;
                        this.noHit[ ptIndex ] = false;
                        this.hitSeg[ ptIndex ] = segIndex;
                        this.hitSub[ ptIndex ] = subIndex;
                        this.hitFlag2[ ptIndex ] = false;


                    }
                    // Returns true for any crossing inside the edge, whether or not it was nearer
                    // than the one kept.
                    return true;
                }
            }

        } else {

            // Mirror of the horizontal case: the edge fixes crossX, and crossY is interpolated
            // with the same formula on swapped axes.
            this.crossX = edgeType == 1
                    ? level.columnRight( segIndex )
                    : level.columnLeft( segIndex );

            if ((this.ptX[ ptIndex ] - this.crossX) * (this.ptOffX[ ptIndex ] - this.crossX) < 0) {
                this.crossY = ((this.ptOffY[ ptIndex ] - this.ptY[ ptIndex ]) * 
                        this.crossX + this.ptY[ ptIndex ] * this.ptOffX[ ptIndex ] -
                        this.ptX[ ptIndex ] * this.ptOffY[ ptIndex ])
                        / (this.ptOffX[ ptIndex ] - this.ptX[ ptIndex ]);

                if ( (level.rowTop( subIndex ) - this.crossY) * (level.rowBottom( subIndex ) - this.crossY) < 0) {

                    int segLen = this.crossX - this.ptX[ ptIndex ];
                    int subLen = this.crossY - this.ptY[ ptIndex ];
                    int segDist = segLen * segLen + subLen * subLen;

                    if ( this.noHit[ ptIndex ] || 
                            segDist <= this.hitDist[ ptIndex ]) {
                        this.hitDist[ ptIndex ] = segDist;

                        this.hitX[ ptIndex ] = this.crossX;
                        this.hitY[ ptIndex ] = this.crossY;
                        this.noHit[ ptIndex ] = false;
                        this.hitSeg[ ptIndex ] = segIndex;
                        this.hitSub[ ptIndex ] = subIndex;

                        // True marks a vertical edge, so placeObject reverses velX.
                        this.hitFlag2[ ptIndex ] = true;
                    }
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Releases the sound player and drops the static sound, sprite sheet, text and menu
     * references. Only init assigns them again.
     */
    public void release() {
        sound.release();
        sound = null;
        dataPack = null;
        texts = null;
        menu.clearBanner();
        menu = null;
    }

    /**
     * Draws the screen for the current state. Case -2 binds SpriteSheet.graphics, and init sets -2
     * and repaints before any other state, so the cases drawing through SpriteSheet.graphics find
     * it set.
     */
    public void paint() {
        int mid;
        switch (state) {
            case -2:
                // First logo: fills a fixed 500 by 500 area with bgColor, reads the canvas size,
                // binds SpriteSheet.graphics and centres the logo if it loaded.
                GameCanvas.graphics.setColor( Game.bgColor );
                GameCanvas.graphics.fillRect( 0, 0, 500, 500);
                GameCanvas.screenWidth = GameLib.canvas.getWidth();
                GameCanvas.screenHeight = GameLib.canvas.getHeight();
                SpriteSheet.graphics = GameCanvas.graphics;

                if (Game.splashImage != null) {
                    SpriteSheet.graphics.drawImage(
                            Game.splashImage,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case -1:
                if (Game.splashImage != null) {
                    SpriteSheet.graphics.drawImage(
                            Game.splashImage,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);

                    // Loading bar: ribbonImage is right-aligned 20 pixels above the bottom,
                    // ribbonImage2 is drawn over it clipped to progressWidth to show the filled
                    // part, and the ray's right edge sits at progressWidth. With screen 176 and
                    // ray 40, barMaxWidth is 216, and at 50% the ray spans x 68 to 108.
                    mid = GameCanvas.screenWidth - this.ribbonImage.getWidth();

                    SpriteSheet.graphics.drawImage( this.ribbonImage, mid,
                            GameCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
                    SpriteSheet.graphics.setClip( 0, GameCanvas.screenHeight -
                            20 - this.ribbonImage2.getHeight(),
                            this.progressWidth, this.ribbonImage2.getHeight());

                    SpriteSheet.graphics.drawImage( this.ribbonImage2, mid,
                            GameCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
                    // The clip is restored to the whole screen; otherwise later drawing would be
                    // cut to the bar.
                    SpriteSheet.graphics.setClip( 0, 0, GameCanvas.screenWidth, 
                            GameCanvas.screenHeight);

                    SpriteSheet.graphics.drawImage( this.rayImage, this.progressWidth,
                            GameCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;

            case 253:
            case 260:
            case 256:
            case 261:
                // Level screens: fill, level background, then text. State 260 shows WinMessage;
                // the others show the level number and, beyond level 7, KeepPlaying 15 pixels
                // above it.
                GameCanvas.graphics.setColor( 0x00721112);
                GameCanvas.graphics.fillRect( 0, 0, GameCanvas.screenWidth,
                        GameCanvas.screenHeight);
                drawBackground( this.currentLevel);
                if (state == 260) {
                    BitmapFont.drawString(  GameCanvas.graphics,
                            texts.getString("WinMessage"),
                            (GameCanvas.screenWidth >> 1),
                            GameCanvas.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    if (this.currentLevel > 7) {
                        BitmapFont.drawString( GameCanvas.graphics,
                                texts.getString("KeepPlaying"),
                                (GameCanvas.screenWidth >> 1),
                                (GameCanvas.screenHeight >> 1) - 15,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                    BitmapFont.drawString(  GameCanvas.graphics,
                            texts.getString("Level") + " " + this.currentLevel,
                            (GameCanvas.screenWidth >> 1),
                            GameCanvas.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
                
            case 0:
            case 2:
                menu.drawScreen();
                break;
            case 1:
                highScoreMenu.drawScreen();
                break;
            case 3:
                // Drawn only on the first paint after entering state 3; later frames leave the
                // screen as it is.
                if (this.firstDraw) {
                    this.firstDraw = false;
                    SpriteSheet.graphics.setColor( 0x00FFFFFF );
                    SpriteSheet.graphics.fillRect( 0, 0, GameCanvas.screenWidth,
                            GameCanvas.screenHeight);
                    if (Game.splashImage != null) {
                        mid = (GameCanvas.screenHeight -
                                splashImage.getHeight() -
                                BitmapFont.getLineHeight() * 9 / 2 >> 1);

                        SpriteSheet.graphics.drawImage( splashImage,
                                GameCanvas.screenWidth >> 1,
                                mid, Graphics.TOP | Graphics.HCENTER);
                        mid += splashImage.getHeight();
                    } else {
                        mid = (GameCanvas.screenHeight -
                                BitmapFont.getLineHeight() * 9 / 2 >> 1);
                    }

                    // The version text comes from the application property, with a fixed fallback
                    // when the property is absent.
                    String version = GameLib.instance.getAppProperty("MIDlet-Version");
                    if (version == null) {
                        version = "1.0";
                    }

                    BitmapFont.drawString(SpriteSheet.graphics, HighScoreScreen.strings.getString("version")
                            + " " + version, GameCanvas.screenWidth >> 1, mid,
                            Graphics.TOP | Graphics.HCENTER);
                    mid += BitmapFont.getLineHeight() * 3 / 2;

                    BitmapFont.drawString( SpriteSheet.graphics,"www.studio.example",
                            GameCanvas.screenWidth >> 1, mid,
                            Graphics.TOP | Graphics.HCENTER);
                    mid += BitmapFont.getLineHeight() * 3 / 2;

                    BitmapFont.drawString(SpriteSheet.graphics,"(c) 2005 Studio",
                            GameCanvas.screenWidth >> 1, mid,
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 254:
                // Play screen: round image, the abyss icon centred on the bottom edge, then cells
                // (updated as they are drawn), paddle and movers.
                SpriteSheet.graphics.drawImage( level.roundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                abyssIcon.paint( ((GameCanvas.screenWidth - abyssIcon.width) >> 1),
                        (GameCanvas.screenHeight - abyssIcon.height));
                level.updateCells();
                player.render();

                // mid first holds the index of the last mover holding a target, and is reused
                // below as the HUD's x cursor.
                mid = 0;
                int count = 0;
                for (int i = 0; i < this.moverCount; i++) {
                    this.movers[i].draw();
                    if (this.movers[i].target != null) {
                        count++;
                        mid = i;
                    }
                }
                
                int count2 = 0;
                for (int i = 0; i < this.objectCount; i++) {
                    this.objects[i].draw();
                    if (this.objects[i].drawn) {
                        count2++;
                    }
                }
                // When the number of drawn balls equals the number of movers holding one, the
                // first ready and launched ball is put back on the paddle unlaunched, taking its
                // size from objects[mid].
                if (count2 == count) {
                    for (int i = 0; i < this.objectCount; i++) {
                        if (this.objects[i].ready && this.objects[i].active) {
                            this.objects[i].active = false;
                            this.objects[i].drawn = true;
                            this.objects[i].ready = true;
                            this.objects[i].halfSize = this.objects[mid].halfSize;
                            this.objects[i].reset(
                                    this.player.centerX + this.objects[mid].halfSize,
                                    this.player.baseY - 1);
                            break;
                        }
                    }
                }

                // The HUD shows lives as "x" and a count, the score label right-aligned before
                // scoreX with level.score after it, and the pause label at the bottom left.
                this.lifeIcon.paint( this.level.gridLeft + 1,
                        this.level.gridY + 12 - this.lifeIcon.height);
                
                // mid now advances left to right: icon width, then the "x" width, then the life
                // count.
                mid = this.level.gridLeft + 2 + this.lifeIcon.width;
                BitmapFont.drawString( GameCanvas.graphics, "x",
                        mid, this.level.gridY + 2, Graphics.TOP | Graphics.LEFT);
                
                mid += BitmapFont.getStringWidth("x");
                BitmapFont.drawString(  GameCanvas.graphics, this.lives + "",
                        mid, this.level.gridY + 2, Graphics.TOP | Graphics.LEFT);
                
                BitmapFont.drawString(  GameCanvas.graphics, scoreLabel,
                        this.scoreX - 5, this.level.gridY + 2,
                        Graphics.TOP | Graphics.RIGHT);
                
                BitmapFont.drawString(  GameCanvas.graphics, this.level.score + "",
                        this.scoreX, this.level.gridY + 2,
                        Graphics.TOP | Graphics.LEFT);
                
                BitmapFont.drawString(  GameCanvas.graphics, pauseLabel,
                        this.level.gridLeft, GameCanvas.screenHeight,
                        Graphics.BOTTOM | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the loading bar percentage, repaints at once and sleeps 30 ms, or 1500 ms at 100 so the
     * full bar stays visible. With barMaxWidth 216, 25% gives a width of 54.
     */
    private void setProgress(int perc) {
        int delay = perc == 100 ? 1500 : 30;
        this.progress = perc;
        
        this.progressWidth = this.barMaxWidth * perc / 100;
        
        GameLib.canvas.repaintNow();
        GameLib.sleepMillis(delay);
    }

    /**
     * Both bounds are inclusive: randomInt(2, 5) takes abs(n) % 4, which is 0 to 3, and adds 2,
     * giving 2 to 5.
     */
    public static int randomInt(int min, int max) {
        return min + (Math.abs(random.nextInt()) % (max - min + 1));
    }

    /**
     * Garbage collection runs first so memory from earlier images can be reclaimed before a full
     * background loads. Levels 1 to 7 use images 1 to 7 (level 3 gives ((3 - 1) % 7) + 1 = 3), and
     * every later level uses image 7.
     */
    public static void drawBackground(int level) {
        System.gc();
        if (level > 7) {
            Game.drawImage( "/images/7", GameCanvas.screenWidth >> 1, 0,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            Game.drawImage( "/images/" + (((level - 1) % 7) + 1),
                    GameCanvas.screenWidth >> 1, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Loads the image on each call, draws it at the anchor, then drops the reference and collects
     * garbage. Returns false, drawing nothing, when neither the .png nor the .jpg loads.
     */
    public static boolean drawImage(String name, int x, int y, int anchor) {
        Image image = loadImage(name);

        if (image != null) {
            SpriteSheet.graphics.drawImage( image, x, y, anchor);
            if (image != null) {
                image = null;
                System.gc();
            }
            return true;
        }
        return false;
    }

    public static boolean drawImage(String name) {
        return drawImage( name, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Loads all resources in a fixed order while showing two logos and a loading bar, builds the
     * menus, the high-score table, balls, movers, paddle and board, loads level 1 silently, reads
     * key codes and finally enters the menu state.
     */
    public void init() throws IOException {
        long time;

        // The position of each path here defines the matching sound id field.
        String[] names = new String[]{"/sound/intro","/sound/new","/sound/die",
        "/sound/boom", "/sound/kick_0", "/sound/kick_1",
        "/sound/kick_2", "/sound/sensor", "/sound/shoot"};

        // texts is loaded first, because colour, sound priority, screen height, device flags and
        // key codes are all read from it.
        this.texts = new Config(  "/translate", true);
        Game.bgColor = this.texts.getInt(  "ProvColor", Game.bgColor);
        // With state -2, the first repaint shows this logo on bgColor, and it stays for 1500 ms
        // when present.
        Game.state = -2;
        Game.splashImage = loadImage( "/images/prov");

        if (Game.splashImage != null) {
            GameLib.canvas.repaintNow();
            GameLib.sleepMillis( 1500L);
            Game.splashImage = null;
            System.gc();
        }
        // The second logo goes on a white background; loading time is measured from just after
        // this repaint.
        this.splashImage = loadImage( "/images/herocraft");
        Game.bgColor = 0x00FFFFFF;

        GameLib.canvas.repaintNow();

        time = System.currentTimeMillis();
        this.dataPack = new SpriteSheet( "/all");
        this.sound = new Progress( names);
        this.sound.setPriority( 
                this.texts.getString("SOUND_PRIORITY"));

        GameCanvas.screenHeight
                = this.texts.getInt( "SCR_HEIGHT", GameCanvas.screenHeight);
        
        BitmapFont.load( GameLib.instance, "/fonts/");
        Game.loadSettings();
        this.sound.play( Game.soundIntro, 1);
        // keep the logo on screen for at least 1.5 seconds
        time = 1500 - (System.currentTimeMillis() - time);

        // If loading took 400 ms, this sleeps 1100 ms; if it took more than 1500 ms, time is
        // negative and there is no sleep.
        if (time > 0) {
            GameLib.sleepMillis( time);
        }
        
        this.splashImage = null;
        System.gc();
        // State -1 shows the loading bar. barMaxWidth adds the ray's width so the ray leaves the
        // screen at 100%.
        state = -1;
        this.splashImage = loadImage("/images/splash");
        this.ribbonImage = loadImage( "/images/t1");
        this.ribbonImage2 = loadImage( "/images/t2");
        this.rayImage = loadImage( "/images/ray");
        this.barMaxWidth = GameCanvas.screenWidth + this.rayImage.getWidth();
        this.setProgress(0);

        // A SLOW_PHONE value of "TRUE" lowers the speeds before any ball exists; resetLevel later
        // copies DEFAULT_SPEED into each ball.
        if (this.texts.getString("SLOW_PHONE").equals("TRUE")) {
            Player.DEFAULT_SPEED = 5;
            Projectile.speed = 2;
            Player2.baseStep = 4;
        }

        this.lifeIcon = SpriteSheet.getFrame("lifeIcon.png");
        this.abyssIcon = SpriteSheet.getFrame("abyss.png");
        Game.animations = new Config("/anim.txt", false);
        
        setProgress(10);
        
        // Builds the main menu, gives it the same text table, wraps the help text into it and
        // fills its entries.
        Game.menu = new HighScoreScreen();
        HighScoreScreen.strings = texts;
        setProgress(15);

        Animation[] sprs = new Animation[1];
        Game.menu.wrapText("/help.txt", sprs);
        Game.showMenu();
        setProgress(20);


        Game.menu.textX = 5;
        
        Game.menu.pageIndex = 0;
        HighScoreScreen.cursorImage = loadImage( "/images/base");
        HighScoreScreen.introImage = loadImage(  "/images/ray_v");
        if (HighScoreScreen.introImage != null) {
            // The intro image's travel is split into 20 steps: screen 208 plus image 92 gives 15
            // pixels per step.
            HighScoreScreen.introStep = (GameCanvas.screenHeight + 
                    HighScoreScreen.introImage.getHeight()) / 20;
        }
        highScoreMenu = new HighScoreScreen();
        
        setProgress(25);        
        // Loads the high-score table from store 1. If it has no names, ten placeholder rows with
        // score 0 are written and saved.
        highScoreMenu.loadScores( 1);
        highScoreMenu.state = HighScoreScreen.STATE_VIEW;
        highScoreMenu.rowHeight = BitmapFont.getLineHeight()
                + (BitmapFont.getLineHeight() >> 1);
        highScoreMenu.visibleLines = highScoreMenu.listHeight
                / highScoreMenu.rowHeight;

        setProgress(30);
        if (highScoreMenu.names == null) {
            for (int i = 0; i < 10; ++i) {
                this.scoreNames[i] = this.texts.getString("Empty") + " ";
                this.scores[i] = 0;
            }
            highScoreMenu.setEntries(this.scoreNames, this.scores);
            setProgress(35);
            highScoreMenu.saveScores( 1);
        }
        
        setProgress(40);
        Game.ballSmallImage = SpriteSheet.getFrame("ballSmall.png");
        Game.ballImage = SpriteSheet.getFrame("ball1.png");
        Game.ballBigImage = SpriteSheet.getFrame("ballBig.png");
        Game.bulletImage = SpriteSheet.getFrame("bullet.png");
        
        setProgress(50);
        Game.bombImage = SpriteSheet.getFrame("bomba-monstr_1.png");
        Game.fireSmall = loadSprite("ballFireSmall");
        Game.fireMedium = loadSprite("ballFire");
        Game.fireBig = loadSprite("ballFireBig");
        
        for (int i = 0; i <= 2; ++i) {
            Game.monsterSprites[i] = loadSprite("monst" + i);
        }
        
        setProgress(60);
        Game.bonusImages[0] = null;
        for (int i = 1; i < 13; ++i) {
            Game.bonusImages[i] = SpriteSheet.getFrame("bon" + i + ".png");
        }

        this.currentLevel = 1;
        // Creation order matters: the board takes the paddle, movers take the board, the first
        // round loads without sound, and only then is the paddle bound to the balls and board.
        this.objects = new Player[ this.objectCount ];
        this.movers = new Wanderer[ this.moverCount ];
        this.player = new Player2( this);
        
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[ i ] = new Player(0);
        }
        
        this.level = new LevelBoard( this, this.player);
        setProgress(70);
        
        for (int i = 0; i < this.moverCount; i++) {
            this.movers[ i ] = new Wanderer( this.level, this.player);
        }
        level.score = 0;
        this.loadLevel( this.currentLevel, false);
        this.player.bind( this.objects, this.level);

        setProgress(80);
        // The balls' side margin and ceiling come from the grid position, set after the first
        // round is loaded.
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[ i ].edgeMargin = this.level.gridLeft;
            this.objects[ i ].ceilingY = this.level.gridY;
        }
        
        setProgress(90);
        this.resetLevel();
        scoreLabel = texts.getString("Score");
        this.scoreX = GameCanvas.screenWidth - BitmapFont.getStringWidth("99999");
        pauseLabel = texts.getString("pause");

        setProgress(100);
        
        // Soft key codes default to -6 and -7 with optional alternates. A COMMAND_LISTENER value
        // of "TRUE" also adds canvas commands.
        KeyState.leftSoftCode = this.texts.getInt(  "KEY_LEFT_SOFT1", -6);
        KeyState.leftSoftAltCode = this.texts.getInt(  "KEY_LEFT_SOFT2", 0);
        KeyState.rightSoftCode = this.texts.getInt(  "KEY_RIGHT_SOFT1", -7);
        KeyState.rightSoftAltCode = this.texts.getInt(  "KEY_RIGHT_SOFT2", 0);
        KeyState.middleSoftCode = this.texts.getInt(  "KEY_MIDDLE_SOFT", 0);
        if (this.texts.getString("COMMAND_LISTENER").equals("TRUE")) {
            GameLib.canvas.addCommands();
        }

        // Entering the menu; the loading-screen images are dropped so their memory can be
        // collected.
        state = 0;
        this.ribbonImage = null;
        this.ribbonImage2 = null;
        this.rayImage = null;
        this.splashImage = null;
        System.gc();
    }

    /**
     * Tries path + ".png", then path + ".jpg", and returns null when both fail.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage( path + ".png");
        } catch (Exception e1) {
            try {
                image = Image.createImage( path + ".jpg");
            } catch (Exception e2) {
                return null;
            }
        }
        return image;
    }

    /**
     * Sound is switched off while loadRound runs, so any sound it plays stays silent, and the flag
     * is then restored. An IOException is ignored, leaving the board as loadRound left it. With
     * playSound, the current sound stops and the new-level sound plays.
     */
    private void loadLevel(int level, boolean playSound) {
        boolean lastSoundState = Progress.soundOn;
        Progress.soundOn = false;
        
        try {
            this.level.loadRound( level);
        } catch (IOException e) {
        }
        
        Progress.soundOn = lastSoundState;
        if (playSound) {
            this.sound.stop();
            this.sound.play( Game.soundNew, 1);
        }
    }

    /**
     * Each call removes one from player.ballCount. Only when the count reaches 0 is a life lost,
     * the level reset and state 256 entered, with frameStart timing its 1500 ms wait.
     */
    public void loseLife() {
        this.player.ballCount--;
        if (this.player.ballCount <= 0) {
            this.lives--;
            
            // lives may reach 0 or below here; the state 256 branch of update checks it after the
            // wait and ends the game.
            this.sound.play( Game.soundDie, 1);
            this.resetLevel();
            Game.state = 256;
            Game.frameStart = System.currentTimeMillis();
        }
    }

    /**
     * Only acts during play. Keys are cleared so the pause key is not read by the menu, and the
     * menu is rebuilt with continue at the top.
     */
    public void pauseGame() {
        if (state == 254) {
            KeyState.clearKeys();
            Game.paused = true;
            Game.showMenu();
            state = 0;
        }
    }

    /**
     * Advances the current state one tick: menu choices, the viewer screens, timed and key-driven
     * transitions between level screens, and play.
     */
    public void update() {
        int option;
        switch (state) {
            case 0:
                menu.closed = false;
                menu.handleInput();
                
                if (menu.chosen) {
                    // Subtracting one while paused puts continue on -1 and keeps every other entry
                    // on the same case.
                    option = menu.selectedIndex;
                    if (paused) {
                        --option;
                    }
                    switch (option) {
                        case -1:
                            state = 254;
                            // Held direction and soft keys are cleared so play does not resume
                            // with stale input; showMenu rebuilds the list without continue.
                            KeyState.rightHeld = false;
                            KeyState.leftHeld = false;
                            KeyState.rightSoftHeld = false;
                            KeyState.leftSoftHeld = false;
                            paused = false;
                            Game.showMenu();
                            break;
                        case 0:
                            paused = false;
                            Game.showMenu();
                            // New game: balls stopped, lives, level and score reset, level 1
                            // loaded with sound, and the 1500 ms announcement started.
                            for (int i = 0; i < this.objectCount; i++) {
                                if (this.objects[i] != null) {
                                    this.objects[i].setMoving( false);
                                }
                            }
                            this.lives = 5;
                            this.currentLevel = 1;
                            this.level.score = 0;
                            resetLevel();
                            loadLevel( this.currentLevel, true);
                            Game.state = 261;
                            Game.frameStart = System.currentTimeMillis();
                            KeyState.anyKeyHeld = false;
                            break;
                        case 1:
                            state = 1;
                            HighScoreScreen.introProgress = 0;
                            HighScoreScreen.introY = 0;
                            break;
                        case 2:
                            state = 2;
                            menu.state = HighScoreScreen.STATE_SCROLLING;
                            break;
                        case 3:
                            HighScoreScreen.promptName();
                            state = 0;
                            menu.state = HighScoreScreen.STATE_INIT;
                            menu.closed = false;
                            break;
                        case 4:
                            sound.stop();
                            Progress.soundOn = !Progress.soundOn;
                            // Relabels the selected row in place. This works in both layouts
                            // because it uses selectedIndex; the new setting is saved at once.
                            menu.names[menu.selectedIndex] = texts.getString(Progress.soundOn ? "soundon" : "soundoff");
                            Game.saveSettings();
                            break;
                        case 5:
                            state = 3;
                            System.gc();
                            // The about screen reloads the logo that init dropped, and firstDraw
                            // makes paint draw it once.
                            this.splashImage = loadImage("/images/herocraft");
                            this.firstDraw = true;
                            KeyState.clearKeys();
                            break;
                        case 6:
                            // Exit sets closed, which stops the main loop just below.
                            menu.closed = true;
                            break;
                        default:
                            break;
                    }

                    if (menu.closed) {
                        GameLib.running = false;
                    }
                }
                break;
            case 1:
                highScoreMenu.closed = false;
                highScoreMenu.handleInput();
                // Back to the menu with the cursor on row 1.
                if (highScoreMenu.closed) {
                    state = 0;
                    menu.closed = false;
                    menu.state = HighScoreScreen.STATE_SELECT;
                    menu.selectedIndex = 1;
                }
                break;
            case 2:
                menu.handleInput();
                // Back to the menu with the cursor on row 2 and the help scroll reset.
                if (menu.closed) {
                    menu.closed = false;
                    state = 0;
                    menu.state = HighScoreScreen.STATE_SELECT;
                    menu.selectedIndex = 2;
                    menu.scrollOffset = 0;
                }
                break;
            case 3:
                // Any key leaves the about screen and drops the logo image.
                if (KeyState.anyKeyHeld) {
                    state = 0;
                    menu.closed = false;
                    menu.state = HighScoreScreen.STATE_SELECT;
                    menu.selectedIndex = 0;
                    this.splashImage = null;
                    KeyState.clearKeys();
                    System.gc();
                }
                break;
            case 256:
            case 261:
                // Both states wait until 1500 ms have passed since frameStart.
                if (System.currentTimeMillis() - Game.frameStart > 1500) {
                    if (state == 256) {
                        state = 254;
                        // Game over: endGame sets state 0 or 1, replacing the 254 set above, and
                        // the board is reset to level 1 for the next start.
                        if (this.lives <= 0) {
                            this.endGame();
                            paused = false;
                            this.lives = 5;
                            this.currentLevel = 1;
                            this.resetLevel();
                            this.loadLevel( this.currentLevel, true);
                            return;
                        }
                    } else {
                        // After the timed announcement, state 253 keeps the level screen until a
                        // key is pressed.
                        Game.state = 253;
                    }

                    // Clears the key and re-stamps frameStart, so the next state starts from a
                    // fresh time.
                    KeyState.anyKeyHeld = false;
                    frameStart = System.currentTimeMillis();
                }
                break;
            case 253:
            case 260:
                if (KeyState.anyKeyHeld) {
                    // Held keys are cleared so the key that dismissed the screen does not move the
                    // paddle.
                    KeyState.leftSoftHeld = false;
                    KeyState.rightSoftHeld = false;
                    KeyState.leftHeld = false;
                    KeyState.rightHeld = false;

                    // After the win message comes the timed level announcement.
                    if (state == 260) {
                        Game.state = 261;
                        KeyState.anyKeyHeld = false;
                        break;
                    }
                    Game.state = 254;
                }
                break;
            case 254:
                // The left soft key pauses instead of running the frame.
                if (KeyState.leftSoftHeld) {
                    pauseGame();
                    break;
                }
                handleInput();
                updateFrame();
                break;
            default:
                break;
        }
    }

    /**
     * Ends every moving mover's move, then returns each ball to default speed, step counter 0,
     * stopped and state 0, and resets the paddle.
     */
    private void resetLevel() {
        for (int i = 0; i < this.moverCount; i++) {
            if (this.movers[i].moving) {
                this.movers[i].finishMove();
            }
        }
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[i].speedScale = Player.DEFAULT_SPEED;
            this.objects[i].subTick = 0;
            this.objects[i].setMoving(false);
            this.objects[i].setState( 0 );
        }
        this.player.reset();
    }
    /**
     * Draws the board and sets the paddle baseline from the screen height: screen 208, bottom
     * margin 10 and foot margin 4 give 194.
     */
    public void scrollView() {
        this.level.drawBoard();
        this.player.baseY = GameCanvas.screenHeight
                - this.player.bottomMargin - this.player.footMargin;
    }

    /**
     * Swaps each ball that is not drawn with the next drawn one. [A drawn, B, C, D drawn] becomes
     * [A, D, C, B]: drawn balls keep their order, and the scan stops once no drawn ball is left
     * behind the gap.
     */
    public void compactObjects() {
        for (int i = 0; i < this.objectCount - 1; ++i) {
            if (!this.objects[ i ].drawn) {
                int j = i + 1;
                while (j < this.objectCount && !this.objects[ j ].drawn) {
                    ++j;
                }
                if (j >= this.objectCount) {
                    return;
                }
                Player tmpObject = this.objects[ i ];
                this.objects[ i ] = this.objects[ j ];
                this.objects[ j ] = tmpObject;
            }
        }
    }

    /**
     * The score, level.score, enters the table only if it is at least the tenth entry.
     */
    private void endGame() {
        
        // The table is read again from store 1 before comparing, so the tenth score is current.
        highScoreMenu.loadScores( 1);
        
        if (this.level.score >= this.highScoreMenu.scores[ 9 ]) {
            if (!(HighScoreScreen.nameEntered)) {
                // The game has ended, so the prompt hiding the canvas must not pause it.
                Game.state = 1;
                HighScoreScreen.promptName();
            }
            highScoreMenu.state = HighScoreScreen.STATE_VIEW;
            String carriedName = HighScoreScreen.playerName;
            int carriedScore = this.level.score;
            int displacedScore = 0;

            // insert the score and shift the lower entries down
            for (int i = 0; i < 10; ++i) {
                if (carriedScore >= this.highScoreMenu.scores[ i ]) {
                    displacedScore = this.highScoreMenu.scores[ i ];
                    String displacedName = this.highScoreMenu.names[ i ];
                    this.highScoreMenu.names[ i ] = carriedName;
                    this.highScoreMenu.scores[ i ] = carriedScore;
                    carriedScore = displacedScore;
                    // A row with no name is replaced by the Empty label with score 0, so the rows
                    // below are filled rather than left null.
                    if ( displacedName == null) {
                        carriedName = texts.getString("Empty");
                        carriedScore = 0;
                    } else {
                        carriedName = displacedName;
                    }
                }
            }
            highScoreMenu.saveScores( 1);
            Game.state = 1;
        } else {
            Game.state = 0;
        }
        // Score and level reset in both branches, so the next game starts at level 1 with no
        // score.
        level.score = 0;
        this.currentLevel = 1;
    }
    
    /**
     * Tells the hit cell (row shift, column offset) about the collision, then puts the ball centre
     * at the crossing in both fixed-point and pixel coordinates. Only balls in states 0, 3 and 5
     * bounce; others keep their velocity.
     */
    private void placeObject(Player obj, int seg, int sub, int offset, int shift, boolean facing) {
        this.level.cellGrid[ shift ][ offset ].onCollide( obj);
        obj.xFixed = seg;
        obj.yFixed = sub;
        obj.x = seg >> 4;
        obj.y = sub >> 4;
        if ((obj.state == 0) || 
                (obj.state == 3) ||
                (obj.state == 5)) {
            // If the cell is still solid after onCollide, the pixel position is pulled one pixel
            // back against the velocity, and yFixed is set again from it.
            if (level.cellGrid[ shift ][ offset ].state > 0) 
            {
                if (obj.velY > 0) {
                    obj.y--;
                } else {
                    obj.y++;
                }

                if (obj.velX > 0) {
                    obj.x--;
                } else {
                    obj.x++;
                }
                obj.yFixed = obj.y << 4;
            }

            // A vertical edge reverses velX and a horizontal one velY: velX 3 and velY -2 hitting
            // a cell's bottom gives velY 2.
            if (facing) {
                obj.velX *= -1;
            } else {
                obj.velY *= -1;
            }
        }
    }
}
