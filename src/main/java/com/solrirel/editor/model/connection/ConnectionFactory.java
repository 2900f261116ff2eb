/*
 * Static helpers that build documents, nodes and connections ready for the editor. Every node and
 * connection takes a fresh id from the document passed in. Each also gets a style sheet for that
 * document's current theme, so the document must exist first; createContext builds one.
 * Connections either take an explicit type or look one up in connectionTypeMappings by source
 * type, target type and tool. Nodes are centred on the requested point. When their type may have
 * movable children, they also get an indicator side chosen by where that point lies against the
 * document's construct nodes.
 */
package com.solrirel.editor.model.connection;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.SemModelType;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.ui.dialog.NameEditModel;
import com.solrirel.licensing.actions.EditorTool;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Point2D;

import lombok.AllArgsConstructor;
import lombok.Data;

import static com.solrirel.api.model.ModelElementType.*;
import static com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN;
import static com.solrirel.licensing.actions.EditorTool.CBSEM_CORRELATION_CONNECTION;
import static com.solrirel.licensing.actions.EditorTool.CONNECTION;

/**
 * Helper class to create model documents, nodes and connections.
 */
public class ConnectionFactory {
    /**
     * One row of the lookup table. Source and target order matters, and the same pair may map to
     * different connection types depending on the tool.
     */
    @Data
    @AllArgsConstructor
    static class ConnectionTypeMapping {
        /**
         * Compared with == against the node's model type; as enum constants, equal types are the
         * same object.
         */
        private ModelElementType source;
        private ModelElementType target;
        /**
         * Every row names a tool, so a lookup with a null tool matches nothing.
         */
        private EditorTool tool;
        /**
         * Rows for opposite directions may share one type: LATENT_VARIABLE to
         * STANDARD_MANIFEST_VARIABLE and the reverse both give CONNECTION_BETWEEN_LV_AND_MV. The
         * direction then survives only in the source and target given to the Connection.
         */
        private ModelElementType connectionType;
    }

    // Connection type to use for each combination of source type, target type and editor tool.
    public static ConnectionTypeMapping[] connectionTypeMappings = new ConnectionTypeMapping[]{
            new ConnectionTypeMapping(LATENT_VARIABLE, LATENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_LV_AND_LV),
            new ConnectionTypeMapping(LATENT_VARIABLE, STANDARD_MANIFEST_VARIABLE, CONNECTION, CONNECTION_BETWEEN_LV_AND_MV),
            new ConnectionTypeMapping(STANDARD_MANIFEST_VARIABLE, LATENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_LV_AND_MV),
            new ConnectionTypeMapping(LATENT_VARIABLE, GAUSSIAN_COPULA, CONNECTION, CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION),
            new ConnectionTypeMapping(GAUSSIAN_COPULA, LATENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION),
            new ConnectionTypeMapping(REGRESSION_DEPENDENT_VARIABLE, REGRESSION_INDEPENDENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE),
            new ConnectionTypeMapping(REGRESSION_INDEPENDENT_VARIABLE, REGRESSION_DEPENDENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE),
            new ConnectionTypeMapping(REGRESSION_INTERCEPT, REGRESSION_DEPENDENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT),
            new ConnectionTypeMapping(PROCESS_MODEL_CONTROL_VARIABLE, PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, CONNECTION, CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV),
            new ConnectionTypeMapping(PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, PROCESS_MODEL_CONTROL_VARIABLE, CONNECTION, CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV),
            new ConnectionTypeMapping(PROCESS_MODEL_CONTROL_VARIABLE, PROCESS_MODEL_LATENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV),
            new ConnectionTypeMapping(PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_CONTROL_VARIABLE, CONNECTION, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV),
            new ConnectionTypeMapping(PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_LATENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV),
            new ConnectionTypeMapping(PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, CONNECTION, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV),
            new ConnectionTypeMapping(PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, PROCESS_MODEL_LATENT_VARIABLE, CONNECTION, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV),
            new ConnectionTypeMapping(CBSEM_LATENT_VARIABLE, CBSEM_LATENT_VARIABLE, CONNECTION, CBSEM_CONNECTION_BETWEEN_LV_AND_LV),
            new ConnectionTypeMapping(CBSEM_LATENT_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CONNECTION, CBSEM_CONNECTION_BETWEEN_LV_AND_MV),
            new ConnectionTypeMapping(CBSEM_LATENT_VARIABLE, CBSEM_ERROR_TERM, CONNECTION, CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM),
            new ConnectionTypeMapping(CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_LATENT_VARIABLE, CONNECTION, CBSEM_CONNECTION_BETWEEN_LV_AND_MV),
            new ConnectionTypeMapping(CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CONNECTION, CBSEM_CONNECTION_BETWEEN_MV_AND_MV),
            new ConnectionTypeMapping(CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_ERROR_TERM, CONNECTION, CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM),
            new ConnectionTypeMapping(CBSEM_ERROR_TERM, CBSEM_LATENT_VARIABLE, CONNECTION, CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM),
            new ConnectionTypeMapping(CBSEM_ERROR_TERM, CBSEM_STANDARD_MANIFEST_VARIABLE, CONNECTION, CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM),
            new ConnectionTypeMapping(CBSEM_LATENT_VARIABLE, CBSEM_LATENT_VARIABLE, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV),
            new ConnectionTypeMapping(CBSEM_LATENT_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV),
            new ConnectionTypeMapping(CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_LATENT_VARIABLE, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV),
            new ConnectionTypeMapping(CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV),
            new ConnectionTypeMapping(CBSEM_ERROR_TERM, CBSEM_ERROR_TERM, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM),
            new ConnectionTypeMapping(CBSEM_ERROR_TERM, CBSEM_LATENT_VARIABLE, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV),
            new ConnectionTypeMapping(CBSEM_LATENT_VARIABLE, CBSEM_ERROR_TERM, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV),
            new ConnectionTypeMapping(CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_ERROR_TERM, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV),
            new ConnectionTypeMapping(CBSEM_ERROR_TERM, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_CORRELATION_CONNECTION, CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV),
            new ConnectionTypeMapping(GSCA_LATENT_VARIABLE, GSCA_LATENT_VARIABLE, CONNECTION, GSCA_CONNECTION_BETWEEN_LV_AND_LV),
            new ConnectionTypeMapping(GSCA_LATENT_VARIABLE, GSCA_STANDARD_MANIFEST_VARIABLE, CONNECTION, GSCA_CONNECTION_BETWEEN_LV_AND_MV),
            new ConnectionTypeMapping(GSCA_STANDARD_MANIFEST_VARIABLE, GSCA_LATENT_VARIABLE, CONNECTION, GSCA_CONNECTION_BETWEEN_LV_AND_MV)
    };

    /**
     * Chooses the side for the indicators of a new node, depending on where the position lies
     * relative to the existing construct nodes of the document.
     */
    private static AlignmentPosition computeIndicatorSide(ModelDocument document, Point2D point) {
        // Only nodes whose role is one of the editor type's construct model types decide the side.
        List<ModelNode> nodes = document.getVariablesByRoles(document.getEditorType().getConstructModelTypes());
        // A missing position is treated as (100, 100), the same spot createNode uses for the
        // top-left corner when no position is given.
        if (point == null) {
            point = new Point2D(100, 100);
        }
        double x = point.getX();
        double y = point.getY();
        // The box spans only the nodes' x and y values; their widths and heights are not added, so
        // it may be smaller than the area the nodes cover.
        if (!nodes.isEmpty()) {
            // getAsDouble cannot fail here because the list is known to be non-empty.
            double minX = nodes.stream().mapToDouble(ModelNode::getX).min().getAsDouble();
            double maxX = nodes.stream().mapToDouble(ModelNode::getX).max().getAsDouble();
            double minY = nodes.stream().mapToDouble(ModelNode::getY).min().getAsDouble();
            double maxY = nodes.stream().mapToDouble(ModelNode::getY).max().getAsDouble();
            // The horizontal checks come first, so a point both right of and below all construct
            // nodes gets RIGHT. A point inside the nodes' bounding box, edges included, falls
            // through to RIGHT, as does a document with no construct nodes.
            if (x > maxX) return AlignmentPosition.RIGHT;
            // With construct nodes at x 50 to 400 and y 80 to 300: (500, 500) gives RIGHT on the
            // line before, (20, 120) gives LEFT, (200, 350) BOTTOM and (200, 20) TOP. (200, 200)
            // falls through to RIGHT.
            if (x < minX) return AlignmentPosition.LEFT;
            if (y > maxY) return AlignmentPosition.BOTTOM;
            if (y < minY) return AlignmentPosition.TOP;
        }
        return AlignmentPosition.RIGHT;
    }

    /**
     * Model types are read from both nodes inside the filter, so a null source or target fails
     * with NullPointerException before any row is matched.
     */
    private static ModelElementType findConnectionType(ModelNode source, ModelNode target, EditorTool tool) {
        // The first entry matching source type, target type and tool wins. Pairs are directional,
        // so a reverse connection is allowed only where the table lists it too; an intercept may
        // connect to a dependent variable but not the other way round. Throws
        // IllegalArgumentException when nothing matches, printing a null tool as an empty string.
        return Arrays.stream(connectionTypeMappings)
                .filter(mapping -> mapping.source == source.getModelType()
                        && mapping.target == target.getModelType()
                        && mapping.tool == tool
                )
                .map(ConnectionTypeMapping::getConnectionType)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        //language=TEXT
                        "No connection possible between %s and %s with tool %s",
                        source.getModelType(), target.getModelType(), tool != null ? tool.name() : ""
                ))
                );
    }

    /**
     * Uses the given type as is, without checking it against connectionTypeMappings.
     */
    public static Connection createConnection(ModelElementType type,
                                                                                                      ModelNode source,
                                                                                                      ModelNode target,
                                                                                                      ModelDocument document) {
        // Both ways of building a connection work the same here and differ only in where the type
        // comes from; the id is drawn from the document argument.
        Connection c = new Connection(
                document.newUniqueId(),
                type,
                source,
                target
        );
        // Styling needs the finished connection, so it follows the constructor. It uses the theme
        // the document holds at this moment; a theme set later is not applied by this method.
        DefaultStyleFactory.getInstance().createStyleSheet(document.getThemeType(), c, true, true);
        return c;
    }

    /**
     * Suits any pair the table lists under CONNECTION. CBSEM pairs that have only a correlation
     * row, such as two CBSEM_ERROR_TERM nodes, throw through this overload.
     */
    public static Connection createConnection(ModelNode source,
                                                                                                      ModelNode target,
                                                                                                      ModelDocument document) {
        // Always passes the plain CONNECTION tool, so the correlation entries of the table are
        // never chosen through this overload.
        return createConnection(source, target, document, EditorTool.CONNECTION);
    }

    /**
     * The tool decides between rows that share a node pair. Two CBSEM_LATENT_VARIABLE nodes give
     * CBSEM_CONNECTION_BETWEEN_LV_AND_LV with CONNECTION, and
     * CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV with CBSEM_CORRELATION_CONNECTION.
     */
    public static Connection createConnection(ModelNode source,
                                                                                                      ModelNode target,
                                                                                                      ModelDocument document, EditorTool tool) {
        // These run only with assertions enabled; otherwise a null tool matches no table entry and
        // findConnectionType throws IllegalArgumentException.
        assert tool != null;
        // With assertions off, a tool other than CONNECTION or CBSEM_CORRELATION_CONNECTION
        // matches no table row and ends in IllegalArgumentException.
        assert tool.isConnectionTool();
        // Java evaluates arguments left to right, so newUniqueId() runs before findConnectionType;
        // an id is drawn even when the lookup throws and no connection is built.
        Connection c = new Connection(
                document.newUniqueId(),
                findConnectionType(source, target, tool),
                source,
                target
        );
        DefaultStyleFactory.getInstance().createStyleSheet(document.getThemeType(), c, true, true);
        return c;
    }

    /**
     * Passes no position, so the node's top-left corner is (100, 100). For types with movable
     * children, the indicator side is judged from (100, 100) as well.
     */
    public static ModelNode createNode(ModelElementType type,
                                                                           ModelDocument document,
                                                                           String name) {
        return createNode(type, document, name, null);
    }

    /**
     * Requires a document, which supplies the id, the theme for styling and the construct nodes
     * used to pick an indicator side.
     */
    public static ModelNode createNode(ModelElementType type,
                                                                           ModelDocument document,
                                                                           String name, Point2D position) {
        // Checked only with assertions enabled; otherwise a null document fails with a
        // NullPointerException at newUniqueId().
        assert document != null;
        // A null type reaches the ModelNode constructor unchecked; if that accepts it, the later
        // hasCharacteristic call throws NullPointerException.
        ModelNode node = new ModelNode(
                document.newUniqueId(),
                type
        );
        // Linking the parent comes before all later steps, so the node already points at its
        // document when its style sheet is made.
        node.setParent(document);
        DefaultStyleFactory.getInstance().createStyleSheet(document.getThemeType(), node, true, true);
        node.setName(name);
        // The name is stored unchanged while the caption gets the sanitized form.
        node.setCaption(NameEditModel.sanitizeName(name));
        // Center the node on the given position
        double left = position != null ? position.getX() - node.getWidth() / 2 : 100;
        // With position (300, 200) and a 120 by 60 node, the top-left becomes (240, 170). Without
        // a position the top-left is fixed at (100, 100) and the node is not centred. Width and
        // height are read after the style sheet has been created.
        double top = position != null ? position.getY() - node.getHeight() / 2 : 100;
        node.setBounds(node.getBounds().withPosition(left, top));
        // Only types that may have movable children get an indicator side and alphabetical
        // indicator order.
        if (type.hasCharacteristic(MAY_HAVE_MOVABLE_CHILDREN)) {
            // Receives the requested position, possibly null, not the computed top-left corner.
            node.setIndicatorAlignment(computeIndicatorSide(document, position));
            node.setIndicatorSortOrder(IndicatorSortOrder.ALPHABETICALLY);
        }
        // Reached for every type. Types without MAY_HAVE_MOVABLE_CHILDREN keep the indicator
        // alignment and sort order they had after construction.
        return node;
    }

    /**
     * Makes the starting document that createNode and createConnection need for ids and theme. Its
     * model type is fixed here, and its theme is always PathColorScheme.DEFAULT.
     */
    public static ModelDocument createContext(SemModelType modelType) {
        // Document version derived from the digits of the version string
        double version = Double.parseDouble("4.1.1.1".replaceAll("[^0-9]", "")) / 1000.;
        // Stripping the non-digits leaves 4111, so the version is 4111 / 1000 = 4.111.
        ModelDocument context = new ModelDocument(modelType, version);
        // The theme is set before the style sheet is created because createStyleSheet is passed
        // getThemeType(); nodes and connections created later read the same theme.
        context.setThemeType(PathColorScheme.DEFAULT);
        DefaultStyleFactory.getInstance().createStyleSheet(context.getThemeType(), context, true, true);
        return context;
    }
}
