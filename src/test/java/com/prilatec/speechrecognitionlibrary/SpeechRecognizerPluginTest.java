/*
 * Tests the speech recognizer plug-in under Robolectric by doing Unity's part: before each test,
 * it sets UnityPlayer.currentActivity to a fresh activity, fetches the shared plug-in instance,
 * and redirects System.out into a buffer so UnitySendMessage lines can be checked. The redirect is
 * undone after each test. startListening registers a callback target, starts recognition and
 * returns the shadow of the newest recognizer, so tests can fire partial results, final results
 * and errors at it. stopListening calls are counted in a static counter that is never reset, so
 * tests compare it against a baseline read first.
 */
package com.prilatec.speechrecognitionlibrary;

import static android.speech.RecognizerIntent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.prilatec.hitomi.R;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Drives the plug-in as Unity does; the singleton keeps the first test's activity for the JVM's life.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechRecognizerPluginTest.StopCountingRecognizer.class)
public class SpeechRecognizerPluginTest
{
    /**
     * Robolectric's recognizer lets stopListening pass without a trace, so it is counted here.
     */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
    public static class StopCountingRecognizer extends ShadowSpeechRecognizerImpl
    {
        /**
         * Shared by every test in the JVM and never cleared, so only differences from a baseline
         * mean anything.
         */
        static int stops;

        @Implementation
        protected void stopListening()
        {
            stops++;
        }
    }

    private final PrintStream standardOut = System.out;
    /**
     * Collects the UnitySendMessage lines printed while System.out points here; the PrintStream
     * autoflushes on each println.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private SpeechRecognizerPlugin plugin;

    @Before
    public void startAsUnity()
    {
        // Set before getInstance, so the plug-in finds an activity if it is created now.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        plugin = SpeechRecognizerPlugin.getInstance();
        // Redirected after setup, so only output from the test body is captured.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void restoreOut()
    {
        System.setOut(standardOut);
    }

    private ShadowSpeechRecognizer startListening()
    {
        plugin.setCallBackFunction("Speech", "OnText");
        plugin.callStartRecognition();
        // The newest recognizer is taken to be the plug-in's, which holds only if
        // callStartRecognition created one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static Bundle results(String... texts)
    {
        Bundle bundle = new Bundle();
        // putStringArrayList needs an ArrayList, and Arrays.asList does not give one, so the texts
        // are copied. No texts give an empty list under the key, not a missing key.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void getInstanceKeepsOnePluginAndItsActivity()
    {
        // With the activity cleared, getInstance must still return the same instance, and
        // testFunc2 must still show its toast.
        UnityPlayer.currentActivity = null;
        assertSame(plugin, SpeechRecognizerPlugin.getInstance());
        plugin.testFunc2();
        assertEquals("successful! test func2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechReachesUnityAfterTheFirstNonEmptyPartialText()
    {
        ShadowSpeechRecognizer recognizer = startListening();
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals(LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(EXTRA_LANGUAGE_MODEL));
        assertEquals("ja_JP", intent.getStringExtra(EXTRA_LANGUAGE));
        assertEquals("com.prilatec.hitomi", intent.getStringExtra(EXTRA_CALLING_PACKAGE));
        assertTrue(intent.getBooleanExtra(EXTRA_PARTIAL_RESULTS, false));

        // Baseline, because earlier tests may already have raised the counter.
        int stops = StopCountingRecognizer.stops;
        // A bundle with no results key and a list holding only an empty string must both leave the
        // count unchanged.
        recognizer.triggerOnPartialResults(new Bundle());
        recognizer.triggerOnPartialResults(results(""));
        assertEquals(stops, StopCountingRecognizer.stops);
        // The first non-empty partial text must stop listening exactly once.
        recognizer.triggerOnPartialResults(results("こんにち"));
        assertEquals(stops + 1, StopCountingRecognizer.stops);

        // Of two candidates, only the first must reach Unity, and final results must destroy the
        // recognizer.
        recognizer.triggerOnResults(results("こんにちは", "こんにちわ"));
        assertTrue(recognizer.isDestroyed());
        assertEquals("UnitySendMessage Speech.OnText: こんにちは\n", unity.toString());
    }

    @Test
    public void errorsSendEmptyTextAndMissingOrEmptyResultsNothing()
    {
        ShadowSpeechRecognizer recognizer = startListening();
        // A missing results key and an empty list must both send nothing.
        recognizer.triggerOnResults(new Bundle());
        recognizer.triggerOnResults(results());
        assertEquals("", unity.toString());
        // An error must send an empty message to the same target.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("UnitySendMessage Speech.OnText: \n", unity.toString());
        // The error leaves the recognizer alive, and the next start must destroy it.
        assertFalse(recognizer.isDestroyed());
        plugin.callStartRecognition();
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void stopRecognitionStopsTheRecognizer()
    {
        startListening();
        int stops = StopCountingRecognizer.stops;
        plugin.stopRecognition();
        assertEquals(stops + 1, StopCountingRecognizer.stops);
    }

    @Test
    public void toastsShowThePluginIsReachable()
    {
        SpeechRecognizerPlugin.showToast();
        assertEquals("successful!", ShadowToast.getTextOfLatestToast());
        plugin.testFunc();
        assertEquals("successful! test func", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appResourcesResolveByTheCommittedIds()
    {
        Resources resources = UnityPlayer.currentActivity.getResources();
        // The IDs in the committed R class must resolve to these names, string and theme in the
        // app's resources.
        assertEquals("com.prilatec.hitomi:drawable/app_banner", resources.getResourceName(R.drawable.app_banner));
        assertEquals("com.prilatec.hitomi:drawable/app_icon", resources.getResourceName(R.drawable.app_icon));
        assertEquals("Hitomi", resources.getString(R.string.app_name));
        assertEquals(R.style.UnityThemeSelector, UnityPlayer.currentActivity.getApplicationInfo().theme);
    }
}
