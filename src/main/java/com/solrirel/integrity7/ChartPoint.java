/*
 * Checked exception that carries one caption string, read through a Lombok-generated getter.
 */
package com.solrirel.integrity7;

@lombok.Getter
public class ChartPoint extends Exception {

    private static final long serialVersionUID = 1L;
    private String caption;

    public ChartPoint(String caption) {
        this.caption = caption;
    }

}
