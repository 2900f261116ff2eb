/*
 * Lists the XML element types of the old model files, each with its tag name, model class and
 * reader supplier. fromName and fromClass look up a constant by exact tag name or exact class.
 * createEditPart returns the reader registered in EditPartRegistry, or else a new one. newReader
 * always makes a new one, and is what the registry calls.
 */
package com.solrirel.codesigning;

import java.util.Map;
import java.util.function.Supplier;

import org.jdom2.Element;

/**
 * The elements of the old XML model files: tag name, model class and the reader of each. The
 * order of the constants is the reading order: an element may refer only to elements read before
 * it (effects to latent variables, composites to data columns, connections to their endpoints).
 */
enum XmlTagType {

	/**
	 * Each anonymous reader subclass only says which model object createElement builds.
	 */
	LATENT_VARIABLE("latentvariable", LatentVariable.class, () -> new LatentVariableParser<LatentVariable>() {
		@Override
		protected LatentVariable createElement() {
			return new LatentVariable();
		}
	}),
	DATA_COLUMN("datacolumn", DataColumnVariable.class, DataColumnParser::new),
	MANIFEST_VARIABLE("manifestvariable", ManifestVariable.class,
			() -> new OperationVariableParser<ManifestVariable, DataColumnVariable>() {
				@Override
				protected ManifestVariable createElement() {
					return new ManifestVariable();
				}
			}),
	COMPOSITE_VARIABLE("compositevariable", ManifestVariable2.class, IndexKey::new),
	MODERATING_EFFECT("moderatingeffect", ModeratingEffect.class, () -> new ModelVariableParser<ModeratingEffect>() {
		@Override
		protected ModeratingEffect createElement() {
			return new ModeratingEffect();
		}

		@Override
		protected void fillFromXml(Element from, ModeratingEffect to, Map<Integer, ConnectionEndpoint> cache) {
			super.fillFromXml(from, to, cache);
			// The moderator is looked up in the cache by the integer readInt returns. An id not in
			// the cache gives null, and an endpoint that is not a LatentVariable throws
			// ClassCastException, which load treats as a corrupted file.
			to.setModeratorVariable((LatentVariable) cache.get(readInt(from, ModeratingEffect.MODERATOR_VARIABLE_KEY, 0)));
		}
	}),
	QUADRATIC_EFFECT("quadraticeffect", QuadraticEffectVariable.class, NoLicenseProvider::new),
	CONNECTION("connection", Connection.class, ConnectionParser::new),
	POSTIT("postit", PostItNote.class, TextStyleReader::new);

	private final String tagName;
	private final Class<? extends VisualElement> elementClass;
	private final Supplier<ElementReader<?>> readerFactory;

	XmlTagType(String tagName, Class<? extends VisualElement> elementClass, Supplier<ElementReader<?>> readerFactory) {
		this.tagName = tagName;
		this.elementClass = elementClass;
		this.readerFactory = readerFactory;
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * @throws IllegalArgumentException for a tag name of no known element
	 */
	public static XmlTagType fromName(String tagName) {
		for (XmlTagType type : values()) {
			// The match is exact and case-sensitive, and an unknown tag throws, which load treats
			// as a corrupted file.
			if (type.tagName.equals(tagName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown model element: " + tagName);
	}

	/** The tag type of the given element class, or null if it has none. */
	public static XmlTagType fromClass(Class<?> elementClass) {
		for (XmlTagType type : values()) {
			// Classes are compared by identity, so a subclass of a listed class finds no type.
			if (type.elementClass == elementClass) {
				return type;
			}
		}
		return null;
	}

	/** The reader of this element type, shared once {@link EditPartRegistry#register} has made it. */
	public ElementReader<?> createEditPart() {
		// Without registration, every call builds a new reader.
		ElementReader<?> reader = EditPartRegistry.get(this);
		return reader != null ? reader : readerFactory.get();
	}

	/**
	 * EditPartRegistry.register calls this through computeIfAbsent to make the shared reader.
	 */
	ElementReader<?> newReader() {
		return readerFactory.get();
	}
}
