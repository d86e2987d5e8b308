/*
 * Starts the game, chooses menu entry 6, and checks that the game thread ends and running is
 * cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void job17Exit() throws Exception {
        GameRunner.start();
        GameRunner.choose(6);
        assertTrue(GameRunner.waitFor(() -> GameLib.gameThread == null, 3000));
        assertFalse(GameLib.running);
    }
}
