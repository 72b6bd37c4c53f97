/*
 * Descriptive tags of a track; MetaExtractor gives nulls and year -1 when untagged.
 */
package com.quadetia.model.meta

case class AudioMeta(title: String, artist: String, album: String, genre: String, year: Int, track: String, hasArt: Boolean)
