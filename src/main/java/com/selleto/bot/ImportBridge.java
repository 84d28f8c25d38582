/*
 * Runs one bot-archive import at a time for a given world. open() validates the request, marks its
 * token active and posts a retained Picker fragment onto the main thread. Picker opens the system
 * document picker and asks for a folder name. It then copies the chosen document to a cache file
 * on a worker thread and hands that file to ZipImporter.importZip. Every outcome is stored through
 * result() as a small JSON string keyed by token, which callers read back with poll(). A status
 * other than pending clears the active token so a later open() can proceed.
 */
package com.selleto.bot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ImportBridge {
    /**
     * Main-thread handler: the fragment is added here, and the worker thread posts its finish
     * calls here, so fragment state is only changed on the UI thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Maps each token to its JSON status. Insertion order lets the trim in result() drop the
     * oldest tokens first. All access goes through the synchronized methods.
     */
    static final Map<String, String> results = new LinkedHashMap<>();
    /**
     * Token of the import in progress, or null when none. It is volatile because Picker.onCreate
     * reads it without the class lock.
     */
    static volatile String active;

    static boolean world(String value) {
        return "golden".equals(value) || "legendary".equals(value)
            || "nostalrius".equals(value);
    }

    /**
     * Stores world, status and detail for the token, replacing any earlier status. Putting an
     * existing key again keeps its original position in the LinkedHashMap, so a token's age counts
     * from its first, pending record.
     */
    static synchronized void result(String token, String world, String status,
                                     String message) {
        try {
            results.put(token, new JSONObject()
                .put("world", world).put("status", status)
                .put("detail", message).toString());
        } catch (Exception ignored) { }
        // A non-pending status frees the slot only when it belongs to the current token, so a late
        // result for an older token cannot release a newer import. The loop that follows removes
        // the oldest entries until eight remain, so a ninth token evicts the first one stored.
        if (!status.equals("pending") && token.equals(active)) active = null;
        while (results.size() > 8) results.remove(results.keySet().iterator().next());
    }

    /**
     * Returns "{}" both for a token that was never opened and for one already evicted, so the
     * reply alone can't tell those apart.
     */
    public static synchronized String poll(String token) {
        String value = results.get(token);
        return value == null ? "{}" : value;
    }

    public static synchronized boolean open(Activity activity, String world,
                                              String token, String language) {
        // Refuses a null activity and an unknown world. It also refuses a token that isn't 32 to
        // 64 ASCII letters or digits, a second import while one is active, and any token still
        // present in results.
        if (activity == null || !world(world) || token == null
            || !token.matches("[A-Za-z0-9]{32,64}") || active != null
            || results.containsKey(token)) return false;
        // The slot is claimed and pending is recorded before the post, so a poll right after a
        // true return already sees pending and a second open is refused.
        active = token;
        result(token, world, "pending", "");
        // Runs later on the main thread. If the activity is finishing or the fragment can't be
        // added, an error/picker result is recorded, which also frees the active slot.
        MAIN.post(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed())
                    throw new IllegalStateException();
                Picker picker = new Picker();
                Bundle arguments = new Bundle();
                arguments.putString("world", world);
                arguments.putString("token", token);
                arguments.putString("language", language);
                picker.setArguments(arguments);
                activity.getFragmentManager().beginTransaction().add(
                    picker, "GoldenBotImport").commit();
            } catch (RuntimeException error) {
                result(token, world, "error", "picker");
            }
        });
        // True only means the request was queued; the outcome arrives through poll().
        return true;
    }

    /**
     * UI-less fragment that owns one import. finished means a final result has been recorded or
     * the fragment is stale. processing means the worker thread now owns the outcome.
     */
    public static final class Picker extends Fragment {
        String world;
        String token;
        String language;
        String chosenName = "My Bot";
        boolean launched;
        boolean finished;
        boolean processing;
        AlertDialog dialog;
        Uri selected;

        /**
         * Anything other than pt or es falls back to English.
         */
        String text(String portuguese, String english, String spanish) {
            return "pt".equals(language) ? portuguese
                : "es".equals(language) ? spanish : english;
        }

        /**
         * Any world other than golden or legendary shows the third name; open() and onCreate allow
         * only nostalrius besides those two.
         */
        String worldName() {
            return "golden".equals(world) ? "Goldera"
                : "legendary".equals(world) ? "Lunara" : "Nadira";
        }

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            // Retaining keeps fields such as selected and processing across configuration changes,
            // so a rotation neither relaunches the picker nor loses the chosen document.
            setRetainInstance(true);
            Bundle arguments = getArguments();
            world = arguments.getString("world");
            token = arguments.getString("token");
            language = arguments.getString("language", "en");
            // A fragment whose token is no longer the active one is marked finished without
            // recording anything, and onStart then removes it.
            if (!ImportBridge.world(world) || token == null
                || !token.equals(ImportBridge.active)) {
                finished = true;
                return;
            }
            // Restores launched from saved state so a recreated fragment doesn't open a second
            // document picker.
            launched = state != null && state.getBoolean("launched");
        }

        @Override
        public void onSaveInstanceState(Bundle state) {
            super.onSaveInstanceState(state);
            state.putBoolean("launched", launched);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (finished) {
                close();
                return;
            }
            // Only the first start opens the picker. A later start rebuilds the name dialog when a
            // document is chosen, no copy is running and onDetach has dropped the previous dialog.
            if (!launched) {
                launched = true;
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream"
                    });
                    // The request code 4711 is matched in onActivityResult so results for other
                    // requests are ignored.
                    startActivityForResult(intent, 4711);
                } catch (RuntimeException error) {
                    finish("error", "picker");
                }
            } else if (selected != null && !processing && dialog == null) {
                prompt();
            }
        }

        @Override
        public void onActivityResult(int code, int result, Intent data) {
            if (code != 4711) return;
            // Backing out of the picker, or a result without a Uri, ends the import as cancelled.
            if (result != Activity.RESULT_OK || data == null
                || data.getData() == null) {
                finish("cancelled", "");
                return;
            }
            selected = data.getData();
            // Only content Uris pass, because the copy reads through the ContentResolver; any
            // other scheme ends as error/file.
            if (!"content".equals(selected.getScheme())) {
                finish("error", "file");
                return;
            }
            prompt();
        }

        void prompt() {
            Activity activity = getActivity();
            if (activity == null) {
                finish("cancelled", "");
                return;
            }
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setText(chosenName);
            input.selectAll();
            dialog = new AlertDialog.Builder(activity)
                .setTitle(text("Importar bot — ", "Import bot — ",
                    "Importar bot — ") + worldName())
                .setMessage(text("Dê um nome à pasta do bot. "
                    + "Pastas existentes serão preservadas.",
                    "Name the bot folder. Existing folders will be preserved.",
                    "Nombre de la carpeta del bot. Se conservarán las "
                        + "carpetas existentes."))
                .setView(input)
                .setNegativeButton(text("Cancelar", "Cancel", "Cancelar"),
                    (target, which) -> finish("cancelled", ""))
                .setPositiveButton(text("Importar", "Import", "Importar"), null)
                .create();
            // Cancelling with back or an outside touch records cancelled, the same as the negative
            // button.
            dialog.setOnCancelListener(target -> finish("cancelled", ""));
            // The positive button is rebound so an invalid name keeps the dialog open.
            dialog.setOnShowListener(target -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // The name must pass ZipImporter.packName and must not equal, ignoring case,
                    // any entry already in the world's bot folder. Both failures throw IOException
                    // subtypes, which put an error on the field and leave the dialog open.
                    String requested = input.getText().toString().trim();
                    try {
                        ZipImporter.packName(requested);
                        File root = new File(activity.getFilesDir(),
                            "worlddata/" + world + "/bot");
                        File[] existing = root.listFiles();
                        if (existing != null) for (File file : existing)
                            if (file.getName().equalsIgnoreCase(requested))
                                throw new ZipImporter.Invalid("exists");
                    } catch (IOException failure) {
                        input.setError(text("Use um nome novo, válido.",
                            "Use a new, valid name.",
                            "Use un nombre nuevo y válido."));
                        return;
                    }
                    chosenName = requested;
                    // processing is set before the dialog goes, so onDestroy won't record
                    // cancelled while the worker still owns the result.
                    processing = true;
                    dialog.dismiss();
                    // The worker gets the application context and a local copy of the Uri rather
                    // than the activity or the field.
                    Context applicationContext = activity.getApplicationContext();
                    Uri source = selected;
                    new Thread(() -> importSelected(
                        applicationContext, source, requested),
                        "GoldenBotImport").start();
                }));
            dialog.show();
        }

        void importSelected(Context context, Uri source, String requested) {
            // The cache file is named by token. createNewFile returns false when that file already
            // exists, which ends the import as error/request.
            File working = new File(context.getCacheDir(),
                "bot-import-" + token + ".zip");
            try {
                if (!working.createNewFile())
                    throw new ZipImporter.Invalid("request");
                // The copy must finish within 60 seconds and stay within MAX_ARCHIVE. For example,
                // a 20 MiB document fails with size as soon as the running total passes 16 MiB.
                long deadline = System.nanoTime()
                    + 60L * 1_000_000_000L;
                try (InputStream input = context.getContentResolver()
                        .openInputStream(source);
                     FileOutputStream output = new FileOutputStream(working)) {
                    if (input == null) throw new ZipImporter.Invalid("file");
                    byte[] buffer = new byte[32768];
                    int read;
                    int total = 0;
                    while ((read = input.read(buffer)) != -1) {
                        if ((total += read) > ZipImporter.MAX_ARCHIVE
                            || System.nanoTime() > deadline)
                            throw new ZipImporter.Invalid("size");
                        output.write(buffer, 0, read);
                    }
                    // Forces the copied bytes to storage before the file is opened as a ZipFile.
                    output.getFD().sync();
                }
                File bots = new File(context.getFilesDir(),
                    "worlddata/" + world + "/bot");
                ZipImporter.importZip(bots, working, requested, token);
                // Outcomes are posted back to the main thread because finish changes fragment
                // state.
                MAIN.post(() -> finish("done", requested));
            } catch (Exception failure) {
                // An Invalid carries a short code such as size, exists or path, which becomes the
                // detail. Any other exception is reported as file.
                String detail = failure instanceof ZipImporter.Invalid
                    ? failure.getMessage() : "file";
                MAIN.post(() -> finish("error", detail));
            } finally {
                // The cache copy is deleted on success and failure alike.
                if (working.exists()) working.delete();
            }
        }

        /**
         * Records the outcome once; later calls, such as a cancel after done, are ignored.
         */
        void finish(String status, String detail) {
            if (finished) return;
            finished = true;
            ImportBridge.result(token, world, status, detail);
            close();
        }

        void close() {
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, for instance when the worker finishes while the app is in the background.
            if (getActivity() != null)
                getFragmentManager().beginTransaction().remove(this)
                    .commitAllowingStateLoss();
        }

        @Override
        public void onDetach() {
            // The dialog is dismissed and dropped on detach, so the next onStart can build a fresh
            // one through prompt().
            if (dialog != null) {
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                dialog = null;
            }
            super.onDetach();
        }

        @Override
        public void onDestroy() {
            if (dialog != null) dialog.dismiss();
            // Covers teardown with no outcome yet, such as the picker never returning. While
            // processing, the worker's posted finish records the result instead.
            if (!finished && !processing)
                ImportBridge.result(token, world, "cancelled", "");
            super.onDestroy();
        }
    }
}
