// The update server's part of the stub server: the manifest at /updates/update.json and the APKs
// it names at /updates/app-<version_code>.apk, in the fields UpdateManager reads. A test or the
// start publishes a version; the feed computes its SHA-256.
package stubs

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object UpdateFeed {
    private class Version(val code: Int, val apk: ByteArray, val notes: String)

    @Volatile private var versions = listOf<Version>()

    /** Makes this the newest version; versions above it are withdrawn, those below keep their notes. */
    fun publish(versionCode: Int, apk: ByteArray, notes: String) {
        versions = versions.filter { it.code < versionCode } + Version(versionCode, apk, notes)
    }

    fun serve(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        val newest = versions.lastOrNull()
        return when (url.encodedPath) {
            "/updates/update.json" -> if (newest == null) MockResponse().setResponseCode(404) else MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody(JSONObject()
                    .put("version_code", newest.code)
                    .put("version_name", name(newest.code))
                    .put("apk_url", url.resolve("app-${newest.code}.apk").toString())
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(newest.apk).joinToString("") { "%02x".format(it) })
                    .put("notes", JSONArray(versions.reversed().map {
                        JSONObject().put("version_code", it.code).put("version_name", name(it.code)).put("text", it.notes)
                    }))
                    .toString())
            else -> versions.firstOrNull { url.encodedPath == "/updates/app-${it.code}.apk" }?.let {
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(it.apk))
            }
        }
    }

    private fun name(code: Int) = "0.10.0-build$code"
}
