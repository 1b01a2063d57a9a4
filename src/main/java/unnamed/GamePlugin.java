package unnamed;

/**
 * An optional game plug-in; this program has none.
 */
public interface GamePlugin {
}
