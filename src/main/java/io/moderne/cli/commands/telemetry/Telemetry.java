/*
 * Defines the telemetry command group, whose only subcommand, publish, sends queued telemetry to
 * the configured tenant. Publish stops before uploading when the tenant has no authorization.
 * Otherwise it hands TelemetryUploader a callback that prints one colored status line for each org
 * and repository outcome. It then prints a totals line and fails the command when any item was
 * rejected.
 */
package io.moderne.cli.commands.telemetry;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.telemetry.TelemetryUploader;
import io.moderne.cli.telemetry.UploadResponse;

import java.io.PrintWriter;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * Manage CLI telemetry pushed to the configured Moderne tenant. Telemetry
 * pushes automatically when the CLI refreshes its license lease; use the
 * subcommands here to flush the queue on demand.
 */
@CommandLine.Command(
        name = "telemetry",
        header = "Manage CLI telemetry pushed to the configured Moderne tenant.",
        description = "Telemetry pushes automatically when the CLI refreshes its license lease. " +
                      "Use subcommands to flush the local queue on demand.",
        subcommands = {
                Telemetry.Publish.class
        }
)
public class Telemetry extends StandardCommand {

    @CommandLine.Command(
            name = "publish",
            header = "Push queued CLI telemetry to the configured Moderne tenant.",
            description = "Drains the local telemetry queue at @|bold ~/.moderne/cli/trace/|@ " +
                          "to the tenant gateway. Telemetry normally pushes automatically when " +
                          "the CLI refreshes its license lease \u2014 use this command to flush on demand.%n" +
                          "%n" +
                          "Exits non-zero if any traces moved to @|bold failed/|@ during this run " +
                          "(gateway rejected as misconfigured)."
    )
    public static class Publish extends StandardCommand {
        @Override
        public void run() {
            printAction("Publishing CLI telemetry");
            Tenant tenant = Tenant.CONFIGURED.get();
            // A missing authorization stops the command before any upload is tried, and the error
            // suggests the login command.
            if (tenant.getAuthorization() == null) {
                throw CommandException.builder("Not logged in to the configured Moderne tenant.")
                        .suggest("Run @|bold " + CommandName.get() + " config moderne login|@ to authenticate.")
                        .showStack(false)
                        .build();
            }
            // Status lines go through the command line's output writer rather than System.out.
            PrintWriter out = spec.commandLine().getOut();
            TelemetryUploader.UploadSummary summary =
                    TelemetryUploader.upload(tenant, (orgLabel, repoLabel, outcome) -> {
                        // Only OK lines leave out the status code. For example, a NOT_FOUND
                        // outcome with code 404 for org a and repo b prints "[404] a/b (HTTP
                        // 404)".
                        String suffix = outcome.getKind() ==
                                        UploadResponse.UploadStatus.OK ? "" : " (HTTP " + outcome.getStatusCode() + ")";
                        // Every label is padded to eight visible characters so the org/repo names
                        // line up. CLIENT_ERROR and FORBIDDEN both print as FAILED, and any kind
                        // not listed falls to the QUEUED label.
                        String label = switch (outcome.getKind()) {
                            case OK -> "@|green [OK]    |@";
                            case CLIENT_ERROR, FORBIDDEN -> "@|red [FAILED]|@";
                            case UNAUTHORIZED -> "@|red [401]   |@";
                            case NOT_FOUND -> "@|yellow [404]   |@";
                            case RATE_LIMITED -> "@|yellow [429]   |@";
                            default -> "@|yellow [QUEUED]|@";
                        };
                        out.println(Ansi.ansi().render(label + " " + orgLabel + "/" + repoLabel + suffix));
                    });
            // When nothing was pushed, failed or left queued, the queue was empty, so the totals
            // line is skipped.
            if (summary.pushed == 0 && summary.failed == 0 && summary.leftQueued == 0) {
                out.println("No telemetry queued.");
                return;
            }
            out.println();
            out.println(Ansi.ansi().render(
                    "@|bold Pushed:|@ %d  @|bold Failed:|@ %d  @|bold Queued:|@ %d".formatted(
                            summary.pushed, summary.failed, summary.leftQueued)));
            // Only rejected items fail the run, and the exception comes after the totals are
            // printed; items left queued still end normally.
            if (summary.failed > 0) {
                throw CommandException.builder(summary.failed + " telemetry file(s) rejected by the gateway.")
                        .suggest("Inspect @|bold ~/.moderne/cli/trace/<cmd>/failed/*.error|@ for the server's error envelope.")
                        .showStack(false)
                        .build();
            }
        }
    }
}
