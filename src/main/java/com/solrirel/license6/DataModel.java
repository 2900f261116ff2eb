/*
 * Holds the tables that subclasses read through Lombok getters: tables keyed by strings and
 * Construct2 values, their variants per CaseGroup, a row count, seed generators by SeedType and a
 * list of extra providers. The constructor checks its inputs with assertions and stores the
 * references as given, and getRandomSource looks up a generator in the stored map.
 */
package com.solrirel.license6;

import java.util.List;
import java.util.Map;

import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.SeedGenerator;
import com.solrirel.client.ZentitleProvider;

import lombok.Getter;

public abstract class DataModel {
    /**
     * This is a plain map lookup, so a SeedType with no entry yields null.
     */
    public SeedGenerator getRandomSource(SeedType ref) {
        return magicIndicatorsByKey.get(ref);
    }

    @Getter
    private final Matrix<String, Construct2> primaryTable;

    @Getter
    private final Matrix<Construct2, Construct2> pairTable;

    @Getter
    private final Matrix<String, Construct2> secondaryTable;

    @Getter
    private final int rowCount;

    @Getter
    private final Matrix<String, String> stringTable;

    @Getter
    private final Map<CaseGroup, Matrix<String, Construct2>> tablesByType;

    @Getter
    private final Map<CaseGroup, Matrix<String, String>> stringTablesByType;

    @Getter
    private final Map<SeedType, SeedGenerator> magicIndicatorsByKey;

    @Getter
    private final Matrix<Construct2, String> reverseTable;

    @Getter
    private final List<ZentitleProvider> extraTables;

    /**
     * Parameters are stored under other names: totalCases becomes rowCount, latentConstructs
     * becomes reverseTable, totalRegressionUnstandard becomes stringTable, and the two group maps
     * become tablesByType and stringTablesByType. The checks are Java assert statements, so they
     * run only when assertions are enabled; otherwise any input is stored unchecked.
     */
    public DataModel(Matrix<String, Construct2> primaryTable, Matrix<Construct2, Construct2> pairTable, Matrix<String, Construct2> secondaryTable, int totalCases, Matrix<String, String> totalRegressionUnstandard, Map<CaseGroup, Matrix<String, Construct2>> groupTotalRegressionUnstandard, Map<CaseGroup, Matrix<String, String>> groupTotalRegressionStandard, Map<SeedType, SeedGenerator> magicIndicatorsByKey, Matrix<Construct2, String> latentConstructs, List<ZentitleProvider> extraTables) {
        assert magicIndicatorsByKey != null;
        // Either the primary table or the pair table may be null, but not both.
        assert primaryTable != null || pairTable != null;
        assert totalCases > 0;
        // A primary table, when given, must have one row per case, e.g. totalCases 50 requires
        // rows() == 50.
        assert primaryTable == null || primaryTable.rows() == totalCases;
        // per-type string tables are required once both the per-type tables and the string table are given
        if (groupTotalRegressionUnstandard != null && totalRegressionUnstandard != null) {
            assert groupTotalRegressionStandard != null;
        }
        this.magicIndicatorsByKey = magicIndicatorsByKey;
        this.pairTable = pairTable;
        this.secondaryTable = secondaryTable;
        this.rowCount = totalCases;
        this.primaryTable = primaryTable;
        this.reverseTable = latentConstructs;
        this.stringTable = totalRegressionUnstandard;
        this.tablesByType = groupTotalRegressionUnstandard;
        this.stringTablesByType = groupTotalRegressionStandard;
        this.extraTables = extraTables;
    }
}
