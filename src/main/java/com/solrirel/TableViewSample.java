package com.solrirel;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.integrity5.Algorithm;
import com.solrirel.integrity5.ErrorCode;
import com.solrirel.integrity5.ImportError;
import com.solrirel.integrity5.Parameter;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.crypto.ReportServices;

import java.io.File;
import java.util.Locale;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TableViewSample extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        stage.setTitle("Table View Sample");
        stage.setWidth(1450);
        stage.setHeight(500);

        initTranslations();

        com.solrirel.resources.core.Project workspace = new com.solrirel.licensing.client2.impl.RootWorkspace(
                new File( "/Users/example/Downloads/_workspace_1" ) );

        com.solrirel.licensing.client2.impl.DataWorkspace dataWorkspace = new com.solrirel.licensing.client2.impl.DataWorkspace(
                new File( "/Users/example/Downloads/_workspace_1/A" ), workspace );

        ReportServices services = ReportServices.getInstance();

        {
            com.solrirel.app.core.WorkspaceManager.current().workspaceProperty().set( workspace );
        }

        Button btnRawData = new Button("With Raw Data");
        Button btnCovdata = new Button("With Cov Data");

        VBox root = new VBox(10, new Node[]{btnRawData, btnCovdata});
        Scene scene = new Scene(root);

        stage.setScene(scene);
        com.solrirel.app.Theme.DARK.install( scene );

        btnRawData.setOnAction(
                event -> com.solrirel.client.ImportDataFileDialog.createForUpdate(
                        dataWorkspace, new File("/Users/example/Downloads/data.txt"), "test", false )
                        .show(scene.getWindow()));

        btnCovdata.setOnAction(
                event -> com.solrirel.client.ImportDataFileDialog.createForUpdate(
                        dataWorkspace, new File("/Users/example/Downloads/covdata.txt"), "test", false )
                        .show(scene.getWindow()));

        stage.show();
    }

    private void initTranslations() {
        LicensePreferences preferences =
                LicenseManager2.getInstance().getPreferences();

        BundleTranslationLoader.getInstance().apply(
                preferences.getLanguage() );
        Algorithm.init( preferences.getLanguage() );
        ImportError.loadMessages( preferences.getLanguage() );
        Parameter.loadLabels( preferences.getLanguage() );
        ErrorCode.loadLabels( preferences.getLanguage() );

        Locale.setDefault( preferences.getLanguage().getLocale() );
    }
}
