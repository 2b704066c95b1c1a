/*
 * Manages the Moderne tenant setting: edit and local store a host with optional credentials, login
 * adds a personal access token, show prints the tenant and delete clears it. Login either wraps a
 * token supplied by the user or runs a browser flow. That flow yields a short-lived token, uses it
 * to create a longer-lived token through a GraphQL mutation, then revokes the short-lived one.
 * When credentials are present, verifyAccess probes the tenant's GraphQL API and turns failures
 * into CommandExceptions with hints. Edit and login downgrade those exceptions to warnings and
 * save the tenant anyway.
 */
package io.moderne.cli.commands.config.moderne;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.auth.LoginFlow;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.URLURIConverter;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.RequiredProperty;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.DurationUtils;

import java.io.PrintWriter;
import java.net.URI;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

import static io.moderne.cli.config.Tenant.CONFIGURED;
import static org.fusesource.jansi.Ansi.ansi;

@CommandLine.Command(name = "moderne", optionListHeading = "@|bold,underline Options|@:%n%n",
        header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.", description = """
        All subsequent commands will use this Moderne tenant.""",
        subcommands = {
                Moderne.Delete.class,
                Moderne.Edit.class,
                Moderne.Local.class,
                Moderne.Login.class,
                Moderne.Show.class,
                Organizations.class
        })
public class Moderne extends StandardCommand {

    // Checks that the tenant's credentials can read token data, picking the query by schema shape.
    // An introspection call lists the root query fields. If recipeDeployments is among them, the
    // accessTokens query is used; otherwise the users/tokens query is used. Only success or
    // failure matters, and the responses are discarded.
    private static void verifyAccess(Tenant tenant) {
        String cliConfigNotRequired = ansi()
                .render("If using the CLI only to build/publish LSTs, tenant configuration is not required. " +
                        "Remove the @|bold " + CommandName.get() + " config moderne edit|@ step.")
                .toString();
        // Added only for tenants that are DX and carry an authorization, see the catch block.
        String dxAdminCliConfigNotRequired = ansi()
                .render("If using the CLI as a non-administrator user of DX, token configuration is not required. " +
                        "Retry the @|bold " + CommandName.get() + " config moderne edit|@ step " +
                        "without providing a token.")
                .toString();
        try {
            String verifyRequest = """
                        query QueryIntrospection {
                            __schema {
                                queryType {
                                    fields {
                                        name
                                    }
                                }
                            }
                        }
                        """;
            // Stays false when the introspection response is null, which selects the users/tokens
            // query.
            boolean recipeDeploymentsExists = false;
            GraphqlRequest graphqlRequest = new GraphqlRequest(verifyRequest, "", tenant, null);
            JsonNode result = graphqlRequest.responseAs(JsonNode.class);
            if (result != null) {
                // Assumes the response has queryType.fields as an array; a response without that
                // shape throws here and is reported by the catch as Moderne being unreachable.
                for (JsonNode field : (ArrayNode) result.get("queryType").get("fields")) {
                    if (field.get("name").asText().equals("recipeDeployments")) {
                        recipeDeploymentsExists = true;
                        break;
                    }
                }
            }
            if (recipeDeploymentsExists) {
                new GraphqlRequest("""
                    query {
                      accessTokens {
                        id
                        description
                        created
                      }
                    }""", "", tenant).firstResponse();
            } else {
                new GraphqlRequest("""
                    query {
                      users(first: 1) {
                        edges {
                          node {
                            tokens {
                              edges {
                                node {
                                  id
                                  description
                                  created
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                    """, "", tenant).firstResponse();
            }
        } catch (Throwable cause) {
            // CommandExceptions from the requests keep their message and gain hints; any other
            // Throwable is replaced by the unreachable message, with the original kept as the
            // cause.
            if (cause instanceof CommandException) {
                // DX tenants with credentials also get the hint that non-administrators can retry
                // without a token.
                if (tenant.getAuthorization() != null && tenant.checkIsDx()) {
                    throw new CommandException(cause.getMessage(), cause, cliConfigNotRequired, dxAdminCliConfigNotRequired);
                }
                throw new CommandException(cause.getMessage(), cause, cliConfigNotRequired);
            }
            throw new CommandException("Unable to verify access token because Moderne is unreachable",
                    cause, cliConfigNotRequired);
        }
    }

    @CommandLine.Command(name = "local", header = "(DEPRECATED) Configures a connection to a Moderne DX instance running locally on the same machine.", description = """
            All subsequent commands will use this instance.""")
    public static class Local extends GlobalConfigCommand {
        @Override
        public void run() {
            // The same fixed URL serves as both UI host and API, with no auth server URL, no
            // authorization and SSL verification left on, following the argument order that edit
            // uses.
            URI uri = URI.create("http://localhost:8080");
            set(CONFIGURED, new Tenant(uri, uri, null, null, false));
            printAction("Configuring tenant " + uri);
        }
    }

    @CommandLine.Command(name = "login",
            header = "Logs the CLI into Moderne",
            description = "The default authorization mode is a web-based browser flow. After login and consent, " +
                    "a PAT (personal access token) will be created and stored in the configuration file.\n" +
                    "\nAlternatively, use @|bold --with-token|@ to pass in an existing token on standard input."
    )
    public static class Login extends GlobalConfigCommand {

        /**
         * Picocli arg groups are exclusive by default, so --expiration and --with-token can't be
         * combined; the initializer keeps loginOptions non-null when neither is given.
         */
        @CommandLine.ArgGroup
        LoginOptions loginOptions = new LoginOptions();

        static class LoginOptions {
            /**
             * Only the browser flow uses this, since a supplied token is stored as given; the
             * default P365D means 365 days.
             */
            @CommandLine.Option(names = "--expiration",
                    description = "The time to expiration for the token to be created, as an ISO-8601 duration string." +
                            " Can only be used with @|bold --login|@" +
                            " Example: P180D for 180 days.",
                    defaultValue = "P365D",
                    showDefaultValue = CommandLine.Help.Visibility.ALWAYS

            )
            Duration patExpiration;

            /**
             * With arity 0..1 and interactive, giving --with-token without a value makes picocli
             * prompt for it, which keeps the token off the command line.
             */
            @CommandLine.Option(names = "--with-token",
                    description = "The Moderne personal access token to use.",
                    interactive = true, arity = "0..1"
            )
            @Nullable
            String apiToken;
        }

        @Override
        public void run() {
            RequiredProperty<Tenant> tenantProperty = CONFIGURED;
            // Login only adds authorization to an existing tenant, so edit or local must have
            // stored one first.
            if (!tenantProperty.isPresent()) {
                throw new CommandException("Moderne API configuration not found. The API must be configured before logging-in.",
                        "Configure the API using '" + CommandName.get() + " config moderne edit <host>'"
                );
            }
            Tenant tenant = tenantProperty.get();
            // A supplied token is prefixed with Bearer here; the browser path returns a value that
            // obtainAccessToken has already prefixed.
            Tenant updatedTenant = tenant.withAuthorization(
                    loginOptions.apiToken != null ? "Bearer " + loginOptions.apiToken :
                            obtainAccessToken(
                                    loginOptions.patExpiration, tenant, spec.commandLine().getOut()
                            )
            );
            // A failed verification becomes a warning and skips the success messages, but the
            // tenant with its new authorization is still saved afterwards.
            try {
                Moderne.verifyAccess(updatedTenant);
                printAction("Logging in to tenant " + updatedTenant.getHost());
                printNextSteps(ansi().render("Sync the recipe marketplace" +
                        " with @|bold " + CommandName.get() + " config recipes moderne sync|@."));
            } catch (CommandException e) {
                setWarning(e);
            }
            set(CONFIGURED, updatedTenant);
        }

        @SuppressWarnings("ConstantValue")
        private static String obtainAccessToken(Duration patExpiration, Tenant tenant, PrintWriter commandOut) {
            // Zero or negative durations such as PT0S or -P1D are rejected before any browser flow
            // starts.
            if (patExpiration.isNegative() || patExpiration.isZero()) {
                throw new CommandException("The token expiration must be a positive duration.");
            }

            // Declared outside the try so the finally block can revoke it even when a later step
            // throws.
            String accessToken = null;
            URI authBaseUrl = tenant.getAuthBaseUrl();
            // No login is attempted without an auth server URL; edit's hidden --auth-server-url
            // option supplies one explicitly.
            if (authBaseUrl == null) {
                throw new CommandException(
                        "Cannot determine auth server URL from host '" + tenant.getHost() + "'. " +
                                "Please configure the auth server URL explicitly.",
                        "Run @|bold " + CommandName.get() + " config moderne edit --auth-server-url|@ " +
                                "to configure the auth server URL."
                );
            }

            String bearerToken;
            try {
                accessToken = LoginFlow.login(authBaseUrl, commandOut::println);
                // The short-lived login token authorizes only the introspection and token-creation
                // calls; the stored tenant is left unchanged here.
                Tenant interimTenant = tenant.withAuthorization(accessToken);
                Duration expiration = patExpiration;

                // Introspect whether createAccessToken returns an object with a token field or just a String.
                String introspectionQuery = """
                    query {
                        __type(name: "Mutation") {
                            fields {
                                name
                                type { name ofType { name } }
                            }
                        }
                    }
                    """;
                IntrospectionType mutationType = new GraphqlRequest(introspectionQuery, "", interimTenant, null)
                        .responseAs(IntrospectionType.class);
                // True only when createAccessToken's type, unwrapped by typeName, is
                // CreateAccessTokenResult. In that case the mutation selects { token }; otherwise
                // the mutation is taken to return the token string directly.
                boolean hasTokenResult = mutationType != null && mutationType.fields().stream()
                                .anyMatch(f -> "createAccessToken".equals(f.name()) &&
                                        "CreateAccessTokenResult".equals(f.type().typeName()));
                String subselection = hasTokenResult ? " { token }" : "";

                // With the subselection the text ends in createAccessToken(...) { token }};
                // without it, in createAccessToken(...)}.
                String query = """
                    mutation createToken($description: String, $expiresAt: DateTime) { createAccessToken(description: $description, expiresAt: $expiresAt)%s}""".formatted(subselection);
                // The expiry is the current UTC time plus the requested duration, written as an
                // ISO instant ending in Z; the description below uses local time with its offset.
                String expiresAt = DateTimeFormatter.ISO_INSTANT.format(ZonedDateTime.now(ZoneOffset.UTC).plus(expiration));
                String description = "Created by the Moderne CLI at %s".formatted(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.now()));

                GraphqlRequest request = new GraphqlRequest(query,
                        """
                                {"description":"%s", "expiresAt":"%s"}""".formatted(description, expiresAt),
                        interimTenant);

                // requireNonNull turns a missing result object into a NullPointerException, which
                // the catch below reports as Login failed.
                String responseToken = hasTokenResult ?
                        Objects.requireNonNull(request.responseAs(CreateAccessTokenResult.class)).token() :
                        request.firstResponse();

                if (responseToken == null || responseToken.isEmpty()) {
                    throw new CommandException("Login failed: invalid token response received");
                }
                bearerToken = responseToken;
            } catch (Exception e) {
                String msg = e.getMessage();
                // Expiry-policy errors get a targeted suggestion. If the message holds a count
                // such as (90 days), the suggested option is --expiration P90D; without a count,
                // P90D is offered only as an example of a shorter duration.
                if (msg != null && msg.contains("Token expiry exceeds maximum allowed")) {
                    Matcher m = Pattern.compile("\\((\\d+) days\\)").matcher(msg);
                    String suggestion = m.find()
                            ? "Use @|bold --expiration P" + m.group(1) + "D|@ to match your organization's policy, e.g. @|bold " + CommandName.get() + " config moderne login --expiration P" + m.group(1) + "D|@"
                            : "Use @|bold --expiration|@ to set a shorter duration, e.g. @|bold " + CommandName.get() + " config moderne login --expiration P90D|@";
                    throw CommandException.builder("Login failed: " + msg)
                            .cause(e).showCause(false).suggest(suggestion).build();
                }
                // Other failures show their cause, and the stack trace only when the exception has
                // no message.
                throw CommandException.builder("Login failed")
                        .cause(e).showStack(e.getMessage() == null).showCause(true).build();
            } finally {
                // Revocation runs on success and failure alike, and its own errors are swallowed
                // so they can't replace the token result or the original exception.
                if (accessToken != null) {
                    try {
                        LoginFlow.revokeToken(authBaseUrl, accessToken);
                    } catch (Exception ignored) {
                    }
                }
            }

            // The check ignores case, so bearer abc or Bearer abc is kept as is, while a bare abc
            // becomes Bearer abc.
            if (!bearerToken.toLowerCase().startsWith("bearer ")) {
                bearerToken = "Bearer " + bearerToken;
            }
            // The printed end time comes from a fresh local now with fractional seconds cleared,
            // so it can differ slightly from the expiresAt sent in the mutation.
            commandOut.println("\nLogin successful, the token is valid for " + DurationUtils.formatDurationWithDays(
                    patExpiration) + ", until " +
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime
                            .now().plus(patExpiration).with(ChronoField.MILLI_OF_SECOND, 0)));
            return bearerToken;
        }

        /**
         * Result shape read only when introspection shows createAccessToken returning
         * CreateAccessTokenResult.
         */
        private record CreateAccessTokenResult(@JsonProperty("token") String token) {
        }

        private record IntrospectionType(@JsonProperty("fields") List<IntrospectionField> fields) {
        }

        private record IntrospectionField(
                @JsonProperty("name") String name,
                @JsonProperty("type") IntrospectionTypeRef type) {
        }

        /**
         * The introspection query asks for name and one nested ofType name, which is enough to see
         * through a single wrapper type.
         */
        private record IntrospectionTypeRef(
                @JsonProperty("name") @Nullable String name,
                @JsonProperty("ofType") @Nullable IntrospectionTypeRef ofType) {
            /**
             * Walks down ofType until a name is found. A wrapper with a null name and ofType
             * CreateAccessTokenResult resolves to CreateAccessTokenResult; since only one ofType
             * level is fetched, deeper nesting resolves to null.
             */
            String typeName() {
                return name != null ? name : (ofType != null ? ofType.typeName() : null);
            }
        }
    }

    @CommandLine.Command(name = "edit", header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.", description = """
                        All subsequent commands will use this Moderne tenant.""")
    public static class Edit extends GlobalConfigCommand {
        /**
         * Also serves as the API URL when --api is absent.
         */
        @CommandLine.Parameters(index = "0", description = "The URL of the Moderne UI.", converter = URLURIConverter.class)
        URI host;

        @CommandLine.Option(names = "--api", description = "The URL of the tenant API gateway.", converter = URLURIConverter.class)
        @Nullable
        URI apiHost;

        /**
         * Null unless one of the deprecated credential options is given, which decides below
         * whether access is verified.
         */
        @CommandLine.ArgGroup(heading = "(DEPRECATED) use the 'login' subcommand instead:\n")
        @Nullable
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @CommandLine.Option(names = "--auth-server-url", description = "The base URL of the auth server. Required only if the main Moderne host URL is not following the standard `tenant.moderne.io` domain.", hidden = true, converter = URLURIConverter.class)
        @Nullable
        URI authBaseUrl;

        @Override
        public void run() {
            printAction("Configuring tenant " + host);
            // Without --api the API is served from the host, as a stored tenant without one reads.
            Tenant tenant = new Tenant(host, apiHost == null ? host : apiHost, authBaseUrl,
                    authorization == null ? null : authorization.resolveAuthorization(spec.commandLine().getOut()),
                    skipSsl);
            // Access is checked only when deprecated credentials were given; a failed check
            // becomes a warning, and the tenant is stored either way.
            if (authorization != null) {
                try {
                    Moderne.verifyAccess(tenant);
                } catch (CommandException e) {
                    setWarning(e);
                }
            } else {
                printNextSteps(ansi().render("To log in, run @|bold " + CommandName.get() + " config moderne login|@"));
            }
            set(CONFIGURED, tenant);
        }
    }

    @Deprecated
    static class Authorization {
        /**
         * Inside the exclusive group on edit, this inner group competes with --token, so a command
         * takes either --user with --password or --token, not both.
         */
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        DeprecatedUsernamePassword usernamePassword;

        @CommandLine.Option(names = "--token",
                description = "(DEPRECATED) The Moderne personal access token to use. Use 'login --with-token' instead.",
                interactive = true, arity = "0..1"
        )
        String apiToken;

        /**
         * Username and password take precedence and yield a Basic header; otherwise the token path
         * is taken and prefixed with Bearer. Each path prints its own deprecation warning first.
         */
        public final String resolveAuthorization(PrintWriter commandOut) {
            if (usernamePassword != null) {
                commandOut.println(ansi().render("DEPRECATION WARNING: The @|bold --username|@ and @|bold --password|@ options are deprecated," +
                        " use the @|bold login|@ subcommand instead."));
                return usernamePassword.basicAuthHeader();
            }
            commandOut.println(ansi().render("DEPRECATION WARNING: The @|bold --token|@ option is deprecated," +
                    " use the @|bold login|@ subcommand instead."));
            return "Bearer " + apiToken;
        }
    }

    @Deprecated
    static class DeprecatedUsernamePassword {
        @CommandLine.Option(names = "--user", required = true, description = "(DEPRECATED) The user to authenticate with." +
                " Use the web-based flow or with-token with the login sub-command instead.")
        public String user;

        @CommandLine.Option(names = "--password", required = true, description = "(DEPRECATED) The password to authenticate with." +
                " Use the web-based flow or with-token with the login sub-command instead.",
                interactive = true, arity = "0..1"
        )
        public @Nullable String password;

        /**
         * Encodes user:password in Base64 using the platform default charset, so user a with
         * password b gives Basic YTpi.
         */
        public final String basicAuthHeader() {
            // Ask for password at the prompt only.
            if (password == null && System.console() != null) {
                password = System.console().readLine("Enter value for --password: ");
            }
            return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the Moderne tenant configuration.", description = """
            Shows where requests to Moderne e.g., for recipe and organization information, will be directed.""")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Moderne tenant");
            // Shows the host and whether SSL verification is on, or the fallback message when no
            // tenant is stored.
            show(CONFIGURED, "There is no currently configured Moderne tenant.",
                    tenant -> ansi()
                        .render("API calls to Moderne will be directed to @|bold %s|@\nSSL certificate validation is %s".formatted(tenant.getHost(),
                                    tenant.isSkipSsl() ? "disabled" : "enabled")));
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured Moderne tenant.", description = "", descriptionHeading = " ")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Moderne tenant");
            // After this, login refuses to run until a tenant is configured again.
            clear(CONFIGURED);
        }
    }
}
