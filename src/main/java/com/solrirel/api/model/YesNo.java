package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.Translation;

public enum YesNo implements Settings {
    YES, NO;

    public String getDescription() {
        switch (this) {
        case YES:
            return Translation.common_yes.translation();
        case NO:
            return Translation.common_no.translation();
        default:
            return null;
        }
    }

}
