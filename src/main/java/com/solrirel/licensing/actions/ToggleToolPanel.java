/*
 * Lays out a template panel for editing a document. The header holds a tools toggle, the content
 * holds a scaled graph canvas with a side toolbar, and the footer holds a zoom slider. The toggle
 * is bound both ways to the shared toolSelected property, and that property in turn shows or hides
 * the toolbar column. The document's zoom property both feeds the slider and scales the canvas.
 * layoutParts() is called only after every field is assigned, because header, content and footer
 * all read these fields.
 */
package com.solrirel.licensing.actions;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.solrirel.license4.ReportEntry;
import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.licensing.ActionBar;
import com.solrirel.licensing.ActionBarBuilder;
import com.solrirel.licensing.GraphPane;
import com.solrirel.licensing.LabelBuilder;
import com.solrirel.licensing.PercentSliderBox;
import com.solrirel.licensing.TemplatePanel;

class ToggleToolPanel extends TemplatePanel {

    private EditorContext editorContext;
    private ModelDocument document;
    private ObjectProperty<ReportEntry> displayMode;
    private BooleanProperty toolSelected;

    public ToggleToolPanel(EditorContext context, ModelDocument document, ObjectProperty<ReportEntry> displayMode, BooleanProperty toolSelected) {
        this.editorContext = context;
        this.document = document;
        this.displayMode = displayMode;
        this.toolSelected = toolSelected;
        layoutParts();
    }

    @Override
    protected LabelBuilder header() {
        ToggleButton toggle = new ToggleButton(Translation.PathModelEditor_tools.translation());
        // The binding goes both ways: clicking the toggle sets toolSelected, and outside changes
        // to toolSelected move the toggle.
        toggle.selectedProperty().bindBidirectional(toolSelected);
        toggle.setTooltip(new Tooltip(Translation.PathModelEditor_tools.translation()));

        HBox box = new HBox(toggle);
        box.setAlignment(Pos.CENTER);
        // Uses the same 130 width as the toolbar column below.
        box.setMinWidth(130.0);
        box.setMaxWidth(130.0);
        return LabelBuilder.builder()
                .withAction(new LicenseResultBuilder(document, displayMode))
                .withContent(box)
                .build();
    }

    @Override
    protected ActionBarBuilder content() {
        GraphPane paneWrap = new GraphPane(editorContext);
        // The zoom is read as a percentage, so a zoom of 150 gives a scale of 1.5 and a zoom of 50
        // gives 0.5.
        paneWrap.scaleProperty().bind(document.zoomProperty().divide(100.0));

        PathModelToolbar toolbar = new PathModelToolbar(editorContext);
        toolbar.setMinWidth(130.0);
        toolbar.setMaxWidth(130.0);

        ScrollPane toolbarScroll = new ScrollPane(toolbar);
        toolbarScroll.setFitToHeight(true);
        toolbarScroll.setFitToWidth(true);
        toolbarScroll.setMinWidth(130.0);
        toolbarScroll.setMaxWidth(130.0);
        // The toolbar width is fixed to the column, so only a vertical bar can appear, and only
        // when the toolbar is taller than the view.
        toolbarScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        toolbarScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        toolbarScroll.visibleProperty().bind(toolSelected);
        // Binding managed as well as visible makes a hidden toolbar give up its space, so the
        // centre widens. Binding only visible would leave an empty 130-wide column.
        toolbarScroll.managedProperty().bind(toolSelected);

        BorderPane border = new BorderPane();
        // The displayMode entry sits above the canvas in the same column.
        border.setCenter(new VBox(new ClassAnchor(displayMode), paneWrap));
        // the canvas takes the height below the result bar
        VBox.setVgrow(paneWrap, Priority.ALWAYS);
        border.setRight(toolbarScroll);

        return ActionBarBuilder.builder().withContent(border).build();
    }

    @Override
    protected ActionBar footer() {
        // The slider edits the same zoom property that the canvas scale is bound to, so moving it
        // rescales the canvas at once.
        return ActionBar.create()
                .addRight(new PercentSliderBox(document.zoomProperty()))
                .build();
    }

}
