/*
 * Contract for the sound back end: load clips into slots, play them on channels, and set looping,
 * volume and on/off.
 */
package unnamed;

public interface SoundPlayer {
    public void setEnabled(boolean enabled);
    public void loadSound(int slot, int resourceId, int loopCount, int mode);
    public void playClip(int channel, int index);
    public void setLoop(int count);
    public void setChannelVolume(int channel, int volume);
}
