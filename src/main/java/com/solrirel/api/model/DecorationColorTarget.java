/*
 * Names which color of a StyledElement a picked color is applied to. Each target carries a label
 * and a shared icon, plus a matching getter and setter. With these, callers read or write that
 * color without switching on the target themselves.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.Settings;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

@Getter
@AllArgsConstructor
public enum DecorationColorTarget implements Settings {
    BACKGROUND(Translation.PathModelEditorToolbar_assign_to_background),
    BORDER(Translation.PathModelEditorToolbar_assign_to_border),
    TEXT_INNER(Translation.PathModelEditorToolbar_assign_to_inner_text);

    private final LocalizedMessage translationKey;

    /**
     * Returns a method reference for reading the chosen color, e.g. BORDER yields
     * StyledElement::getBorderColor.
     */
    public Function<StyledElement, String> getGetter() {
        return switch (this) {
            case BACKGROUND -> StyledElement::getBackgroundColor;
            case BORDER -> StyledElement::getBorderColor;
            case TEXT_INNER -> StyledElement::getInnerTextColor;
            default -> null;
        };
    }

    /**
     * All targets share one icon.
     */
    public Icon getIcon() {
        return Icon.COLOR_TARGET;
    }

    /**
     * Writes to the same property that getGetter reads for this target, so the two can be paired.
     */
    public BiConsumer<StyledElement, String> getSetter() {
        return switch (this) {
            case BACKGROUND -> StyledElement::setBackgroundColor;
            case BORDER -> StyledElement::setBorderColor;
            case TEXT_INNER -> StyledElement::setInnerTextColor;
            default -> null;
        };
    }
}
