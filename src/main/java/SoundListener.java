import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Listener added to the MIDI players; nothing reads its events. */
final class SoundListener implements PlayerListener {
    /**
     * Empty body: end-of-media, error and other events have no effect.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
