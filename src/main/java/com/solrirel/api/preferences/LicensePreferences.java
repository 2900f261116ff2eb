/*
 * A mutable bean of user preferences with Lombok getters and setters, every field preset to its
 * default. Beside the plain fields it keeps two enum-keyed maps: zoom levels per compare panel,
 * read as 1 until set, and saved chart looks per chart type. getUsedFontFamily turns the stored
 * default-font entry into the CSS family to render with.
 */
package com.solrirel.api.preferences;

import java.util.EnumMap;
import java.util.Map;

import com.solrirel.app.Theme;
import com.solrirel.api.model.IndicatorFilter;
import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.license4.Language;
import com.solrirel.license4.ThreadPools;
import com.solrirel.ui.KeyboardLayout;

import lombok.Getter;
import lombok.Setter;

/**
 * The user's preferences, kept between runs of the program. A field missing from the stored file
 * keeps the value given here.
 */
@Getter
@Setter
public class LicensePreferences {

	/** The compare panels whose zoom level is kept. */
	public enum ComparePreferences {
		MATRIX_IN_COMPARE_PANEL_1,
		MATRIX_IN_COMPARE_PANEL_2
	}

	private Language language = Language.ENGLISH;
	private Theme theme = Theme.LIGHT;
	private String defaultFont = Theme.SHIPPED_FONT.getKey();
	private Boolean flippedApplicationOrientation = false;
	private KeyboardLayout keyboardLayout = KeyboardLayout.QWERTY;
	private NumberFormatLocale numberLocale = NumberFormatLocale.EN;
	private Integer fractionDigits = 3;
	/**
	 * Read once when the object is built, so it follows the worker count of that moment.
	 */
	private Integer maxNumberOfProcessorsForParallelProcessing = ThreadPools.getWorkerCount();
	private Boolean excludeLargeMatrices = false;
	private Boolean versionWarningOnSave = true;
	private Boolean openExportResults = true;
	private Boolean sortIndicatorsAlphabetically = false;
	private IndicatorFilter filterIndicators = IndicatorFilter.SHOW_ALL;
	private Boolean excelExportRenderGraphs = true;
	private Boolean excelExportRenderPlainLayout = false;

	/** The workspace directory last used. */
	private String workspace;
	/** The workspace directories used before. */
	private String workspaceLocations;

	private Boolean openReportFromCalculationDialog = true;
	private Boolean rerunAlgorithmAutomatically = false;
	private Double algorithmDialogWidth;
	private Double algorithmDialogHeight;

	private Double dividerPositionProjectExplorer = 300.0;
	private Double dividerPositionModelEditor = 250.0;
	private Double dividerPositionCompareEditor = 600.0;
	/**
	 * One entry per panel at most; a missing entry means the panel was never zoomed.
	 */
	private Map<ComparePreferences, Double> zoomLevels = new EnumMap<>(ComparePreferences.class);

	private Integer chartWidth = 800;
	private Integer chartHeight = 600;
	private String chartBackgroundColor = "#FFFFFF";
	private Boolean chartSaveToFile = false;
	/** The look of each kind of chart the user saved as the new default. */
	private Map<ChartType, ChartPreferences> chartPreferences = new EnumMap<>(ChartType.class);

	private ImageFormat graphicExportFormat = ImageFormat.PNG;
	private Boolean graphExportHideComments = false;
	private Boolean graphExportSaveToFile = false;
	private Boolean overrideGraphExportBackgroundColor = false;
	private String graphExportBackgroundColor = "#FFFFFF";

	private String latestDirectoryForAmosImport;
	private String latestDirectoryForDatafileImport;
	private String latestDirectoryForProjectImport;
	private String latestDirectoryForImageImport;
	private String latestDirectoryForReportExport;
	private String latestDirectoryForImageExport;
	private String latestDirectoryForCsvExport;
	private String latestDirectoryForProjectExport;

	private Boolean proxyServerEnabled = false;
	private String proxyServerName;
	private String proxyServerPort;
	private String proxyServerUsername;
	private String proxyServerPassword;

	private LicenseType licenseProvider = LicenseType.NONE;
	private String licenseServer;
	private Boolean lastLicensingActionWasSuccessful;
	/**
	 * A primitive, so it reads 0 until set, while lastUpdateCheck below is null until the first
	 * check.
	 */
	private long lastLicenseExpiresSoonNotification;
	private Long lastUpdateCheck;

	/** The zoom level of a compare panel; 1 until one was set. */
	public double getZoomLevel(ComparePreferences panel) {
		// getOrDefault gives 1.0, that is 100%, for a panel with no entry.
		return zoomLevels.getOrDefault(panel, 1.0);
	}

	public void setZoomLevel(ComparePreferences panel, double zoomLevel) {
		zoomLevels.put(panel, zoomLevel);
	}

	/** The CSS font family of the default font: the shipped font's family for its key. */
	public String getUsedFontFamily() {
		// Compares with the key ignoring case: a stored "system" yields the shipped family, any
		// other name such as "Arial" is returned as is, and a null defaultFont returns null.
		return Theme.SHIPPED_FONT.getKey().equalsIgnoreCase(defaultFont) ? Theme.SHIPPED_FONT.getValue() : defaultFont;
	}

	/** The saved look of the kind of chart, null until one was saved. */
	public ChartPreferences getChartPreferences(ChartType type) {
		// The Lombok setter can make the map null; reading then gives null instead of failing.
		return chartPreferences == null ? null : chartPreferences.get(type);
	}

	public void setChartPreferences(ChartType type, ChartPreferences preferences) {
		// Recreates the map after it was set to null, so saving a chart look always has a map to
		// go into.
		if (chartPreferences == null) {
			chartPreferences = new EnumMap<>(ChartType.class);
		}
		chartPreferences.put(type, preferences);
	}
}
