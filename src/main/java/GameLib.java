/*
 * MIDlet that owns the canvas, the Game and one game thread running a fixed-rate loop. The
 * constructor starts the thread at once, but it idles until startApp makes the canvas current and
 * sets running; the loop then waits for a first paint, initialises the game and repeats update and
 * a blocking repaint about every 40 ms. destroyApp clears running, after which the thread releases
 * resources and calls notifyDestroyed itself.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameLib extends MIDlet
        implements Runnable {
    public static Game game;
    /**
     * Written by startApp and destroyApp and read on gameThread; volatile makes each write seen by
     * the loop.
     */
    public static volatile boolean running;
    public static GameCanvas canvas;
    public static Thread gameThread;
    public static long lastFrameTime;
    public static GameLib instance;

    public GameLib() {
        instance = this;
        canvas = new GameCanvas();
        game = new Game();
        gameThread = new Thread(this);
        gameThread.start();
    }

    public static final void releaseResources() {
        if (game != null) {
            game.release();
        }
        System.gc();
    }

    protected void destroyApp(boolean isUnload) {
        running = false;
    }

    public static final InputStream openResource(String resourceName) {
        return instance.getClass().getResourceAsStream(resourceName);
    }

    public static void startGame() {
        // Wait until the canvas has been painted once so a Graphics is available
        while (GameCanvas.graphics == null)
            canvas.repaintNow();
        try {
            game.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
        if (game != null)
            game.pauseGame();
    }

    public void run() {
        while (!running)
            Thread.yield();
        try {
            startGame();
            lastFrameTime = System.currentTimeMillis();
            while (running) {
                // While no displayable is current the loop neither updates nor paints.
                if (Display.getDisplay(this).getCurrent() == null) {
                    Thread.yield();
                    continue;
                }
                game.update();
                Thread.yield();
                canvas.repaintNow();
                // The frame budget is 40 ms, counted from the end of the last sleep; if update and
                // repaint took 15 ms the thread sleeps 25 ms.
                long delay = 40L - (System.currentTimeMillis() - lastFrameTime);
                if (delay > 0L) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                } else if (delay < -3000L) {
                    // A frame that ran over by more than 3 s pauses the game.
                    pauseApp();
                }
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Display.getDisplay(this).setCurrent(null);
        releaseResources();
        gameThread = null;
        System.gc();
        notifyDestroyed();
    }

    public static final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
    }
}
