/*
 * Builds ChangeSets that restyle diagram elements from one of two style sheets, which a single
 * shared instance prebuilds. Both methods look up the ThemeTemplate for the requested color
 * scheme. They then make one pass over the element list for each element kind and add a
 * PropertyBinding for every styled attribute to a fresh ChangeSet. createStyleSheet sets shape,
 * size, colors, border width and fonts, and can add margins and markers. createColorSheet binds
 * only background, text and border colors, and also styles labels that appear in the list on their
 * own. Nothing is applied here; the caller receives the ChangeSet.
 */
package com.solrirel.crypto;

import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.preferences.ConnectionStyle;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.license4.JobScheduler;
import com.solrirel.diagram.core.ElementStyle;
import com.solrirel.diagram.core.ThemeTemplate;
import com.solrirel.diagram.style.DefaultStyleSheetFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultStyleFactory implements JobScheduler {

  /**
   * Created during class initialization, so getInstance returns an instance whose style sheets are
   * already built.
   */
  private static JobScheduler instance = new DefaultStyleFactory();

  public static JobScheduler getInstance() {
    return instance;
  }

  /**
   * Only DEFAULT and BLACK_AND_WHITE are put here. HashMap.get returns null for any other scheme,
   * and the first document, node or connection in the list would then throw NullPointerException
   * when the template is used.
   */
  private Map<PathColorScheme, ThemeTemplate> styleSheets = new HashMap<>();

  /**
   * Each style sheet is built once here; afterwards the methods only read the map.
   */
  private DefaultStyleFactory() {
    styleSheets.put(PathColorScheme.DEFAULT, new DefaultStyleSheetFactory(PathColorScheme.DEFAULT).buildStyleSheet());
    styleSheets.put(PathColorScheme.BLACK_AND_WHITE, new DefaultStyleSheetFactory(PathColorScheme.BLACK_AND_WHITE).buildStyleSheet());
  }

  /**
   * Full restyle: each element is bound to every attribute its style provides, with two flags that
   * widen the result.
   */
  @Override
  public ChangeSet createStyleSheet(List<? extends StyledElement> canvasElementList, PathColorScheme colorScheme, boolean useAutoFix, boolean addWontMoveMarkers) {
    // Edits are appended in pass order: documents, then nodes with their external labels, then
    // connections with their labels, then markers. The position of an element in the input list
    // affects ordering only within its own pass.
    ChangeSet changeSet = new ChangeSet();
    ThemeTemplate lookAndFeels = styleSheets.get(colorScheme);
    canvasElementList.stream()
      .filter(ModelDocument.class::isInstance)
      .map(ModelDocument.class::cast)
      .forEach(document -> {
        // A document takes only the background color from the node style of its model type.
        changeSet.add(PropertyBinding.bindBackgroundColor(document, lookAndFeels.getNodeLookAndFeel(document.getModelType()).getBackgroundColor()));
      });
    canvasElementList.stream()
      .filter(ModelNode.class::isInstance)
      .map(ModelNode.class::cast)
      .forEach(node -> {
      ElementStyle elementStyle = lookAndFeels.getNodeLookAndFeel(node.getModelType());
      changeSet.add(PropertyBinding.bindShape(node, elementStyle.getShape()));
      // The margin is bound only in auto-fix mode; otherwise the node keeps its current margin.
      if (useAutoFix) {
        changeSet.add(PropertyBinding.bindMargin(node, elementStyle.getMargin()));
      }
      // The new bounds come from the node's current bounds via withSize, using the style's width
      // and height. intValue truncates fractional sizes, so a width of 120.7 becomes 120.
      changeSet.add(PropertyBinding.bindElementValue(node, node.getBounds().withSize(elementStyle.getWidth().intValue(), elementStyle.getHeight().intValue())));
      changeSet.add(PropertyBinding.bindBackgroundColor(node, elementStyle.getBackgroundColor()));
      changeSet.add(PropertyBinding.bindInnerTextColor(node, elementStyle.getInnerTextColor()));
      changeSet.add(PropertyBinding.bindBorderColor(node, elementStyle.getBorderColor()));
      changeSet.add(PropertyBinding.bindBorderWidth(node, elementStyle.getBorderWidth().intValue()));
      changeSet.add(PropertyBinding.bindFontSize(node, elementStyle.getFontSize().intValue()));
      changeSet.add(PropertyBinding.bindFontItalic(node, elementStyle.getFontItalic()));
      changeSet.add(PropertyBinding.bindFontBold(node, elementStyle.getFontBold()));
      // The external label is optional and, when present, gets the label style of the node's type
      // rather than the node's own colors.
      ExternalLabel externalLabel = node.getExternalLabel();
      if (externalLabel != null) {
        ElementStyle.LabelStyle labelStyle = elementStyle.getLabelStyle();
        changeSet.add(PropertyBinding.bindBackgroundColor(externalLabel, labelStyle.getBackgroundColor()));
        changeSet.add(PropertyBinding.bindInnerTextColor(externalLabel, labelStyle.getInnerTextColor()));
        changeSet.add(PropertyBinding.bindBorderColor(externalLabel, labelStyle.getBorderColor()));
        changeSet.add(PropertyBinding.bindBorderWidth(externalLabel, labelStyle.getBorderWidth().intValue()));
        changeSet.add(PropertyBinding.bindFontSize(externalLabel, labelStyle.getFontSize().intValue()));
        changeSet.add(PropertyBinding.bindFontItalic(externalLabel, labelStyle.getFontItalic()));
        changeSet.add(PropertyBinding.bindFontBold(externalLabel, labelStyle.getFontBold()));
      }
    });
    canvasElementList.stream()
      .filter(Connection.class::isInstance)
      .map(Connection.class::cast)
      .forEach(connector -> {

      // The style is resolved from the connection's model type, independently of the styles of the
      // nodes it joins.
      ConnectionStyle connectionLookAndFeel = lookAndFeels.getConnectionLookAndFeel(connector.getModelType());
      changeSet.add(PropertyBinding.bindLineStyle(connector, connectionLookAndFeel.getLineStyle()));
      changeSet.add(PropertyBinding.bindRoutingStyle(connector, connectionLookAndFeel.getRoutingStyle()));
      changeSet.add(PropertyBinding.bindSourceDecoration(connector, connectionLookAndFeel.getSourceDecoration()));
      changeSet.add(PropertyBinding.bindTargetDecoration(connector, connectionLookAndFeel.getTargetDecoration()));
      changeSet.add(PropertyBinding.bindBorderColor(connector, connectionLookAndFeel.getBorderColor()));
      changeSet.add(PropertyBinding.bindBorderWidth(connector, connectionLookAndFeel.getBorderWidth().intValue()));
      // The connection label is optional; without one, only the six connection attributes above
      // are bound.
      LabelNode labelNode = connector.getLabel();
      if (labelNode != null) {
        ConnectionStyle.ConnectionLabelLookAndFeel connectionLabelLookAndFeel = connectionLookAndFeel.getLabelLookAndFeel();
        changeSet.add(PropertyBinding.bindBackgroundColor(labelNode, connectionLabelLookAndFeel.getBackgroundColor()));
        changeSet.add(PropertyBinding.bindInnerTextColor(labelNode, connectionLabelLookAndFeel.getInnerTextColor()));
        changeSet.add(PropertyBinding.bindBorderColor(labelNode, connectionLabelLookAndFeel.getBorderColor()));
        changeSet.add(PropertyBinding.bindBorderWidth(labelNode, connectionLabelLookAndFeel.getBorderWidth().intValue()));
        changeSet.add(PropertyBinding.bindFontSize(labelNode, connectionLabelLookAndFeel.getFontSize().intValue()));
        changeSet.add(PropertyBinding.bindFontItalic(labelNode, connectionLabelLookAndFeel.getFontItalic()));
        changeSet.add(PropertyBinding.bindFontBold(labelNode, connectionLabelLookAndFeel.getFontBold()));
      }
    });
    // Example: a node type that has MAY_HAVE_MOVABLE_CHILDREN but also MOVE_WITH_LV gets no
    // marker. A type with MAY_HAVE_MOVABLE_CHILDREN and neither move characteristic gets one
    // AddMarkerEdit for each node of that type in the list.
    if (addWontMoveMarkers) {
      // mark containers whose children are not moved together with them
      canvasElementList.stream()
        .filter(ModelNode.class::isInstance)
        .map(ModelNode.class::cast)
        .filter(t -> t.getModelType().hasCharacteristic(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN))
        .filter(t -> !t.getModelType().hasCharacteristic(ModelCharacteristic.MOVE_WITH_MV))
        .filter(t -> !t.getModelType().hasCharacteristic(ModelCharacteristic.MOVE_WITH_LV))
        .forEach(t -> changeSet.add(new AddMarkerEdit(t)));
    }
    // An empty list, or a list with none of the handled kinds, yields an empty ChangeSet.
    return changeSet;
  }

  /**
   * Color-only restyle: shape, size, margin, border width, fonts, line style, routing and
   * decorations are left as they are.
   */
  @Override
  public ChangeSet createColorSheet(List<? extends StyledElement> canvasElementList, PathColorScheme colorScheme) {
    ChangeSet changeSet = new ChangeSet();
    ThemeTemplate lookAndFeels = styleSheets.get(colorScheme);
    canvasElementList.stream()
      .filter(ModelDocument.class::isInstance)
      .map(ModelDocument.class::cast)
      .forEach(document -> {
        changeSet.add(PropertyBinding.bindBackgroundColor(document, lookAndFeels.getNodeLookAndFeel(document.getModelType()).getBackgroundColor()));
      });
    canvasElementList.stream()
      .filter(ModelNode.class::isInstance)
      .map(ModelNode.class::cast)
      .forEach(node -> {
      ElementStyle elementStyle = lookAndFeels.getNodeLookAndFeel(node.getModelType());
      changeSet.add(PropertyBinding.bindBackgroundColor(node, elementStyle.getBackgroundColor()));
      changeSet.add(PropertyBinding.bindInnerTextColor(node, elementStyle.getInnerTextColor()));
      changeSet.add(PropertyBinding.bindBorderColor(node, elementStyle.getBorderColor()));
      ExternalLabel externalLabel = node.getExternalLabel();
      if (externalLabel != null) {
        ElementStyle.LabelStyle labelStyle = elementStyle.getLabelStyle();
        changeSet.add(PropertyBinding.bindBackgroundColor(externalLabel, labelStyle.getBackgroundColor()));
        changeSet.add(PropertyBinding.bindInnerTextColor(externalLabel, labelStyle.getInnerTextColor()));
        changeSet.add(PropertyBinding.bindBorderColor(externalLabel, labelStyle.getBorderColor()));
      }
    });
    // External labels can also appear in the list by themselves. If both a node and its external
    // label are listed, the label gets two sets of the same color bindings, one from the node pass
    // above and one here.
    canvasElementList.stream()
      .filter(ExternalLabel.class::isInstance)
      .map(ExternalLabel.class::cast)
      .forEach(externalLabel -> {
      // The label style is resolved from the model type of the element returned by getCanvas, so
      // the result matches what the node pass gives that label.
      ElementStyle.LabelStyle labelStyle = lookAndFeels.getNodeLookAndFeel(externalLabel.getCanvas().getModelType()).getLabelStyle();
      changeSet.add(PropertyBinding.bindBackgroundColor(externalLabel, labelStyle.getBackgroundColor()));
      changeSet.add(PropertyBinding.bindInnerTextColor(externalLabel, labelStyle.getInnerTextColor()));
      changeSet.add(PropertyBinding.bindBorderColor(externalLabel, labelStyle.getBorderColor()));
    });
    // For connections, only the border color is rebound, which gives the line its color.
    canvasElementList.stream()
      .filter(Connection.class::isInstance)
      .map(Connection.class::cast)
      .forEach(connector -> {
      ConnectionStyle connectionLookAndFeel = lookAndFeels.getConnectionLookAndFeel(connector.getModelType());
      changeSet.add(PropertyBinding.bindBorderColor(connector, connectionLookAndFeel.getBorderColor()));
      LabelNode labelNode = connector.getLabel();
      if (labelNode != null) {
        ConnectionStyle.ConnectionLabelLookAndFeel connectionLabelLookAndFeel = connectionLookAndFeel.getLabelLookAndFeel();
        changeSet.add(PropertyBinding.bindBackgroundColor(labelNode, connectionLabelLookAndFeel.getBackgroundColor()));
        changeSet.add(PropertyBinding.bindInnerTextColor(labelNode, connectionLabelLookAndFeel.getInnerTextColor()));
        changeSet.add(PropertyBinding.bindBorderColor(labelNode, connectionLabelLookAndFeel.getBorderColor()));
      }
    });
    // Connection labels listed directly resolve their style through the owning connector's model
    // type.
    canvasElementList.stream()
      .filter(LabelNode.class::isInstance)
      .map(LabelNode.class::cast)
      .forEach(labelNode -> {
      // If a label and its connector are both listed, the label is bound twice with the same
      // values, first in the connection pass and then here.
      ConnectionStyle.ConnectionLabelLookAndFeel connectionLabelLookAndFeel = lookAndFeels.getConnectionLookAndFeel(labelNode.getOwner().getModelType()).getLabelLookAndFeel();
      changeSet.add(PropertyBinding.bindBackgroundColor(labelNode, connectionLabelLookAndFeel.getBackgroundColor()));
      changeSet.add(PropertyBinding.bindInnerTextColor(labelNode, connectionLabelLookAndFeel.getInnerTextColor()));
      changeSet.add(PropertyBinding.bindBorderColor(labelNode, connectionLabelLookAndFeel.getBorderColor()));
    });
    // The ChangeSet holds bindings only for the three color attributes, plus the document
    // background.
    return changeSet;
  }

}
