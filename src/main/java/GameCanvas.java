/*
 * Full-screen canvas that hands key presses to KeyState, draws the current game on each paint and
 * pauses it when hidden. Paint stores its Graphics in statics that other code draws through, so
 * nothing can draw before the first paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
        implements CommandListener {
    static Command okCommand;
    static Command screenCommand;
    public static Graphics graphics;
    public static int screenHeight;
    public static int screenWidth;

    static {
        okCommand = new Command(" ", Command.OK, 1);
        screenCommand = new Command(" ", Command.SCREEN, 2);
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void addCommands() {
        addCommand(okCommand);
        addCommand(screenCommand);
        setCommandListener(this);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is drawn before this
     * returns.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * The blank-label OK and SCREEN commands become right and left soft key presses; only a press
     * is sent, so the held flag stays set until the input code clears it.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand)
            keyPressed(KeyState.rightSoftCode);
        else if (command == screenCommand)
            keyPressed(KeyState.leftSoftCode);
    }

    public final void drawGame() {
        if (GameLib.game != null)
            GameLib.game.paint();
    }

    public static final Image createBuffer() {
        return Image.createImage(screenWidth, screenHeight);
    }

    protected final void hideNotify() {
        if (GameLib.game != null)
            GameLib.game.pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        KeyState.handleKey(keyCode, true, this);
    }

    protected final void keyReleased(int keyCode) {
        KeyState.handleKey(keyCode, false, this);
    }

    public void paint(Graphics g) {
        graphics = g;
        SpriteSheet.graphics = g;
        drawGame();
    }
}
