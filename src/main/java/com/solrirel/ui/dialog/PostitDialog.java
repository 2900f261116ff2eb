package com.solrirel.ui.dialog;

import com.solrirel.licensing.icons.Icon;
import java.io.File;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Dimension2D;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.PostitView;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.StyleBuilder;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.LicenseStore;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.license.floating.ScaledScrollPane;

public class PostitDialog extends BaseDialog<ToggleAction> {
	private StringProperty commentText = new SimpleStringProperty();
	private ObservableList<LicenseStore> snippets = FXCollections.observableArrayList();
	private boolean createNew;
	private ModelNode model;
	private TextArea textArea;
	private FlowPane snippetPane;

	public PostitDialog(ModelNode model) {
		this(model, false);
	}

	public PostitDialog(ModelNode model, boolean createNew) {
		super(Translation.ConfigurationDialog_configuration, DialogAction.cancel, DialogAction.apply);
		this.createNew = createNew;
		this.model = model;
		commentText.set(model.getName());
		reloadSnippets();
	}

	protected ToggleAction buildResult(DialogAction action) {
		if (action == DialogAction.cancel) {
			return null;
		} else if (createNew) {
			model.setName(commentText.get());
			return new VariableAction(model.getParent(), model);
		} else {
			return PropertyBinding.bindElementText(model, commentText.get());
		}
	}

	@Override
	protected void buildContent(VBox box) {

		snippetPane = new FlowPane();
		snippetPane.setHgap(10);
		snippetPane.setVgap(5);

		Hyperlink addImage = ControlFactory.createLink(Translation.PostitDialog_add_image, this::insertImage);
		BorderPane header = new BorderPane();
		header.setLeft(
				TranslationTextKt.toLinkTextFlow(Translation.PostitDialog_syntax_ff, "https://vendor.example/faq/commenting-models"));
		header.setRight(addImage);
		box.getChildren().add(header);

		textArea = new TextArea();

		textArea.textProperty().bindBidirectional(commentText);
		textArea.setWrapText(true);
		textArea.setMinHeight(150);
		box.getChildren().add(textArea);
		box.getChildren().add(snippetPane);
		box.getChildren().add(ControlFactory.createLabel(Translation.PostitDialog_preview, "title-2"));

		PostitView p = new PostitView(model.getParent().getOwner());
		StyleBuilder.create().backgroundColor(model.getBackgroundColor()).build().applyTo(p);

		p.markdownProperty().bind(commentText);
		ScaledScrollPane scrollPane = new ScaledScrollPane(p);
		scrollPane.setScale(0.5);
		VBox.setVgrow(scrollPane, Priority.ALWAYS);
		box.getChildren().add(scrollPane);
		refreshSnippetRows();
		snippets.addListener((ListChangeListener<LicenseStore>) c -> {
			refreshSnippetRows();
		});
	}

	private void insertImage() {
		File img = InfoProvider.openImageFile();
		if(img != null) {
			Attachment attachment = model.getParent().getOwner();
			LicenseStore snippet = attachment.getConfig().importChild(attachment, img);
			if(snippet != null) {
				textArea.replaceSelection(snippet.getSnippetText());
				reloadSnippets();
			}
		}
	}

	private void reloadSnippets() {
		snippets.clear();
		Attachment attachment = model.getParent().getOwner();
		snippets.addAll(attachment.getConfig().listChildren(attachment));
	}

	// one row per stored image snippet
	private void refreshSnippetRows() {
		snippetPane.getChildren().clear();
		snippets.stream().map(SnippetRow::new).forEach(snippetPane.getChildren()::add);
	}

	@Override
	protected ToggleAction convertResult(DialogAction action) {
		return buildResult(action);
	}

	@Override
	protected Dimension2D preferredSize() {
		return new Dimension2D(600, 600);
	}


	private class SnippetRow extends HBox {

		public SnippetRow(LicenseStore snippet) {

			this.setSpacing(10);
			Label addedHint = new Label(snippet.getId());
			addedHint.setGraphic(Icon.IMAGE.createNode());

			Hyperlink insertLink = ControlFactory.createLink(Translation.common_insert, () -> {
				String text = snippet.getSnippetText();
				if (text != null) {
					textArea.replaceSelection(text);
				}
			});

			Hyperlink deleteLink = ControlFactory.createLink(Translation.common_delete, () -> {
				String idPattern = "\\!\\[\\]\\(" + "image:" + snippet.getId() + "(,[0-9]+)?\\)";
				String updatedText = commentText.get().replaceAll(idPattern, "");
				commentText.set(updatedText);
				snippet.delete();
				reloadSnippets();
			});

			getChildren().addAll(addedHint, insertLink, deleteLink);

		}
	}
}
