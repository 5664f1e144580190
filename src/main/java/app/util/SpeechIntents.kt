package app.util

import android.content.Intent
import android.speech.RecognizerIntent

/** The system speech recognizer's intent, for free-form dictation (the location search's voice input). */
object SpeechIntents {
    @JvmStatic
    fun createRecognizeIntent(): Intent {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        return intent
    }
}
