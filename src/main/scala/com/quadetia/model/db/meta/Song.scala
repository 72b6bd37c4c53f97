/*
 * JPA entity whose only column is its primary key, which callers assign.
 */
package com.quadetia.model.db.meta

import javax.persistence.{Entity, Id}

@Entity
class Song {
  @Id
  var songId: Long = _
}
