/*
 * Checks the game's rules one at a time, on boards, bats, balls and monsters built directly and on
 * static helpers. The started emulator supplies the resources, the record store and the shared
 * Game that each new board and bat belongs to. Most tests build their own objects, so the running
 * game's board is left alone. The high score tests write tables 1 and 7 of the record store, and
 * the level code test feeds keys to the shared KeyState and releases them at the end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, with the game started and idle in its menu. */
public class RulesTest {
    /**
     * The running game: it owns every board and bat built here, and endGame is called on it.
     */
    static Game game;

    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.start();
        game = GameLib.game;
    }

    @Test
    public void configReadsBothFormsAndSplitKeepsEmptyFields() throws Exception {
        // The second argument picks the file's form: true for /translate and false for /anim.txt;
        // both give text by key.
        Config texts = new Config("/translate", true);
        assertEquals("New game", texts.getString("start"));
        assertEquals(2245802, texts.getInt("ProvColor", 0));
        // getInt returns its default both when the key is missing and when the key's text, here
        // New game, is not a number; getString returns the key itself when the key is missing.
        assertEquals(7, texts.getInt("start", 7));
        assertEquals(7, texts.getInt("missing", 7));
        assertEquals("missing", texts.getString("missing"));
        Config anim = new Config("/anim.txt", false);
        assertEquals("m0_0.png;m0_1.png", anim.getString("monst0"));
        // split keeps empty fields: a ';' at either end, or two in a row, yields an empty string,
        // and text with no ';' gives a single field.
        assertArrayEquals(new String[]{"a", "", "b"}, Config.split("a;;b", ';'));
        assertArrayEquals(new String[]{"", "x", ""}, Config.split(";x;", ';'));
        assertArrayEquals(new String[]{"abc"}, Config.split("abc", ';'));
    }

    /** The columns and rows of the non-white pixels that the text leaves on a white image. */
    static int[] inked(String text, int x, int y, int anchor) {
        Image image = Image.createImage(176, 60);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 60);
        BitmapFont.drawString(g, text, x, y, anchor);
        int[] rgb = new int[176 * 60];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 60);
        // The box starts inverted, with left and top at the image's size and right and bottom at
        // -1, so the first inked pixel sets all four; with no ink it stays that way.
        int[] box = {176, 60, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                // Pixel i lies in column i % 176 and row i / 176: i = 3530 is column 10, row 20.
                box[0] = Math.min(box[0], i % 176);
                box[1] = Math.min(box[1], i / 176);
                box[2] = Math.max(box[2], i % 176);
                box[3] = Math.max(box[3], i / 176);
            }
        }
        return box;
    }

    @Test
    public void bitmapFontWidthsAndAnchors() {
        int a = BitmapFont.getStringWidth("A");
        int b = BitmapFont.getStringWidth("B");
        assertTrue(a > 0);
        // The widths of ab add up to those of A and B, the section sign adds no width, and a space
        // has its own width.
        assertEquals(a + b, BitmapFont.getStringWidth("ab"));
        assertEquals(a + b, BitmapFont.getStringWidth("A\u00a7B"));
        assertEquals(2 * a + BitmapFont.getStringWidth(" "), BitmapFont.getStringWidth("A A"));
        int w = BitmapFont.getStringWidth("HELLO");
        int h = BitmapFont.getLineHeight();
        int[] left = inked("HELLO", 80, 20, Graphics.TOP | Graphics.LEFT);
        // With TOP | LEFT the ink lies right of x and below y, within the measured width; with
        // RIGHT it lies within that width to the left of x.
        assertTrue(left[0] >= 80 && left[2] < 80 + w && left[1] >= 20);
        int[] right = inked("HELLO", 80, 20, Graphics.TOP | Graphics.RIGHT);
        assertTrue(right[0] >= 80 - w && right[2] < 80);
        int[] centre = inked("HELLO", 80, 20, Graphics.TOP | Graphics.HCENTER);
        assertTrue(centre[0] >= 80 - w / 2 && centre[2] < 80 + w / 2 + 1);
        int[] bottom = inked("HELLO", 80, 40, Graphics.BOTTOM | Graphics.LEFT);
        // BOTTOM keeps the ink above y and within one line height of it.
        assertTrue(bottom[3] < 40 && bottom[1] >= 40 - h);
        // Anchor 64 is Graphics.BASELINE in MIDP; here it centres the line vertically, so the ink
        // lies within half a line height either side of y.
        int[] middle = inked("HELLO", 80, 40, 64 | Graphics.LEFT);
        assertTrue(middle[1] >= 40 - h / 2 && middle[3] < 40 + h / 2 + 1);
    }

    @Test
    public void spriteSheetSuffixesTurnAndMirrorFrames() {
        Frame plain = SpriteSheet.getFrame("t1_L.png");
        assertTrue(plain.visible);
        assertEquals(0, plain.transform);
        Frame mirrored = SpriteSheet.getFrame("t1_L.png_mr");
        assertEquals(2, mirrored.transform);
        // Mirroring measures offsetX from the sheet's other side: in a sheet 40 wide, a frame at 4
        // that is 10 wide moves to 40 - 4 - 10 = 26.
        assertEquals(SpriteSheet.width - plain.offsetX - plain.width, mirrored.offsetX);
        assertEquals(plain.width, mirrored.width);
        Frame down = SpriteSheet.getFrame("t1_L.png_dn");
        assertEquals(5, down.transform);
        // A quarter turn swaps width and height; for _dn the old offsetX becomes offsetY, and
        // offsetX is measured from the sheet's bottom edge.
        assertEquals(plain.height, down.width);
        assertEquals(plain.width, down.height);
        assertEquals(plain.offsetX, down.offsetY);
        assertEquals(SpriteSheet.height - plain.offsetY - plain.height, down.offsetX);
        Frame up = SpriteSheet.getFrame("t1_L.png_up");
        assertEquals(6, up.transform);
        // For _up the old offsetY becomes offsetX, and offsetY is measured from the sheet's right
        // edge.
        assertEquals(plain.offsetY, up.offsetX);
        assertEquals(SpriteSheet.width - plain.offsetX - plain.width, up.offsetY);
        // one suffix only is taken off, and an unknown name gives an invisible frame
        assertFalse(SpriteSheet.getFrame("t1_L.png_dn_mr").visible);
        assertFalse(SpriteSheet.getFrame("nothing.png").visible);
    }

    static String read(String name) throws Exception {
        InputStream in = GameLib.openResource(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        // ISO-8859-1 maps each byte to exactly one char, so the text matches the file byte for
        // byte.
        return out.toString("ISO-8859-1");
    }

    static LevelBoard board() throws Exception {
        // A fresh board with a bat of its own, so loading rounds leaves the game's board alone.
        return new LevelBoard(game, new Player2(game));
    }

    @Test
    public void loadRoundSetsTheBrickKindsAndPointsOfEveryLevel() throws Exception {
        LevelBoard board = board();
        int[][] kinds = {{1, 2}, {2, 3}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}, {8, 1}, {1, 2}, {9, 5}};
        String seen = "";
        for (int round = 1; round <= 50; round++) {
            board.loadRound(round);
            // Round files are named with two digits, so round 5 is round05.txt, and their rows end
            // in CR LF.
            String[] rows = read("/ark_res/round" + (round < 10 ? "0" : "") + round + ".txt").split("\r\n");
            int points = 0;
            for (int row = 0; row < LevelBoard.ROWS; row++) {
                for (int col = 0; col < LevelBoard.COLS; col++) {
                    char c = rows[row].charAt(col);
                    // A letter's place in abcdefghij picks a row of kinds as {state, hits}: b
                    // gives a brick of state 2 that takes 3 hits.
                    int kind = "abcdefghij".indexOf(c);
                    Actor cell = board.cellGrid[row][col];
                    if (kind < 0) {
                        assertEquals(0, cell.state);
                        continue;
                    }
                    seen += seen.indexOf(c) < 0 ? "" + c : "";
                    assertEquals(kinds[kind][0], cell.state);
                    assertEquals(kinds[kind][1], cell.timer);
                    // Points are the hits of every brick except states 3 and 5, which are never
                    // counted: a round with two b bricks and one c counts 6.
                    points += cell.state == 3 || cell.state == 5 ? 0 : cell.timer;
                    assertTrue(cell.bonus >= 0 && cell.bonus <= 12);
                }
            }
            assertTrue(points > 0);
            assertEquals(points, board.totalPoints);
        }
        // Across the fifty rounds, each of the ten letters occurs at least once.
        assertEquals(10, seen.length());
    }

    @Test
    public void bricksTakeHitsClearBlastAndTrigger() throws Exception {
        LevelBoard board = board();
        board.loadRound(1);
        for (int row = 0; row < LevelBoard.ROWS; row++) {
            for (int col = 0; col < LevelBoard.COLS; col++) {
                board.cellGrid[row][col].setState(0, 0);
                board.cellGrid[row][col].bonus = 0;
            }
        }
        board.totalPoints = 0;
        Player ball = new Player(0);
        ball.setState(0);
        Actor[] row5 = board.cellGrid[5];
        // one hit of two
        row5[0].setState(1, 2);
        board.totalPoints = 2;
        // A hit takes one each from the brick's hits and the points left and adds one to the
        // score: hits 2 to 1, points 2 to 1, score 0 to 1; the last hit leaves state -100.
        row5[0].onCollide(ball);
        assertEquals(1, row5[0].state);
        assertEquals(1, row5[0].timer);
        assertEquals(1, board.totalPoints);
        assertEquals(1, board.score);
        row5[0].onCollide(ball);
        assertEquals(-100, row5[0].state);
        assertEquals(0, board.totalPoints);
        // unbreakable, and growing back
        row5[2].setState(5, 1);
        row5[2].onCollide(ball);
        assertEquals(5, row5[2].state);
        row5[4].setState(3, 1);
        // A state 3 brick goes to -101 when hit and leaves the points unchanged, as loadRound
        // never counted it.
        row5[4].onCollide(ball);
        assertEquals(-101, row5[4].state);
        assertEquals(0, board.totalPoints);
        // a full clear takes all the hits left at once
        row5[6].setState(2, 3);
        board.totalPoints = 3;
        // onCollide(null) clears all three remaining hits at once, taking the points from 3 to 0.
        row5[6].onCollide(null);
        assertEquals(-100, row5[6].state);
        assertEquals(0, board.totalPoints);
        assertEquals(6, board.score);
        // a trigger sets off the lowest bomb; its blast hits the neighbours and lights the next bomb
        Actor trigger = board.cellGrid[2][5];
        trigger.setState(4, 1);
        board.cellGrid[9][3].setState(8, 1);
        board.cellGrid[10][3].setState(8, 1);
        board.cellGrid[11][3].setState(8, 1);
        board.cellGrid[11][4].setState(6, 1);
        // Five points: the hits of the three bombs, of the plain brick and of the trigger.
        board.totalPoints = 5;
        trigger.onCollide(ball);
        // After the trigger is hit, the row 10 bomb is lit at -103 and the brick beside row 11 is
        // cleared, while the row 9 bomb still waits.
        assertEquals(8, board.cellGrid[9][3].state);
        assertEquals(-103, board.cellGrid[10][3].state);
        assertEquals(-100, board.cellGrid[11][4].state);
        // with no other brick left, the play loop counts the lit bomb's timer as the points left
        board.totalPoints = board.cellGrid[10][3].timer;
        // Seven updateState ticks run the lit bomb to its blast, -104, which lights the bombs
        // above and below it.
        for (int tick = 0; tick < 7; tick++) {
            board.cellGrid[10][3].updateState();
        }
        assertEquals(-104, board.cellGrid[10][3].state);
        assertEquals(-103, board.cellGrid[9][3].state);
        assertEquals(-103, board.cellGrid[11][3].state);
        for (int tick = 0; tick < 7; tick++) {
            board.cellGrid[9][3].updateState();
            board.cellGrid[11][3].updateState();
        }
        // the chain has left nothing that counts, so the board comes up clear
        assertTrue(board.totalPoints <= 0);
        // a hit brick that holds a bonus drops it
        Actor brick = board.cellGrid[14][1];
        brick.setState(6, 1);
        brick.bonus = 7;
        brick.onCollide(ball);
        assertEquals(0, brick.bonus);
    }

    @Test
    public void monsterStepsAPixelAndTurnsWhereABrickBegins() throws Exception {
        LevelBoard board = board();
        Player2 bat = new Player2(game);
        // a turn never takes a monster more than a pixel sideways
        for (int i = 0; i < 30; i++) {
            Wanderer monster = new Wanderer(board, bat);
            monster.posX = 88;
            monster.posY = 100;
            monster.wander();
            assertTrue(Math.abs(monster.posX - 88) <= 1);
        }
        // heading down, it turns when its edge meets the brick's top row of pixels
        int top = board.gridY + 3 * board.cellHeight;
        board.cellGrid[3][board.columnAt(88)].setState(1, 2);
        Wanderer monster = new Wanderer(board, bat);
        monster.lastTurnTime = System.currentTimeMillis();
        monster.posX = 88;
        // Starting four pixels short of contact, eight steps would carry the monster into the
        // brick, so it must turn with posY + radius one row above top: with radius 5 and top 60,
        // posY goes from 51 to a peak of 54.
        monster.posY = top - monster.radius - 4;
        int lowest = 0;
        for (int step = 0; step < 8; step++) {
            monster.wander();
            lowest = Math.max(lowest, monster.posY);
        }
        assertEquals(top - monster.radius - 1, lowest);
    }

    @Test
    public void ballBouncesOffWallsCeilingAndBat() {
        Player ball = new Player(0);
        ball.setState(0);
        ball.setMoving(true);
        ball.edgeMargin = 5;
        ball.ceilingY = 7;
        int top = 200;
        // meeting the bat right of its centre sends the ball right, left of it left
        ball.setPosition(130, top - ball.halfSize - 1);
        ball.velX = 0;
        ball.velY = 15;
        // With the bat's centre at 120, a meeting 10 to the right gives velX 5, one 10 to the left
        // gives -5 and one at the centre -1; velY flips from 15 to -15, and false means the ball
        // stays in play.
        assertFalse(ball.updateAirborne(120, top, 100, 140, false));
        assertEquals(5, ball.velX);
        assertEquals(-15, ball.velY);
        ball.setPosition(110, top - ball.halfSize - 1);
        ball.velY = 15;
        ball.updateAirborne(120, top, 100, 140, false);
        assertEquals(-5, ball.velX);
        ball.setPosition(120, top - ball.halfSize - 1);
        ball.velY = 15;
        ball.updateAirborne(120, top, 100, 140, false);
        assertEquals(-1, ball.velX);
        // a sticky bat holds the ball
        ball.setPosition(140, top - ball.halfSize - 1);
        ball.velY = 15;
        // The last argument makes the bat sticky, and a sticky bat stops the ball by clearing
        // active.
        ball.updateAirborne(120, top, 100, 140, true);
        assertFalse(ball.active);
        ball.active = true;
        // the side walls and the top
        ball.setPosition(6, 100);
        ball.velX = -3;
        ball.updateAirborne(120, top, 100, 140, false);
        assertEquals(3, ball.velX);
        ball.setPosition(170, 100);
        ball.updateAirborne(120, top, 100, 140, false);
        assertEquals(-3, ball.velX);
        ball.setPosition(50, 9);
        ball.velY = -15;
        ball.updateAirborne(120, top, 100, 140, false);
        assertEquals(15, ball.velY);
        // past the bottom the ball is lost
        ball.setPosition(50, GameCanvas.screenHeight - 1);
        // Past the bottom, updateAirborne returns true, and the ball is no longer drawn.
        assertTrue(ball.updateAirborne(120, top, 100, 140, false));
        assertFalse(ball.drawn);
        assertEquals(16, ball.getDecay(0));
        assertEquals(15, ball.getDecay(-5));
        assertEquals(5, ball.getDecay(15));
        assertEquals(2, ball.getDecay(16));
        assertEquals(1, ball.getDecay(40));
    }

    /**
     * catchBonus leaves its bat and balls here so the test can read them.
     */
    static Player2 bat;
    static Player[] balls;

    /** A bat of its own, bound to a board, that catches one bonus of the given kind. */
    static int catchBonus(int kind, int lives) throws Exception {
        bat = new Player2(game);
        LevelBoard board = new LevelBoard(game, bat);
        balls = new Player[4];
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new Player(0);
        }
        // bind ties the four balls and the board to the bat; reset, and setting ball 0 moving,
        // give each bonus the same state to work on.
        bat.bind(balls, board);
        bat.reset();
        balls[0].setMoving(true);
        // The bonus starts 3 above the bat's base near its centre, so a single handleSlotEvents
        // call catches it and returns the lives that follow.
        bat.dropBonus(kind, bat.centerX - 6, bat.baseY - 3);
        return bat.handleSlotEvents(lives, balls.length);
    }

    @Test
    public void eachBonusHasItsEffect() throws Exception {
        // Kinds 1 to 4 act on the bat: 1 arms it, 2 makes it sticky, 3 sets state 1 and 4 sets
        // state 3; kinds 5 to 10 give ball 0 more speed, state 3, an extra life, state 1, state 0
        // and default speed.
        catchBonus(1, 5);
        assertTrue(bat.armed);
        catchBonus(2, 5);
        assertTrue(bat.sticky);
        catchBonus(3, 5);
        assertEquals(1, bat.state);
        catchBonus(4, 5);
        assertEquals(3, bat.state);
        // while the bat changes, a bonus caught is lost
        bat.dropBonus(3, bat.centerX - 6, bat.baseY - 3);
        bat.handleSlotEvents(5, balls.length);
        assertEquals(3, bat.state);
        catchBonus(5, 5);
        assertEquals(Player.DEFAULT_SPEED + 1, balls[0].speedScale);
        catchBonus(6, 5);
        assertEquals(3, balls[0].state);
        assertEquals(6, catchBonus(7, 5));
        catchBonus(8, 5);
        assertEquals(1, balls[0].state);
        catchBonus(9, 5);
        assertEquals(0, balls[0].state);
        catchBonus(10, 5);
        assertEquals(Player.DEFAULT_SPEED, balls[0].speedScale);
        catchBonus(11, 5);
        // Kind 11 adds a drawn second ball whose sideways speed is one less than the first ball's.
        assertEquals(2, bat.ballCount);
        assertTrue(balls[1].drawn);
        assertEquals(balls[0].velX - 1, balls[1].velX);
        catchBonus(12, 5);
        assertEquals(7, bat.state);
        // a bonus that misses the bat does nothing
        catchBonus(0, 5);
        // Dropped at x = 0, away from the bat, kind 7 misses, so lives stay at five.
        bat.dropBonus(7, 0, bat.baseY - 3);
        assertEquals(5, bat.handleSlotEvents(5, balls.length));
    }

    @Test
    public void endGameInsertsTheScoreAboveItsTies() throws Exception {
        // Ten places, P0 to P9, scored 50 down to 5 in steps of 5 and saved as table 1; P2 holds
        // 40, the score tied below.
        String[] names = new String[10];
        int[] scores = new int[10];
        for (int i = 0; i < 10; i++) {
            names[i] = "P" + i;
            scores[i] = 50 - i * 5;
        }
        Game.highScoreMenu.setEntries(names, scores);
        Game.highScoreMenu.saveScores(1);
        // With nameEntered set and a playerName given, endGame saves without asking for a name.
        HighScoreScreen.nameEntered = true;
        HighScoreScreen.playerName = "NEW";
        Method endGame = Game.class.getDeclaredMethod("endGame");
        endGame.setAccessible(true);
        game.level.score = 40;
        endGame.invoke(game);
        assertEquals(1, Game.state);
        Game.highScoreMenu.loadScores(1);
        // Score 40 goes in above P2's equal 40, at index 2; P2 and every place below it move down
        // one and P9 drops off, so P8 ends the table.
        assertEquals("P1", Game.highScoreMenu.names[1]);
        assertEquals("NEW", Game.highScoreMenu.names[2]);
        assertEquals(40, Game.highScoreMenu.scores[2]);
        assertEquals("P2", Game.highScoreMenu.names[3]);
        assertEquals("P8", Game.highScoreMenu.names[9]);
        assertEquals(0, game.level.score);
        // below the tenth place the table stays as it was
        game.level.score = 2;
        endGame.invoke(game);
        // Score 2 is below the tenth place's 10, so the state goes to the menu, 0, and the table
        // stays as it was.
        assertEquals(0, Game.state);
        Game.highScoreMenu.loadScores(1);
        assertEquals("P8", Game.highScoreMenu.names[9]);
    }

    @Test
    public void levelCodeNeedsSevenOneThreeThenALevel() {
        // Four tries: 7 1 3 1 2 opens level 12, while a leading extra 7, level 00 and level 51 are
        // refused.
        int[][] tries = {{55, 49, 51, 49, 50}, {55, 55, 49, 51, 48, 53}, {55, 49, 51, 48, 48}, {55, 49, 51, 53, 49}};
        boolean[] activates = {true, false, false, false};
        for (int t = 0; t < tries.length; t++) {
            for (int key : tries[t]) {
                KeyState.handleKey(key, true, GameLib.canvas);
                KeyState.handleKey(key, false, GameLib.canvas);
            }
            assertEquals(activates[t], KeyState.cheatActivated);
            KeyState.cheatActivated = false;
            // Key 35 goes down three times between tries and is never released; clearKeys lets go
            // of every held key at the end.
            for (int key = 0; key < 3; key++) {
                KeyState.handleKey(35, true, GameLib.canvas);
            }
        }
        KeyState.clearKeys();
    }

    @Test
    public void helpTextWrapsAtSpacesWithinTheScreen() throws Exception {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < HighScoreScreen.lineCount; i++) {
            String line = (String) HighScoreScreen.lines[i];
            if (line != null) {
                // Every wrapped line fits within the screen width less 12 and has no space at
                // either end.
                assertTrue(line, BitmapFont.getStringWidth(line) <= GameCanvas.screenWidth - 12);
                assertFalse(line.startsWith(" ") || line.endsWith(" "));
                words.append(line).append(' ');
            }
        }
        java.io.DataInputStream in = new java.io.DataInputStream(GameLib.openResource("/help.txt"));
        StringBuilder expected = new StringBuilder();
        // help.txt is a run of readUTF strings, each a two-byte length followed by modified UTF-8;
        // joined with spaces, they must equal the wrapped lines joined the same way.
        while (in.available() > 0) {
            expected.append(in.readUTF()).append(' ');
        }
        assertEquals(expected.toString(), words.toString());
    }

    @Test
    public void scoresRoundTripThroughTheRecordStore() {
        HighScoreScreen screen = new HighScoreScreen();
        screen.loadScores(7);
        // Table 7 has never been written, so loading it leaves names null.
        assertNull(screen.names);
        screen.setEntries(new String[]{"AB", "C D"}, new int[]{9, 3});
        screen.saveScores(7);
        screen.setEntries(new String[]{"X"}, new int[]{1});
        // Saving a one-entry table over a two-entry one must leave exactly the new entry.
        screen.saveScores(7);
        HighScoreScreen other = new HighScoreScreen();
        other.loadScores(7);
        assertArrayEquals(new String[]{"X"}, other.names);
        assertArrayEquals(new int[]{1}, other.scores);
    }
}
