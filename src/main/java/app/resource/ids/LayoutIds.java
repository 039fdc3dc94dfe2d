/*
 * Holds two fixed int constants, layoutA and layoutB, named as layouts.
 */
package app.resource.ids;

/**
 * Resource ID mapping.
 */
public final class LayoutIds {

    public static final int layoutA = 2131558411;

    public static final int layoutB = 2131558412;

}
