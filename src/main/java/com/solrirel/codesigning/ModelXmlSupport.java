/*
 * Supplies the concrete hooks ModelPersistenceBase uses to write and read a DiagramModel as JDOM
 * XML. It orders the model elements to be written, gathers the XML child elements of known tags
 * for reading, and maps tag names and model classes to element readers through XmlTagType. It also
 * builds the empty model and the warning model used for corrupted files.
 */
package com.solrirel.codesigning;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import com.solrirel.licensing9.Translation;

final class ModelXmlSupport extends ModelPersistenceBase {
	
	@Override
	protected List<VisualElement> collectModelChildren(DiagramModel model) {
		// Elements are gathered in a fixed type order: latent variables, moderating effects,
		// quadratic effect variables, data column variables, ManifestVariable2, then
		// ManifestVariable.
		final List<VisualElement> conditionalParents = new ArrayList<>();
		model.getElements().stream()
			.filter(LatentVariable.class::isInstance)
			.forEach(conditionalParents::add);
		
		model.getElements().stream()
			.filter(ModeratingEffect.class::isInstance)
			.forEach(conditionalParents::add);
		
		model.getElements().stream()
			.filter(QuadraticEffectVariable.class::isInstance)
			.forEach(conditionalParents::add);
		
		model.getElements().stream()
			.filter(DataColumnVariable.class::isInstance)
			.forEach(conditionalParents::add);
		
		model.getElements().stream()
			.filter(ManifestVariable2.class::isInstance)
			.forEach(conditionalParents::add);
		
		model.getElements().stream()
			.filter(ManifestVariable.class::isInstance)
			.forEach(conditionalParents::add);
		
		// Connectors follow all the variables, and the model's nodes are appended last.
		conditionalParents.addAll(model.collectConnectors());
		
		final List<? extends VisualElement> nonConditionalParents = model.getNodes();
		
		final List<VisualElement> parents = new ArrayList<>();
		parents.addAll(conditionalParents);
		parents.addAll(nonConditionalParents);
		return parents;
	}

	@Override
	protected List<Element> collectXmlChildren(Element model) {
		final List<Element> children = new ArrayList<>();
		// Children are grouped by XmlTagType declaration order rather than document order, and
		// elements whose tag matches no XmlTagType are never returned.
		for(XmlTagType elementType : XmlTagType.values()) {
			children.addAll(model.getChildren(elementType.getTagName()));
		}
		
		return children;
	}

	@Override
	protected DiagramModel createCorruptedFileModel() {
		final DiagramModel model = new DiagramModel();
		
		// The corrupted-file model holds a single translated warning note at position (100, 100),
		// sized 380 by 200.
		final PostItNote note = new PostItNote();
		note.setHeaderText(Translation.common_warning.translation());
		note.setBodyText(Translation.PathModelEditor_corrupted_file_warning_msg.translation());
		note.setLocation(100, 100);
		note.setSize(380, 200);
		model.addNode(note);
		return model;
	}

	@Override
	protected DiagramModel createEmptyModel() {
		return new DiagramModel();
	}

	@Override
	protected ElementReader<?> createEditPartByName(String elementName) {
		final XmlTagType xmlTagType = XmlTagType.fromName(elementName);
		// The tag type is registered with EditPartRegistry before its reader is created.
		EditPartRegistry.register(xmlTagType);
		return xmlTagType.createEditPart();
	}

	@Override
	protected ElementReader<?> createEditPartFor(VisualElement modelPart) {
		final XmlTagType xmlTagType = XmlTagType.fromClass(modelPart.getClass());
		// A model class with no matching tag type yields null rather than a reader.
		if (xmlTagType != null) {
			return xmlTagType.createEditPart();
		}
		return null;
	}
}
