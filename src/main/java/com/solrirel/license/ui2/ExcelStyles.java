/*
 * Supplies a fixed palette of CellStyle instances, one per named role, each exposed through a
 * Lombok-generated getter. Every entry leaves the colors and font size unset and differs only in
 * its bold, italic, underline and thin-border flags.
 */
package com.solrirel.license.ui2;

import lombok.Getter;

public class ExcelStyles implements Canvas {
    /**
     * Arguments follow CellStyle's field order: background, font size, text color, bold, italic,
     * underlined, thin border; here only bold is true.
     */
    @Getter
    private CellStyle boldTextStyle = new CellStyle(null, null, null, true, false, false, false);
    @Getter
    private CellStyle boldHeaderStyle = new CellStyle(null, null, null, true, false, false, false);
    @Getter
    private CellStyle boldUnderlinedStyle = new CellStyle(null, null, null, true, false, true, false);
    @Getter
    private CellStyle underlinedStyle = new CellStyle(null, null, null, false, false, true, false);
    @Getter
    private CellStyle underlinedLinkStyle = new CellStyle(null, null, null, false, false, true, false);
    @Getter
    private CellStyle plainStyle = new CellStyle(null, null, null, false, false, false, false);
    @Getter
    private CellStyle underlinedHeaderStyle = new CellStyle(null, null, null, false, false, true, false);
    @Getter
    private CellStyle italicStyle = new CellStyle(null, null, null, false, true, false, false);
    @Getter
    private CellStyle borderedStyle = new CellStyle(null, null, null, false, false, false, true);
    /**
     * Like the header, total and link variants, this has the same flags as borderedStyle (a thin
     * border only) but is a separate object.
     */
    @Getter
    private CellStyle borderedHeaderStyle = new CellStyle(null, null, null, false, false, false, true);
    @Getter
    private CellStyle borderedTotalStyle = new CellStyle(null, null, null, false, false, false, true);
    @Getter
    private CellStyle borderedLinkStyle = new CellStyle(null, null, null, false, false, false, true);
}
