/*
 * Holds the root of an editable model: one observable list of elements, where groups are
 * Connection instances and variables are ModelNode instances, plus view settings kept as JavaFX
 * properties. addGroup, addVariable, removeGroup and removeVariable set or clear each element's
 * parent and connect or disconnect groups. Most queries filter that single list by type and role
 * and return new lists or streams in list order. Settings bound through bindSettings reach
 * existing and later-added variables. refreshAll resets visibility, may validate through the
 * editor type, then notifies change listeners.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import com.solrirel.api.model.IndicatorFilter;
import com.solrirel.api.model.IndicatorSortOrder2;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.license4.Assertions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.simpleframework.xml.Transient;

public class ModelDocument extends StyledElement {
    /**
     * Callbacks run by refreshAll, each with true, in the order they were registered.
     */
    private final List<Consumer<Boolean>> changeListeners;
    /**
     * Single backing list for groups and variables; insertion order is the order every query and
     * stream returns.
     */
    private final ObservableList<ModelElement> elements;
    /**
     * Not persisted; refilled only by refreshNames.
     */
    private final transient ObservableList<String> names;
    private transient Attachment owner;
    /**
     * The constructor overwrites this default with its argument.
     */
    private Double version = 2.0;
    private boolean visible2 = true;
    private String nameInReport;
    private SemModelType editorType;
    private String dataFileId;
    private BooleanProperty modified;
    private BooleanProperty needsRecalc;
    private ObjectProperty<IndicatorSortOrder2> indicatorSortOrder;
    private ObjectProperty<IndicatorFilter> indicatorFilter;
    private DoubleProperty zoom;
    private IntegerProperty rowLimit;
    private BooleanProperty showLabels;
    private BooleanProperty showValues;
    private ObjectProperty<PathColorScheme> themeType;
    /**
     * Excluded from XML serialization; stays null until bindSettings is called, and while null
     * addVariable applies no style.
     */
    @Transient
    private Map<String, IndicatorDetails> settingsByName;

    /**
     * The assert checks on editorType and version only run when assertions are enabled. Without
     * them, a null version is stored and getVersion then throws on unboxing.
     */
    public ModelDocument(final SemModelType editorType, final Double version) {
        super(ModelElementType.ROOT);
        this.indicatorSortOrder = new SimpleObjectProperty<>(IndicatorSortOrder2.BY_INDEX_ASC);
        this.indicatorFilter = new SimpleObjectProperty<>(IndicatorFilter.SHOW_ALL);
        this.zoom = new SimpleDoubleProperty(100.0);
        this.rowLimit = new SimpleIntegerProperty(10);
        this.showLabels = new SimpleBooleanProperty(true);
        this.showValues = new SimpleBooleanProperty(true);
        this.themeType = new SimpleObjectProperty<>();
        this.changeListeners = new ArrayList<>();
        this.elements = FXCollections.observableList(new ArrayList<>());
        this.names = FXCollections.observableList(new ArrayList<>());
        this.version = 2.0;
        this.visible2 = true;
        this.modified = new SimpleBooleanProperty(false);
        this.needsRecalc = new SimpleBooleanProperty(false);
        assert editorType != null;
        assert version != null;
        this.editorType = editorType;
        this.version = version;
        // Only zoom, showValues and showLabels mark the document for recalculation; row limit,
        // filter, sort order and theme changes do not.
        this.zoom.addListener((ChangeListener) (o, oldValue, newValue) -> this.setNeedsRecalc(true));
        this.showValues.addListener((ChangeListener) (o, oldValue, newValue) -> this.setNeedsRecalc(true));
        this.showLabels.addListener((ChangeListener) (o, oldValue, newValue) -> this.setNeedsRecalc(true));
    }

    public void setNameInReport(final String nameInReport) {
        this.nameInReport = nameInReport;
    }

    public String getNameInReport() {
        return this.nameInReport;
    }

    public void setNeedsRecalc(final boolean v) {
        this.needsRecalc.set(v);
    }

    public BooleanProperty needsRecalcProperty() {
        return this.needsRecalc;
    }

    public BooleanProperty modifiedProperty() {
        return this.modified;
    }

    public boolean isModified() {
        return this.modified.get();
    }

    public boolean isVisible2() {
        return this.visible2;
    }

    public void setVisible2(final boolean visible) {
        this.visible2 = visible;
    }

    public Attachment getOwner() {
        return this.owner;
    }

    public void setOwner(final Attachment owner) {
        this.owner = owner;
    }

    /**
     * Order matters: parent is set and the group connected before it joins the list. The duplicate
     * check is an assert, so it is skipped when assertions are disabled.
     */
    public void addGroup(final Connection group) {
        assert !this.elements.contains(group);
        group.setParent(this);
        group.connect();
        this.elements.add(group);
    }

    /**
     * If settings are bound, the style is looked up by the variable's style name. A name with no
     * entry in the map passes null to setStyle.
     */
    public void addVariable(final ModelNode variable) {
        if (this.settingsByName != null) {
            final String s = variable.getStyleName();
            if (s != null) {
                variable.setStyle(this.settingsByName.get(s));
            }
        }
        // No duplicate check here; adding the same variable twice leaves it in the list twice.
        variable.setParent(this);
        this.elements.add(variable);
    }

    public void addChangeListener(final Consumer<Boolean> fn) {
        this.changeListeners.add(fn);
    }

    public void forEachGroup(final Consumer<Connection> fn) {
        this.elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast).forEach(fn::accept);
    }

    public void forEachVariable(final Consumer<ModelNode> fn) {
        this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast).forEach(fn::accept);
    }

    public void refreshLinks() {
        // Clears labels on every ModelElement in the list, variables and groups alike.
        this.getElementsOfType(ModelElement.class).forEach(ModelElement::clearLabels);
    }

    public void setModified(final boolean v) {
        this.modified.set(v);
    }

    /**
     * Returns a new list, so callers may change it without touching the document; order follows
     * the element list.
     */
    public <E> List<E> getElementsOfType(final Class<E> clazz) {
        // StyledElement is refused because label objects are not in the element list and would be
        // missed; flattenElements includes them.
        if (clazz == StyledElement.class) {
            throw new IllegalArgumentException("Deprecated: Use flattenElements() instead");
        }
        return this.elements.stream().filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toList());
    }

    public List<Connection> getGroups() {
        return this.elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Returns the first group whose id equals key, or null; a null key throws because equals is
     * called on it.
     */
    public Connection findGroupById(final UUID key) {
        return this.elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast)
                .filter(g -> key.equals(g.getId())).findFirst().orElse(null);
    }

    public List<Connection> getGroupsByRole(final Set<ModelElementType> types) {
        return this.elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast)
                .filter(g -> g.matchesModelType(types)).collect(Collectors.toList());
    }

    public List<Connection> getGroupsByRoles(final ModelElementType... types) {
        return this.elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast)
                .filter(g -> g.matchesModelType(types)).collect(Collectors.toList());
    }

    /**
     * Same lookup as findGroupById but over variables; null when nothing matches.
     */
    public ModelNode findVariableById(final UUID key) {
        return this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast)
                .filter(v -> key.equals(v.getId())).findFirst().orElse(null);
    }

    public List<ModelNode> getVariables() {
        return this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast)
                .collect(Collectors.toList());
    }

    // Every element together with its attached label, if it has one.
    public List<StyledElement> flattenElements() {
        final List<StyledElement> list = new ArrayList<>();
        // Each node or group is followed directly by its label, e.g. [node N with label L, group
        // G] gives [N, L, G, G's label].
        for (final Object obj : this.elements) {
            if (obj instanceof ModelNode) {
                final ModelNode mn = (ModelNode) obj;
                list.add(mn);
                if (mn.getExternalLabel() == null) {
                    continue;
                }
                list.add(((ModelNode) obj).getExternalLabel());
            } else if (obj instanceof Connection) {
                final Connection g = (Connection) obj;
                // Groups are expected to always carry a label, unlike variables, so this is
                // checked before both are added.
                Assertions.assertNotNull(g.getLabel());
                list.add(g);
                list.add(g.getLabel());
            } else {
                // Elements that are neither a variable, a group nor a StyledElement are left out.
                if (!(obj instanceof StyledElement)) {
                    continue;
                }
                list.add(((StyledElement) obj));
            }
        }
        return list;
    }

    public List<ModelNode> getVariablesByRoles(final Collection<ModelElementType> roles) {
        return this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast)
                .filter(v -> v.matchesModelType(roles)).collect(Collectors.toList());
    }

    public List<ModelNode> getVariablesOfRole(final ModelElementType... roles) {
        return this.streamVariablesOfRole(roles).collect(Collectors.toList());
    }

    public List<ModelNode> getVariablesWithCharacteristic(final ModelCharacteristic characteristic) {
        return this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast)
                .filter(v -> v.getModelType().hasCharacteristic(characteristic)).collect(Collectors.toList());
    }

    public boolean containsAll(final ModelNode... variables) {
        // True for an empty argument list; membership uses the list's contains, so equals decides.
        return Arrays.stream(variables).allMatch(this.elements::contains);
    }

    public boolean hasLinkOfRole(final ModelElementType... roles) {
        // Checks every ModelElement, variables included, not only groups.
        return this.elements.stream().filter(ModelElement.class::isInstance).map(ModelElement.class::cast)
                .anyMatch(g -> g.matchesModelType(roles));
    }

    public long countVariablesOfRole(final ModelElementType... roles) {
        return this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast)
                .filter(v -> v.matchesModelType(roles)).count();
    }

    public long countGroupsOfRole(final ModelElementType... roles) {
        return this.elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast)
                .filter(g -> g.matchesModelType(roles)).count();
    }

    public String getDataFileId() {
        return this.dataFileId;
    }

    public SemModelType getEditorType() {
        return this.editorType;
    }

    /**
     * Live list: changes made through it skip the parent and connect handling that the add and
     * remove methods do.
     */
    public ObservableList<ModelElement> getElementList() {
        return this.elements;
    }

    public String[] getLatentVariableNames() {
        // Keeps latent-characteristic variables with at least one incoming element of type
        // LATENT_VARIABLE, then collects captions into a set. Equal captions collapse into one,
        // and the array order is not defined.
        final Set<String> names = this.getVariablesWithCharacteristic(ModelCharacteristic.LV).stream()
                .filter(modelNode -> modelNode
                        .countIncomingOfType(true, ModelElementType.LATENT_VARIABLE) > 0L)
                .map(ModelNode::getCaption).collect(Collectors.toSet());
        return names.toArray(new String[names.size()]);
    }

    public int getRowLimit() {
        return this.rowLimit.get();
    }

    public IntegerProperty rowLimitProperty() {
        return this.rowLimit;
    }

    public IndicatorFilter getIndicatorFilter() {
        return this.indicatorFilter.get();
    }

    public ObjectProperty<IndicatorFilter> indicatorFilterProperty() {
        return this.indicatorFilter;
    }

    public IndicatorSortOrder2 getIndicatorSortOrder() {
        return this.indicatorSortOrder.get();
    }

    public ObjectProperty<IndicatorSortOrder2> indicatorSortOrderProperty() {
        return this.indicatorSortOrder;
    }

    public BooleanProperty showLabelsProperty() {
        return this.showLabels;
    }

    public BooleanProperty showValuesProperty() {
        return this.showValues;
    }

    public PathColorScheme getThemeType() {
        return this.themeType.get();
    }

    public ObjectProperty<PathColorScheme> themeTypeProperty() {
        return this.themeType;
    }

    public ObservableList<String> getNames() {
        return this.names;
    }

    public double getVersion() {
        return this.version;
    }

    public final double getZoom() {
        return this.zoom.get();
    }

    public boolean isValid() {
        // True only if the document is visible and every element is too; with no elements it
        // depends on the document alone.
        return this.isVisible() && !this.elements.stream().anyMatch(g -> !g.isVisible());
    }

    public boolean isShowLabels() {
        return this.showLabels.get();
    }

    public boolean isShowValues() {
        return this.showValues.get();
    }

    public void refreshNames() {
        // Listeners on names see two changes, a clear and then the addAll.
        this.names.clear();
        // Distinct non-null style names in element order, e.g. variables styled A, null, B, A give
        // [A, B].
        final List<String> lst = this.getVariables().stream().map(ModelNode::getStyleName)
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
        this.names.addAll(lst);
    }

    /**
     * Moves the group to the end of the list, disconnecting first and reconnecting after: [A, G,
     * B] becomes [A, B, G].
     */
    public void reorderGroup(final Connection group) {
        assert this.elements.contains(group);
        // Disconnect happens while the group is still listed and still has its parent, which is
        // cleared only afterwards.
        group.disconnect();
        this.elements.remove(group);
        group.connect();
        this.elements.add(group);
    }

    public void removeGroup(final Connection group) {
        assert this.elements.contains(group);
        group.disconnect();
        this.elements.remove(group);
        group.setParent(null);
    }

    /**
     * Unlike removeGroup there is no membership assert; a variable not in the list is still
     * detached from its parent.
     */
    public void removeVariable(final ModelNode variable) {
        this.elements.remove(variable);
        variable.setParent(null);
    }

    public void setDataFileId(final String dataFileId) {
        this.dataFileId = dataFileId;
    }

    public void setRowLimit(final int limit) {
        this.rowLimit.set(limit);
    }

    public void setIndicatorFilter(final IndicatorFilter filter) {
        this.indicatorFilter.set(filter);
    }

    public void setIndicatorSortOrder(final IndicatorSortOrder2 order) {
        this.indicatorSortOrder.set(order);
    }

    public void setShowLabels(final boolean showLables) {
        this.showLabels.set(showLables);
    }

    public void setShowValues(final boolean v) {
        this.showValues.set(v);
    }

    public void setThemeType(final PathColorScheme themeType) {
        this.themeType.set(themeType);
    }

    public void setVersion(final double version) {
        this.version = version;
    }

    public final void setZoom(final double value) {
        this.zoom.set(value);
    }

    public Stream<ModelNode> streamVariables() {
        return this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast);
    }

    public Stream<Connection> streamGroups() {
        return this.elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast);
    }

    public Stream<ModelNode> streamVariablesOfRole(final ModelElementType... roles) {
        return this.elements.stream().filter(ModelNode.class::isInstance).map(ModelNode.class::cast)
                .filter(v -> v.matchesModelType(roles));
    }

    /**
     * Keeps the map for later addVariable calls and restyles current variables that have a style
     * name. A null map throws if any such variable exists; missing keys set a null style.
     */
    public void bindSettings(final Map<String, IndicatorDetails> map) {
        this.settingsByName = map;
        this.getVariables().stream().filter(var -> var.getStyleName() != null)
                .forEach(var -> var.setStyle(map.get(var.getStyleName())));
    }

    Map<String, IndicatorDetails> getSettingsMap() {
        return this.settingsByName;
    }

    public void refreshAll(final boolean force) {
        // The document and all elements are made visible before the validity check below.
        this.setVisible(true);
        this.getElementsOfType(ModelElement.class).forEach(group -> {
            group.setVisible(true);
            group.clearLabels();
        });
        // Since the document was just set visible, without force validation runs only if it has
        // become invisible again by this point.
        if (force || !this.isVisible()) {
            this.editorType.validate(this);
        }
        // Listeners run even when validation was skipped.
        this.changeListeners.forEach(fn -> fn.accept(true));
    }

    public final DoubleProperty zoomProperty() {
        return this.zoom;
    }

    // Draws random ids until one is not already taken by a group and a variable.
    public UUID newUniqueId() {
        UUID uuid;
        do {
            uuid = UUID.randomUUID();
        } while (this.findGroupById(uuid) != null && this.findVariableById(uuid) != null);
        return uuid;
    }
}
