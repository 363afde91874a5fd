/*
 * Two Robolectric checks on per-app settings. The first covers translated texts across English,
 * German and French, including an LButton whose text is set in English. The second covers the list
 * of remembered server URLs, where a trailing slash does not make a different server.
 */
package alsarel.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun english() = L.setLang(app, "en")

    @Test
    fun textsAndRulesComeOutInTheChosenLanguage() {
        L.setLang(app, "en")
        assertEquals("Could not build the QR — use the text below.", L.t("Не удалось построить QR — воспользуйтесь текстом ниже."))
        L.setLang(app, "de")
        assertEquals("Abbrechen", L.t("Cancel"))
        assertEquals("Fehler: timeout", L.f("Error: {0}", "timeout"))
        L.setLang(app, "fr")
        assertEquals("Annuler", L.t("Cancel"))
        // An LButton given the English text "Cancel" is expected to show the French word once
        // French has been chosen.
        assertEquals("Annuler", LButton(app).apply { text = "Cancel" }.text.toString())
        // After init, the saved choice fr is expected to be read back.
        L.init(app)
        assertEquals("fr", L.lang)
    }

    @Test
    fun aServerTypedWithATrailingSlashIsRememberedOnceAndForgotten() {
        // Both spellings are expected to collapse into one entry without the slash, and that entry
        // becomes current.
        ServerStore.remember(app, "http://host:1/")
        ServerStore.remember(app, "http://host:1")
        assertEquals(listOf("http://host:1"), ServerStore.list(app))
        assertEquals("http://host:1", ServerStore.current(app))
        // Forgetting the slashed spelling removes the stored entry. With nothing left, current
        // gives an empty string.
        ServerStore.forget(app, "http://host:1/")
        assertEquals(emptyList<String>(), ServerStore.list(app))
        assertEquals("", ServerStore.current(app))
    }
}
