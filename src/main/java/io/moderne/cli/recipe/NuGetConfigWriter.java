package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

/**
 * Writes the NuGet feeds of the recipe artifact store to a {@code NuGet.config}, in a directory of
 * its own that the C# RPC server is started in, so that dotnet restores recipe packages from them.
 */
public final class NuGetConfigWriter {
    private NuGetConfigWriter() {
    }

    public static List<ArtifactStore.NuGet> nugetRepositories(ArtifactStore store) {
        return store.getRepositories().stream()
                .filter(ArtifactStore.NuGet.class::isInstance)
                .map(ArtifactStore.NuGet.class::cast)
                .toList();
    }

    /**
     * A fixed location shared by write() and deleteConfig(), so each write replaces the previous
     * file.
     */
    static Path configDir() {
        return ConfigurationDirectory.getRootDir().resolve("recipes").resolve("nuget-config");
    }

    /**
     * @return The directory holding the written {@code NuGet.config}.
     */
    public static Path write(List<ArtifactStore.NuGet> repositories) throws IOException {
        StringBuilder sources = new StringBuilder();
        StringBuilder credentials = new StringBuilder();
        for (int i = 0; i < repositories.size(); i++) {
            ArtifactStore.NuGet repository = repositories.get(i);
            // A feed without a name gets one from its position, as NuGet needs a key per source.
            String name = repository.getName() == null ? "recipes" + (i + 1) : repository.getName();
            // e.g. the second feed, when unnamed, gets the key recipes2. Names and URLs are
            // XML-escaped.
            sources.append("    <add key=\"").append(escape(name)).append("\" value=\"")
                    .append(escape(repository.getUrl().toString())).append("\" />\n");

            String username = repository.getUsername();
            String password = repository.getPassword();
            String authorization = repository.getAuthorization();
            // A Basic authorization is used only when the username or password is missing, and it
            // then replaces both.
            if ((username == null || password == null) && authorization != null && authorization.startsWith("Basic ")) {
                // Invalid Base64 throws IllegalArgumentException out of write(). Splitting at the
                // first colon only keeps later colons in the password, e.g. user:pa:ss gives user
                // and pa:ss; with no colon the password is empty.
                String[] userPass = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                username = userPass[0];
                password = userPass.length > 1 ? userPass[1] : "";
            }
            if (username != null && password != null) {
                // Element names in packageSourceCredentials are the source keys themselves.
                String element = name.replaceAll("[^A-Za-z0-9_.-]", "_");
                credentials.append("    <").append(element).append(">\n")
                        .append("      <add key=\"Username\" value=\"").append(escape(username)).append("\" />\n")
                        .append("      <add key=\"ClearTextPassword\" value=\"").append(escape(password)).append("\" />\n")
                        .append("    </").append(element).append(">\n");
            }
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<configuration>\n");
        xml.append("  <packageSources>\n").append(sources).append("  </packageSources>\n");
        // The credentials section is written only when some feed has both a username and a
        // password.
        if (!credentials.isEmpty()) {
            xml.append("  <packageSourceCredentials>\n").append(credentials).append("  </packageSourceCredentials>\n");
        }
        xml.append("</configuration>\n");

        Path dir = configDir();
        Files.createDirectories(dir);
        // Overwrites any earlier NuGet.config in the same directory.
        Files.writeString(dir.resolve("NuGet.config"), xml, StandardCharsets.UTF_8);
        return dir;
    }

    /**
     * Removes the written config, as it may hold credentials in clear text.
     */
    public static void deleteConfig() throws IOException {
        Files.deleteIfExists(configDir().resolve("NuGet.config"));
    }

    /**
     * The & is escaped first, so the entities added after it are not escaped again.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
