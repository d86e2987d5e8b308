/*
 * Builds the brick field: a ROWS by COLS grid of Actor cells whose size comes from the flash brick
 * sprite and is fitted to the screen, then fills it from a round file. The constructor links
 * itself to the player, may pull in gridY and the player's footMargin to make room, and creates
 * two screen buffers. loadRound draws the border into the background buffer, copies it to the
 * round buffer and lets each cell paint its overlay there, then totals points and assigns bonuses.
 * rowTop and columnLeft return pixel positions multiplied by 16, while columnAt and rowAt take
 * plain pixels.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level board: grid of cells, border drawing and round loading.
 */
public class LevelBoard {
    public Player2 player;
    public static int ROWS = 21;
    public static int COLS = 11;
    
    public Image background;
    public Image roundImage;
    
    public Graphics mainGraphics;
    public Graphics backBufferG;

    public int cellWidth = 15;
    public int cellHeight = 9;   // cell size on board (pixels)
    public int gridLeft = 6;
    public int gridY = 7;  // board position (pixels)
    public static int colGap = 0;
    public static int rowGap = 0; // spacing between cells
    
    public int gridWidth;
    private int gridHeight;
    private Frame[] topSprites = new Frame[4];
    private Frame[] topShadowSprites = new Frame[4];
    private Frame dnSprite;
    
    /**
     * Indexed by brick type; slots 0 and 3 to 9 are filled in the constructor.
     */
    public Frame[] sprites;
    public int score = 0;
    public Frame[] bombSprites;
    public Frame[] fuseSprites;
    public Frame[] explosionSprites;
    private int currentRound = 0;
    /**
     * Round file letters; a letter's position here picks the cell state in loadRound, and any
     * other character leaves the cell empty.
     */
    private static String codes = "abcdefghij";
    
    // cell grid (ROWS x COLS)
    public Actor[][] cellGrid;
    public Animation[] brickAnims = new Animation[4];
    
    public int rowTop(int row) {
        // Example: gridY 7, cellHeight 9 and row 2 give (7 + 18) << 4 = 400, that is 25 px times
        // 16.
        return (gridY + ((cellHeight + rowGap) * row)) << 4;
    }
    
    public int rowBottom(int row) {
        return rowTop(row + 1);
    }
    
    public int columnLeft(int col) {
        return (gridLeft + ((cellWidth + colGap) * col)) << 4;
    }
    
    public int columnRight(int col) {
        return columnLeft(col + 1);
    }
    
    /**
     * Inverse of columnLeft but on unshifted pixels: gridLeft 5 and a 15 px pitch put x = 50 in
     * column 3.
     */
    public int columnAt(int i) {
        return ((i - gridLeft) / (cellWidth + colGap));
    }
    
    public int rowAt(int j) {
        return ((j - gridY) / (cellHeight + rowGap));
    }
    
    public int totalPoints = 0;
    
    public LevelBoard(Game game, Player2 player) throws IOException {
        this.player = player;
        player.board = this;
        sprites = new Frame[10];
        bombSprites = new Frame[2];
        fuseSprites = new Frame[3];
        explosionSprites = new Frame[4];
        
        this.sprites[0] = SpriteSheet.getFrame("b_flash.png");
        this.sprites[3] = SpriteSheet.getFrame("b3_0.png");
        for (int i = 4; i < 8; i++) {
            this.sprites[i] = SpriteSheet.getFrame("b" + (i) + ".png");
        }
        this.sprites[8] = SpriteSheet.getFrame("b8_0.png");
        this.sprites[9] = SpriteSheet.getFrame("b9_0.png");
        
        for (int i = 0; i < bombSprites.length; i++) {
            this.bombSprites[i] = SpriteSheet.getFrame("b1_" + i + ".png");
        }
        for (int i = 0; i < fuseSprites.length; i++) {
            this.fuseSprites[i] = SpriteSheet.getFrame("b2_" + i + ".png");
        }
        for (int i = 0; i < explosionSprites.length; i++) {
            this.explosionSprites[i] = SpriteSheet.getFrame("b9_p" + i + ".png");
        }

        // A cell is one pixel wider than the brick sprite. If the grid plus a gridLeft margin on
        // both sides exceeds the screen by more than 2 px, every column loses one pixel, once
        // only: a 15 px sprite gives 16 px cells and a 176 px grid, which on a 176 px screen with
        // gridLeft 6 becomes 15 px cells and 165 px.
        cellWidth = (this.sprites[0].width + 1);
        gridWidth = ((cellWidth + colGap) * COLS);
        if (gridWidth + (gridLeft << 1) > GameCanvas.screenWidth + 2) {
            cellWidth--;
            gridWidth -= COLS;
        }
        // Centres the grid: (176 - 165) >> 1 = 5.
        gridLeft = (GameCanvas.screenWidth - gridWidth) >> 1;
        
        // Same one-pixel trim vertically, tested against gridY and footMargin instead of a second
        // margin.
        cellHeight = (this.sprites[0].height + 1);
        gridHeight = ((cellHeight + rowGap) * ROWS);
        if (gridHeight + gridY + player.footMargin > 
            GameCanvas.screenHeight + 2) {
            cellHeight--;
            gridHeight -= ROWS;
        }
        // If grid, paddle margins and two object half sizes still overflow, gridY moves within -2..7
        // and footMargin, capped at 12, takes what is left. Player's baseY picks up the new margin
        // only in reset.
        if (gridHeight + gridY + player.footMargin + player.bottomMargin + 
        		(game.objects[0].halfSize << 1) > 
    		GameCanvas.screenHeight) {
        	gridY = Math.max(-2, Math.min(
        			7,
        			GameCanvas.screenHeight - gridHeight - player.footMargin - 
	        		player.bottomMargin - (game.objects[0].halfSize << 1)));
        	player.footMargin = Math.min(
        			12,
        			GameCanvas.screenHeight - gridHeight - gridY - 
	        		player.bottomMargin - (game.objects[0].halfSize << 1));
        }
        
        cellGrid = new Actor[ROWS][COLS];
        int currentX = 0;
        int currentY = gridY;
        // Each cell gets its pixel position plus its column and row, stepping by the cell pitch
        // from gridLeft and gridY.
        for (int i = 0; i < ROWS; i++) {
            currentX = gridLeft;
            for (int j = 0; j < COLS; j++) {
                cellGrid[i][j] = new Actor(this, currentX, currentY, j, i);
                currentX += (cellWidth + colGap);
            }
            currentY += (cellHeight + rowGap);
        }
        
        gridWidth = ((cellWidth + colGap) * COLS);
        gridHeight = ((cellHeight + rowGap) * ROWS);
        
        for (int i = 0; i < topSprites.length; i++) {
            topSprites[i] = 
            	SpriteSheet.getFrame("t" + (i + 1) + "_L.png");
            // These frames are painted at the grid's right edge, just as the left-hand tiles are
            // painted at its left.
            topShadowSprites[i] = 
            	SpriteSheet.getFrame("t" + (i + 1) + "_L.png_mr");
        }
        dnSprite = SpriteSheet.getFrame("t1_L.png_dn");
        
        this.brickAnims[0] = Game.loadSprite("b3dis");
        this.brickAnims[1] = Game.loadSprite("b3app");
        this.brickAnims[2] = Game.loadSprite("iskra");
        this.brickAnims[3] = Game.loadSprite("detonation");
        
        // background receives drawBoard's output; roundImage is the round buffer that loadRound
        // composes from it.
        background = GameCanvas.createBuffer();
        mainGraphics = background.getGraphics();
        
        roundImage = GameCanvas.createBuffer();
        backBufferG = roundImage.getGraphics();
    }
    
    public void drawBoard() {
        // Everything SpriteSheet paints goes into the background buffer until loadRound switches
        // the target.
        SpriteSheet.graphics = mainGraphics;
        SpriteSheet.graphics.setColor(0x000000);
        SpriteSheet.graphics.fillRect(
        		0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        int currentY = 0;
        int currentX = gridLeft - topSprites[3].width;
        int secondX = gridLeft + gridWidth;
        
        SpriteSheet.graphics.setColor(0x8C8C8C);
        SpriteSheet.graphics.fillRect(
        		gridLeft, 0, gridWidth, GameCanvas.screenHeight);
        
        Game.drawBackground(this.currentRound);
        
        // Leaves before the divisions below when the top tile has no width.
        if (dnSprite.width == 0) {
            return;
        }
        // Top tiles span the grid: with full + 1 tiles, each is pulled left by shift * i / (full +
        // 1) to share the overlap. gridWidth 165 and a 20 px tile give full 8 and shift 15, so
        // tile 8 sits at gridLeft + 160 - 13. An exact fit of 160 gives shift 20, which becomes
        // full 7 and shift 0: eight tiles edge to edge.
        int full = (gridWidth / dnSprite.width);
        int shift = ((full + 1) * dnSprite.width) - gridWidth;
        if (shift == dnSprite.width) {
            full--;
            shift = 0;
        }
        int border;
        // Corner pieces and the top row appear only when gridY is at least the height of
        // topSprites[3]; otherwise side tiles start at y 0.
        if (gridY >= topSprites[3].height) {
            border = ((GameCanvas.screenHeight - topSprites[3].height) / 
            	topSprites[0].height);
            
            topSprites[3].paint(currentX + 1, currentY);
            topShadowSprites[3].paint(secondX, currentY);
            currentY += topSprites[3].height;
        } else {
            border = (GameCanvas.screenHeight / topSprites[0].height);
        }
        // border + 1 tiles, cycling through the first three, are drawn down each side so the last
        // partial tile reaches the screen bottom.
        for (int i = 0; i <= border; i++) {
            topSprites[i % 3].paint(currentX, currentY);
            topShadowSprites[i % 3].paint(secondX, currentY);
            currentY += topSprites[0].height;
        }
        if (gridY >= topSprites[3].height) {
            for (int i = 0; i <= full; i++) {
                int currentX2 = gridLeft + (dnSprite.width * i) - ((shift * i) / (full + 1));
                dnSprite.paint(currentX2, 0);
            }
        }
    }
    
    public void updateCells() {
        for (int i = 0; i < ROWS; i++) {
            Actor[] cellsRow = cellGrid[i];
            for (int j = 0; j < COLS; j++) {
                Actor cell = cellsRow[j];
                // State 0 marks an empty cell.
                if (cell.state != 0) {
                    cell.render();
                }
            }
        }
    }

    public void loadRound(int round) throws IOException {
        this.currentRound = round;
        this.drawBoard();
        totalPoints = 0;
        // Cell overlays below are painted into the round buffer, which starts as a copy of the
        // background.
        SpriteSheet.graphics = backBufferG;
        SpriteSheet.graphics.setClip(
        		0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        SpriteSheet.graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // Rounds below 10 are zero-padded: round 7 reads round07.txt and round 12 reads
        // round12.txt.
        DataInputStream roundReader = new DataInputStream(GameLib.openResource(
                "/ark_res/round" + (round < 10 ? "0" : "") + round + ".txt"));
        for (int ia = 0; ia < ROWS; ia++) {
            String str = readRow(roundReader, ia);
            for (int sz = 0; sz < COLS; sz++) {
                // Each of the first COLS characters sets one cell; 'a' and 'i' give the same state
                // and value.
                switch (codes.indexOf(str.substring(sz, sz + 1))) {
                    case -1:
                    	cellGrid[ia][sz].setState(0, 0);
                        break;
                    case 0:
                        cellGrid[ia][sz].setState(1, 2);
                        break;
                    case 1:
                    	cellGrid[ia][sz].setState(2, 3);
                        break;
                    case 2:
                        cellGrid[ia][sz].setState(3, 1);
                        break;
                    case 3:
                        cellGrid[ia][sz].setState(4, 1);
                        break;
                    case 4:
                    	cellGrid[ia][sz].setState(5, 1);
                        break;
                    case 5:
                    	cellGrid[ia][sz].setState(6, 1);
                        break;
                    case 6:
                    	cellGrid[ia][sz].setState(7, 1);
                        break;
                    case 7:
                    	cellGrid[ia][sz].setState(8, 1);
                        break;
                    case 8:
                    	cellGrid[ia][sz].setState(1, 2);
                        break;
                    case 9:
                        cellGrid[ia][sz].setState(9, 5);
                        break;
                }
                // States 3 and 5 add no points and get no bonus below.
                if ((cellGrid[ia][sz].state != 3) &&
                	(cellGrid[ia][sz].state != 5)) {
                	totalPoints += cellGrid[ia][sz].timer;
                }

                cellGrid[ia][sz].renderOverlay();
            }
        }
        roundReader.close();
        SpriteSheet.graphics = GameCanvas.graphics;
        int rand;
        for (int s = 0; s < ROWS; s++) {
            for (int q = 0; q < COLS; q++) {
                if ((cellGrid[s][q].state != 0) && 
                	(cellGrid[s][q].state != 3) && 
                	(cellGrid[s][q].state != 5)) {
                	// Only values 1..12 are stored; any other draw leaves bonus as it was.
                	rand = Game.randomInt(1, 36);
                    if (rand < 13) {
                    	cellGrid[s][q].bonus = rand;
                    }
                }
            }
        }
    }
    
    /**
     * Collects bytes up to a carriage return and consumes the next byte as the line feed. Each
     * byte becomes one char, so only single-byte text reads as written; a row needs at least COLS
     * characters for the substring calls in loadRound, and reaching the end of the file before a
     * carriage return throws EOFException.
     */
    private String readRow(DataInputStream dataInputStream, int currentRow) throws IOException {
        StringBuffer gridStr = new StringBuffer();
        byte currentByte;
        // a row ends with CR LF
        while ((currentByte = dataInputStream.readByte()) != 13) {
            gridStr.append((char) currentByte);
        }
        dataInputStream.readByte();
        return gridStr.length() > 0 ? gridStr.toString() : null;
    }
}
