/*
 * Checks that Log and the Logger trait write formatted messages to standard error, named after the
 * calling class.
 */
package com.quadetia.util

import java.io.{ByteArrayOutputStream, PrintStream}
import org.junit.Test
import org.junit.Assert._

class TestService extends Logger {
  def run() { info("%s ran %d times", "service", 2) }
}

class LogTest {
  /**
   * Swaps System.err for a buffer while log runs, and restores it even if log throws.
   */
  private def stderrOf(log: => Unit): String = {
    val err = System.err
    val out = new ByteArrayOutputStream
    System.setErr(new PrintStream(out, true))
    try log finally System.setErr(err)
    out.toString
  }

  @Test def logsUnderTheCallersClassName() {
    assertTrue(stderrOf(Log.info("%s has %d", "x", 3)).contains("INFO com.quadetia.util.LogTest - x has 3"))
    // A Unit argument is printed as null.
    assertTrue(stderrOf(Log.warn("unit %s", ())).contains("WARN com.quadetia.util.LogTest - unit null"))
    assertTrue(stderrOf(new TestService().run()).contains("INFO com.quadetia.util.TestService - service ran 2 times"))
  }
}
