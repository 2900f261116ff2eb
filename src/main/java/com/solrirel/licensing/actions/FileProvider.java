package com.solrirel.licensing.actions;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;

public interface FileProvider {
    EditorContext getEditorContext();
}
