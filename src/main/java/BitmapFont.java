/*
 * Draws and measures text with up to three bitmap fonts, each a horizontal strip image plus a data
 * file of its characters and pixel widths. load must run first; it fills the static tables that
 * drawString, getStringWidth and getLineHeight all read. Both text methods upper-case the input
 * and scan the loaded fonts in order, so the first font holding a character supplies it and
 * measured widths match drawn ones.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    private static String[] fontChars;
    private static int loadedFonts = 0;
    private static Image[] fontImages;
    /**
     * Left edge of each glyph in its strip: widths 5 and 7 give offsets 0, 5 and 12, the last
     * being the end of the used strip.
     */
    private static int[][] charX;
    private static byte[][] charWidths;

    public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        // Bit 1 centres: a 40 px string at x = 100 starts at 80. Bit 8 right-aligns; 64 lifts the
        // text by half the line height and 32 by all of it, both taken from font 0.
        if ((anchor & 1) == 1) {
            x -= getStringWidth(text) >> 1;
        }
        if ((anchor & 8) == 8) {
            x -= getStringWidth(text);
        }
        if ((anchor & 64) == 64) {
            y -= getLineHeight() >> 1;
        }
        if ((anchor & 32) == 32) {
            y -= getLineHeight();
        }
        int fontIndex = -1;
        int drawX = x;
        String upper = text.toUpperCase();
        for (int pos = 0; pos < upper.length(); pos++) {
            if (upper.charAt(pos) != ' ') {
                for (int font = 0; font < loadedFonts; font++) {
                    fontIndex = fontChars[font].indexOf(upper.charAt(pos));
                    // The second half of font 2's character list reuses the first half's glyphs:
                    // with 20 characters, index 13 draws glyph 3.
                    if (font == 2 && fontIndex >= fontChars[font].length() >> 1) {
                        fontIndex -= fontChars[font].length() >> 1;
                    }
                    if (fontIndex != -1) {
                        graphics.setClip(drawX, y, charWidths[font][fontIndex], fontImages[font].getHeight());
                        // The clip shows one glyph while the whole strip is drawn shifted left by
                        // that glyph's offset.
                        graphics.drawImage(fontImages[font], drawX - charX[font][fontIndex], y, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 500, 500);
                        drawX += charWidths[font][fontIndex];
                        break;
                    }
                }
                // An unmatched character is only logged and takes no width.
                if (fontIndex == -1) {
                    System.out.println("not_found: " + upper.charAt(pos));
                }
            } else {
                drawX += charWidths[0][0];
            }
        }
    }

    public static int getLineHeight() {
        return fontImages[0].getHeight();
    }

    public static void load(MIDlet midlet, String path) {
        loadedFonts = 0;
        fontChars = new String[3];
        fontImages = new Image[3];
        charX = new int[3][];
        charWidths = new byte[3][];
        for (int font = 0; font < fontImages.length; font++) {
            try {
                // A missing image skips the font entirely, leaving its character list null.
                fontImages[font] = Image.createImage(path + "font_" + font + ".png");
                StringBuffer stringBuffer = new StringBuffer();
                DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(path + "font_" + font));
                try {
                    byte readByte = dataInputStream.readByte();
                    // One slot past the glyph count holds the end offset of the last glyph.
                    charX[font] = new int[readByte + 1];
                    charWidths[font] = new byte[readByte + 1];
                    for (int c = 0; c < readByte; c++) {
                        stringBuffer.append(dataInputStream.readUTF());
                        charWidths[font][c] = dataInputStream.readByte();
                        charX[font][c + 1] = charX[font][c] + charWidths[font][c];
                    }
                    dataInputStream.close();
                    loadedFonts++;
                } catch (Exception e) {
                }
                // If the data read fails partway, the characters read so far are kept but the font
                // is not counted in loadedFonts.
                fontChars[font] = stringBuffer.toString();
            } catch (Exception e2) {
            }
        }
    }

    public static int getStringWidth(String text) {
        int width = 0;
        String upperCase = text.toUpperCase();
        int length = upperCase.length();
        for (int pos = 0; pos < length; pos++) {
            if (upperCase.charAt(pos) != ' ') {
                for (int font = 0; font < loadedFonts; font++) {
                    int indexOf = fontChars[font].indexOf(upperCase.charAt(pos));
                    if (font == 2 && indexOf >= fontChars[font].length() >> 1) {
                        indexOf -= fontChars[font].length() >> 1;
                    }
                    if (indexOf != -1) {
                        width += charWidths[font][indexOf];
                        break;
                    }
                }
            } else {
                width += charWidths[0][0];
            }
        }
        return width;
    }
}
