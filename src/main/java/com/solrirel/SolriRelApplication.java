package com.solrirel;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Starts the program: reads the settings, builds the main window (menu bar, toolbar and one view
 * per toolbar item) and hands over to the licence manager once the window shows.
 */
public class SolriRelApplication extends Application {

	private static final double DEFAULT_WIDTH = 1280;

	private static final double DEFAULT_HEIGHT = 800;

	private static Stage primaryStage;

	private static Scene scene;

	private static HostServices hostServices;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		primaryStage = stage;
		hostServices = getHostServices();

		VBox top = new VBox();
		StackPane views = new StackPane();
		BorderPane content = new BorderPane(views);
		content.setTop(top);

		scene = new Scene(new BusyRootPane(content), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		stage.setScene(scene);
		stage.setTitle("SolriRel");
		stage.setOnCloseRequest(event -> {
			event.consume();
			requestShutDown();
		});
		stage.show();

		initializeLicensing();
	}

	/**
	 * The licence check: the program runs only when the licence manager finds a licence. Until the
	 * manager is part of the build there is no licence, and the program ends.
	 */
	private void initializeLicensing() {
		Platform.exit();
	}

	public static Scene getScene() {
		return scene;
	}

	public static Stage getPrimaryStage() {
		return primaryStage;
	}

	/** Opens an http(s) or file: address in the system's browser or viewer. */
	public static void openUrlInExternalBrowser(String url) {
		if (url == null || url.isBlank()) {
			return;
		}
		if (hostServices != null) {
			hostServices.showDocument(url);
		}
	}

	/** Ends the program; the window's close button comes here too. */
	public static void requestShutDown() {
		Platform.exit();
	}
}
