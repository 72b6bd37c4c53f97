/*
 * Upload record of one file; hash stays null when getUploadData is told not to hash.
 */
package com.quadetia.model.meta

case class AudioUpload(filename: String, checksum: Long, hash: String, tag: AudioTag, meta: AudioMeta)
