/*
 * Checks JsonType case classes: toMap and toJson turn fields into maps and JSON text, and
 * JsonType.fromJson, fromFile and fromStream rebuild registered classes from that text. A class
 * must be registered before it can be rebuilt, which the constructor does for the three test
 * classes; registering a class that isn't a JsonType throws.
 */
package com.quadetia.util

import java.io.ByteArrayInputStream
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._

case class TestArtist(name: String, rating: Double, active: Boolean) extends JsonType
case class TestAlbum(title: String, year: Int, tracks: List[String], tags: Set[String],
                     links: Map[String, String], artist: TestArtist) extends JsonType

object JsonTypeTest {
  /**
   * Lives inside an object; the last round trip below shows it rebuilds like the top-level
   * classes.
   */
  case class TestTrack(track: String, seconds: Int) extends JsonType
}

class JsonTypeTest {
  import JsonTypeTest._
  // Registration runs in every test instance, before any fromJson call.
  JsonType.register(classOf[TestArtist])
  JsonType.register(classOf[TestAlbum])
  JsonType.register(classOf[TestTrack])

  /**
   * The link holds quotes, so string escaping has to survive the round trip.
   */
  val album = TestAlbum("Abbey Road", 1969, List("Come Together", "Something"), Set("rock"),
    Map("home" -> "http://example.org/\"abbey\""), TestArtist("The Beatles", 4.5, true))

  @Test def turnsCaseClassesIntoMapsAndJson() {
    assertEquals(Map("name" -> "The Beatles", "rating" -> 4.5, "active" -> true), album.toMap("artist"))
    // Json.fromJson reads numbers back as Double, so the Int year becomes 1969.0, and the Set
    // comes out as a JSON array, a List.
    assertEquals(Map("title" -> "Abbey Road", "year" -> 1969.0, "tracks" -> List("Come Together", "Something"),
      "tags" -> List("rock"), "links" -> Map("home" -> "http://example.org/\"abbey\""),
      "artist" -> Map("name" -> "The Beatles", "rating" -> 4.5, "active" -> true)), Json.fromJson(album.toJson))
    // A null field is written as JSON null, with a space on both sides of each colon.
    assertEquals("{\"name\" : null, \"rating\" : 0.0, \"active\" : false}", TestArtist(null, 0, false).toJson)
  }

  @Test def rebuildsRegisteredCaseClassesFromTextFilesAndStreams() {
    assertEquals(album, JsonType.fromJson[TestAlbum](album.toJson))
    val file = Files.createTempFile("album", ".json")
    // Line breaks after the commas make the file reader handle multi-line text.
    Files.write(file, album.toJson.replace(", ", ",\n").getBytes("UTF-8"))
    assertEquals(album, JsonType.fromFile[TestAlbum](file.toFile))
    Files.delete(file)
    assertEquals(album, JsonType.fromStream[TestAlbum](new ByteArrayInputStream(album.toJson.getBytes("UTF-8"))))
    // A null field must survive the round trip too.
    val unnamed = TestArtist(null, 1, false)
    assertEquals(unnamed, JsonType.fromJson[TestArtist](unnamed.toJson))
    assertEquals(TestTrack("Something", 182), JsonType.fromJson[TestTrack](TestTrack("Something", 182).toJson))
  }

  @Test def refusesUnknownKeySetsAndBadText() {
    // A missing key, an extra key and truncated text are all rejected with an Invalid Json
    // message.
    for (json <- List("{\"name\":\"x\"}", "{\"name\":\"x\",\"rating\":1,\"active\":true,\"extra\":1}", "{\"name\":")) {
      try {
        JsonType.fromJson[TestArtist](json)
        fail("accepted " + json)
      } catch { case e: Exception => assertTrue(e.getMessage.startsWith("Invalid Json")) }
    }
    try {
      JsonType.register(classOf[String])
      fail("registered String")
    } catch { case e: Exception => assertEquals("Only JsonTypes can be registered", e.getMessage) }
  }
}
