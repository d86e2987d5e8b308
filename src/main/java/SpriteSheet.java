/*
 * Holds one sprite sheet at a time in static fields: the constructor loads the frame table from
 * name.txt and the image from name.png, and getFrame turns a frame name into a Frame placed on
 * that sheet. Drawing goes to the shared graphics field, which the constructor points at
 * GameCanvas.graphics and other code may swap for an off-screen buffer. Mirrored and rotated
 * frames use three extra Sprites over the same image. width and height must be set by the
 * constructor before getFrame computes transformed offsets.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {
    private static final char SEPARATOR = ';';
    public static Graphics graphics;
    public static Sprite baseSprite;
    public static Sprite downSprite;
    public static Sprite mirrorSprite;
    public static Sprite upSprite;
    public static int height;
    public static int width;
    public static Hashtable frames = new Hashtable();

    public SpriteSheet(String name) throws IOException {
        // Loading a sheet drops every frame of the previous one; a name listed twice keeps its
        // last line.
        frames.clear();
        graphics = GameCanvas.graphics;
        DataInputStream input = new DataInputStream(GameLib.openResource(name + ".txt"));
        if (input != null) {
            String line;
            try {
                // Each line: name;offsetX;offsetY;width;height
                while ((line = Config.readLine(input, false)) != null) {
                    String[] parts = Config.split(line, SEPARATOR);
                    int[] values = new int[4];
                    // A line with fewer than five fields or a non-numeric field throws out of the
                    // constructor.
                    values[0] = Integer.parseInt(parts[1]);
                    values[1] = Integer.parseInt(parts[2]);
                    values[2] = Integer.parseInt(parts[3]);
                    values[3] = Integer.parseInt(parts[4]);
                    frames.put(parts[0], values);
                }
            } catch (EOFException e) {
            }
            input.close();
            System.gc();
            Image source = Image.createImage(name + ".png");
            // All four sprites share one image and differ only in transform.
            baseSprite = new Sprite(source);
            upSprite = new Sprite(source);
            upSprite.setTransform(Sprite.TRANS_ROT270);
            downSprite = new Sprite(source);
            downSprite.setTransform(Sprite.TRANS_ROT90);
            mirrorSprite = new Sprite(source);
            mirrorSprite.setTransform(Sprite.TRANS_MIRROR);
            // Frame.applyTransform reads these for transformed offsets, so they hold the
            // untransformed image size.
            width = baseSprite.getWidth();
            height = baseSprite.getHeight();
        }
    }

    public static final void paintFrame(int x, int y, Frame frame) {
        // Frames whose name was not found are never drawn.
        if (!frame.visible) {
            return;
        }
        // The clip exposes only the frame's rectangle, and the whole sheet is shifted so that the
        // region lands at x,y. Any other transform draws nothing.
        graphics.setClip(x, y, frame.width, frame.height);
        if (frame.transform == Sprite.TRANS_NONE) {
            // A frame at offset (30, 10) painted at (5, 5) puts the sheet at (-25, -5), so the
            // clip shows exactly that region.
            baseSprite.setPosition(x - frame.offsetX, y - frame.offsetY);
            baseSprite.paint(graphics);
        } else if (frame.transform == Sprite.TRANS_ROT270) {
            upSprite.setPosition(x - frame.offsetX, y - frame.offsetY);
            upSprite.paint(graphics);
        } else if (frame.transform == Sprite.TRANS_ROT90) {
            downSprite.setPosition(x - frame.offsetX, y - frame.offsetY);
            downSprite.paint(graphics);
        } else if (frame.transform == Sprite.TRANS_MIRROR) {
            mirrorSprite.setPosition(x - frame.offsetX, y - frame.offsetY);
            mirrorSprite.paint(graphics);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static final Frame getFrame(String name) {
        // A suffix selects a rotated or mirrored copy of the named frame
        int transform = Sprite.TRANS_NONE;
        int length = name.length();
        // Each test uses the full name, so only one suffix is ever stripped. For example,
        // "coin_mr" looks up "coin" with TRANS_MIRROR.
        if (name.endsWith("_up")) {
            transform = Sprite.TRANS_ROT270;
            length -= 3;
        }
        if (name.endsWith("_dn")) {
            transform = Sprite.TRANS_ROT90;
            length -= 3;
        }
        if (name.endsWith("_mr")) {
            transform = Sprite.TRANS_MIRROR;
            length -= 3;
        }
        Frame frame = new Frame();
        // A missing name yields a new invisible Frame of size 0 rather than null.
        int[] data = (int[]) frames.get(name.substring(0, length));
        if (data != null) {
            frame.offsetX = data[0];
            frame.offsetY = data[1];
            frame.width = data[2];
            frame.height = data[3];
            frame.applyTransform(transform);
            frame.visible = true;
        }
        return frame;
    }
}
