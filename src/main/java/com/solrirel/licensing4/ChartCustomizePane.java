/*
 * Builds a fixed-width, collapsible side panel whose two-column grid lets the user edit a
 * ChartBuilder's legend, grid-line and per-axis settings through bound controls. Each add method
 * puts a caption in column 0 and an editor in column 1 on the next row of a shared row counter, so
 * rows appear in call order. Every control is disabled by one binding derived from the CHACU
 * license feature, and some rows are also disabled by an extra boolean. After the built-in rows,
 * each builder option adds its own rows through the same public methods, and an actions row with
 * restore and save-as-default buttons closes the grid.
 */
package com.solrirel.licensing4;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.solrirel.api.preferences.ChartPreferences;
import com.solrirel.api.preferences.ChartType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.ui.controls.ColorButton;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

public final class ChartCustomizePane extends TitledPane {

    // true while the chart customization feature is not licensed
    private BooleanBinding disableBinding;
    /**
     * Shared by all add methods: each row first calls incrementAndGet for the caption and then get
     * for the editor, so both land on the same row; row 0 is taken by the license hint, so the
     * first section label goes to row 1.
     */
    private AtomicInteger rowCounter = new AtomicInteger(0);
    private GridPane grid;

    public ChartCustomizePane(ChartBuilder builder) {
        setText(Translation.charts_customize.translation());
        setAnimated(false);
        // Visibility, layout management and expansion all follow the builder's expanded property,
        // so collapsing through either side hides the pane and removes it from layout.
        managedProperty().bind(builder.getExpandedProperty());
        visibleProperty().bind(builder.getExpandedProperty());
        expandedProperty().bindBidirectional(builder.getExpandedProperty());
        setMinWidth(400);
        setMaxWidth(400);

        grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        setContent(new ScrollPane(grid));
        grid.setPadding(new Insets(10));
        // Must be set before any row is added, because every add method binds its control's
        // disable state to this binding.
        disableBinding = RandomServiceProvider.pickRandom().getFeatureProperty(LicenseFeature.CHACU).not();
        
        // The hint spans both columns at row 0 and is shown and laid out only while the feature is
        // unavailable, so licensed users get no empty gap.
        TextFlow txt = TranslationTextKt.toLinkTextFlow(Translation.ReportEditor_customize_chart_hint, "https://www.vendor.example/pricing");
        txt.setMaxWidth(280);
        txt.visibleProperty().bind(disableBinding);
        txt.managedProperty().bind(disableBinding);
        txt.getStyleClass().add("feature-hint");
        grid.add(txt, 0, 0, 2, 1);

        addSectionLabel(Translation.charts_legend);
        addBooleanRow(Translation.charts_show_legend, builder.getShowLegendProperty());

        addSectionLabel(Translation.charts_grid);
        addBooleanRow(Translation.charts_horizontal_grid_line, builder.getHorizontalGridLineProperty());
        addBooleanRow(Translation.charts_vertical_grid_line, builder.getVerticalGridLineProperty());
        addBooleanRow(Translation.charts_horizontal_zero_line, builder.getHorizontalZeroLineProperty());
        addBooleanRow(Translation.charts_vertical_zero_line, builder.getVerticalZeroLineProperty());

        addSectionLabel(Translation.charts_x_axis);
        AxisBase xAxis = builder.getXAxis();
        // Tick unit, minimum and maximum rows exist only for AxisOptions axes in manual-range
        // mode; other axes skip straight to the tick-mark rows.
        if (xAxis instanceof AxisOptions && ((AxisOptions) xAxis).isManualRange()) {
            addDoubleRow(Translation.charts_tick_unit, Translation.charts_tick_unit_info, ((AxisOptions) xAxis).getTickUnitProperty(), null);
            addDoubleRow(Translation.charts_min, ((AxisOptions) xAxis).getLowerBoundProperty(), null);
            addDoubleRow(Translation.charts_max, ((AxisOptions) xAxis).getUpperBoundProperty(), null);
        }
        addBooleanRow(Translation.charts_show_tickmarks, xAxis.getShowTickMarksProperty());
        if (xAxis instanceof AxisOptions) {
            // Passing the show-tick-marks property disables the minor tick-mark box whenever major
            // tick marks are off.
            addBooleanRow(Translation.charts_show_minor_tickmarks, ((AxisOptions) xAxis).getShowMinorTickMarksProperty(), xAxis.getShowTickMarksProperty());
        }
        addBooleanRow(Translation.charts_show_ticklabels, xAxis.getShowTickLabelsProperty());
        // The spinner covers 0 to 100 in steps of 5, so the rotation can be 0, 5, 10 and so on up
        // to 100.
        addIntegerRow(Translation.charts_rotation, xAxis.getTickLabelRotationProperty(), 0, 100, 5);
        addTextFieldRow(Translation.charts_label, xAxis.getLabelProperty());

        addSectionLabel(Translation.charts_y_axis);
        AxisBase yAxis = builder.getYAxis();
        if (yAxis instanceof AxisOptions && ((AxisOptions) yAxis).isManualRange()) {
            addDoubleRow(Translation.charts_tick_unit, Translation.charts_tick_unit_info, ((AxisOptions) yAxis).getTickUnitProperty(), null);
            addDoubleRow(Translation.charts_min, ((AxisOptions) yAxis).getLowerBoundProperty(), null);
            addDoubleRow(Translation.charts_max, ((AxisOptions) yAxis).getUpperBoundProperty(), null);
        }
        addBooleanRow(Translation.charts_show_tickmarks, yAxis.getShowTickMarksProperty());
        if (yAxis instanceof AxisOptions) {
            addBooleanRow(Translation.charts_show_minor_tickmarks, ((AxisOptions) yAxis).getShowMinorTickMarksProperty(), yAxis.getShowTickMarksProperty());
        }
        addBooleanRow(Translation.charts_show_ticklabels, yAxis.getShowTickLabelsProperty());
        addIntegerRow(Translation.charts_rotation, yAxis.getTickLabelRotationProperty(), 0, 100, 5);
        addTextFieldRow(Translation.charts_label, yAxis.getLabelProperty());

        // Options run after both axis sections, so any rows they add through this pane's public
        // methods appear below the y-axis rows and above the actions row.
        builder.getOptions().forEach(o -> o.apply(this));

        Button restoreDefaults = ControlFactory.createButton(Translation.charts_restore_defaults, event -> {
            // Resets the builder's state; the bound controls follow whatever the builder's
            // properties change to.
            builder.restoreDefaults();
            Dialogs.notifyActionApplied();
        });

        Button saveAsDefault = ControlFactory.createButton(Translation.charts_save_as_new_default, event -> {
            // The chart group picks the config that builds the preferences and is also the key
            // they are stored under.
            ChartType type = builder.getChartGroup();
            // Preferences are taken from the builder's current state, stored in the
            // preferences, and only then announced on the event bus.
            ChartPreferences options = type.getConfig().buildPreferences(builder);
            LicenseManager2.getInstance().applyPreferences(preferences -> preferences.setChartPreferences(type, options));
            com.solrirel.license4.ReportSession.getInstance().applyChartLook(options);
            SimpleEventBus.getInstance().report(StoreKey.CHART_PREFERENCES_CHANGED, options);
            Dialogs.notifyActionApplied();
        });
        // Both action buttons share the license-based disable binding, so saving and restoring
        // defaults is blocked without the feature.
        saveAsDefault.disableProperty().bind(disableBinding);
        saveAsDefault.setMaxWidth(280);
        restoreDefaults.disableProperty().bind(disableBinding);
        restoreDefaults.setMaxWidth(280);

        addSectionLabel(Translation.charts_actions);
        // The actions box spans both columns on the row after the actions label, making it the
        // last row of the grid.
        grid.add(new HBox(10, restoreDefaults, saveAsDefault), 0, rowCounter.incrementAndGet(), 2, 1);
    }

    public void addSectionLabel(LocalizedMessage caption) {
        // Section labels span both columns and are only disabled by the license binding, never by
        // a per-row condition.
        Label label = ControlFactory.createLabel(caption, "text-caption", "accent");
        label.disableProperty().bind(disableBinding);
        grid.add(label, 0, rowCounter.incrementAndGet(), 2, 1);
    }

    public void addStringRow(LocalizedMessage caption, StringProperty prop) {
        addStringRow(caption, prop, null);
    }

    // the control is also disabled while disableProperty is false
    public void addStringRow(LocalizedMessage caption, StringProperty prop, BooleanProperty disableProperty) {
        // Despite its name, this row edits the string property through a square 30 by 30 color
        // button created by ControlFactory.
        grid.add(ControlFactory.createLabel(caption), 0, rowCounter.incrementAndGet());
        ColorButton control = ControlFactory.createColorButton(prop);
        control.setMinHeight(30);
        control.setMaxHeight(30);
        control.setMinWidth(30);
        control.setMaxWidth(30);
        // With no extra property only the license binding applies; otherwise the control is
        // disabled when the feature is unlicensed or the extra property is false.
        control.disableProperty().bind(disableProperty == null ? disableBinding : disableBinding.or(disableProperty.not()));

        grid.add(control, 1, rowCounter.get());
    }

    public void addColorRow(LocalizedMessage caption, ObjectProperty<SymbolShape> prop) {
        // The editor is a shape-picking button built below, bound to a SymbolShape property rather
        // than to a color.
        grid.add(ControlFactory.createLabel(caption), 0, rowCounter.incrementAndGet());

        Button colorButton = createColorButton(prop);
        colorButton.disableProperty().bind(disableBinding);
        grid.add(colorButton, 1, rowCounter.get());
    }

    public void addTextFieldRow(LocalizedMessage caption, StringProperty prop) {
        grid.add(ControlFactory.createLabel(caption), 0, rowCounter.incrementAndGet());
        TextField control = ControlFactory.createTextField(prop);
        control.setMaxWidth(250);
        // Unlike the string, double and boolean rows, this row takes no extra disable condition,
        // only the license binding.
        control.disableProperty().bind(disableBinding);

        grid.add(control, 1, rowCounter.get());
    }

    public void addIntegerRow(LocalizedMessage caption, IntegerProperty prop, int min, int max, int step) {
        grid.add(ControlFactory.createLabel(caption), 0, rowCounter.incrementAndGet());

        // The spinner is created already bound to the integer property; min, max and step define
        // its allowed values.
        Spinner control = ControlFactory.createSpinner(min, max, step, prop);
        control.setMinWidth(70);
        control.setMaxWidth(70);
        control.disableProperty().bind(disableBinding);
        grid.add(control, 1, rowCounter.get());
    }

    public void addDoubleRow(LocalizedMessage caption, DoubleProperty prop) {
        // Both shorter overloads pass a null info text and, where absent, a null extra disable
        // property, so they fall through to the plain caption and license-only disabling.
        addDoubleRow(caption, null, prop, null);
    }
    
    public void addDoubleRow(LocalizedMessage caption, DoubleProperty prop, BooleanProperty disableProperty) {
        addDoubleRow(caption, null, prop, disableProperty);
    }

    public void addDoubleRow(LocalizedMessage caption, LocalizedMessage info, DoubleProperty prop, BooleanProperty disableProperty) {
        // A non-null info message switches the caption to a label with an info element; null gives
        // a plain label.
        if (info != null) {
            grid.add(ControlFactory.createLabelWithInfo(caption, info), 0, rowCounter.incrementAndGet());
        } else {
            grid.add(ControlFactory.createLabel(caption), 0, rowCounter.incrementAndGet());
        }

        TextField control = ControlFactory.createTextField(prop, 2, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, -1.);
        // Same rule as the other rows: the license binding alone, or also disabled while the given
        // property is false.
        control.disableProperty().bind(disableProperty == null ? disableBinding : disableBinding.or(disableProperty.not()));

        grid.add(control, 1, rowCounter.get());
    }

    public void addBooleanRow(LocalizedMessage caption, BooleanProperty prop) {
        addBooleanRow(caption, prop, null);
    }

    public void addBooleanRow(LocalizedMessage caption, BooleanProperty prop, BooleanProperty disableProperty) {
        grid.add(ControlFactory.createLabel(caption), 0, rowCounter.incrementAndGet());
        // The check box itself carries an empty text because the caption sits in column 0.
        CheckBox control = ControlFactory.createCheckBox(prop, Translation.UNTRANSLATED(""));
        control.disableProperty().bind(disableProperty == null ? disableBinding : disableBinding.or(disableProperty.not()));

        grid.add(control, 1, rowCounter.get());
    }

    private Button createColorButton(ObjectProperty<SymbolShape> prop) {
        Button button = new Button();
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setAlignment(Pos.CENTER);
        Region region = new Region();
        region.setMaxHeight(20);
        region.setMaxWidth(20);
        // The preview style is recomputed whenever the property changes; prop must hold a non-null
        // shape, since getStyle is called on its value.
        region.styleProperty().bind(Bindings.createStringBinding(() -> prop.get().getStyle("#000000", 5), prop));
        button.setGraphic(region);
        button.setMinWidth(70);
        button.setMaxWidth(70);

        // Each click builds a fresh auto-hiding context menu with one item per SymbolShape value,
        // each previewing its shape in black.
        button.setOnMouseClicked(event -> {
            ContextMenu menu = new ContextMenu();
            menu.setAutoHide(true);
            Arrays.stream(SymbolShape.values()).map(shape -> {
                MenuItem item = new MenuItem();
                Region img = new Region();
                img.setStyle(shape.getStyle("#000000", 5));
                item.setGraphic(img);
                // Choosing an item writes the shape to the property, which in turn updates the
                // button preview through the style binding.
                item.setOnAction(evt -> prop.set(shape));
                return item;
            }).forEach(item -> menu.getItems().add(item));
            // The menu opens at the click's screen position in the pane's window, so the pane must
            // be in a scene when clicked.
            menu.show(getScene().getWindow(), event.getScreenX(), event.getScreenY());
        });

        return button;
    }
}
