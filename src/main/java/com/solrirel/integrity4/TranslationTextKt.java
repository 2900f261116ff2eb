/*
 * Builds JavaFX TextFlow nodes from a LocalizedMessage's translation: as plain text, with %s
 * placeholders filled by bold arguments, or with one <a>…</a> span turned into a link to a URL or
 * a control that runs an action. Each method falls back to one plain Text node when the
 * translation does not have the expected shape.
 */
package com.solrirel.integrity4;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class TranslationTextKt {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TranslationTextKt() {}

    public static TextFlow toTextFlow(LocalizedMessage localizedMessage) {
        return new TextFlow(new Text(localizedMessage.translation()));
    }

    /** Replaces each %s of the translation with the matching argument, shown in bold. */
    public static TextFlow fillPlaceholders(LocalizedMessage localizedMessage, String... strings) {
        String withPlaceholders = localizedMessage.translation();
        // The limit of -1 keeps trailing empty pieces, so "Hi %s" splits into "Hi " and "", which
        // gives two pieces for one expected argument.
        String[] splitText = withPlaceholders.split("%s", -1);

        // If the argument count does not match the placeholder count, the raw text is shown with
        // its %s markers left in.
        if (strings.length != splitText.length - 1) {
            return new TextFlow(new Text(withPlaceholders));

        } else {
            TextFlow textFlow = new TextFlow();

            // Pieces and arguments alternate: piece 0, argument 0, piece 1 and so on, so each
            // argument lands where its %s was.
            for (int i = 0; i < splitText.length; i++) {
                if (i > 0) {
                    var t = new Text(strings[i - 1]);
                    t.setStyle("-fx-font-weight: bold;");
                    
                    textFlow.getChildren().add(t);
                }

                textFlow.getChildren().add(new Text(splitText[i]));
            }

            return textFlow;
        }
    }

    /** Wandelt eine Translation, die mit <a></a> Tags versehen ist in einen Link */
    public static TextFlow toLinkTextFlow(LocalizedMessage localizedMessage, String url) {
        // The first group is greedy, so if there are several tags the last <a>…</a> pair becomes
        // the link; "." does not match line breaks, so multi-line text takes the plain fallback.
        Matcher matcher = Pattern.compile("(.*)<a>(.*)</a>(.*)").matcher(localizedMessage.translation());
        if (matcher.matches()) {
            var before = matcher.group(1);
            var clickable = matcher.group(2);
            var after = matcher.group(3);

            return new TextFlow(
                    new Text(before),
                    ControlFactory.createLink(Translation.UNTRANSLATED(clickable), url, new String[0]),
                    new Text(after));

        } else {
            return new TextFlow(new Text(localizedMessage.translation()));
        }
    }

    /** Turns the part of the translation enclosed in <a></a> tags into a control that runs the given action. */
    public static TextFlow toActionTextFlow(LocalizedMessage localizedMessage, Runnable action) {
        // Uses the same pattern and fallback as toLinkTextFlow; only the control created for the
        // middle part differs.
        Matcher matcher = Pattern.compile("(.*)<a>(.*)</a>(.*)").matcher(localizedMessage.translation());
        if (matcher.matches()) {
            var before = matcher.group(1);
            var clickable = matcher.group(2);
            var after = matcher.group(3);

            return new TextFlow(
                    new Text(before),
                    ControlFactory.createLink(Translation.UNTRANSLATED(clickable), action),
                    new Text(after));

        } else {
            return new TextFlow(new Text(localizedMessage.translation()));
        }
    }
}
