/*
 * Validates a bot archive and extracts it as a new folder under a world's bot directory. importZip
 * first scans every entry, checking names, case-insensitive clashes, declared sizes and that a
 * top-level .lua file exists. It then streams the files into a hidden staging folder under byte,
 * time and CRC checks, and renames that folder to the chosen name only at the end. On failure the
 * staging folder is deleted, and errors surface as Invalid exceptions whose message is a short
 * code.
 */
package com.selleto.bot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipImporter {
    /**
     * Limits in bytes: 16 MiB for the archive, 8 MiB per extracted file and 32 MiB across all
     * files. MAX_ENTRIES counts directory entries too.
     */
    public static final int MAX_ARCHIVE = 16 * 1024 * 1024;
    public static final int MAX_FILE = 8 * 1024 * 1024;
    public static final int MAX_TOTAL = 32 * 1024 * 1024;
    public static final int MAX_ENTRIES = 2000;

    /**
     * Extends IOException, so callers catching IOException also receive these codes.
     */
    public static final class Invalid extends IOException {
        public Invalid(String code) { super(code); }
    }

    /**
     * Checks one path component: 1 to 128 characters, not . or .., no trailing dot or space, and
     * none of \ / : < > " | ? * or control characters. The part before the first dot must not be a
     * reserved device name, so "nul.lua" gives the stem NUL and fails, while "nullable" passes.
     */
    static String segment(String value) throws Invalid {
        if (value.length() == 0 || value.length() > 128 || value.equals(".")
            || value.equals("..") || value.endsWith(".") || value.endsWith(" ")
            || value.matches("(?s).*[\\\\/:<>\"|?*\\x00-\\x1f].*"))
            throw new Invalid("path");
        String stem = value.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
        if (stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]"))
            throw new Invalid("path");
        return value;
    }

    /**
     * Names are capped at 64 characters and may not start with a dot, which also keeps them apart
     * from the .import- staging folders.
     */
    public static String packName(String value) throws Invalid {
        if (value == null || value.length() > 64 || value.startsWith("."))
            throw new Invalid("name");
        return segment(value);
    }

    /**
     * Only a directory's single trailing slash is stripped. Splitting with -1 keeps empty parts,
     * so "a//b.lua", or a file entry named "a/", fails segment on the empty component.
     */
    static String entryName(String value, boolean directory) throws Invalid {
        if (value == null || value.length() > 500 || value.startsWith("/")
            || value.contains("\\")) throw new Invalid("path");
        String clean = directory && value.endsWith("/")
            ? value.substring(0, value.length() - 1) : value;
        for (String part : clean.split("/", -1)) segment(part);
        return clean;
    }

    /**
     * Deletes stage recursively after checking that each canonical path stays at or under root and
     * is not a symbolic link; any such item makes the removal throw. importZip passes the stage as
     * its own root.
     */
    static void removeStage(File root, File stage) throws IOException {
        String rootPath = root.getCanonicalPath();
        String stagePath = stage.getCanonicalPath();
        if (!stagePath.equals(rootPath)
            && !stagePath.startsWith(rootPath + File.separator)
            || Files.isSymbolicLink(stage.toPath())) throw new IOException("stage");
        File[] children = stage.listFiles();
        if (children != null) for (File child : children) removeStage(root, child);
        if (stage.exists() && !stage.delete()) throw new IOException("cleanup");
    }

    public static void importZip(File root, File zip, String name,
                                 String request) throws IOException {
        packName(name);
        if (!request.matches("[A-Za-z0-9]{32,64}"))
            throw new Invalid("request");
        // An empty file or one over 16 MiB is refused before it is opened.
        if (zip.length() == 0 || zip.length() > MAX_ARCHIVE)
            throw new Invalid("size");
        if (!root.isDirectory() && !root.mkdirs()) throw new Invalid("write");
        if (Files.isSymbolicLink(root.toPath())) throw new Invalid("path");
        // Case-insensitive, so "MyBot" is refused when "mybot" already exists.
        for (String existing : root.list())
            if (existing.equalsIgnoreCase(name)) throw new Invalid("exists");

        File target = new File(root, name);
        // Entries are extracted into a staging folder that is renamed into place at the end.
        File stage = new File(root, ".import-" + request);
        // mkdir fails when the staging folder already exists, so a request token in use is refused
        // before anything is written.
        if (!stage.mkdir()) throw new Invalid("request");
        // Stays false until the rename succeeds; otherwise the finally block removes the stage.
        boolean committed = false;
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<ZipEntry> entries = new ArrayList<>();
            Set<String> files = new HashSet<>();
            Set<String> folders = new HashSet<>();
            String prefix = null;
            boolean single = true;
            long declared = 0;
            boolean script = false;
            int count = 0;
            Enumeration<? extends ZipEntry> all = zipFile.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                if (++count > MAX_ENTRIES) throw new Invalid("size");
                String cleanName = entryName(entry.getName(), entry.isDirectory());
                String comparable = cleanName.toLowerCase(Locale.ROOT);
                if (entry.isDirectory()) {
                    folders.add(comparable);
                } else {
                    // A file is refused when its lower-cased name already appeared as a file or
                    // folder. Its parent paths are then recorded as folders, so a/b/c.lua adds a/b
                    // and a.
                    if (!files.add(comparable) || folders.contains(comparable))
                        throw new Invalid("duplicate");
                    String pending = comparable;
                    while (pending.contains("/")) {
                        pending = pending.substring(0, pending.lastIndexOf('/'));
                        folders.add(pending);
                    }
                    // Unknown sizes (-1) are refused, and declared sizes are summed against
                    // MAX_TOTAL before any byte is read.
                    if (entry.getSize() < 0 || entry.getSize() > MAX_FILE
                        || (declared += entry.getSize()) > MAX_TOTAL)
                        throw new Invalid("size");
                    entries.add(entry);
                    // Track whether every file sits below one common top-level folder.
                    int slash = cleanName.indexOf('/');
                    // A file at the top level ends the shared-folder case; a top-level .lua file
                    // also satisfies the script rule.
                    if (slash < 0) {
                        if (cleanName.toLowerCase(Locale.ROOT).endsWith(".lua"))
                            script = true;
                        single = false;
                    } else if (prefix == null) {
                        prefix = cleanName.substring(0, slash + 1);
                    } else if (!cleanName.startsWith(prefix)) {
                        single = false;
                    }
                }
            }
            // Repeated after the scan because a folder can be declared, or implied by a later
            // file, after a file with the same name.
            for (String file : files) if (folders.contains(file))
                throw new Invalid("duplicate");
            if (entries.isEmpty()) throw new Invalid("empty");
            // A single shared top-level folder is stripped from the extracted paths.
            String actualPrefix = single ? prefix : null;
            // With a shared folder the script must sit directly inside it. For MyBot/init.lua and
            // MyBot/lib/x.lua, the prefix MyBot/ is stripped and init.lua counts.
            if (actualPrefix != null) for (ZipEntry entry : entries) {
                String relative = entry.getName().substring(actualPrefix.length());
                if (!relative.contains("/") && relative.toLowerCase(Locale.ROOT)
                    .endsWith(".lua")) script = true;
            }
            if (!script) throw new Invalid("scripts");

            byte[] buffer = new byte[32768];
            long total = 0;
            long deadline = System.nanoTime() + 60L * 1_000_000_000L;
            // Only file entries are written and folders appear only as their parents, so empty
            // directory entries produce nothing.
            for (ZipEntry entry : entries) {
                String relative = actualPrefix == null ? entry.getName()
                    : entry.getName().substring(actualPrefix.length());
                File output = new File(stage, relative);
                // The canonical-path check keeps every output file inside the staging folder.
                if (!output.getCanonicalPath().startsWith(
                    stage.getCanonicalPath() + File.separator))
                    throw new Invalid("path");
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new Invalid("write");
                long written = 0;
                CRC32 checksum = new CRC32();
                try (InputStream input = zipFile.getInputStream(entry);
                     FileOutputStream write = new FileOutputStream(output)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The bytes actually decompressed are limited again, and a single
                        // 60-second deadline covers the whole extraction.
                        if ((written += read) > MAX_FILE
                            || (total += read) > MAX_TOTAL
                            || System.nanoTime() > deadline)
                            throw new Invalid("size");
                        write.write(buffer, 0, read);
                        checksum.update(buffer, 0, read);
                    }
                    write.getFD().sync();
                }
                // The written length and CRC32 must match the values recorded in the entry, or the
                // import fails as corrupt.
                if (written != entry.getSize() || checksum.getValue() != entry.getCrc())
                    throw new Invalid("corrupt");
            }

            // Checked again just before the rename, since a folder with that name may have
            // appeared during extraction.
            for (String existing : root.list()) if (existing.equalsIgnoreCase(name))
                throw new Invalid("exists");
            if (target.exists() || !stage.renameTo(target)) throw new Invalid("write");
            committed = true;
        } finally {
            // On any failure the partly filled staging folder is deleted.
            if (!committed) removeStage(stage, stage);
        }
    }
}
