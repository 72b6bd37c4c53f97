/*
 * Exercises DaoUtil against a real database: Hibernate queries and updates, song merges that
 * repoint Play rows, JDBC inserts, transaction wrappers and SQL builders. The companion object
 * builds one shared session factory that recreates the schema for Song, Play and Artist, and a
 * JDBC data source opened only after it. Each test instance opens its own session and Hibernate
 * transaction, and rollback after each test undoes what was saved through that session. Rows
 * written through the JDBC template and Spring transactions use their own connections, so that
 * rollback does not touch them.
 */
package com.quadetia.util

import java.sql.Types
import javax.persistence.{Column, Entity, GeneratedValue, Id, JoinColumn, ManyToOne}
import com.quadetia.model.db.meta.Song
import org.hibernate.Query
import org.hibernate.cfg.Configuration
import org.junit.{After, Test}
import org.junit.Assert._
import org.springframework.jdbc.core.{JdbcTemplate, PreparedStatementCreatorFactory}
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate
import org.springframework.jdbc.datasource.{DataSourceTransactionManager, DriverManagerDataSource}
import org.springframework.transaction.TransactionStatus
import org.springframework.transaction.support.TransactionTemplate

/**
 * Test entity whose SongId column is the key the merge helpers repoint; the other fields give
 * hibernateUpdate parameters of several types.
 */
@Entity
class Play {
  @Id @GeneratedValue
  var playId: Long = _
  /**
   * Named SongId so the native SQL queries below can select and filter on that column.
   */
  @ManyToOne @JoinColumn(name = "SongId")
  var song: Song = _
  var plays: Int = _
  var rating: Double = _
  var source: String = _
  var liked: Boolean = _
}

/**
 * Written only through JDBC in these tests; name is unique, so each name has one row for
 * selectOrInsert to find.
 */
@Entity
class Artist {
  @Id @GeneratedValue
  var id: Long = _
  @Column(unique = true)
  var name: String = _
}

/** Runs against the MariaDB server that .ci/services starts on 127.0.0.1:3306 */
object DaoUtilTest {
  val (url, user, password) = ("jdbc:mariadb://127.0.0.1:3306/quadetia_test", "quadetia", "quadetia")
  /**
   * Lazy, so the schema is built only when the first test instance touches it; hbm2ddl create
   * drops and recreates the three tables then.
   */
  lazy val sessionFactory = new Configuration()
    .addAnnotatedClass(classOf[Song]).addAnnotatedClass(classOf[Play]).addAnnotatedClass(classOf[Artist])
    .setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver")
    .setProperty("hibernate.connection.url", url)
    .setProperty("hibernate.connection.username", user)
    .setProperty("hibernate.connection.password", password)
    .setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect")
    .setProperty("hibernate.hbm2ddl.auto", "create")
    .buildSessionFactory()
  // the session factory comes first: it creates the tables
  lazy val dataSource = { sessionFactory; new DriverManagerDataSource("org.mariadb.jdbc.Driver", url, user, password) }
}

class DaoUtilTest {
  import DaoUtilTest._
  /**
   * JUnit builds a new instance per test, so every test gets a fresh session with its own open
   * transaction.
   */
  val session = sessionFactory.openSession()
  val hibernateTx = session.beginTransaction()
  /**
   * These use connections from the data source outside the Hibernate transaction, so what they
   * commit stays after rollback.
   */
  val jdbc = new JdbcTemplate(dataSource)
  val txTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource))
  val insertArtist = new PreparedStatementCreatorFactory("insert into Artist (name) values (?)", Array(Types.VARCHAR))
  // Needed so insertStatement can read back the id the database generates for the new Artist row.
  insertArtist.setReturnGeneratedKeys(true)

  /**
   * Undoing the saved songs lets every test reuse song ids 1 to 3 without duplicate keys.
   */
  @After def rollback() {
    hibernateTx.rollback()
    session.close()
  }

  /**
   * Song ids are not generated, so each test picks its own.
   */
  private def song(id: Long) = {
    val song = new Song
    song.songId = id
    session.save(song)
    song
  }

  private def plays(song: Song, count: Int) {
    for (i <- 1 to count) {
      val play = new Play
      play.song = song
      session.save(play)
    }
    // flush sends the pending inserts so the native SQL queries, run in the same transaction, see
    // them.
    session.flush()
  }

  /**
   * Native SQL gives the column as a Number subtype, so it is turned into Long and sorted before
   * comparing.
   */
  private def songIds = DaoUtil.sqlGetSeq[Number](session, "select SongId from Play", q => ()).map(_.longValue).sorted

  @Test def hibernateMergeRepointsAnEntitysSong() {
    val (old, other, merged) = (song(1), song(2), song(3))
    plays(old, 2)
    plays(other, 1)
    // Both plays of song 1 move to song 3 and the count of changed rows comes back; song 2's play
    // stays.
    assertEquals(2, DaoUtil.hibernateMergeSong(session, "Play", 1, merged))
    assertEquals(List(2L, 3L, 3L), songIds)
  }

  @Test def sqlMergeRepointsInBatchesUntilNoneIsLeft() {
    val (old, other, merged) = (song(1), song(2), song(3))
    plays(old, 5)
    plays(other, 1)
    // With batch size 2, five plays of song 1 move in batches of 2, 2 and 1 until none is left,
    // and the total 5 is returned.
    assertEquals(5, DaoUtil.sqlMergeSong(session, "Play", 1, merged, 2))
    assertEquals(List(2L, 3L, 3L, 3L, 3L, 3L), songIds)
  }

  @Test def runsQueriesWithTypedParameters() {
    val (played, other) = (song(1), song(2))
    plays(played, 2)
    plays(other, 1)
    // The callback binds the positional parameter; order by makes the ids ascending, which the
    // next assertion checks.
    val playIds = DaoUtil.hibernateGetSeq[java.lang.Long](session, "select P.playId from Play P where P.song=? order by P.playId",
      (q: Query) => q.setEntity(0, played))
    assertEquals(2, playIds.size)
    assertEquals(playIds.sorted, playIds)
    // The varargs are bound in order, an Int, a Double, a String, a Boolean, an entity and a Long,
    // and the number of changed rows is returned.
    assertEquals(1, DaoUtil.hibernateUpdate(session,
      "update Play P set P.plays=?, P.rating=?, P.source=?, P.liked=? where P.song=? and P.playId=?",
      7, 4.5, "radio", true, played, playIds.head))
    // A multi-column select yields Array[AnyRef]; the single result comes wrapped in Option, and
    // None comes back when no row matches, as the lookup of id -1 shows.
    val row = DaoUtil.hibernateGet[Array[AnyRef]](session,
      "select P.plays, P.rating, P.source, P.liked from Play P where P.source=?", (q: Query) => q.setString(0, "radio"))
    assertEquals(Some(List(7, 4.5, "radio", true)), row.map(_.toList))
    assertEquals(None, DaoUtil.hibernateGet[AnyRef](session, "from Play P where P.playId=?", (q: Query) => q.setLong(0, -1)))
    assertEquals(List("radio"), DaoUtil.sqlGetSeq[String](session, "select source from Play where SongId=? and plays=?",
      (q: Query) => q.setLong(0, 1).setInteger(1, 7)))
    // played was saved with two plays, so song 1 appears twice.
    assertEquals(List(1L, 1L, 2L),
      DaoUtil.sqlGetSeq[Number](session, "select SongId from Play order by SongId", q => ()).map(_.longValue))
  }

  @Test def runsFunctionsInTransactions() {
    def insert(name: String) { jdbc.update("insert into Artist (name) values (?)", Array[AnyRef](name)) }
    def count = jdbc.queryForInt("select count(*) from Artist where name like 'tran%'")
    // tran takes a no-arg function or one given the TransactionStatus; setRollbackOnly undoes
    // tran2, so only tran1 is left.
    DaoUtil.tran(txTemplate, () => insert("tran1"))
    DaoUtil.tran(txTemplate, (status: TransactionStatus) => { insert("tran2"); status.setRollbackOnly() })
    assertEquals(1, count)
    // Inside the transaction the template shares its connection, so the count already sees tran3:
    // tran1 plus tran3 is 2, and the function's result is returned.
    assertEquals("2", DaoUtil.tran(txTemplate, () => { insert("tran3"); count.toString }))
    // tran4 is counted inside (3) but rolled back, so the count afterwards is back to 2.
    assertEquals("3", DaoUtil.tran(txTemplate, (status: TransactionStatus) => {
      insert("tran4")
      status.setRollbackOnly()
      count.toString
    }))
    assertEquals(2, count)
  }

  @Test def insertsAndSelectsOrInsertsRows() {
    // Returns the generated key and the update count.
    val (id, updated) = DaoUtil.insertStatement(jdbc, insertArtist, Array[Object]("Insert"))
    assertEquals(1, updated)
    assertEquals("Insert", jdbc.queryForObject("select name from Artist where id=?", Array[AnyRef](id: java.lang.Long), classOf[String]))
    val select = "select id as ID from Artist where name=?"
    // The select, its column aliased ID, finds no row for the name, so the insert runs and true
    // comes back with the new id.
    val (beckId, inserted) = DaoUtil.selectOrInsert(jdbc, "artist", select, Array[Object]("Beck"), insertArtist, Array[Object]("Beck"))
    assertTrue(inserted)
    assertTrue(beckId > id)
    // The second call finds the row through the select and returns the same id with false.
    assertEquals((beckId, false), DaoUtil.selectOrInsert(jdbc, "artist", select, Array[Object]("Beck"), insertArtist, Array[Object]("Beck")))
  }

  @Test def buildsYearWeekUnions() {
    // Each year-week number is put into the format string, and the prefix and suffix wrap the
    // UNION of one select per week.
    def query(weeks: Int) = DaoUtil.selectYearWeek(new SimpleJdbcTemplate(dataSource), "select %s as yw",
      "select * from (", ") weeks", "'2024-01-10'", weeks)
    // weeks=2 gives three selects, the date's own week and the two before it, oldest first, joined
    // by UNION.
    assertEquals("select * from (\n( select 202352 as yw )\nUNION\n( select 202353 as yw )\nUNION\n( select 202401 as yw )) weeks", query(2))
    // The generated SQL runs on the server and returns one row per week.
    assertEquals(3, jdbc.queryForList(query(2)).size)
    // weeks=0 leaves only the date's own week, with no UNION.
    assertEquals("select * from (\n( select 202401 as yw )) weeks", query(0))
  }

  @Test def buildsInClauses() {
    // Ids are joined by commas inside parentheses, ready to follow IN.
    assertEquals("(1,2,3)", DaoUtil.inClause(Seq(1L, 2L, 3L)))
    assertEquals("(7)", DaoUtil.inClause(Seq(7L)))
  }
}
