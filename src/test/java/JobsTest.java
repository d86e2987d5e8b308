import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.start();
    }

    @Test
    public void job01Start() throws Exception {
        assertEquals(0, Game.state);
        assertEquals(7, Game.menu.names.length);
        assertEquals("New game", Game.menu.names[0]);
        assertEquals("Exit", Game.menu.names[6]);
    }

    @Test
    public void job02Menu() throws Exception {
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, Game.menu.selectedIndex);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.UP);
        assertEquals(6, Game.menu.selectedIndex);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, Game.menu.selectedIndex);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue(GameRunner.waitFor(() -> Game.state == 1 && HighScoreScreen.introProgress >= 100, 3000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitFor(() -> Game.state == 0, 1000));
    }

    @Test
    public void job03NewGame() throws Exception {
        GameRunner.choose(0);
        assertTrue(GameRunner.waitFor(() -> Game.state == 261, 1000));
        Thread.sleep(1200);
        assertEquals(261, Game.state);
        assertTrue(GameRunner.waitFor(() -> Game.state == 253, 1000));
        assertEquals(5, GameRunner.field(GameLib.game, "lives"));
        assertEquals(0, GameLib.game.level.frameTick);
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
        GameRunner.pause();
        // a brick above the ball's path: the ball meets it, the brick loses a hit and the score rises
        Actor brick = game.level.cellGrid[12][5];
        brick.setState(6, 1);
        game.level.totalPoints++;
        ball.setPosition(brick.x + 7, brick.y + 20);
        ball.velX = 0;
        ball.velY = -15;
        GameRunner.resume();
        assertTrue(GameRunner.waitFor(() -> game.level.frameTick == 1, 2000));
        assertTrue(brick.state <= 0);
        assertTrue(GameRunner.waitFor(() -> ball.velY > 0, 1000));
        // falling onto the bat, the ball goes up again
        game.player.centerX = ball.x;
        assertTrue(GameRunner.waitFor(() -> ball.velY < 0, 5000));
        assertEquals(254, Game.state);
    }
}
