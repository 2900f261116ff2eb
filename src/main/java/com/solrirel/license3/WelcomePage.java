package com.solrirel.license3;

import com.sandec.mdfx.MarkdownView;
import com.solrirel.SolriRelApplication;
import com.solrirel.actions.NewWorkspaceAction;
import com.solrirel.ThDut9Ze6MafaTV.RecentItem;
import com.solrirel.app.Theme;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.view.fx.core.ModelVariant;
import com.solrirel.common.view.fx.core.ProjectCategory;
import com.solrirel.resources.core.Project;
import com.solrirel.licensing.ActionBar;
import com.solrirel.licensing.ActionBarBuilder;
import com.solrirel.licensing.LabelBuilder;
import com.solrirel.licensing.MenuBuilder;
import com.solrirel.licensing.FilterColumn;
import com.solrirel.licensing.TemplatePanel;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.CellTag;
import com.solrirel.integrity5.MiscItem;

import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class WelcomePage extends TemplatePanel {

	private StringBinding workspacePathBinding;
	private BooleanBinding hasWorkspace;
	private ObjectProperty<Theme> themeProperty = new SimpleObjectProperty<Theme>();

	public WelcomePage() {
		super();

		themeProperty.set(LicenseManager2.getInstance().getPreferences().getTheme());
		this.workspacePathBinding = Bindings.createStringBinding(() -> {
			
			Project workspace = WorkspaceManager.current().workspaceProperty().get();
			
			if (workspace != null) {
				return workspace.getDirectory().getAbsolutePath();
			}
			return "No workspace directory selected";
		}, WorkspaceManager.current().workspaceProperty());

		this.hasWorkspace = Bindings.createBooleanBinding(() -> {
			return WorkspaceManager.current().workspaceProperty().get() != null;
		}, WorkspaceManager.current().workspaceProperty());

		this.layoutParts();
	}

	@Override
	protected LabelBuilder header() {
		LabelBuilder tf = LabelBuilder.builder();
		tf.title(this.workspacePathBinding);

		HBox box = new HBox(5, ControlFactory.createLabel(Translation.common_theme),
				ControlFactory.createComboBox(Theme.values(), themeProperty,
						(theme) -> theme.getThemeName().translation()));

		box.setAlignment(Pos.CENTER_LEFT);
		tf.withContent(box);

		themeProperty.addListener((value, oldTheme, newTheme) -> {
			LicenseManager2.getInstance().applyPreferences((preferences) -> preferences.setTheme(newTheme));
			newTheme.install(SolriRelApplication.getScene());
		});

		return tf.build();
	}

	@Override
	protected ActionBarBuilder content() {
		
		return ActionBarBuilder.builder().addAction(this.createWelcomeBox())
				.addAction(this.createSampleProjectsBox()).addAction(this.createMigrateBox()).setSpacing(15).fillWidth()
				.build();
	}

	@Override
	protected ActionBar footer() {
		return ActionBar.create().build();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private VBox createWelcomeBox() {
		VBox box = new VBox(10);
		box.getChildren().add(this.createMarkdownView(MiscItem.WORKSPACE));

		ObservableList<File> list = WorkspaceManager.current().recentWorkspaces();

		Button button = ControlFactory.createButton(Translation.WelcomeNewWorkspace,
				(e) -> new NewWorkspaceAction().execute());

		button.getStyleClass().add("accent");
		Button button1 = ControlFactory.createButton(Translation.ProjectExplorer_recent_workspaces, (e) -> {
			MenuBuilder menu = new MenuBuilder();
			list.stream().limit(30).map(RecentItem::new).forEach(recent -> {
				menu.addItem(recent.getPath(), recent.getName(), false, recent::open);
			});
			menu.show(SolriRelApplication.getScene());
		});
		
		button1.disableProperty().bind(Bindings.size(list).isEqualTo(0));
		HBox box1 = new HBox(10, button, button1);
		box.getChildren().add(box1);
		return box;
	}

	private VBox createMigrateBox() {
		VBox box = new VBox();
		VBox.setVgrow(box, Priority.ALWAYS);
		box.visibleProperty().bind(this.hasWorkspace);
		box.managedProperty().bind(this.hasWorkspace);
		box.getChildren().add(createMarkdownView(MiscItem.MIGRATE));
		return box;
	}

	public void refresh() {
		
	}

	private MarkdownView createMarkdownView(MiscItem item) {
		MarkdownView view = new FilterColumn(item.getDisplayName());
		view.setPadding(new Insets(0));
		view.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
		view.setBorder(Border.EMPTY);
		VBox.setVgrow(view, Priority.ALWAYS);
		return view;
	}

	private VBox createSampleProjectsBox() {
		VBox box = new VBox(10);
		box.visibleProperty().bind(this.hasWorkspace);
		box.managedProperty().bind(this.hasWorkspace);
		MarkdownView view = this.createMarkdownView(MiscItem.SAMPLE_PROJECTS);
		box.getChildren().add(view);

		FlowPane pane = new FlowPane(Orientation.HORIZONTAL);
		pane.setHgap(10);
		pane.setVgap(10);
		box.getChildren().add(pane);

		VBox box1 = new VBox(10);
		box1.getChildren().add(this.createCategoryBox(ProjectCategory.MULTI, ProjectCategory.PLS, ProjectCategory.CBSEM));

		VBox box2 = new VBox(10);
		box2.getChildren().add(this.createCategoryBox(ProjectCategory.GSCA, ProjectCategory.PROCESS, ProjectCategory.REGRESSION, ProjectCategory.OTHER));

		pane.getChildren().addAll(box1, box2);
		return box;
	}

	private VBox createCategoryBox(ProjectCategory... categories) {
		VBox box = new VBox(5);

		for (ProjectCategory category : categories) {
			ModelVariant[] variants = ModelVariant.variantsOf(category);
			box.getChildren().add(ControlFactory.createLabel(category.getDescription(), CellTag.BOLD));

			for (ModelVariant variant : variants) {
				box.getChildren().add(new SampleProjectEntry(variant));
			}
		}
		return box;
	}

}
