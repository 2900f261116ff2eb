/*
 * Checked exception whose only state is a reason string, set through its constructor and read with
 * getReason().
 */
package com.solrirel.integrity.verify;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ProjectException extends Exception {
	private static final long serialVersionUID = 1L;
	private String reason;
}
