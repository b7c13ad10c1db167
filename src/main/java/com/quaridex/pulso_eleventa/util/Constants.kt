package com.quaridex.pulso_eleventa.util

const val ELEVENTA_URL = "https://app.example"
const val NEW_FEATURES_URL = "https://www.example/novedades/nuevo?so=android"
const val REFRESH_TOKEN_ENDPOINT = "https://auth.example/oauth2/token"
// AES key of the QR sign-in codes; whatever makes the codes encrypts with the same 16 characters.
const val QR_KEY = "pUls0-QR-k3y-016"
