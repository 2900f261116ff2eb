package com.solrirel.license.core;

import lombok.Generated;

/** Pairs a target with an index. */
public class BookingSlot {

    /** Target of the slot. */
    private ActionRef target;

    /** Index of the slot. */
    private int index;

    @Generated
    public ActionRef getTarget() {
        return this.target;
    }

    @Generated
    public int getIndex() {
        return this.index;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BookingSlot other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getIndex() != other.getIndex()) {
            return false;
        }
        final Object thisTarget = this.getTarget();
        final Object otherTarget = other.getTarget();
        if (thisTarget == null ? otherTarget != null : !thisTarget.equals(otherTarget)) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof BookingSlot;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getIndex();
        final Object thisTarget = this.getTarget();
        result = result * PRIME + (thisTarget == null ? 43 : thisTarget.hashCode());
        return result;
    }

    /** Creates a slot for the given target and index. */
    @Generated
    public BookingSlot(final ActionRef target, final int index) {
        this.target = target;
        this.index = index;
    }
}
