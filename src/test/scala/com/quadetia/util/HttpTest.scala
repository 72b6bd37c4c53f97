/*
 * Checks the Http client's GET, POST, DELETE and multipart calls, their text, stream, file and
 * JSON answers, and the HttpException a non-200 status raises, against an in-process HTTP server.
 * The server binds a free loopback port and echoes each request, keeping its answer in last so
 * tests can inspect calls that return nothing. Each test instance starts its own server, and stop
 * shuts it down.
 */
package com.quadetia.util

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.httpclient.methods.multipart.{Part, StringPart}
import org.junit.{After, Test}
import org.junit.Assert._

class HttpTest {
  /** Answers every request with its method, query and body; /json with a JSON object; /fail with 500 */
  @volatile var last = ""
  /**
   * Port 0 lets the system pick a free port, read back into url.
   */
  val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/", (exchange: HttpExchange) => {
    val body = scala.io.Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
    val path = exchange.getRequestURI.getPath
    // /json returns the decoded query while other paths return the raw one, so tests see both the
    // client's encoding and what it decodes to.
    val (status, answer) =
      if (path == "/fail") (500, "boom")
      else if (path == "/json") (200, "{\"query\":\"" + exchange.getRequestURI.getQuery + "\",\"count\":2}")
      else (200, exchange.getRequestMethod + " " + exchange.getRequestURI.getRawQuery + " " + body)
    last = answer
    val bytes = answer.getBytes("UTF-8")
    // The exact length goes out as the content length before the body is written.
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()
  val url = "http://127.0.0.1:" + server.getAddress.getPort
  val http = new Http()
  /**
   * An Int and a string with a space, to show how values are turned to text and encoded.
   */
  val vars = Array[(String, Any)]("a" -> 1, "b" -> "x y")

  @After def stop() { server.stop(0) }

  @Test def getsTextStreamsFilesAndJson() {
    // A GET query encodes the space as %20, and the empty body leaves a trailing space.
    assertEquals("GET a=1&b=x%20y ", http.get(url + "/echo", vars))
    // Reserved characters are encoded, so the value stays one parameter.
    assertEquals("GET q=a%26b%3Dc ", http.get(url + "/echo", Array[(String, Any)]("q" -> "a&b=c")))
    // With no parameters getRawQuery is null, which the echo prints as null.
    assertEquals("GET null ", http.get(url + "/echo"))
    assertEquals("GET a=1&b=x%20y ", http.getAsStream(url + "/echo", vars, scala.io.Source.fromInputStream(_).mkString))
    val file = File.createTempFile("http", ".txt")
    http.getAsFile(url + "/echo", file)
    assertEquals("GET null ", new String(Files.readAllBytes(file.toPath), "UTF-8"))
    file.delete()
    // JSON numbers come back as Double, so count is 2.0.
    assertEquals(Map("query" -> "a=1&b=x y", "count" -> 2.0), http.getAsJson(url + "/json", vars))
  }

  @Test def postsForms() {
    // A form body encodes the space as +, and the POST carries no query.
    assertEquals("POST null a=1&b=x+y", http.post(url + "/echo", vars))
    assertEquals("POST null ", http.postAsStream(url + "/echo", scala.io.Source.fromInputStream(_).mkString))
    assertEquals(Map("query" -> "null", "count" -> 2.0), http.postAsJson(url + "/json"))
    // postRest returns -1 here, not the echoed body.
    assertEquals(-1, http.postRest(url + "/echo", vars))
  }

  @Test def deletesAndPostsMultipart() {
    // delete returns nothing to check, so the server's last answer is inspected.
    http.delete(url + "/echo", vars)
    assertEquals("DELETE a=1&b=x%20y ", last)
    http.multiPartPost(url + "/echo", Array[Part](new StringPart("field", "value")))
    // A multipart body starts with the boundary, and the part's value sits between a blank line
    // and CRLF.
    assertTrue(last, last.startsWith("POST null --") && last.contains("name=\"field\"") && last.contains("\r\n\r\nvalue\r\n"))
  }

  /**
   * Evaluates call by name and returns the HttpException message, or a marker string when nothing
   * was thrown.
   */
  private def failure(call: => Any): String = {
    try {
      call
      "no exception"
    } catch { case e: HttpException => e.getMessage }
  }

  @Test def nonOkAnswersThrowWithStatusAndBody() {
    // Each message carries the status and the body the server sent.
    assertEquals("Http Error: StatusCode=500 Msg=boom", failure(http.get(url + "/fail")))
    assertEquals("Http Error: StatusCode=500 Msg=boom", failure(http.getAsJson(url + "/fail")))
    assertEquals("Http Error: StatusCode=500 Msg=boom", failure(http.post(url + "/fail")))
    assertEquals("Http Error: StatusCode=500 Msg=-1", failure(http.postRest(url + "/fail", vars)))
    assertEquals("Http Error: StatusCode=500 Msg=boom",
      failure(http.multiPartPost(url + "/fail", Array[Part](new StringPart("field", "value")))))
    // delete's message shows an empty body after Msg=.
    assertEquals("Http Error: StatusCode=500 Msg=", failure(http.delete(url + "/fail", vars)))
  }
}
