/*
 * Immutable holder of six strings, three of them tokens, with generated equality.
 */
package com.quaridex.pulso_eleventa.objects

data class Tokens(
    val access_token: String,
    val id_token: String,
    val refresh_token: String,
    val user: String,
    val commerce_name: String,
    val sub: String
)
