package com.solrirel.ui.dialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.geometry.Side;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import com.solrirel.SolriRelApplication;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.ui.controls.ColorButton;
import com.solrirel.licensing2.CellTag;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class ControlFactory {

    private ControlFactory() {
    }

    public static Label createBoldLabel(LocalizedMessage text) {
        Label l = new Label(text.translation());
        l.getStyleClass().add("text-bold");
        return l;
    }

    public static Node createLinkOrLabel(LocalizedMessage text, Runnable action) {
        // A null action yields a bold label instead of a link with nothing to do.
        if (action == null) {
            return createBoldLabel(text);
        }
        Hyperlink l = new Hyperlink(text.translation());
        if (action != null) {
            l.setOnAction((t) -> action.run());
        }
        return l;
    }

    public static Label createLabel(LocalizedMessage text) {
        return createLabel(text.translation());
    }

    public static Label createLabel(LocalizedMessage text, String... styleClasses) {
        return createLabel(text.translation(), styleClasses);
    }

    public static Label createLabel(LocalizedMessage text, CellTag... tags) {
        return createLabel(text.translation(), tags);
    }

    public static Label createLabel(String text) {
        return new Label(text);
    }

    public static Label createLabel(String text, String... styleClasses) {
        Label label = new Label(text);
        label.getStyleClass().addAll(styleClasses);
        return label;
    }

    public static Label createLabel(String text, CellTag... tags) {
        Label label = new Label(text);
        addTags(label, tags);
        return label;
    }

    /**
     * A label that follows a changing text.
     */
    public static Label createLabel(ObservableValue<String> text, CellTag... tags) {
        Label label = new Label();
        label.textProperty().bind(text);
        addTags(label, tags);
        return label;
    }

    /**
     * A label that follows a changing text and is shown, and takes room, only while visible holds.
     */
    public static Label createLabel(ObservableValue<String> text, ObservableValue<Boolean> visible) {
        Label label = createLabel(text);
        label.setWrapText(true);
        label.visibleProperty().bind(visible);
        label.managedProperty().bind(visible);
        return label;
    }

    /**
     * A caption above or beside a control.
     */
    public static Label createCaption(LocalizedMessage text) {
        return createLabel(text, "text-caption");
    }

    /**
     * A red label that shows the error text while there is one and takes no room otherwise.
     */
    public static Label createErrorLabel(StringProperty error, CellTag... tags) {
        Label label = createLabel(error, tags);
        label.setWrapText(true);
        label.visibleProperty().bind(error.isNotEmpty());
        label.managedProperty().bind(label.visibleProperty());
        return label;
    }

    /**
     * A control with its caption above it.
     */
    public static VBox createLabeledControl(LocalizedMessage caption, Node control) {
        return new VBox(5, createCaption(caption), control);
    }

    /**
     * A control with its caption above it and its error text below it.
     */
    public static VBox createFormField(LocalizedMessage caption, StringProperty error, Node control) {
        return new VBox(5, createCaption(caption), control, createErrorLabel(error, CellTag.DANGER));
    }

    /**
     * A caption and its controls side by side; the controls take the free width.
     */
    public static HBox createRow(LocalizedMessage caption, Node... controls) {
        Label label = createLabel(caption);
        label.setMinWidth(200);
        HBox row = new HBox(10, label);
        row.setAlignment(Pos.CENTER_LEFT);
        for (Node control : controls) {
            HBox.setHgrow(control, Priority.ALWAYS);
            row.getChildren().add(control);
        }
        return row;
    }

    public static Button createButton(LocalizedMessage text, EventHandler<ActionEvent> onAction) {
        Button button = new Button(text.translation());
        button.setMnemonicParsing(false);
        button.setOnAction(onAction);
        return button;
    }

    public static Button createButton(String text, Runnable onAction) {
        Button button = new Button(text);
        button.setMnemonicParsing(false);
        button.setOnAction(e -> onAction.run());
        return button;
    }

    public static Hyperlink createLink(LocalizedMessage text, Runnable onAction) {
        Hyperlink link = new Hyperlink(text.translation());
        link.setOnAction(e -> onAction.run());
        return link;
    }

    /**
     * A link that opens the address in the system's browser.
     */
    public static Hyperlink createLink(LocalizedMessage text, String url, String... styleClasses) {
        Hyperlink link = new Hyperlink(text.translation());
        link.getStyleClass().addAll(styleClasses);
        link.setOnAction(e -> SolriRelApplication.openUrlInExternalBrowser(url));
        return link;
    }

    public static CheckBox createCheckBox(BooleanProperty value, LocalizedMessage text) {
        CheckBox checkBox = new CheckBox(text.translation());
        checkBox.selectedProperty().bindBidirectional(value);
        return checkBox;
    }

    public static CheckBox createCheckBox(LocalizedMessage text, BooleanProperty value) {
        return createCheckBox(value, text);
    }

    public static <T> ComboBox<T> createComboBox(T[] items, Property<T> value) {
        return createComboBox(Arrays.asList(items), value, null);
    }

    public static <T> ComboBox<T> createComboBox(Collection<T> items, Property<T> value) {
        return createComboBox(items, value, null);
    }

    public static <T> ComboBox<T> createComboBox(Property<T> value, Collection<T> items) {
        return createComboBox(items, value, null);
    }

    /**
     * toText gives an item's text, a String or a LocalizedMessage; without it the item's
     * toString() shows.
     */
    public static <T> ComboBox<T> createComboBox(T[] items, Property<T> value, Function<T, ?> toText) {
        return createComboBox(Arrays.asList(items), value, toText);
    }

    /**
     * fillWidth lets the box grow to the width of its container.
     */
    public static <T> ComboBox<T> createComboBox(T[] items, Property<T> value, boolean fillWidth,
            Function<T, ?> toText) {
        ComboBox<T> comboBox = createComboBox(Arrays.asList(items), value, toText);
        if (fillWidth) {
            comboBox.setMaxWidth(Double.MAX_VALUE);
        }
        return comboBox;
    }

    public static <T> ComboBox<T> createComboBox(Collection<T> items, Property<T> value, Function<T, ?> toText) {
        ComboBox<T> comboBox = new ComboBox<>(items instanceof javafx.collections.ObservableList<T> list ? list
                : FXCollections.observableArrayList(items));
        Function<T, String> text = item -> item == null ? "" : textOf(toText == null ? item : toText.apply(item));
        comboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(T item) {
                return text.apply(item);
            }

            @Override
            public T fromString(String string) {
                return comboBox.getItems().stream().filter(i -> text.apply(i).equals(string)).findFirst().orElse(null);
            }
        });
        comboBox.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : text.apply(item));
            }
        });
        comboBox.valueProperty().bindBidirectional(value);
        return comboBox;
    }

    /**
     * A spinner of whole numbers from min to max in steps of step, kept in step with value both ways.
     */
    @SuppressWarnings("unchecked")
    public static <N> Spinner<N> createSpinner(int min, int max, int step, Property<? extends Number> value) {
        int initial = value.getValue() == null ? min : value.getValue().intValue();
        Spinner<Integer> spinner = new Spinner<>(min, max, Math.max(min, Math.min(max, initial)), step);
        spinner.setEditable(true);
        Property<Number> target = (Property<Number>) value;
        spinner.valueProperty().addListener((o, old, now) -> {
            if (now != null && (target.getValue() == null || target.getValue().intValue() != now)) {
                target.setValue(now);
            }
        });
        value.addListener((o, old, now) -> {
            if (now != null && !Integer.valueOf(now.intValue()).equals(spinner.getValue())) {
                spinner.getValueFactory().setValue(now.intValue());
            }
        });
        return (Spinner<N>) spinner;
    }

    /**
     * A spinner of decimals; onChange hears each new value.
     */
    public static Spinner<Double> createSpinner(double value, double min, double max, double step,
            java.util.function.DoubleConsumer onChange) {
        Spinner<Double> spinner = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, value, step));
        spinner.setEditable(true);
        spinner.valueProperty().addListener((o, old, now) -> {
            if (now != null) {
                onChange.accept(now);
            }
        });
        return spinner;
    }

    public static TextField createTextField(StringProperty value) {
        TextField field = new TextField();
        field.textProperty().bindBidirectional(value);
        return field;
    }

    /**
     * A field for a decimal between min and max, shown with the given number of decimals. Text that
     * is no number or lies outside the range is not taken: the field shows the value again. An empty
     * field sets the default value.
     */
    public static TextField createTextField(Property<Number> value, int decimals, double min, double max,
            double defaultValue) {
        DecimalFormat format = new DecimalFormat("0." + "#".repeat(Math.max(1, decimals)),
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        TextField field = new TextField();
        Runnable show = () -> field.setText(value.getValue() == null ? "" : format.format(value.getValue().doubleValue()));
        show.run();
        value.addListener((o, old, now) -> show.run());
        Runnable take = () -> {
            String text = field.getText().trim();
            if (text.isEmpty()) {
                value.setValue(defaultValue);
                show.run();
                return;
            }
            try {
                double parsed = Double.parseDouble(text.replace(',', '.'));
                if (parsed >= min && parsed <= max) {
                    value.setValue(parsed);
                }
            } catch (NumberFormatException e) {
                // not a number: the old value stays
            }
            show.run();
        };
        commitOnEnterOrFocusLoss(field, take);
        return field;
    }

    /**
     * A field for a whole number between min and max; other text is not taken.
     */
    public static TextField createTextField(Property<Number> value, int min, int max) {
        TextField field = new TextField();
        Runnable show = () -> field.setText(value.getValue() == null ? "" : String.valueOf(value.getValue().intValue()));
        show.run();
        value.addListener((o, old, now) -> show.run());
        Runnable take = () -> {
            try {
                int parsed = Integer.parseInt(field.getText().trim());
                if (parsed >= min && parsed <= max) {
                    value.setValue(parsed);
                }
            } catch (NumberFormatException e) {
                // not a number: the old value stays
            }
            show.run();
        };
        commitOnEnterOrFocusLoss(field, take);
        return field;
    }

    /**
     * A colour picker for a colour held as a web colour text (e.g. "#ff8800").
     */
    public static ColorPicker createColorPicker(StringProperty webColor) {
        ColorPicker picker = new ColorPicker(webColor.get() == null ? Color.WHITE : Color.web(webColor.get()));
        picker.valueProperty().addListener((o, old, now) -> webColor.set(now == null ? null : toWeb(now)));
        webColor.addListener((o, old, now) -> {
            if (now != null && !now.equalsIgnoreCase(toWeb(picker.getValue()))) {
                picker.setValue(Color.web(now));
            }
        });
        return picker;
    }

    /**
     * A colour button kept in step with a web colour text both ways.
     */
    public static ColorButton createColorButton(StringProperty webColor) {
        ColorButton button = new ColorButton();
        button.setWebColor(webColor.get());
        button.valueProperty().addListener((o, old, now) -> webColor.set(button.getWebColor()));
        webColor.addListener((o, old, now) -> {
            if (now != null && !now.equalsIgnoreCase(button.getWebColor())) {
                button.setWebColor(now);
            }
        });
        return button;
    }

    /**
     * A spinner over the given values, kept in step with value both ways.
     */
    public static <T> Spinner<T> createSpinner(Property<T> value, java.util.List<T> items) {
        SpinnerValueFactory.ListSpinnerValueFactory<T> factory = new SpinnerValueFactory.ListSpinnerValueFactory<>(
                FXCollections.observableArrayList(items));
        factory.setValue(value.getValue());
        factory.valueProperty().bindBidirectional(value);
        return new Spinner<>(factory);
    }

    /**
     * A link that shows the chosen item's text; a click opens a menu of the items and the one
     * chosen is set. nullText shows while nothing is chosen (may be null).
     */
    public static <T> Hyperlink createChooser(T[] items, Property<T> value, Function<T, LocalizedMessage> toText,
            LocalizedMessage nullText) {
        return createChooser(Arrays.asList(items), value, toText, nullText);
    }

    public static <T> Hyperlink createChooser(Collection<T> items, Property<T> value,
            Function<T, LocalizedMessage> toText, LocalizedMessage nullText) {
        Hyperlink link = new Hyperlink();
        link.textProperty().bind(Bindings.createStringBinding(() -> value.getValue() == null
                ? (nullText == null ? "" : nullText.translation()) : toText.apply(value.getValue()).translation(), value));
        link.setOnAction(e -> {
            ContextMenu menu = new ContextMenu();
            for (T item : items) {
                MenuItem entry = new MenuItem(toText.apply(item).translation());
                entry.setOnAction(a -> value.setValue(item));
                menu.getItems().add(entry);
            }
            menu.show(link, Side.BOTTOM, 0, 0);
        });
        return link;
    }

    public static <T> ChoiceBox<T> createChoiceBox(T[] items, Property<T> value) {
        return createChoiceBox(Arrays.asList(items), value);
    }

    public static <T> ChoiceBox<T> createChoiceBox(Collection<T> items, Property<T> value) {
        ChoiceBox<T> box = new ChoiceBox<>(FXCollections.observableArrayList(items));
        box.valueProperty().bindBidirectional(value);
        return box;
    }

    public static <T> Pane createRadioButtons(T[] items, Property<T> value) {
        return createRadioButtons(items, value, true, null);
    }

    public static <T> Pane createRadioButtons(T[] items, Property<T> value, boolean vertical) {
        return createRadioButtons(items, value, vertical, null);
    }

    /**
     * One radio button per item, kept in step with value both ways; vertical puts them one under
     * the other. toText gives an item's text (a String or a LocalizedMessage); without it the
     * item's toString() shows.
     */
    public static <T> Pane createRadioButtons(T[] items, Property<T> value, boolean vertical, Function<T, ?> toText) {
        Pane pane = vertical ? new VBox(5) : new HBox(10);
        ToggleGroup group = new ToggleGroup();
        for (T item : items) {
            RadioButton button = new RadioButton(textOf(toText == null ? item : toText.apply(item)));
            button.setToggleGroup(group);
            button.setUserData(item);
            button.setSelected(item.equals(value.getValue()));
            pane.getChildren().add(button);
        }
        group.selectedToggleProperty().addListener((o, old, now) -> {
            if (now != null) {
                @SuppressWarnings("unchecked")
                T item = (T) now.getUserData();
                value.setValue(item);
            }
        });
        value.addListener((o, old, now) -> group.getToggles().stream()
                .filter(t -> t.getUserData().equals(now)).findFirst().ifPresent(t -> t.setSelected(true)));
        return pane;
    }

    /**
     * A field for a decimal between min and max that may stay empty: empty text sets null. Other
     * text that is no number or lies outside the range is not taken.
     */
    public static TextField createNullableField(Property<Double> value, double min, double max) {
        TextField field = new TextField();
        Runnable show = () -> field.setText(value.getValue() == null ? "" : String.valueOf(value.getValue()));
        show.run();
        value.addListener((o, old, now) -> show.run());
        Runnable take = () -> {
            String text = field.getText().trim();
            if (text.isEmpty()) {
                value.setValue(null);
                return;
            }
            try {
                double parsed = Double.parseDouble(text.replace(',', '.'));
                if (parsed >= min && parsed <= max) {
                    value.setValue(parsed);
                }
            } catch (NumberFormatException e) {
                // not a number: the old value stays
            }
            show.run();
        };
        commitOnEnterOrFocusLoss(field, take);
        return field;
    }

    public static TextArea createTextArea(StringProperty value) {
        TextArea area = new TextArea();
        area.setWrapText(true);
        area.textProperty().bindBidirectional(value);
        return area;
    }

    /**
     * A label with an info sign whose tooltip gives the info text.
     */
    public static Label createLabelWithInfo(LocalizedMessage caption, LocalizedMessage info) {
        Label label = createLabel(caption);
        label.setGraphic(Icon.INFO.createNode());
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setTooltip(new Tooltip(info.translation()));
        return label;
    }

    /**
     * A spinning indicator, shown while running holds, beside a text that follows message.
     */
    public static HBox createStatusIndicator(ObservableValue<String> message, ObservableValue<Boolean> running) {
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setPrefSize(16, 16);
        indicator.visibleProperty().bind(running);
        indicator.managedProperty().bind(running);
        HBox box = new HBox(5, indicator, createLabel(message));
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * The text with its placeholders (%s, %d, ...) filled by the values, each value following its
     * observable and carrying the given style class.
     */
    public static TextFlow createTextFlow(LocalizedMessage text, String valueStyleClass, ObservableValue<?>... values) {
        TextFlow flow = new TextFlow();
        String[] parts = text.translation().split("%\\d*\\$?[sdf]", -1);
        for (int i = 0; i < parts.length; i++) {
            flow.getChildren().add(new Text(parts[i]));
            if (i < values.length && i < parts.length - 1) {
                Text value = new Text();
                ObservableValue<?> observed = values[i];
                value.textProperty().bind(Bindings.createStringBinding(() -> String.valueOf(observed.getValue()), observed));
                value.getStyleClass().add(valueStyleClass);
                flow.getChildren().add(value);
            }
        }
        return flow;
    }

    /**
     * A grid of the given number of columns; equalWidth gives each the same share of the width.
     */
    public static GridPane createGrid(int columns, boolean equalWidth, double hgap, double vgap) {
        GridPane grid = new GridPane();
        grid.setHgap(hgap);
        grid.setVgap(vgap);
        for (int i = 0; i < columns; i++) {
            ColumnConstraints column = new ColumnConstraints();
            if (equalWidth) {
                column.setPercentWidth(100.0 / columns);
            }
            column.setHgrow(Priority.SOMETIMES);
            grid.getColumnConstraints().add(column);
        }
        return grid;
    }

    /**
     * Shows the text as the control's tooltip.
     */
    public static void attachLabel(Control control, ObservableValue<String> text) {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(text);
        control.setTooltip(tooltip);
    }

    public static Button createIconButton(Icon icon, EventHandler<ActionEvent> onAction) {
        Button button = new Button(null, icon.createNode());
        button.getStyleClass().add("flat");
        button.setOnAction(onAction);
        return button;
    }

    private static void addTags(Node node, CellTag... tags) {
        if (tags != null) {
            for (CellTag tag : tags) {
                node.getStyleClass().add(tag.getCssClass());
            }
        }
    }

    private static String toWeb(Color color) {
        return String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255));
    }

    private static String textOf(Object text) {
        return text instanceof LocalizedMessage message ? message.translation() : String.valueOf(text);
    }

    /** Runs the commit when Enter is pressed in the field and when the field loses the focus. */
    private static void commitOnEnterOrFocusLoss(TextField field, Runnable commit) {
        field.setOnAction(e -> commit.run());
        field.focusedProperty().addListener((o, was, is) -> {
            if (!is) {
                commit.run();
            }
        });
    }

    /**
     * A field for a decimal, shown with the given number of decimals, whose range and default are
     * read from the given values each time a text is taken (so they may change while the field is
     * shown). Text that is no number or lies outside the range is not taken; an empty field sets
     * the default value.
     */
    public static TextField createField(Property<Number> value, int decimals,
            javafx.beans.value.ObservableNumberValue min, javafx.beans.value.ObservableNumberValue max,
            javafx.beans.value.ObservableNumberValue defaultValue) {
        DecimalFormat format = new DecimalFormat("0." + "#".repeat(Math.max(1, decimals)),
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        TextField field = new TextField();
        Runnable show = () -> field.setText(value.getValue() == null ? "" : format.format(value.getValue().doubleValue()));
        show.run();
        value.addListener((o, old, now) -> show.run());
        Runnable take = () -> {
            String text = field.getText().trim();
            if (text.isEmpty()) {
                value.setValue(defaultValue.doubleValue());
                show.run();
                return;
            }
            try {
                double parsed = Double.parseDouble(text.replace(',', '.'));
                if (parsed >= min.doubleValue() && parsed <= max.doubleValue()) {
                    value.setValue(parsed);
                }
            } catch (NumberFormatException e) {
                // not a number: the old value stays
            }
            show.run();
        };
        commitOnEnterOrFocusLoss(field, take);
        return field;
    }

    /**
     * The left part of a panel footer whose items are on the right: empty room that takes the
     * width the items leave.
     */
    public static Node createFooterNode() {
        Region room = new Region();
        HBox.setHgrow(room, Priority.ALWAYS);
        return room;
    }
}
