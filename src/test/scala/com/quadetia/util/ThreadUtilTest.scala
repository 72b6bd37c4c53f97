/*
 * Checks ThreadUtil's pools and task helpers: priority of pool threads, tasks run on a new thread
 * or on the caller, failures rethrown as ExecutionException, and a bounded pool running overflow
 * tasks on the submitting thread.
 */
package com.quadetia.util

import java.util.concurrent.{CountDownLatch, ExecutionException, TimeUnit}
import org.junit.Test
import org.junit.Assert._
import ThreadUtil._

class ThreadUtilTest {
  @Test def runsTasksOnPoolsThreadsAndTheCaller() {
    val pool = tpooll(2, 10, Thread.MIN_PRIORITY)
    assertEquals(Thread.MIN_PRIORITY, texecr(pool) { Thread.currentThread.getPriority }.get)
    val done = new CountDownLatch(1)
    texec(pool) { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
    pool.shutdown()

    val caller = Thread.currentThread
    var ranOn: Thread = null
    // The Unit overload starts a thread and returns it, so join waits for the task.
    texec(() => { ranOn = Thread.currentThread }).join()
    assertNotSame(caller, ranOn)
    // The overload returning a value runs on the calling thread and wraps a failure in
    // ExecutionException.
    assertSame(caller, texec(() => Thread.currentThread))
    try {
      texec[String](() => throw new IllegalStateException("boom"))
      fail("no exception")
    } catch { case e: ExecutionException => assertTrue(e.getCause.isInstanceOf[IllegalStateException]) }
  }

  @Test def boundedPoolRunsOverflowOnTheCaller() {
    // With these sizes the first task holds the pool's thread until release, the second waits, and
    // the third runs on the test thread.
    val pool = tpoola(1, 10, 1)
    val release = new CountDownLatch(1)
    texec(pool) { release.await() }
    texec(pool) {}
    var ranOn: Thread = null
    texec(pool) { ranOn = Thread.currentThread }
    assertSame(Thread.currentThread, ranOn)
    release.countDown()
    pool.shutdown()
  }
}
