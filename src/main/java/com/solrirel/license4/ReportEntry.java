/*
 * Copies the descriptive fields of a result model when it is built, so a list of results can still
 * show its project, model file, algorithm, data file and time after the model itself is gone. The
 * model is held only through a soft reference, which the garbage collector may clear under memory
 * pressure; from then on getProject returns null and isProjectCollected returns true.
 */
package com.solrirel.license4;

import java.lang.ref.SoftReference;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license6.AlgorithmType;

public class ReportEntry {
	private String projectName;
	private String modelName;
	private AlgorithmType algorithm;
	private String modelFileUri;
	private LocalDateTime savedAt;
	private String dataFileName;
	/**
	 * Always non-null; only the object it points to can disappear, so callers must check
	 * getProject for null each time.
	 */
	private SoftReference<ResultViewModel> projectRef;

	public ReportEntry(ResultViewModel model) {
		this.algorithm = model.getAlgorithm();
		this.projectName = model.getProjectName();
		this.modelName = model.getModelFileName();
		this.dataFileName = model.getDataFileName();
		this.savedAt = model.getCreatedAt();
		this.modelFileUri = model.getModelFileUri();
		projectRef = new SoftReference<ResultViewModel>(model);
	}

	public boolean isProjectCollected() {
		return projectRef.get() == null;
	}

	public boolean isProjectLoaded() {
		return projectRef.get() != null;
	}

	public ResultViewModel getProject() {
		return projectRef.get();
	}

	public String getProjectName() {
		return projectName;
	}

	public String getModelName() {
		return modelName;
	}

	public AlgorithmType getAlgorithm() {
		return algorithm;
	}

	public String getModelFileUri() {
		return modelFileUri;
	}

	public LocalDateTime getSavedAt() {
		return savedAt;
	}

	public String getDataFileName() {
		return dataFileName;
	}

	/**
	 * Only the time of day is kept, for example 14:05:09.250 gives "14:05:09"; an entry with no
	 * creation time gives an empty string.
	 */
	public String getSavedTimeText() {
		if (savedAt == null)
			return "";
		return savedAt.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}
}
