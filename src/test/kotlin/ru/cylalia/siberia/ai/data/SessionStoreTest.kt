/*
 * Exercises SessionManager over the app's DataStore. Each step saves through it, then loads and
 * compares. put plants raw or malformed values under the stored keys to reach the fallbacks for
 * missing, bad or blank data.
 */
package ru.cylalia.siberia.ai.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cylalia.siberia.ai.StandIn

/** SessionManager over the app's DataStore: the session, and the documented edge cases of both drafts. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @get:Rule val standIn = StandIn()
    private val s get() = standIn.session
    /**
     * Writes a string under a raw preference key, bypassing SessionManager, to plant values it
     * would not write itself.
     */
    private fun put(key: String, value: String) = runBlocking { standIn.context.getDataStore().edit { it[stringPreferencesKey(key)] = value } }

    @Test fun sessionSaveClearAndClearAll() = runBlocking {
        s.saveSession("t1", "+7999", "fighter", "fighter")
        s.setCsrf("c1")
        s.saveSession("t2", " ", null, "") // blanks keep what is stored
        // The blank second save kept the phone, user type and cabinet kind of the first, and the
        // CSRF value survives a save.
        assertEquals(listOf("t2", "+7999", "fighter", "fighter", "c1"), listOf(s.token(), s.phone(), s.userType(), s.cabinetKind(), s.csrf()))
        s.clear()
        // clear drops the token and the CSRF value but keeps the phone; only clearAll removes it.
        assertEquals(listOf(null, "+7999", null), listOf(s.token(), s.phone(), s.csrf()))
        s.clearAll()
        assertNull(s.phone())
    }

    @Test fun authDraftKindStepAndCodes() = runBlocking {
        // The entry "2|3" loads as "2" and "3", so a pipe inside a code splits it.
        s.saveAuthDraft("fighter", 2, "9990001122", "+79990001122", listOf("1", "2|3"), "12", "hint")
        assertNull(s.loadAuthDraft("relative"))
        assertEquals(AuthDraft("fighter", 2, "9990001122", "+79990001122", listOf("1", "2", "3"), "12", "hint"), s.loadAuthDraft("fighter"))
        // A list holding one empty string loads back as an empty list.
        s.saveAuthDraft("fighter", 1, "", "", listOf(""), "", "")
        assertEquals(emptyList<String>(), s.loadAuthDraft("fighter")!!.sms)
        // A non-numeric step makes the whole draft unreadable, so the load returns null.
        put("auth_draft_step", "x")
        assertNull(s.loadAuthDraft("fighter"))
        s.clearAuthDraft()
        assertNull(s.loadAuthDraft("fighter"))
    }

    @Test fun anketaDraftBadJsonAndFiles() = runBlocking {
        s.saveAnketaDraft("relative", 3, mapOf("fullName" to "Иванов"), "b", true, false, true, listOf("1", "2"), anketaSubmitted = true)
        assertEquals(AnketaDraft("relative", 3, mapOf("fullName" to "Иванов"), "b", true, false, true, listOf("1", "2"), true), s.loadAnketaDraft("relative"))
        assertNull(s.loadAnketaDraft("fighter"))
        put("anketa_draft_answers_json", "{not json")
        // Malformed answers JSON falls back to an empty map while the step index 3 is kept.
        assertEquals(3 to emptyMap<String, String>(), s.loadAnketaDraft("relative")!!.let { it.stepIndex to it.answers })
        // An empty step index, unlike bad answers, voids the draft.
        put("anketa_draft_step_index", "")
        assertNull(s.loadAnketaDraft("relative"))

        // Files are stored per kind and key, and come back as a name and bytes pair.
        s.saveAnketaDraftFile("relative", "doc/passport", "p.jpg", byteArrayOf(1, 2))
        val (name, bytes) = s.loadAnketaDraftFiles("relative").getValue("doc/passport")
        assertEquals("p.jpg", name); assertArrayEquals(byteArrayOf(1, 2), bytes)
        assertEquals(emptyMap<String, Any>(), s.loadAnketaDraftFiles("fighter"))
        // One clear removes both the draft fields and its saved files.
        s.clearAnketaDraft()
        assertNull(s.loadAnketaDraft("relative"))
        assertEquals(emptyMap<String, Any>(), s.loadAnketaDraftFiles("relative"))
    }
}
