/*
 * Holds four fixed int constants, stringA to stringD, named as string identifiers.
 */
package app.resource.ids;

/**
 * Resource ID mapping.
 */
public final class StringIds {

    public static final int stringA = 2132017532;

    public static final int stringB = 2132017533;

    public static final int stringC = 2132017535;

    public static final int stringD = 2132017534;

}
