package io.moderne.cli.commands;

import java.net.URI;
import java.nio.file.Path;

import picocli.CommandLine;

public class PathToUriConverter implements CommandLine.ITypeConverter<URI> {
    /**
     * Parse a string into a URI. If the string is already a valid URI, return it as is. If not, try treating it as a
     * path and convert it to a URI. If that fails, throw a {@link CommandLine.TypeConversionException}.
     *
     * @param value The string to parse
     * @return The parsed URI
     */
    public static URI parseUri(String value) {
        // First, try to parse as a URI directly
        try {
            // Exceptions from URI.create are swallowed so that plain paths fall through to the
            // path branch.
            URI uri = URI.create(value);
            /*
              A single-letter scheme is taken to be a Windows drive letter rather than a URI scheme,
              so only schemes longer than one character are accepted here.
             */
            if (uri.getScheme() != null && uri.getScheme().length() > 1) {
                return uri;
            }
        } catch (Exception ignore) {
        }

        // If that fails, try to parse as a path and convert to URI
        try {
            // Relative paths resolve against the working directory; e.g. "C:\\work" fails the URI
            // check because of its one-letter scheme and lands here.
            Path path = Path.of(value);
            return path.toAbsolutePath().normalize().toUri();
        } catch (Exception ignore) {
        }

        // If both fail, throw a type conversion exception
        throw new CommandLine.TypeConversionException("Cannot convert '%s' to a URI".formatted(value));
    }

    @Override
    public URI convert(String value) {
        return parseUri(value);
    }
}
