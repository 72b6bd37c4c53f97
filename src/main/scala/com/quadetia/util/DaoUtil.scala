package com.quadetia.util

import collection.JavaConversions._
import org.springframework.transaction.support.{TransactionCallback, TransactionCallbackWithoutResult, TransactionTemplate}
import org.springframework.transaction.TransactionStatus
import java.sql.ResultSet
import org.springframework.jdbc.support.GeneratedKeyHolder
import org.springframework.jdbc.core.simple.{ParameterizedRowMapper, SimpleJdbcOperations}
import org.springframework.jdbc.core.{RowMapper, JdbcOperations, PreparedStatementCreatorFactory}
import org.hibernate.{Query, Session}
import com.quadetia.model.db.meta.Song

object DaoUtil {
  /** MERGE OPERATIONS **/

  def hibernateMergeSong(session: Session, modelObj: String, songId: Long, newSong: Song): Int = {
    hibernateUpdate(session, "update " + modelObj + " MO set MO.song=? where MO.song.songId=?", newSong, songId: java.lang.Long)
  }

  def sqlMergeSong(session: Session, table: String, songId: Long, newSong: Song, limit: Int): Int = {
    val sqlQuery = session.createSQLQuery("update " + table + " MO set MO.SongId=? where MO.SongId=? limit ?")
    sqlQuery.setLong(0, newSong.songId)
    sqlQuery.setLong(1, songId)
    sqlQuery.setInteger(2, limit)

    var updated: Int = sqlQuery.executeUpdate()
    var totalUpdated: Int = updated
    while (updated > 0) {
      updated = sqlQuery.executeUpdate()
      totalUpdated += updated
    }

    totalUpdated
  }

  /** HIBERNATE OPERATIONS **/

  def hibernateUpdate(session: Session, queryStr: String, params: Any*): Int = {
    val query = session.createQuery(queryStr)
    val paramsArray = params.toArray
    for (i <- 0.until(params.size)) {
      paramsArray.apply(i) match {
        case l: java.lang.Long => query.setLong(i, l)
        case n: java.lang.Integer => query.setInteger(i, n)
        case d: java.lang.Double => query.setDouble(i, d)
        case s: java.lang.String => query.setString(i, s)
        case b: java.lang.Boolean => query.setBoolean(i, b)
        case anyRef: Object => query.setEntity(i, anyRef)
      }
    }
    query.executeUpdate()
  }

  def hibernateGetSeq[T](session: Session, queryStr: String, queryFunc: (Query) => Unit): Seq[T] = {
    val query = session.createQuery(queryStr)
    queryFunc(query)
    val iter = query.iterate
    var result = List[T]()
    while (iter.hasNext) {
      result = iter.next.asInstanceOf[T] :: result
    }
    result.reverse
  }

  def sqlGetSeq[T](session: Session, queryStr: String, queryFunc: (Query) => Unit): Seq[T] = {
    val query = session.createSQLQuery(queryStr)
    queryFunc(query)
    val queryList = query.list // a list of T
    var retList = List[T]()
    for (queryEntry <- queryList) {
      retList = queryEntry.asInstanceOf[T] :: retList
    }
    retList.reverse
  }

  def hibernateGet[T](session: Session, queryStr: String, queryFunc: (Query) => Unit): Option[T] = {
    val retObj = {
      val query = session.createQuery(queryStr)
      queryFunc(query)
      query.uniqueResult
    }
    if (retObj != null) Some(retObj.asInstanceOf[T])
    else None
  }

  /** TRANSACTION OPERATIONS **/
  def tran(txTemplate: TransactionTemplate, func: (TransactionStatus) => Unit): Unit = {
    txTemplate.execute(new TransactionCallbackWithoutResult {
      protected def doInTransactionWithoutResult(status: TransactionStatus) {
        func(status)
      }
    })
  }

  def tran(txTemplate: TransactionTemplate, func: () => Unit): Unit = {
    txTemplate.execute(new TransactionCallbackWithoutResult {
      protected def doInTransactionWithoutResult(status: TransactionStatus) {
        func()
      }
    })
  }

  def tran[T <: AnyRef](txTemplate: TransactionTemplate, func: (TransactionStatus) => T): T = {
    txTemplate.execute(new TransactionCallback {
      def doInTransaction(status: TransactionStatus): T = {
        func(status)
      }
    }).asInstanceOf[T]
  }

  def tran[T <: AnyRef](txTemplate: TransactionTemplate, func: () => T): T = {
    txTemplate.execute(new TransactionCallback {
      def doInTransaction(status: TransactionStatus): T = {
        func()
      }
    }).asInstanceOf[T]
  }

  /** JDBC OPERATIONS: use these with the jdbc template classes **/

  // Returns a tuple2 of the generated key from the insert and the number of rows updated from the operation
  def insertStatement(jdbc: JdbcOperations, insertStatementFactory: PreparedStatementCreatorFactory, insertParams: Array[Object]): (Long, Int) = {
    val insertStatementCreator = insertStatementFactory.newPreparedStatementCreator(insertParams)
    val keyHolder: GeneratedKeyHolder = new GeneratedKeyHolder

    val updated: Int = jdbc.update(insertStatementCreator, keyHolder)
    val id = keyHolder.getKey.longValue
    (id, updated)
  }

  // method to get an ID corresponding to a record that you want available. Either a new ID is generated or the old one is returned
  // based off of a unique column. The second item in the return tuple is a boolean that is false if no record was inserted.
  def selectOrInsert(jdbc: JdbcOperations, label: String, selectQuery: String, selectParams: Array[Object], insertStatementFactory: PreparedStatementCreatorFactory, insertParams: Array[Object]): (Long, Boolean) = {
    val resultList = jdbc.query(selectQuery, selectParams, new RowMapper {
      def mapRow(rs: ResultSet, rowNum: Int): AnyRef = {
        rs.getLong("ID"): java.lang.Long
      }
    })

    // if it doesn't exist, create a new record
    if (resultList.size == 1) {
      (resultList.get(0).asInstanceOf[Long], false)
    } else {
      val insertStatementCreator = insertStatementFactory.newPreparedStatementCreator(insertParams)
      val keyHolder: GeneratedKeyHolder = new GeneratedKeyHolder
      jdbc.update(insertStatementCreator, keyHolder)
      val id = keyHolder.getKey.longValue
      (id, true)
    }
  }

  // Given a query string function, generate a query on YEARWEEK constraints and pass in the weeks
  // beforehand, prior to the week stipulated in the query string
  // preUnion is the string to occur before the UNION of queries, postUnion is string to occur after
  def selectYearWeek(jdbc: SimpleJdbcOperations, baseQuery: String, preUnion: String, postUnion: String, startDate: String, numOfWeeks: Int): String = {
    val query: StringBuilder = new StringBuilder(preUnion)

    // create the query to produce the YEARWEEK'd date of the previous numOfWeeks
    val dateQuery: StringBuilder = new StringBuilder("SELECT YEARWEEK( " + startDate + " )")
    if (numOfWeeks > 0) {
      dateQuery.append(", ")
    }
    for (i <- 1 to numOfWeeks) {
      dateQuery.append("YEARWEEK( " + startDate + " - INTERVAL " + i + " WEEK )")
      if (i != numOfWeeks) dateQuery.append(", ")
    }

    // now produce the dates
    val dates: Seq[String] = jdbc.query(dateQuery.toString, new ParameterizedRowMapper[Seq[String]] {
      def mapRow(rs: ResultSet, rowNum: Int): Seq[String] = {
        var list = List[String](rs.getString(1))
        for (i <- 1 to numOfWeeks) {
          list = rs.getString(i + 1) :: list
        }
        list
      }
    }).get(0)

    // transform the original query based on the dates produced
    for (i <- 0.until(dates.length)) {
      query.append("\n")
      query.append("( ")
      query.append(String.format(baseQuery, dates(i)))
      query.append(" )")
      if (i < dates.length - 1) query.append("\nUNION")
    }
    query.append(postUnion)

    query.toString
  }

  /** String processing functions **/

  // given an ID list, creates a SQL IN clause from that list
  def inClause(ids: Seq[Long]): String = {
    val idStr: StringBuilder = new StringBuilder("(")
    for (id <- ids) {
      idStr.append(id + ",")
    }
    if (ids.nonEmpty) idStr.deleteCharAt(idStr.length - 1) // remove the last ","
    idStr.append(")").toString
  }
}
