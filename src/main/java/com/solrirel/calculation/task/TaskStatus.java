/*
 * TaskStep states: PENDING when created, RUNNING after start, FINISHED after finish.
 */
package com.solrirel.calculation.task;

public enum TaskStatus {
	PENDING, RUNNING, FINISHED
}
