package com.mivorio.dev137436.app223365;

/**
 * State of a playlist file or expander task.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
