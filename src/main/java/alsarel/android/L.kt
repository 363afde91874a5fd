/*
 * Translates the app's English UI strings into the chosen language on the device, and keeps that
 * choice. The first access to L runs its initializers. The init block indexes the translation rows
 * into bySource, keyed by English and Russian text, and into targetValues, which holds every known
 * translation per language. init(ctx) then picks lang from the saved preference or from the device
 * locale. t tries an exact lookup, then returns text that is already translated unchanged, and
 * otherwise runs the per-language RULES regexes over it; f, toast and the Builder wrapper all go
 * through t. setLang and the language dialog update lang and store it in SharedPreferences; t
 * reads lang on every call, so a screen shows the new language once it is rebuilt.
 */
package alsarel.android

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import java.util.Locale

/**
 * i18n — **static full translation**. Entirely on-device: **no network** is used for translation.
 * English is the source key in the code; translation between other languages goes
 * via the same English source — there are no mistranslations through an intermediate language.
 *
 * - [TRANSLATIONS] — hand-edited table; one row = one English phrase and all
 *   four translations. More complete/correct translation — edit the table.
 * - [RULES] — regex patterns ($1.. groups) for phrases with variables.
 * - [showLanguageDialog] — language change (persists
 *   to prefs; the caller recreates the activity — [t] reads the lang at render time).
 *
 * Default is the saved choice, otherwise the device language, otherwise English.
 *
 * Note: [Builder] is a shadowing wrapper around AlertDialog.Builder with automatic
 * [t] for all dialogs from this file via `import alsarel.android.L.Builder`.
 */
object L {
    /**
     * The preferences file and key under which setLang stores the chosen code and init reads it
     * back; renaming either makes an earlier choice invisible and falls back to the device
     * language.
     */
    private const val PREFS = "alsarel-ui"
    private const val KEY = "sc-lang"

    /**
     * Supported codes. The order sets the rows of the language dialog, whose click index is mapped
     * back through LANGS[which], and the initial checked row via indexOf.
     */
    val LANGS = listOf("en", "de", "fr", "zh", "ru")
    @Volatile var lang: String = "en"
        private set
    /**
     * Set from the application context in init, so keeping it in this object holds no Activity
     * alive; it must be assigned before it is read.
     */
    private lateinit var app: Context

    /**
     * Must run before the first render for the saved choice to take effect; until then t
     * translates as English.
     */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        val saved = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        lang = pickLang(saved, Locale.getDefault().language)
    }

    /** Pure selection logic (no Context needed): a valid saved lang wins,
     *  otherwise the system language (with subtag: "de-CH" -> "de"), otherwise English. */
    fun pickLang(saved: String?, system: String): String {
        // A saved value is trimmed and lowercased, so " RU " still selects "ru"; anything not in
        // LANGS, including null, falls through to the system language.
        val s = saved?.trim()?.lowercase(Locale.US)
        if (s != null && s in LANGS) return s
        // Keeps only the part before the first '-' or '_', so "de-CH" gives "de" and "zh_TW" gives
        // "zh"; an unsupported base such as "pt" yields "en".
        val base = system.trim().lowercase(Locale.US).substringBefore('-').substringBefore('_')
        return if (base in LANGS) base else "en"
    }

    /** Change + persist. The caller recreates the activity (render-time [t] reads the new lang). */
    fun setLang(ctx: Context, code: String) {
        // Unknown codes are ignored silently, leaving both lang and the stored preference
        // unchanged.
        if (code !in LANGS) return
        lang = code
        // apply() writes asynchronously, but lang is already updated in memory, so t sees the new
        // language at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply()
    }

    /** Native language names in the selector — neutral, are not translated. */
    fun langName(code: String): String = when (code) {
        "en" -> "English"
        "de" -> "Deutsch"
        "fr" -> "Français"
        "zh" -> "中文"
        "ru" -> "Русский"
        else -> code
    }

    /** Short label in the header switcher. */
    fun langLabel(code: String): String = when (code) {
        "en" -> "EN"
        "de" -> "DE"
        "fr" -> "FR"
        "zh" -> "CN"
        "ru" -> "RU"
        else -> code.uppercase(Locale.US)
    }

    /**
     * Ignores any saved choice and reports only what the device locale maps to under pickLang's
     * rules.
     */
    fun systemLang(): String = pickLang(null, Locale.getDefault().language)

    /** Translation of a single string to the current [lang] (English source,
     *  no mistranslation through third languages). */
    fun t(s: CharSequence?): CharSequence = if (s is String) t(s) else s ?: ""
    /**
     * Only String values reach the table and rules through the CharSequence overload; any other
     * CharSequence, such as styled text, is returned as given, and null becomes "".
     */
    fun t(s: String?): String {
        // Null gives "" and blank text is returned unchanged, so whitespace-only labels never hit
        // the lookups.
        if (s.isNullOrBlank()) return s ?: ""
        // 1) exact hand-edited phrase (one pair = four translations)
        bySource[s]?.let { return it.value(lang) }
        // The rules all turn English into a target language, so in English mode nothing past this
        // point could change the string.
        if (lang == "en") return s
        // 2) the string is already in the target language — as-is
        if (s in targetValues[lang].orEmpty()) return s
        // 3) regex patterns with variables
        var out: String = s
        // Rules run in list order, each on the output of those before it, so a later rule can also
        // match text produced by an earlier one. ph rules match anywhere and replace every
        // occurrence, for example "Name: Bob\nAddress: x" in "de" becomes "Name: Bob\nAdresse: x".
        // Regex rules anchored with ^ and $ need the whole string: "Generation 3 · 5 left of 10"
        // becomes "Generation 3 · 5 von 10 übrig".
        for (r in RULES[lang].orEmpty()) {
            // The containsMatchIn check skips building a new string when nothing matches. In the
            // replacement, $1.. refer to captured groups, so a literal $ or backslash there would
            // be read as replacement syntax.
            if (r.regex.containsMatchIn(out)) out = out.replace(r.regex, r.replacement)
        }
        // When no rule matched, the English input comes back unchanged.
        return out
    }

    /** Template with {0},{1}… — [t] for the template, arguments are substituted
     *  into the target phrase (word order follows the target). */
    fun f(template: String, vararg args: Any?): String {
        // The template is translated before substitution so that it matches the table or a rule.
        // For example, f("{0} added", "Bob") in "de" turns "{0} added" into "{0} hinzugefügt"
        // through the "(.+) added" rule, then yields "Bob hinzugefügt".
        var s = t(template)
        // Placeholders are replaced in index order and null arguments become "". An argument whose
        // text contains "{1}" would itself be rewritten when index 1 is processed.
        args.forEachIndexed { i, v -> s = s.replace("{$i}", v?.toString() ?: "") }
        return s
    }

    /** Language dialog. [onChanged] — the caller recreates its activities
     *  (header/tiles read the lang live via [t]). */
    fun showLanguageDialog(ctx: Context, onChanged: () -> Unit) {
        // Native names go in as the items; the Builder wrapper still runs t over them.
        val items = LANGS.map { langName(it) }.toTypedArray<CharSequence>()
        // Picking a row saves the language, closes the dialog, and only then calls onChanged, so
        // the caller rebuilds with lang already updated; Cancel passes no listener and only closes
        // the dialog.
        Builder(ctx)
            .setTitle(t("Language"))
            .setSingleChoiceItems(items, LANGS.indexOf(lang)) { d, which ->
                setLang(ctx, LANGS[which]); d.dismiss(); onChanged()
            }
            .setNegativeButton(t("Cancel"), null)
            .show()
    }

    /** Toast with automatic translation (text is known only at call time). */
    fun toast(ctx: Context, text: CharSequence, duration: Int): android.widget.Toast =
        android.widget.Toast.makeText(ctx, t(text), duration)

    /** Shadowing wrapper: all dialog buttons/title/items are translated without
     *  changes at the call site (import alias = import alsarel.android.L.Builder). */
    class Builder(ctx: Context) : AlertDialog.Builder(ctx) {
        // Each override returns what super returns, which is this same builder, so a chained call
        // continues on the wrapper and is translated too. Only the CharSequence overloads are
        // overridden; text passed by resource id goes straight to AlertDialog.Builder.
        override fun setTitle(title: CharSequence?) = super.setTitle(L.t(title))
        override fun setMessage(message: CharSequence?) = super.setMessage(L.t(message))
        override fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            super.setPositiveButton(L.t(text), listener)
        override fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            super.setNegativeButton(L.t(text), listener)
        override fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            super.setNeutralButton(L.t(text), listener)
        // Each item is translated one by one into a new array; a null array stays null. Positions
        // are unchanged, so the indices given to listener still match the caller's list.
        override fun setItems(items: Array<out CharSequence>?, listener: DialogInterface.OnClickListener?) =
            super.setItems(items?.map { L.t(it) }?.toTypedArray(), listener)
        // checkedItem refers to positions, which translation does not change, so the preselected
        // row stays correct.
        override fun setSingleChoiceItems(items: Array<out CharSequence>?, checkedItem: Int, listener: DialogInterface.OnClickListener?) =
            super.setSingleChoiceItems(items?.map { L.t(it) }?.toTypedArray(), checkedItem, listener)
        // checkedItems is passed through untouched; it must still have the same length as items.
        override fun setMultiChoiceItems(items: Array<out CharSequence>?, checkedItems: BooleanArray?, listener: DialogInterface.OnMultiChoiceClickListener?) =
            super.setMultiChoiceItems(items?.map { L.t(it) }?.toTypedArray(), checkedItems, listener)
    }

    // --------------------------------------------------------------------
    // table-based translation (static, hand-edited)
    // --------------------------------------------------------------------

    // One row = one English phrase with four translations. Make the phrase itself a
    // reusable English string — t()/f() will translate wherever it is used.
    private val bySource = HashMap<String, Tr>()
    /**
     * For each language, every non-blank translation from the table; t uses it to spot text that
     * is already translated. Keys come from tr.values(), so a row can add entries for several
     * languages.
     */
    private val targetValues = HashMap<String, MutableSet<String>>()

    /**
     * Kotlin runs object initializers in source order, so this block has to stay below bySource
     * and targetValues. RULES, declared later, is still unset while this block runs and must not
     * be used here.
     */
    init {
        // HashMap.put overwrites, so when two rows share a key text, the later row wins in
        // bySource.
        for (tr in TRANSLATIONS) {
            bySource[tr.en] = tr
            // Russian phrases often work as the source too.
            if (tr.ru.isNotBlank() && tr.ru != tr.en) bySource[tr.ru] = tr
            for ((lc, value) in tr.values()) {
                // Blank values are left out, so an empty translation never makes arbitrary blank
                // input look already translated (t also returns blank input before this check).
                if (value.isNotBlank()) targetValues.getOrPut(lc) { HashSet() }.add(value)
            }
        }
    }

    // --------------------------------------------------------------------
    // tables
    // --------------------------------------------------------------------

    /** Literal (escaped) pattern for a fixed English phrase.
     *  [RULES]: English template (pattern) -> DE/FR/ZH/RU. Groups $1.. are variables. */
    private fun ph(s: String) = Regex(Regex.escape(s))

    /**
     * Keyed by language code with no "en" entry; t returns before this is used for English, and a
     * missing language reads as an empty list. Within a list, order matters because the rules are
     * applied in sequence. Rules such as "^Fingerprint:" match only a prefix, so in
     * "Fingerprint:\nAB" only the first line is translated. "$1" in these Kotlin strings stays
     * literal because a template name cannot start with a digit.
     */
    private val RULES: Map<String, List<Rule>> = mapOf(
        "de" to listOf(
            Rule(ph("The first one was filled in. Verify the fingerprint with the server owner."),
                "Der erste wurde eingetragen. Prüfen Sie den Fingerabdruck mit dem Serverbesitzer."),
            Rule(ph("Compare this fingerprint with the browser, then the app will send your master key as an encrypted AlsaRel message. Only the browser holding this key can read it."),
                "Vergleichen Sie diesen Fingerabdruck mit dem Browser; die App sendet Ihren Master-Schlüssel dann als verschlüsselte AlsaRel-Nachricht. Nur der Browser mit diesem Schlüssel kann sie lesen."),
            Rule(ph("Verify this fingerprint with your contact in person — it protects against impersonation (MITM)."),
                "Prüfen Sie diesen Fingerabdruck persönlich mit Ihrem Kontakt — er schützt vor Identitätstäuschung (MITM)."),
            Rule(ph("The server presented a NEW identity key."),
                "Der Server hat einen NEUEN Identitätsschlüssel vorgelegt."),
            Rule(ph("This is expected after a server reinstall. If you did not expect it, do NOT connect — the server may be impersonated."),
                "Das ist nach einer Server-Neuinstallation zu erwarten. Wenn Sie damit nicht gerechnet haben, verbinden Sie sich NICHT — der Server könnte nachgeahmt werden."),
            Rule(ph("Remember it and connect? Trust-on-first-use — verify it out of band if in doubt."),
                "Merken Sie ihn sich und verbinden? Trust-on-first-use — prüfen Sie ihn im Zweifel über einen anderen Kanal."),
            Rule(ph("Verify the fingerprint with your contact in person to prevent impersonation (MITM)."),
                "Prüfen Sie den Fingerabdruck persönlich mit Ihrem Kontakt, um Identitätstäuschung (MITM) zu verhindern."),
            Rule(ph("Name:"), "Name:"), Rule(ph("Address:"), "Adresse:"),
            Rule(ph("Scanner error: "), "Scannerfehler: "), Rule(ph("Camera error: "), "Kamerafehler: "),
            Rule(ph("Update rejected: "), "Update abgelehnt: "),
            Rule(Regex("^Server set to (.+)$"), "Server gesetzt auf $1"),
            Rule(Regex("^Server: (.+)$"), "Server: $1"),
            Rule(Regex("^auth: (.+)$"), "Authentifizierung: $1"),
            Rule(Regex("^Too many attempts — wait (\\d+)s$"), "Zu viele Versuche — warten Sie $1 s"),
            Rule(Regex("^New master password \\(min (\\d+)\\)$"), "Neues Master-Passwort (min. $1)"),
            Rule(Regex("^Master password must be at least (\\d+) characters$"), "Das Master-Passwort muss mindestens $1 Zeichen lang sein"),
            Rule(Regex("^Error: (.+)$"), "Fehler: $1"),
            Rule(Regex("^QR belongs to another server: (.+)$"), "QR gehört zu einem anderen Server: $1"),
            Rule(Regex("^(.+) removed$"), "$1 entfernt"),
            Rule(Regex("^(.+) added$"), "$1 hinzugefügt"),
            Rule(Regex("^Add (.+)\\?$"), "$1 hinzufügen?"),
            Rule(Regex("^Cannot add contact: (.+)$"), "Kontakt kann nicht hinzugefügt werden: $1"),
            Rule(Regex("^Fingerprint: (.+)$"), "Fingerabdruck: $1"),
            Rule(Regex("^(.+) members$"), "$1 Mitglieder"),
            Rule(Regex("^(.+) members · admin$"), "$1 Mitglieder · Admin"),
            Rule(Regex("^(.+) members · group$"), "$1 Mitglieder · Gruppe"),
            Rule(Regex("^Generation (\\d+) · (\\d+) left of (\\d+)$"), "Generation $1 · $2 von $3 übrig"),
            Rule(Regex("^Clear local history with (.+)\\? The server and the other party are not affected\\.$"),
                "Lokalen Verlauf mit $1 löschen? Server und Gegenüber sind nicht betroffen."),
            Rule(Regex("^Update available: (.+)$"), "Update verfügbar: $1"),
            Rule(Regex("^Update failed: (.+)$"), "Update fehlgeschlagen: $1"),
            Rule(Regex("^No camera app: (.+)$"), "Keine Kamera-App: $1"),
            Rule(Regex("^Import failed: (.+)$"), "Import fehlgeschlagen: $1"),
            Rule(Regex("^Bad contact QR: (.+)$"), "Ungültiger Kontakt-QR: $1"),
            Rule(Regex("^Bad web QR: (.+)$"), "Ungültiger Web-QR: $1"),
            Rule(Regex("^File error: (.+)$"), "Dateifehler: $1"),
            Rule(Regex("^Saved: (.+)$"), "Gespeichert: $1"),
            Rule(Regex("^Certificate fingerprint \\(SHA-256\\):"), "Zertifikats-Fingerabdruck (SHA-256):"),
            Rule(Regex("^Web address:"), "Webadresse:"),
            Rule(Regex("^Fingerprint:"), "Fingerabdruck:")
        ),
        "fr" to listOf(
            Rule(ph("The first one was filled in. Verify the fingerprint with the server owner."),
                "Le premier a été rempli. Vérifiez l'empreinte avec le propriétaire du serveur."),
            Rule(ph("Compare this fingerprint with the browser, then the app will send your master key as an encrypted AlsaRel message. Only the browser holding this key can read it."),
                "Comparez cette empreinte avec le navigateur ; l'application enverra ensuite votre clé maître sous forme de message AlsaRel chiffré. Seul le navigateur possédant cette clé pourra le lire."),
            Rule(ph("Verify this fingerprint with your contact in person — it protects against impersonation (MITM)."),
                "Vérifiez cette empreinte en personne avec votre contact — elle protège contre l'usurpation (MITM)."),
            Rule(ph("The server presented a NEW identity key."),
                "Le serveur a présenté une NOUVELLE clé d'identité."),
            Rule(ph("This is expected after a server reinstall. If you did not expect it, do NOT connect — the server may be impersonated."),
                "C'est normal après une réinstallation du serveur. Si vous ne vous y attendiez pas, ne vous connectez PAS — le serveur peut être usurpé."),
            Rule(ph("Remember it and connect? Trust-on-first-use — verify it out of band if in doubt."),
                "Mémorisez-le et connectez-vous ? Trust-on-first-use — vérifiez-le par un autre canal en cas de doute."),
            Rule(ph("Verify the fingerprint with your contact in person to prevent impersonation (MITM)."),
                "Vérifiez l'empreinte en personne avec votre contact pour éviter l'usurpation (MITM)."),
            Rule(ph("Name:"), "Nom :"), Rule(ph("Address:"), "Adresse :"),
            Rule(ph("Scanner error: "), "Erreur du scanner : "), Rule(ph("Camera error: "), "Erreur de la caméra : "),
            Rule(ph("Update rejected: "), "Mise à jour rejetée : "),
            Rule(Regex("^Server set to (.+)$"), "Serveur défini sur $1"),
            Rule(Regex("^Server: (.+)$"), "Serveur : $1"),
            Rule(Regex("^auth: (.+)$"), "Authentification : $1"),
            Rule(Regex("^Too many attempts — wait (\\d+)s$"), "Trop de tentatives — attendez $1 s"),
            Rule(Regex("^New master password \\(min (\\d+)\\)$"), "Nouveau mot de passe maître (min. $1)"),
            Rule(Regex("^Master password must be at least (\\d+) characters$"), "Le mot de passe maître doit contenir au moins $1 caractères"),
            Rule(Regex("^Error: (.+)$"), "Erreur : $1"),
            Rule(Regex("^QR belongs to another server: (.+)$"), "Le QR appartient à un autre serveur : $1"),
            Rule(Regex("^(.+) removed$"), "$1 supprimé"),
            Rule(Regex("^(.+) added$"), "$1 ajouté"),
            Rule(Regex("^Add (.+)\\?$"), "Ajouter $1 ?"),
            Rule(Regex("^Cannot add contact: (.+)$"), "Impossible d'ajouter le contact : $1"),
            Rule(Regex("^Fingerprint: (.+)$"), "Empreinte : $1"),
            Rule(Regex("^(.+) members$"), "$1 membres"),
            Rule(Regex("^(.+) members · admin$"), "$1 membres · admin"),
            Rule(Regex("^(.+) members · group$"), "$1 membres · groupe"),
            Rule(Regex("^Generation (\\d+) · (\\d+) left of (\\d+)$"), "Génération $1 · $2 sur $3 restants"),
            Rule(Regex("^Clear local history with (.+)\\? The server and the other party are not affected\\.$"),
                "Effacer l'historique local avec $1 ? Le serveur et l'autre partie ne sont pas affectés."),
            Rule(Regex("^Update available: (.+)$"), "Mise à jour disponible : $1"),
            Rule(Regex("^Update failed: (.+)$"), "Échec de la mise à jour : $1"),
            Rule(Regex("^No camera app: (.+)$"), "Aucune application caméra : $1"),
            Rule(Regex("^Import failed: (.+)$"), "Échec de l'importation : $1"),
            Rule(Regex("^Bad contact QR: (.+)$"), "QR de contact invalide : $1"),
            Rule(Regex("^Bad web QR: (.+)$"), "QR web invalide : $1"),
            Rule(Regex("^File error: (.+)$"), "Erreur de fichier : $1"),
            Rule(Regex("^Saved: (.+)$"), "Enregistré : $1"),
            Rule(Regex("^Certificate fingerprint \\(SHA-256\\):"), "Empreinte du certificat (SHA-256) :"),
            Rule(Regex("^Web address:"), "Adresse web :"),
            Rule(Regex("^Fingerprint:"), "Empreinte :")
        ),
        "zh" to listOf(
            Rule(ph("The first one was filled in. Verify the fingerprint with the server owner."),
                "已填入第一个。请与服务器所有者核对指纹。"),
            Rule(ph("Compare this fingerprint with the browser, then the app will send your master key as an encrypted AlsaRel message. Only the browser holding this key can read it."),
                "请将此指纹与浏览器中的指纹进行比对；随后应用会以加密的 AlsaRel 消息发送您的主密钥。只有持有该密钥的浏览器才能读取。"),
            Rule(ph("Verify this fingerprint with your contact in person — it protects against impersonation (MITM)."),
                "请与联系人当面核对此指纹——它可防止冒充（MITM）。"),
            Rule(ph("The server presented a NEW identity key."),
                "服务器出示了新的身份密钥。"),
            Rule(ph("This is expected after a server reinstall. If you did not expect it, do NOT connect — the server may be impersonated."),
                "服务器重装后出现这种情况是正常的。如果您没有预期到，请不要连接——服务器可能被冒充。"),
            Rule(ph("Remember it and connect? Trust-on-first-use — verify it out of band if in doubt."),
                "记住了并连接？首次信任——如有疑问，请通过其他渠道核实。"),
            Rule(ph("Verify the fingerprint with your contact in person to prevent impersonation (MITM)."),
                "请与联系人当面核对指纹，以防止冒充（MITM）。"),
            Rule(ph("Name:"), "名称："), Rule(ph("Address:"), "地址："),
            Rule(ph("Scanner error: "), "扫描器错误："), Rule(ph("Camera error: "), "相机错误："),
            Rule(ph("Update rejected: "), "更新被拒绝："),
            Rule(Regex("^Server set to (.+)$"), "服务器已设为 $1"),
            Rule(Regex("^Server: (.+)$"), "服务器：$1"),
            Rule(Regex("^auth: (.+)$"), "认证：$1"),
            Rule(Regex("^Too many attempts — wait (\\d+)s$"), "尝试次数过多——请等待 $1 秒"),
            Rule(Regex("^New master password \\(min (\\d+)\\)$"), "新主密码（至少 $1 位）"),
            Rule(Regex("^Master password must be at least (\\d+) characters$"), "主密码至少需要 $1 个字符"),
            Rule(Regex("^Error: (.+)$"), "错误：$1"),
            Rule(Regex("^QR belongs to another server: (.+)$"), "二维码属于另一台服务器：$1"),
            Rule(Regex("^(.+) removed$"), "$1 已移除"),
            Rule(Regex("^(.+) added$"), "$1 已添加"),
            Rule(Regex("^Add (.+)\\?$"), "添加 $1？"),
            Rule(Regex("^Cannot add contact: (.+)$"), "无法添加联系人：$1"),
            Rule(Regex("^Fingerprint: (.+)$"), "指纹：$1"),
            Rule(Regex("^(.+) members$"), "$1 位成员"),
            Rule(Regex("^(.+) members · admin$"), "$1 位成员 · 管理员"),
            Rule(Regex("^(.+) members · group$"), "$1 位成员 · 群组"),
            Rule(Regex("^Generation (\\d+) · (\\d+) left of (\\d+)$"), "第 $1 代 · 剩余 $2 / $3"),
            Rule(Regex("^Clear local history with (.+)\\? The server and the other party are not affected\\.$"),
                "清除与 $1 的本地历史记录？服务器和对方不受影响。"),
            Rule(Regex("^Update available: (.+)$"), "有可用更新：$1"),
            Rule(Regex("^Update failed: (.+)$"), "更新失败：$1"),
            Rule(Regex("^No camera app: (.+)$"), "没有相机应用：$1"),
            Rule(Regex("^Import failed: (.+)$"), "导入失败：$1"),
            Rule(Regex("^Bad contact QR: (.+)$"), "联系人二维码无效：$1"),
            Rule(Regex("^Bad web QR: (.+)$"), "网页二维码无效：$1"),
            Rule(Regex("^File error: (.+)$"), "文件错误：$1"),
            Rule(Regex("^Saved: (.+)$"), "已保存：$1"),
            Rule(Regex("^Certificate fingerprint \\(SHA-256\\):"), "证书指纹（SHA-256）："),
            Rule(Regex("^Web address:"), "网页地址："),
            Rule(Regex("^Fingerprint:"), "指纹：")
        ),
        "ru" to listOf(
            Rule(ph("The first one was filled in. Verify the fingerprint with the server owner."),
                "Первый адрес заполнен. Сверьте отпечаток с владельцем сервера."),
            Rule(ph("Compare this fingerprint with the browser, then the app will send your master key as an encrypted AlsaRel message. Only the browser holding this key can read it."),
                "Сравните этот отпечаток с браузером; затем приложение отправит ваш мастер-ключ зашифрованным сообщением AlsaRel. Прочитать его сможет только браузер с этим ключом."),
            Rule(ph("Verify this fingerprint with your contact in person — it protects against impersonation (MITM)."),
                "Сверьте этот отпечаток с контактом лично — это защищает от подмены (MITM)."),
            Rule(ph("The server presented a NEW identity key."),
                "Сервер предъявил НОВЫЙ ключ идентичности."),
            Rule(ph("This is expected after a server reinstall. If you did not expect it, do NOT connect — the server may be impersonated."),
                "Это ожидаемо после переустановки сервера. Если вы этого не ожидали, НЕ подключайтесь — сервер могут подменять."),
            Rule(ph("Remember it and connect? Trust-on-first-use — verify it out of band if in doubt."),
                "Запомнить и подключиться? Trust-on-first-use — при сомнениях проверьте по другому каналу."),
            Rule(ph("Verify the fingerprint with your contact in person to prevent impersonation (MITM)."),
                "Сверьте отпечаток с контактом лично, чтобы предотвратить подмену (MITM)."),
            Rule(ph("Name:"), "Имя:"), Rule(ph("Address:"), "Адрес:"), Rule(ph("Scanner error: "), "Ошибка сканера: "), Rule(ph("Camera error: "), "Ошибка камеры: "), Rule(ph("Update rejected: "), "Обновление отклонено: "),
            Rule(Regex("^Server set to (.+)$"), "Сервер: $1"),
            Rule(Regex("^Server: (.+)$"), "Сервер: $1"),
            Rule(Regex("^auth: (.+)$"), "Авторизация: $1"),
            Rule(Regex("^Too many attempts — wait (\\d+)s$"), "Слишком много попыток — подождите $1 с"),
            Rule(Regex("^New master password \\(min (\\d+)\\)$"), "Новый мастер-пароль (мин. $1)"),
            Rule(Regex("^Master password must be at least (\\d+) characters$"), "Мастер-пароль должен быть не короче $1 символов"),
            Rule(Regex("^Error: (.+)$"), "Ошибка: $1"),
            Rule(Regex("^QR belongs to another server: (.+)$"), "QR принадлежит другому серверу: $1"),
            Rule(Regex("^(.+) removed$"), "$1 удалён"),
            Rule(Regex("^(.+) added$"), "$1 добавлен"),
            Rule(Regex("^Add (.+)\\?$"), "Добавить $1?"),
            Rule(Regex("^Cannot add contact: (.+)$"), "Не удалось добавить контакт: $1"),
            Rule(Regex("^Fingerprint: (.+)$"), "Отпечаток: $1"),
            Rule(Regex("^(.+) members$"), "$1 участников"),
            Rule(Regex("^(.+) members · admin$"), "$1 участников · админ"),
            Rule(Regex("^(.+) members · group$"), "$1 участников · группа"),
            Rule(Regex("^Generation (\\d+) · (\\d+) left of (\\d+)$"), "Поколение $1 · осталось $2 из $3"),
            Rule(Regex("^Clear local history with (.+)\\? The server and the other party are not affected\\.$"),
                "Очистить локальную историю с $1? Сервер и собеседник не затрагиваются."),
            Rule(Regex("^Update available: (.+)$"), "Доступно обновление: $1"),
            Rule(Regex("^Update failed: (.+)$"), "Ошибка обновления: $1"),
            Rule(Regex("^No camera app: (.+)$"), "Нет приложения камеры: $1"),
            Rule(Regex("^Import failed: (.+)$"), "Ошибка импорта: $1"),
            Rule(Regex("^Bad contact QR: (.+)$"), "Неверный QR контакта: $1"),
            Rule(Regex("^Bad web QR: (.+)$"), "Неверный веб-QR: $1"),
            Rule(Regex("^File error: (.+)$"), "Ошибка файла: $1"),
            Rule(Regex("^Saved: (.+)$"), "Сохранено: $1"),
            Rule(Regex("^Certificate fingerprint \\(SHA-256\\):"), "Отпечаток сертификата (SHA-256):"),
            Rule(Regex("^Web address:"), "Веб-адрес:"),
            Rule(Regex("^Fingerprint:"), "Отпечаток:")
        )
    )

    /**
     * A pattern and the replacement text used with Regex-based String.replace; group references in
     * replacement use the $n form.
     */
    private data class Rule(val regex: Regex, val replacement: String)

}
