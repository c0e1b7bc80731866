package inc.maple.device.core.kiosk

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps call audio on the tablet speaker.
 *
 * The route is chosen when the call starts and, on Android 12 and later,
 * chosen again whenever the audio mode returns to MODE_IN_COMMUNICATION or
 * the communication device moves off the built-in speaker.
 *
 * The audio mode is not changed here; only the route is selected and
 * released.
 */
class SpeakerRoute(private val context: Context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private var active = false
    private var modeListener: AudioManager.OnModeChangedListener? = null
    private var deviceListener: AudioManager.OnCommunicationDeviceChangedListener? = null

    /** Take the audio now and keep it there for as long as the call runs. */
    fun start() {
        // A second start is ignored, so one route never counts twice in liveRoutes.
        if (active) return

        active = true
        // liveRoutes is shared by every instance, so each start must be matched by a stop or test
        // sounds stay refused.
        liveRoutes.incrementAndGet()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) addListeners()

        apply()
    }

    /** Selects the speaker again while the route is active. */
    fun apply() {
        // Listener callbacks can still be queued on the main thread after stop; this check makes
        // them do nothing.
        if (active) selectSpeaker(audio)
    }

    /** Stop chasing route changes; the call no longer needs the speaker. */
    fun stop() {
        if (!active) return

        // Cleared before the listeners go and the route is released, so a callback that still
        // arrives finds the route inactive and does not select the speaker again.
        active = false
        liveRoutes.decrementAndGet()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) removeListeners()

        releaseSpeaker(audio)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun addListeners() {
        // Re-take the route when the mode returns to call audio, or when the
        // communication device is no longer the built-in speaker.
        val onMode = AudioManager.OnModeChangedListener { mode ->
            if (mode == AudioManager.MODE_IN_COMMUNICATION) apply()
        }
        // A null device gives needsSpeaker(null) == true, so a cleared communication device also
        // triggers re-selection while active.
        val onRoute = AudioManager.OnCommunicationDeviceChangedListener { device ->
            if (needsSpeaker(device?.type)) apply()
        }
        // Callbacks run on the main thread.
        audio.addOnModeChangedListener(context.mainExecutor, onMode)
        audio.addOnCommunicationDeviceChangedListener(context.mainExecutor, onRoute)
        // The same instances are kept so removeListeners can unregister exactly these.
        modeListener = onMode
        deviceListener = onRoute
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun removeListeners() {
        modeListener?.let(audio::removeOnModeChangedListener)
        deviceListener?.let(audio::removeOnCommunicationDeviceChangedListener)
        modeListener = null
        deviceListener = null
    }

    companion object {
        private const val TAG = "SpeakerRoute"

        /** Number of routes currently started; a test sound is refused while any is live. */
        private val liveRoutes = AtomicInteger()

        /**
         * Whether call audio still has to be moved to the tablet speaker:
         * true for any other device, and for an unknown one.
         */
        fun needsSpeaker(currentDeviceType: Int?): Boolean =
            currentDeviceType != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER

        /**
         * Puts call audio on the tablet speaker. Returns whether the speaker
         * was in place by the time this returns.
         */
        fun selectSpeaker(audio: AudioManager): Boolean {
            // The switch is set without reading it back, so this branch always reports success.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Older versions only have the speakerphone switch.
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = true
                return true
            }

            val current = audio.communicationDevice
            // Already on the speaker: setCommunicationDevice is not called again.
            if (!needsSpeaker(current?.type)) return true

            val speaker = audio.getAvailableCommunicationDevices()
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            // start and apply ignore this false; the call then runs on whatever device is current.
            if (speaker == null) {
                Log.w(TAG, "No built-in speaker for call audio")
                return false
            }

            val applied = audio.setCommunicationDevice(speaker)
            if (!applied) Log.w(TAG, "Could not select the speaker")
            return applied
        }

        /** Gives the speaker back when no call needs it any more. */
        @Suppress("DEPRECATION")
        fun releaseSpeaker(audio: AudioManager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Clears the communication device whoever set it.
                audio.clearCommunicationDevice()
            } else {
                audio.isSpeakerphoneOn = false
            }
        }

        // 300ms beeps separated by 50ms, at full volume.
        private val TEST_TONES = listOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_9)
        private const val TEST_TONE_MS = 300

        /**
         * Plays a short test beep on the tablet speaker.
         *
         * It takes the same mode, stream and route a real call uses.
         *
         * Refused while a call is running, since the audio mode and speaker
         * are the call's then.
         */
        fun playTestSound(context: Context) {
            val audio = context.getSystemService(AudioManager::class.java)
            // Refused when a route is started in this process, or when the mode is already
            // MODE_IN_COMMUNICATION for any other reason.
            if (liveRoutes.get() > 0 || audio.mode == AudioManager.MODE_IN_COMMUNICATION) {
                throw IllegalStateException(
                    "A voice call is using the speaker. Try again when it ends.",
                )
            }

            // Made before the mode changes, so a generator that cannot be made leaves the mode alone.
            val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME)
            // Saved so the finally block can put the mode back even if a tone fails.
            val previousMode = audio.mode
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            try {
                // The result is ignored; the beeps still play if the speaker could not be
                // selected.
                selectSpeaker(audio)
                for (toneType in TEST_TONES) {
                    // Blocks the calling thread for about 3 × (300 + 50) = 1050 ms in all.
                    tone.startTone(toneType, TEST_TONE_MS)
                    // Wait out the beep plus a short gap before the next one.
                    Thread.sleep((TEST_TONE_MS + 50).toLong())
                }
            } finally {
                // Release the generator, then the route, then restore the mode.
                tone.release()
                releaseSpeaker(audio)
                audio.mode = previousMode
            }
        }
    }
}
