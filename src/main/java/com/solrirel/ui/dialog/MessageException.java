/*
 * A checked exception carrying a LocalizedMessage, read back with getDetail, in place of a plain
 * text message.
 */
package com.solrirel.ui.dialog;

import com.solrirel.licensing9.LocalizedMessage;

public class MessageException extends Exception {

    private static final long serialVersionUID = 1L;

    private LocalizedMessage message;

    public MessageException(LocalizedMessage message) {
        this.message = message;
    }

    public LocalizedMessage getDetail() {
        return this.message;
    }

}
