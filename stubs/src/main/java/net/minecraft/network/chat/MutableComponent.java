// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A literal or translatable text with appended siblings; the language is every assets/x/lang/en_us.json. */
public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    /**
     * The language is loaded once on first use, only from en_us, and never reloaded. The game
     * takes the selected language from its resource packs and reloads it with them.
     */
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    /**
     * No Style is kept, unlike the game's MutableComponent, so formatting is not represented.
     */
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    private String translate() {
        String pattern = language().get(key);
        if (pattern == null) {
            return key;
        }
        Matcher matcher = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> loaded = new HashMap<>();
            try {
                for (URL url : Collections.list(MutableComponent.class.getClassLoader().getResources("assets"))) {
                    loadFrom(url, loaded);
                }
            } catch (IOException ignored) {
                // Untranslated keys show as themselves.
            }
            language = loaded;
        }
        return language;
    }

    private static void loadFrom(URL assets, Map<String, String> into) throws IOException {
        // Assets packed inside jar files are skipped, so only lang files in class-path directories
        // are read, unlike the game, which also reads packed mod assets.
        if (!assets.getProtocol().equals("file")) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(Path.of(URI.create(assets.toString())))) {
            for (Path file : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).toList()) {
                if (Files.isRegularFile(file)) {
                    try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(entry -> into.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
