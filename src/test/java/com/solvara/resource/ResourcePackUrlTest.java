package com.solvara.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ResourcePackUrlTest {
    @Test
    void parseNormalizesOnceAndForAll() {
        URI uri = ResourcePackUrl.parse("  HTTPS://Example.COM/a/../Packs/My%20Pack.zip?v=2#top ");
        assertEquals("https://example.com/Packs/My%20Pack.zip?v=2", uri.toASCIIString());
        assertEquals(uri.toASCIIString(), ResourcePackUrl.parse(uri.toASCIIString()).toASCIIString());
        URI unicode = ResourcePackUrl.parse("http://example.com/pâck.zip");
        assertEquals(unicode.toASCIIString(), ResourcePackUrl.parse(unicode.toASCIIString()).toASCIIString());
    }

    @Test
    void parseRejectsWhatAPackLinkCannotBe() {
        for (String bad : new String[] {"", "ftp://example.com/p.zip", "file:///packs/p.zip", "https:///p.zip",
                "https://user:secret@example.com/p.zip", "https://example.com/" + "a".repeat(2100), "not a link"}) {
            assertThrows(IllegalArgumentException.class, () -> ResourcePackUrl.parse(bad), bad);
        }
    }

    @Test
    void namesComeFromTheLastSegment() {
        assertEquals("My Pack", ResourcePackUrl.displayName(URI.create("https://example.com/x/My%20Pack.ZIP")));
        assertEquals("example.com", ResourcePackUrl.displayName(URI.create("https://example.com/")));
        assertEquals("My Pack.zip", ResourcePackUrl.fileName(URI.create("https://example.com/x/My%20Pack.zip")));
        assertEquals("_passwd.zip", ResourcePackUrl.fileName(URI.create("https://example.com/..%2Fpasswd")));
        assertEquals("resource-pack.zip", ResourcePackUrl.fileName(URI.create("https://example.com/")));
        assertTrue(ResourcePackUrl.looksLikeUrl(" HTTP://x"));
        assertFalse(ResourcePackUrl.looksLikeUrl("faithful"));
    }
}
