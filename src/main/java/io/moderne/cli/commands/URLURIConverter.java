package io.moderne.cli.commands;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import picocli.CommandLine;

/**
 * Reads a command-line argument that must be a URL (scheme and host, e.g.
 * {@code https://artifactory.example.com/artifactory/libs}) into a {@link URI}. Anything else is
 * refused with a message picocli shows next to the option.
 */
public class URLURIConverter implements CommandLine.ITypeConverter<URI> {

    @Override
    public URI convert(String value) {
        try {
            // Only surrounding spaces are trimmed, so a value pasted with spaces still parses, but
            // error messages quote the untrimmed value.
            URI uri = new URI(value.trim());
            // URL parsing checks the scheme is one Java knows (http, https, file, jar, ...).
            uri.toURL();
            if (uri.getHost() == null && !"file".equalsIgnoreCase(uri.getScheme())) {
                throw new CommandLine.TypeConversionException("'" + value + "' is not a valid URL: it has no host");
            }
            return uri;
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            throw new CommandLine.TypeConversionException("'" + value + "' is not a valid URL: " + e.getMessage());
        }
    }
}
