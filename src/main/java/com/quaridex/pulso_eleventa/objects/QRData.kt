/*
 * Immutable holder of four strings, with generated equality, hashing and copy.
 */
package com.quaridex.pulso_eleventa.objects

data class QRData(
    val user: String,
    val pass: String,
    val iv: String,
    val date: String
)
