/*
 * Declares a legacy settings type keyed bootstrappingc.settings that adds no fields and maps to
 * the settings.bootstrapping element, while Lombok equality still compares the inherited
 * AlgorithmSettings state.
 */
package com.solrirel.api.legacy.settings.bootstrappingc;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Root;

@Deprecated
@Data
@Root(name="settings.bootstrapping")
@EqualsAndHashCode(callSuper=true)
public final class BootstrappingcAlgorithmSettings  extends AlgorithmSettings implements Settings
{
	public final static String KEY="bootstrappingc.settings";
}
