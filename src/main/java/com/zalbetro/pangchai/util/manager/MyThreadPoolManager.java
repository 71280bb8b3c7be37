/*
 * Builds one shared ThreadPoolExecutor lazily and runs submitted runnables on it; DownloadManager
 * submits its download tasks here. The pool has 2 core threads, grows to 6, and lets extra idle
 * threads end at once. Its queue holds 15 tasks. With 21 tasks running or queued, a 22nd is
 * rejected with RejectedExecutionException. cancel and remove only affect tasks still waiting in
 * the queue.
 */
package com.zalbetro.pangchai.util.manager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  线程池管理器
 */
public class MyThreadPoolManager {

    private static MyThreadPoolManager instance;

    private ThreadPoolExecutor mExecutor;

    private MyThreadPoolManager(){

    }

    /**
     * 获取实例对象
     * @return
     */
    public static synchronized MyThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new MyThreadPoolManager();
        }
        return instance;
    }

    /**
     * Synchronized so that two first calls cannot each build an executor.
     */
    public synchronized void execute(Runnable runnable) {
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(
                    2, // 核心线程数量
                    6, // 最大线程数量
                    0, // 保持活跃的时间
                    TimeUnit.SECONDS, // 保持活跃的时间单位(秒)
                    new ArrayBlockingQueue<Runnable>(15), // 任务队列
                    Executors.defaultThreadFactory(), // 线程工厂
                    // 任务添加到线程池失败的处理方案(无法添加到任务队列,并且不是核心线程,minSize到maxSize之间)(AbortPolicy 丢弃任务,抛异常 默认)
                    new ThreadPoolExecutor.AbortPolicy());
        }
        mExecutor.execute(runnable);
    }

    /**
     * Removes the task only if it is still queued; a running task continues. Before the first
     * execute this does nothing.
     */
    public void cancel(Runnable runnable) {
        if (runnable != null && mExecutor != null) {
            mExecutor.getQueue().remove(runnable);
        }
    }

    public void remove(Runnable runnable) {
        if (runnable != null && mExecutor != null) {
            mExecutor.remove(runnable);
        }
    }
}
