/*
 * Drives the Unity activity and the wrapper to start a Flurry session, then reads back what the
 * SDK wrote by joining every file under filesDir/.fstreaming into one text. waitFor polls that
 * text for a substring. events pulls event frames out of it with regexes and turns each into a
 * string that tests can compare, base64-decoding the name and the parameter keys and values. Every
 * read idles the main looper first, so that work posted by the SDK runs.
 */
package com.melbero;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.unity3d.player.UnityPlayerActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Unity's part for the Flurry tests and reads what the real SDK records as JSON frames under
 * the app's files folder. The SDK keeps one session per process, so each test class that uses this
 * runs in a JVM of its own (surefire's reuseForks=false).
 */
final class FlurryRecord {
    /**
     * Shared with FlurryStartSessionTest, which looks for it in the recorded fl.apikey field.
     */
    static final String KEY = "TESTKEY0123456789ABC";
    /**
     * Captures four groups in order: the name, the timed flag, the starting flag and the body of
     * the user parameters object. The lazy .*? keeps each match tied to the nearest following
     * field, and [^}]* means a parameter value must not contain a closing brace.
     */
    private static final Pattern EVENT = Pattern.compile("\"fl\\.event\\.name\":\"([^\"]*)\".*?"
            + "\"fl\\.event\\.timed\":(\\w+),\"fl\\.timed\\.event\\.starting\":(\\w+).*?"
            + "\"fl\\.event\\.user\\.parameters\":\\{([^}]*)\\}");
    /**
     * Keys and values are matched only as quoted strings, which fits the base64 form they take in
     * the frames.
     */
    private static final Pattern PARAMETER = Pattern.compile("\"([^\"]*)\":\"([^\"]*)\"");

    /** Starts the wrapper's session with KEY, as a game script does, and waits until Flurry reports it. */
    static String startSession() throws Exception {
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        FlurryWrapper.instance().onStartSession(KEY, false, false);
        unity.start().resume();
        // Also requires fl.session.manual to be true. It returns the whole recorded text so that
        // callers can check other fields, as the key check does.
        return waitFor("\"fl.session.event\":\"SESSION_START\",\"fl.session.manual\":true");
    }

    /**
     * Polls the recorded text every 100 ms, about 20 s in all, and throws AssertionError if the
     * text never appears, which fails the calling test.
     */
    static String waitFor(String text) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            String recorded = recorded();
            if (recorded.contains(text)) {
                return recorded;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Flurry recorded no " + text);
    }

    /** Waits for the given number of distinct event frames, each as "name timed starting {parameters}". */
    static Set<String> events(int count) throws Exception {
        Set<String> events = new HashSet<>();
        // Each round rereads every frame and adds it again, and the set drops repeats. Two
        // identical events therefore count once. After about 20 s the method returns what it has
        // instead of throwing.
        for (int tries = 0; tries < 200 && events.size() < count; tries++) {
            Thread.sleep(100);
            Matcher frame = EVENT.matcher(recorded());
            while (frame.find()) {
                Map<String, String> parameters = new TreeMap<>();
                Matcher parameter = PARAMETER.matcher(frame.group(4));
                while (parameter.find()) {
                    parameters.put(decode(parameter.group(1)), decode(parameter.group(2)));
                }
                // For example, a frame whose name decodes to bought, with flags false and false
                // and parameters gold and item, becomes "bought false false {gold=3, item=sword}".
                events.add(decode(frame.group(1)) + " " + frame.group(2) + " " + frame.group(3) + " " + parameters);
            }
        }
        return events;
    }

    private static String decode(String base64) {
        // JSON may escape a slash as \/, and since / is a base64 character, that escape is removed
        // before decoding.
        return new String(Base64.getDecoder().decode(base64.replace("\\/", "/")), UTF_8);
    }

    private static String recorded() throws IOException {
        // Idling first lets pending main-looper work write its frames before the files are read.
        shadowOf(Looper.getMainLooper()).idle();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".fstreaming");
        StringBuilder recorded = new StringBuilder();
        if (folder.exists()) {
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                for (Path file : files.filter(Files::isRegularFile).toArray(Path[]::new)) {
                    // ISO-8859-1 maps every byte to exactly one char, so binary content in the
                    // files cannot break the read, and the ASCII JSON stays searchable.
                    recorded.append(new String(Files.readAllBytes(file), ISO_8859_1));
                }
            }
        }
        return recorded.toString();
    }
}
