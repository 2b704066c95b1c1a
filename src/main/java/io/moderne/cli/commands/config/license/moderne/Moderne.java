/*
 * Adds a moderne command group whose sync subcommand copies the license key from the configured
 * Moderne tenant into the global configuration. Sync first introspects the tenant's GraphQL schema
 * and fails if there is no license query field. It then queries license.key. A response without a
 * key is recorded as a warning and leaves the configuration unchanged. Any throwable from either
 * request surfaces as a CommandException: an existing CommandException passes through as is, and
 * anything else gets the "unreachable" message.
 */
package io.moderne.cli.commands.config.license.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.LicenseGate;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import picocli.CommandLine;

@CommandLine.Command(name = "moderne",
        optionListHeading = "@|bold,underline Options|@:%n%n",
        header = "Synchronizes a Moderne license key with the CLI.",
        description = "A license key allows for running recipes on private repositories without a connection to a Moderne tenant.",
        subcommands = {
                Moderne.Sync.class
        })
public class Moderne extends StandardCommand {

    @CommandLine.Command(name = "sync", header = "Synchronizes a Moderne license key with the CLI.",
            description = "A license key allows for running recipes on private repositories without a connection to a Moderne tenant.")
    public static class Sync extends GlobalConfigCommand {
        @Override
        public void run() {
            Tenant tenant = Tenant.CONFIGURED.get();
            printAction("Syncing license key with " + tenant.getHost());

            // The schema check runs before the key query, so an instance without a license field
            // gets a clear error instead of a failing query.
            if (!supportsLicenseSync(tenant)) {
                throw new CommandException("License synchronization is not supported by the Moderne instance");
            }

            String license;
            // Null means a warning was already set. The command then finishes without touching the
            // stored key.
            if ((license = fetchLicenseKey(tenant)) != null) {
                updateConfig(
                        LicenseGate.licenseKey,
                        license
                );
            }
        }

        /**
         * Returns the key only when the first response map contains a key entry. Otherwise it sets
         * a warning and returns null. Exceptions from the request are converted by
         * toCommandException.
         */
        private String fetchLicenseKey(Tenant tenant) {
            String query = """
                    query {
                      license {
                        key
                      }
                    }""";

            try {
                Map<String, Object> response;
                if ((response = new GraphqlRequest(query, "", tenant).firstResponse()) != null && response.containsKey("key")) {
                    return (String) response.get("key");
                }
                setWarning(new CommandException("The Moderne instance did not return a license key"));
                return null;
            } catch (Throwable t) {
                throw toCommandException(t);
            }
        }

        /**
         * Each step of queryType.fields may be missing. Any null along the Optional chain yields
         * an empty list and so false. For example, fields [{name: "organizations"}, {name:
         * "license"}] yields true.
         */
        private boolean supportsLicenseSync(Tenant tenant) {
            String query = """
                    query {
                      __schema {
                        queryType {
                          name
                          fields {
                            name
                          }
                        }
                      }
                    }""";

            try {
                Map<String, Object> response;
                List<Map<String, Object>> queryFields =
                        Optional.ofNullable(response = new GraphqlRequest(query, "", tenant).firstResponse())
                                .map(it -> it.get("queryType"))
                                .map(Map.class::cast)
                                .map(it -> it.get("fields"))
                                .map(List.class::cast)
                                .orElse(List.of());

                return queryFields.stream().anyMatch(it -> "license".equals(it.get("name")));
            } catch (Throwable t) {
                throw toCommandException(t);
            }
        }

        /**
         * Keeps an existing CommandException as is, so its message is not replaced. Any other
         * throwable is wrapped as unreachable, with the cause kept.
         */
        private static CommandException toCommandException(Throwable t) {
            if (t instanceof CommandException e) {
                return e;
            }
            return new CommandException("Unable to fetch license because the Moderne instance is unreachable", t);
        }
    }
}
