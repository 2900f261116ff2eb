/*
 * Holds three double components read from a BinaryReader in x, y, z order, with plain getters and
 * setters for each.
 */
package com.fenvovik;

import java.io.IOException;

class Vector3d {

    static final int COMPONENT_COUNT = 4;

    private double x, y, z;

    /**
     * Consumes exactly three values; an IOException from any read propagates and no object is
     * produced.
     */
    Vector3d(BinaryReader binaryReader) throws IOException {
        x = binaryReader.readDouble2();
        y = binaryReader.readDouble2();
        z = binaryReader.readDouble2();
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }
}
