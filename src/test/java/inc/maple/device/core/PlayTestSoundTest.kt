/*
 * Checks that playTestSound plays DTMF tones 1, 5 and 9 and leaves the audio mode at normal, and
 * that it is refused while the mode is in communication.
 */
package inc.maple.device.core

import android.media.AudioManager
import android.media.ToneGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class PlayTestSoundTest : AppFixture() {
    @Test
    fun beepsThreeTimesButNotDuringACall() {
        val audio = app.getSystemService(AudioManager::class.java)
        host.call("playTestSound")
        assertEquals(
            listOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_9),
            ShadowToneGenerator.getPlayedTones().map { it.type() },
        )
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)

        // Setting MODE_IN_COMMUNICATION plays the part of an ongoing voice call.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        val refused = assertThrows(IllegalStateException::class.java) { host.call("playTestSound") }
        assertEquals("A voice call is using the speaker. Try again when it ends.", refused.message)
        // Still three tones, so the refused call played none.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)
    }
}
