package com.solrirel.licensing.actions;

import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.licensing.ActionBar;
import com.solrirel.licensing.ActionBarBuilder;
import com.solrirel.licensing.TemplatePanel;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

class PathModelEditorPane extends TemplatePanel {

    private StringBinding titleBinding;
    private ObjectProperty<com.solrirel.api.model.IndicatorFilter> filterProperty =  new SimpleObjectProperty<>(com.solrirel.api.model.IndicatorFilter.SHOW_ALL);
    private ObjectProperty<com.solrirel.api.model.IndicatorSortOrder2> sortProperty = new SimpleObjectProperty<>(com.solrirel.api.model.IndicatorSortOrder2.BY_INDEX_ASC);
    private com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument model;
    private ListProperty<AppSettingsProvider> itemList;
    private ObjectProperty<AppSettingsProvider> selectedItem;
    private EditorContext editorContext;
    private ObjectProperty<com.solrirel.license4.ReportEntry> stateProperty;

    public PathModelEditorPane(com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument model, EditorContext editorContext, ObjectProperty<AppSettingsProvider> selectedItem,
             ListProperty<AppSettingsProvider> itemList, ObjectProperty<com.solrirel.license4.ReportEntry> stateProperty) {
        this.model = model;
        this.editorContext = editorContext;
        this.selectedItem = selectedItem;
        this.itemList = itemList;
        this.stateProperty = stateProperty;
        this.titleBinding = Bindings.createStringBinding(() -> {
            AppSettingsProvider dataFile = selectedItem.get();
            if (dataFile != null) {
                return ItemSelector.displayName(dataFile);
            } else {
                return com.solrirel.licensing9.Translation.PathModelEditor_no_data_file.translation();
            }
        }, selectedItem);
        this.sortProperty.bindBidirectional(model.indicatorSortOrderProperty());
        this.filterProperty.bindBidirectional(model.indicatorFilterProperty());
        layoutParts();
    }

    @Override
    protected com.solrirel.licensing.LabelBuilder header() {
        return com.solrirel.licensing.LabelBuilder.builder().title(titleBinding)
                .add(true, new ItemSelector(itemList, selectedItem)).build();
    }

    @Override
    protected com.solrirel.licensing.ActionBarBuilder content() {
        final IndicatorListPane indicatorList = new IndicatorListPane(model, editorContext, selectedItem);
        final ResultPanel resultPanel = new ResultPanel(model, stateProperty);
        return ActionBarBuilder.builder()
                .withContent(indicatorList)
                .addConditional(resultPanel, stateProperty.isNotNull())
                .build();
    }

    @Override
    protected com.solrirel.licensing.ActionBar footer() {
        return ActionBar.create()
                .addLeft(com.solrirel.ui.dialog.ControlFactory.createFooterNode())
                .addRightButton(new FilterMenu(this::getScene, filterProperty))
                .addRightButton(new SortMenu(this::getScene, sortProperty))
                .build();
    }

}
