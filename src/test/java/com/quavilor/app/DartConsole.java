/*
 * Runs the app under Robolectric as an interactive console: a JUnit test starts MainActivity, then
 * reads standard input line by line and turns each line into a method call that the Dart helper
 * dispatches into the cached engine. The decoded reply is printed, followed by every message the
 * app has sent to Dart since the previous line. The Dart helper is created before the activity is
 * built, so messages sent during start-up are recorded too. main wraps the test run so that the
 * process exit status reports its outcome.
 */
package com.quavilor.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: XprsApplication is created, MainActivity started, and then
 * standard input plays the Dart side, one call a line: {@code channel method {json arguments}}.
 * Each reply is printed, and so is whatever the app sends to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    /**
     * JUnitCore runs the single test in this process; the status is 0 only when it passed, so a
     * malformed JSON argument, which throws out of the test, exits with 1.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(DartConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Dart dart = new Dart();
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("started; enter: channel method {json}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Index into dart.sent: entries before it have already been printed, so each message is
        // echoed once across all input lines.
        int printed = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Splitting into at most three parts keeps spaces inside the JSON, so everything after
            // the method name becomes the third part.
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 2) {
                System.out.println("? channel method {json}");
                continue;
            }
            // With only two parts the call carries null arguments; a third part that is not a JSON
            // object throws and ends the run.
            Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
            System.out.println("reply: " + Dart.show(dart.call(parts[0], parts[1], arguments)));
            // The pause and the idle let work the app posts after replying run on the main looper,
            // so the messages it triggers are listed under this line rather than the next.
            Dart.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // The hook appends to sent under this same lock, so reading it must hold the lock.
            synchronized (dart.sent) {
                for (; printed < dart.sent.size(); printed++) {
                    System.out.println("to dart: " + dart.sent.get(printed));
                }
            }
        }
    }

    /**
     * Recursively turns org.json values into Map, List and plain values the standard codec can
     * encode, with JSONObject.NULL becoming null; for example {"a":[1,null]} becomes a map from a
     * to a list of 1 and null.
     */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
