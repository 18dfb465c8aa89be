// Stand-in for Minecraft's Language: en_us strings from every mod's assets/<id>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
            }
        }
        return instance;
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    /**
     * The text goes out as one plain string with the empty style, unlike Minecraft, which keeps
     * each part's own style.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.forward(text.getString(), Style.EMPTY); }

    private static Language loadDefault() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        Map<String, String> strings = new HashMap<>();
        try {
            for (var mod : net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods()) namespaces.add(mod.getMetadata().getId());
            for (String ns : namespaces) {
                for (URL url : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    read(url.openStream()).entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException | RuntimeException e) {
            // A malformed or unreadable language file fails the whole load here, whereas Minecraft
            // logs the error and carries on.
            throw new IllegalStateException("Could not load the language files", e);
        }
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return strings.getOrDefault(key, fallback); }
        };
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
