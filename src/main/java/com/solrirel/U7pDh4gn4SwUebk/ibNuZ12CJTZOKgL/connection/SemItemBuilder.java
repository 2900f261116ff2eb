/*
 * Supplies the editing rules for a model made of latent variables, manifest variables (indicators)
 * and error terms. It decides which connections may be drawn and builds undoable ChangeSets of
 * ToggleAction items for new connections, dropped indicator names and new latent groups. It also
 * repairs the document by adding, relabelling or removing error terms, widens a deletion to the
 * nodes and connections that depend on it, and provides observable label text for each node type.
 * The outer class keeps no state of its own. Only nodes and connections that have just been
 * created are edited directly; changes to existing elements are wrapped in actions.
 * FactorGroupBuilder collects new nodes and connections in lists and turns them into one
 * ChangeSet, queuing all nodes before any connections.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import com.solrirel.editor.model.connection.ConnectionFactory;

import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ConflictItem;
import com.solrirel.U7pDh4gn4SwUebk.licensing.IndicatorAlignmentAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ItemTransferAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.LayoutHelper;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelQueries;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelRootPart;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.editor.licensing.NodeSelectionAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.SlotUnlockAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.GreekLetter;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.Point;
import com.solrirel.licensing.actions.DragPayload;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing8.ErrorTermRules;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.VectorMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;

import org.apache.commons.lang3.StringUtils;

public class SemItemBuilder implements EditorBehavior {

   /**
    * Accepts only a payload with exactly one file name; otherwise it returns null, which
    * createItem passes straight back. That one string becomes the node's name, text and label in a
    * single change set, so dropping "x1" sets all three to "x1".
    */
   private ToggleAction buildLinks(ModelNode _node, DragPayload _dragPayload) {
      if (_dragPayload.getFiles().size() != 1) {
         return null;
      }

      final String text= _dragPayload.getFiles().get(0);
      ChangeSet nodeChange= new ChangeSet(true);

      nodeChange.add(PropertyBinding.bindElementName(_node, text));
      nodeChange.add(PropertyBinding.bindElementText(_node, text));
      nodeChange.add(PropertyBinding.bindElementLabel(_node, text));

      return nodeChange;
   }

   /**
    * Creates a moderation connection from the vertex to the label anchor of the given connection,
    * gives it product indicators as its indicator approach and styles it for the document's theme
    * type. It returns only the add command, wrapped in a change set, and checks nothing
    * beforehand.
    */
   @Override
   public ToggleAction createConnectorItems(ModelNode _vertex, Connection _connection, EditorTool _tool) {
      ChangeSet changeSet= new ChangeSet(true);

      final Connection otherConnection= new Connection(_vertex.getParent().newUniqueId(), ModelElementType.CBSEM_CONNECTION_FOR_MODERATION, _vertex, _connection.getLabelAnchor());
      otherConnection.setGenericIndicatorApproach(IndicatorApproach.PRODUCT_INDICATORS);
      DefaultStyleFactory.getInstance().createStyleSheet(_vertex.getParent().getThemeType(), otherConnection, true, true);
      changeSet.add(new AddConnectionCommand(_vertex.getParent(), otherConnection));

      return changeSet;
   }

   /**
    * Creates the connection through ConnectionFactory and returns its add command, followed by an
    * indicator alignment action when one applies. A null tool is treated as the plain connection
    * tool when the connection is created and when bendpoints are chosen.
    */
   @Override
   public ChangeSet createConnectionItems(ModelNode _source, ModelNode _target, EditorTool _tool) {
      ChangeSet changeSet= new ChangeSet(true);
      ModelDocument parent= _source.getParent();
      final EditorTool tool= _tool == null ? EditorTool.CONNECTION : _tool;
      // Bendpoints are needed only for the plain connection tool, and only when the target is
      // already linked back to the source, so that two opposite paths between the same pair get
      // separate lines.
      final boolean createBendpoints= tool == EditorTool.CONNECTION && _target.hasLinkWith(true, _source);
      Connection connection= ConnectionFactory.createConnection(_source, _target, _source.getParent(), tool);

      if (createBendpoints) {
         // The existing connection that runs from the target back to the source.
         Connection otherConnection= _target.getOutgoingTo(true, _source);

         // cross bendpoints only when needed - no layouts for existing bendpoints
         if (otherConnection.getPoints().isEmpty()) {
            // Both reference points are the top-left corners of the node bounds, not their
            // centres.
            Point2D srcPoint= new Point2D(_source.getBounds().getX(), _source.getBounds().getY());
            Point2D trgPoint= new Point2D(_target.getBounds().getX(), _target.getBounds().getY());

            // The new connection's bendpoint is stored relative to the source corner and is set
            // directly, because this connection only enters the document through the add command
            // further down.
            Point2D off1= VectorMath.pointAtDistance(srcPoint, trgPoint, 20).subtract(srcPoint);
            connection.addPoint(0, new Point(off1.getX(), off1.getY()));

            // The existing opposite connection already belongs to the document, so its bendpoint
            // is changed through a SlotUnlockAction in the change set. Its offset is measured from
            // the target corner and uses distance -20.
            Point2D off2= VectorMath.pointAtDistance(srcPoint, trgPoint, -20).subtract(trgPoint);
            changeSet.add(new SlotUnlockAction(otherConnection, new Point(off2.getX(), off2.getY()), 0));
         }
      }

      // Two correlated error terms whose single latent neighbours are already linked to each other
      // get a top connection fixed to 0.
      if (_tool == EditorTool.CBSEM_CORRELATION_CONNECTION) {
         boolean onlyTerms= true;
         ModelNode source= connection.getSource();
         ModelNode target= connection.getTarget();
         onlyTerms&= source.getModelType() == ModelElementType.CBSEM_ERROR_TERM;
         onlyTerms&= target.getModelType() == ModelElementType.CBSEM_ERROR_TERM;

         if (onlyTerms) {
            // The rule applies only when each error term has exactly one latent neighbour; with
            // zero or with several, the value is left unset.
            List<ModelNode> srcIndicators= source.neighbours(true, ModelElementType.CBSEM_LATENT_VARIABLE);
            List<ModelNode> trgIndicators= target.neighbours(true, ModelElementType.CBSEM_LATENT_VARIABLE);

            if (srcIndicators.size() == 1 && trgIndicators.size() == 1 && srcIndicators.get(0).hasLinkWith(true, trgIndicators.get(0))) {
               connection.setTopConnection(ConfigValue.ofNumber(0d));
            }
         }
      }

      // The add command is queued before the alignment action. IndicatorAlignmentAction.create may
      // return empty, in which case nothing more is added.
      changeSet.add(new AddConnectionCommand(_source.getParent(), connection));
      IndicatorAlignmentAction.create(parent, connection).ifPresent(changeSet::add);

      return changeSet;
   }

   /**
    * Asks IndicatorAlignmentAction for an action for each group in the document, keeps only the
    * ones that are present and wraps them in one change set. It returns empty, not an empty change
    * set, when no group needs alignment.
    */
   @Override
   public Optional<ToggleAction> findSecondaryToggleAction(ModelDocument _doc) {
      List<ToggleAction> actions= new ArrayList<>();

      _doc.getGroups().stream().map(edit -> IndicatorAlignmentAction.create(_doc, edit)).filter(Optional::isPresent).map(Optional::get).forEach(actions::add);

      if (actions.isEmpty()) {
         return Optional.empty();
      }

      return Optional.of(new ChangeSet(actions));
   }

   /**
    * Runs a pass over the whole document and returns one ChangeSet that is always present, even
    * when it holds only the ModelRootPart entry. The actions are queued in a fixed order: root
    * part, measurement model changes, enabled flags, node queries, then creation, relabelling and
    * removal of error terms.
    */
   @Override
   public Optional<ToggleAction> findGroupById(ModelDocument _document) {
      List<ToggleAction> actions= new ArrayList<>();
      actions.add(new ModelRootPart(_document));
      actions.addAll(MeasurementModelUtil.collectModelChanges(_document, ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE));
      _document.getVariables().forEach(vertex -> {
         // A variable's top-linked flag should equal "has no incoming loadings". A binding is
         // added only when the two disagree: a latent that has gained an incoming manifest
         // connection but still reports isTopLinked true gets bindElementEnabled(vertex, false).
         boolean bottom= hasNoLoadings(vertex);

         if (bottom != vertex.isTopLinked()) {
            // @formatter:off
				actions.add(PropertyBinding.bindElementEnabled(vertex, bottom));
				// @formatter:on
         }
      });

      actions.addAll(ModelQueries.findNodes(_document, new ModelElementType[] { ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE }));
      actions.addAll(ModelQueries.findLinkedNodes(_document, ModelElementType.CBSEM_LATENT_VARIABLE, new ModelElementType[] { ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE }));

      // Despite the variable name, this list holds variables of both the latent and the manifest
      // type.
      List<ModelNode> latents= _document.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);

      // error terms of variables without incoming paths
      Set<ModelNode> incompleteAttachments= new HashSet<>();

      // Each variable falls into at most one case. A connected variable without an error term gets
      // a new one. A variable with error terms, no incoming paths and at least one connected
      // latent or manifest has its terms marked for removal. A connected variable with error terms
      // has their text and label normalised. Any other variable is left alone.
      latents.forEach(vertex -> {
         boolean isConnected= vertex.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) > 0;
         boolean hasManifestVars= vertex.countConnected(true, new ModelElementType[] { ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE }) > 0;

         List<ModelNode> errorTerms= vertex.neighbours(true, ModelElementType.CBSEM_ERROR_TERM);

         if (isConnected && errorTerms.isEmpty()) {
            // The term is created at the origin and moved once the layout helper has computed its
            // position.
            ModelNode term= ConnectionFactory.createNode(ModelElementType.CBSEM_ERROR_TERM, _document, ErrorTermRules.errorTermName(vertex), new Point2D(0, 0));

            // position the new error term next to its variable
            Map<ModelNode, Point> nodePositions= new HashMap<>();
            // Latent variables place their term one alignment step to the right (shiftRight) of
            // their indicator alignment; manifest variables use their alignment as it is.
            // LayoutHelper writes the computed point for the term into nodePositions.
            LayoutHelper.placeNodes(vertex, vertex.getModelType() == ModelElementType.CBSEM_LATENT_VARIABLE ? vertex.getIndicatorAlignment().shiftRight() : vertex.getIndicatorAlignment(), nodePositions, List.of(term));
            Point pos= nodePositions.get(term);

            term.setBounds(term.getBounds().withPosition(pos.getX(), pos.getY()));
            // hasNoLoadings returns true for every error term, so each new term starts top-linked.
            term.setTopLinked(hasNoLoadings(term));

            // The node action is queued before the connection that uses it, so the term exists in
            // the document when its link to the variable is added.
            actions.add(new VariableAction(_document, term));
            Connection nodeConnection= ConnectionFactory.createConnection(term, vertex, _document);
            actions.add(new AddConnectionCommand(_document, nodeConnection));
         } else if (!errorTerms.isEmpty() && !isConnected && hasManifestVars) {
            incompleteAttachments.addAll(errorTerms);
         } else if (isConnected && !errorTerms.isEmpty()) {
            errorTerms.forEach(errorTerm -> {
               String errorTermName= ErrorTermRules.errorTermName(vertex);

               // A term is rewritten when its caption differs from the expected error term name or
               // when it has a non-blank name. Its text is then cleared and its label set to the
               // expected name.
               if (!errorTermName.equals(errorTerm.getCaption()) || !StringUtils.isBlank(errorTerm.getName())) {
                  actions.add(PropertyBinding.bindElementText(errorTerm, ""));
                  actions.add(PropertyBinding.bindElementLabel(errorTerm, errorTermName));
               }
            });
         }
      });
      // Links of all marked terms are gathered in a set, so a connection shared by two terms gets
      // a single ConflictItem. The connection items are queued before the ItemTransferActions for
      // the terms themselves.
      Set<Connection> invalidConnections= new HashSet<>();

      incompleteAttachments.forEach(node -> invalidConnections.addAll(node.getLinks()));
      invalidConnections.forEach(connection -> actions.add(new ConflictItem(_document, connection)));
      incompleteAttachments.forEach(node -> actions.add(new ItemTransferAction(_document, node)));

      return Optional.of(new ChangeSet(actions));
   }

   /**
    * Builds the third label line from the top and left values, joined by two spaces, for example
    * "<sigma>=0.5  <mu>=2". The top value appears only when the node is top-linked. The result is
    * null while the parent document is modified or when neither value is set. It is recomputed
    * whenever the left value, the top value, the top-linked flag or the document's modified flag
    * changes.
    */
   private StringBinding createLabelBinding(ModelNode vertex) {
      return Bindings.createStringBinding(() -> {
         if (vertex.getParent() != null && vertex.getParent().isModified()) {
            return null;
         }

         ConfigValue top= vertex.getTopConnection();
         ConfigValue left= vertex.getLeftConnection();

         List<String> commands= new ArrayList<>();

         if (vertex.isTopLinked() && !top.isEmpty()) {
            commands.add(GreekLetter.SIGMA.getText() + "=" + top.format());
         }

         if (!left.isEmpty()) {
            commands.add(GreekLetter.MU.getText() + "=" + left.format());
         }

         if (commands.isEmpty()) {
            return null;
         }

         return commands.stream().collect(Collectors.joining("  "));
         // @formatter:off
		}, vertex.leftConnectionProperty(), vertex.topConnectionProperty(), vertex.topLinkedProperty(), vertex.getParent().modifiedProperty());
		// @formatter:on
   }

   /**
    * Widens the deletion held by the handler in three passes: dependants of each node being
    * deleted, manifest variables left without loadings, and then every connection reachable
    * through label anchors.
    */
   @Override
   public void applyDelete(ModelDocument _document, ModelVisitor _handler) {
      _handler.forEachNode(node -> {
         if (node.getModelType() == ModelElementType.CBSEM_LATENT_VARIABLE) {
            // Deleting a latent always takes its error terms with it. Its indicators go too only
            // when every latent they are attached to is already visited; allMatch on an empty list
            // is true, so an indicator with no latent neighbours is also removed.
            node.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).forEach(_handler::addNode);
            node.neighbours(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).forEach(indicator -> {
               boolean noLatents= indicator.neighbours(true, ModelElementType.CBSEM_LATENT_VARIABLE).stream().allMatch(t -> _handler.isVisited(t));

               if (noLatents) {
                  indicator.getLinks().forEach(_handler::visitConnection);
                  indicator.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).forEach(error -> {
                     error.getLinks().forEach(_handler::visitConnection);
                     _handler.addNode(error);
                  });
                  _handler.addNode(indicator);
               }
            });
         }

         // Deleting a manifest variable also removes its error terms, along with their
         // connections.
         if (node.getModelType() == ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) {
            node.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).forEach(error -> {
               error.getLinks().forEach(_handler::visitConnection);
               _handler.addNode(error);
            });
         }

         // Every connection of each deleted node is visited, whatever its type.
         node.getLinks().forEach(_handler::visitConnection);
      });

      _handler.forEachConnection(connection -> {
         // For each loading connection in the deletion, its manifest end is the source if the
         // source is a manifest variable, and the target otherwise.
         if (connection.getModelType() == ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV) {
            ModelNode node= connection.getSource().getModelType() == ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE ? connection.getSource() : connection.getTarget();
            // True when every loading link of that manifest variable is already accepted by the
            // handler. An indicator with two loadings, only one of which is being deleted, is
            // kept.
            boolean connectionsOnly=
            // @formatter:off
                                    node.getLinks().stream()
                                        .filter(link -> link.getModelType() == ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV)
                                        .filter(link -> !_handler.acceptsConnection(link))
                                        .count() == 0;

            if (connectionsOnly) {
                  node.getLinks().forEach(_handler::visitConnection);
                  // connectionsOnly is always true inside this block, so it works here as the same
                  // flag value the other neighbours calls pass.
                  node.neighbours(connectionsOnly, ModelElementType.CBSEM_ERROR_TERM).forEach(_handler::addNode);
                  _handler.addNode(node);
            }
                                    // @formatter:on
         }
      });

      // The reachable connections are collected first and visited only afterwards, not while
      // forEachConnection is iterating. LinkedHashSet drops duplicates and keeps the order in
      // which they were first found.
      LinkedHashSet<Connection> connections= new LinkedHashSet<>();
      _handler.forEachConnection(connection -> collectReachable(connection, connections));
      connections.forEach(_handler::visitConnection);
   }

   // collects the connection and, recursively, the links of its other node
   private static void collectReachable(Connection _startConnection, LinkedHashSet<Connection> _links) {
      _links.add(_startConnection);
      _startConnection.getLabelAnchor().getLinks().forEach(nextConnection -> collectReachable(nextConnection, _links));
   }

   @Override
   public ModelElementType getDefaultType() {
      return ModelElementType.CBSEM_LATENT_VARIABLE;
   }

   /**
    * Dropping names on an existing latent builds new indicators, with their error terms and
    * connections, for that latent. Dropping on a manifest variable renames it from the single
    * dropped name. Any other node type yields null.
    */
   @Override
   public ToggleAction createItem(ModelDocument _model, ModelNode _node, DragPayload _nodeConfig) {
      switch (_node.getModelType()) {
      case CBSEM_LATENT_VARIABLE:
         FactorGroupBuilder builder= new FactorGroupBuilder(_model, _node, _nodeConfig.getPosition(), _nodeConfig.getFiles());
         return builder.build();
      case CBSEM_STANDARD_MANIFEST_VARIABLE:
         return buildLinks(_node, _nodeConfig);
      }
      return null;
   }

   /**
    * Creates a new reflective latent named _displayName at the payload position, plus one
    * indicator for each dropped name.
    */
   @Override
   public ToggleAction createLatentItem(ModelDocument _document, String _displayName, DragPayload _config, EditorTool _tool) {
      final FactorGroupBuilder builder= new FactorGroupBuilder(_document, _displayName, _config.getPosition(), _config.getFiles());
      return builder.build();
   }

   /**
    * Returns true only when the node is a latent, the connection runs between two latents, the
    * node is not already linked with the connection's label anchor, and the node is neither end of
    * the connection.
    */
   @Override
   public boolean canConnectToLatent(ModelNode _node, Connection _connection, EditorTool _tool) {
      if (_node.getModelType() != ModelElementType.CBSEM_LATENT_VARIABLE) {
         return false;
      }

      // only allow latent - latent connections
      if (!Set.of(ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV).contains(_connection.getModelType())) {
         return false;
      }

      // reject linked nodes
      if (_node.hasLinkWith(true, _connection.getLabelAnchor())) {
         return false;
      }

      if (_connection.getSource() != _node && _connection.getTarget() != _node) {
         return true;
      }

      // no self loops
      return false;
   }

   /**
    * Rules for the plain connection tool and the correlation tool are checked separately; any
    * other tool reaches only the final identity check, which rejects the same object as both ends.
    */
   @Override
   public boolean canConnect(ModelNode _source, ModelNode _target, EditorTool _tool) {
      if (_tool == EditorTool.CONNECTION) {
         // no connections to postits
         if (_source.getModelType() == ModelElementType.POSTIT || _target.getModelType() == ModelElementType.POSTIT) {
            return false;
         }

         // no connections to error terms
         if (_source.getModelType() == ModelElementType.CBSEM_ERROR_TERM || _target.getModelType() == ModelElementType.CBSEM_ERROR_TERM) {
            return false;
         }

         // no self links
         if (_source.equals(_target)) {
            return false;
         }

         // no manifest-manifest connections
         if (_source.getModelType() == ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE && _target.getModelType() == ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) {
            return false;
         }

         // allow opposite path connections (only for latent - latent connections)
         if (_source.hasLinkWith(true, _target)) {
            boolean allowOppositeConnection= true;
            allowOppositeConnection&= _source.getModelType() == ModelElementType.CBSEM_LATENT_VARIABLE;
            allowOppositeConnection&= _target.getModelType() == ModelElementType.CBSEM_LATENT_VARIABLE;

            if (!allowOppositeConnection) {
               return false;
            }

            // ... but no duplicates
            if (_source.hasOutgoingTo(true, _target)) {
               return false;
            }
         }
      } else if (_tool == EditorTool.CBSEM_CORRELATION_CONNECTION) {
         // no self links
         if (_source.equals(_target)) {
            return false;
         }

         // A correlation links only nodes of the same type. For error terms, both parents must
         // also share a type, so the term of a latent cannot correlate with the term of a
         // manifest.
         if (_source.getModelType() != _target.getModelType()) {
            return false;
         }

         if (_source.getModelType() == ModelElementType.CBSEM_ERROR_TERM || _target.getModelType() == ModelElementType.CBSEM_ERROR_TERM) {
            // error terms may only correlate when their parents are of the same type
            Function<ModelNode, ModelElementType> parentType= node -> {
               // Assumes each error term has exactly one neighbour. The assert runs only when
               // assertions are enabled; otherwise get(0) throws on an empty list and further
               // neighbours are ignored.
               List<ModelNode> parent= node.neighbourList(true);
               assert parent.size() == 1;
               return parent.get(0).getModelType();
            };

            if (parentType.apply(_source) != parentType.apply(_target)) {
               return false;
            }
         }

         // Any existing link between the two nodes blocks a correlation.
         if (_source.hasLinkWith(false, _target)) {
            return false;
         }
      }

      return _source != _target;
   }

   /**
    * A manifest variable accepts exactly one name, the same rule buildLinks applies. A latent
    * accepts any number of names, including none. Every other type accepts no names.
    */
   @Override
   public boolean acceptsNames(ModelNode _node, List<String> _names) {
      switch (_node.getModelType()) {
      case CBSEM_STANDARD_MANIFEST_VARIABLE:
         return _names.size() == 1;
      case CBSEM_LATENT_VARIABLE:
         return true;
      default:
         return false;
      }
   }

   @Override
   public ObservableValue<String> primaryText(ModelNode _vertex) {
      // Post-its and manifest variables show their name; every other type has no primary text.
      switch (_vertex.getModelType()) {
      case POSTIT:
      case CBSEM_STANDARD_MANIFEST_VARIABLE:
         return _vertex.nameProperty();
      default:
         return null;
      }
   }

   @Override
   public ObservableValue<String> secondaryText(ModelNode _vertex) {
      // Latent variables and error terms show their comment as secondary text.
      switch (_vertex.getModelType()) {
      case CBSEM_LATENT_VARIABLE:
      case CBSEM_ERROR_TERM:
         return _vertex.commentProperty();
      default:
         return null;
      }
   }

   @Override
   public ObservableValue<String> tertiaryText(ModelNode _node) {
      // A new binding is created on each call, one for every node of the three variable types.
      switch (_node.getModelType()) {
      case CBSEM_LATENT_VARIABLE:
      case CBSEM_STANDARD_MANIFEST_VARIABLE:
      case CBSEM_ERROR_TERM:
         return createLabelBinding(_node);
      default:
         return null;
      }
   }

   @Override
   public boolean isValidModel(ModelDocument _document) {
      return true;
   }

   @Override
   public boolean hasDecorations() {
      return false;
   }

   /**
    * For latent and manifest variables, returns true when no latent or manifest connection comes
    * in. It is always true for error terms and always false for any other type.
    */
   private boolean hasNoLoadings(ModelNode _vertex) {
      switch (_vertex.getModelType()) {
      case CBSEM_LATENT_VARIABLE:
      case CBSEM_STANDARD_MANIFEST_VARIABLE:
         return _vertex.countIncomingOfType(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE) == 0;
      case CBSEM_ERROR_TERM:
         return true;
      default:
         return false;
      }
   }

   /**
    * Collects the new nodes in variables and the new connections in connections, then build turns
    * both lists into one change set around the anchor latent.
    */
   private static class FactorGroupBuilder {
      private ModelDocument model;
      private ModelNode anchor;
      private List<String> indicatorNames;
      private Point2D position;
      private List<ModelNode> variables= new ArrayList<>();
      private List<Connection> connections= new ArrayList<>();

      /**
       * Used with an existing latent, which is not added to variables, so the change set creates
       * only the new indicators and their error terms.
       */
      public FactorGroupBuilder(ModelDocument _model, ModelNode _existingLatent, Point2D _position, List<String> _indicatorNames) {
         model= _model;
         position= _position;
         indicatorNames= _indicatorNames;
         anchor= _existingLatent;
      }

      public FactorGroupBuilder(ModelDocument _model, String _displayName, Point2D _position, List<String> _indicatorNames) {
         model= _model;
         position= _position;
         indicatorNames= _indicatorNames;

         // The new latent is added to variables here, so build queues it ahead of every indicator.
         anchor= createLatent(_displayName);
      }

      /**
       * A new latent is reflective, sorts its indicators alphabetically and sits at the drop
       * position.
       */
      private ModelNode createLatent(String _displayName) {
         ModelNode latent= ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, model, _displayName, position);
         latent.setMeasurementModelType(ModelType.REFLECTIVE);
         latent.setIndicatorSortOrder(IndicatorSortOrder.ALPHABETICALLY);
         variables.add(latent);

         return latent;
      }

      public ChangeSet build() {
         // Sorts a copy in natural String order, leaving the caller's list untouched. For example,
         // ["x2","x10","x1"] becomes ["x1","x10","x2"], so "x1" is the first indicator.
         final List<String> nameList= new ArrayList<>(indicatorNames);
         Collections.sort(nameList, new Comparator() {

            public int compareNames(String _a, String _b) {
               return _a.compareTo(_b);
            }

            @Override
            public int compare(Object _o1, Object _o2) {
               return compareNames((String) _o1, (String) _o2);
            }
         });

         for (int i= 0; i < nameList.size(); i++ ) {
            // Every indicator is created at the anchor's position, takes its own name as its style
            // name, and inherits the anchor's alignment and sort order.
            ModelNode indicator= ConnectionFactory.createNode(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, model, nameList.get(i), position);
            indicator.setStyleName(nameList.get(i));
            indicator.setIndicatorAlignment(anchor.getIndicatorAlignment());
            indicator.setIndicatorSortOrder(anchor.getIndicatorSortOrder());
            variables.add(indicator);

            // In a formative model, the connection runs from the indicator to the latent and no
            // error term is created. In a reflective model, it runs from the latent to the
            // indicator, and an error term linked to the indicator with a top value of 1 is added.
            if (anchor.getMeasurementModelType() == ModelType.FORMATIVE) {
               Connection connection= ConnectionFactory.createConnection(indicator, anchor, model);
               connections.add(connection);

               // Only the first indicator in sorted order can receive the loading fixed to 1.
               if (i == 0 && isFirstLoadingFixed()) {
                  connection.setTopConnection(ConfigValue.ofNumber(1d));
               }
            } else {
               Connection connection= ConnectionFactory.createConnection(anchor, indicator, model);
               connections.add(connection);

               ModelNode errorTerm= ConnectionFactory.createNode(ModelElementType.CBSEM_ERROR_TERM, model, ErrorTermRules.errorTermName(indicator), position);
               // The empty name keeps findGroupById from rewriting this term, since that method
               // relabels any error term whose name is not blank.
               errorTerm.setName("");
               variables.add(errorTerm);

               Connection errorConnection= ConnectionFactory.createConnection(errorTerm, indicator, model);
               errorConnection.setTopConnection(ConfigValue.ofNumber(1d));
               connections.add(errorConnection);

               if (i == 0) {
                  if (isFirstLoadingFixed()) {
                     connection.setTopConnection(ConfigValue.ofNumber(1d));
                  }

                  // When a brand-new reflective latent gets a single indicator, that indicator's
                  // error term has its top value fixed to 0.
                  if (hasSingleIndicatorFixed()) {
                     errorTerm.setTopConnection(ConfigValue.ofNumber(0d));
                  }
               }
            }
         }

         // Nodes are queued before connections, so both ends of every connection exist when it is
         // added. The marker and the optional error variance action come next, and selecting the
         // anchor comes last.
         ChangeSet changeSet= new ChangeSet(true);
         variables.forEach(vertex -> changeSet.add(new VariableAction(model, vertex)));
         connections.forEach(connection -> changeSet.add(new AddConnectionCommand(model, connection)));
         changeSet.add(new AddMarkerEdit(anchor));

         buildErrorVarianceItem().ifPresent(changeSet::add);

         changeSet.add(new NodeSelectionAction(anchor));

         return changeSet;

      }

      /**
       * Returns true when none of the anchor's connections to manifest variables, as the anchor
       * reports them, has a top value. A reflective anchor checks its outgoing connections; a
       * formative one checks its incoming connections.
       */
      private boolean isFirstLoadingFixed() {
         if (anchor.getMeasurementModelType() == ModelType.REFLECTIVE) {
            return anchor.outgoingConnections(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream().noneMatch(Connection::hasTopConnection);
         }

         return anchor.incomingConnections(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream().noneMatch(Connection::hasTopConnection);
      }

      /**
       * True only for a reflective anchor that has no linked manifest variable and receives
       * exactly one indicator name.
       */
      private boolean hasSingleIndicatorFixed() {
         boolean singleFixed= true;
         singleFixed&= anchor.getMeasurementModelType() == ModelType.REFLECTIVE;
         singleFixed&= anchor.countLinked(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) == 0;
         singleFixed&= indicatorNames.size() == 1;

         return singleFixed;
      }

      /**
       * When a reflective anchor has exactly one manifest neighbour, and that manifest has exactly
       * one error term, the change set clears the term's connector value with an empty text value.
       * In every other case nothing is added.
       */
      private Optional<ToggleAction> buildErrorVarianceItem() {
         if (anchor.getMeasurementModelType() == ModelType.REFLECTIVE) {
            List<ModelNode> indi= anchor.neighbours(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);

            if (indi.size() == 1) {
               List<ModelNode> errors= indi.get(0).neighbours(true, ModelElementType.CBSEM_ERROR_TERM);

               if (errors.size() == 1) {
                  return Optional.of(PropertyBinding.bindElementConnector(errors.get(0), ConfigValue.ofText(null)));
               }
            }
         }

         return Optional.empty();
      }
   }
}
