/*
 * Builds fixed-size thread pools and helpers that run a block or function on a pool, a new thread
 * or the caller. The tpooll variants queue without bound, while the tpoola variants cap the queue
 * at queueSize; once that queue is full, no extra threads can be added, so CallerRunsPolicy runs
 * the task on the submitting thread. Overloads taking threadPriority install a factory that sets
 * each new thread's priority.
 */
package com.quadetia.util

import java.util.concurrent._

object  ThreadUtil {

  // Fixed-size pool backed by an unbounded linked queue
  def tpooll(threadCnt: Int, keepAliveTime: Int) = {
    new ThreadPoolExecutor(threadCnt, threadCnt, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue[Runnable](),
        new ThreadPoolExecutor.CallerRunsPolicy())
  }

  def tpooll(threadCnt: Int, keepAliveTime: Int, threadPriority: Int) = {
    new ThreadPoolExecutor(threadCnt, threadCnt, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue[Runnable](),
        new ThreadFactory() {
          def newThread(r: Runnable) = {
            val th = new Thread(r)
            th.setPriority(threadPriority)
            th
          }
      }, new ThreadPoolExecutor.CallerRunsPolicy())
  }

  // Fixed-size pool backed by a bounded array queue
  def tpoola(threadCnt: Int, keepAliveTime: Int, queueSize: Int) = {
    new ThreadPoolExecutor(threadCnt, threadCnt, keepAliveTime, TimeUnit.SECONDS, new ArrayBlockingQueue[Runnable](queueSize),
        new ThreadPoolExecutor.CallerRunsPolicy())
  }

  def tpoola(threadCnt: Int, keepAliveTime: Int, queueSize: Int, threadPriority: Int) = {
    new ThreadPoolExecutor(threadCnt, threadCnt, keepAliveTime, TimeUnit.SECONDS, new ArrayBlockingQueue[Runnable](queueSize),
        new ThreadFactory() {
          def newThread(r: Runnable) = {
            val th = new Thread(r)
            th.setPriority(threadPriority)
            th
          }
      }, new ThreadPoolExecutor.CallerRunsPolicy())
  }

  def texec(executor: ExecutorService)(func: => Unit) {
    executor.execute(new Runnable { def run = func })
  }

  /**
   * Callers can block on the returned Future for func's result; an exception thrown by func comes
   * out of get wrapped in ExecutionException.
   */
  def texecr[T](executor: ExecutorService)(func: => T): Future[T] = {
    executor.submit(new Callable[T] { def call = func })
  }

  def texec (func: () => Unit): Thread = {
    val th = new Thread(new Runnable { def run = func() })
    // The thread is already running on return, so callers may join it.
    th.start
    th
  }

  // Runs the function on the calling thread and returns its result
  def texec[T] (func: () => T): T = {
    val fut = new FutureTask(new Callable[T] { def call = func() })
    fut.run
    fut.get
  }

}
