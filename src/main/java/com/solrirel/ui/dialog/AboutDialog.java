/*
 * Builds the about dialog: a contact block with social-media buttons beside a QR code, then a
 * highlighted notice asking users to cite the program, with buttons that copy the citation as
 * plain text or as BibTeX. buildContent lays everything out inside the root VBox supplied by
 * BaseDialog, and both copy buttons go through copyToClipboard. The BibTeX text is read from a
 * classpath resource each time its button is pressed, not when the dialog opens. The dialog offers
 * only a close action and yields no result.
 */
package com.solrirel.ui.dialog;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.SolriRelApplication;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.StyleBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;

public class AboutDialog extends BaseDialog<Boolean> {

	public AboutDialog() {
		// The version literal here also appears in the version link label in buildContent; both
		// are plain strings.
		super(Translation.AboutDialog_about_solrirel.withParameters("4.1.1.1"),
				DialogAction.close);
	}

	/**
	 * Caps the width of the license and citation labels in the notice box.
	 */
	private static final double LABEL_WIDTH = 450.0;

	/**
	 * Replaces whatever the system clipboard holds with the given text as a plain string, then
	 * shows the clipboard notification; both copy buttons call it from their event handlers.
	 */
	private void copyToClipboard(String text) {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(text);
		clipboard.setContent(content);
		Dialogs.notifyClipboard();
	}

	/**
	 * Returns null for every action, so callers get no result from showing this dialog.
	 */
	@Override
	protected Boolean convertResult(DialogAction action) {
		// NO-OP
		return null;
	}

	@Override
	protected void buildContent(VBox root) {
		root.getStyleClass().add("about-dialog");

		// Left column: the contact labels in a tightly spaced 3 px VBox, followed 10 px below by
		// the row of social buttons.
		VBox left = new VBox(10.0);
		left.getChildren().add(new VBox(3.0, ControlFactory.createLabel(Translation.UNTRANSLATED("Acme Analytics Ltd."),"title-2", "accent"),
				ControlFactory.createLabel(Translation.UNTRANSLATED("Sample Street 1")),
				ControlFactory.createLabel(Translation.UNTRANSLATED("12345 Sampletown COUNTRY")),
				ControlFactory.createLink(Translation.UNTRANSLATED("www.acme-analytics.example"), "http://www.acme-analytics.example"),
				ControlFactory.createLabel(Translation.UNTRANSLATED("sales@acme-analytics.example")),
				ControlFactory.createLink(Translation.UNTRANSLATED("Version 4.1.1.1"),
						"https://www.acme-analytics.example/release_notes")));
		// Each button is a coloured circle with the service icon on top; the hex string sets the
		// circle colour and the URL is opened in the external browser on click.
		SocialButton facebookButton = new SocialButton("#3a579b", Icon.FACEBOOK,
				"http://www.facebook.com/AcmeAnalytics"), linkedinButton = new SocialButton("#007ab9", Icon.LINKEDIN,
				"https://www.linkedin.com/company/acme-analytics/"), youtubeButton = new SocialButton("#cf3527",
				Icon.YOUTUBE, "https://www.youtube.com/channel/ACME_ANALYTICS_CHANNEL");
		left.getChildren().add(new HBox(5.0, facebookButton, linkedinButton, youtubeButton));

		// A 150 by 150 QR code of the website address, placed opposite the contact column.
		Node qrCode = Icon.QR.qrCode(150, 150, "https://www.acme-analytics.example");
		// The AnchorPane pins the contact column to the top-left edge and the QR code to the
		// top-right edge, whatever the dialog width.
		AnchorPane stacker = new AnchorPane();
		stacker.getChildren().addAll(left, qrCode);

		AnchorPane.setLeftAnchor(left, 0.0);
		AnchorPane.setTopAnchor(left, 0.0);
		AnchorPane.setTopAnchor(qrCode, 0.0);
		AnchorPane.setRightAnchor(qrCode, 0.0);
		root.getChildren().add(stacker);

		// Notice box with 8 px padding and the muted warning background, holding the license text,
		// the citation and the copy buttons.
		VBox aggreement = new VBox(5.0);
		aggreement.setPadding(new Insets(8.0));
		aggreement.getStyleClass().add("bg-warning-muted");
		root.getChildren().add(aggreement);

		Label licenseLabel = ControlFactory.createLabel(Translation.AboutDialog_according_to_the_license_aggreement_it_is_mandatory_to_cite_the_use_of_solrirel_in_scientific_publications);
		licenseLabel.setMaxWidth(LABEL_WIDTH);
		aggreement.getChildren().add(licenseLabel);

		// Kept in a final local so the plain-text copy button's lambda captures the same string
		// that is displayed.
		final String citation = "Doe, J., Roe, R., and Moe, M. 2024. \"Acme Analytics 4.\" Sampletown: "
				+ "Acme Analytics, https://www.acme-analytics.example.";
		Label citationLabel = ControlFactory.createLabel(citation, CellTag.BOLD);
		citationLabel.setMaxWidth(LABEL_WIDTH);
		aggreement.getChildren().add(citationLabel);

		Button clipboardButton = ControlFactory.createButton(Translation.AboutDialog_copy_as_text, event -> copyToClipboard(citation));
		// loadCitation runs on every click, so the resource is re-read each time.
		Button bibtexButton = ControlFactory.createButton(Translation.AboutDialog_copy_as_bibtex, event -> copyToClipboard(loadCitation()));
		aggreement.getChildren().add(new HBox(10.0, clipboardButton, bibtexButton));
	}

	/**
	 * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root
	 * instead of this class's package.
	 */
	private static final String CITATION_RESOURCE = "/cite.bibtex.txt";

	/**
	 * @return the BibTeX citation read from the classpath resource
	 */
	private String loadCitation() {

		// Lines are re-joined with CRLF, so a file with lines a and b becomes "a\r\nb\r\n",
		// trailing CRLF included, whatever the file's own line endings. On an IOException while
		// reading, the lines read so far are returned; an error while closing goes to
		// ErrorReporter.
		BufferedReader bufferedReader = null;
		StringBuilder citationMessage = new StringBuilder();
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
					AboutDialog.class.getResourceAsStream(CITATION_RESOURCE), StandardCharsets.UTF_8));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				citationMessage.append(line).append("\r\n");
			}
		} catch (IOException e) {
			// exception swallowed
		} finally {
			// The reader stays null if opening the stream or building the reader throws, so close
			// is attempted only on a reader that exists.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					ErrorReporter.report(e);
				}
			}
		}
		return citationMessage.toString();
	}

	/**
	 * Round, icon-only button used for the social links, built entirely in the constructor.
	 */
	static class SocialButton extends Button {
		public SocialButton(String color, Icon icon, String link) {
			getStyleClass().addAll("transparent-background", "hand-cursor", "white-icon");
			// Zero padding keeps the button the size of its circle graphic.
			setPadding(new Insets(0.0));

			Node iconNode = icon.createNode();
			Circle circle = new Circle();
			// Radius 22 gives a 44 px circle; circle and icon are both centred in the StackPane,
			// so the icon sits in the middle of the circle.
			circle.setRadius(22.0);
			circle.setStyle(StyleBuilder.create().backgroundColor(color).build().toString());
			StackPane builder = new StackPane();
			builder.getChildren().addAll(circle, iconNode);
			StackPane.setAlignment(circle, Pos.CENTER);
			StackPane.setAlignment(iconNode, Pos.CENTER);

			setGraphic(builder);
			setAlignment(Pos.BASELINE_CENTER);
			setTextAlignment(TextAlignment.CENTER);
			setContentDisplay(ContentDisplay.TOP);
			// Any Throwable from opening the browser is reported instead of escaping the JavaFX
			// event handler.
			setOnAction(event -> {
				try {
					SolriRelApplication.openUrlInExternalBrowser(link);
				} catch (Throwable e) {
					ErrorReporter.report(e);
				}
			});
		}
	}
}
