/*
 * Holds the list of group definitions, offers a name-sorted copy and the set of distinct names,
 * and converts a legacy group model into this form. migrateFrom builds each group together with
 * its terms, then adds the group through the private addGroup.
 */
package com.solrirel.api.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.solrirel.Settings;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GroupModel implements Settings {

    private List<GroupDefinition> groups = new ArrayList<>();

    /**
     * Returns a sorted list of the groups by the group names
     *
     * @return the sorted list of groups
     */
    public List<GroupDefinition> getSortedGroups() {
        // Sorting a copy leaves the stored order untouched; Collections.sort is stable, so groups
        // whose names compare equal keep their stored order.
        final List<GroupDefinition> list = new ArrayList<GroupDefinition>(groups);
        Collections.sort(list, new GroupNameComparator());
        return list;
    }

    private void addGroup(GroupDefinition settings) {
        groups.add(settings);
    }

    /**
     * Null names are skipped and repeated names collapse to one entry, so the set can be smaller
     * than the group list.
     */
    public Set<String> getGroupNames() {
        final Set<String> settings = new HashSet<String>();
        for (final GroupDefinition setting : groups) {
            if (setting.getName() != null) {
                settings.add(setting.getName());
            }
        }
        return settings;
    }

    /**
     * Compares GroupDefinitions on basis of the (lowercased) group names. If a group name is null, it is regarded as the empty string
     */
    private static class GroupNameComparator implements Comparator {

        @Override
        public int compare(final Object o1, final Object o2) {
            return compareNames(((GroupDefinition) o1), ((GroupDefinition) o2));
        }

        public int compareNames(final GroupDefinition o1, final GroupDefinition o2) {
            // Lowercasing with the default locale makes the order case-insensitive, and a null
            // name becomes the empty string, so unnamed groups sort first; for example 'beta',
            // null and 'Alpha' sort as null, 'Alpha', 'beta'.
            final String n1 = o1.getName() != null ? o1.getName().toLowerCase() : "";
            final String n2 = o2.getName() != null ? o2.getName().toLowerCase() : "";
            return n1.compareTo(n2);
        }

    }

    static GroupModel migrateFrom(com.solrirel.api.legacy.settings.GroupModel legacyGroupModel) {
        if(legacyGroupModel != null) {
            final GroupModel groupModel = new GroupModel();
            if (legacyGroupModel.getGroups() != null) {
                for (final com.solrirel.api.legacy.settings.GroupDefinition group : legacyGroupModel.getGroups()) {
                    GroupDefinition groupDefinition = new GroupDefinition();
                    // A stored id must be a valid UUID string or UUID.fromString throws; a missing
                    // id gets a fresh random UUID.
                    groupDefinition.setId(group.getId() != null ? UUID.fromString(group.getId()) : UUID.randomUUID());
                    groupDefinition.setHits(group.getHits());
                    // A null legacy logic gives null here, replacing the AND default.
                    groupDefinition.setLogic(LogicOperator.migrateFrom(group.getLogic()));
                    groupDefinition.setName(group.getName());
                    for (final com.solrirel.api.legacy.settings.Term term : group.getTerms()) {
                        final FactorTerm factorTerm = new FactorTerm();
                        factorTerm.setName(term.getName());
                        factorTerm.setLeftTerm(term.getLeftTerm());
                        factorTerm.setOperator(ComparisonOperator.migrateFrom(term.getOperator()));
                        factorTerm.setRightTerm(term.getRightTerm());
                        groupDefinition.addTerm(factorTerm);
                    }
                    groupModel.addGroup(groupDefinition);
                }
            }
            // A legacy model with null groups still yields an empty model; only a null legacy
            // model yields null.
            return groupModel;
        }
        return null;
    }

}
