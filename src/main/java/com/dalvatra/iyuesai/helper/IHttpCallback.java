/*
 * Receives the result of a task identified by an integer id.
 */
package com.dalvatra.iyuesai.helper;

public interface IHttpCallback {
	public abstract void handle(int taskId, Object result);
}
