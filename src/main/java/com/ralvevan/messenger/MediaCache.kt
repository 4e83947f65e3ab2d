/*
 * Keeps downloaded attachments in a private cache directory, keyed by a validated media id, with a
 * "v1:" meta file that records each file's byte length. fetch returns a cached file when file()
 * finds one whose size matches its meta. Otherwise it downloads under a per-id lock into a
 * uniquely named .part file. It then publishes the data and its meta by atomic move, falling back
 * to rename or copy, and trims the cache. Each read refreshes the modification time, which trim
 * uses to evict the oldest entries once size(), which includes AvatarCache, exceeds the limit.
 */
package com.ralvevan.messenger

import android.content.Context
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

object MediaCache {
    /**
     * 1536 MiB, which is 1,610,612,736 bytes, applied to media and avatars combined.
     */
    private const val MAX = 1536L * 1024 * 1024
    private const val TEMP_MAX_AGE_MS = 60L * 60 * 1000

    /**
     * One monitor per id, never removed, so fetches of the same id run one at a time while
     * different ids download in parallel.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    private fun dir(c: Context) = File(c.cacheDir, "messenger-media").apply { mkdirs() }

    private fun safeId(id: String): String {
        // Only letters, digits, '.', '_' and '-' are accepted, up to 180 characters; anything else
        // throws IllegalArgumentException.
        require(Regex("[A-Za-z0-9._-]{1,180}").matches(id)) { "Некорректный идентификатор медиа" }
        return id
    }

    private fun meta(c: Context, id: String) = File(dir(c), "$id.meta")

    // The meta file stores the expected byte length as "v1:<length>".
    private fun expectedLength(c: Context, id: String) = runCatching {
        // A missing or malformed meta file yields null, and file() then checks only that the
        // length is nonzero.
        meta(c, id).readText().removePrefix("v1:").toLong()
    }.getOrNull()

    private fun isTemporary(file: File): Boolean =
        file.name.contains(".part-") || file.name.contains(".publish-") || file.name.endsWith(".meta")

    private fun cleanupTemporary(c: Context) {
        val expired = System.currentTimeMillis() - TEMP_MAX_AGE_MS
        dir(c).listFiles()
            .orEmpty()
            .filter(::isTemporary)
            .filter { !it.name.endsWith(".meta") && it.lastModified() < expired }
            .forEach(File::delete)
    }

    fun file(c: Context, id: String): File? {
        val safe = safeId(id)
        val f = File(dir(c), safe)
        if (!f.isFile) return null
        val expected = expectedLength(c, safe)
        // A file that is empty, or whose meta says 5000 bytes while it holds 4096, is deleted
        // along with its meta.
        if (f.length() <= 0L || expected != null && expected != f.length()) {
            f.delete()
            meta(c, safe).delete()
            return null
        }
        // Touching the file makes trim's oldest-first order track recent reads.
        f.setLastModified(System.currentTimeMillis())
        return f
    }

    fun invalidate(c: Context, id: String) {
        val safe = safeId(id)
        File(dir(c), safe).delete()
        meta(c, safe).delete()
    }

    fun fetch(c: Context, id: String): File {
        val safe = safeId(id)
        file(c, safe)?.let { return it }
        val lock = locks.computeIfAbsent(safe) { Any() }
        synchronized(lock) {
            // Checks again under the lock, since another thread may have finished the same
            // download while this one waited.
            file(c, safe)?.let { return it }
            cleanupTemporary(c)
            val destinationDir = dir(c)
            val attemptId = "${Thread.currentThread().id}-${System.nanoTime()}"
            val temporary = File(destinationDir, "$safe.part-$attemptId")
            val destination = File(destinationDir, safe)
            try {
                val request = Request.Builder()
                    .url("${Api.BASE}/attachments/$safe/content")
                    .header("Authorization", "Bearer ${Api.accessToken()}")
                    .build()
                val copied = Api.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("Не удалось загрузить медиа")
                    val body = response.body ?: error("Пустой файл")
                    val expectedLength = body.contentLength()
                    // contentLength is -1 when the length is unknown, so only an explicit zero is
                    // rejected here; the byte count is checked after the copy.
                    if (expectedLength == 0L) error("Сервер вернул пустой файл")
                    val bytes = body.byteStream().use { input ->
                        temporary.outputStream().use { output ->
                            val copied = input.copyTo(output, 131072)
                            output.fd.sync()
                            copied
                        }
                    }
                    if (bytes <= 0L) error("Сервер вернул пустой файл")
                    if (expectedLength > 0L && expectedLength != bytes)
                        error("Медиа загрузилось не полностью")
                    bytes
                }
                // The data is published before its meta; if the meta step fails, file() accepts
                // any nonzero length.
                publish(temporary, destination)
                val temporaryMeta = File(destinationDir, "$safe.meta.part-$attemptId")
                temporaryMeta.writeText("v1:$copied")
                publish(temporaryMeta, meta(c, safe))
                trim(c)
            } catch (throwable: Throwable) {
                temporary.delete()
                throw throwable
            }
            temporary.delete()
            return destination
        }
    }

    private fun publish(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: UnsupportedOperationException) {
            // Used when the atomic replace is unsupported or fails with an IOException.
            fallbackPublish(source, target)
        } catch (_: IOException) {
            fallbackPublish(source, target)
        }
    }

    private fun fallbackPublish(source: File, target: File) {
        target.delete()
        // File.renameTo is platform-dependent, which is why the target is deleted first; if
        // renaming still fails, the data is copied into a staged sibling and that sibling is
        // renamed.
        if (source.renameTo(target)) return
        val staged = File(target.parentFile, "${target.name}.publish-${System.nanoTime()}")
        try {
            FileInputStream(source).use { input ->
                FileOutputStream(staged).use { output ->
                    input.copyTo(output, 131072)
                    output.fd.sync()
                }
            }
            if (!staged.renameTo(target)) error("Не удалось сохранить медиа в кеш")
        } catch (throwable: Throwable) {
            staged.delete()
            throw throwable
        }
        staged.delete()
    }

    fun size(c: Context) =
        dir(c).listFiles()
            .orEmpty()
            .filterNot(::isTemporary)
            .sumOf { it.length() } + AvatarCache.size(c)

    fun clear(c: Context) {
        dir(c).listFiles().orEmpty().forEach { it.delete() }
        AvatarCache.clear(c)
        LocalCache.get(c).clear()
    }

    private fun trim(c: Context) {
        var total = size(c)
        if (total <= MAX) return
        dir(c).listFiles()
            .orEmpty()
            .filter { it.isFile && !isTemporary(it) }
            .sortedBy { it.lastModified() }
            .forEach {
                if (total > MAX) {
                    total -= it.length()
                    it.delete()
                    File(dir(c), "${it.name}.meta").delete()
                }
            }
    }
}
