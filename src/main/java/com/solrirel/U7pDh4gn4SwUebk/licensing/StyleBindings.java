package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;

/** Collects property bindings for the style attributes of model elements. */
public final class StyleBindings {

    /**
     * Creates a {@link ChangeSet} holding one {@link PropertyBinding} for each
     * style property of the given element.
     *
     * @param document The document
     * @param model The element whose style properties are bound
     * @return the change set with the bindings
     */
    public static ChangeSet bindAll(final ModelDocument document, final StyledElement model) {
        // Holds one binding per style property. A style property that is not listed here gets no
        // binding.
        final ChangeSet changeSet = new ChangeSet();
        // The second argument is null for every binding here, so all bindings are built the same
        // way.
        changeSet.add(new PropertyBinding<>(model, null, StyledElement::getBackgroundColor, StyledElement::setBackgroundColor));
        changeSet.add(new PropertyBinding<>(model, null, StyledElement::getInnerTextColor, StyledElement::setInnerTextColor));
        changeSet.add(new PropertyBinding<>(model, null, StyledElement::getBorderColor, StyledElement::setBorderColor));
        changeSet.add(new PropertyBinding<>(model, null, StyledElement::getBorderWidth, StyledElement::setBorderWidth));
        changeSet.add(new PropertyBinding<>(model, null, StyledElement::getFontSize, StyledElement::setFontSize));
        changeSet.add(new PropertyBinding<>(model, null, StyledElement::getFontBold, StyledElement::setFontBold));
        changeSet.add(new PropertyBinding<>(model, null, StyledElement::getFontItalic, StyledElement::setFontItalic));
        return changeSet;
    }

}
