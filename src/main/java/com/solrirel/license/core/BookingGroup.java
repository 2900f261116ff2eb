package com.solrirel.license.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;
import com.solrirel.licensing9.LocalizedMessage;

/** Groups status items by kind under a headline. */
public final class BookingGroup {

    /** Headline of the group. */
    private LocalizedMessage parent;
    /** Whether this group is active. */
    private boolean active;
    /** Member items. */
    private List<LicenseStatusSource> items;

    /** Creates an empty group under the given headline. */
    public BookingGroup(final LocalizedMessage parent) {
        this.parent = parent;
        this.items = new ArrayList<>();
    }

    /** Adds one item to the group. */
    public void addItem(final LicenseStatusSource item) {
        // Duplicates are kept. A null item makes the listing methods throw NullPointerException.
        this.items.add(item);
    }

    /** Lists the error items as charts. */
    public List<ChartBuilder> listCharts() {
        // Every item whose isError is true must be a ChartBuilder, or this cast throws
        // ClassCastException. Items keep the order they were added in.
        return this.items.stream()
                .filter(LicenseStatusSource::isError)
                .map(ChartBuilder.class::cast)
                .collect(Collectors.toList());
    }

    /** Lists the warning items as triples. */
    public List<Triple> listTables() {
        // Warning items must be Triples, or the cast throws.
        return this.items.stream()
                .filter(LicenseStatusSource::isWarning)
                .map(Triple.class::cast)
                .collect(Collectors.toList());
    }

    /** Lists the informational items as labels. */
    public List<LabelledTexts> listTexts() {
        // Informational items must be LabelledTexts, or the cast throws.
        return this.items.stream()
                .filter(LicenseStatusSource::isInformational)
                .map(LabelledTexts.class::cast).collect(Collectors.toList());
    }

    /** Returns the raw member list. */
    public List<LicenseStatusSource> getItems() {
        // The live list is returned, so changes made through it change this group.
        return this.items;
    }

    /** Returns the headline. */
    public LocalizedMessage getParent() {
        return this.parent;
    }

    /** Returns whether the group is active. */
    public boolean getActive() {
        // False until setActive is called.
        return this.active;
    }

    /** Sets whether the group is active. */
    public void setActive(final boolean active) {
        this.active = active;
    }
}
