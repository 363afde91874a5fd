package alsarel.android

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальное хранилище истории переписки (JSON-файл на устройстве).
 * Чтение и запись идут через [LocalVault].
 */
class MessageStore(private val ctx: Context) {

    data class Entry(
        val ts: Long,
        val isOutgoing: Boolean,
        val body: String,
        val kind: String = "text",
        val fileName: String = "",
        val localPath: String = "",
        val mime: String = "",
        /** Размер файла в байтах. */
        val size: Long = 0L,
        /** Произвольная JSON-строка с метаданными. */
        val metaJson: String = "",
        /** Длительность аудио в мс. */
        val durationMs: Long = 0L,
        /** От кого прилетело (только для incoming). */
        val from: String = "",
        /** Сообщение не дошло до сервера. */
        val failed: Boolean = false,
    )

    /** Первые 12 символов base64 публичного ключа → имя файла. */
    private fun pubPrefix(pubB64: String) = pubB64.take(12).replace('/', '_')

    /**
     * Only the first 12 characters of the key name the file, so two contacts whose keys share that
     * prefix share one history file.
     */
    private fun file(contactPub: String) =
        File(ctx.filesDir, "msg_${pubPrefix(contactPub)}.json")

    fun load(contactPub: String): List<Entry> {
        val f = file(contactPub)
        if (!f.exists()) return emptyList()
        /**
         * A null read is treated like an empty file, and surrounding whitespace is dropped before
         * the "[]" check.
         */
        val raw = (LocalVault.readText(ctx, f) ?: "").trim()
        if (raw.isEmpty() || raw == "[]") return emptyList()
        /**
         * Malformed JSON, or an entry missing "ts" or "out", throws here; only the remaining
         * fields fall back to defaults.
         */
        val arr = JSONArray(raw)
        val list = ArrayList<Entry>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                Entry(
                    ts = o.getLong("ts"),
                    isOutgoing = o.getBoolean("out"),
                    body = o.optString("body", ""),
                    kind = o.optString("kind", "text"),
                    fileName = o.optString("file", ""),
                    localPath = o.optString("path", ""),
                    mime = o.optString("mime", ""),
                    size = o.optLong("size", 0L),
                    metaJson = o.optString("meta", ""),
                    durationMs = o.optLong("dur", 0L),
                    from = o.optString("from", ""),
                    failed = o.optBoolean("fail", false),
                )
            )
        }
        return list
    }

    fun appendIncoming(contactPub: String, entry: Entry) {
        // The direction flag is forced by the caller's choice of method, whatever the entry
        // carried.
        append(contactPub, entry.copy(isOutgoing = false))
    }

    fun appendOutgoing(contactPub: String, entry: Entry) {
        append(contactPub, entry.copy(isOutgoing = true))
    }

    /** Удалить конкретное сообщение из локальной истории. */
    fun remove(contactPub: String, ts: Long, isOutgoing: Boolean) {
        // Removes every entry matching both ts and direction, so duplicates with the same
        // timestamp and direction all go. The whole file is rewritten even when nothing matched.
        val all = load(contactPub).filterNot { it.ts == ts && it.isOutgoing == isOutgoing }
        val arr = JSONArray()
        for (e in all) arr.put(toJson(e))
        LocalVault.writeText(file(contactPub), arr.toString())
    }

    /** Привязать к записи локальный путь файла ([Entry.localPath]). */
    fun updateLocalPath(contactPub: String, ts: Long, isOutgoing: Boolean, path: String) {
        val all = load(contactPub).map { e ->
            if (e.ts == ts && e.isOutgoing == isOutgoing) e.copy(localPath = path) else e
        }
        val arr = JSONArray()
        for (e in all) arr.put(toJson(e))
        LocalVault.writeText(file(contactPub), arr.toString())
    }

    /**
     * «Сжечь чат» целиком: удалить ВСЮ локальную переписку и вложения
     * всех контактов, а также кэш расшифрованных медиа. Настройки
     * (профиль, контакты, прокси) остаются.
     */
    fun clearAll() {
        ctx.filesDir.listFiles()?.filter {
            it.name.startsWith("msg_") && it.name.endsWith(".json")
        }?.forEach { f ->
            // Сначала найдём ссылки на вложения, чтобы тоже стереть blob.
            val raw = (LocalVault.readText(ctx, f) ?: "").trim()
            // A file that does not parse as an array is still deleted below; runCatching only
            // skips attachment cleanup for it.
            if (raw.startsWith("[")) runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val path = arr.getJSONObject(i).optString("path", "")
                    // Attachment files are deleted before the history file, because once the JSON
                    // is gone their paths can no longer be found.
                    if (path.isNotEmpty()) File(path).delete()
                }
            }
            f.delete()
        }
        // Папка attachments с любыми остатками
        File(ctx.filesDir, "attachments").deleteRecursively()
        // Кэш расшифрованных файлов
        LocalVault.clearViewCache(ctx)
    }

    /**
     * Обновить медиа-поля записи: localPath и metaJson.
     * Флаг failed при этом снимается.
     */
    fun updateMedia(contactPub: String, ts: Long, isOutgoing: Boolean, path: String, metaJson: String) {
        val all = load(contactPub).map { e ->
            if (e.ts == ts && e.isOutgoing == isOutgoing)
                // Saving media also clears the failed flag, so a retried send that got its file no
                // longer shows as undelivered.
                e.copy(localPath = path, metaJson = metaJson, failed = false)
            else e
        }
        val arr = JSONArray()
        for (e in all) arr.put(toJson(e))
        LocalVault.writeText(file(contactPub), arr.toString())
    }

    /** Пометить сообщение как недоставленное (или снять флаг). */
    fun updateFailed(contactPub: String, ts: Long, isOutgoing: Boolean, failed: Boolean) {
        val all = load(contactPub).map { e ->
            if (e.ts == ts && e.isOutgoing == isOutgoing) e.copy(failed = failed) else e
        }
        val arr = JSONArray()
        for (e in all) arr.put(toJson(e))
        LocalVault.writeText(file(contactPub), arr.toString())
    }

    /** Очистить переписку с контактом. */
    fun clear(contactPub: String) {
        // Также пройтись по entries и удалить локальные файлы вложений —
        // иначе файлы с расшифрованными картинками останутся на диске.
        for (e in load(contactPub)) {
            // Attachments are removed first, while their paths are still readable from the
            // history.
            if (e.localPath.isNotEmpty()) File(e.localPath).delete()
        }
        file(contactPub).delete()
        // plaintext-кэш тоже выкинем
        LocalVault.clearViewCache(ctx)
    }

    // ---- internal ----

    private fun append(contactPub: String, entry: Entry) {
        val list = load(contactPub).toMutableList()
        list.add(entry)
        val arr = JSONArray()
        for (e in list) arr.put(toJson(e))
        LocalVault.writeText(file(contactPub), arr.toString())
    }

    /**
     * Keys here must match those read in load; every field is always written, including empty
     * strings and zero defaults.
     */
    private fun toJson(e: Entry): JSONObject = JSONObject().apply {
        put("ts", e.ts)
        put("out", e.isOutgoing)
        put("body", e.body)
        put("kind", e.kind)
        put("file", e.fileName)
        put("path", e.localPath)
        put("mime", e.mime)
        put("size", e.size)
        put("meta", e.metaJson)
        put("dur", e.durationMs)
        put("from", e.from)
        put("fail", e.failed)
    }
}
