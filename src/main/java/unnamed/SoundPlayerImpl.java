/*
 * Slot players come from loadSound, and playClip makes one of them current. setLoop and the volume
 * control act only on that current player, and turning sound off stops it. The volume is kept on
 * the object, so a level set while nothing plays is applied to the next clip that starts.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundPlayer over MIDP media Players, one per slot, made from MIDI resources. Without an audio
 * device a slot stays empty and playing it does nothing.
 */
public class SoundPlayerImpl implements SoundPlayer {
    private Player[] players;
    private Player current;
    private boolean enabled;
    /**
     * Last volume level set, from 0 to 100 for VolumeControl; playClip applies it again to each
     * clip it starts.
     */
    private int volume = 100;

    public SoundPlayerImpl(GameScreen screen, int slots) {
        players = new Player[slots];
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stopCurrent();
        }
    }

    public void loadSound(int slot, int resourceId, int loopCount, int mode) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.loadBytes(resourceId)), "audio/midi");
            // The player is realized once, at load time, so that starting it later only rewinds
            // and plays.
            p.realize();
            p.setLoopCount(loopCount);
            players[slot] = p;
        } catch (Throwable e) {
            // Any failure here leaves the slot null, such as a missing resource or no audio
            // device, and playClip then skips that slot.
            players[slot] = null;
        }
    }

    public void playClip(int channel, int slot) {
        if (!enabled || players[slot] == null) {
            return;
        }
        // Only one clip plays at a time, because the player that was current is stopped before the
        // new one takes its place.
        stopCurrent();
        current = players[slot];
        try {
            // Rewinds a clip that played before, so it starts from the beginning again.
            current.setMediaTime(0);
            setChannelVolume(channel, volume);
            current.start();
        } catch (Throwable e) {
            // After a failed start, nothing is current, so the later stop, loop and volume calls
            // leave that player alone.
            current = null;
        }
    }

    /**
     * Stops the current clip and sets how often it plays when started again (-1 for ever).
     */
    public void setLoop(int count) {
        if (current != null) {
            // Player.setLoopCount throws on a started player, so the clip is stopped first. It
            // also rejects 0, so 0 becomes 1.
            stopCurrent();
            try {
                current.setLoopCount(count == 0 ? 1 : count);
            } catch (Throwable e) {
            }
        }
    }

    public void setChannelVolume(int channel, int volume) {
        this.volume = volume;
        if (current != null) {
            VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
            // getControl returns null when the device offers no volume control.
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    private void stopCurrent() {
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable e) {
            }
        }
    }
}
