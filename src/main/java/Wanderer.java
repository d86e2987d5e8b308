/**
 * Roaming sprite that rarely appears at the top centre and then moves one pixel per axis per call
 * inside the board, turning at random every few seconds and bouncing off edges and filled cells.
 * state picks which of three animations is drawn and what happens while moving: in state 1 it may
 * drop player.bomb, in state 3 it drags target along.
 */
public class Wanderer {
    private Animation[] segments;
    public Player target;
    private LevelBoard board;
    public int radius;
    private Player2 player;
    public boolean moving;
    private int dirX;
    private int dirY;
    public long lastTurnTime;
    public int state;
    public int stepSize;
    public int posX;
    public int posY;

    public Wanderer(LevelBoard board, Player2 player) {
        stepSize = 11;
        radius = 11;
        dirX = 0;
        dirY = 1;
        moving = false;
        segments = new Animation[3];
        this.board = board;
        this.player = player;
        for (int i = 0; i < 3; i++) {
            segments[i] = new Animation();
            segments[i].frames = Game.monsterSprites[i].frames;
        }
    }

    /**
     * Points outside columns 0 to 10 or rows 0 to 20 count as free, so only occupied cells inside
     * the grid block.
     */
    private boolean isBlocked(int x, int y) {
        int col = board.columnAt(x);
        int row = board.rowAt(y);
        return col >= 0
                && col <= 10
                && row >= 0
                && row <= 20
                && board.cellGrid[row][col].state > 0;
    }

    /**
     * In state 3 the carried target is dropped at the current position and counted in
     * player.ballCount. The target is cleared in every state.
     */
    public void finishMove() {
        moving = false;
        segments[state % 3].finished = true;
        if (state == 3 && target != null) {
            target.ready = true;
            target.setPosition(posX, posY);
            player.ballCount++;
        }
        target = null;
    }

    public void draw() {
        if (moving)
            segments[state % 3].update(posX - (stepSize >> 1), posY - (radius >> 1));
    }

    public void startWander() {
        // Does nothing unless Game.randomInt(0, 2000) returns 0, so a spawn is tried on each call.
        if (Game.randomInt(0, 2000) == 0) {
            player.exitAnim.finished = false;
            player.exitAnim.restart();
            state = Game.randomInt(0, 2);
            target = null;
            moving = true;
            posX = GameCanvas.screenWidth >> 1;
            posY = -radius;
            dirY = 1;
            dirX = 0;
            segments[state].restart();
            lastTurnTime = System.currentTimeMillis();
        }
    }

    public void wander() {
        // The threshold is drawn afresh on each call from Game.randomInt(3000, 4000).
        boolean changeDir = System.currentTimeMillis() - lastTurnTime > Game.randomInt(3000, 4000);
        if (changeDir) {
            lastTurnTime = System.currentTimeMillis();
            // Vertical-only motion picks a horizontal direction from 1 - 2r, giving 1 for r = 0
            // and -1 for r = 1; otherwise the direction reverses.
            dirX = dirX == 0 ? 1 - (Game.randomInt(0, 1) << 1) : -dirX;
            dirY = Game.randomInt(0, 2) - 1;
        }
        int nextPosX = posX + dirX;
        int nextPosY = posY + dirY;
        // stepSize is the half width: with gridLeft 10, posX 20 gives 9 < 10 and forces movement
        // right. Three leading-edge probes reverse on a filled cell.
        if (posX - stepSize < board.gridLeft)
            dirX = 1;
        else if (posX + stepSize > board.gridLeft + board.gridWidth)
            dirX = -1;
        else if (dirX > 0 && (isBlocked(nextPosX + stepSize, nextPosY) || isBlocked(nextPosX + stepSize, nextPosY + radius) || isBlocked(nextPosX + stepSize, nextPosY - radius)))
            dirX = -dirX;
        else if (dirX < 0 && (isBlocked(nextPosX - stepSize, nextPosY) || isBlocked(nextPosX - stepSize, nextPosY + radius) || isBlocked(nextPosX - stepSize, nextPosY - radius)))
            dirX = -dirX;
        posX += dirX;
        // Vertical checks use the already moved posX; the half height is radius >> 1, 5 pixels for
        // radius 11.
        if (posY - (radius >> 1) < board.gridY)
            dirY = 1;
        else if (posY + (radius >> 1) > GameCanvas.screenHeight - 30)
            dirY = -1;
        else if (dirY > 0 && (isBlocked(posX, nextPosY + radius) || isBlocked(posX + stepSize, nextPosY + radius) || isBlocked(posX - stepSize, nextPosY + radius)))
            dirY = -dirY;
        else if (dirY < 0 && (isBlocked(posX, nextPosY - radius) || isBlocked(posX + stepSize, nextPosY - radius) || isBlocked(posX - stepSize, nextPosY - radius)))
            dirY = -dirY;
        posY += dirY;
        switch (state) {
            case 1:
                if (!player.bomb.active && Game.randomInt(0, 100) == 0) {
                    player.bomb.setPosition(posX, posY);
                    player.bomb.setMoving(true);
                }
                break;

            case 3:
                target.setPosition(posX, posY);
                break;

            default:
                break;
        }
    }
}
