/*
 * Holds a fixed table of default styles for each node and connection type listed in buildTheme,
 * one table per path color scheme, and checks whether a saved model document still uses those
 * defaults. The private constructor builds one ThemeTemplate per scheme by calling buildTheme with
 * a pair of color mappers. buildTheme passes per-type lambdas to buildNodeStyle and
 * buildConnectionStyle, which fill builders and attach a label style to each result. The scheme
 * map is filled once, when the eagerly created singleton is constructed, and is only read
 * afterwards. matchesTheme looks up the document's scheme, then walks its variables and groups,
 * comparing colors with a small tolerance through colorsSimilar and every other property exactly.
 */
package com.solrirel.api.legacy;

import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.RoutingStyle;
import com.solrirel.api.preferences.ConnectionStyle;
import com.solrirel.diagram.core.ThemeTemplate;
import com.solrirel.diagram.core.ElementStyle;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import static com.solrirel.api.model.ModelElementType.*;
import static com.solrirel.api.model.ModelElementType.ShapeType.*;

/**
 * Callers reach the registry only through getInstance, because the constructor is private; apart
 * from styleByScheme the class keeps no state.
 */
public class StyleRegistry {

  /**
   * Compile-time constants, so they already hold their values when the static INSTANCE below runs
   * the constructor, whose lambdas read them. In the black-and-white scheme each value passed
   * through the from-mapper becomes BLACK_HEX and each value passed through the to-mapper becomes
   * WHITE_HEX.
   */
  private final static String BLACK_HEX = "#000000";
  private final static String WHITE_HEX = "#FFFFFF";

  /**
   * Created eagerly during class initialization, which the JVM runs once, so every caller shares
   * one fully built registry.
   */
  private final static StyleRegistry INSTANCE = new StyleRegistry();

  /**
   * Returns the shared registry; there is no lazy setup and no way to rebuild or reset it.
   */
  public static StyleRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Keyed by scheme. After the constructor puts DEFAULT and BLACK_AND_WHITE it is only read, by
   * matchesTheme; a scheme without an entry makes the get there return null.
   */
  private Map<PathColorScheme, ThemeTemplate> styleByScheme = new HashMap<>();

  /**
   * Builds both themes up front from the same buildTheme type table; only the mapper pair differs.
   * The identity mappers keep each listed color as written, so DEFAULT reproduces the literals in
   * buildTheme exactly.
   */
  private StyleRegistry() {
    // Scheme <=> mappers
    Function<String,String> defaultFromMapper = x -> x;
    Function<String,String> defaultToMapper = x -> x;
    styleByScheme.put(PathColorScheme.DEFAULT, buildTheme(PathColorScheme.DEFAULT, defaultFromMapper, defaultToMapper));
    // Constant mappers that ignore their argument: for example toMapper.apply("#1094FF") yields
    // WHITE_HEX and fromMapper.apply("#71BEFF") yields BLACK_HEX, so borders and text turn black
    // and fills turn white.
    Function<String,String> blackAndWhiteFromMapper = x -> BLACK_HEX;
    Function<String,String> blackAndWhiteToMapper = x -> WHITE_HEX;
    styleByScheme.put(PathColorScheme.BLACK_AND_WHITE, buildTheme(PathColorScheme.BLACK_AND_WHITE, blackAndWhiteFromMapper, blackAndWhiteToMapper));
  }

  /**
   * Returns true only if each variable and each group of the document, together with any label
   * attached to it, agrees with the style registered for its model type in the document's scheme,
   * and returns false at the first difference. The document's theme type must be a registered
   * scheme; otherwise styles is null and the first lookup throws, although a document with no
   * variables and no groups still returns true.
   */
  public boolean matchesTheme(
      ModelDocument document
  ) {

    // Only documents up to version 4109 are compared
    if (document.getVersion() > 4109)
      return false;

    // Newer documents have already returned false above, so the scheme lookup and all comparisons
    // below run only for documents at or under that version.
    ThemeTemplate styles = styleByScheme.get(document.getThemeType());
    // Declared once but reset to false at the top of each node and each connection iteration, so a
    // result never carries over from one element to the next.
    boolean mismatch;
    for (ModelNode node : document.getVariables()) {
      // Looks up the registered style for this variable's model type within the chosen scheme; the
      // result is dereferenced directly by the comparisons below.
      ElementStyle currentStyle = styles.getNodeLookAndFeel(node.getModelType());
      mismatch = false;
      // The non-short-circuit | evaluates every comparison even after one has failed. Colors use
      // the tolerant colorsSimilar, while border width, shape, font flags and font size must be
      // equal under Objects.equals, so a value that is null on only one side counts as a mismatch.
      mismatch = mismatch | !colorsSimilar(node.getBackgroundColor(), currentStyle.getBackgroundColor());
      mismatch = mismatch | !colorsSimilar(node.getBorderColor(), currentStyle.getBorderColor());
      mismatch = mismatch | !colorsSimilar(node.getInnerTextColor(), currentStyle.getInnerTextColor());
      mismatch = mismatch | !Objects.equals(node.getBorderWidth(), currentStyle.getBorderWidth());
      mismatch = mismatch | !Objects.equals(node.getShape(), currentStyle.getShape());
      mismatch = mismatch | !Objects.equals(node.getFontBold(), currentStyle.getFontBold());
      mismatch = mismatch | !Objects.equals(node.getFontItalic(), currentStyle.getFontItalic());
      mismatch = mismatch | !Objects.equals(node.getFontSize(), currentStyle.getFontSize());
      // Returning here skips the external label check whenever the node's own properties already
      // differ.
      if (mismatch)
        return false;
      // The label style is read even for nodes without an external label, but it is only used
      // inside the check below.
      ElementStyle.LabelStyle labelStyle = currentStyle.getLabelStyle();
      ExternalLabel externalLabel = node.getExternalLabel();
      // A variable without an external label passes on its node properties alone; mismatch is
      // still false on entry here because of the early return above.
      if (externalLabel != null) {
        mismatch = mismatch | !colorsSimilar(externalLabel.getBackgroundColor(), labelStyle.getBackgroundColor());
        mismatch = mismatch | !colorsSimilar(externalLabel.getBorderColor(), labelStyle.getBorderColor());
        mismatch = mismatch | !colorsSimilar(externalLabel.getInnerTextColor(), labelStyle.getInnerTextColor());
        mismatch = mismatch | !Objects.equals(externalLabel.getBorderWidth(), labelStyle.getBorderWidth());
        mismatch = mismatch | !Objects.equals(externalLabel.getFontBold(), labelStyle.getFontBold());
        mismatch = mismatch | !Objects.equals(externalLabel.getFontItalic(), labelStyle.getFontItalic());
        mismatch = mismatch | !Objects.equals(externalLabel.getFontSize(), labelStyle.getFontSize());
      }
      // A label difference ends the whole check; otherwise the loop moves on to the next variable.
      if (mismatch)
        return false;
    }
    // Groups are compared as connections, against the connection styles of the same scheme.
    for (Connection connection : document.getGroups()) {
      ConnectionStyle currentConnectionLookAndFeel = styles.getConnectionLookAndFeel(connection.getModelType());
      mismatch = false;
      // When no connection style comes back for the type, nothing is compared and the connection
      // counts as matching.
      if (currentConnectionLookAndFeel != null) {
        // Line style is not among the compared fields; only line color, width, routing and the two
        // end decorations are checked for the connection itself.
        mismatch = mismatch | !colorsSimilar(connection.getBorderColor(), currentConnectionLookAndFeel.getBorderColor());
        mismatch = mismatch | !Objects.equals(connection.getBorderWidth(), currentConnectionLookAndFeel.getBorderWidth());
        mismatch = mismatch | !Objects.equals(connection.getRoutingStyle(), currentConnectionLookAndFeel.getRoutingStyle());
        mismatch = mismatch | !Objects.equals(connection.getSourceDecoration(), currentConnectionLookAndFeel.getSourceDecoration());
        mismatch = mismatch | !Objects.equals(connection.getTargetDecoration(), currentConnectionLookAndFeel.getTargetDecoration());
        // Connection labels are checked against the label look-and-feel attached by
        // buildConnectionStyle, and only when the connection actually has a label.
        ConnectionStyle.ConnectionLabelLookAndFeel labelLookAndFeel = currentConnectionLookAndFeel.getLabelLookAndFeel();
        LabelNode labelNode = connection.getLabel();
        if (labelNode != null) {
          mismatch = mismatch | !colorsSimilar(labelNode.getBackgroundColor(), labelLookAndFeel.getBackgroundColor());
          mismatch = mismatch | !colorsSimilar(labelNode.getBorderColor(), labelLookAndFeel.getBorderColor());
          mismatch = mismatch | !colorsSimilar(labelNode.getInnerTextColor(), labelLookAndFeel.getInnerTextColor());
          mismatch = mismatch | !Objects.equals(labelNode.getBorderWidth(), labelLookAndFeel.getBorderWidth());
          mismatch = mismatch | !Objects.equals(labelNode.getFontBold(), labelLookAndFeel.getFontBold());
          mismatch = mismatch | !Objects.equals(labelNode.getFontItalic(), labelLookAndFeel.getFontItalic());
          mismatch = mismatch | !Objects.equals(labelNode.getFontSize(), labelLookAndFeel.getFontSize());
        }
      }
      // One differing connection or label makes the whole document a non-match.
      if (mismatch)
        return false;
    }

    // Reached only when no element differed, which includes a document with no variables and no
    // groups at all.
    return true;
  }

  /**
   * Two colors count as similar when both are exactly '#' plus six hex digits and the summed
   * absolute difference of their red, green and blue channels is at most 20. For example #000000
   * against #050505 gives 5+5+5 = 15, similar, while against #0A0A0A it gives 30, not similar. Any
   * other form, including null and eight-digit values such as the transparent color in buildTheme,
   * falls back to exact string equality, so two nulls match.
   */
  private static boolean colorsSimilar(String color1, String color2) {
    if (isHexColor(color1) && isHexColor(color2)) {
      final int deviation_max = 20;
      // Channels sit at positions 1-2, 3-4 and 5-6 after the '#'. isHexColor has already
      // guaranteed length 7 and hex digits, so each parse yields a value in 0..255.
      int r1 = Integer.parseInt(color1.substring(1, 3), 16);
      int g1 = Integer.parseInt(color1.substring(3, 5), 16);
      int b1 = Integer.parseInt(color1.substring(5, 7), 16);
      int r2 = Integer.parseInt(color2.substring(1, 3), 16);
      int g2 = Integer.parseInt(color2.substring(3, 5), 16);
      int b2 = Integer.parseInt(color2.substring(5, 7), 16);
      // The total ranges from 0 to 765. Under the limit of 20 a single channel may be off by 20,
      // or each of the three channels by 6, and the colors still match.
      int totalDeviation = Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);
      return totalDeviation <= deviation_max;
    } else
      return Objects.equals(color1, color2);
  }

  /**
   * Accepts only '#' followed by exactly six hex digits of either case, so '#fff', '#FFFFFF00' and
   * null are all rejected.
   */
  private static boolean isHexColor(String color) {
    return color != null && color.matches("^#([A-Fa-f0-9]{6})$");
  }

  /**
   * Builds one connection style. The model type is set before the style mapper runs; the label
   * mapper fills a separate label builder, and that label is built and attached before the outer
   * style is built. The assertion only runs when the JVM has assertions enabled.
   */
  private ConnectionStyle buildConnectionStyle(
      ModelElementType modelType,
      Consumer<ConnectionStyle.ConnectionStyleBuilder> styleMapper,
      Consumer<ConnectionStyle.ConnectionLabelLookAndFeel.ConnectionLabelLookAndFeelBuilder> labelStyleMapper
  ) {
    assert modelType.isConnectionType();
    ConnectionStyle.ConnectionStyleBuilder builder = ConnectionStyle.builder();
    builder.setModelType(modelType);
    ConnectionStyle.ConnectionLabelLookAndFeel.ConnectionLabelLookAndFeelBuilder labelBuilder = ConnectionStyle.ConnectionLabelLookAndFeel.builder();
    styleMapper.accept(builder);
    labelStyleMapper.accept(labelBuilder);
    // Attached even when the label mapper set nothing, so each style built here carries a label
    // look-and-feel from the label builder.
    builder.setLabelLookAndFeel(labelBuilder.build());
    return builder.build();
  }

  /**
   * Same pattern as buildConnectionStyle, for nodes: the style mapper fills the element builder
   * and the label mapper fills a label builder whose result is attached. Here the model type is
   * only checked by the assertion and is not set on the builder; the caller keys the result by
   * type in its map.
   */
  private ElementStyle buildNodeStyle(
      ModelElementType modelType,
      Consumer<ElementStyle.ElementStyleBuilder> styleMapper,
      Consumer<ElementStyle.LabelStyle.LabelStyleBuilder> labelStyleMapper
  ) {
    assert modelType.isNodeType();
    ElementStyle.ElementStyleBuilder builder = ElementStyle.builder();
    ElementStyle.LabelStyle.LabelStyleBuilder labelBuilder = ElementStyle.LabelStyle.builder();
    styleMapper.accept(builder);
    labelStyleMapper.accept(labelBuilder);
    builder.setLabelStyle(labelBuilder.build());
    return builder.build();
  }

  /**
   * Builds the complete style table for one scheme. Colors a scheme may swap go through fromMapper
   * (node borders and text, connection lines, label text and borders) or toMapper (node fills and
   * connection label backgrounds). Literals and the transparent constant bypass both mappers and
   * stay identical across schemes. Each model type is put once, and a second put for the same type
   * would replace the earlier entry.
   */
  private ThemeTemplate buildTheme(PathColorScheme colorScheme,
                                   Function<String,String> fromMapper,
                                   Function<String,String> toMapper) {
    Map<ModelElementType,ElementStyle> nodeStyles = new HashMap<>();
    Map<ModelElementType,ConnectionStyle> connectionStyles = new HashMap<>();
    // Has eight hex digits, so isHexColor rejects it and matchesTheme compares it as exact text.
    // It never passes through a mapper, so label backgrounds that use it keep this value in the
    // black-and-white scheme too.
    String transparent = "#FFFFFF00";

    // In the black-and-white scheme this fill becomes WHITE_HEX and the border and text become
    // BLACK_HEX; under the identity mappers the literals stay as written.
    nodeStyles.put(DONGLE, buildNodeStyle(DONGLE, b -> {
          b.setShape(CIRCLE);
          b.setWidth(10);
          b.setHeight(10);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#9980e6"));
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply(BLACK_HEX));
        },
        b -> {
          // Node label styles in this table set only background, bold and border width. Label
          // border and text colors are left unset, and matchesTheme still compares those unset
          // values against a node's external label.
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // The fill and text literals differ here, but in the black-and-white scheme they collapse to
    // black text on a white fill.
    nodeStyles.put(LATENT_VARIABLE, buildNodeStyle(LATENT_VARIABLE, b -> {
          b.setShape(CIRCLE);
          b.setWidth(70);
          b.setHeight(70);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#1094FF"));
          // The border literal equals WHITE_HEX, but it still goes through fromMapper, so the
          // black-and-white scheme turns it black.
          b.setBorderColor(fromMapper.apply("#FFFFFF"));
          b.setFontBold(true);
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#71BEFF"));
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // The text literal #331a80 is repeated as the line color and label background of the Gaussian
    // copula connection style below; editing one literal does not update the other.
    nodeStyles.put(GAUSSIAN_COPULA, buildNodeStyle(GAUSSIAN_COPULA, b -> {
          b.setShape(CIRCLE);
          b.setWidth(40);
          b.setHeight(40);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#9980e6"));
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#331a80"));
          b.setFontBold(true);
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // Border width 2 is compared exactly by matchesTheme, so a node saved with width 1 fails the
    // match even when all of its colors agree.
    nodeStyles.put(QUADRATIC_EFFECT, buildNodeStyle(QUADRATIC_EFFECT, b -> {
          b.setShape(CIRCLE);
          b.setWidth(40);
          b.setHeight(40);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#ffe658"));
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
          b.setInnerTextColor(fromMapper.apply("#dc914f"));
          b.setFontBold(true);
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // Text and fill are set to the same literal in the default scheme. The empty label mapper
    // below leaves the label builder untouched, so every label field compared later is whatever
    // that builder leaves unset.
    nodeStyles.put(STANDARD_MANIFEST_VARIABLE, buildNodeStyle(STANDARD_MANIFEST_VARIABLE, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(70);
          b.setHeight(25);
          b.setOpacity(20);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBackgroundColor(toMapper.apply("#ffff00"));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#ffff00"));
        },
        b -> {

        }));
    // Connection styles fix line style, routing, both end decorations, line color and width;
    // matchesTheme compares all of these except line style.
    connectionStyles.put(CONNECTION_BETWEEN_LV_AND_LV, buildConnectionStyle(CONNECTION_BETWEEN_LV_AND_LV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
        },
        b -> {
          // Connection label builders use unprefixed method names, unlike the set-prefixed node
          // label builder. A label border width of 0 is compared exactly.
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // The line color here is a literal and is not passed through a mapper, so it stays #000000 in
    // both schemes; only the label colors change in black-and-white.
    connectionStyles.put(CONNECTION_BETWEEN_LV_AND_MV, buildConnectionStyle(CONNECTION_BETWEEN_LV_AND_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor("#000000");
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // A dotted line with an ARROW head rather than FILLED_ARROW; the label mapper sets no border
    // color.
    connectionStyles.put(CONNECTION_FOR_PLS_MODERATION, buildConnectionStyle(CONNECTION_FOR_PLS_MODERATION, b -> {
          b.setLineStyle(LineStyle.DOT);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#829280"));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply("#829280"));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // The label text is WHITE_HEX passed through fromMapper and the fill goes through toMapper, so
    // the black-and-white scheme gives black text on a white label.
    connectionStyles.put(CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, buildConnectionStyle(CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, b -> {
          b.setLineStyle(LineStyle.DOT);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#331a80"));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#331a80"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // Follows the previous entry, using the QUADRATIC_EFFECT text literal #dc914f for both the
    // line color and the label fill.
    connectionStyles.put(CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, buildConnectionStyle(CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, b -> {
          b.setLineStyle(LineStyle.DOT);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#dc914f"));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#dc914f"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));

    // All four process-model node types below use RECTANGLE, and matchesTheme compares shape with
    // Objects.equals, so a saved process node with any other shape never matches.
    nodeStyles.put(PROCESS_MODEL_CONTROL_VARIABLE, buildNodeStyle(PROCESS_MODEL_CONTROL_VARIABLE, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(50);
          b.setHeight(50);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#d6d6d6"));
          b.setBorderColor(fromMapper.apply(WHITE_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply(BLACK_HEX));
          b.setFontBold(true);
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    nodeStyles.put(PROCESS_MODEL_LATENT_VARIABLE, buildNodeStyle(PROCESS_MODEL_LATENT_VARIABLE, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(50);
          b.setHeight(50);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#1094FF"));
          b.setBorderColor(fromMapper.apply(WHITE_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#71BEFF"));
          b.setFontBold(true);
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // Border width 5 is the largest node border in this table; the non-process QUADRATIC_EFFECT
    // above uses 2.
    nodeStyles.put(PROCESS_MODEL_QUADRATIC_EFFECT, buildNodeStyle(PROCESS_MODEL_QUADRATIC_EFFECT, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(40);
          b.setHeight(40);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#ffe658"));
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(5);
          b.setInnerTextColor(fromMapper.apply("#dc914f"));
          b.setFontBold(true);
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // No background color is set, so toMapper is never applied to this fill and it is the same in
    // both schemes. The fully qualified shape is the same RECTANGLE constant that the static
    // import provides.
    nodeStyles.put(PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, buildNodeStyle(PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, b -> {
          b.setShape(ModelElementType.ShapeType.RECTANGLE);
          b.setWidth(70);
          b.setHeight(25);
          b.setOpacity(20);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#C6C800"));
        },
        b -> {
        }));
    // Process connections between latent and control variables use the same solid, straight,
    // filled-arrow settings as the other latent-variable connections.
    connectionStyles.put(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV, buildConnectionStyle(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    connectionStyles.put(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, buildConnectionStyle(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // Both end decorations are NONE, and the line color is an unmapped literal, so only the label
    // differs between schemes.
    connectionStyles.put(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, buildConnectionStyle(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.NONE);
          b.setBorderColor("#000000");
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // The line color literal equals the PROCESS_MODEL_CONTROL_VARIABLE fill but bypasses the
    // mappers, so it keeps that value in both schemes.
    connectionStyles.put(CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV, buildConnectionStyle(CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.NONE);
          b.setBorderColor("#d6d6d6");
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // Same settings as the non-process quadratic-effect connection, under its own process-model
    // key.
    connectionStyles.put(CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, buildConnectionStyle(CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, b -> {
          b.setLineStyle(LineStyle.DOT);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#dc914f"));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#dc914f"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // Matches the PLS moderation entry, including a label without a border color.
    connectionStyles.put(CONNECTION_FOR_PROCESS_MODERATION, buildConnectionStyle(CONNECTION_FOR_PROCESS_MODERATION, b -> {
          b.setLineStyle(LineStyle.DOT);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#829280"));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply("#829280"));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // Opacity 100 and a label border width of 2 occur only on this type among the node entries
    // here.
    nodeStyles.put(REGRESSION_DEPENDENT_VARIABLE, buildNodeStyle(REGRESSION_DEPENDENT_VARIABLE, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(120);
          b.setHeight(40);
          b.setOpacity(100);
          b.setBackgroundColor(toMapper.apply("#2a78f5"));
          b.setBorderColor(fromMapper.apply(WHITE_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#2a78f5"));
          b.setFontBold(true);
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(2);
        }));
    // The fill and text literal is the same as the standard manifest variable's, but with a larger
    // box, bold text and opacity 35.
    nodeStyles.put(REGRESSION_INDEPENDENT_VARIABLE, buildNodeStyle(REGRESSION_INDEPENDENT_VARIABLE, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(120);
          b.setHeight(40);
          b.setOpacity(35);
          b.setBackgroundColor(toMapper.apply("#ffff00"));
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#ffff00"));
          b.setFontBold(true);
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // No font bold is set on the node, unlike the two regression variable types, so a saved
    // intercept must carry the builder's unset value to pass the exact font comparison.
    nodeStyles.put(REGRESSION_INTERCEPT, buildNodeStyle(REGRESSION_INTERCEPT, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(120);
          b.setHeight(40);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#C0C0C0"));
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#C0C0C0"));
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // A solid line with a filled arrow and a bold label; its line color and width must match
    // exactly apart from the color tolerance.
    connectionStyles.put(CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE, buildConnectionStyle(CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // A dotted line, unlike the solid dependent-to-independent connection, but it keeps the
    // FILLED_ARROW head.
    connectionStyles.put(CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT, buildConnectionStyle(CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT, b -> {
          b.setLineStyle(LineStyle.DOT);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // Same shape, size, opacity and colors as LATENT_VARIABLE, except that no font bold is set on
    // the node itself.
    nodeStyles.put(CBSEM_LATENT_VARIABLE, buildNodeStyle(CBSEM_LATENT_VARIABLE, b -> {
              b.setShape(CIRCLE);
              b.setWidth(70);
              b.setHeight(70);
              b.setOpacity(65);
              b.setBackgroundColor(toMapper.apply("#1094FF"));
              b.setBorderColor(fromMapper.apply(WHITE_HEX));
              b.setBorderWidth(1);
              b.setInnerTextColor(fromMapper.apply("#71BEFF"));
            },
            b -> {
              b.setBackgroundColor(transparent);
              b.setFontBold(true);
              b.setBorderWidth(1);
            }));
    // Like the process-model manifest entry, it sets no fill and leaves the label builder empty.
    nodeStyles.put(CBSEM_STANDARD_MANIFEST_VARIABLE, buildNodeStyle(CBSEM_STANDARD_MANIFEST_VARIABLE, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(70);
          b.setHeight(25);
          b.setOpacity(20);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#C6C800"));
        },
        b -> {
        }));
    // The only entry in this table that sets a font size, and matchesTheme requires saved
    // error-term nodes to carry exactly the same value.
    nodeStyles.put(CBSEM_ERROR_TERM, buildNodeStyle(CBSEM_ERROR_TERM, b -> {
          b.setShape(CIRCLE);
          b.setWidth(30);
          b.setHeight(30);
          b.setOpacity(25);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setFontSize(-3);
          b.setBorderWidth(1);
          b.setBackgroundColor(toMapper.apply("#9acccc"));
          b.setInnerTextColor(fromMapper.apply(BLACK_HEX));
        },
        b -> {
        }));
    // Repeats the other moderation entries under the CBSEM key.
    connectionStyles.put(CBSEM_CONNECTION_FOR_MODERATION, buildConnectionStyle(CBSEM_CONNECTION_FOR_MODERATION, b -> {
          b.setLineStyle(LineStyle.DOT);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#829280"));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply("#829280"));
          b.borderWidth(0);
          b.fontBold(true);
        }));
    // Unlike CONNECTION_BETWEEN_LV_AND_LV, its label mapper does not set fontBold.
    connectionStyles.put(CBSEM_CONNECTION_BETWEEN_LV_AND_LV, buildConnectionStyle(CBSEM_CONNECTION_BETWEEN_LV_AND_LV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    connectionStyles.put(CBSEM_CONNECTION_BETWEEN_LV_AND_MV, buildConnectionStyle(CBSEM_CONNECTION_BETWEEN_LV_AND_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // Uses the same solid filled-arrow settings as the CBSEM latent-to-manifest connection, with
    // line width 1.
    connectionStyles.put(CBSEM_CONNECTION_BETWEEN_MV_AND_MV, buildConnectionStyle(CBSEM_CONNECTION_BETWEEN_MV_AND_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // A DIAMOND target decoration, with a line color equal to the error-term fill. The label
    // border passes BLACK_HEX through fromMapper, so it is black in both schemes even though its
    // width is 0.
    connectionStyles.put(CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM, buildConnectionStyle(CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.DIAMOND);
          b.setBorderColor(fromMapper.apply("#9acccc"));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#9acccc"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    connectionStyles.put(CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM, buildConnectionStyle(CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.DIAMOND);
          b.setBorderColor(fromMapper.apply("#9acccc"));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#9acccc"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // Correlation connections use CURVED routing and ARROW heads at both ends, and matchesTheme
    // compares routing and both decorations exactly.
    connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV, buildConnectionStyle(CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.CURVED);
          b.setSourceDecoration(ConnectionDecorationType.ARROW);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          // fromMapper is applied twice here. For both mappers the constructor passes, a second
          // application returns the same result as the first, so the value equals the single
          // application used in the sibling entries.
          b.setBorderColor(fromMapper.apply(fromMapper.apply("#4CAF50")));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#4CAF50"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // This and the following correlation entries use line width 1, while the latent-to-latent
    // correlation above uses 2.
    connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV, buildConnectionStyle(CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.CURVED);
          b.setSourceDecoration(ConnectionDecorationType.ARROW);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#4CAF50"));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#4CAF50"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV, buildConnectionStyle(CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.CURVED);
          b.setSourceDecoration(ConnectionDecorationType.ARROW);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#4CAF50"));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#4CAF50"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // Differs from the neighbouring correlation entries only in its model type key.
    connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM, buildConnectionStyle(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.CURVED);
          b.setSourceDecoration(ConnectionDecorationType.ARROW);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#4CAF50"));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#4CAF50"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV, buildConnectionStyle(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.CURVED);
          b.setSourceDecoration(ConnectionDecorationType.ARROW);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#4CAF50"));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#4CAF50"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV, buildConnectionStyle(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.CURVED);
          b.setSourceDecoration(ConnectionDecorationType.ARROW);
          b.setTargetDecoration(ConnectionDecorationType.ARROW);
          b.setBorderColor(fromMapper.apply("#4CAF50"));
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply("#4CAF50"));
          b.innerTextColor(fromMapper.apply(WHITE_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // Same settings as CBSEM_LATENT_VARIABLE, under a separate key.
    nodeStyles.put(GSCA_LATENT_VARIABLE, buildNodeStyle(GSCA_LATENT_VARIABLE, b -> {
          b.setShape(CIRCLE);
          b.setWidth(70);
          b.setHeight(70);
          b.setOpacity(65);
          b.setBackgroundColor(toMapper.apply("#1094FF"));
          b.setBorderColor(fromMapper.apply(WHITE_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#71BEFF"));
        },
        b -> {
          b.setBackgroundColor(transparent);
          b.setFontBold(true);
          b.setBorderWidth(1);
        }));
    // Same settings as the CBSEM manifest entry, with no fill and an empty label mapper.
    nodeStyles.put(GSCA_STANDARD_MANIFEST_VARIABLE, buildNodeStyle(GSCA_STANDARD_MANIFEST_VARIABLE, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(70);
          b.setHeight(25);
          b.setOpacity(20);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(1);
          b.setInnerTextColor(fromMapper.apply("#C6C800"));
        },
        b -> {
        }));
    connectionStyles.put(GSCA_CONNECTION_BETWEEN_LV_AND_LV, buildConnectionStyle(GSCA_CONNECTION_BETWEEN_LV_AND_LV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(2);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // As in the other latent-to-manifest entries, the line color literal bypasses fromMapper.
    connectionStyles.put(GSCA_CONNECTION_BETWEEN_LV_AND_MV, buildConnectionStyle(GSCA_CONNECTION_BETWEEN_LV_AND_MV, b -> {
          b.setLineStyle(LineStyle.SOLID);
          b.setRoutingStyle(RoutingStyle.STRAIGHT);
          b.setSourceDecoration(ConnectionDecorationType.NONE);
          b.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);
          b.setBorderColor("#000000");
          b.setBorderWidth(1);
        },
        b -> {
          b.backgroundColor(toMapper.apply(WHITE_HEX));
          b.innerTextColor(fromMapper.apply(BLACK_HEX));
          b.borderColor(fromMapper.apply(BLACK_HEX));
          b.borderWidth(0);
        }));
    // The background is the unmapped transparent constant and the border width is 0, so only the
    // border and text colors change between schemes; the label mapper is empty.
    nodeStyles.put(ModelElementType.POSTIT, buildNodeStyle(POSTIT, b -> {
          b.setShape(RECTANGLE);
          b.setWidth(250);
          b.setHeight(100);
          b.setOpacity(65);
          b.setBorderColor(fromMapper.apply(BLACK_HEX));
          b.setBorderWidth(0);
          b.setBackgroundColor(transparent);
          b.setInnerTextColor(fromMapper.apply(BLACK_HEX));
        },
        b -> {
        }));
    // Built directly, without any mapper, so both schemes hold equivalent, mostly unset styles for
    // these two label types. buildNodeStyle and buildConnectionStyle are bypassed, including their
    // assertions and label attachment.
    nodeStyles.put(ModelElementType.NODE_EXTERNAL_LABEL, ElementStyle.builder().build());
    connectionStyles.put(ModelElementType.CONNECTION_LABEL, ConnectionStyle.builder().build());
    // The scheme is stored alongside both maps; matchesTheme later reads the maps through the
    // template's node and connection lookups.
    return new ThemeTemplate(colorScheme, nodeStyles, connectionStyles);
  }

}
