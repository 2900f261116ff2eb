package com.solrirel.integrity6;

import com.solrirel.core.RandomSampler;
import com.solrirel.core.SeedGenerator;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.ReportTable;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;
import com.solrirel.license.client.VerificationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Generated;

import org.apache.commons.collections4.CollectionUtils;

import static com.solrirel.licensing9.Translation.Report_construct_outer_weighting_mode;
import static com.solrirel.licensing9.Translation.Report_settings;

public class WeightingModelReport extends DataModel {
	private final AdjacencyMatrix<Construct3> constructTable;
	private final LoadingMatrix<Construct2, Construct3> constructIndicatorMap;
	private final List<VerificationContext> paths;
	private final List<Hierarchy> hierarchies;
	private final List<Group2> groups;
	public WeightingModelReport(Matrix<String, Construct2> primaryTable, Matrix<Construct2, Construct2> pairTable, Matrix<String, Construct2> secondaryTable, int rows, Matrix<String, String> stringTable, Map<CaseGroup, Matrix<String, Construct2>> tablesByType, Map<CaseGroup, Matrix<String, String>> stringTablesByType, Map<SeedType, SeedGenerator> magicIndicatorsByKey, Matrix<Construct2, String> reverseTable, List<ZentitleProvider> extraTables, AdjacencyMatrix<Construct3> constructTable2, LoadingMatrix<Construct2, Construct3> constructIndicatorMap2, List<VerificationContext> paths2, List<Hierarchy> hierarchies2, List<Group2> groups2) {
		super(primaryTable, pairTable, secondaryTable, rows, stringTable, tablesByType, stringTablesByType, magicIndicatorsByKey, reverseTable, extraTables);
		constructTable = constructTable2;
		constructIndicatorMap = constructIndicatorMap2;
		paths = paths2;
		hierarchies = hierarchies2;
		groups = groups2;
	}

	public boolean hasAnyLinks() {
		return CollectionUtils.isNotEmpty(paths) || CollectionUtils.isNotEmpty(hierarchies) || CollectionUtils.isNotEmpty(groups);
	}

	public WeightingModelReport withTables(Matrix<String, Construct2> primary, Matrix<String, String> stringTable) {
		assert primary != null;
		assert stringTable == null || primary.rows() == stringTable.rows();
		return new WeightingModelReport(primary, getPairTable(), getSecondaryTable(), primary.rows(), stringTable, getTablesByType(), getStringTablesByType(), getMagicIndicatorsByKey(), getReverseTable(), getExtraTables(),
				constructTable, constructIndicatorMap, getPaths(), getHierarchies(), getGroups());
	}

	public Triple<String, String, String> buildWeightingTable() {
		ArrayList<String> cols = new ArrayList<>();
		for(Construct3 construct : constructTable.getNodes())
			if(!construct.isHidden())
				cols.add(construct.getCaption());

		ReportTable<String, String, String> table = new ReportTable<String, String, String>(cols, Arrays.asList(Report_settings.translation()));
		table.setName(Report_construct_outer_weighting_mode.translation());

		int row = 0;
		for(Construct3 col : constructTable.getNodes())
		{
			if(!col.isHidden())
			{
				table.setValue(row++, 0, col.getMeasurementModelWeightingMode().toString());
			}
		}

		return table;
	}

	// Copy whose data rows are picked by the seeded sampler; the string table, if any, gets the same rows.
	public WeightingModelReport withSampledRows(long seed) {
		Matrix primary = getPrimaryTable();
		int rows = primary.rows();
		int[] rand = RandomSampler.seededRandomInts(seed, rows, rows);
		Matrix sampledPrimary = primary.selectRows(rand);
		Matrix<String, String> stringTable = getStringTable();
		Matrix<String, String> sampledStringTable = null;
		if(stringTable != null)
			sampledStringTable = stringTable.selectRows(rand);

		return withTables(sampledPrimary, sampledStringTable);
	}
	@Generated
	public AdjacencyMatrix<Construct3> getConstructTable() {
		return this.constructTable;
	}

	@Generated
	public LoadingMatrix<Construct2, Construct3> getConstructIndicatorMap() {
		return this.constructIndicatorMap;
	}

	@Generated
	public List<VerificationContext> getPaths() {
		return this.paths;
	}

	@Generated
	public List<Hierarchy> getHierarchies() {
		return this.hierarchies;
	}

	@Generated
	public List<Group2> getGroups() {
		return this.groups;
	}
}
