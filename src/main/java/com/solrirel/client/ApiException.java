package com.solrirel.client;

import lombok.Getter;

public class ApiException extends Exception 
{
    private static final long serialVersionUID = 1L;

    @Getter
    private String code;
    
    public ApiException(String code) 
    {
    	this.code = code;
	} 
}
