/*
 * Stores a list of SCM instances as plain maps and converts them to ScmConfiguration objects and
 * back. The parser lambda reads baseUrl, type and an optional alternateUrls list from each map.
 * toMaps writes the same keys and leaves out alternateUrls when it is empty. The default is an
 * empty list.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.GitRemote;

public final class ScmConfigurationProperty extends ObjectProperty<List<Map<String, Object>>, List<ScmConfiguration>> {

    public ScmConfigurationProperty(String propertyName) {
        super(propertyName,
                (property, value) -> {
                    List<ScmConfiguration> scmConfiurations = new ArrayList<ScmConfiguration>();
                    for (Map<String,Object> remote : value) {
                        // URI.create throws IllegalArgumentException for a malformed URL, and
                        // valueOf throws for an unknown service name. An absent baseUrl or type
                        // key gives NullPointerException. Any of these fails the whole list.
                        URI baseUrl = URI.create((String) remote.get("baseUrl"));
                        GitRemote.Service type = GitRemote.Service.valueOf((String) remote.get("type"));

                        // A missing alternateUrls key yields an empty list rather than null.
                        // Because toMaps drops empty lists, a config loaded without the key is
                        // written back without it.
                        List<URI> alternateUris = new ArrayList<URI>();
                        List<String> alternateUrls = (List<String>) remote.get("alternateUrls");
                        if (alternateUrls != null) {
                            for (String alternateUrl : alternateUrls) {
                                alternateUris.add(URI.create(alternateUrl));
                            }
                        }
                        scmConfiurations.add(new ScmConfiguration(baseUrl, type, alternateUris));
                    }
                    return scmConfiurations;
                },
                ScmConfigurationProperty::toMaps
        );
    }

    static List<Map<String, Object>> toMaps(List<ScmConfiguration> remotes) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ScmConfiguration remote : remotes) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("baseUrl", remote.getBaseUrl().toString());
            map.put("type", remote.getType().name());

            // An empty list writes no alternateUrls key, and the parser reads an absent key back
            // as an empty list, so both forms round-trip to the same value.
            if (!remote.getAlternateUrls().isEmpty()) {
                List<String> alternateUrls = remote.getAlternateUrls().stream()
                        .map(URI::toString)
                        .toList();
                map.put("alternateUrls", alternateUrls);
            }

            list.add(map);
        }
        return list;
    }

    @Override
    public List<ScmConfiguration> getDefault() {
        return List.of();
    }
}
