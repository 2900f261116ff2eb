/*
 * Converts a parsed list of Element2 entries into a CBSEM ModelDocument. It first creates a node
 * for each latent variable, manifest variable, error term or non-blank title entry. It then
 * creates connections whose endpoints are looked up by element position. Finally it shifts all
 * nodes so that no coordinate is negative, picks an indicator side for each latent variable, and
 * applies the default path colour style sheet.
 */
package com.solrirel.licensecheck2;

import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.SemModelType;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
public class ParserResult {
    private File dataFile;
    /**
     * Connection entries refer to their endpoints by the 1-based position of a node entry within
     * this list.
     */
    private List<Element2> elements;
    
    /**
     * Connections are built only after every node exists, and sideOf runs after the shift, so it
     * compares the final coordinates.
     */
    public ModelDocument buildDiagram() {
        var document = ConnectionFactory.createContext(SemModelType.CBSEM);
        // Keys are 1-based element positions, so an element's getSource and getTarget values
        // resolve directly to the nodes created for those positions.
        var map = new HashMap<Integer, ModelNode>();
        var idx = 1;
        for (var e : this.elements) {
            if (e.getType() == ElementType.LV) {
                var ie = ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, document, e.getName());
                // A blank label falls back to the element name, which is also passed as the node's
                // identifier on creation.
                ie.setName(!StringUtils.isBlank(e.getLabel()) ? e.getLabel() : e.getName());
                ie.setBounds(ie.getBounds().withPosition(e.getX(), e.getY()));
                if (e.getStyle() != null) {
					ie.setTopConnection(ConfigValue.ofText(e.getStyle()));
                }
	            map.put(idx, ie);
            } else if (e.getType() == ElementType.MV) {
                var ie = ConnectionFactory.createNode(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, document, e.getName());
                ie.setName(!StringUtils.isBlank(e.getLabel()) ? e.getLabel() : e.getName());
                ie.setBounds(ie.getBounds().withPosition(e.getX(), e.getY()));
                ie.setStyleName(e.getName());
				if (e.getStyle() != null) {
					ie.setTopConnection(ConfigValue.ofText(e.getStyle()));
				}
	            map.put(idx, ie);
            } else if (e.getType() == ElementType.ERROR_TERM) {
                var ie = ConnectionFactory.createNode(ModelElementType.CBSEM_ERROR_TERM, document, e.getName());
                ie.setName(!StringUtils.isBlank(e.getLabel()) ? e.getLabel() : e.getName());
                ie.setBounds(ie.getBounds().withPosition(e.getX(), e.getY()));
				if (e.getStyle() != null) {
					ie.setTopConnection(ConfigValue.ofText(e.getStyle()));
				}
	            map.put(idx, ie);
            } else if (e.getType() == ElementType.TITLE) {
                // Null parts are dropped before joining, so name "Model" with a null label gives
                // "Model", and both present give "Model A".
                var title = Arrays.asList(e.getName(), e.getLabel())
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(" "));

                if (StringUtils.isNotBlank(title)) {
                    var ie = ConnectionFactory.createNode(ModelElementType.POSTIT, document, "# " + title);
                    ie.setBounds(ie.getBounds().withPosition(e.getX(), e.getY()));
                    map.put(idx, ie);
                }
            }

            // Every element advances the counter, including connections and skipped titles, so map
            // keys stay aligned with list positions.
            idx++;
        }

        // Nodes are added to the document before the second pass, so connections link nodes that
        // are already part of the document.
        map.values().forEach(document::addVariable);

        for (var e : this.elements) {
            EditorTool connectionType = null;
            var source = map.get(e.getSource());
            var target = map.get(e.getTarget());

            switch (e.getType()) {
                case CONNECTION -> {
                    connectionType = EditorTool.CONNECTION;
                    source = map.get(e.getSource());
                    target = map.get(e.getTarget());
                }
                // A correlation entry is created with its endpoints reversed, running from its
                // target to its source.
                case CORELLATION_CONNECTION -> {
                    connectionType = EditorTool.CBSEM_CORRELATION_CONNECTION;
                    source = map.get(e.getTarget());
                    target = map.get(e.getSource());
                }
            }

            if (connectionType != null) {
                // These checks run only when assertions are enabled; otherwise an unknown position
                // reaches createConnection as null.
                assert source != null;
                assert target != null;
                var cn = ConnectionFactory.createConnection(source, target, document, connectionType);
                cn.setTopConnection(ConfigValue.ofText(e.getStyle()));
                document.addGroup(cn);
            }
        }

        var vars = document.getVariables();
        // Each minimum is taken over all nodes added to the document, and defaults to 0 when there
        // are none, so an empty document is not shifted.
        var minX = vars.stream()
                .mapToDouble(ModelNode::getX).min()
                .orElse(0);
        var minY = vars.stream()
                .mapToDouble(ModelNode::getY).min()
                .orElse(0);

        // shift everything so that no node has a negative coordinate
        if (minX < 0 || minY < 0) {
            // For example, minX -40 and minY 10 give mx 40 and my 0, which moves every node right
            // by 40.
            var mx = minX < 0 ? Math.abs(minX) : 0;
            var my = minY < 0 ? Math.abs(minY) : 0;

            vars.forEach(v -> {
                var bounds = v.getBounds();
                v.setBounds(bounds.withPosition(bounds.getX() + mx, bounds.getY() + my));
            });
        }

        for (var lv : document.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE)) {
            lv.setIndicatorAlignment(sideOf(lv));
        }
        DefaultStyleFactory.getInstance().createStyleSheet(PathColorScheme.DEFAULT, document.flattenElements(), true, true);

        return document;
    }

    // side of the latent variable on which its indicators lie
    private AlignmentPosition sideOf(ModelNode lv) {
        // Only manifest-variable neighbours count, so error terms and other latent variables do
        // not affect the side.
        var neighbours = lv.neighbours(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);

        var x = lv.getX();
        var y = lv.getY();
        // With no indicators, all four bounds are 0, so a latent variable at x 50 gets LEFT.
        var minX = neighbours.stream().mapToDouble(ModelNode::getX).min().orElse(0);
        var maxX = neighbours.stream().mapToDouble(ModelNode::getX).max().orElse(0);
        var minY = neighbours.stream().mapToDouble(ModelNode::getY).min().orElse(0);
        var maxY = neighbours.stream().mapToDouble(ModelNode::getY).max().orElse(0);

        // Horizontal placement is checked before vertical; a latent variable at x 300 with
        // indicators at x 100 to 200 returns LEFT.
        if (x > maxX) {
            return AlignmentPosition.LEFT;
        }
        if (x < minX) {
            return AlignmentPosition.RIGHT;
        }
        if (y > maxY) {
            return AlignmentPosition.TOP;
        }
        if (y < minY) {
            return AlignmentPosition.BOTTOM;
        }

        // When the latent variable lies within the indicators' x and y ranges, it falls back to
        // BOTTOM.
        return AlignmentPosition.BOTTOM;
    }
}
