import javax.microedition.lcdui.Display;

/** Starts the MIDlet as the phone does, without a window, and drives it with keys. */
public class GameRunner {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        if (GameLib.game == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameLib"});
        }
        waitFor(() -> Game.state == 0 && HighScoreScreen.introProgress >= 100, 30000);
    }

    static boolean waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Holds the key for a few frames, as a finger would. */
    static void press(int code, long holdMillis) throws InterruptedException {
        KeyState.handleKey(code, true, GameLib.canvas);
        Thread.sleep(holdMillis);
        KeyState.handleKey(code, false, GameLib.canvas);
        Thread.sleep(60);
    }

    static void press(int code) throws InterruptedException {
        press(code, 120);
    }

    static Object current() {
        return Display.getDisplay(GameLib.instance).getCurrent();
    }

    /** Chooses the menu entry at index: moves the highlight there and presses Fire. */
    static void choose(int index) throws InterruptedException {
        waitFor(() -> Game.state == 0 && HighScoreScreen.introProgress >= 100, 5000);
        for (int i = 0; i < 10 && Game.menu.selectedIndex != index; i++) {
            press(Game.menu.selectedIndex < index ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From the menu, a new game, played from its first frame. */
    static void play() throws InterruptedException {
        choose(Game.paused ? 1 : 0);
        waitFor(() -> Game.state == 253, 5000);
        press(FIRE);
        waitFor(() -> Game.state == 254, 2000);
    }

    /** The left soft key pauses play, so that a test can set the board up as the game would. */
    static void pause() throws InterruptedException {
        press(LEFT_SOFT);
        waitFor(() -> Game.state == 0 && HighScoreScreen.introProgress >= 100, 5000);
    }

    static void resume() throws InterruptedException {
        choose(0);
        waitFor(() -> Game.state == 254, 2000);
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
