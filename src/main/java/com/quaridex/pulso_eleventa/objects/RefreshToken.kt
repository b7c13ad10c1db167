/*
 * Immutable holder of three token strings and an integer expires_in value.
 */
package com.quaridex.pulso_eleventa.objects

data class RefreshToken(
    val id_token: String,
    val access_token: String,
    val expires_in: Int,
    val token_type: String
)
