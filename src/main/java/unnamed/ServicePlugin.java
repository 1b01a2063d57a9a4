package unnamed;

/**
 * An optional service plug-in; this program has none.
 */
public interface ServicePlugin {
}
