import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: one media player per sound name, in the order of the names. A sound whose
 * player cannot be made (no file, no sound device) is left out and plays nothing.
 */
public class Progress {
    public static boolean soundOn = true;
    private Player[] players;
    private int[] priorities;
    private int current = -1;

    public Progress(String[] names) {
        this.players = new Player[names.length];
        this.priorities = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                this.players[i] = Manager.createPlayer(GameLib.openResource(names[i] + ".wav"), "audio/x-wav");
                this.players[i].realize();
            } catch (Exception e) {
                this.players[i] = null;
            }
        }
    }

    /**
     * One number per sound, in the order of the names, separated by ';'.
     */
    public void setPriority(String list) {
        String[] parts = Config.split(list, ';');
        for (int i = 0; i < parts.length && i < this.priorities.length; i++) {
            this.priorities[i] = Integer.parseInt(parts[i]);
        }
    }

    /**
     * A playing sound of higher priority is not cut off.
     */
    public void play(int index, int loopCount) {
        if (!soundOn || this.players[index] == null) {
            return;
        }
        if (this.current >= 0 && this.players[this.current].getState() == Player.STARTED
                && this.priorities[this.current] > this.priorities[index]) {
            return;
        }
        try {
            stop();
            this.players[index].setLoopCount(loopCount);
            this.players[index].start();
            this.current = index;
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (this.current >= 0) {
            try {
                this.players[this.current].stop();
            } catch (Exception e) {
            }
        }
    }

    public void release() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                this.players[i].close();
            }
        }
    }
}
