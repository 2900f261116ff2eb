/*
 * Groups a color scheme with per-element-type node and connection styles and resolves a style by
 * looking up the type in the matching map.
 */
package com.solrirel.diagram.core;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.preferences.ConnectionStyle;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThemeTemplate {
    private PathColorScheme themeType;
    private Map<ModelElementType, ElementStyle> nodeLookAndFeels;
    private Map<ModelElementType, ConnectionStyle> connectionLookAndFeels;

    /**
     * Returns null for a type with no entry; the map must be set first, because the no-args
     * constructor leaves it null.
     */
    public ConnectionStyle getConnectionLookAndFeel(ModelElementType type) {
        return this.connectionLookAndFeels.get(type);
    }

    public ElementStyle getNodeLookAndFeel(ModelElementType type) {
        return this.nodeLookAndFeels.get(type);
    }

}
