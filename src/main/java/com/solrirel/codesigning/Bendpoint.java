package com.solrirel.codesigning;

import java.io.Serializable;

/**
 * Bendpoint of a connection.
 */
final class Bendpoint implements Serializable {
    private static final long SERIAL_VERSION_ID = 2637650104131990387L;
    private int w1;
    private int h1;
    private int w2;
    private int h2;

    /**
     * Creates a Bendpoint with the given widths and heights.
     *
     * @param w1 the first width
     * @param h1 the first height
     * @param w2 the second width
     * @param h2 the second height
     */
    Bendpoint(final int w1, final int h1, final int w2, final int h2) {
        // Values are kept as given. ConnectionParser passes -1 for each coordinate missing from
        // the XML.
        this.w1 = w1;
        this.h1 = h1;
        this.w2 = w2;
        this.h2 = h2;
    }

    /**
     * the first width
     *
     * @return int
     */
    public int getW1() {
        return w1;
    }

    /**
     * the first height
     *
     * @return int
     */
    public int getH1() {
        return h1;
    }

    /**
     * the second width
     *
     * @return int
     */
    public int getW2() {
        return w2;
    }

    /**
     * the second height
     *
     * @return int
     */
    public int getH2() {
        return h2;
    }
}
