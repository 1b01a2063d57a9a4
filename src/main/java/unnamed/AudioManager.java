package unnamed;

/**
 * Sound around the 3D pass; this game plays no sound.
 */
public class AudioManager {
    /**
     * Both hooks are empty, so calls in any order do nothing.
     */
    public void begin() {
    }

    public void end() {
    }
}
