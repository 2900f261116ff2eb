/*
 * Turns mouse presses and clicks on the editor into model changes, each executed through the
 * editor's command stack. A press creates an element when the current tool carries a model type,
 * or deletes the element under the cursor when the trash tool is active. A click first locks a
 * clicked bendpoint on its connection. It then opens the edit dialog of the selectable element
 * under the cursor, or, on empty space, creates an element of the editor's default type. The
 * element under the cursor is always found through the ModelContext attached to the event, and
 * creation is delegated to the factory registered for the element type.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.Optional;
import java.util.stream.Stream;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.client.ui.editor.bendpoint.util.EventLookup;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ConflictItem;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ItemTransferAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.SlotLockAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.ModelVisitor;
import com.solrirel.core.factory.NodeFactoryRegistry;
import com.solrirel.licensing8.ConnectionRule;
import com.solrirel.client.core.util.bendpoint.ApplicationMain2;
import com.solrirel.ui.dialog.BaseDialog;
import com.solrirel.licensing.actions.EditorTool;

/**
 * Holds the editor context for the handler's lifetime; every action reads the current tool, model
 * and command stack from it at event time.
 */
public class ClickActionHandler extends LicenseStateHolder {
    private EditorContext editorPart;

    /**
     * Looked up per element type in createNode; a type without a registered factory makes creation
     * throw.
     */
    private NodeFactoryRegistry nodeFactories = NodeFactoryRegistry.defaults();

    public ClickActionHandler(EditorContext context) {
        editorPart = context;
    }

    @Override
    protected void onMousePressed(MouseEvent event) {
        EditorTool tool = editorPart.currentTool();
        // A tool with a model type takes precedence over the trash check; any other tool leaves a
        // press without effect.
        if (tool.getModelType() != null) {
            createNode(tool.getModelType(), event);
        } else if (tool == EditorTool.TRASH) {
            deleteSelected(event);
        }
    }

    private void createNode(ModelElementType type, MouseEvent event) {
        if (type == null) {
            return;
        }
        ConnectionRule factory = nodeFactories.forType(type);
        // Thrown from inside the mouse handler, unlike dialog failures, which are reported
        // instead.
        if (factory == null) {
            throw new IllegalArgumentException(String.format("No node factory for %s registered.", type));
        }
        // Null when the event target carries no ModelContext or the context has no element. The
        // factory receives this element and decides availability from it.
        ModelElement element = Optional.ofNullable(EventLookup.find(event, ModelContext.class))
                .map(ModelContext::getModelElement).orElse(null);

        // Any availability value without a case here leaves the model unchanged.
        switch (factory.getAvailability(element)) {
            case ASK_FOR_NAME -> {
                String initialName = ApplicationMain2.pickUniqueName(editorPart.getModel(), null);
                // The dialog opens at screen coordinates, while the element is created at the
                // event's local coordinates.
                Optional<String> resultName = new RenameDialog(
                    initialName, new Point2D(event.getScreenX(), event.getScreenY())
                ).awaitText();

                // Cancelling the dialog creates nothing, but the tool switch below still runs for
                // editable factories.
                if (resultName.isPresent()) {
                    // Pass the user-entered name to the factory.
                    ToggleAction createChange = factory.createElement(
                        editorPart.getModel(), element,
                        new Point2D(event.getX(), event.getY()), resultName.get()
                    );
                    // A null change from the factory means nothing is created and nothing is
                    // executed.
                    if (createChange != null) {
                        editorPart.commands().execute(createChange);
                    }
                }

                if (factory.isEditable()) {
                    editorPart.setTool(EditorTool.SELECTION);
                }
            }
            // OPEN_DETAIL_DIALOG is handled the same as CREATE here, with a null name.
            case CREATE, OPEN_DETAIL_DIALOG -> {
                // No name prompt — create immediately.
                ToggleAction createChange = factory.createElement(
                        editorPart.getModel(), element,
                        new Point2D(event.getX(), event.getY()), null);
                if (createChange != null) {
                    editorPart.commands().execute(createChange);
                }
                if (factory.isEditable()) {
                    editorPart.setTool(EditorTool.SELECTION);
                }
            }
        }
    }

    /**
     * Deletes the element beneath the cursor if the current model type
     * allows elements of its type to be deleted.
     */
    private void deleteSelected(MouseEvent event) {
        // Same lookup as in createNode; a press on empty space or on a target without an element
        // does nothing.
        ModelElement element = Optional.ofNullable(EventLookup.find(event, ModelContext.class))
                .map(ModelContext::getModelElement).orElse(null);

        if (element != null) {
            SemModelType editorType = editorPart.getModel().getEditorType();
            ModelElementType type = element.getModelType();
            // Element types outside the editor's deletable set are ignored without notice.
            if (editorType.getDeletableModelTypes().contains(type)) {
                // the action for removal contains all elements, that will be removed
                // with the initial element.
                ModelVisitor modelVisitor = new ModelVisitor();

                // Stream.of over the single element acts as a typed branch. A node is added as a
                // node, a connection is visited as a connection, and any other kind of element
                // adds nothing to the visitor.
                Stream.of(element).filter(ModelNode.class::isInstance).map(ModelNode.class::cast)
                        .forEach(modelVisitor::addNode);

                Stream.of(element).filter(Connection.class::isInstance).map(Connection.class::cast)
                        .forEach(modelVisitor::visitConnection);

                // The editor type's behavior may add dependent elements to the visitor before the
                // change is built, so it must run before the loops below.
                editorType.behavior().applyDelete(editorPart.getModel(), modelVisitor);

                ChangeSet remove = new ChangeSet(true);

                // add a removal change for every collected element and link
                modelVisitor.getElements().stream()
                        .forEach(node -> remove.add(new ConflictItem(editorPart.getModel(), node)));

                modelVisitor.forEachNode(item -> remove
                        .add(new ItemTransferAction(editorPart.getModel(), item)));

                editorPart.commands().execute(remove);
            }
        }
    }

    @Override
    protected void onMouseClicked(MouseEvent event) {
        // A disabled editor ignores clicks entirely, including bendpoint locking.
        if (!editorPart.isEnabled()) {
            return;
        }
        ModelContext ctx = EventLookup.find(event, ModelContext.class);

        // a clicked bendpoint gets locked at its index on the link's source connection
        if (ctx instanceof InfoProvider provider) {
            Bendpoint bp = provider.getBendpoint();
            Connection connection = provider.getHost().getModelContext().getConnection();
            // A negative index skips the lock. Either way, the click still falls through to the
            // dialog and default-creation checks below.
            if (bp.getIndex() >= 0) {
                SlotLockAction userLockingBendPoint = new SlotLockAction(connection, bp.getIndex());
                editorPart.commands().execute(userLockingBendPoint);
            }
        }
        // Each matched type opens a dialog, consumes the event and returns, so default creation
        // never runs for it. An external label edits its canvas node, and a label node edits its
        // owning connection.
        if (ctx != null && ctx.isSelectable()) {
            ModelElement element = ctx.getModelElement();
            if (element instanceof ModelNode) {
                openNodeEditDialog((ModelNode) element);
                event.consume();
                return;
            }
            else if(element instanceof Connection) {
                openConnectionEditDialog((Connection) element);
                event.consume();
                return;
            }
            else if (element instanceof ExternalLabel) {
                // open the related edit dialog
                openNodeEditDialog(((ExternalLabel) element).getCanvas());
                event.consume();
                return;
            }
            else if (element instanceof LabelNode) {
                openConnectionEditDialog(((LabelNode) element).getOwner());
                event.consume();
                return;
            }
        }

        // Default creation needs either no context or a context without an element. A
        // non-selectable context that holds an element, or a selectable element of another kind,
        // ends the click with no action.
        if (ctx == null || ctx.getModelElement() == null) {
            // A null default type means clicks on empty space create nothing.
            var type = editorPart.getModel().getEditorType().behavior().getDefaultType();
            if (type != null) {
                createNode(type, event);
            }
        }
    }

    private void openConnectionEditDialog(Connection conn) {
        if (conn != null) {
            try {
                // The dialog class must declare a constructor taking exactly a Connection.
                // Reflection errors, a non-ToggleAction result and failures while executing are all
                // reported rather than thrown.
                Class<?> type = conn.getModelType().getEditDialogType();
                // Connections whose type has no edit dialog type are skipped.
                if (type != null) {
                    Optional<?> change = ((BaseDialog) type.getDeclaredConstructor(Connection.class)
                            .newInstance(conn)).show();
                    // Only a present dialog result is executed; an empty Optional leaves the model
                    // unchanged.
                    change.ifPresent(action -> {
                        editorPart.commands().execute((ToggleAction) action);
                    });

                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }

        }
    }

    /**
     * Works like openConnectionEditDialog, but the dialog class needs a declared constructor
     * taking exactly a ModelNode.
     */
    private void openNodeEditDialog(ModelNode node) {
        if (node != null) {
            try {
                Class<?> type = node.getModelType().getEditDialogType();
                if (type != null) {
                    Optional<?> change = ((BaseDialog) type.getDeclaredConstructor(ModelNode.class)
                            .newInstance(node)).show();
                    change.ifPresent(action -> {
                        editorPart.commands().execute((ToggleAction) action);
                    });
                }
            } catch (Throwable t) {
                // Catching Throwable keeps reflection, cast and execution failures inside the
                // click handler, where they are reported instead of propagated.
                ErrorReporter.report(t);
            }
        }
    }

}
