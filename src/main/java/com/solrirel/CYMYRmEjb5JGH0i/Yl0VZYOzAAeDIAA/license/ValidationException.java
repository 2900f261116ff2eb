package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ValidationException extends Exception {
  
	private static final long serialVersionUID = 1L;
	
	@Getter
  private String reason;
  
  
}
