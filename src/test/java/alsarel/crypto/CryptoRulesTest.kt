/*
 * Plain JUnit checks, without Robolectric, of rules in the crypto core: sealed envelopes, contact
 * cards that carry an address, invite-code normalization, and media metadata parsing. Every
 * identity comes from a fresh random 32-byte seed.
 */
package alsarel.crypto

import alsarel.android.AppCrypto
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the messaging jobs: envelopes, addresses and cards, invite codes, media metadata. */
class CryptoRulesTest {
    private val core = AppCrypto.core
    private fun id() = core.identityFromSeed(core.randomBytes(32))

    @Test
    fun anEnvelopeOpensOnlyForItsRecipientAndNotOnceAltered() {
        val (a, b) = id() to id()
        // Sealed from a to b with a fixed timestamp.
        val env = core.sealEnvelope(a, b, "secret".toByteArray(), 1_700_000_000)
        assertEquals("secret", String(core.open(env, b)))
        assertTrue(runCatching { core.open(env, id()) }.isFailure)
        val o = JsonParser.parseString(env).asJsonObject
        // Flips the lowest bit of the first ciphertext byte. Opening the altered envelope must
        // then fail.
        val ct = core.b64d(o["ct"].asString).also { it[0] = (it[0].toInt() xor 1).toByte() }
        o.addProperty("ct", core.b64(ct))
        assertTrue(runCatching { core.open(o.toString(), b) }.isFailure)
    }

    @Test
    fun cardsNeedAValidAddressThatMatchesOnlyItsOwnKey() {
        val a = id()
        val address = core.addressFromPub(a.pk)
        assertEquals(Card(address, "Ann"), core.parseCard("{\"a\":\"$address\",\"n\":\"Ann\"}"))
        // The plain form is the address on the first line and the name on a later line.
        // Surrounding blanks and empty lines must be tolerated.
        assertEquals(Card(address, "Ann"), core.parseCard("  $address\n\nAnn\n"))
        // Changes only the last character, always to a different one, which must make the card
        // unparseable.
        val broken = address.dropLast(1) + (if (address.last() == 'q') 'p' else 'q')
        assertNull(core.parseCard(broken))
        assertNull(core.parseCard("{\"n\":\"Ann\"}"))
        assertTrue(core.pubMatchesAddress(address, a.pk))
        assertFalse(core.pubMatchesAddress(address, id().pk))
    }

    @Test
    fun inviteCodesNormalizeWhatPeopleType() {
        val code = InviteCodes.generate(core)
        assertEquals(22, code.length)
        // The display form, lowercased and padded with spaces, must normalize back to the
        // generated code.
        assertEquals(code, InviteCodes.normalize(" " + InviteCodes.display(code).lowercase() + " "))
        // Twenty typed characters: five i and five L each become 1, ten o become 0, and the SC
        // prefix is added, giving 22 characters.
        assertEquals("SC" + "1".repeat(10) + "0".repeat(10), InviteCodes.normalize("i".repeat(5) + "L".repeat(5) + "o".repeat(10)))
        assertNull(InviteCodes.normalize("SC" + "U".repeat(20)))
        // A code one character short is rejected.
        assertNull(InviteCodes.normalize(code.dropLast(1)))
    }

    @Test
    fun mediaMetadataRoundTripsAndRejectsWhatIsNotMedia() {
        val meta = MediaMeta(MediaKind.VOICE, "n.m4a", "audio/mp4", 10, id = "id", fileKeyB64 = "k", nonceB64 = "n", durationMs = 900)
        assertEquals(meta, MediaMeta.parse(meta.toJson()))
        // An empty file key and a negative size each make parse return null.
        assertNull(MediaMeta.parse(meta.copy(fileKeyB64 = "").toJson()))
        assertNull(MediaMeta.parse(meta.copy(size = -1).toJson()))
        // A "file" type with an audio/ogg MIME is expected to parse as VOICE.
        assertEquals(MediaKind.VOICE, MediaMeta.parse("{\"type\":\"file\",\"fk\":\"k\",\"nonce\":\"n\",\"mime\":\"audio/ogg\"}")!!.kind)
        val image = meta.copy(kind = MediaKind.FILE, mime = "image/png", size = 307_200)
        // 307,200 bytes (300 × 1024) still counts as an inline image, and one byte more does not.
        assertTrue(image.isInlineImage)
        assertFalse(image.copy(size = 307_201).isInlineImage)
    }
}
