package unnamed;

/**
 * A part that the engine pauses and resumes with the activity.
 */
public interface Component {
    /**
     * The engine calls this and onResume alongside the activity's own pause and resume.
     */
    void onPause();

    void onResume();
}
