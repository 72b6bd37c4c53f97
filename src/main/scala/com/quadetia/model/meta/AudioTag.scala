/*
 * Stream properties of an audio file: bitrate in kbps, rates in Hz, duration in seconds.
 */
package com.quadetia.model.meta

case class AudioTag(codec: String, bitrate: Int, sampleRate: Int, channels: String, duration: Int, vbr: Boolean)
