/*
 * Sends a GraphQL query and its variables to a tenant's API as a JSON POST through Unirest, and
 * returns the first field of the reply's data object, either raw or converted to a type with
 * Jackson. The constructor fixes the query, variables, tenant and optional auth email. setEndpoint
 * may then change the path and query parameters before the call. response() is the one network
 * path, and responseValues and responseAs wrap it. HTTP and GraphQL failures become
 * CommandExceptions that carry an API Explorer link and a curl command for rerunning the same
 * request.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.utils.HttpUtils;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;

import org.intellij.lang.annotations.Language;
import org.openrewrite.internal.lang.Nullable;

import static io.moderne.cli.utils.HttpUtils.maybeSkipSsl;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static kong.unirest.Unirest.post;
import static org.fusesource.jansi.Ansi.ansi;

public class GraphqlRequest {
    /**
     * responseAs uses this mapper to convert the raw map tree into a typed object. It binds
     * through property-based constructors with parameter names, matches property names without
     * regard to case, ignores unknown properties and handles java.time values.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(new JavaTimeModule(), new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * May span several lines; graphqlPostBody joins the lines into one before sending.
     */
    @Language("graphql")
    private final String query;
    /**
     * Raw JSON text placed in the body as it stands; an empty string drops the variables field. It
     * must not be null, because graphqlPostBody and fatalException call methods on it.
     */
    private final String variables;

    private final Tenant tenant;

    @Nullable
    private final String authEmail;

    /**
     * Default path appended to the tenant's API host; setEndpoint replaces it together with
     * queryParams.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = emptyMap();

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant) {
        this(query, variables, tenant, null);
    }

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant, @Nullable String authEmail) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
        this.authEmail = authEmail;
    }

    /**
     * A null list from response() gives an empty list, so callers can map without a null check.
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = responseValues();
        if (responseValues == null) {
            return emptyList();
        }

        return responseValues.stream()
                .map(map)
                .collect(toList());
    }

    @Nullable
    public <R> List<Map<String, R>> responseValues() {
        return response();
    }

    /**
     * Adds a leading slash when it is missing, so "graphql" becomes "/graphql". The instance is
     * returned for chaining, and the change only applies if it is made before response() is
     * called.
     */
    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    @Nullable
    public <R> R response() {
        // The tenant's SSL setting is applied before each call, not once at construction.
        maybeSkipSsl(tenant.isSkipSsl());
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
        RequestBodyEntity request = post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + tenant.getApiToken())
                .body(graphqlPostBody(query, variables));

        // Add authentication email header if provided
        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        // Unirest deserializes the reply into the generic envelope. When parsing fails, the body
        // can be null and the raw text is still available through getParsingError.
        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request.asObject(
                new GenericType<GraphqlResponse<Map<String, Object>>>() {
                });

        // A 401 is reported as a bad token before any body handling, so it never reaches the
        // generic error paths.
        if (response.getStatus() == 401) {
            throw new CommandException(
                    "Invalid API Token",
                    ansi().a("Check your API Token with ").bold().a("mod config moderne").boldOff().toString());
        }

        @Nullable
        GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        // A missing body yields null when the status is successful.
        if (responseBody == null && response.isSuccess()) {
            return null;
        }

        // A null body with a failing status skips this check and falls through to the status check
        // below. So by the time getData is reached, the body is non-null.
        if (responseBody != null && responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody.getErrors().stream()
                    .map(GraphqlResponse.Error::getMessage)
                    .map(msg -> String.format(" - %s", msg))
                    .collect(joining("\n"));
            // Each GraphQL error message becomes its own " - message" line under the HTTP status
            // and URL.
            throw fatalException(String.format("Received an HTTP %d response with GraphQL errors on response while calling %s.\n%s",
                    response.getStatus(), url, errors));
        }

        if (!response.isSuccess()) {
            throw fatalException(String.format("Received an HTTP %d response while calling %s.%s",
                    response.getStatus(), url, response.getParsingError().map(err -> "\n" + err.getOriginalBody()).orElse("")));
        }

        Map<String, Object> data = responseBody.getData();
        // Only the first value of the data map is returned. For data {viewer: {...}}, the result
        // is the viewer object.
        if (data != null && data.values().iterator().hasNext()) {
            // noinspection unchecked
            return (R) data.values().iterator().next();
        }

        return null;
    }

    /**
     * The curl hint shows a placeholder instead of the API token.
     */
    public CommandException fatalException(String message) {
        // This URL is built from the tenant's host, not its API host, and includes any query
        // parameters.
        String url = getUrl();

        // The Explorer link passes the query and variables, each quoted, escaped and
        // Base64-encoded. Newlines in the query become literal \n so they survive the quoting.
        return new CommandException(message,
                "Run in the API Explorer:\n" +
                        ModerneColors.Grey.highlight(HttpUtils.urlWithPath(tenant.getHost(), "/graphql") + "?query=" +
                                new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                                "&variables=" +
                                new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                                "&url=" + url),

                "Reproduce the GraphQL request with curl:\n" +
                        ModerneColors.Grey.highlight(String.format("curl -H 'Authorization: Bearer <API_TOKEN>' -H 'Content-Type: application/json' -X POST -d '%s' %s",
                                graphqlPostBody(query, variables), url)));
    }

    private String getUrl() {
        String path = endpoint;
        if (!queryParams.isEmpty()) {
            // Parameters are added as key=value using each value's toString. For example, endpoint
            // "/graphql" with {a=1} gives "/graphql?a=1".
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path += joiner.toString();
        }
        return HttpUtils.urlWithPath(tenant.getHost(), path);
    }

    public String toCurlString(boolean includeAuth) {
        // The Authorization header is left out when the tenant has no token. When includeAuth is
        // false, the real token is replaced by a placeholder.
        return String.format("curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
                tenant.getApiToken() == null ? "" : " -H 'Authorization: Bearer " + (includeAuth ? tenant.getApiToken() : "<INSERT_TOKEN>") + "'",
                authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
                graphqlPostBody(query, variables), getUrl());
    }

    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        // Each newline and the whitespace after it become one space, and double quotes are
        // escaped. For example, "query {\n  me { id }\n}" becomes "query { me { id } }".
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");

        return String.format("{  \"query\": \"%s\"" +
                             (variables.isEmpty() ? "" : ", \"variables\": %s") +
                             "}", encodedQuery, variables);
    }

    /**
     * Returns null when response() yields nothing; otherwise Jackson converts the map or list into
     * the type.
     */
    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(response, type);
    }
}
