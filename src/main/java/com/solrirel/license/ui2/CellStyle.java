/*
 * Holds an optional set of cell formatting choices and writes them onto a fastexcel StyleSetter in
 * one pass, skipping null colors or size and false flags so that only the chosen attributes are
 * applied.
 */
package com.solrirel.license.ui2;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;

import org.dhatim.fastexcel.BorderStyle;
import org.dhatim.fastexcel.StyleSetter;

@AllArgsConstructor
public class CellStyle {
    private String backgroundColor;
    private Integer fontSize;
    private String textColor;
    private boolean bold;
    private boolean italic;
    private boolean underlined;
    private boolean thinBorder;

    /**
     * Each chosen attribute is chained onto the setter, and set() at the end commits them; an
     * instance with everything null or false still calls set() and applies default formatting.
     */
    public void applyTo(StyleSetter cell) {
        if (backgroundColor != null) {
            cell.fillColor(this.backgroundColor);
        }
        if (fontSize != null) {
            cell.fontSize(BigDecimal.valueOf(fontSize));
        }
        if (textColor != null) {
            cell.fontColor(this.textColor);
        }
        if (bold) {
            cell.bold();
        }
        if (italic) {
            cell.italic();
        }
        if (underlined) {
            cell.underlined();
        }
        if (thinBorder) {
            cell.borderStyle(BorderStyle.THIN);
        }
        cell.set();
    }
}
