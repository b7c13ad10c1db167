// Stand-in for the web app's sign-in and token service (app.example, auth.example), which can't be
// had here: HTTPS on 127.0.0.1:443 through okhttp's MockWebServer, knowing one account.
// JVM settings point the names at it: stubs/signin/hosts (jdk.net.hosts.file) and the trust store
// that start() writes and names in javax.net.ssl.trustStore.
package stubs.signin

import com.google.gson.Gson
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class SignInStandIn(private val email: String, private val password: String) : Dispatcher() {
    private val server = MockWebServer()
    private val clientId = UUID.randomUUID().toString()
    private val refreshTokens = mutableSetOf<String>()

    fun start() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        return when (request.path) {
            "/auth/login" -> login(Gson().fromJson(body, Map::class.java))
            "/oauth2/token" -> refresh(body.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(credentials: Map<*, *>): MockResponse {
        if (credentials["user"] != email || credentials["password"] != password) return MockResponse().setResponseCode(401)
        val accessToken = jwt("client_id" to clientId)
        val refreshToken = UUID.randomUUID().toString().also { refreshTokens += it }
        val sub = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
        return MockResponse()
            .addHeader("Set-Cookie", "username=$email; path=/; secure")
            .addHeader("Set-Cookie", "commerce_name=Tienda; path=/; secure")
            .addHeader("Set-Cookie", "cognito=$sub; path=/; secure")
            .addHeader("Set-Cookie", "access_token=$accessToken; path=/; secure")
            .addHeader("Set-Cookie", "refresh_token=$refreshToken; path=/; secure")
            .setBody(Gson().toJson(mapOf("access_token" to accessToken, "id_token" to jwt("email" to email),
                "refresh_token" to refreshToken, "user" to email, "commerce_name" to "Tienda", "sub" to sub)))
    }

    private fun refresh(form: Map<String, String>): MockResponse {
        if (form["grant_type"] != "refresh_token" || form["client_id"] != clientId || form["refresh_token"] !in refreshTokens) {
            // A wrong grant type, client id or refresh token gives a bare 400 with no body in this
            // stub, whereas an OAuth 2.0 token endpoint answers such requests with a JSON error
            // body, such as invalid_grant.
            return MockResponse().setResponseCode(400)
        }
        return MockResponse().setBody(Gson().toJson(mapOf("id_token" to jwt("email" to email),
            "access_token" to jwt("client_id" to clientId), "expires_in" to 3600, "token_type" to "Bearer")))
    }

    /** An unsigned JWT with the claim and a fresh id. */
    private fun jwt(claim: Pair<String, String>): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val part = { fields: Map<String, String> -> encoder.encodeToString(Gson().toJson(fields).toByteArray()) }
        // The third part is the literal text "unsigned", whereas an unsecured JWT with alg none,
        // as JWT defines it, has an empty third part after the last dot.
        return part(mapOf("alg" to "none", "typ" to "JWT")) + "." + part(mapOf(claim, "jti" to UUID.randomUUID().toString())) + ".unsigned"
    }

    companion object {
        /** One certificate a JVM for both names, trusted through javax.net.ssl.trustStore before any OkHttpClient is made. */
        private val certificate: HeldCertificate by lazy {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("app.example").addSubjectAlternativeName("auth.example").build()
            val trustStore = File("target/stand-in-trust.p12")
            val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", held.certificate) }
            trustStore.outputStream().use { keyStore.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            held
        }
    }
}
