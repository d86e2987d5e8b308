/**
 * Player paddle: movement, pick-up effects and fired projectiles.
 */
public class Player2 {
	/**
	 * Ball objects shared with the game, set by bind; handleSlotEvents walks the first ballSlots
	 * of them.
	 */
	public Player[] balls;
	public LevelBoard board;
    private Frame currentBody;
    private Frame currentLegs;
    private Frame normalFrame;
    private Frame legsFrame;
    private Frame smallFrame;
    private Frame turboLegsFrame;
    
    private Animation currentAnim;
    private Animation biggerAnim;
    private Animation smallAnim;
    private Animation turboAnim;
    private Animation debiggerAnim;
    private Animation desmallAnim;
    private Animation deturboAnim;
    private Animation flamesAnim;
    public Animation exitAnim;
    private Animation flames2Anim;
	public Game game;

    public int width = 30;
    public static int baseStep = 3;  // player movement

	/**
	 * Horizontal centre of the paddle in pixels; every frame is drawn centred on it, and reset
	 * puts it at screenWidth >> 1.
	 */
	public int centerX = (GameCanvas.screenWidth - width) >> 1;
    /**
     * Shots start this far plus their own height above the screen bottom.
     */
    public int footMargin = 12;
    public int bottomMargin = 5;

    /**
     * Top of the body frame; legs, flames and the gilz animations are placed relative to it.
     */
    public int baseY = (GameCanvas.screenHeight - bottomMargin - footMargin);

    /**
     * Fires only when neither shot is in flight, the paddle is armed and the arming animation has
     * finished, so at most one pair exists at a time. Each shot starts 4 px inside an edge of the
     * armed frame: a 30 px frame gives offsets -11 and +11 from centerX.
     */
    public void spawnGilzs() {
        if (leftGilz == null && rightGilz == null && this.armed && armedAnim.finished) {
            Game.sound.play(Game.soundShoot, 1);
            leftGilz = leftGilzTemplate;
            positionGilz(leftGilz, 4 - (armedFrame.width >> 1));
            rightGilz = rightGilzTemplate;
            positionGilz(rightGilz, (armedFrame.width >> 1) - 4);
        }
    }

    /**
     * The shot gets no sideways speed and starts just above footMargin at the screen bottom.
     */
    private void positionGilz(Player gilz, int i) {
        gilz.velX = 0;
        gilz.setPosition(centerX + i, GameCanvas.screenHeight - footMargin - (gilz.halfSize << 1));
        gilz.setMoving(true);
    }
    
    /**
     * Maps the shot's pixel position to a cell through the board's pitch; outside the grid, or on
     * a cell with state 0, nothing happens and false is returned. With gridY 7 and a 10 px row
     * pitch, y = 30 falls in row 2.
     */
    public boolean placeInCell(Player shot) {
        int col = board.columnAt(shot.x);
        int row = board.rowAt(shot.y);
        if (row < 0 || row > LevelBoard.ROWS - 1 || col < 0 || col > LevelBoard.COLS - 1) {
            return false;
        }
        if (board.cellGrid[row][col].state > 0) {
            board.cellGrid[row][col].onCollide(shot);
            return true;
        }
        return false;
    }

    /**
     * Returns the shot to keep, or null to free its side. While in flight the shot is the template
     * itself, as spawnGilzs assigns it, so the writes to playerGilz reset that same object for its
     * next firing.
     */
    private Player updateGilz(Player player, Player playerGilz) {
        if (player != null) {
            player.checkCeiling();
            if (player.stopped) {
                playerGilz.stopped = false;
                player = null;
            } else if (this.placeInCell(player)) {
                playerGilz.drawn = false;
                playerGilz.active = false;
                player = null;
            }
        }
        return player;
    }

    public void startGilzFx() {
        // Starts the gilz animations once per run; render clears gilzActive when the left one
        // finishes. Each sits 6 px left of an edge of the armed frame: with a 30 px frame and
        // centerX 88, x is 67 and 97.
        if (!this.gilzActive) {
            this.gilzActive = true;
            leftGilzX = centerX - (armedFrame.width >> 1) - 6;
            leftGilzY = baseY;
            rightGilzX = centerX + (armedFrame.width >> 1) - 6;
            rightGilzY = baseY;
            gilzLeftAnim.finished = false;
            gilzLeftAnim.restart();
            gilzRightAnim.finished = false;
            gilzRightAnim.restart();
        }
    }

    public void updateGilzs() {
        // Both sides update independently; spawnGilzs fires again only after both are null.
        leftGilz = updateGilz(leftGilz, leftGilzTemplate);
        rightGilz = updateGilz(rightGilz, rightGilzTemplate);
    }

    /**
     * Balls in play, used by the split pick-up as the number of balls to copy.
     */
    public int ballCount = 0;
    /**
     * Falling hazard, a Player of kind 2 with downward speed 16; render tests it against the legs
     * while it is active.
     */
    public Player bomb;

    public void dropBonus(int type, int x, int y) {
        // Takes the first slot of type 0; when all three are busy, the bonus is not shown.
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i].type == 0) {
                slots[i].spawn(type, x, y);
                break;
            }
        }
    }

    public boolean armed;
    public boolean sticky;
    private Animation glueAnim;
    private Animation gilzLeftAnim;
    private Animation gilzRightAnim;
    private static final int SLOT_COUNT = 3;
    private Animation armedAnim;
    private Frame armedFrame;
    /**
     * Falling pick-ups; type 0 marks a free slot, which reset and dropBonus rely on.
     */
    private Projectile[] slots;
    private Animation dearmedAnim;
    private Player leftGilz;
    private Player leftGilzTemplate;
    private boolean gilzActive;
    private int leftGilzX;
    private int leftGilzY;
    private Player rightGilz;
    private Player rightGilzTemplate;
    private int rightGilzX;
    private int rightGilzY;
    private boolean movedLeft = false;
    private boolean movedRight = false;
    private Frame bigFrame;
    /**
     * Set by setState and cleared by render once currentAnim finishes.
     */
    private boolean transforming = false;
    private int moveStep = baseStep;
    /**
     * Last state passed to setState; render uses it to tell size changes (below 5) from overlays.
     */
    public int state = 0;
    private int sizeLevel = 1;  // paddle size: 0=small, 1=normal, 2=big
    private boolean turbo = false;

	public Player2(Game game) {
		this.game = game;

		// The pick-up slots, shot templates and bomb are made once here and reused; animations and
		// frames come only from bind, which must run before render or reset.
		this.slots = new Projectile[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++) {
            this.slots[i] = new Projectile();
        }
		gilzActive = false;

        // Each side has one Player of kind 1 at speed 5, reused on every firing.
        this.leftGilzTemplate = new Player(1);
        this.leftGilzTemplate.speedScale = 5;
        this.rightGilzTemplate = new Player(1);
        this.rightGilzTemplate.speedScale = 5;
        
        bomb = new Player(2);
        bomb.speedScale = 3;
        bomb.velY = 16;
        bomb.velX = 0;
	}

	public void render() {
        if (!transforming) {
    		this.currentBody.paint(centerX - (this.currentBody.width >> 1), baseY);
    		// The width is refreshed every frame from the drawn frame; move uses it for its edge
    		// test.
    		this.width = currentBody.width;
        } else {
            // States 1 to 4 replace the body with the resize animation; higher states draw the
            // body and play their animation at leg height.
            if (state < 5) {
                currentAnim.update(centerX - (currentAnim.frames[currentAnim.frameIndex].width >> 1), baseY);
                this.width = currentAnim.frames[currentAnim.frameIndex].width;
            } else {
        		this.currentBody.paint(centerX - (this.currentBody.width >> 1), baseY);
        		this.width = currentBody.width;

                currentAnim.update(centerX - (currentAnim.frames[currentAnim.frameIndex].width >> 1), baseY + currentBody.height);
            }

            transforming = !currentAnim.finished;
        }
        
		// Legs hang directly below the body frame.
		this.currentLegs.paint(centerX - (this.currentLegs.width >> 1), baseY + currentBody.height);
		
		// The armed overlay is hidden while any state animation plays.
		if (armed && !transforming)
			this.armedFrame.paint(centerX - (this.armedFrame.width >> 1), baseY);

        // Flames show only in a frame after move was called for that side. The flags are cleared
        // here, so each move shows them once.
        if (this.turbo) {
            if (movedRight) {
                flamesAnim.update(centerX - 24, baseY + currentBody.height + 1);
                movedRight = false;
            }
            if (movedLeft) {
                flames2Anim.update(centerX + 14, baseY + currentBody.height + 1);
                movedLeft = false;
            }
        }

        // Once the glue animation finishes, its last frame stays, drawn one pixel further left.
        if (this.sticky) {
            if (glueAnim.finished) {
        		glueAnim.frames[glueAnim.frames.length - 1].paint(centerX - (this.currentLegs.width >> 1) - 1, baseY - glueAnim.frames[0].height);
            } else {
                glueAnim.update(centerX - (this.currentLegs.width >> 1), baseY - glueAnim.frames[0].height);
            }
        }

        if (leftGilz != null)
            leftGilz.draw();
        if (rightGilz != null)
            rightGilz.draw();
        if (gilzActive) {
            if (gilzLeftAnim.finished) {
                gilzActive = false;
            } else {
                gilzLeftAnim.update(leftGilzX, leftGilzY);
                gilzRightAnim.update(rightGilzX, rightGilzY);
            }
        }
        
        if (bomb.active) {
            // A landing anywhere within the legs' span costs a life and resets ballCount to 1.
            if (bomb.checkLanding(baseY, centerX - (this.currentLegs.width >> 1), centerX + (this.currentLegs.width >> 1))) {
                ballCount = 1;
                this.game.loseLife();
            }
            bomb.draw();
        }

        // bind marks exitAnim finished, so it stays hidden until that flag is cleared; it plays
        // centred at the top of the screen.
        if (!exitAnim.finished) {
            exitAnim.update((GameCanvas.screenWidth - exitAnim.frames[exitAnim.frameIndex].width) >> 1, 0);
        }
        
    	// Each slot updates every frame, after the paddle and shots are drawn.
    	for (int i = 0; i < SLOT_COUNT; ++i) {
            this.slots[i].update();
        }
	}
	
	/**
	 * Must run after the board exists and before reset, which calls setState(0) and needs
	 * currentAnim. Several resting frames are the first frames of the opposite animation: the
	 * normal body opens bigger, the big body opens debigger and the small body opens desmall.
	 */
	public void bind(Player[] balls, LevelBoard board) {
		this.board = board;
		this.flamesAnim = Game.loadSprite("flames");
		this.flames2Anim = Game.loadSprite("flames2");
        this.biggerAnim = Game.loadSprite("bigger");
        this.debiggerAnim = Game.loadSprite("debigger");
		this.armedAnim = Game.loadSprite("armed");
		this.dearmedAnim = Game.loadSprite("dearmed");
		this.turboAnim = Game.loadSprite("turbo");
		this.deturboAnim = Game.loadSprite("deturbo");
		this.smallAnim = Game.loadSprite("small");
		this.desmallAnim = Game.loadSprite("desmall");
		this.glueAnim = Game.loadSprite("Clue");
		this.exitAnim = Game.loadSprite("exit");
		this.exitAnim.finished = true;
		
		this.legsFrame = this.turboAnim.frames[0];
		this.turboLegsFrame = this.deturboAnim.frames[0];
		this.armedFrame = this.dearmedAnim.frames[0];
		
		this.smallFrame = this.desmallAnim.frames[0];
		this.normalFrame = this.biggerAnim.frames[0];
		this.bigFrame = this.debiggerAnim.frames[0];
		
		this.currentBody = this.normalFrame;
		this.currentLegs = this.legsFrame;
		
		this.gilzLeftAnim = Game.loadSprite("gilzLeft1");
		this.gilzRightAnim = Game.loadSprite("gilzRight1");
		
		this.currentAnim = desmallAnim;
		
		this.balls = balls;
		
		// Shots use the board's gridY as their ceiling.
		this.leftGilzTemplate.ceilingY = this.board.gridY;
		this.rightGilzTemplate.ceilingY = this.board.gridY;
	}
	
	/**
	 * setState(0) must run before width is read, since it picks currentBody. The first ball starts
	 * one pixel above baseY, offset right by its halfSize.
	 */
	public void reset() {
        this.armed = false;
        sticky = false;
        // Clearing finished lets the next glue pick-up take effect; once the glue animation ends,
        // further ones are ignored until the next reset.
        glueAnim.finished = false;

        this.turbo = false;
        if (leftGilz != null)
            leftGilz.setMoving(false);
        if (rightGilz != null)
            rightGilz.setMoving(false);
        bomb.setMoving(false);
        
        for (int i = 0; i < SLOT_COUNT; i++) {
        	// Type 0 empties each pick-up slot.
        	slots[i].spawn(0, 0, 0);
        }
        
        centerX = (GameCanvas.screenWidth) >> 1;
        baseY = (GameCanvas.screenHeight - bottomMargin - footMargin);
        
        this.setState(0);
		this.width = (currentBody.width);
		
		this.balls[0].setState(0);
		this.balls[0].reset(
				(centerX + this.balls[0].halfSize), 
				baseY - 1);
		this.ballCount = 1;
	}

	/**
	 * Every state except 0 sets transforming until its animation finishes, and pick-ups wait for
	 * that. sizeLevel stays within 0..2: state 1 shrinks normal to small, 2 grows small to normal,
	 * 3 grows normal to big, 4 shrinks big to normal. moveStep returns to baseStep only in state 0.
	 */
	private void setState(int toState) {
        // transforming is set first; only state 0 clears it again.
        this.transforming = true;
        state = toState;
        switch (toState) {
            case 0:
                this.currentBody = normalFrame;
                this.currentLegs = legsFrame;
                this.currentAnim.finished = true;
                this.transforming = false;
                moveStep = baseStep;
                sizeLevel = 1;
                break;
            case 1:
                this.currentBody = smallFrame;
                this.currentAnim = smallAnim;
                if (sizeLevel > 0) {
                    --sizeLevel;
                }
                break;
            case 2:
                this.currentBody = normalFrame;
                this.currentAnim = desmallAnim;
                if (sizeLevel < 1) {
                    ++sizeLevel;
                }
                break;
            case 3:
                this.currentBody = bigFrame;
                this.currentAnim = biggerAnim;
                if (sizeLevel < 2) {
                    ++sizeLevel;
                }
                break;
            case 4:
                this.currentBody = normalFrame;
                this.currentAnim = debiggerAnim;
                if (sizeLevel > 1) {
                    --sizeLevel;
                }
                break;
            case 5:
                this.currentAnim = armedAnim;
                break;
            case 6:
                this.currentAnim = dearmedAnim;
                break;
            case 7:
                this.turbo = true;
                this.flamesAnim.restart();
                this.flames2Anim.restart();
                this.currentAnim = turboAnim;
                this.currentLegs = turboLegsFrame;
                // Turbo doubles the step: 3 becomes 6 px per move.
                this.moveStep = 2 * baseStep;
                break;
            case 8:
                this.currentAnim = deturboAnim;
                this.currentLegs = legsFrame;
                break;
        }
        // Every state restarts its animation, state 0 included.
        this.currentAnim.restart();
	}
	
	public boolean move(boolean right) {
		boolean moved = false;

		if (right) {
            // The test runs before the step, so an edge just inside the grid can pass it by up to
            // moveStep - 1 pixels: right limit 170, width 30 and centerX 154 give edge 169, so the
            // paddle moves to 157 with its edge at 172. The side flag is set even when blocked, so
            // turbo flames still show.
            if (centerX + (this.width / 2) < GameLib.game.level.gridLeft + GameLib.game.level.gridWidth) {
                this.centerX += this.moveStep;
                moved = true;
            }
            movedRight = true;
        } else {
        	if (centerX - (this.width / 2) > GameLib.game.level.gridLeft) {
                this.centerX -= this.moveStep;
                moved = true;
            }
        	movedLeft = true;
        }
		
		return moved;
	}

	/**
	 * A pick-up that changes state sets transforming through setState, so a hit on a later slot in
	 * the same call is ignored here. Lives go up by one for each code 7 and are only passed back,
	 * so callers must use the return value.
	 */
	public int handleSlotEvents(int lives, int ballSlots) {
        for (int i = 0; i < SLOT_COUNT; ++i) {
        	// The hit test uses the current body's left edge, baseY and width.
        	int hit = this.slots[i].checkHit(centerX - (this.currentBody.width >> 1), baseY, this.currentBody.width);
        	// pick-ups are ignored while a transformation animation runs
        	if (hit > 0 && !this.transforming) {
        	switch (hit) {
                // Arming plays armedAnim through setState(5); the armed overlay and firing wait
                // for it to finish.
                case 1:
                    setState(5);
                    armed = true;
                    break;
                case 2:
                    if (!glueAnim.finished) {
                        glueAnim.restart();
                        sticky = true;
                    }
                    break;
                case 3:
                    // Shrinking: normal goes small and big goes normal; an already small paddle is
                    // unchanged.
                    switch (sizeLevel) {
                        case 1:
                            this.setState(1);
                            break;
                        case 2:
                            this.setState(4);
                            break;
                    }
                    break;
                case 4:
                    // Growing: small goes normal and normal goes big; a big paddle is unchanged.
                    switch (sizeLevel) {
                        case 0:
                            this.setState(2);
                            break;
                        case 1:
                            this.setState(3);
                            break;
                    }
                    break;
                case 5:
                	// Only the leading run of ready balls speeds up; the loop stops at the first
                	// ball that is not ready.
                	for (int j = 0; j < ballSlots; j++) {
                		if (balls[j].ready) {
                			balls[j].speedScale++;
                		} else {
                			break;
                		}
                	}
                    break;
                case 6:
                	// Every ball slot below ballSlots is changed, ready or not.
                	for (int j = 0; j < ballSlots; j++) {
                		balls[j].selectAnim();
                    }
                    break;
                case 7:
                    lives += 1;
                    break;
                case 8:
                	for (int j = 0; j < ballSlots; j++) {
                		balls[j].advanceState();
                    }
                    break;
                case 9:
                	for (int j = 0; j < ballSlots; j++) {
                		balls[j].retreatState();
                    }
                    break;
                case 10:
                	// Slowing stops at the first ball that is not ready or already at
                	// DEFAULT_SPEED, so speed never drops below it.
                	for (int j = 0; j < ballSlots; j++) {
                		if (balls[j].ready) {
                			if (balls[j].speedScale > Player.DEFAULT_SPEED) {
                				balls[j].speedScale--;
                			} else {
                				break;
                			}
                		} else {
                			break;
                		}
                	}
                    break;
                case 11:
                		// Objects are compacted before splitting. howMany is read first, so copies
                		// made in this loop are not split again. newId keeps rising across
                		// iterations, so the search for an undrawn slot covers the array once.
                		// When no slot is left, the remaining balls are not split.
                		game.compactObjects();
        				// Example: ballCount 2, balls 0 and 1 ready, slots 2 and 3 undrawn and
        				// ballSlots 5 put copies in slots 2 and 3 and leave ballCount at 4.
        				int howMany = ballCount;
        				int newId = howMany;
        				for (int j = 0; j < howMany; j++) {
        					if (balls[j].ready) {
        						while (newId < ballSlots && balls[newId].drawn == true) {
        							newId++;
        						}
        						
        						if (newId < ballSlots) {
        							balls[newId].setPosition(
        									balls[j].x + 1, 
											balls[j].y);
        							balls[newId].active = balls[j].active;
        							balls[newId].halfSize = balls[j].halfSize;
        							// A copy starts one pixel right of its source, with velocity
        							// shifted by -1 and +1, so the two paths part.
        							balls[newId].velX = balls[j].velX - 1;
        							balls[newId].velY = balls[j].velY + 1;
        							balls[newId].speedScale = balls[j].speedScale;
        							balls[newId].ready = true;
        							balls[newId].drawn = true;
        							ballCount++;
        						}
        					}
        				}
                    break;
                case 12:
                	// Turbo runs through setState(7), which doubles moveStep.
                	setState(7);
                	break;
            }
        	}
        }
		return lives;
	}
}
