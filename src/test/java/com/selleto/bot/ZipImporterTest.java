/*
 * Calls ZipImporter.importZip directly on a temporary folder, without the dialog or the bridge.
 * refusal runs an import that must throw ZipImporter.Invalid, checks the bot root for leftovers,
 * and returns the message as the refusal code. The first test builds one archive per rule. The
 * second test checks that a shared top folder is dropped, and that a name differing only in case
 * from an existing bot is refused with "exists". Archives are built with BotImportTest.zip.
 */
package com.selleto.bot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The archive rules under the import: each refusal gives its code and leaves no staging folder. */
public class ZipImporterTest {
    static final String REQUEST = "0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    String refusal(File zip, String name) throws Exception {
        File root = new File(folder.getRoot(), "bot");
        try {
            ZipImporter.importZip(root, zip, name, REQUEST);
            // fail throws AssertionError, which is not an Invalid, so an import that succeeds
            // escapes the catch and fails the test.
            fail("imported");
        } catch (ZipImporter.Invalid invalid) {
            String[] left = root.list();
            // A null list means the root was never created, which counts as clean; otherwise no
            // name may contain ".import-".
            assertTrue(left == null || !String.join(",", left).contains(".import-"));
            return invalid.getMessage();
        }
        // Never reached, since fail always throws; the compiler still needs a return on this path.
        return null;
    }

    @Test
    public void archivesThatBreakARuleAreRefusedWithTheirCode() throws Exception {
        // An empty segment, an absolute path, "con.txt" and a name ending in a dot are each
        // expected to give "path".
        assertEquals("path", refusal(BotImportTest.zip("main.lua", "", "a//b.lua", ""), "Bot"));
        assertEquals("path", refusal(BotImportTest.zip("main.lua", "", "/etc/x.lua", ""), "Bot"));
        assertEquals("path", refusal(BotImportTest.zip("main.lua", "", "lib/con.txt", ""), "Bot"));
        assertEquals("path", refusal(BotImportTest.zip("main.lua", "", "lib/name.", ""), "Bot"));
        // The clash check ignores case, and a file "lib" also clashes with the folder implied by
        // "lib/x.lua".
        assertEquals("duplicate", refusal(BotImportTest.zip("main.lua", "", "MAIN.LUA", ""), "Bot"));
        assertEquals("duplicate", refusal(BotImportTest.zip("main.lua", "", "lib", "", "lib/x.lua", ""), "Bot"));
        // "scripts" results when no main.lua is found after stripping, and also when two top
        // folders each hold one.
        assertEquals("scripts", refusal(BotImportTest.zip("pack/readme.txt", "", "pack/lib/x.lua", ""), "Bot"));
        assertEquals("scripts", refusal(BotImportTest.zip("a/main.lua", "", "b/main.lua", ""), "Bot"));
        // The bot name is checked too: a leading dot gives "name", while "com1" gives "path".
        assertEquals("name", refusal(BotImportTest.zip("main.lua", ""), ".hidden"));
        assertEquals("path", refusal(BotImportTest.zip("main.lua", ""), "com1"));
        // The array holds one name and one empty content per entry, so the zip has exactly
        // MAX_ENTRIES + 1 entries. The names f0.lua, f2.lua and so on are all distinct, so the
        // refusal can only come from the count.
        String[] many = new String[2 * (ZipImporter.MAX_ENTRIES + 1)];
        for (int i = 0; i < many.length; i += 2) { many[i] = "f" + i + ".lua"; many[i + 1] = ""; }
        assertEquals("size", refusal(BotImportTest.zip(many), "Bot"));
        // newFile leaves a zero-byte file, which is expected to give "size" rather than "corrupt".
        File empty = folder.newFile("empty.zip");
        assertEquals("size", refusal(empty, "Bot"));
        // A stored byte changed after its checksum was written.
        File corrupt = folder.newFile("corrupt.zip");
        byte[] content = "print('hello')".getBytes();
        CRC32 crc = new CRC32();
        crc.update(content);
        ZipEntry entry = new ZipEntry("main.lua");
        // A stored entry needs its size and CRC set before writing, and it keeps the bytes
        // uncompressed, so "hello" appears literally in the file.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(corrupt))) {
            out.putNextEntry(entry);
            out.write(content);
        }
        byte[] bytes = Files.readAllBytes(corrupt.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the string index is the byte offset.
        // The entry name is main.lua, so the first "hello" is in the data. Changing 'h' to 'j'
        // keeps the size but no longer matches the stored CRC.
        bytes[new String(bytes, "ISO-8859-1").indexOf("hello")] = 'j';
        Files.write(corrupt.toPath(), bytes);
        assertEquals("corrupt", refusal(corrupt, "Bot"));
    }

    @Test
    public void aSharedTopFolderIsStrippedAndNamesStayUnique() throws Exception {
        File root = new File(folder.getRoot(), "bot");
        ZipImporter.importZip(root, BotImportTest.zip("pack/main.lua", "a", "pack/lib/util.lua", "b"), "One", REQUEST);
        // Only the new bot folder is left, with no staging entry beside it.
        assertArrayEquals(new String[] { "One" }, root.list());
        assertEquals("b", Files.readString(new File(root, "One/lib/util.lua").toPath()));
        try {
            ZipImporter.importZip(root, BotImportTest.zip("main.lua", "a"), "ONE", REQUEST);
            fail("imported over an existing folder");
        } catch (ZipImporter.Invalid invalid) {
            assertEquals("exists", invalid.getMessage());
        }
        // With main.lua at the top and other/ beside it there is no shared folder, so other/ is
        // kept as it is.
        ZipImporter.importZip(root, BotImportTest.zip("main.lua", "a", "other/x.lua", "c"), "Two", REQUEST);
        assertEquals("c", Files.readString(new File(root, "Two/other/x.lua").toPath()));
    }
}
