/*
 * Holds a group of cases identified by a UUID, where equality and hashing use the id alone while
 * sorting and printing use the name. Static helpers turn a legacy group record into this type and
 * resolve groups against a list by id, so callers get the list's own instances back rather than
 * the ones passed in.
 */
package com.solrirel.api.settings;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections.CollectionUtils;

import com.solrirel.Assertions;
import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.GroupSettings;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CaseGroup implements Settings, Comparable {

	private UUID id;

	private String name;

	private int cases;

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CaseGroup) {
			// Only ids are compared, so two groups with different names but the same id are equal;
			// this group's id must be non-null.
			return this.id.equals(((CaseGroup) obj).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public int compareTo(Object obj) {
		// Ordering is by name, not id, so two unequal groups with the same name compare as 0.
		Assertions.assertTrue(obj instanceof CaseGroup);
		return this.getName().compareTo(((CaseGroup) obj).getName());
	}

	@Override
	public String toString() {
		return name;
	}

	public static CaseGroup migrateFrom(GroupSettings oldGroupSettings) {
		if (oldGroupSettings == null) {
			return null;
		}
		// A legacy record without an id gets a fresh random UUID.
		return new CaseGroup(
				oldGroupSettings.getId() != null ? UUID.fromString(oldGroupSettings.getId()) : UUID.randomUUID(),
				oldGroupSettings.getName(), oldGroupSettings.getCases());
	}

	public static final CaseGroup matchAndMap(CaseGroup caseGroup, List<CaseGroup> caseGroups) {
		if (caseGroup == null || CollectionUtils.isEmpty(caseGroups)) {
			return null;
		}

		return caseGroups.stream().filter(e -> e.getId().equals(caseGroup.getId())).findFirst().orElse(null);
	}

	public static final Set<CaseGroup> matchAndMap(Set<CaseGroup> caseGroups, List<CaseGroup> potentialParents) {
		if (CollectionUtils.isEmpty(caseGroups) || CollectionUtils.isEmpty(potentialParents)) {
			return new HashSet<CaseGroup>();
		}

		// Null entries and groups with no id match are dropped, and matches sharing an id collapse
		// into one set element.
		return caseGroups.stream().filter(Objects::nonNull).map(e -> matchAndMap(e, potentialParents))
				.filter(Objects::nonNull).collect(Collectors.toSet());
	}
}
