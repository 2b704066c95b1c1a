/*
 * Defines the run.polyglotParallel integer setting, which accepts 1 to 64, and its edit, show and
 * delete subcommands. When the setting is unset, its default is computed from the host's cores and
 * physical memory. Edit parses its argument through IntegerConverter, which delegates range checks
 * to the property itself and turns a CommandException into a picocli conversion error. The three
 * subcommands extend GlobalConfigCommand and use its setProperty, showProperty and deleteProperty
 * helpers on the same shared property.
 */
package io.moderne.cli.commands.config.run;

import com.sun.management.OperatingSystemMXBean;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.IntegerProperty;

import java.lang.management.ManagementFactory;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "polyglot-parallel",
        header = "Configure how many polyglot rewrite-rpc requests may run concurrently.",
        description = "Caps the number of in-flight visit/parse/generate calls to Python, JavaScript, .NET, " +
                "and Go rewrite-rpc subprocesses across a single recipe run. Each subprocess is unbounded in " +
                "memory; this knob caps how many can be actively executing at the same time so the host " +
                "running the CLI does not exhaust RAM. Pure-Java recipes are unaffected.",
        subcommands = {
                PolyglotParallel.Delete.class,
                PolyglotParallel.Edit.class,
                PolyglotParallel.Show.class
        })
public class PolyglotParallel extends StandardCommand {

    // Accepts 1 to 64. getDefault is overridden to recompute the host-based value on each call
    // instead of returning a stored number.
    public static final IntegerProperty parallelProperty =
            new IntegerProperty("run.polyglotParallel", 1, 64) {
                @Override
                public Object getDefault() {
                    return computeDefaultParallel();
                }
            };

    /**
     * Default value when {@code run.polyglotParallel} is not configured, computed from the available cores
     * and the physical memory left after the JVM heap and a 4 GiB reserve.
     */
    static int computeDefaultParallel() {
        int cores = Runtime.getRuntime().availableProcessors();
        long jvmMax = Runtime.getRuntime().maxMemory();
        long physicalBytes;
        try {
            // The cast relies on the com.sun extension of the management bean. Any Throwable here,
            // including a failed cast, yields the fixed default of 4.
            OperatingSystemMXBean osBean =
                    (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            physicalBytes = osBean.getTotalMemorySize();
        } catch (Throwable t) {
            // Physical memory unavailable; fall back to a fixed cap of 4.
            return 4;
        }
        // Reserve the JVM heap plus 4 GiB, then allow one parallel slot per remaining GiB.
        long reservedBytes = 4L * 1024L * 1024L * 1024L;
        // Example: 32 GiB physical memory and an 8 GiB heap leave 20 GiB, giving 20 by memory;
        // with 8 cores the result is 8. If heap plus reserve exceeds physical memory, available
        // clamps to 1 byte and byMemory becomes 1.
        long available = Math.max(1L, physicalBytes - jvmMax - reservedBytes);
        int byMemory = (int) Math.max(1L, available / (1024L * 1024L * 1024L));
        // The result is never below 1; cores and memory each cap it.
        return Math.max(1, Math.min(cores, byMemory));
    }

    private static class IntegerConverter implements CommandLine.ITypeConverter<Integer> {
        private static Integer parse(String input) {
            try {
                // The property's convert does the parsing and range check. Rethrowing as
                // TypeConversionException makes picocli report bad input, such as 0 or 65, as an
                // invalid parameter.
                return (Integer) parallelProperty.convert("polyglot-parallel", input);
            } catch (CommandException e) {
                throw new CommandLine.TypeConversionException(e.getMessage());
            }
        }

        @Override
        public Integer convert(String input) {
            return parse(input);
        }
    }

    @CommandLine.Command(name = "edit", header = "Configure the polyglot rewrite-rpc concurrency cap.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0",
                description = "Maximum number of polyglot rewrite-rpc requests in flight at once. " +
                        "Sized to host memory headroom. Allowed range: 1-64.",
                converter = IntegerConverter.class)
        Integer parallel;

        @Override
        public void run() {
            printAction("Configuring polyglot rewrite-rpc concurrency");
            // The value has already been validated by IntegerConverter before run is called.
            setProperty(parallelProperty, parallel);
        }
    }

    @CommandLine.Command(name = "show", header = "Display the configured polyglot rewrite-rpc concurrency cap.")
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving polyglot rewrite-rpc concurrency");
            // The message is printed when no value is stored, in which case the computed host
            // default applies.
            showProperty(parallelProperty,
                    "No polyglot-parallel cap has been set. Using the computed default for this host.",
                    Object::toString);
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Restore the polyglot rewrite-rpc concurrency cap to the default value.")
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the polyglot rewrite-rpc concurrency cap");
            // After deletion, reads fall back to the host-based default from
            // computeDefaultParallel.
            deleteProperty(parallelProperty);
        }
    }
}
