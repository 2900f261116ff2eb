package com.solrirel.integrity;

import java.util.List;

import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import lombok.AllArgsConstructor;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.LockedFeatureDialog;

@AllArgsConstructor
class CopyRCodeAction extends MenuAction {
    private Triple<?, ?, ?> model;

    @Override
    public void execute() {
        if(RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.EXR)) {
            RandomServiceProvider.pickRandom().consume(LicenseFeature.EXR);
        } else {
            new LockedFeatureDialog().show();
            return;
        }
        TextInputDialog tif = new TextInputDialog("");
        tif.setTitle(null);
        tif.setHeaderText(null);
        tif.setContentText(Translation.common_variable_name.translation());
        Dialogs.showDialog((Dialog) tif).ifPresent(name -> {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("%s<-%s", name, this.model.toRExpression()));
            sb.append("\r\n");
            sb.append("rownames(" + name + ")<-").append(toRVector(this.model.getRowNames()));
            sb.append("\r\n");
            sb.append("colnames(" + name + ")<-").append(toRVector(this.model.getColumnHeaders()));
            ClipboardContent content = new ClipboardContent();
            content.putString(sb.toString());
            Clipboard.getSystemClipboard().setContent(content);
            Dialogs.notifyClipboard();
        });
    }

    private static String toRVector(List<?> list) {
        StringBuffer sb = new StringBuffer();
        sb.append("c(");
        boolean first = true;
        for(Object v : list) {
            if(!first) {
                sb.append(",");
            }
            sb.append("\"").append(v!=null?v.toString():"GEN").append("\"");
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public LocalizedMessage getTranslationKey() {
        return Translation.ReportEditor_copy_to_r;
    }
}
