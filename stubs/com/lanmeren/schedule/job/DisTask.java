package com.lanmeren.schedule.job;

import org.quartz.JobExecutionException;

/**
 * Stand-in for the task interface of the product's DIS scheduler, which is not part of this
 * library. The scheduler loads a task class by name, casts it to this type and calls execute;
 * only the members that the library implements are here.
 */
public interface DisTask {

	String getJobType();

	String getMessageResult();

	int execute(String uuid, String config) throws JobExecutionException;
}
