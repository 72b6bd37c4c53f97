/*
 * Wraps a Commons HttpClient for GET, POST, multipart POST and DELETE, reading bodies as text,
 * JSON maps, streams or files. Most public calls go through a private post or get. These turn
 * (name, value) pairs into NameValuePairs, run the request and hand the method to a callback. Only
 * after that do they check for status 200, throwing HttpException otherwise. Every request method
 * releases its connection in a finally, so a response stream has to be consumed inside the
 * callback.
 */
package com.quadetia.util

import java.io.{File, FileOutputStream, InputStream}

import org.apache.commons.httpclient.util.URIUtil
import org.apache.commons.httpclient.methods.{GetMethod, PostMethod, DeleteMethod}
import org.apache.commons.httpclient.methods.multipart.{MultipartRequestEntity, Part}
import org.apache.commons.httpclient
import org.apache.commons.httpclient.{MultiThreadedHttpConnectionManager, NameValuePair,
                                      DefaultHttpMethodRetryHandler, HttpClient}

object Http {
  /**
   * A multithreaded manager lets one client be shared across threads, capped at maxConn
   * connections in total and maxConnPerHost per host.
   */
  def buildConnManager(maxConn:Int, maxConnPerHost:Int):httpclient.HttpConnectionManager = {
    val connectionManager = new MultiThreadedHttpConnectionManager();
    connectionManager.getParams.setDefaultMaxConnectionsPerHost(maxConnPerHost)
    connectionManager.getParams.setMaxTotalConnections(maxConn)
    connectionManager
  }

  def buildHttpClient(connManager:httpclient.HttpConnectionManager, soTimeOut:Int):HttpClient = {
    val client = new HttpClient(connManager)
    // Installs HttpClient's default retry handler for requests failing with I/O errors;
    // http.socket.timeout is given in milliseconds.
    client.getParams.setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler());
    client.getParams.setParameter("http.socket.timeout", soTimeOut)
    client
  }
}

class Http(client:HttpClient) {
  import Http._

  def this(maxConn:Int, maxConnPerHost:Int, soTimeOut:Int) =
    this( { val connManager = Http.buildConnManager(maxConn, maxConnPerHost)
            Http.buildHttpClient(connManager, soTimeOut)
          } )
  /**
   * Defaults are 50 connections, 10 per host, and a socket timeout of 300000 ms, which is five
   * minutes.
   */
  def this() = this(50,10,300000)

  def processVars(httpVars:Array[Tuple2[String,Any]]):Array[NameValuePair] = {
    // Null entries in the array are skipped, and each value is turned into text through toString.
    httpVars.filter(_ != null).map(tuple => new NameValuePair(tuple._1, tuple._2.toString))
  }

  def multiPartPost(url:String, parts:Array[Part]) {
    val post = new PostMethod(url);
    try {
      post.setRequestEntity(
          new MultipartRequestEntity(parts, post.getParams())
      )
      val statusCode = client.executeMethod(post)
      // The body is read before the status check so that it can be put into the exception message.
      val responseBody = post.getResponseBodyAsString
      if(statusCode != 200)
        throw new HttpException(statusCode, responseBody)
    } finally {
      post.releaseConnection()
    }
  }

  def postAsStream[T](url:String, processStream: (InputStream => T)):T =
    postAsStream(url, new Array[Tuple2[String,Any]](0), processStream)
  def postAsStream[T](url:String, httpVars:Array[Tuple2[String,Any]],
                  processStream: (InputStream => T)):T =
    post(url,httpVars, (m: PostMethod) => processStream(m.getResponseBodyAsStream) )

  def postAsJson(url:String):Map[String,Any] =
    postAsJson(url, new Array[Tuple2[String,Any]](0))
  def postAsJson(url:String, httpVars:Array[Tuple2[String,Any]]):Map[String,Any] = {
    Json.fromJson(post(url,httpVars)).asInstanceOf[Map[String,Any]]
  }

  def post(url:String):String = post(url, new Array[Tuple2[String,Any]](0))
  def post(url:String, httpVars:Array[Tuple2[String,Any]]):String =
    post(url,httpVars, (m: PostMethod) => m.getResponseBodyAsString )
  def postRest(url:String, httpVars:Array[Tuple2[String,Any]]):Int = {
    // The callback ignores the response, so a 200 yields -1 and any other status throws with "-1"
    // as its message.
    post(url,httpVars, (m: PostMethod) => -1 )
  }

  private def post[T](url:String, httpVars:Array[Tuple2[String,Any]], processPost: (PostMethod => T)):T = {
    val data = processVars(httpVars)

    val post = new PostMethod(URIUtil.encodeQuery(url))
    try {
      post.setRequestBody(data)
      val statusCode = client.executeMethod(post)
      // The callback runs before the status check, so it also sees error responses, and its
      // result's toString becomes the exception message.
      val response = processPost(post)
      if(statusCode != 200)
        throw new HttpException(statusCode,response.toString)
      response
    } finally {
      post.releaseConnection()
    }
  }

  def delete(url:String, httpVars:Array[Tuple2[String,Any]]) {
    val data = processVars(httpVars)

    val newUrl = buildQueryString(url, data)
    val delete = new DeleteMethod(newUrl)
    try {
      val statusCode = client.executeMethod(delete)
      if(statusCode != 200)
        // DELETE sends its pairs in the query string and puts an empty body text into the
        // exception on failure.
        throw new HttpException(statusCode,"")
    } finally {
      delete.releaseConnection()
    }
  }

  def getAsFile(url:String, file:java.io.File) {
    val fileOut = new FileOutputStream(file);
    val buffer = new Array[Byte](4096)
    var read = 0
    try {
      // Writing happens inside the callback because the connection is released once get returns; a
      // non-200 body is written to the file before the exception is thrown.
      getAsStream(url, { (in: InputStream) =>
        read = in.read(buffer,0,buffer.length)
        while (read > 0) {
          fileOut.write(buffer, 0, read)
          read = in.read(buffer,0,buffer.length)
        }
      })
    } finally {
      fileOut.close()
    }
  }

  def getAsStream[T](url:String, processStream: (InputStream => T)):T =
    getAsStream(url, new Array[Tuple2[String,Any]](0), processStream)
  def getAsStream[T](url:String, httpVars:Array[Tuple2[String,Any]],
                  processStream: (InputStream => T)):T =
    get(url,httpVars, (m: GetMethod) => processStream(m.getResponseBodyAsStream) )

  def getAsJson(url:String):Map[String,Any] =
    getAsJson(url, new Array[Tuple2[String,Any]](0))
  def getAsJson(url:String, httpVars:Array[Tuple2[String,Any]]):Map[String,Any] = {
    Json.fromJson(get(url,httpVars, (m: GetMethod) => m.getResponseBodyAsString )).asInstanceOf[Map[String,Any]]
  }

  def get(url:String):String = get(url, new Array[Tuple2[String,Any]](0))
  def get(url:String, httpVars:Array[Tuple2[String,Any]]):String =
    get(url,httpVars, (m: GetMethod) => m.getResponseBodyAsString )

  private def buildQueryString(url:String, data:Array[NameValuePair]):String = {
    var newUrl = URIUtil.encodeQuery(url) + "?"
    for (datum <- data) {
      newUrl += URIUtil.encodeWithinQuery(datum.getName) + "=" + URIUtil.encodeWithinQuery(datum.getValue) + "&"
    }
    // drop the trailing "&" (or the "?" when there are no parameters)
    newUrl.substring(0, newUrl.length-1)
  }

  private def get[T](url:String, httpVars:Array[Tuple2[String,Any]], processGet: (GetMethod => T)):T = {
    val data = processVars(httpVars)

    val newUrl = buildQueryString(url, data)

    val get = new GetMethod(newUrl)
    try {
      val statusCode = client.executeMethod(get)
      val response = processGet(get)
      if(statusCode != 200)
        throw new HttpException(statusCode,response.toString)
      response
    } finally {
      get.releaseConnection()
    }
  }
}
