/*
 * Translates raw key codes into static held flags that game code polls and clears, and watches
 * presses for a fixed key prefix followed by two digits. handleKey is called from the canvas for
 * each press and release; a press updates the prefix match first, and the two presses after the
 * prefix are consumed without touching any flag. clearKeys resets every held flag and lastKey.
 */
import javax.microedition.lcdui.Canvas;

public class KeyState {
    public static boolean anyKeyHeld;
    public static int leftSoftCode;
    public static int leftSoftAltCode;
    public static int middleSoftCode;
    public static int rightSoftCode;
    public static int rightSoftAltCode;
    public static boolean zeroHeld;
    public static boolean downHeld;
    public static boolean nineHeld;
    public static boolean sevenHeld;
    public static boolean fireHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean oneHeld;
    public static boolean threeHeld;
    public static boolean leftSoftHeld;
    public static boolean rightSoftHeld;
    public static int[] cheatCodeSequence;
    /**
     * Set when the two digits form a value from 1 to 50; recomputed after each completed entry.
     */
    public static boolean cheatActivated;
    /**
     * Position in cheatCodeSequence of the next expected key; 3 or 4 while the two digits are
     * being collected.
     */
    private static int cheatIndex;
    public static int lastKey;

    static {
        leftSoftCode = -6;
        leftSoftAltCode = 0;
        middleSoftCode = 0;
        rightSoftCode = -7;
        rightSoftAltCode = 0;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        fireHeld = false;
        downHeld = false;
        zeroHeld = false;
        threeHeld = false;
        oneHeld = false;
        sevenHeld = false;
        nineHeld = false;
        leftSoftHeld = false;
        rightSoftHeld = false;
        lastKey = 0;
        // The first three entries are matched as key codes.
        // The last two slots get overwritten with the digits typed afterwards.
        cheatCodeSequence = new int[]{
                Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM3, 0, 0
        };
        cheatIndex = 0;
        cheatActivated = false;
    }

    /**
     * Progress through cheatCodeSequence is left as it is.
     */
    public static final void clearKeys() {
        rightSoftHeld = false;
        leftSoftHeld = false;
        nineHeld = false;
        sevenHeld = false;
        oneHeld = false;
        threeHeld = false;
        zeroHeld = false;
        downHeld = false;
        fireHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        anyKeyHeld = false;
        lastKey = 0;
    }

    public static final void handleKey(int keyCode, boolean pressed, Canvas canvas) {
        if (pressed) {
            // The last two slots of the sequence record the digits typed after the prefix
            if (cheatIndex >= cheatCodeSequence.length - 2 && cheatIndex < cheatCodeSequence.length) {
                // Digit keys give 0 to 9 here, since KEY_NUM0 to KEY_NUM9 are consecutive codes.
                cheatCodeSequence[cheatIndex] = keyCode - Canvas.KEY_NUM0;
                cheatIndex++;
                if (cheatIndex == cheatCodeSequence.length) {
                    cheatIndex = 0;
                    // Keys 7, 1, 3, 2, 5 give code 25 and set cheatActivated; 7, 1, 3, 0, 0 give 0
                    // and clear it.
                    int code = cheatCodeSequence[cheatCodeSequence.length - 2] * 10 + cheatCodeSequence[cheatCodeSequence.length - 1];
                    cheatActivated = code > 0 && code < 51;
                }
                // These presses set no held flag and change neither lastKey nor anyKeyHeld.
                return;
            }
            // A wrong key drops back to the start without being tried as the first key of a new
            // match.
            if (cheatCodeSequence[cheatIndex] == keyCode)
                cheatIndex++;
            else
                cheatIndex = 0;
        }
        // Soft keys set their own flag and still go on to the game action checks below.
        if (keyCode == leftSoftCode || keyCode == leftSoftAltCode)
            leftSoftHeld = pressed;
        else if (keyCode == rightSoftCode || keyCode == rightSoftAltCode)
            rightSoftHeld = pressed;
        // Each flag is reached by a game action or by a digit key, and the first matching branch
        // wins.
        int gameAction = canvas.getGameAction(keyCode);
        if (!(gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)) {
            if (!(gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)) {
                if (!(gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)) {
                    if (keyCode == Canvas.KEY_NUM0)
                        zeroHeld = pressed;
                    else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                        downHeld = pressed;
                    else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == middleSoftCode)
                        fireHeld = pressed;
                    else if (keyCode == Canvas.KEY_NUM3)
                        threeHeld = pressed;
                    else if (keyCode == Canvas.KEY_NUM1)
                        oneHeld = pressed;
                    else if (keyCode == Canvas.KEY_NUM7)
                        sevenHeld = pressed;
                    else if (keyCode == Canvas.KEY_NUM9)
                        nineHeld = pressed;
                } else {
                    rightHeld = pressed;
                }
            } else {
                leftHeld = pressed;
            }
        } else {
            upHeld = pressed;
        }
        // anyKeyHeld is only set here and only cleared by clearKeys, so it marks any press since
        // the last clear.
        if (pressed)
            anyKeyHeld = true;
        // Updated on both press and release.
        lastKey = keyCode;
    }
}
