package com.solrirel.licensing;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.integrity2.DocumentViewer;

public final class OverlayPane extends BorderPane {

	private DocumentViewer content;

	public OverlayPane(int borderSize) {

		getStyleClass().add("documentation-pane");
		setVisible(false);

		setTop(createEdgeSpacer(borderSize));
		setLeft(createEdgeSpacer(borderSize));
		setRight(createEdgeSpacer(borderSize));
		setBottom(createEdgeSpacer(borderSize));

		content = new DocumentViewer(
			null,
			this::hide);

		HBox contentWrapper = new HBox(content);
		HBox.setHgrow(content, Priority.ALWAYS);

		contentWrapper.setOnMouseClicked(event -> {
			hide();
		});

		contentWrapper.setPadding(new Insets(10));
		setCenter(contentWrapper);

	}

	public void showContent(DisplayNamed content) {
		this.content.load(content);
		setVisible(true);
		toFront();
	}

	public void hide() {
		setVisible(false);
		toBack();
	}

	/*
	 * If user clicks an area outside the border, the documentation pane will be
	 * closed.
	 */
	private HBox createEdgeSpacer(int size) {

		HBox box = new HBox();
		box.setMinHeight(size);
		box.setMinWidth(size);
		box.setOnMouseClicked(event -> {
			hide();
		});
		return box;
	}
}
