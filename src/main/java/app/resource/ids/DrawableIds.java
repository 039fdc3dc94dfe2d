/*
 * Holds four fixed int constants named after the close, stop, pause and play notification icons.
 */
package app.resource.ids;

/**
 * Resource ID mapping.
 */
public final class DrawableIds {

    public static final int notifyCloseIcon = 2131231220;

    public static final int notifyStopIcon = 2131231222;

    public static final int notifyPauseIcon = 2131231230;

    public static final int notifyPlayIcon = 2131231231;

}
