package com.solrirel.integrity.verify;

public interface SettingsHolder extends Attachment {

}
