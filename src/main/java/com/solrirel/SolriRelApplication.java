/*
 * JavaFX entry point. start saves the host services, builds the main window with createWindow,
 * shows it and only then starts the licence manager, so the licence dialog opens over a window
 * that is already visible. The stage, scene, host services and licence manager are kept in static
 * fields for other code to reach. requestShutDown handles unsaved changes and then ends the
 * program through the licence manager, or through Platform.exit when licensing never started.
 */
package com.solrirel;

import java.util.Locale;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.app.Theme;
import com.solrirel.compare.ui.CompareViewer;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.integrity5.Algorithm;
import com.solrirel.integrity5.ErrorCode;
import com.solrirel.integrity5.ImportError;
import com.solrirel.integrity5.MiscItem;
import com.solrirel.integrity5.Parameter;
import com.solrirel.integrity.ReportEditor;
import com.solrirel.license3.ProjectExplorerPane;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensecheck.MainToolBar;
import com.solrirel.licensing.MainMenuBar;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.LicenseObserver;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing2.Dialogs.ConfirmChoice;
import com.solrirel.licensing7.LicenseManager;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.main.LicensingSettings;

/**
 * Starts the program: reads the preferences, loads the translations, builds the main window and
 * hands over to the licence manager once the window shows.
 */
public class SolriRelApplication extends Application {

	private static final double DEFAULT_WIDTH = 1280;

	private static final double DEFAULT_HEIGHT = 800;

	/**
	 * Set by createWindow; null until then.
	 */
	private static Stage primaryStage;

	private static Scene scene;

	private static HostServices hostServices;

	private static LicenseManager licenseManager;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		// Stored first so that openUrlInExternalBrowser works from the moment the window can be
		// used.
		hostServices = getHostServices();
		createWindow(stage);
		// Shown before licensing starts, so the licence manager finds a visible stage.
		stage.show();
		initializeLicensing();
	}

	/**
	 * Everything before the licence check: preferences, translations, theme, the services and the
	 * main window on the stage.
	 */
	static void createWindow(Stage stage) {
		primaryStage = stage;
		// The preferences are read before anything is built, because language, font, orientation
		// and theme all come from them.
		LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
		initTranslations(preferences);
		// The result is not kept; the call only makes sure the bus exists before the views below
		// are created.
		SimpleEventBus.getInstance();

		// The menu bar listens to the view manager, so it comes before the first view opens.
		VBox top = new VBox(new MainMenuBar(), MainToolBar.getInstance());
		// The views are stacked in a StackPane in the order added, and the last one added lies on
		// top until the view manager brings another forward.
		StackPane views = new StackPane();
		addView(views, ToolbarItem.COMPARE_VIEWER, CompareViewer.getInstance());
		addView(views, ToolbarItem.REPORT_VIEWER, new ReportEditor());
		addView(views, ToolbarItem.MODEL_EDITOR, ModelEditorPane.getInstance());
		addView(views, ToolbarItem.DATAFILE_EDITOR, LicensingSettings.getInstance());
		addView(views, ToolbarItem.PROJECT_EXPLORER, ProjectExplorerPane.getInstance());
		BorderPane content = new BorderPane(views);
		content.setTop(top);
		// The scene root is a BusyRootPane around the content, at a default size of 1280 by 800.
		scene = new Scene(new BusyRootPane(content), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		// The font is set only when a font is chosen and it differs from the shipped font. It goes
		// on the content pane, so everything inside inherits it.
		if (preferences.getDefaultFont() != null && !Theme.SHIPPED_FONT.getKey().equals(preferences.getDefaultFont())) {
			content.setStyle("-fx-font-family: '" + preferences.getDefaultFont() + "';");
		}
		// Only an explicit true flips the layout; null and false keep the default orientation.
		if (Boolean.TRUE.equals(preferences.getFlippedApplicationOrientation())) {
			scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		}
		// The theme is installed after the scene exists, because it is applied to the scene.
		preferences.getTheme().install(scene);

		stage.setScene(scene);
		// The project explorer is opened before the stage is shown, so it is the first view the
		// user sees.
		ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
		stage.setTitle("SolriRel");
		stage.setOnCloseRequest(event -> {
			// Consuming the close request keeps the window open. requestShutDown then decides
			// whether and how the program ends, so a cancelled prompt leaves it running.
			event.consume();
			requestShutDown();
		});
	}

	/** One view per toolbar item, stacked; the view manager brings the open one to the front. */
	private static void addView(StackPane views, ToolbarItem item, javafx.scene.Node view) {
		// Each view is both added to the stack and registered under its toolbar item, so the view
		// manager can find it again.
		views.getChildren().add(view);
		ReportSession.getInstance().register(item, view);
	}

	private static void initTranslations(LicensePreferences preferences) {
		BundleTranslationLoader.getInstance().apply(preferences.getLanguage());
		Algorithm.init(preferences.getLanguage());
		MiscItem.init(preferences.getLanguage());
		ImportError.loadMessages(preferences.getLanguage());
		Parameter.loadLabels(preferences.getLanguage());
		ErrorCode.loadLabels(preferences.getLanguage());
		// The default locale is set last, after all the translation tables have loaded for the
		// same language.
		Locale.setDefault(preferences.getLanguage().getLocale());
	}

	/**
	 * The licence check: the licence manager loads the licence; with none, its licence dialog opens
	 * over the window, and closing it unlicensed ends the program.
	 */
	private void initializeLicensing() {
		licenseManager = new LicenseManager();
		// The manager is stored before it is initialised, so requestShutDown can reach it even
		// while its licence dialog is open.
		licenseManager.initialize();
	}

	public static Scene getScene() {
		return scene;
	}

	public static Stage getPrimaryStage() {
		return primaryStage;
	}

	/** Opens an http(s) or file: address in the system's browser or viewer. */
	public static void openUrlInExternalBrowser(String url) {
		// Null and blank addresses are ignored.
		if (url == null || url.isBlank()) {
			return;
		}
		// Before start has run there are no host services, and the call does nothing.
		if (hostServices != null) {
			hostServices.showDocument(url);
		}
	}

	/**
	 * Ends the program through the licence manager, which releases the licence first; the window's
	 * close button comes here too. With unsaved changes in the model editor the user chooses to
	 * save them, drop them or stay.
	 */
	public static void requestShutDown() {
		LicenseObserver editor = ModelEditorPane.getInstance();
		// The prompt appears only while the model editor reports itself busy; otherwise the
		// program goes straight to shutdown.
		if (editor.isBusy()) {
			ConfirmChoice choice = Dialogs.confirm(Translation.Application_there_are_unsaved_changes_ff);
			// Cancel returns without shutting down, leaving the window open.
			if (choice == ConfirmChoice.CANCEL) {
				return;
			}
			// Only YES runs onDispose; NO goes on to shutdown without it.
			if (choice == ConfirmChoice.YES) {
				editor.onDispose();
			}
		}
		// Without a licence manager, for example when createWindow ran without start, the program
		// exits directly.
		if (licenseManager != null) {
			licenseManager.shutdown();
		} else {
			Platform.exit();
		}
	}
}
