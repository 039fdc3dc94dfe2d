package app.resource.ids;

/**
 * Resource ID mapping.
 */
public final class ViewIds {

    /**
     * Resolved resource identifier, held as a plain int constant; it is compared by value, not
     * looked up by name.
     */
    public static final int viewId = 2131034122;

}
