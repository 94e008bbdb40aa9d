/*
 * Collects translation keys from the main sources in three ways: quoted literals, keys built from
 * enum values, and names joined onto a prefix in three named source files. It then removes every
 * key found in the bundled en_us.json. Anything left is a key with no entry, and the assertion
 * prints them.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every translation key the code names, written out or built, has an entry in en_us.json. */
class LanguageFileTest {
    /**
     * The path is relative to the working directory, so the test must run from the project root.
     */
    private static final Path SOURCES = Path.of("src/main/java/com/solvara");
    /**
     * Group 1 is the quoted key: the namespace prefix followed by lower-case letters, digits,
     * underscores and dots.
     */
    private static final Pattern LITERAL = Pattern.compile("\"(combinedresourceloader\\.[a-z0-9_.]+)\"");

    @Test
    void everyKeyTheCodeNamesHasAnEntry() throws IOException {
        // A TreeSet keeps the keys sorted, so the failure message lists them in order.
        Set<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher literal = LITERAL.matcher(Files.readString(file));
                while (literal.find()) {
                    // A key ending in "." is a prefix the code completes; the ".json" one is a file name.
                    if (!literal.group(1).endsWith(".") && !literal.group(1).endsWith(".json")) {
                        keys.add(literal.group(1));
                    }
                }
            }
        }
        // Keys the code builds from enum values are added from the enums themselves.
        for (SyncFrequency frequency : SyncFrequency.values()) {
            keys.add("combinedresourceloader.sync_frequency." + frequency.key());
        }
        for (PackContents.Kind kind : PackContents.Kind.values()) {
            keys.add(kind.translationKey());
            keys.add(kind.singularKey());
        }
        // Matches a quoted name after "KEY + ", after a text( call not preceded by a word
        // character or dot, or later on a startBatch( line before any other quote.
        built(keys, "client/ClientServerContent.java", "combinedresourceloader.server_content.",
                "(?:KEY \\+ |(?<![\\w.])text\\(|startBatch\\([^\"\\n]*)\"([a-z_.]+)\"");
        built(keys, "client/ModelEditorScreen.java", "combinedresourceloader.model_editor.field.",
                "fieldLabel\\(graphics, \"([a-z_]+)\"");
        built(keys, "client/AudioEditorScreen.java", "combinedresourceloader.audio_editor.",
                "\\bedit\\(.*, \"([a-z_]+)\"\\)");

        try (Reader reader = new InputStreamReader(LanguageFileTest.class.getResourceAsStream(
                "/assets/combinedresourceloader/lang/en_us.json"), StandardCharsets.UTF_8)) {
            // Every key that has an entry is removed, so only the missing ones remain.
            keys.removeAll(JsonParser.parseReader(reader).getAsJsonObject().keySet());
        }
        assertEquals(Set.of(), keys, "keys with no entry in en_us.json");
    }

    /** Adds the prefix joined to each name the file passes where the code joins it on. */
    private static void built(Set<String> keys, String file, String prefix, String namePattern) throws IOException {
        // Only the first group is used, so each name pattern must capture the bare name there; the
        // file is resolved under SOURCES.
        Matcher matcher = Pattern.compile(namePattern).matcher(Files.readString(SOURCES.resolve(file)));
        while (matcher.find()) {
            keys.add(prefix + matcher.group(1));
        }
    }
}
