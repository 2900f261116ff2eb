/*
 * Estimates the rendered size of a text by laying it out in a JavaFX Text node in the font family
 * from LicenseManager2's preferences. measure attaches the node to a throwaway Scene so CSS
 * resolves, then pads the bounds.
 */
package com.solrirel.graphics;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.text.Text;

import com.solrirel.crypto.LicenseManager2;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.StyleBuilder;

import lombok.AllArgsConstructor;
import lombok.Getter;

class TextMetrics {

    @Getter
    @AllArgsConstructor
    public static class Bounds {
        private double width;
        private double height;
        private int lineCount;
        private double lineHeight;
    }

    public static Bounds measure(String text, int fontSize, boolean bold) {
        Text textNode = new Text(text);

        textNode.setStyle(StyleBuilder.create()
                        .fontFamily(LicenseManager2.getInstance().getPreferences().getUsedFontFamily())
                .fontSize(fontSize)
                .bold(bold)
                .build()
                .toString());

        Group root = new Group(textNode);

        // Scene에 연결되어야 CSS가 적용됨
        new Scene(root);

        // CSS 적용 강제
        textNode.applyCss();

        // 측정값에 10% 여유를 둠
        double scale = 1.1;
        double width = textNode.getLayoutBounds().getWidth() * scale;
        double height = textNode.getLayoutBounds().getHeight() * scale;
        // split drops trailing empty pieces, so "a\n" counts as 1 line and "" also as 1.
        // lineHeight is the padded height averaged over those lines.
        int lineCount = text.split("\n").length;
        double lineHeight = height / lineCount;

        return new Bounds(width, height, lineCount, lineHeight);
    }
}
