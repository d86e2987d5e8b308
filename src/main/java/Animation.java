/**
 * Plays a Frame array one frame at a time. update paints the current frame and, only while
 * looping, advances once tick reaches frameDelay; wrapping back to frame 0 sets finished, which
 * the next update clears again. looping starts false, so restart must run before frames advance.
 * With frameDelay 2, the first frame shows for three updates after restart and each later one for
 * two, because tick is reset to 0 and then incremented.
 */
public class Animation {
    public boolean finished;
    public Frame[] frames;
    public int frameCount;
    public int tick;
    public int frameIndex;
    public int frameDelay = 2;
    public boolean looping;

    public Animation(String[] names) {
        this.frames = new Frame[names.length];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = SpriteSheet.getFrame(names[i]);
            if (this.frames[i] == null) {
                System.out.println("No frame name:" + names[i]);
            }
        }
    }

    public Animation(int count) {
        this.frames = new Frame[count];
    }

    public Animation() {
    }

    public final void addFrame(Frame frame) {
        this.frames[this.frameCount++] = frame;
    }

    public final void update(int x, int y) {
        this.frames[this.frameIndex].paint(x, y);
        this.finished = false;
        if (this.looping && this.tick == this.frameDelay) {
            this.tick = 0;
            this.frameIndex++;
            if (this.frameIndex == this.frames.length) {
                this.frameIndex = 0;
                this.finished = true;
            }
        }
        this.tick++;
    }

    public final void restart() {
        this.looping = true;
        this.tick = 0;
        this.frameIndex = 0;
    }

    public String toString() {
        return null;
    }
}
