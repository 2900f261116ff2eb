/*
 * Shows one side of a side-by-side comparison: a header with a title, an optional group selector,
 * a result chooser, a report button and sometimes a navigation checkbox, above a diff table for
 * one result model. buildPanel throws away and rebuilds all content when the panel is constructed,
 * when refresh is called and whenever either callback fires. Before rebuilding, the two callbacks
 * pass a newly chosen model or project session into the shared report session's first or second
 * slot, depending on linkWithParent. The peer panel set through setOtherPanel supplies the second
 * model that the report menu receives.
 */
package com.solrirel.compare.ui;

import com.solrirel.licensing.LabelBuilder;
import com.solrirel.licensing.MenuBuilder;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing9.Translation;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ComparePanel extends VBox {

    private com.solrirel.api.preferences.LicensePreferences.ComparePreferences preferences;
    private Consumer<com.solrirel.license.core.ResultViewModel> onItemChanged;
    private Consumer<com.solrirel.integrity.verify.ProjectSession> onTableChanged;
    /**
     * Peer panel, which must be set before the report button is clicked because that handler reads
     * the peer's current item.
     */
    private ComparePanel otherPanel;
    /**
     * The model last rendered, which the peer panel reads when it builds its report menu.
     */
    private com.solrirel.license.core.ResultViewModel item;
    private boolean showSyncControls;

    public ComparePanel(com.solrirel.license.core.ResultViewModel item, com.solrirel.api.preferences.LicensePreferences.ComparePreferences preferences, boolean linkWithParent) {
        this.preferences = preferences;
        // Only the panel that is not linked with its parent shows the chooser button and the
        // navigation checkbox.
        this.showSyncControls = !linkWithParent;
        final com.solrirel.license4.ReportSession session = com.solrirel.license4.ReportSession.getInstance();
        // Puts the chosen model into the session's first slot for the linked panel and the second
        // slot otherwise, then rebuilds from that same model.
        this.onItemChanged = it -> {
            if (linkWithParent) {
                session.showFirst(it);
            } else {
                session.showSecond(it);
            }
            buildPanel(it);
        };
        // Unlike onItemChanged, this rebuilds from the session's model after showFirst or showSecond,
        // not from the argument.
        this.onTableChanged = verification -> {
            if (linkWithParent) {
                session.showFirst(verification);
                buildPanel(session.getFirstResult());
            } else {
                session.showSecond(verification);
                buildPanel(session.getSecondResult());
            }
        };
        // The initial build uses the given model directly, without writing it to the session.
        buildPanel(item);
    }

    public void setOtherPanel(ComparePanel otherPanel) {
        this.otherPanel = otherPanel;
    }

    /**
     * Rebuilds from the given model without writing it to the session.
     */
    public void refresh(com.solrirel.license.core.ResultViewModel item) {
        buildPanel(item);
    }

    private void buildPanel(com.solrirel.license.core.ResultViewModel item) {
        this.item = item;
        // Replaces all content on every build, so no controls from a previous model remain.
        getChildren().clear();
        // Read once per build, so the report button keeps this value until the next rebuild even
        // if the checkbox is toggled in the meantime.
        boolean isLinked = com.solrirel.license4.ReportSession.getInstance().synchronizedNavigationProperty().get();
        final com.solrirel.license.core.ResultViewModel model = item;
        LabelBuilder lb = LabelBuilder.builder();
        // A saved report's name takes precedence; otherwise the title joins the translated
        // algorithm name and the model file name with " : ".
        if (model.getSavedReport() != null) {
            lb.title(Translation.UNTRANSLATED(model.getSavedReport().getName()));
        } else {
            lb.title(Translation.UNTRANSLATED(String.format("%s : %s",
                    model.getAlgorithm().getTranslationKey().translation(),
                    model.getModelFileName())));
        }
        // A single group leaves nothing to choose, so the selector appears only for two or more
        // groups.
        if (model.getGroups().size() > 1) {
            ChoiceBox<?> groupSelector = ControlFactory.createChoiceBox(model.getGroupKeys(), model.selectedKeyProperty());
            lb.add(groupSelector);
        }
        final Button chooseActionButton = new Button(Translation.CompareEditor_choose_result.translation());
        chooseActionButton.getStyleClass().add("accent");
        chooseActionButton.setMinSize(Button.USE_PREF_SIZE, Button.USE_PREF_SIZE);
        chooseActionButton.setOnMouseClicked(e -> {
            // Builds the menu from the model on every click, so it lists the items of whichever
            // group is selected at that moment.
            buildContextMenu(model).show(getScene().getWindow(), e.getScreenX(), e.getScreenY());
        });
        if (showSyncControls) {
            // Choosing a result by hand is blocked on this panel while navigation is synchronized.
            chooseActionButton.disableProperty().bind(com.solrirel.license4.ReportSession.getInstance().synchronizedNavigationProperty());
            final CheckBox navCheckBox = ControlFactory.createCheckBox(com.solrirel.license4.ReportSession.getInstance().synchronizedNavigationProperty(), Translation.CompareEditor_synchronize_navigation);
            // Binding both visible and managed means the hidden checkbox takes no layout space
            // when sync is unavailable.
            navCheckBox.visibleProperty().bind(com.solrirel.license4.ReportSession.getInstance().syncAvailableProperty());
            navCheckBox.managedProperty().bind(com.solrirel.license4.ReportSession.getInstance().syncAvailableProperty());
            lb.add(navCheckBox);
        }
        lb.add(chooseActionButton);

        Button bookButton = new Button("", com.solrirel.licensing.icons.Icon.REPORT.createNode());
        bookButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        bookButton.getStyleClass().add("secondary-button");
        bookButton.setMinSize(Button.USE_PREF_SIZE, Button.USE_PREF_SIZE);
        // Passes the item-change callback only if navigation was synchronized when the panel was
        // built; the table-change callback is always passed.
        bookButton.setOnMouseClicked(e -> new com.solrirel.license.floating.ReportMenuBuilder(isLinked ? onItemChanged : null, onTableChanged, item, otherPanel.item).addToScene(getScene()));
        lb.add(bookButton);
        getChildren().add(lb.build());
        com.solrirel.compare.integrity.DiffTable table = new com.solrirel.compare.integrity.DiffTable(preferences, item, true);
        // Lets the table take all the height left under the header.
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().add(table);
    }

    // One entry per report type; types with several groups get a submenu
    private ContextMenu buildContextMenu(final com.solrirel.license.core.ResultViewModel model) {
        MenuBuilder menuBuilder = new MenuBuilder();
        if (model != null) {
            for (com.solrirel.license.core.ReportType type : com.solrirel.license.core.ReportType.values()) {
                List<com.solrirel.license.core.BookingGroup> groups = model.getSelectedGroup().getItems(type);
                if (!groups.isEmpty()) {
                    if (groups.size() == 1) {
                        com.solrirel.license.core.BookingGroup group = groups.get(0);
                        // A lone group within its type always has index 0.
                        int groupIndex = 0;
                        final com.solrirel.license.core.ActionRef ref = new com.solrirel.license.core.ActionRef(type, groupIndex);
                        menuBuilder.addItem(null, group.getParent(), false, () -> {
                            model.setSelection(ref);
                        });
                    } else if (groups.size() > 1) {
                        Menu rootMenu = menuBuilder.addMenu(null, type.getLabel());
                        int groupIndex = 0;
                        for (com.solrirel.license.core.BookingGroup group : groups) {
                            final com.solrirel.license.core.ActionRef targetSelection = new com.solrirel.license.core.ActionRef(type, groupIndex);
                            if (group.getItems().size() == 1) {
                                menuBuilder.addItem(rootMenu, null, group.getParent(), null, () -> {
                                    model.setSelection(targetSelection);
                                });
                            } else {
                                Menu subGroupLevel = new Menu();
                                subGroupLevel.setText(group.getParent().translation());
                                rootMenu.getItems().add(subGroupLevel);
                                int actionIndex = 0;
                                for (com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource subEntry : group.getItems()) {
                                    final com.solrirel.license.core.BookingSlot subSelection = new com.solrirel.license.core.BookingSlot(targetSelection, actionIndex);
                                    menuBuilder.addItem(subGroupLevel, null, subEntry.getDisplayMessage(), null, () -> {
                                        // Entries inside a group set a position within that group
                                        // rather than a selection.
                                        model.setPosition(subSelection);
                                    });
                                    actionIndex++;
                                }
                            }
                            // Counts every group, including those shown as submenus, so each index
                            // matches the group's place in getItems(type).
                            groupIndex++;
                        }
                    }
                }
            }
        }
        return menuBuilder.getContextMenu();
    }
}
