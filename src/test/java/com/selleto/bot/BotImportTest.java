/*
 * Drives a bot import from start to finish through ImportBridge under Robolectric. A token opens a
 * request, Engine picks a document and answers the name dialog, and the outcome is read back as
 * JSON by polling the same token. zip builds temporary archives for the picker, and poll waits
 * until the status no longer says "pending". The second half covers the three ways a request ends
 * without a bot: the dialog is cancelled, no document is picked, or the archive has an entry
 * outside its folder.
 */
package com.selleto.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.selleto.multiworld.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BotImportTest {
    /**
     * 32 hex characters; the second half prefixes a letter to get three further distinct tokens.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    /** A zip of the entries given as name, content pairs. */
    static File zip(String... entries) throws Exception {
        File file = File.createTempFile("bot", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are taken in name/content pairs, so zip("a", "x", "b", "y") writes two
            // entries, and an odd count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        // The stream is closed by now, which writes the central directory; the file is not a
        // readable zip before that.
        return file;
    }

    static String poll(String token) throws Exception {
        // The boolean from until is ignored, so after 5000 ms the status is read anyway and the
        // caller's assertion reports the timeout.
        Engine.until(() -> !ImportBridge.poll(token).contains("pending"), 5000);
        return ImportBridge.poll(token);
    }

    @Test
    public void importsAPickedZipUnderTheTypedName() throws Exception {
        Engine game = new Engine();
        File bots = new File(game.activity.getFilesDir(), "worlddata/golden/bot");
        // An existing MyBot folder makes the typed name "MYBOT" below clash with it, though the
        // case differs.
        assertTrue(new File(bots, "MyBot").mkdirs());
        assertTrue(ImportBridge.open(game.activity, "golden", TOKEN, "pt"));
        // This open uses another value while the first request is still pending, and is expected
        // to fail.
        assertFalse(ImportBridge.open(game.activity, "golden", TOKEN + "x", "pt"));
        Engine.pump();
        // Both entries sit under pack/, and the files are expected directly under Helper, so the
        // shared top folder is dropped.
        assertTrue(game.pick(zip("pack/main.lua", "print(1)", "pack/lib/util.lua", "return {}")));
        AlertDialog dialog = Engine.dialog();
        assertEquals("Importar bot — Goldera", Shadows.shadowOf(dialog).getTitle().toString());
        // Each refused name must leave the dialog showing, with an error set on its EditText.
        for (String refused : new String[] { "MYBOT", "..", "aux.lua" }) {
            Engine.answer(refused, AlertDialog.BUTTON_POSITIVE);
            assertTrue(dialog.isShowing());
            assertNotNull(((EditText) Shadows.shadowOf(dialog).getView()).getError());
        }
        Engine.answer("Helper", AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"world\":\"golden\",\"status\":\"done\",\"detail\":\"Helper\"}", poll(TOKEN));
        assertEquals("print(1)", Files.readString(new File(bots, "Helper/main.lua").toPath()));
        assertEquals("return {}", Files.readString(new File(bots, "Helper/lib/util.lua").toPath()));
        // A token that has completed cannot open a second request.
        assertFalse(ImportBridge.open(game.activity, "golden", TOKEN, "pt"));

        // Cancel in the dialog, no document picked, and a zip whose entry leaves its folder.
        String[] tokens = { "A" + TOKEN, "B" + TOKEN, "C" + TOKEN };
        assertTrue(ImportBridge.open(game.activity, "golden", tokens[0], "en"));
        Engine.pump();
        game.pick(zip("main.lua", "x"));
        Engine.answer("Other", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(poll(tokens[0]).contains("\"cancelled\""));
        assertTrue(ImportBridge.open(game.activity, "golden", tokens[1], "en"));
        Engine.pump();
        game.pick(null);
        assertTrue(poll(tokens[1]).contains("\"cancelled\""));
        assertTrue(ImportBridge.open(game.activity, "legendary", tokens[2], "es"));
        Engine.pump();
        game.pick(zip("main.lua", "x", "../x.lua", "y"));
        Engine.answer("Escape", AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"world\":\"legendary\",\"status\":\"error\",\"detail\":\"path\"}", poll(tokens[2]));
        // File.list gives null for a missing folder, so this also requires the legendary bot
        // folder to exist, with nothing left in it.
        assertEquals(0, new File(game.activity.getFilesDir(), "worlddata/legendary/bot").list().length);
    }
}
