package com.solrirel.ui.dialog;

import com.solrirel.api.model.SemModelType;
import com.solrirel.integrity.verify.Workspace;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class EditorContext {
    @Getter
    private final Workspace project;
    @Getter
    private final String fileName;
    @Getter
    private final SemModelType editorType;
}
