package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.InfoProvider;
import com.solrirel.common.ProjectSelection;
import com.solrirel.crypto.ReportServices;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StatusListener;
import com.solrirel.crypto.StoreKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.resources.core.ResourceRenamedEvent;
import com.solrirel.ui.Accelerator;
import com.solrirel.ui.dialogs.RenameDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.scene.input.KeyCode;

import org.apache.commons.lang3.StringUtils;

public class RenameResourceAction extends MenuAction {

    private InfoProvider selection;
    private ProjectSelection projectSelection;
    private StatusListener eventDispatcher;

    public RenameResourceAction() {
        this.selection = ExplorerSelection.getInstance();
        this.projectSelection = ReportServices.getProjectSelection();
        this.eventDispatcher = SimpleEventBus.getInstance();
    }

    private String computeNewName(KeyStoreBase item) {
        String extension = "";
        if (item instanceof Attachment) {
            extension = ((Attachment) item).getExtension();
        }
        Optional<String> optional = new RenameDialog(item).show();
        if (optional.isPresent()) {
            String name = optional.get();
            if (item instanceof Attachment) {
                name = String.format("%s.%s", StringUtils.trim(optional.get()), extension);
            }

            if (name != null && name.trim().length() > 0) {
                return name.trim();
            }
        }

        return null;
    }

    @Override
    public Accelerator getAccellerator() {
        return Accelerator.of(KeyCode.F2);
    }

    @Override
    public BooleanExpression disabledProperty() {
        return Bindings.isNotEmpty(selection.getChoices()).and(selection.activeProperty())
                .or(Bindings.isNotEmpty(selection.getAttachments()).and(selection.editableProperty())).not();
    }

    @Override
    public void execute() {
        for (KeyStoreBase item : new ArrayList<>(selection.getTags())) {
            String newName = computeNewName(item);
            if (newName != null) {
                String oldName = item.getName();
                List<Attachment> attachments = new ArrayList<Attachment>();
                if (item instanceof Attachment) {
                    attachments.add((Attachment) item);
                }
                item.setName(newName);
                eventDispatcher.report(StoreKey.RESOURCE_RENAMED,
                        new ResourceRenamedEvent(oldName, item));
            }
        }
    }

    @Override
    public Icon getIcon() {
        return Icon.RENAME;
    }

    @Override
    public LocalizedMessage getTranslationKey() {
        return Translation.main_menu_edit_rename;
    }
}
