/*
 * Drives MainActivity from standard input. A daemon thread queues input lines and adds "quit" when
 * input ends. The test loop takes a line every 5 ms and pumps the main looper. It reports when the
 * speaker starts sounding, and reports silence after 500 ms with no new sound. Each line goes to
 * command until a command returns false. The loop then closes the control socket and destroys the
 * activity.
 */
package com.selleto.multiworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.norveria.voice.Microphone;
import com.norveria.voice.SpeakerShadow;
import com.selleto.bot.ImportBridge;
import com.selleto.social.GoldenSocialSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the game: runs MainActivity under Robolectric and reads one command a line, each a
 * call that the engine or the device makes, printing what comes back. Messages the app sends on
 * the control socket are printed as they arrive, behind "<".
 */
@RunWith(RobolectricTestRunner.class)
public final class GameConsole {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameConsole.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Engine engine = new Engine();
        engine.printer = text -> System.out.println("< " + text);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready");
        long heard = 0, lastSound = 0;
        boolean loud = false;
        while (true) {
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            Engine.pump();
            if (SpeakerShadow.sounding != heard) {
                heard = SpeakerShadow.sounding; lastSound = System.currentTimeMillis();
                if (!loud) System.out.printf("speaker: sound, left %.3f right %.3f%n", SpeakerShadow.left, SpeakerShadow.right);
                loud = true;
            } else if (loud && System.currentTimeMillis() - lastSound > 500) {
                System.out.println("speaker: silent");
                loud = false;
            }
            if (line == null || line.isBlank()) continue;
            try {
                if (!command(engine, line.trim())) break;
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        engine.close();
        engine.controller.pause().stop().destroy();
    }

    private static Object social(Engine engine, String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        MainActivity activity = engine.activity;
        switch (words[0]) {
            case "acquire": return GoldenSocialSession.acquire(activity);
            case "release": GoldenSocialSession.release(activity); return "released";
            case "save": return GoldenSocialSession.save(activity, rest);
            case "load": return GoldenSocialSession.load(activity);
            case "clear": return GoldenSocialSession.clear(activity);
            case "token": return GoldenSocialSession.randomToken(activity);
            case "begin": return GoldenSocialSession.begin(activity);
            case "poll": return GoldenSocialSession.poll(activity);
            case "resume": return GoldenSocialSession.resumePending(activity);
            case "cancel": GoldenSocialSession.cancel(activity); return "cancelled";
            case "return": {
                String started = engine.openLink(rest);
                return started == null ? "the app was not relaunched" : "relaunched " + started;
            }
            default: return "unknown social command: " + words[0];
        }
    }

    private static void showDialog() throws InterruptedException {
        Engine.until(() -> false, 200);
        AlertDialog dialog = Engine.dialog();
        if (dialog == null) return;
        EditText field = (EditText) shadowOf(dialog).getView();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " | ["
                + field.getText() + "]" + (field.getError() == null ? "" : " " + field.getError()));
    }

    private static boolean command(Engine engine, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "voice": engine.activity.enableVoice(rest); break;
            case "voice-off": engine.activity.disableVoice(); break;
            case "voice-poll": System.out.println(engine.activity.pollVoice()); return true;
            case "send": engine.send(rest); break;
            case "pause": engine.controller.pause(); break;
            case "resume": engine.controller.resume(); break;
            case "allow-mic": engine.allowMicrophone(); break;
            case "mic": Microphone.tone(Integer.parseInt(rest)); break;
            case "import": {
                String[] a = rest.split("\\s+");
                System.out.println(ImportBridge.open(engine.activity, a[0], a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : "en"));
                Engine.until(() -> false, 200);
                return true;
            }
            case "pick":
                if (!engine.pick(rest.equals("none") ? null : new File(rest))) System.out.println("no document was requested");
                showDialog();
                return true;
            case "name":
                if (Engine.dialog() == null) { System.out.println("no dialog is open"); return true; }
                Engine.answer(rest, AlertDialog.BUTTON_POSITIVE);
                Engine.until(() -> false, 500);
                showDialog();
                return true;
            case "import-poll": System.out.println(ImportBridge.poll(rest)); return true;
            case "social": System.out.println(social(engine, rest)); return true;
            case "quit": return false;
            default: System.out.println("unknown command: " + words[0]); return true;
        }
        // The game's frames go on meanwhile: what the app answers arrives before the next command.
        Engine.until(() -> false, 200);
        System.out.println("ok");
        return true;
    }
}
