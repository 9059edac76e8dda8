import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player — wraps J2ME MIDP 2.0 Player with MIDI support.
 */
public final class SoundPlayer {

    /**
     * The player is null after dispose, and also when loading failed and the empty constructor was
     * used.
     */
    private Player player = null;

    // Static: currently playing sound
    private static SoundPlayer current = null;
    /**
     * Only one sound plays at a time. The volume control belongs to that sound and is cleared
     * whenever it stops.
     */
    private static VolumeControl volumeControl = null;

    private int type = 0;
    private byte volume = 0;

    private static SoundPlayer[] slots = new SoundPlayer[5];

    static {
        for (int i = 0; i < 5; i++) {
            slots[i] = null;
        }
    }

    public static int[] VOLUMES = { 60, 60, 20 };
    /**
     * Indexed by type: 0 is AMR, 1 is MIDI, 2 is tone sequence. Any other type throws
     * ArrayIndexOutOfBounds.
     */
    private static final String[] MIME_TYPES = { "audio/amr", "audio/midi", "audio/x-tone-seq" };

    public SoundPlayer() {}

    public SoundPlayer(byte[] data, int type) throws IOException {
        load(data, type);
    }

    private void load(byte[] data, int type) throws IOException {
        this.type = type;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            player = Manager.createPlayer(bais, MIME_TYPES[type]);
        } catch (MediaException me) {
            throw new IOException();
        }
    }

    /** Dispose of this sound player */
    public final void dispose() {
        stopIfCurrent();
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
    }

    /** Play the sound; restart forces the player to be set up again even if it is the current one. */
    public final void play(boolean restart, byte vol) {
        if (!GameState.soundOn) return;
        if (player == null) return;

        try {
            // For any type other than MIDI, a sound with a lower or equal volume value is dropped
            // while the current sound is still running. A MIDI sound always interrupts.
            if (type != 1) {
                if (current != null && current.volume >= vol &&
                    current.player.getState() == Player.STARTED) return;
            }

            volume = vol;

            if (this != current || restart) {
                stopCurrent();
                current = this;
                player.realize();
                player.prefetch();
                while (player.getState() != Player.PREFETCHED) Thread.yield();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                applyVolume();
                player.start();
            } else {
                player.start();
            }
        } catch (MediaException e) {}
    }

    /** Stop if this is the currently playing sound */
    public final void stopIfCurrent() {
        if (this == current) stopCurrent();
    }

    /** Stop the currently playing sound */
    public static void stopCurrent() {
        if (current != null) {
            if (current.player != null) {
                try {
                    // Only stop if actively playing
                    if (current.player.getState() == Player.STARTED) {
                        current.player.stop();
                        current.player.deallocate();
                        // Wait until the player has left the started state
                        while (current.player.getState() == Player.STARTED) {
                            Thread.yield();
                        }
                    }
                } catch (MediaException e) {}
            }
            current = null;
            volumeControl = null;
        }
    }

    /** Apply volume for current sound type */
    private static void applyVolume() {
        // The level comes from the type of the current sound, not from the volume value passed to
        // play.
        if (volumeControl != null && current != null) {
            volumeControl.setLevel(VOLUMES[current.type]);
        }
    }

    /** Set overall static volume */
    public static void setGlobalVolume(int vol) {
        if (volumeControl != null) {
            volumeControl.setLevel(vol);
        }
    }
}
