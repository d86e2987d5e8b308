/*
 * Drives the game in the emulator with key presses and checks Game's state number after each step.
 * All jobs share one running game and the statics of Game, GameLib and HighScoreScreen, so each
 * job starts where the one before it stopped. While Game.paused is set, Continue heads the menu
 * and every other entry moves down by one. The board is changed only while play is paused or a
 * level's screen waits for a key. States seen: 0 menu, 1 high scores, 253 level's screen, 254
 * play, 256 after a lost life, 260 win message, 261 the screen before 253.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is needed: job03 opens the game that both job04 tests play on, and job09 saves the
 * ACE that job10 expects in second place.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * GameRunner.start launches the emulator only when no game exists yet, then waits for the
     * menu's rows to finish sliding in.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.start();
    }

    @Test
    public void job01Start() throws Exception {
        // A fresh start lists New game first and Exit seventh; a paused game puts Continue first
        // instead.
        assertEquals(0, Game.state);
        assertEquals(7, Game.menu.names.length);
        assertEquals("New game", Game.menu.names[0]);
        assertEquals("Exit", Game.menu.names[6]);
        // the first start stores a table of ten empty places
        assertEquals(10, Game.highScoreMenu.names.length);
        for (int i = 0; i < 10; i++) {
            assertEquals("Empty ", Game.highScoreMenu.names[i]);
            assertEquals(0, Game.highScoreMenu.scores[i]);
        }
    }

    @Test
    public void job02Menu() throws Exception {
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, Game.menu.selectedIndex);
        // From entry 1, the first Up reaches 0 and the second wraps to 6, the last entry; the next
        // Down wraps 6 back to 0.
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.UP);
        assertEquals(6, Game.menu.selectedIndex);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, Game.menu.selectedIndex);
        GameRunner.press(GameRunner.DOWN);
        // With entry 1 highlighted, the right soft key opens the high score table, state 1, as
        // Fire does in job12.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue(GameRunner.waitFor(() -> Game.state == 1 && HighScoreScreen.introProgress >= 100, 3000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitFor(() -> Game.state == 0, 1000));
    }

    @Test
    public void job03NewGame() throws Exception {
        GameRunner.choose(0);
        // New game first shows state 261, which is still on after 1.2 s and gives way to the
        // level's screen, 253, within another second.
        assertTrue(GameRunner.waitFor(() -> Game.state == 261, 1000));
        Thread.sleep(1200);
        assertEquals(261, Game.state);
        assertTrue(GameRunner.waitFor(() -> Game.state == 253, 1000));
        // A new game starts with five lives, read by reflection, and a score of zero.
        assertEquals(5, GameRunner.field(GameLib.game, "lives"));
        assertEquals(0, GameLib.game.level.score);
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitFor(() -> Game.state == 254, 1000));
    }

    @Test
    public void job04Play() throws Exception {
        Player2 bat = GameLib.game.player;
        int x = bat.centerX;
        GameRunner.press(GameRunner.LEFT, 200);
        assertTrue(bat.centerX < x);
        GameRunner.press(GameRunner.RIGHT, 400);
        assertTrue(bat.centerX > x);
        // Held for three seconds, Right takes the bat to the right; its right side may pass the
        // grid's right edge by at most one baseStep.
        GameRunner.press(GameRunner.RIGHT, 3000);
        LevelBoard board = GameLib.game.level;
        assertTrue(bat.centerX + bat.width / 2 <= board.gridLeft + board.gridWidth + Player2.baseStep);
    }

    @Test
    public void job04PlayBall() throws Exception {
        Game game = GameLib.game;
        Player ball = game.objects[0];
        GameRunner.press(GameRunner.UP);
        assertTrue(ball.active);
        assertTrue(GameRunner.waitFor(() -> ball.y < 150, 3000));
        // Pausing freezes play, so the fields below are set between frames.
        GameRunner.pause();
        // no monster comes down the middle to meet the ball or bomb the bat: each is sent far off
        for (Wanderer monster : (Wanderer[]) GameRunner.field(game, "movers")) {
            monster.moving = true;
            monster.state = 0;
            monster.posX = -1000;
            monster.posY = -1000;
        }
        // a brick above the ball's path: the ball meets it, the brick loses a hit and the score rises
        Actor brick = game.level.cellGrid[12][5];
        // This makes a one-hit brick; totalPoints gains that one hit, as loadRound counts the hits
        // of every breakable brick.
        brick.setState(6, 1);
        game.level.totalPoints++;
        // Placed below the brick and moving straight up at 15, the ball reaches it within a few
        // frames.
        ball.setPosition(brick.x + 7, brick.y + 20);
        ball.velX = 0;
        ball.velY = -15;
        GameRunner.resume();
        assertTrue(GameRunner.waitFor(() -> game.level.score == 1, 2000));
        assertTrue(brick.state <= 0);
        assertTrue(GameRunner.waitFor(() -> ball.velY > 0, 1000));
        // falling onto the bat, the ball goes up again
        game.player.centerX = ball.x;
        assertTrue(GameRunner.waitFor(() -> ball.velY < 0, 5000));
        assertEquals(254, Game.state);
    }

    @Test
    public void job05Bonus() throws Exception {
        Player2 bat = GameLib.game.player;
        // a bigger bat falls onto the bat
        GameRunner.play(() -> bat.dropBonus(4, bat.centerX - 6, bat.baseY - 12));
        assertTrue(GameRunner.waitFor(() -> bat.width == 40, 3000));
    }

    @Test
    public void job06Shots() throws Exception {
        Game game = GameLib.game;
        Player2 bat = game.player;
        LevelBoard board = game.level;
        // The column under a point 11 left of the bat's centre holds two bricks in line, in rows
        // 12 and 10.
        int col = board.columnAt(bat.centerX - 11);
        Actor low = board.cellGrid[12][col];
        Actor high = board.cellGrid[10][col];
        GameRunner.play(() -> {
            bat.dropBonus(1, bat.centerX - 6, bat.baseY - 12);
            low.setState(6, 1);
            high.setState(6, 1);
            board.totalPoints += 2;
        });
        assertTrue(GameRunner.waitFor(() -> bat.armed, 2000));
        Thread.sleep(500);
        // Once the bat is armed, Up fires: the low brick breaks, and 300 ms later the high one is
        // still whole, so a shot stops at the first brick it meets.
        GameRunner.press(GameRunner.UP);
        assertTrue(GameRunner.waitFor(() -> low.state <= 0, 2000));
        Thread.sleep(300);
        assertEquals(6, high.state);
    }

    @Test
    public void job07Monsters() throws Exception {
        Game game = GameLib.game;
        Wanderer monster = ((Wanderer[]) GameRunner.field(game, "movers"))[0];
        Player ball = game.objects[0];
        // a carrying monster meets the ball in flight: a life is lost and the ball goes with it
        GameRunner.play(() -> {
            ball.active = true;
            ball.setPosition(88, 120);
            monster.state = 0;
            monster.moving = true;
            monster.posX = 88;
            monster.posY = 120;
        });
        // Taking the ball sets the monster's target to it, leaves the ball not ready, and drops
        // lives from five to four.
        assertTrue(GameRunner.waitFor(() -> monster.target == ball, 1000));
        assertFalse(ball.ready);
        assertEquals(4, GameRunner.field(game, "lives"));
        // it brings the ball back when it meets the next one
        GameRunner.pause();
        // next is whichever of the first two objects is not the taken ball.
        Player next = game.objects[0] == ball ? game.objects[1] : game.objects[0];
        monster.posX = next.x;
        monster.posY = next.y;
        GameRunner.resume();
        // On meeting it, the monster gives back the carried ball and clears its target; the bat
        // then counts two balls.
        assertTrue(GameRunner.waitFor(() -> ball.ready && monster.target == null, 1000));
        assertEquals(2, game.player.ballCount);
        // one kind knocks the ball back
        GameRunner.pause();
        // A monster in state 1 reverses the ball's vertical speed when they meet, and then stops
        // moving.
        monster.state = 1;
        monster.moving = true;
        monster.posX = next.x;
        monster.posY = next.y;
        int velY = next.velY;
        GameRunner.resume();
        assertTrue(GameRunner.waitFor(() -> !monster.moving, 1000));
        assertEquals(-velY, next.velY);
        // a bomb that lands on the bat costs a life
        GameRunner.pause();
        // The bat's bomb starts 30 pixels above the bat's base at its centre, so it lands on the
        // bat.
        game.player.bomb.setPosition(game.player.centerX, game.player.baseY - 30);
        game.player.bomb.setMoving(true);
        GameRunner.resume();
        assertTrue(GameRunner.waitFor(() -> Game.state == 256, 2000));
        assertEquals(3, GameRunner.field(game, "lives"));
    }

    /**
     * Sends the first ball down from the screen's bottom row, so it is lost on its next move; the
     * pause keeps the play loop out of the change.
     */
    static void dropBall() throws InterruptedException {
        GameRunner.pause();
        Player ball = GameLib.game.objects[0];
        // active is set so that a ball held by a sticky bat flies as well.
        ball.active = true;
        ball.setPosition(ball.x, GameCanvas.screenHeight - 1);
        ball.velY = 15;
        GameRunner.resume();
    }

    @Test
    public void job08LosingBall() throws Exception {
        GameRunner.play();
        dropBall();
        assertTrue(GameRunner.waitFor(() -> Game.state == 256, 1000));
        assertEquals(4, GameRunner.field(GameLib.game, "lives"));
        // State 256 lasts more than 1.2 s before play resumes.
        Thread.sleep(1200);
        assertEquals(256, Game.state);
        assertTrue(GameRunner.waitFor(() -> Game.state == 254, 1000));
    }

    /** Every brick that counts is cleared, bombs first so that none goes off. */
    static void clearBoard() {
        LevelBoard board = GameLib.game.level;
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < LevelBoard.ROWS; row++) {
                for (int col = 0; col < LevelBoard.COLS; col++) {
                    Actor cell = board.cellGrid[row][col];
                    // Pass 0 empties every bomb, state 8, without a hit, so none goes off while
                    // pass 1 clears the rest.
                    if (cell.state == 8 && pass == 0) {
                        cell.setState(0, 0);
                    } else if (cell.state > 0 && cell.state != 5 && pass == 1) {
                        cell.onCollide(null);
                    }
                }
            }
        }
        // Zero points left is what marks the board clear, whatever the clears above subtracted.
        board.totalPoints = 0;
    }

    static void levelCode(int level) throws InterruptedException {
        // Key codes 55, 49 and 51 are the keys 7, 1 and 3; each of the level's two digits then
        // adds 48, so level 12 gives 49 and 50.
        int[] keys = {55, 49, 51, 48 + level / 10, 48 + level % 10};
        for (int key : keys) {
            GameRunner.press(key, 50);
        }
    }

    /** From a level's screen: play, jump to the level by its code and clear its board. */
    static void clearLevel(int level) throws InterruptedException {
        // Fire starts play, and the code jumps to the level; its level's screen then waits while
        // the board is cleared, and Fire ends the level at once.
        assertTrue(GameRunner.waitFor(() -> Game.state == 253, 3000));
        GameRunner.press(GameRunner.FIRE);
        levelCode(level);
        assertTrue(GameRunner.waitFor(() -> Game.state == 253, 3000));
        clearBoard();
        GameRunner.press(GameRunner.FIRE);
    }

    @Test
    public void job09LevelClear() throws Exception {
        Game game = GameLib.game;
        // A board cleared before play starts ends level 1 at once and leads on to level 2.
        GameRunner.play(JobsTest::clearBoard);
        assertTrue(GameRunner.waitFor(() -> Game.state == 261, 1000));
        assertEquals(2, GameRunner.field(game, "currentLevel"));
        // reaching level 8 shows the win message first
        clearLevel(7);
        assertTrue(GameRunner.waitFor(() -> Game.state == 260, 1000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitFor(() -> Game.state == 261, 1000));
        assertEquals(8, GameRunner.field(game, "currentLevel"));
        // clearing level 50 ends the game
        clearLevel(50);
        GameRunner.enterName("ACE");
        assertTrue(GameRunner.waitFor(GameRunner::tableSaved, 1000));
        assertEquals("ACE", Game.highScoreMenu.names[0]);
    }

    @Test
    public void job10GameOver() throws Exception {
        // This is cleared so that the ended game asks for a name again.
        HighScoreScreen.nameEntered = false;
        GameRunner.play(() -> GameLib.game.level.score = 500);
        // Four drops take the lives from five down to one, each passing through 256 back to play;
        // the fifth drop ends the game.
        for (int life = 5; life > 1; life--) {
            dropBall();
            assertTrue(GameRunner.waitFor(() -> Game.state == 256, 1000));
            assertTrue(GameRunner.waitFor(() -> Game.state == 254, 2000));
        }
        dropBall();
        GameRunner.enterName("ZED");
        assertTrue(GameRunner.waitFor(() -> GameRunner.tableSaved() && HighScoreScreen.introProgress >= 100, 3000));
        // The table is reloaded from the record store, so the check covers the saved order.
        Game.highScoreMenu.loadScores(1);
        assertEquals("ZED", Game.highScoreMenu.names[0]);
        assertEquals(500, Game.highScoreMenu.scores[0]);
        assertEquals("ACE", Game.highScoreMenu.names[1]);
        // the name prompt of an ended game is no pause: Fire brings back the plain menu
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitFor(GameRunner::menuShown, 3000));
        assertEquals("New game", Game.menu.names[0]);
    }

    @Test
    public void job11Pause() throws Exception {
        Player ball = GameLib.game.objects[0];
        GameRunner.play();
        // Up launches the ball, and 300 ms lets it climb before the pause freezes it.
        GameRunner.press(GameRunner.UP);
        Thread.sleep(300);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitFor(() -> Game.state == 0, 1000));
        assertEquals("Continue", Game.menu.names[0]);
        int y = ball.y;
        Thread.sleep(300);
        assertEquals(y, ball.y);
        GameRunner.resume();
        assertEquals(254, Game.state);
        assertTrue(GameRunner.waitFor(() -> ball.y != y, 1000));
        // the phone hiding the game pauses it too
        GameLib.instance.pauseApp();
        assertEquals(0, Game.state);
        assertTrue(Game.paused);
        GameRunner.resume();
        assertEquals(254, Game.state);
    }

    @Test
    public void job12HighScores() throws Exception {
        GameRunner.toMenu();
        // job11 left a game in play, and toMenu pauses it, so the high scores entry sits at 2.
        GameRunner.choose(Game.paused ? 2 : 1);
        assertTrue(GameRunner.waitFor(() -> Game.state == 1, 1000));
        // Just after opening, the table's rows are still sliding in.
        assertTrue(HighScoreScreen.introProgress < 100);
        assertTrue(GameRunner.waitFor(() -> HighScoreScreen.introProgress >= 100, 3000));
        assertEquals(10, Game.highScoreMenu.names.length);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitFor(() -> Game.state == 0, 1000));
    }

    @Test
    public void job13Help() throws Exception {
        GameRunner.toMenu();
        int help = Game.paused ? 3 : 2;
        GameRunner.choose(help);
        assertTrue(GameRunner.waitFor(() -> Game.state == 2, 1000));
        // The help text is longer than the screen, so Down and Up scroll it one line at a time.
        assertEquals(3, Game.menu.state);
        assertTrue(HighScoreScreen.lineCount > HighScoreScreen.linesOnScreen);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(2, Game.menu.scrollOffset);
        GameRunner.press(GameRunner.UP);
        assertEquals(1, Game.menu.scrollOffset);
        // a text that fits the screen is drawn as well
        int lines = HighScoreScreen.lineCount;
        // Painting once to an off-screen image, with lineCount below what fits, runs the drawing
        // for text that needs no scrolling; the count is then restored.
        HighScoreScreen.lineCount = HighScoreScreen.linesOnScreen - 2;
        GameLib.canvas.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
        HighScoreScreen.lineCount = lines;
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitFor(() -> Game.state == 0, 1000));
        assertEquals(2, Game.menu.selectedIndex);
    }

    @Test
    public void job14EnterName() throws Exception {
        GameRunner.toMenu();
        GameRunner.choose(Game.paused ? 4 : 3);
        assertTrue(GameRunner.waitFor(() -> GameRunner.current() instanceof TextBox, 1000));
        // The name box takes at most eight characters.
        assertEquals(8, ((TextBox) GameRunner.current()).getMaxSize());
        GameRunner.enterName("BOB");
        assertTrue(GameRunner.waitFor(() -> GameRunner.current() == GameLib.canvas, 1000));
        assertEquals("BOB", HighScoreScreen.playerName);
        // the menu answers the keys again
        assertTrue(GameRunner.waitFor(() -> Game.state == 0 && HighScoreScreen.introProgress >= 100, 3000));
        int index = Game.menu.selectedIndex;
        GameRunner.press(GameRunner.DOWN);
        assertEquals(index + 1, Game.menu.selectedIndex);
    }

    @Test
    public void job15Sound() throws Exception {
        GameRunner.toMenu();
        int sound = Game.paused ? 5 : 4;
        assertTrue(Progress.soundOn);
        GameRunner.choose(sound);
        assertTrue(GameRunner.waitFor(() -> !Progress.soundOn, 1000));
        assertEquals("Sound off", Game.menu.names[sound]);
        // kept in the record store for the next start
        Progress.soundOn = true;
        Game.loadSettings();
        assertFalse(Progress.soundOn);
        // Choosing the entry again turns sound back on for the jobs that follow.
        GameRunner.choose(sound);
        assertTrue(GameRunner.waitFor(() -> Progress.soundOn, 1000));
        assertEquals("Sound on", Game.menu.names[sound]);
    }

    @Test
    public void job16About() throws Exception {
        GameRunner.toMenu();
        GameRunner.choose(Game.paused ? 6 : 5);
        assertTrue(GameRunner.waitFor(() -> Game.state == 3, 1000));
        assertNotNull(Game.splashImage);
        Thread.sleep(200);
        GameRunner.press(GameRunner.RIGHT);
        assertTrue(GameRunner.waitFor(() -> Game.state == 0, 1000));
    }

    @Test
    public void job18LevelCode() throws Exception {
        GameRunner.play();
        // A ball is lost first, which leaves four lives.
        dropBall();
        assertTrue(GameRunner.waitFor(() -> Game.state == 254, 3000));
        levelCode(12);
        // The code jumps from play to level 12 through state 261 and sets lives back to five.
        assertTrue(GameRunner.waitFor(() -> Game.state == 261, 1000));
        assertEquals(12, GameRunner.field(GameLib.game, "currentLevel"));
        assertEquals(5, GameRunner.field(GameLib.game, "lives"));
    }
}
