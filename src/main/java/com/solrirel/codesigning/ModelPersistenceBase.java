/*
 * Reads an old XML diagram file into a DiagramModel. load deals with the empty or missing file,
 * parses with JDOM and hands the root to read. read sets the scale and reads each child through
 * the reader its tag names. It keeps an id-to-endpoint cache, so later elements can find the
 * endpoints read before them. Any parse or reading error gives the subclass's corrupted-file model
 * instead of an exception.
 */
package com.solrirel.codesigning;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Reads a diagram from an old XML model file. Every child element of the root is read by the
 * reader its tag names; endpoints are kept under their id for the elements read after them.
 * A file that is empty gives an empty model; a file that cannot be read as a diagram gives the
 * model the subclass shows for a corrupted file.
 */
abstract class ModelPersistenceBase {

	private static final String SCALE_KEY = "scale";

	/** The elements of the model in the order in which they are written. */
	protected abstract List<VisualElement> collectModelChildren(DiagramModel model);

	/** The XML elements of the given root, in reading order. */
	protected abstract List<Element> collectXmlChildren(Element model);

	protected abstract DiagramModel createCorruptedFileModel();

	protected abstract DiagramModel createEmptyModel();

	/** The reader of the XML element of the given tag name. */
	protected abstract ElementReader<?> createEditPartByName(String elementName);

	/** The reader (and writer) of the given model element. */
	protected abstract ElementReader<?> createEditPartFor(VisualElement modelPart);

	/**
	 * Reads the diagram of the given file.
	 *
	 * @throws IOException if the file cannot be read
	 */
	public DiagramModel load(String file) throws IOException {
		final File source = new File(file);
		// File.length is 0 both for an empty file and for a path that does not exist, so isFile
		// tells them apart.
		if (source.length() == 0) {
			if (!source.isFile()) {
				throw new IOException("No model file: " + file);
			}
			return createEmptyModel();
		}
		final Document document;
		try {
			// An IOException from the parser is passed on to the caller, while a JDOMException
			// means the file is corrupted.
			document = new SAXBuilder().build(source);
		} catch (JDOMException e) {
			return createCorruptedFileModel();
		}
		try {
			return read(document.getRootElement());
		} catch (RuntimeException e) {
			return createCorruptedFileModel();
		}
	}

	private DiagramModel read(Element root) {
		final DiagramModel model = createEmptyModel();
		final String scale = root.getAttributeValue(SCALE_KEY);
		if (scale != null) {
			// A non-numeric scale throws NumberFormatException, which is caught at 801.
			model.setScale(Double.parseDouble(scale));
		}
		// Maps ids to the endpoints read so far. A reference to an element not yet read finds
		// nothing, so the child order from collectXmlChildren matters.
		final Map<Integer, ConnectionEndpoint> cache = new HashMap<>();
		for (Element child : collectXmlChildren(root)) {
			final ElementReader<?> reader = createEditPartByName(child.getName());
			final VisualElement element = reader.readElement(child, cache);
			// Only ElementParser readers fill in the element's content from the XML; readElement
			// alone must be enough for the others.
			if (reader instanceof ElementParser<?> parser) {
				parser.fillFromXml(child, element, cache);
			}
			if (element instanceof ConnectionEndpoint endpoint) {
				final String id = child.getAttributeValue(ElementParser.ID_KEY);
				if (id != null) {
					// A non-numeric id makes the whole file count as corrupted, and a repeated id
					// replaces the earlier endpoint in the cache.
					cache.put(Integer.valueOf(id.trim()), endpoint);
				}
				model.addElement(endpoint);
			} else if (element instanceof Connection connection) {
				// Connections are not added to the model; connect() links them to their endpoints.
				// Elements of any other kind are read but not kept.
				connection.connect();
			} else if (element instanceof PostItNote note) {
				model.addNode(note);
			}
		}
		return model;
	}
}
