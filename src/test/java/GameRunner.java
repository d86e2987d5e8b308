import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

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
        waitFor(GameRunner::menuShown, 30000);
    }

    /** The menu is on screen and its rows have slid in, so it takes keys. */
    static boolean menuShown() {
        return Game.state == 0 && HighScoreScreen.introProgress >= 100;
    }

    /**
     * An ended game's table is saved. The state is 1 from the name prompt on; the score restarts
     * only after the table is saved.
     */
    static boolean tableSaved() {
        return Game.state == 1 && GameLib.game.level.score == 0;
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

    /**
     * Holds the key for a few frames, as a finger would. The game reads most keys once a frame, so
     * on a stalled machine the key stays down until a whole frame has run after the press.
     */
    static void press(int code, long holdMillis) throws InterruptedException {
        long down = System.currentTimeMillis();
        KeyState.handleKey(code, true, GameLib.canvas);
        Thread.sleep(holdMillis);
        waitFor(() -> GameLib.lastFrameTime > down, 1000);
        long frame = GameLib.lastFrameTime;
        waitFor(() -> GameLib.lastFrameTime != frame, 1000);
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
        waitFor(GameRunner::menuShown, 5000);
        for (int i = 0; i < 10 && Game.menu.selectedIndex != index; i++) {
            press(Game.menu.selectedIndex < index ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * From the menu, a new game. The setup runs while the level's screen waits for a key, when the
     * game thread does not touch the board; then a key starts play.
     */
    static void play(Runnable setup) throws InterruptedException {
        toMenu();
        choose(Game.paused ? 1 : 0);
        waitFor(() -> Game.state == 253, 5000);
        setup.run();
        press(FIRE);
        waitFor(() -> Game.state != 253, 2000);
    }

    /** Back to the menu from play, a level's screen or the high scores. */
    static void toMenu() throws InterruptedException {
        for (int i = 0; i < 100 && !menuShown(); i++) {
            if (Game.state == 254) {
                press(LEFT_SOFT);
            } else if (Game.state == 253 || Game.state == 260 || Game.state == 1) {
                press(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
    }

    static void play() throws InterruptedException {
        play(() -> { });
    }

    /** Types the name into the text box on screen and presses its OK. */
    static void enterName(String name) throws InterruptedException {
        waitFor(() -> current() instanceof TextBox, 5000);
        TextBox box = (TextBox) current();
        box.setString(name);
        HighScoreScreen.handleOk(HighScoreScreen.okCommand, box);
    }

    /** The left soft key pauses play, so that a test can set the board up as the game would. */
    static void pause() throws InterruptedException {
        press(LEFT_SOFT);
        waitFor(GameRunner::menuShown, 5000);
    }

    static void resume() throws InterruptedException {
        choose(0);
        waitFor(() -> Game.state != 0, 2000);
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
