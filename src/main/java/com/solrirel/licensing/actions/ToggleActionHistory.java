/*
 * Keeps undo and redo stacks of toggle actions for one document. execute activates an action,
 * pushes it and clears the redo stack, and undo and redo move the top action between the stacks,
 * calling undo() or activate(). After each step, a structural action makes the document refresh
 * its links and everything, and updateState then refreshes the two boolean properties and notifies
 * weakly held listeners. Every step ends by marking the document as needing recalculation.
 */
package com.solrirel.licensing.actions;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.document.licensing.DocumentToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.document.licensing.ToggleHistory;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

public final class ToggleActionHistory implements ToggleHistory {

    private ModelDocument document;
    /**
     * Both deques push and pop at the head, so the head of undoStack is the most recent action.
     * redoStack holds the undone actions until the next execute clears it.
     */
    private ArrayDeque<ToggleAction> undoStack = new ArrayDeque<>();
    private ArrayDeque<ToggleAction> redoStack = new ArrayDeque<>();

    /**
     * These mirror whether each stack is non-empty, and only updateState sets them.
     */
    private BooleanProperty undoable = new SimpleBooleanProperty();
    private BooleanProperty redoable = new SimpleBooleanProperty();

    /** List of {@link WeakReference} items */
    private List<WeakReference<Listener>> listeners = new ArrayList<>();

    public ToggleActionHistory(ModelDocument document) {
        this.document = document;
    }

    @Override
    public void addListener(Listener listener) {
        // Only a weak reference is held, so a listener stays registered only while something else
        // references it. Adding the same listener twice means it is notified twice.
        listeners.add(new WeakReference<ToggleHistory.Listener>(listener));
    }

    @Override
    public void execute(ToggleAction action) {
        // Structural actions are wrapped with the document before being pushed, so undo and redo
        // later act on the wrapper. Other actions are pushed as they are.
        if (action.isStructural()) {
            ToggleAction register = new DocumentToggleAction(document, action);
            undoStack.push(register);
            register.activate();
        } else {
            undoStack.push(action);
            action.activate();
        }
        // The test uses the original action. The wrapper is what sits on the stack, and undo and
        // redo later test the wrapper's isStructural().
        if (action.isStructural()) {
            document.refreshLinks();
            document.refreshAll(true);
        }

        // A new action discards the undone ones. For example, after undoing A and then executing
        // B, redo has nothing to restore.
        redoStack.clear();
        updateState(action.isStructural());
        document.setNeedsRecalc(true);
    }

    @Override
    public BooleanProperty undoableProperty() {
        return undoable;
    }

    @Override
    public void redo() {
        if (!redoStack.isEmpty()) {
            ToggleAction action = redoStack.pop();
            // The redone action goes back onto the undo stack, so the next undo reverses it again.
            undoStack.push(action);
            action.activate();
            if (action.isStructural()) {
                document.refreshLinks();
                document.refreshAll(true);
            }
            updateState(action.isStructural());
            document.setNeedsRecalc(true);
        }
    }

    @Override
    public BooleanProperty redoableProperty() {
        return redoable;
    }

    @Override
    public synchronized void undo() {
        // On an empty stack it returns without touching the properties, the listeners or the
        // recalc flag.
        if (undoStack.isEmpty()) {
            return;
        }

        ToggleAction action = undoStack.pop();
        if (action != null) {
            redoStack.push(action);
            // Undo calls undo(), while record and redo call activate().
            action.undo();
            if (action.isStructural()) {
                document.refreshLinks();
                document.refreshAll(true);
            }
            updateState(action.isStructural());
            document.setNeedsRecalc(true);
        }
    }

    /**
     * recalculate is the isStructural() of the action just handled, forwarded to each listener.
     */
    private void updateState(boolean recalculate) {
        undoable.set(!undoStack.isEmpty());
        redoable.set(!redoStack.isEmpty());

        // drop listeners that have been garbage collected
        List<WeakReference<Listener>> dead = listeners.stream().filter(p -> p.get() == null).collect(Collectors.toList());
        listeners.removeAll(dead);

        // Each live listener receives the isStructural() value of the action just handled.
        listeners.stream().map(Reference::get).filter(o -> o != null).forEach(p -> p.onChanged(recalculate));
    }

}
