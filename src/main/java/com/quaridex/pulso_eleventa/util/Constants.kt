package com.quaridex.pulso_eleventa.util

const val ELEVENTA_URL = "https://app.example"
const val NEW_FEATURES_URL = "https://www.example/novedades/nuevo?so=android"
const val REFRESH_TOKEN_ENDPOINT = "https://auth.example/oauth2/token"
