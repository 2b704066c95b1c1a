/*
 * Stores the ordered clone protocols in the global config under clone.protocols as lowercase names
 * and reads them back as enum constants. The edit subcommand converts each argument through
 * ProtocolConverter and saves the list with duplicates removed. The show subcommand prints the
 * stored list comma-separated, and delete removes the setting.
 */
package io.moderne.cli.commands.config.clone;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.CloneProtocol;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * The protocols clone URLs are built with, in order of preference; one clone URL is made per
 * protocol. Both HTTPS and SSH are used unless configured otherwise.
 */
@CommandLine.Command(
        name = "protocol",
        header = "Configures the protocols used to clone repositories.",
        description = "The first protocol is preferred; the others give alternate clone URLs.",
        subcommands = {
                Protocol.Edit.class,
                Protocol.Show.class,
                Protocol.Delete.class
        }
)
public class Protocol extends StandardCommand {
    // Stored names are upper-cased before the enum lookup, so https and HTTPS both read as HTTPS.
    // A stored name that matches no constant makes valueOf throw IllegalArgumentException when the
    // property is read.
    public static final Property<List<CloneProtocol>> CONFIGURED = new ObjectProperty<List<String>, List<CloneProtocol>>(
            "clone.protocols",
            (name, protocols) -> protocols.stream().map(p -> CloneProtocol.valueOf(p.toUpperCase(Locale.ROOT))).toList(),
            protocols -> protocols.stream().map(p -> p.name().toLowerCase(Locale.ROOT)).toList()) {
        @Override
        public @Nullable Object getDefault() {
            // This order, HTTPS then SSH, is the one the delete command's header says cloning
            // reverts to.
            return List.of(CloneProtocol.HTTPS, CloneProtocol.SSH);
        }
    };

    @CommandLine.Command(name = "edit", header = "Configures the protocols used to clone repositories.")
    static class Edit extends GlobalConfigCommand {
        /**
         * arity 1..* makes picocli reject edit when no protocol is given, so an empty list is
         * never stored this way.
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*", description = "The protocols in order of preference: https, ssh.",
                converter = ProtocolConverter.class)
        List<CloneProtocol> protocols;

        @Override
        public void run() {
            printAction("Configuring the clone protocols");
            // distinct keeps the first occurrence of each protocol, so ssh https ssh is saved as
            // ssh, https and the preference order survives.
            setProperty(CONFIGURED, protocols.stream().distinct().toList());
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the protocols used to clone repositories.")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured clone protocols");
            showProperty(CONFIGURED, "No clone protocols are configured.",
                    protocols -> protocols.stream().map(p -> p.name().toLowerCase(Locale.ROOT)).collect(Collectors.joining(", ")));
        }
    }

    @CommandLine.Command(name = "delete", header = "Reverts to cloning with HTTPS, then SSH.")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured clone protocols");
            removeProperty(CONFIGURED);
        }
    }

    static class ProtocolConverter implements CommandLine.ITypeConverter<CloneProtocol> {
        @Override
        public CloneProtocol convert(String value) {
            try {
                // Input is trimmed and upper-cased, so " SSH " and ssh both give SSH. Any other
                // value becomes a conversion error that picocli reports against the argument.
                return CloneProtocol.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new CommandLine.TypeConversionException("'" + value + "' is not a supported protocol: use https or ssh");
            }
        }
    }
}
