// Stand-in for org.vosk.android.RecognitionListener of com.alphacephei:vosk-android, which no registry here serves.
package org.vosk.android;

/** Callbacks of a running recognition: partial and final hypotheses, errors and a timeout. */
public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
