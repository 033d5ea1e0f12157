/*
 * Runs tasks on a two-thread pool that is created on the first call and shared by all callers.
 * execute drops the returned Future.
 */
package com.renvator.voicechat.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程池工具类
 *
 */
public class ThreadWorker {
	private static ExecutorService service;
	public static void execute(Runnable runnable){
		submit(runnable);
	}
	private static Future<?> submit(Runnable task){
		if (service==null) {
			service = Executors.newFixedThreadPool(2);
		}
		return service.submit(task);
		
	}
}
