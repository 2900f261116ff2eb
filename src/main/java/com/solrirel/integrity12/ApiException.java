package com.solrirel.integrity12;

import lombok.Generated;
import lombok.Getter;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    @Generated
    

    public ApiException(String errorMsg) {
		super();
		this.errorMsg = errorMsg;
	}

	@Getter 
    private String errorMsg;

}
