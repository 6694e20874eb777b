/*
 * Holds relay connection settings read from JSON.
 */
package br.com.ixtazo.conectapc.proto

import org.json.JSONObject

class RelayConfig(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val serverName: String,
    val allowInsecureDev: Boolean,
    val enrollmentToken: String,
) {
    companion object {
        /**
         * Missing keys fall back to port 443, TLS on, insecure dev mode off and empty strings;
         * host and server name are trimmed, but the enrollment token is not.
         */
        fun fromJson(data: JSONObject): RelayConfig = RelayConfig(
            host = data.optString("host").trim(),
            port = data.optInt("port", 443),
            tls = data.optBoolean("tls", true),
            serverName = data.optString("server_name").trim(),
            allowInsecureDev = data.optBoolean("allow_insecure_dev", false),
            enrollmentToken = data.optString("enrollment_token"),
        )
    }
}
