import javax.microedition.lcdui.Canvas;

/**
 * Static key flags. A press sets a flag and a release clears it, and consumers also clear flags
 * themselves once they have handled them.
 */
public class KeyState {
    public static boolean anyKeyHeld;
    public static int rightSoftCode;
    public static int rightSoftAltCode;
    public static int altKeyCode;
    public static int leftSoftCode;
    public static int leftSoftAltCode;
    public static boolean zeroHeld;
    public static boolean rightHeld;
    public static boolean nineHeld;
    public static boolean sevenHeld;
    public static boolean fireHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean upHeld;
    public static boolean oneHeld;
    public static boolean threeHeld;
    public static boolean softKeyHeld;
    public static boolean leftSoftHeld;
    public static int[] cheatCodeSequence;
    public static boolean cheatActivated;
    private static int cheatIndex;
    public static int lastKey;

    static {
        rightSoftCode = -6;
        rightSoftAltCode = 0;
        altKeyCode = 0;
        leftSoftCode = -7;
        leftSoftAltCode = 0;
        downHeld = false;
        leftHeld = false;
        upHeld = false;
        fireHeld = false;
        rightHeld = false;
        zeroHeld = false;
        threeHeld = false;
        oneHeld = false;
        sevenHeld = false;
        nineHeld = false;
        softKeyHeld = false;
        leftSoftHeld = false;
        lastKey = 0;
        // The first three entries are matched as MIDP key codes ('7', '1', '3' map to 55, 49, 51).
        // The last two slots get overwritten with the digits typed afterwards.
        cheatCodeSequence = new int[]{
                55, 49, 51, 0, 0
        };
        cheatIndex = 0;
        cheatActivated = false;
    }

    public static final void clearKeys() {
        leftSoftHeld = false;
        softKeyHeld = false;
        nineHeld = false;
        sevenHeld = false;
        oneHeld = false;
        threeHeld = false;
        zeroHeld = false;
        rightHeld = false;
        fireHeld = false;
        upHeld = false;
        leftHeld = false;
        downHeld = false;
        anyKeyHeld = false;
        lastKey = 0;
    }

    public static final void handleKey(int keyCode, boolean pressed, Canvas canvas) {
        if (pressed) {
            // The last two slots of the sequence record the digits typed after the prefix
            if (cheatIndex >= cheatCodeSequence.length - 2 && cheatIndex < cheatCodeSequence.length) {
                cheatCodeSequence[cheatIndex] = keyCode - 48;
                cheatIndex++;
                if (cheatIndex == cheatCodeSequence.length) {
                    cheatIndex = 0;
                    int code = cheatCodeSequence[cheatCodeSequence.length - 2] * 10 + cheatCodeSequence[cheatCodeSequence.length - 1];
                    cheatActivated = code > 0 && code < 51;
                }
                return;
            }
            // A mismatch resets to 0 without testing that key as a first entry again. So 7, 7, 1,
            // 3 does not match.
            if (cheatCodeSequence[cheatIndex] == keyCode)
                cheatIndex++;
            else
                cheatIndex = 0;
        }
        if (keyCode == rightSoftCode || keyCode == rightSoftAltCode)
            softKeyHeld = pressed;
        else if (keyCode == leftSoftCode || keyCode == leftSoftAltCode)
            leftSoftHeld = pressed;
        // MIDP game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. Each flag is reached by
        // a game action or by a digit key, and the first matching branch wins.
        int gameAction = canvas.getGameAction(keyCode);
        if (!(gameAction == 1 || keyCode == 50)) {
            if (!(gameAction == 2 || keyCode == 52)) {
                if (!(gameAction == 5 || keyCode == 54)) {
                    if (keyCode == 48)
                        zeroHeld = pressed;
                    else if (gameAction == 6 || keyCode == 56)
                        rightHeld = pressed;
                    else if (gameAction == 8 || keyCode == 53 || keyCode == altKeyCode)
                        fireHeld = pressed;
                    else if (keyCode == 51)
                        threeHeld = pressed;
                    else if (keyCode == 49)
                        oneHeld = pressed;
                    else if (keyCode == 55)
                        sevenHeld = pressed;
                    else if (keyCode == 57)
                        nineHeld = pressed;
                } else {
                    leftHeld = pressed;
                }
            } else {
                downHeld = pressed;
            }
        } else {
            upHeld = pressed;
        }
        // anyKeyHeld is never cleared on release, only by clearKeys. lastKey also records
        // releases.
        if (pressed)
            anyKeyHeld = true;
        lastKey = keyCode;
    }
}
