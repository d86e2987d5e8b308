/**
 * Player paddle: movement, pick-up effects and fired projectiles.
 */
public class Player2 {
	public Player[] cells;
	public LevelBoard board;
    private Frame currentBody;
    private Frame currentLegs;
    private Frame walkFrame;
    private Frame standFrame;
    private Frame runFrame;
    private Frame turboFrame;
    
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

	public int centerX = (GameCanvas.screenWidth - width) >> 1;
    public int footMargin = 12;
    public int bottomMargin = 5;

    public int baseY = (GameCanvas.screenHeight - bottomMargin - footMargin);

    /**
     * Fires only when neither shot is in flight, a bomb is ready and the arming animation has
     * finished, so at most one pair exists at a time. Each shot starts 4 px inside an edge of the
     * armed frame: a 30 px frame gives offsets -11 and +11 from centerX.
     */
    public void spawnGilzs() {
        if (leftGilz == null && rightGilz == null && this.bombReady && armedAnim.finished) {
            Game.sound.play(Game.soundShoot, 1);
            leftGilz = leftGilzTemplate;
            positionGilz(leftGilz, 4 - (armedFrame.width >> 1));
            rightGilz = rightGilzTemplate;
            positionGilz(rightGilz, (armedFrame.width >> 1) - 4);
        }
    }

    /**
     * The shot starts its full size (halfSize << 1) above the foot margin, so it leaves from the
     * paddle top rather than overlapping it.
     */
    private void positionGilz(Player gilz, int i) {
        gilz.velX = 0;
        gilz.setPosition(centerX + i, GameCanvas.screenHeight - footMargin - (gilz.halfSize << 1));
        gilz.setMoving(true);
    }
    
    /**
     * The bounds test must come before the cellGrid lookup. Only a cell with state above 0 takes
     * the hit; an empty cell or a point outside the grid returns false and the shot keeps flying.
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
     * Returns the shot still in flight, or null once it stops at the ceiling or hits an occupied
     * cell. The caller stores the result, and null is what lets spawnGilzs fire again. From
     * updateGilzs both arguments are the same object, because spawnGilzs assigns the template
     * itself.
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

    /**
     * The gilzActive guard keeps a second call from restarting effects already running. render
     * clears it when the left animation finishes.
     */
    public void startDeathFx() {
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
        leftGilz = updateGilz(leftGilz, leftGilzTemplate);
        rightGilz = updateGilz(rightGilz, rightGilzTemplate);
    }

    public int cellCount = 0;
    public Player bonus;

    /**
     * Uses the first free slot of the three; if all are busy, the request is dropped.
     */
    public void startSlot(int cellX, int flag, int c) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i].active == 0) {
                slots[i].spawn(cellX, flag, c);
                break;
            }
        }
    }

    public boolean bombReady;
    public boolean hintActive;
    private Animation clueAnim;
    private Animation gilzLeftAnim;
    private Animation gilzRightAnim;
    private static final int SLOT_COUNT = 3;
    private Animation armedAnim;
    private Frame armedFrame;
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
    private Frame dyingFrame;
    private boolean dying = false;
    private int moveStep = baseStep;
    public int deathState = 0;
    private int speedLevel = 1;  // paddle size: 0=small, 1=normal, 2=big
    private boolean fxStarted = false;

	/**
	 * Animations, frames and the board arrive only in bind, which must run before render or reset.
	 */
	public Player2(Game game) {
		this.game = game;

		this.slots = new Projectile[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++) {
            this.slots[i] = new Projectile();
        }
		gilzActive = false;

        this.leftGilzTemplate = new Player(1);
        this.leftGilzTemplate.speedScale = 5;
        this.rightGilzTemplate = new Player(1);
        this.rightGilzTemplate.speedScale = 5;
        
        bonus = new Player(2);
        bonus.speedScale = 3;
        bonus.velY = 16;
        bonus.velX = 0;
	}

	public void render() {
        if (!dying) {
    		this.currentBody.paint(centerX - (this.currentBody.width >> 1), baseY);
    		// The width is refreshed every frame from the drawn frame; scroll uses it for its edge
    		// test.
    		this.width = currentBody.width;
        } else {
            // For the resize states 0..4 the animation replaces the body. From state 5 on, the
            // body stays and the animation plays at leg height.
            if (deathState < 5) {
                currentAnim.update(centerX - (currentAnim.frames[currentAnim.frameIndex].width >> 1), baseY);
                this.width = currentAnim.frames[currentAnim.frameIndex].width;
            } else {
        		this.currentBody.paint(centerX - (this.currentBody.width >> 1), baseY);
        		this.width = currentBody.width;

                currentAnim.update(centerX - (currentAnim.frames[currentAnim.frameIndex].width >> 1), baseY + currentBody.height);
            }

            // Ends the window in which handleSlotEvents ignores pick-ups.
            dying = !currentAnim.finished;
        }
        
		this.currentLegs.paint(centerX - (this.currentLegs.width >> 1), baseY + currentBody.height);
		
		if (bombReady && !dying)
			this.armedFrame.paint(centerX - (this.armedFrame.width >> 1), baseY);

        // Flames show only in a frame after scroll was called for that side. The flags are cleared
        // here, so each move shows them once.
        if (this.fxStarted) {
            if (movedRight) {
                flamesAnim.update(centerX - 24, baseY + currentBody.height + 1);
                movedRight = false;
            }
            if (movedLeft) {
                flames2Anim.update(centerX + 14, baseY + currentBody.height + 1);
                movedLeft = false;
            }
        }

        if (this.hintActive) {
            if (clueAnim.finished) {
        		clueAnim.frames[clueAnim.frames.length - 1].paint(centerX - (this.currentLegs.width >> 1) - 1, baseY - clueAnim.frames[0].height);
            } else {
                clueAnim.update(centerX - (this.currentLegs.width >> 1), baseY - clueAnim.frames[0].height);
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
        
        if (bonus.active) {
            // A landing anywhere within the legs' span costs a life and resets cellCount to 1.
            if (bonus.checkLanding(baseY, centerX - (this.currentLegs.width >> 1), centerX + (this.currentLegs.width >> 1))) {
                cellCount = 1;
                this.game.loseLife();
            }
            bonus.draw();
        }

        if (!exitAnim.finished) {
            exitAnim.update((GameCanvas.screenWidth - exitAnim.frames[exitAnim.frameIndex].width) >> 1, 0);
        }
        
    	for (int i = 0; i < SLOT_COUNT; ++i) {
            this.slots[i].update();
        }
	}
	
	/**
	 * The static frames are the first frames of these animations. The shots' ceiling is the grid
	 * top, in pixels.
	 */
	public void bind(Player[] explosions, LevelBoard board) {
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
		this.clueAnim = Game.loadSprite("Clue");
		this.exitAnim = Game.loadSprite("exit");
		// Marked finished so render skips it until something restarts it.
		this.exitAnim.finished = true;
		
		this.standFrame = this.turboAnim.frames[0];
		this.turboFrame = this.deturboAnim.frames[0];
		this.armedFrame = this.dearmedAnim.frames[0];
		
		this.runFrame = this.desmallAnim.frames[0];
		this.walkFrame = this.biggerAnim.frames[0];
		this.dyingFrame = this.debiggerAnim.frames[0];
		
		this.currentBody = this.walkFrame;
		this.currentLegs = this.standFrame;
		
		this.gilzLeftAnim = Game.loadSprite("gilzLeft1");
		this.gilzRightAnim = Game.loadSprite("gilzRight1");
		
		this.currentAnim = desmallAnim;
		
		this.cells = explosions;
		
		this.leftGilzTemplate.ceilingY = this.board.gridY;
		this.rightGilzTemplate.ceilingY = this.board.gridY;
	}
	
	/**
	 * setState(0) must run before width is read, since it picks currentBody. The first cell starts
	 * one pixel above baseY, offset right by its halfSize.
	 */
	public void reset() {
        this.bombReady = false;
        hintActive = false;
        clueAnim.finished = false;

        this.fxStarted = false;
        if (leftGilz != null)
            leftGilz.setMoving(false);
        if (rightGilz != null)
            rightGilz.setMoving(false);
        bonus.setMoving(false);
        
        for (int i = 0; i < SLOT_COUNT; i++) {
        	slots[i].spawn(0, 0, 0);
        }
        
        centerX = (GameCanvas.screenWidth) >> 1;
        baseY = (GameCanvas.screenHeight - bottomMargin - footMargin);
        
        this.setState(0);
		this.width = (currentBody.width);
		
		this.cells[0].setState(0);
		this.cells[0].reset(
				(centerX + this.cells[0].halfSize), 
				baseY - 1);
		this.cellCount = 1;
	}

	/**
	 * Every state except 0 sets dying until its animation finishes, and pick-ups wait for that.
	 * speedLevel stays within 0..2: state 1 shrinks normal to small, 2 grows small to normal, 3
	 * grows normal to big, 4 shrinks big to normal. moveStep returns to baseStep only in state 0.
	 */
	private void setState(int toState) {
        this.dying = true;
        deathState = toState;
        switch (toState) {
            case 0:
                this.currentBody = walkFrame;
                this.currentLegs = standFrame;
                this.currentAnim.finished = true;
                this.dying = false;
                moveStep = baseStep;
                speedLevel = 1;
                break;
            case 1:
                this.currentBody = runFrame;
                this.currentAnim = smallAnim;
                if (speedLevel > 0) {
                    --speedLevel;
                }
                break;
            case 2:
                this.currentBody = walkFrame;
                this.currentAnim = desmallAnim;
                if (speedLevel < 1) {
                    ++speedLevel;
                }
                break;
            case 3:
                this.currentBody = dyingFrame;
                this.currentAnim = biggerAnim;
                if (speedLevel < 2) {
                    ++speedLevel;
                }
                break;
            case 4:
                this.currentBody = walkFrame;
                this.currentAnim = debiggerAnim;
                if (speedLevel > 1) {
                    --speedLevel;
                }
                break;
            case 5:
                this.currentAnim = armedAnim;
                break;
            case 6:
                this.currentAnim = dearmedAnim;
                break;
            case 7:
                this.fxStarted = true;
                this.flamesAnim.restart();
                this.flames2Anim.restart();
                this.currentAnim = turboAnim;
                this.currentLegs = turboFrame;
                this.moveStep = 2 * baseStep;
                break;
            case 8:
                this.currentAnim = deturboAnim;
                this.currentLegs = standFrame;
                break;
        }
        this.currentAnim.restart();
	}
	
	/**
	 * The edge test uses the position before stepping, so the last step can pass the grid edge by
	 * up to moveStep - 1 px. The direction flag is set even when blocked, so flames still show
	 * against a wall.
	 */
	public boolean scroll(boolean right) {
		boolean moved = false;

		if (right) {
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
	 * A pick-up that changes state sets dying through setState, so a hit on a later slot in the
	 * same call is ignored here. The display counter goes up by one for each code 7 and is only
	 * passed back, so callers must use the return value.
	 */
	public int handleSlotEvents(int provDispFrag, int maxCells) {
        for (int i = 0; i < SLOT_COUNT; ++i) {
        	int hit = this.slots[i].checkHit(centerX - (this.currentBody.width >> 1), baseY, this.currentBody.width);
        	// pick-ups are ignored while a transformation animation runs
        	if (hit > 0 && !this.dying) {
        	switch (hit) {
                case 1:
                    setState(5);
                    bombReady = true;
                    break;
                case 2:
                    if (!clueAnim.finished) {
                        clueAnim.restart();
                        hintActive = true;
                    }
                    break;
                case 3:
                    // Shrinks one size step; at size 0 this pick-up has no effect.
                    switch (speedLevel) {
                        case 1:
                            this.setState(1);
                            break;
                        case 2:
                            this.setState(4);
                            break;
                    }
                    break;
                case 4:
                    // Grows one size step; at size 2 this pick-up has no effect.
                    switch (speedLevel) {
                        case 0:
                            this.setState(2);
                            break;
                        case 1:
                            this.setState(3);
                            break;
                    }
                    break;
                case 5:
                	// Only the leading run of ready cells speeds up; the loop stops at the first
                	// cell that is not ready.
                	for (int j = 0; j < maxCells; j++) {
                		if (cells[j].ready) {
                			cells[j].speedScale++;
                		} else {
                			break;
                		}
                	}
                    break;
                case 6:
                	for (int j = 0; j < maxCells; j++) {
                		cells[j].selectAnim();
                    }
                    break;
                case 7:
                    provDispFrag += 1;
                    break;
                case 8:
                	for (int j = 0; j < maxCells; j++) {
                		cells[j].advanceState();
                    }
                    break;
                case 9:
                	for (int j = 0; j < maxCells; j++) {
                		cells[j].retreatState();
                    }
                    break;
                case 10:
                	// Slowing stops at the first cell that is not ready or already at
                	// DEFAULT_SPEED, so speed never drops below it.
                	for (int j = 0; j < maxCells; j++) {
                		if (cells[j].ready) {
                			if (cells[j].speedScale > Player.DEFAULT_SPEED) {
                				cells[j].speedScale--;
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
                		// When no slot is left, the remaining cells are not split.
                		game.compactObjects();
        				int howMany = cellCount;
        				int newId = howMany;
        				for (int j = 0; j < howMany; j++) {
        					if (cells[j].ready) {
        						while (newId < maxCells && cells[newId].drawn == true) {
        							newId++;
        						}
        						
        						if (newId < maxCells) {
        							cells[newId].setPosition(
        									cells[j].x + 1, 
											cells[j].y);
        							cells[newId].active = cells[j].active;
        							cells[newId].halfSize = cells[j].halfSize;
        							cells[newId].velX = cells[j].velX - 1;
        							cells[newId].velY = cells[j].velY + 1;
        							cells[newId].speedScale = cells[j].speedScale;
        							cells[newId].ready = true;
        							cells[newId].drawn = true;
        							cellCount++;
        						}
        					}
        				}
                    break;
                case 12:
                	setState(7);
                	break;
            }
        	}
        }
		return provDispFrag;
	}
}
