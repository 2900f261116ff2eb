package com.solrirel.integrity3;

import java.util.regex.Pattern;

import javafx.scene.paint.Color;

public class ColorUtils {

    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("#[0123456789abcdefABCDEF]{6}");

    public static boolean isHexColor(String text) {
        if (text != null) {
            return HEX_COLOR_PATTERN.matcher(text).matches();
        } else {
            return false;
        }
    }

    public static String toHex(Color color) {
        return String.format("#%02X%02X%02X%02X",
                (int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255),
                (int) (color.getOpacity() * 255));
    }

}
