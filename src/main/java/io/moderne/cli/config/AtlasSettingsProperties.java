/*
 * Stores Atlas metrics settings under three separate config keys, for the URL, interval and tags,
 * and combines them into one AtlasSettings value. Saving null clears all three keys. Loading
 * returns null unless a URL is stored, defaults the interval to one minute when absent, and
 * returns the tags as a string map, or an empty map when none are stored.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class AtlasSettingsProperties {

    private static final Property<String> URL_PROPERTY =
            new StringProperty("metrics.atlas.url");

    private static final Property<String> INTERVAL_PROPERTY =
            new StringProperty("metrics.atlas.interval");

    @SuppressWarnings("unchecked")
    private static final Property<Map<String, String>> TAGS_PROPERTY = new Property<>() {
        @Override
        protected void save(@Nullable Object value, Path configFile) {
            // A null or empty tag map is saved as null, so the key is cleared rather than written
            // as an empty object.
            Map<String, String> tags = (Map<String, String>) value;
            new ObjectProperty<Map<String, Object>, Map<String, Object>>(
                    "metrics.atlas.tags").save(
                    tags == null || tags.isEmpty() ? null : tags, configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            Object raw = new ObjectProperty<Map<String, Object>, Map<String, Object>>(
                    "metrics.atlas.tags").load(configFile);
            if (raw instanceof Map) {
                Map<String, String> tags = new LinkedHashMap<>();
                ((Map<?, ?>) raw).forEach((k, v) -> tags.put(String.valueOf(k), String.valueOf(v)));
                return tags.isEmpty() ? null : tags;
            }
            return null;
        }
    };

    public record AtlasSettings(String url, Duration interval, Map<String, String> tags) {
    }

    @SuppressWarnings("unchecked")
    public static final Property<AtlasSettings> ATLAS_SETTINGS = new Property<>() {
        @Override
        protected void save(@Nullable Object value, Path configFile) {
            AtlasSettings s = (AtlasSettings) value;
            URL_PROPERTY.save(s == null ? null : s.url(), configFile);
            // Duration.toString writes the ISO-8601 form, e.g. PT1M, which Duration.parse reads
            // back on load.
            INTERVAL_PROPERTY.save(s == null ? null : s.interval().toString(), configFile);
            TAGS_PROPERTY.save(s == null ? null : s.tags(), configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            String url = (String) URL_PROPERTY.load(configFile);
            if (url == null) {
                return null;
            }
            String intervalStr = (String) INTERVAL_PROPERTY.load(configFile);
            // An unset interval means one minute; a stored string that isn't ISO-8601 makes
            // Duration.parse throw.
            Duration interval = intervalStr == null ? Duration.ofMinutes(1) : Duration.parse(intervalStr);
            Map<String, String> tags = (Map<String, String>) TAGS_PROPERTY.load(configFile);
            return new AtlasSettings(url, interval, tags != null ? tags : Collections.emptyMap());
        }
    };
}
