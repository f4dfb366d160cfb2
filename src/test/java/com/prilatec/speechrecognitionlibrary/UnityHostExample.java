/*
 * Runs the plug-in from start to end as a host would, printing what happens instead of asserting
 * it. It shows the three toasts and prints each one. It starts recognition with a callback target
 * and prints the language and partial-results extras of the recognizer intent. Then it feeds the
 * comma-separated phrases of the speech system property in as recognition results, so anything
 * sent to Unity shows up as printed lines. Last, it starts recognition again and stops it.
 */
package com.prilatec.speechrecognitionlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Unity's part under Robolectric, with -Dspeech's phrases as what the user says.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void driveThePlugin()
    {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        SpeechRecognizerPlugin plugin = SpeechRecognizerPlugin.getInstance();

        SpeechRecognizerPlugin.showToast();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        plugin.testFunc();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        plugin.testFunc2();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        plugin.setCallBackFunction("SpeechReceiver", "OnSpeech");
        plugin.callStartRecognition();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = recognizer.getLastRecognizerIntent();
        System.out.println("language: " + intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)
                + ", partial results: " + intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

        // "a,,b" gives ["a", "b"]. If the property is unset, "" splits to [""], which the filter
        // empties.
        String[] phrases = Arrays.stream(System.getProperty("speech", "").split(",")).filter(phrase -> !phrase.isEmpty()).toArray(String[]::new);
        // Math.min keeps copyOf from padding with null. Three phrases give a one-phrase bundle,
        // and none gives an empty one.
        recognizer.triggerOnPartialResults(SpeechRecognizerPluginTest.results(Arrays.copyOf(phrases, Math.min(1, phrases.length))));
        // All phrases go in as final candidates. With none, the list is empty, and the other tests
        // expect nothing to be sent.
        recognizer.triggerOnResults(SpeechRecognizerPluginTest.results(phrases));

        // Starts recognition again on the used plug-in, then stops the recognizer it creates.
        plugin.callStartRecognition();
        plugin.stopRecognition();
    }
}
