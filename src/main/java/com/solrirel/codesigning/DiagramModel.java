package com.solrirel.codesigning;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.solrirel.api.model.PathColorScheme;

/**
 * This is the model of the diagram.
 */
final class DiagramModel {

    public static final String EVENT_CHILD_VISIBILITY_CHANGE_NAME = "EVENT_CHLD_VISIBILITY_CHANGE";
    public static final String EVENT_VARIABLE_ADDED       = "EVENT_VARIABLE_ADDED";
    public static final String EVENT_VARIABLE_REMOVED     = "EVENT_VARIABLE_REMOVED";
    public static final String EVENT_CLEARED_VALUES       = "EVENT_CLEARED_VALUES_OF_ALL_ELEMENTS";
    public static final String EVENT_VALIDATION_OCCURRED  = "EVENT_VALIDATION_OCCURRED";
    public static final String EVENT_STRUCTURAL_CHANGE    = "EVENT_STRUCTURAL_CHANGE_OCCURED";

    public static final String GRID_SIZE_KEY              = "gridSize";
    public static final String SHOW_GRID_KEY              = "showGrid";
    public static final String SNAP_TO_GRID_KEY           = "snapToGrid";
    public static final String THEME_KEY                  = "theme";
    public static final String THEME_TYPE_KEY             = "themeType";
    
    public static final String EVENT_PATHMODEL_POSTIT_ADDED       = "EVENT_PATHMODEL_POSTIT_ADDED";
    public static final String PROP_PATHMODEL_POSTIT_REMOVED      = "PROP_PATHMODEL_POSTIT_REMOVED";
    
    private final List<ConnectionEndpoint> elements;
    private final List<PostItNote> nodes;
    private boolean locked;
    private boolean validated;
    private int     zoomLevel;

    private boolean          dirty     = false;
    private PathColorScheme  themeType = PathColorScheme.DEFAULT;
    private double scale;
    
    DiagramModel() {
        elements    = new ArrayList<>();
        nodes = new ArrayList<>();
    }

    public void addNode(final PostItNote node) {
        ModelChecks.checkNotNull(node);
        nodes.add(node);
    }
    
    public void addElement(final ConnectionEndpoint endpoint) {
        ModelChecks.checkNotNull(endpoint);
        if (!elements.contains(endpoint)) {
            elements.add(endpoint);
        }
    }
    
    public Set<Connection> collectConnectors() {
        Set<Connection> connections = new HashSet<>();
        for (ConnectionEndpoint hasConnections : getElements()) {
            for (Connection connection : hasConnections.getTargetConnections()) {
                connections.add(connection);
            }
            for (Connection connection : hasConnections.getSourceConnections()) {
                connections.add(connection);
            }
        }
        return connections;
    }

    public List<PostItNote> getNodes() {
        return nodes;
    }
    
    public void setThemeType(final PathColorScheme themeType) {
        this.themeType = themeType;
    }
    
    public PathColorScheme getThemeType() {
        return themeType;
    }
    
    public void setZoomLevel(final int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
    
    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setValidated(final boolean validated) {
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * Returns true if the model is locked.
     *
     * @return true if this model is locked.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }
    
    public List<ConnectionEndpoint> getElements() {
        return new ArrayList<>(elements);
    }
    
    public boolean isDirty() {
        return dirty;
    }

    public void removeNode(final PostItNote node) {
        ModelChecks.checkNotNull(node);
        nodes.remove(node);
    }
    
    public void removeElement(final ConnectionEndpoint endpoint) {
        ModelChecks.checkNotNull(endpoint);
        elements.remove(endpoint);
    }

    public void setDirty(final boolean dirty) {
        this.dirty = dirty;        
    }
    
    public double getScale() {
        return scale;
    }
    
    public void setScale(double scale) {
        this.scale = scale;        
    }

}
