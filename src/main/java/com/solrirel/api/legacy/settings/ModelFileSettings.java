/*
 * Holds the sections of a model file as one XML-mapped object. Simple XML reads or writes a root
 * element named ModelFileSettings, and each child element fills one field: general settings, data
 * settings, or the settings of one analysis algorithm. Every section is optional, so reading a
 * file that has only some sections leaves the other fields null. Lombok generates accessors,
 * equals, hashCode and toString over all the fields.
 */
package com.solrirel.api.legacy.settings;

import java.io.Serializable;

import lombok.Data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.pls.PlsAlgorithmSettings;
import com.solrirel.api.legacy.settings.plsc.PlscAlgorithmSettings;
import com.solrirel.api.legacy.settings.blindfolding.BlindfoldingSettings;
import com.solrirel.api.legacy.settings.bootstrapping.BootstrappingSettings;
import com.solrirel.api.legacy.settings.bootstrappingc.BootstrappingcAlgorithmSettings;
import com.solrirel.api.legacy.settings.bootstrappingProcess.LegacyBootstrappingProcessSettings;
import com.solrirel.api.legacy.settings.fimix.FimixAlgorithmSettings;
import com.solrirel.api.legacy.settings.ttest.LegacyTTestSettings;
import com.solrirel.api.legacy.settings.ttestc.TTestcAlgorithmSettings;
import com.solrirel.api.legacy.settings.pos.PosAlgorithmSettings;
import com.solrirel.api.legacy.settings.ctapls.LegacyTetradAlgorithmSettings;
import com.solrirel.api.legacy.settings.batching.BatchAlgorithmSettings;
import com.solrirel.api.legacy.settings.ipa.IpaAlgorithmSettings;
import com.solrirel.api.legacy.settings.permutation.PermutationSettings;
import com.solrirel.api.legacy.settings.permutationc.PermutationcAlgorithmSettings;
import com.solrirel.api.legacy.settings.plspms.PlsPmsAlgorithmSettings;
import com.solrirel.api.legacy.settings.predict.LegacyPredictSettings;
import com.solrirel.api.legacy.settings.sem.SemAlgorithmSettings;
import com.solrirel.api.legacy.settings.multipleregression.MultipleRegressionSettings;

/**
 * Marked deprecated, so code that refers to it gets a deprecation warning. Java serialization of
 * an instance also serializes each non-null section, and it fails if that section's class is not
 * serializable.
 */
@Deprecated
@Data
@Root(name = "ModelFileSettings")
public class ModelFileSettings implements Settings, Serializable {

    /**
     * The name attribute, not the field name, ties each field to the XML. Renaming a field keeps
     * existing files readable. Changing a name attribute means the old elements no longer match,
     * so their fields stay null on read.
     */
    @Element(name = "settings.general", required = false)
    private GeneralSettings generalSettings;
    @Element(name = "settings.data", required = false)
    private DataSettings dataSettings;
    @Element(name = "settings.algorithm.pls", required = false)
    private PlsAlgorithmSettings plsAlgorithmSettings;
    @Element(name = "settings.algorithm.plsc", required = false)
    private PlscAlgorithmSettings plscAlgorithmSettings;
    @Element(name = "settings.algorithm.blindfolding", required = false)
    private BlindfoldingSettings blindfoldingSettings;
    @Element(name = "settings.algorithm.bootstrapping", required = false)
    private BootstrappingSettings bootstrappingAlgorithmSettings;
    @Element(name = "settings.algorithm.bootstrappingc", required = false)
    private BootstrappingcAlgorithmSettings bootstrappingcAlgorithmSettings;
    /**
     * Simple XML matches element names exactly, so this section and
     * settings.algorithm.bootstrapping are separate despite the shared prefix.
     */
    @Element(name = "settings.algorithm.bootstrapping.process", required = false)
    private LegacyBootstrappingProcessSettings processBootstrappingAlgorithmSettings;
    @Element(name = "settings.algorithm.fimix", required = false)
    private FimixAlgorithmSettings fimixAlgorithmSettings;
    @Element(name = "settings.algorithm.ttest", required = false)
    private LegacyTTestSettings tTestAlgorithmSettings;
    @Element(name = "settings.algorithm.ttestc", required = false)
    private TTestcAlgorithmSettings tTestcAlgorithmSettings;
    @Element(name = "settings.algorithm.pos", required = false)
    private PosAlgorithmSettings posAlgorithmSettings;
    @Element(name = "settings.algorithm.tetrad", required = false)
    private LegacyTetradAlgorithmSettings tetradAlgorithmSettings;
    /**
     * Because required is false, a missing element is not an error. The field simply keeps its
     * default null, so code reading any section must handle null.
     */
    @Element(name = "settings.algorithm.batch", required = false)
    private BatchAlgorithmSettings batchAlgorithmSettings;
    @Element(name = "settings.algorithm.ipa", required = false)
    private IpaAlgorithmSettings ipaAlgorithmSettings;
    @Element(name = "settings.algorithm.permutation", required = false)
    private PermutationSettings permutationAlgorithmSettings;
    @Element(name = "settings.algorithm.permutationc", required = false)
    private PermutationcAlgorithmSettings permutationcAlgorithmSettings;
    @Element(name = "settings.algorithm.plspms", required = false)
    private PlsPmsAlgorithmSettings plsPmsAlgorithmSettings;
    @Element(name = "settings.algorithm.predict", required = false)
    private LegacyPredictSettings predictSettings;
    /**
     * Lombok builds the getter and setter names from the field name as spelled here, so renaming
     * the field also renames the accessors every caller uses.
     */
    @Element(name = "settings.algorithm.sem", required = false)
    private SemAlgorithmSettings semAlgorithmSetttings;
    /**
     * When writing, a null optional section is left out. An object read from a file with only some
     * sections therefore saves back with only those sections.
     */
    @Element(name = "settings.algorithm.multipleregression", required = false)
    private MultipleRegressionSettings multipleRegressionAlgorithmSettings;
}
