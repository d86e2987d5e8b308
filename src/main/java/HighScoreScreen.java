/*
 * Drives three screens that share one scroll position: a per-level score table kept in a record
 * store, a selectable list of names, and a page of wrapped text that can mix in animations. state
 * picks the mode; drawScreen paints it each frame and handleInput moves the selection or scroll
 * from the KeyState flags and reports through chosen and closed. loadResources must run first,
 * wrapText must fill lines before STATE_SCROLLING is drawn, and names must be set before the list
 * modes are drawn or navigated.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreScreen {
    public static int charsPerLine;
    public static final String PLACEHOLDER_NAME = "zQ";
    public static int lineCount;
    /**
     * One entry per wrapped line: a String to print, an Animation to play, or null for a blank
     * line.
     */
    public static Object[] lines;
    public static String playerName;
    public static boolean finished;
    public boolean closed;
    /**
     * Set by handleOk from the command callback and read by the spinning promptName; volatile
     * makes that write seen.
     */
    public static volatile boolean nameEntered;
    public static Command okCommand;
    public static final int STATE_SCROLLING = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_INIT = 0;
    public static final int STATE_SELECT = 1;
    public static final int STATE_VIEW = 2;
    public static int itemHeight;
    public static int textBottom;
    public static int textTop;
    public int textColor;
    public int highlightColor;
    public int cursorRow;
    public int gapWidth;
    public int selectedIndex;
    public int dimColor;
    public int backgroundColor;
    public int listHeight;
    public int textX;
    public int margin;
    public Frame banner;
    public static int linesOnScreen;
    public int[] scores;
    public static SpriteSheet resources;
    /**
     * Intro progress in steps of 5; at 100 or more the rows are drawn in full and input is
     * accepted.
     */
    public static int introProgress;
    public static int introStep;
    public static int introY;
    public int rowHeight;
    public boolean chosen;
    public int visibleLines;
    public static long lastTick;
    public static long startTime;
    public static Image introImage = null;
    public static Image cursorImage;
    public String[] names;
    /**
     * Index of the last line drawList drew, which a fire press in STATE_SCROLLING uses as the next
     * first line.
     */
    public int lastDrawnLine;
    public static Image headerImage = null;
    public int pageIndex;
    public int state;
    public static Config strings;
    public int scrollOffset;

    public HighScoreScreen() {
        highlightColor = 9050392;
        textColor = 2163974;
        dimColor = 11184810;
        textX = 25;
        gapWidth = 4;
        rowHeight = 14;
        selectedIndex = 0;
        scrollOffset = 0;
        cursorRow = 0;
        pageIndex = 0;
        backgroundColor = 16777215;
        state = STATE_SELECT;
        if (headerImage == null)
            headerImage = GameLib.game.splashImage;
        // At height 160 with line height 12, listHeight is 160 - 15 - 12 - 4 = 129, and
        // visibleLines is 129 / 14 = 9.
        margin = GameCanvas.screenHeight > 128 ? 15 : 8;
        // The list area leaves the top margin free and a line and a third at the bottom for the
        // soft key label.
        listHeight = GameCanvas.screenHeight - margin - BitmapFont.getLineHeight() - (BitmapFont.getLineHeight() / 3);
        visibleLines = listHeight / rowHeight;
    }

    /**
     * Scans from the top for the first score strictly below the new one, shifts the rest down one
     * place dropping the last entry, and stores the new entry there. With scores 50, 30, 10 a new
     * 30 lands at index 2 and the old 10 drops out; a score that beats no entry is not stored.
     */
    public void insertScore(String name, int score) {
        int i = 0;
        do {
            if (i >= names.length)
                break;
            if (scores[i] < score) {
                System.arraycopy(names, i, names, i + 1, names.length - i - 1);
                System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
                names[i] = name;
                scores[i] = score;
                break;
            }
            i++;
        } while (true);
    }

    public static void handleOk(Command command, Displayable displayable) {
        if (command == okCommand) {
            playerName = ((TextBox) displayable).getString();
            // A name equal to PLACEHOLDER_NAME gets a trailing space, so the stored name never
            // equals it exactly.
            if (playerName.equals(PLACEHOLDER_NAME))
                playerName += " ";
            nameEntered = true;
            Display.getDisplay(GameLib.instance).setCurrent(GameLib.canvas);
        }
    }

    public void drawList() {
        GameCanvas.graphics.drawImage(headerImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if (GameCanvas.screenHeight > 128) {
            String title = strings.getString("help");
            BitmapFont.drawString(GameCanvas.graphics, title, GameCanvas.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
        int y = textTop;
        // Drawing stops after linesOnScreen entries, at the end of the text or when y passes
        // textBottom, whichever comes first.
        for (int i = scrollOffset; i - scrollOffset < linesOnScreen && i < lineCount && y < textBottom; i++) {
            lastDrawnLine = i;
            if (lines[i] != null) {
                // An entry whose toString returns null is treated as an Animation and passed to
                // update with x 2 and the row's y.
                if (lines[i].toString() == null) {
                    Animation anim = (Animation) lines[i];
                    anim.update(2, y);
                    // An animation row advances y by the width of its first frame plus 2, not by
                    // itemHeight.
                    y += anim.frames[0].width + 2;
                } else {
                    BitmapFont.drawString(GameCanvas.graphics, (String) lines[i], 5, y, Graphics.TOP | Graphics.LEFT);
                    y += itemHeight;
                }
            } else {
                y += itemHeight;
            }
        }
        // The thumb length is proportional to the visible part. Take bar 120, linesOnScreen 10 and
        // lineCount 40. The thumb is 120*8/40 = 24. At offset 16 it sits at 96*16/32 = 48.
        // A text of linesOnScreen - 2 lines or fewer fills the bar with the thumb.
        int barHeight = textBottom - textTop;
        int thumbHeight = lineCount > linesOnScreen - 2 ? barHeight * (linesOnScreen - 2) / lineCount : barHeight;
        GameCanvas.graphics.setColor(13421772);
        GameCanvas.graphics.fillRect(GameCanvas.screenWidth - 5, textTop, 5, barHeight);
        int thumbY = lineCount > linesOnScreen - 2 ? (barHeight - thumbHeight) * scrollOffset / (lineCount - (linesOnScreen - 2)) : 0;
        GameCanvas.graphics.setColor(6930943);
        GameCanvas.graphics.fillRect(GameCanvas.screenWidth - 4, thumbY + textTop, 3, thumbHeight);
        GameCanvas.graphics.setColor(2598655);
        GameCanvas.graphics.drawRect(GameCanvas.screenWidth - 5, thumbY + textTop, 4, thumbHeight - 1);
        BitmapFont.drawString(GameCanvas.graphics, strings.getString("quit"), 0, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(GameCanvas.graphics, strings.getString("down"), GameCanvas.screenWidth, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Shows a TextBox of at most 8 characters, prefilled with playerName. The calling thread is
     * held until handleOk sets nameEntered. The fire and right soft flags are then cleared, so the
     * confirming press is not read as game input.
     */
    public static void promptName() {
        nameEntered = false;
        // The TextBox limit is 8 characters; MIDP throws IllegalArgumentException if playerName is
        // longer.
        TextBox textBox = new TextBox(strings.getString("entername"), playerName, 8, TextField.ANY);
        if (okCommand == null)
            okCommand = new Command(strings.getString("ok"), Command.OK, 1);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                HighScoreScreen.handleOk(command, displayable);
            }
        });
        // Call this from a thread other than the one that delivers command events, or handleOk
        // cannot run and the wait below never ends.
        Display.getDisplay(GameLib.instance).setCurrent(textBox);
        // Block until the name has been confirmed
        do
            if (nameEntered) {
                KeyState.fireHeld = false;
                KeyState.rightSoftHeld = false;
                break;
            }
        while (true);
    }

    public void loadScores(int level) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("hs" + level, true);
            if (recordStore.getNumRecords() != 0) {
                // Record 1 holds one count byte, then each entry as a UTF name followed by an int
                // score.
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                // read returns the byte unsigned, so counts run from 0 to 255.
                int count = dataInputStream.read();
                names = new String[count];
                scores = new int[count];
                for (int i = 0; i < count; i++) {
                    names[i] = dataInputStream.readUTF();
                    scores[i] = dataInputStream.readInt();
                }
                dataInputStream.close();
            } else {
                names = null;
                scores = null;
            }
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            System.out.println("Load:" + e);
        }
    }

    public void wrapText(String fileName, Animation[] animations) {
        String imageName = "";
        StringBuffer textBuffer = new StringBuffer();
        // The resource is read as a sequence of writeUTF strings, each becoming one source line.
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(fileName));
        try {
            String line;
            // readUTF throws EOFException at the end instead of returning null, so the loop always
            // ends through the catch, keeping what was read.
            while ((line = dataInputStream.readUTF()) != null) {
                textBuffer.append(line);
                textBuffer.append('\n');
            }
        } catch (Exception exception) {
        }
        try {
            dataInputStream.close();
        } catch (Exception exception) {
        }
        String text = textBuffer.toString();
        // With a 176-pixel screen and an 8-pixel-wide A, charsPerLine is (176 - 12) / 8 = 20.
        charsPerLine = (GameCanvas.screenWidth - 12) / BitmapFont.getStringWidth("A");
        textTop = margin;
        textBottom = margin + listHeight;
        // Each text row takes a line height plus 3 pixels, and linesOnScreen is how many such rows
        // fit between textTop and textBottom.
        itemHeight = BitmapFont.getLineHeight() + 3;
        linesOnScreen = (textBottom - textTop) / itemHeight;
        scrollOffset = 0;
        lines = new Object[250];
        int start = 0;
        int line = 0;
        // A non-zero breakPos marks a finished line from line to breakPos inclusive, stored at the
        // end of the same iteration.
        int breakPos = 0;
        int lastSpace = -1;
        int lineNum = 0;
        int maxWidth = GameCanvas.screenWidth - 12;
        // With text that fits, Hi, an empty line and Yo give lines[0] = Hi, a null slot 1 and
        // lines[2] = Yo, so lineCount is 3.
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            // A break is only taken at a space or newline, once the text from start up to that
            // character is wider than maxWidth.
            if ((currentChar == '\n' || currentChar == ' ') && BitmapFont.getStringWidth(text.substring(start, i)) > maxWidth) {
                // With no space to break at, a cut is forced after charsPerLine characters.
                if (lastSpace == -1) {
                    breakPos = start + charsPerLine - 1;
                    line = start;
                    start += charsPerLine;
                } else {
                    // Otherwise the line ends before the last space, which is dropped, and the
                    // next line starts after it.
                    breakPos = lastSpace - 1;
                    line = start;
                    start = lastSpace + 1;
                }
                if (currentChar == '\n') {
                    // At a newline the scan resumes just after the new start, so the remaining
                    // text up to the newline is measured again.
                    i = start;
                    lastSpace = -1;
                } else {
                    // The overflowing space becomes the break candidate for the next line.
                    lastSpace = i;
                }
            } else if (currentChar == '\n') {
                // When start equals i no text is emitted and only a line slot is skipped.
                if (start != i) {
                    breakPos = i - 1;
                    line = start;
                } else {
                    lineNum++;
                }
                start = i + 1;
            } else if (currentChar == ' ') {
                lastSpace = i;
            }
            if (breakPos != 0) {
                // After a leading %, the rest must be a decimal index into animations, or the
                // conversion or the lookup throws.
                String lineText = text.substring(line, breakPos + 1);
                // A line of the form "%n" stands for the n-th animation
                if (lineText != null && lineText.length() > 1 && lineText.charAt(0) == '%')
                    lines[lineNum] = animations[Integer.valueOf(lineText.substring(1, lineText.length())).intValue()];
                else
                    lines[lineNum] = lineText;
                lineNum++;
                breakPos = 0;
            }
        }
        lineCount = lineNum;
    }

    public void saveScores(int level) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("hs" + level, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // write keeps only the low 8 bits of the count, matching the single byte loadScores
            // reads; names and scores must both be set.
            dataOutputStream.write(names.length);
            for (int i = 0; i < names.length; i++) {
                dataOutputStream.writeUTF(names[i]);
                dataOutputStream.writeInt(scores[i]);
            }
            byte[] record = byteArrayOutputStream.toByteArray();
            // Record 1 is replaced if present; otherwise the first added record receives ID 1.
            if (recordStore.getNumRecords() != 0)
                recordStore.setRecord(1, record, 0, record.length);
            else
                recordStore.addRecord(record, 0, record.length);
            recordStore.closeRecordStore();
            dataOutputStream.close();
        } catch (Exception e) {
            System.out.println("Save:" + e);
        }
    }

    public void clearBanner() {
        banner = null;
    }

    public void drawScreen() {
        // STATE_INIT only switches to STATE_SELECT and sets finished; nothing is drawn in that
        // call.
        if (state == STATE_INIT) {
            state = STATE_SELECT;
            finished = true;
        } else if (state == STATE_SCROLLING) {
            drawList();
        } else {
            GameCanvas.graphics.drawImage(headerImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (introImage == null)
                introProgress = 100;
            if (names != null) {
                int i = scrollOffset;
                int y = margin;
                // During the intro only rows whose top is above introY are drawn.
                while (i < scrollOffset + visibleLines && i < names.length && (introProgress >= 100 || y < introY)) {
                    if (state == STATE_SELECT) {
                        // The cursor is centred on the text row: a 16-pixel cursor and a 12-pixel
                        // line place it at y - 2.
                        if (i == selectedIndex && introProgress == 100)
                            GameCanvas.graphics.drawImage(cursorImage, textX - 1, y - ((cursorImage.getHeight() - BitmapFont.getLineHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                        BitmapFont.drawString(GameCanvas.graphics, names[i], textX, y, Graphics.TOP | Graphics.LEFT);
                    } else if (state == STATE_VIEW) {
                        // The rank is right-aligned just left of the name, and the score
                        // right-aligned textX + 5 pixels from the right edge.
                        BitmapFont.drawString(GameCanvas.graphics, (i + 1) + ".", textX + 5, y, Graphics.TOP | Graphics.RIGHT);
                        BitmapFont.drawString(GameCanvas.graphics, names[i], textX + 7, y, Graphics.TOP | Graphics.LEFT);
                        BitmapFont.drawString(GameCanvas.graphics, "" + scores[i], GameCanvas.screenWidth - textX - 5, y, Graphics.TOP | Graphics.RIGHT);
                    }
                    i++;
                    y += rowHeight;
                }
            }
            if (introProgress < 100) {
                GameCanvas.graphics.drawImage(introImage, textX + 15, introY, Graphics.BOTTOM | Graphics.LEFT);
                // Each intro frame adds 5 and waits 50 ms, so starting from 0 the intro lasts 20
                // frames.
                introProgress += 5;
                introY += introStep;
                GameLib.sleepMillis(50L);
            }
            BitmapFont.drawString(GameCanvas.graphics, strings.getString("ok"), GameCanvas.screenWidth, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void loadResources(Config strings, SpriteSheet resources, Progress progressBar) throws IOException {
        state = STATE_INIT;
        this.strings = strings;
        this.resources = resources;
        startTime = System.currentTimeMillis();
        banner = resources.getFrame("header.png");
    }

    public void handleInput() {
        if (introProgress < 100)
            return;
        // chosen is cleared on every call, so it is only true for the call that confirms a row.
        chosen = false;
        if (KeyState.upHeld) {
            if (state == STATE_SELECT) {
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = names.length - 1;
                // The view follows the highlight.
                scrollOffset = Math.max(Math.min(scrollOffset, selectedIndex), selectedIndex - visibleLines + 1);
            } else if (scrollOffset > 0)
                scrollOffset--;
            // Each flag is cleared after use, so one press moves one step.
            KeyState.upHeld = false;
        } else if (KeyState.downHeld) {
            if (state == STATE_SELECT) {
                // Going past the last name wraps to the first and resets the view to the top.
                if (++selectedIndex == names.length) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
                // With visibleLines 9 and offset 0, moving the selection to 9 gives max(min(0, 9),
                // 9 - 9 + 1) = 1, one row down.
                scrollOffset = Math.max(Math.min(scrollOffset, selectedIndex), selectedIndex - visibleLines + 1);
            } else if (state == STATE_VIEW && scrollOffset + visibleLines < names.length)
                scrollOffset++;
            else if (state == STATE_SCROLLING && scrollOffset + linesOnScreen - 2 < lineCount)
                scrollOffset++;
            KeyState.downHeld = false;
        } else if (KeyState.rightSoftHeld || KeyState.fireHeld) {
            switch (state) {
                case STATE_SCROLLING:
                    // A fire press pages on: with lineCount 40, visibleLines 9, offset 30 and
                    // lastDrawnLine 38, the offset becomes 38 and is then clamped to 40 - 9 = 31.
                    if (scrollOffset + visibleLines - 1 < lineCount) {
                        scrollOffset = lastDrawnLine;
                        if (scrollOffset + visibleLines - 1 > lineCount)
                            scrollOffset = lineCount - visibleLines;
                    }
                    break;

                case STATE_SELECT:
                    chosen = true;
                    // On the last entry this falls through to STATE_VIEW and sets closed.
                    if (selectedIndex < names.length - 1)
                        break;
                case STATE_VIEW:
                    closed = true;
                    break;
            }
            KeyState.fireHeld = false;
            KeyState.rightSoftHeld = false;
        } else if (KeyState.leftSoftHeld) {
            closed = true;
            KeyState.leftSoftHeld = false;
        }
    }

    public void setEntries(String[] names, int[] scores) {
        this.names = names;
        this.scores = scores;
    }

    public final void setNames(String[] names) {
        // The old reference is dropped and a collection requested before the new array is stored.
        this.names = null;
        System.gc();
        this.names = names;
    }
}
