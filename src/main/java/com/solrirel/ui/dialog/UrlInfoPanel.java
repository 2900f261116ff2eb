package com.solrirel.ui.dialog;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity4.TranslationTextKt;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class UrlInfoPanel extends BaseDialog {

    private LocalizedMessage text;
    private String url;

    public UrlInfoPanel(LocalizedMessage text, String url) {
        super(Translation.common_warning, BaseDialog.DialogAction.close);
        this.text = text;
        this.url = url;
    }

    protected Boolean defaultValue(BaseDialog.DialogAction dialogAction) {
        return null;
    }

    @Override
    protected void buildContent(VBox content) {
        final HBox columns = new HBox(25);
        content.getChildren().add(columns);
        content.getChildren().add(TranslationTextKt.toLinkTextFlow(text, url));
    }

    @Override
    protected Object convertResult(BaseDialog.DialogAction button) {
        return defaultValue(button);
    }
}
