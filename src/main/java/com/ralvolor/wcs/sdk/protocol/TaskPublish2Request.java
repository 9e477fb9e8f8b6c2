/*
 * Request for publichTask2 that carries two complete task requests in one post. Either task may be
 * left null.
 */
package com.ralvolor.wcs.sdk.protocol;

public class TaskPublish2Request extends BaseRequest {
	private TaskPublishRequest task1;
	private TaskPublishRequest task2;

	public TaskPublishRequest getTask1() {
		return task1;
	}

	public void setTask1(TaskPublishRequest task1) {
		this.task1 = task1;
	}

	public TaskPublishRequest getTask2() {
		return task2;
	}

	public void setTask2(TaskPublishRequest task2) {
		this.task2 = task2;
	}
}
