/*
 * Bridges Android speech recognition to Unity. Unity gets the shared instance, registers a
 * GameObject name and method with setCallBackFunction, then calls callStartRecognition. That call
 * moves to the UI thread and builds a fresh recognizer that listens for free-form Japanese speech
 * with partial results. The instance is its own listener: the first non-empty partial text stops
 * listening, the final top hypothesis is sent back through UnitySendMessage, and any error sends
 * an empty string. Set the callback names before starting, since both the result path and the
 * error path read them.
 */
package com.prilatec.speechrecognitionlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechRecognizerPlugin implements RecognitionListener {


    private static SpeechRecognizerPlugin instance = null;
    /**
     * Read once, when the instance is built, so the lazy singleton keeps whichever activity was
     * current at the first getInstance call.
     */
    private Activity activity = UnityPlayer.currentActivity;
    private SpeechRecognizer recognizer;
    private String callBackUnityObjectName;
    private String callBackUnityFunctionName;

    SpeechRecognizerPlugin ()
    {
    }

    /**
     * Synchronized so that two first calls made at the same time still create only one instance.
     */
    public static synchronized SpeechRecognizerPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new SpeechRecognizerPlugin();
        }
        return instance;
    }

    public void setCallBackFunction (String object_name, String function_name)
    {
        this.callBackUnityObjectName = object_name;
        this.callBackUnityFunctionName = function_name;
    }

    /**
     * Static, so it reads the activity current at call time rather than the captured field.
     */
    static public void showToast()
    {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(activity, "successful!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void testFunc ()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(activity, "successful! test func", Toast.LENGTH_SHORT).show();
            }
        });
    }


    public void testFunc2 ()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(activity, "successful! test func2", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void callStartRecognition()
    {
        // SpeechRecognizer must be created and driven on the main thread, so the work is posted
        // there instead of running on Unity's calling thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                startRecognition();
            }
        });
    }

    private void startRecognition ()
    {
        // Each start builds a new recognizer, so any previous one is destroyed first and is not
        // left bound.
        if (this.recognizer != null)
        {
            this.recognizer.destroy();
        }
        this.recognizer = SpeechRecognizer.createSpeechRecognizer(this.activity);
        this.recognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,this.activity.getPackageName());
        // Locale.JAPAN.toString() yields "ja_JP", the tag the recognizer is asked to use.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.JAPAN.toString());
        // Partial results are what let onPartialResults end the session early.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        this.recognizer.startListening(intent);
    }

    public void stopRecognition ()
    {
        // Posted to the UI thread for the same reason as the start.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                recognizer.stopListening();
            }
        });
    }

    public void setSilence ()
    {
    }


    @Override
    public void onBeginningOfSpeech ()
    {

    }

    @Override
    public void onBufferReceived (byte[] buffer)
    {

    }

    @Override
    public void onEndOfSpeech ()
    {

    }


    /**
     * Unity receives an empty text when recognition fails, whatever the error code.
     */
    @Override
    public void onError (int error)
    {
        switch (error)
        {
            case SpeechRecognizer.ERROR_AUDIO:
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                break;
            case SpeechRecognizer.ERROR_SERVER:
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                break;
            default:
                break;
        }
        this.callBackUnityFunction("");
    }

    @Override
    public void onEvent (int eventType, Bundle params)
    {

    }

    @Override
    public void onPartialResults (Bundle partialResults)
    {
        ArrayList<String> recData = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (recData != null && !recData.isEmpty())
        {
            // Stop listening as soon as any non-empty partial text arrives
            if (!recData.get(0).equals(""))
            {
                // stopListening makes the recognizer treat the speech so far as finished, so the
                // final text then arrives through onResults.
                this.recognizer.stopListening();
            }

        }

    }

    @Override
    public void onReadyForSpeech (Bundle params)
    {
    }


    @Override
    public void onResults (Bundle results)
    {
        ArrayList<String> recData = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // A missing or empty list sends nothing to Unity, unlike the error path, which sends an
        // empty string.
        if (recData != null && !recData.isEmpty())
        {
            String resultText = recData.get(0).toString();
            // Destroyed after each result, so the next callStartRecognition builds a new
            // recognizer.
            this.recognizer.destroy();
            this.callBackUnityFunction(resultText);
        }
    }

    @Override
    public void onRmsChanged (float rmsdB)
    {
    }

    private void callBackUnityFunction(String result)
    {
        // Calls the registered method on the named GameObject, passing the text as its single
        // string argument.
        UnityPlayer.UnitySendMessage(this.callBackUnityObjectName, this.callBackUnityFunctionName, result);
    }
}
