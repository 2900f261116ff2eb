/*
 * Holds two sets of case groups, A and B, for a multi-group comparison and lists them in a
 * translated report table. migrateFrom converts legacy settings group by group through
 * CaseGroup.migrateFrom. Lombok supplies the accessors and an equals that includes the superclass
 * fields, and toString prints only the two sets.
 */
package com.solrirel.api.settings.ttest;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.ttest.LegacyTTestSettings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class TTestSettings extends AbstractAlgorithmSettings implements Settings {

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {

        final ReportTableBuilder builder = new ReportTableBuilder(
                Translation.Report_multi_group_analysis.translation());

        // Each set is passed whole as a row value, so it is shown in whatever form the builder
        // gives a Set.
        builder.addLine(Translation.Report_groups_a.translation(), groupsA);
        builder.addLine(Translation.Report_groups_b.translation(), groupsB);

        return builder.create();
    }

    public static final String KEY = "ttest.settings";

    /**
     * Both sets start empty and non-null, so a migration that skips a missing legacy set still
     * leaves an empty set rather than null.
     */
    private Set<CaseGroup> groupsA = new HashSet<>();
    private Set<CaseGroup> groupsB = new HashSet<>();

    public static TTestSettings migrateFrom(LegacyTTestSettings ttest) {
        final TTestSettings settings = new TTestSettings();
        // A null legacy object returns an instance with two empty sets, without running the shared
        // migrate step.
        if (ttest == null) {
            return settings;
        }

        migrate(settings, ttest);

        final var groupsA = ttest.getGroupsA();
        if (groupsA != null) {
            // Collecting to a set merges legacy groups that migrate to equal CaseGroup values; for
            // example, two legacy entries that map to equal groups leave a single member.
            settings.setGroupsA(groupsA.stream().map(CaseGroup::migrateFrom).collect(Collectors.toSet()));
        }

        // Group B is migrated on its own null check, so a missing B keeps its empty default even
        // when A is present.
        final var groupsB = ttest.getGroupsB();
        if (groupsB != null) {
            settings.setGroupsB(groupsB.stream().map(CaseGroup::migrateFrom).collect(Collectors.toSet()));
        }

        return settings;
    }

    @Override
    public String toString() {
        return "TTestAlgorithmSettings(groupsA=" + getGroupsA() + ", groupsB=" + getGroupsB() + ")";
    }
}
