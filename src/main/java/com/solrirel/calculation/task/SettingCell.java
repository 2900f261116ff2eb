package com.solrirel.calculation.task;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;

import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.licensing9.Translation;

public final class SettingCell extends ListCell<IndicatorDetails> {


    public SettingCell() {
    }

    protected void updateCell(IndicatorDetails item, boolean empty) {
        super.updateItem(item, empty);
        Label typeLabel;
        if (item != null && !empty) {
            Label nameLabel = new Label(item.getName());
            nameLabel.setTextAlignment(TextAlignment.RIGHT);
            nameLabel.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(nameLabel, Priority.ALWAYS);
            ScaleInformation scaleInformation = item.getScaleInformation();
            ScaleType type = scaleInformation != null ? scaleInformation.getType() : null;
            typeLabel = new Label(type != null ? type.getLetterToDisplayInModel() : "-");
            typeLabel.setTextAlignment(TextAlignment.CENTER);
            typeLabel.setAlignment(Pos.CENTER);
            typeLabel.getStyleClass().addAll("bg-neutral-emphasis-plus", "text-on-emphasis");
            typeLabel.setMinWidth(40);
            typeLabel.setMaxWidth(40);

            HBox hbox = new HBox(2, nameLabel, typeLabel);
            hbox.setAlignment(Pos.CENTER_LEFT);
            hbox.setPadding(new Insets(0, 5, 0, 0));
            setGraphic(hbox);
            setText(null);


        } else {
            setText(Translation.AlgorithmDialog_none.translation());
            setGraphic(null);
        }


    }

    @Override
    protected void updateItem(IndicatorDetails item, boolean empty) {
        updateCell(item, empty);
    }
}
