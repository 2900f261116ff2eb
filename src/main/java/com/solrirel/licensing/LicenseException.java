/*
 * Checked exception that carries a reason string, which Lombok's @Getter exposes as getReason().
 */
package com.solrirel.licensing;

import lombok.Getter;

@Getter
public class LicenseException extends Exception{
    
    private static final long serialVersionUID = 1L;
	private String reason;
    
    public LicenseException(String reason) {
        // The reason is stored separately from the Exception message, which this constructor
        // leaves unset.
        this.reason = reason;
    }
	
}
