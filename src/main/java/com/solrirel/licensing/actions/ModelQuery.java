/*
 * Answers counting, filtering and existence questions about the elements open in an editor. Every
 * query starts from `allModels`, which maps each `ModelContext` in the editor's element list to
 * its `ModelElement` and drops the `ModelDocument`. `modelStream` narrows that stream to
 * `Connection` and `linkStream` narrows it to `ModelNode`. Nothing is cached: each call re-reads
 * the element list, so answers follow the editor's current contents.
 */
package com.solrirel.licensing.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelContext;

public class ModelQuery {
    private final EditorContext editorContext;

    public ModelQuery(EditorContext context) {
        this.editorContext = context;
    }

    public boolean isEmpty() {
        // True only when no non-document element exists, so an editor holding just its document
        // counts as empty.
        return allModels().count() == 0 && modelStream().count() == 0;
    }

    /**
     * Matches by runtime type, so subclasses of `type` are included, and `Object.class` returns
     * every non-document element.
     */
    public <E> List<E> ofType(Class<E> type) {
        return allModels()
            .filter(type::isInstance)
            .map(type::cast)
            .collect(Collectors.toList());
    }

    public List<Connection> getByCharacteristic(ModelCharacteristic characteristic) {
        // Considers only `Connection` elements and asks each element's model type whether it
        // carries the characteristic.
        return modelStream()
            .filter(element -> element.getModelType().hasCharacteristic(characteristic))
            .collect(Collectors.toList());
    }

    // Labels contribute the items they belong to; the set removes duplicates.
    public List<Connection> getAllModels() {
        // The `HashSet` relies on `Connection` equality, so a connection that is also the owner of
        // one or more labels appears once. The list order follows the set and is not defined.
        Set<Connection> models = new HashSet<>();
        ofType(Connection.class).forEach(models::add);
        ofType(LabelNode.class).stream()
            .map(LabelNode::getOwner)
            .forEach(models::add);
        return new ArrayList<>(models);
    }

    public List<ModelNode> getAllLinks() {
        return linkStream().collect(Collectors.toList());
    }

    public List<ModelNode> getLinksByType(ModelElementType type) {
        // Uses each link's own `matchesModelType` test rather than comparing `getModelType()`
        // directly.
        return linkStream()
            .filter(link -> link.matchesModelType(type))
            .collect(Collectors.toList());
    }

    public List<ModelNode> getLinksByCharacteristic(ModelCharacteristic characteristic) {
        return linkStream()
            .filter(link -> link.getModelType().hasCharacteristic(characteristic))
            .collect(Collectors.toList());
    }

    private Stream<Connection> modelStream() {
        return allModels()
            .filter(Connection.class::isInstance)
            .map(Connection.class::cast);
    }

    public boolean hasInstanceOf(Class<?> type) {
        return allModels().anyMatch(type::isInstance);
    }

    public boolean anyModelWithCharacteristic(ModelCharacteristic characteristic) {
        return modelStream()
            .anyMatch(element -> element.getModelType().hasCharacteristic(characteristic));
    }

    public boolean hasLinkWithCharacteristic(ModelCharacteristic characteristic) {
        return linkStream()
            .anyMatch(link -> link.getModelType().hasCharacteristic(characteristic));
    }

    public long countOfType(Class<?> type) {
        return allModels().filter(type::isInstance).count();
    }

    public long countByModelTypes(Set<ModelElementType> types) {
        // Counts across all non-document elements, not just links or connections, by testing set
        // membership of each element's model type.
        return allModels()
            .filter(model -> types.contains(model.getModelType()))
            .count();
    }

    public long countLinksWithCharacteristic(ModelCharacteristic characteristic) {
        return linkStream()
            .filter(link -> link.getModelType().hasCharacteristic(characteristic))
            .count();
    }

    public boolean hasExactlyOneLinkOfType(ModelElementType type) {
        // Builds the full filtered list before checking its size, so both zero matches and two or
        // more matches return false.
        List<ModelNode> links = getLinksByType(type);
        return links.size() == 1;
    }

    public boolean hasExactlyOneLinkWithCharacteristic(ModelCharacteristic characteristic) {
        List<ModelNode> links = getLinksByCharacteristic(characteristic);
        return links.size() == 1;
    }

    // All elements of the editor, without the document element itself.
    private Stream<ModelElement> allModels() {
        // Each public query calls this again, so every query walks the whole element list at least
        // once, and `isEmpty` walks it twice.
        return editorContext.getElementList().stream()
            .map(ModelContext::getModelElement)
            .filter(element -> !(element instanceof ModelDocument));
    }

    private Stream<ModelNode> linkStream() {
        return allModels()
            .filter(ModelNode.class::isInstance)
            .map(ModelNode.class::cast);
    }
}
