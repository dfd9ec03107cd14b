/*
 * Runs as a JUnit test, or from main, that builds the real MainActivity under Robolectric and then
 * reads commands from standard input, each either calling a CherryNative method by reflection,
 * pressing back with a given page answer, or returning a camera picture of a given size. After
 * setup and after every command, report waits for the activity's sync thread, runs the main looper
 * and prints each evaluated script, started activity and new toast, so standard output becomes a
 * running log of what the activity did. RecordingWebView collects evaluated scripts in a static
 * list that report empties. webOf, awaitSync and cameraResult are reused by the other tests.
 */
package com.lanveto.servis;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: Robolectric builds the real MainActivity, and this plays the page's part, since
 * Robolectric's WebView runs no JavaScript. Each line of standard input is a CherryNative call
 * ("method arg arg rest of line", a lone "" for an empty argument), "back ANSWER" or "photo W H".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class Start {
    /**
     * Exits with 0 only when the run test passed; failure traces go to standard error so standard
     * output holds just the log.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Keeps every script the activity evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, and emptied only by report.
         */
        static final List<String> evaluated = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            // Still calls the base shadow so getLastEvaluatedJavascript and its callback keep
            // working.
            super.evaluateJavascript(script, callback);
        }
    }

    static ShadowWebView webOf(Activity activity) {
        // Takes the first child of the content view, so the activity must put its WebView there.
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Waits until the activity's sync thread has run all it was given, then runs the main looper. */
    static void awaitSync(MainActivity activity) throws Exception {
        // The executor is private, so it is read by reflection under the name syncExec; renaming
        // that field breaks this helper.
        Field f = MainActivity.class.getDeclaredField("syncExec");
        f.setAccessible(true);
        ((ExecutorService) f.get(activity)).submit(() -> { }).get();
        // Runs on the main thread what the sync work posted there, once the empty task above has
        // completed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera's stand-in: a plain picture of the given size, as the camera app returns it. */
    static Intent cameraResult(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filled with one colour so the bitmap has set pixels; it travels under the data extra.
        picture.eraseColor(Color.rgb(37, 99, 235));
        return new Intent().putExtra("data", picture);
    }

    /**
     * Autoflushing UTF-8 stream on descriptor 1, so each line appears as soon as it is printed and
     * Turkish text keeps its letters.
     */
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
    private MainActivity activity;
    /**
     * ShadowToast's count only grows, so a count above this one means new toasts.
     */
    private int toasts;
    /**
     * Request code of the last camera launch seen by report; -1 until the activity asks for a
     * photo.
     */
    private int cameraRequest = -1;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = webOf(activity);
        // The first output line is the URL the WebView loaded.
        out.println(web.getLastLoadedUrl());
        Object bridge = web.getJavascriptInterface("CherryNative");
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // A limit of 2 keeps the rest of the line whole, spaces included, for call to split
            // per parameter.
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            // A blank line, or one starting with a space, gives an empty first word and is
            // skipped.
            if (words[0].isEmpty()) continue;
            if (words[0].equals("back")) {
                activity.onBackPressed();
                report();
                // The answer is passed as typed, so the page's EXIT reply has to be given quoted,
                // as "EXIT".
                web.getLastEvaluatedJavascriptCallback().onReceiveValue(rest);
                out.println(activity.isFinishing() ? "finished" : "not finished");
            } else if (words[0].equals("photo")) {
                String[] size = rest.split(" ");
                // Answers with the code report last saw; a photo line before any capturePhoto call
                // sends -1.
                shadowOf(activity).callOnActivityResult(cameraRequest, Activity.RESULT_OK,
                    cameraResult(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
            } else {
                call(bridge, words[0], rest);
            }
            // Every command is reported once more here, back included, which already reported
            // before answering.
            report();
        }
    }

    private void call(Object bridge, String name, String rest) throws Exception {
        // The first public method with that name is taken, whatever its parameter count, so
        // overloads are not told apart.
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] types = m.getParameterTypes();
            // Splits into at most as many pieces as there are parameters, so the last keeps its
            // spaces: for saveRecord, 'cash "" {"note":"a b"}' gives cash, "" and the whole JSON.
            String[] given = types.length == 0 ? new String[0] : rest.split(" ", types.length);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A missing argument and a lone "" both become an empty string.
                String a = i < given.length && !given[i].equals("\"\"") ? given[i] : "";
                // Only boolean and String parameters are handled; any text but true parses as
                // false.
                args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(a) : a;
            }
            Object value = m.invoke(bridge, args);
            // Returned values print with toString, so null prints as null.
            if (m.getReturnType() != void.class) out.println(value);
            return;
        }
        out.println("no such call: " + name);
    }

    /** Prints what the activity did since the last report: scripts, started activities, toasts. */
    private void report() throws Exception {
        // Waiting first puts scripts and intents caused by sync work into the log of the command
        // that started it.
        awaitSync(activity);
        for (String js : RecordingWebView.evaluated) out.println("js: " + js);
        RecordingWebView.evaluated.clear();
        ShadowActivity.IntentForResult started;
        // Each launch is removed as it is read, so it is logged only once.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Remembering the camera's request code lets a later photo line answer it.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) cameraRequest = started.requestCode;
            Object data = started.intent.getData();
            out.println("intent: " + started.intent.getAction() + (data == null ? "" : " " + data));
        }
        // Only the latest toast's text prints, even if several were shown since the last report.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
