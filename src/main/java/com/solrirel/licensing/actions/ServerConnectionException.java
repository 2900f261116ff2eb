/*
 * A checked exception that carries one detail string, read back through the getter Lombok
 * generates.
 */
package com.solrirel.licensing.actions;

import lombok.Getter;

@Getter
public class ServerConnectionException extends Exception {

    private static final long serialVersionUID = 1L;
    private String detail;

    public ServerConnectionException(String detail) {
        this.detail = detail;
    }

}
