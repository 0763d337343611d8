import javax.microedition.media.Manager;

// Short tones for the game's sound effects.
public final class Sound {
    // MIDI note and length in ms of each effect id
    private static final int[] NOTES = {72, 60, 79, 84, 67};
    private static final int[] DURATIONS = {60, 100, 80, 120, 200};

    // 0, 33, 66 or 100
    private static int volume;

    static void play(int id) {
        if (volume == 0) {
            return;
        }
        try {
            Manager.playTone(NOTES[id], DURATIONS[id], volume);
        } catch (Exception e) {
        }
    }

    static void setVolume(int v) {
        volume = v;
    }
}
