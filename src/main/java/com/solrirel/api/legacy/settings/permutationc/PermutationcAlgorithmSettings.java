/*
 * Deprecated settings type for the permutationc key that adds only its KEY constant; Lombok
 * equality also compares the inherited fields.
 */
package com.solrirel.api.legacy.settings.permutationc;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Deprecated
public final class PermutationcAlgorithmSettings extends AlgorithmSettings implements Settings {
    public static final String KEY = "permutationc.settings";
}
