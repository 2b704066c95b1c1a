/*
 * Sends a GraphQL query as a JSON POST to a tenant's API host through Unirest and unwraps the
 * result. response() does the call: it adds a bearer token and an optional auth-email header,
 * turns a 401 into an API token error, and turns any other failing status or non-empty GraphQL
 * error list into the exception built by fatalException. On success it returns the first value of
 * the response's data map. responseValues and responseAs build on response() by casting or by
 * Jackson conversion. setEndpoint changes the path and query parameters that later calls read, so
 * it has to be called before any response method to have an effect.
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.openrewrite.internal.lang.Nullable;

public class GraphqlRequest {
    /**
     * Used only by responseAs. It binds constructor parameters by property name, matches property
     * names without regard to case, ignores unknown fields and supports java.time types.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(new JavaTimeModule(), new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Language("graphql")
    private final String query;
    private final String variables;
    private final Tenant tenant;
    @Nullable
    private final String authEmail;

    /**
     * Defaults read by both response() and fatalException until setEndpoint replaces them.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = Collections.emptyMap();

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant) {
        // A null authEmail means response() sends no auth-email header.
        this(query, variables, tenant, null);
    }

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant, @Nullable String authEmail) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
        this.authEmail = authEmail;
    }

    /**
     * Immediately execute the GraphQL request, mapping each element
     * of the GraphQL query result.
     *
     * @param map Function applied to each result element, a map from field name to value
     * @param <U> Common type of values in the result maps
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = responseValues();
        // responseValues() yields null when the body or its data is null, and that becomes an
        // empty list so the stream below can run.
        if (responseValues == null) {
            return Collections.emptyList();
        }

        return responseValues.stream()
                .map(map)
                .collect(Collectors.toList());
    }

    /**
     * Immediately execute the GraphQL request, obtaining the GraphQL query
     * result as a list of maps.
     *
     * @param <R> Common type of values in the result maps
     */
    @Nullable
    public <R> List<Map<String, R>> responseValues() {
        // The cast is unchecked: response() checks no types, so data of another shape fails only
        // where the caller uses an element.
        return response();
    }

    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        // Adds the leading slash that urlWithPath is given, so "search" becomes "/search".
        // queryParams is stored as passed and must be non-null, because fatalException calls
        // isEmpty on it.
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    /**
     * Immediately execute the GraphQL request, obtaining the first value
     * of the response data.
     */
    @Nullable
    public <R> R response() {
        // Runs before every request, driven by the tenant's skip-SSL flag.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());

        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);

        RequestBodyEntity request = Unirest.post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + tenant.getApiToken())
                .body(graphqlPostBody(query, variables));

        // The header is added only when an email was supplied.
        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        // The anonymous GenericType subclass keeps the full generic type, so Unirest can
        // deserialize the body into a GraphqlResponse of maps.
        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request
                .asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
                });

        if (!response.isSuccess()) {
            // A 401 gets its own hint to reconfigure the token. Any other failure, for example
            // 500, becomes "Received a HTTP 500 response while calling <url>."
            if (response.getStatus() == 401) {
                throw new CommandException("Invalid API Token",
                        Ansi.ansi().a("Check your API Token with ").bold().a("mod config moderne").boldOff().toString());
            }
            throw fatalException(String.format("Received a HTTP %d response while calling %s.", response.getStatus(), url));
        }

        @Nullable
        GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        if (responseBody == null) {
            return null;
        }

        // A successful HTTP status can still carry GraphQL errors. Each message becomes a " -
        // message" line, so two errors give two lines joined by a newline.
        if (responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody.getErrors().stream()
                    .map(GraphqlResponse.Error::getMessage)
                    .map(msg -> String.format(" - %s", msg))
                    .collect(Collectors.joining("\n"));

            throw fatalException(String.format("Received GraphQL errors on response while calling %s.\n%s", url, errors));
        }

        Map<String, Object> data = responseBody.getData();
        if (data == null) {
            return null;
        }
        //noinspection unchecked
        return (R) data.values().iterator().next();
    }

    /**
     * Builds an exception carrying two reproduction hints: an explorer link on tenant.getHost()
     * with the quoted, escaped query and variables Base64-encoded plus the failing url, and a curl
     * command with a token placeholder and the same POST body.
     */
    public CommandException fatalException(String msg) {
        String path = endpoint;
        // Query parameters are appended in map iteration order without URL encoding, so {a=1, b=x}
        // on "/graphql" gives "/graphql?a=1&b=x".
        if (!queryParams.isEmpty()) {
            StringJoiner sj = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                sj.add(entry.getKey() + "=" + entry.getValue());
            }
            path += sj.toString();
        }
        String url = HttpUtils.urlWithPath(tenant.getHost(), path);
        return new CommandException(msg,
                "Run in the API Explorer:\n" +
                        ModerneColors.Grey.highlight(
                                HttpUtils.urlWithPath(tenant.getHost(), "/graphql")
                                        + "?query=" +
                                        new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                                        "&variables=" +
                                        new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) + "&url=" + url
                        ),
                "Reproduce the GraphQL request with curl:\n" +
                        ModerneColors.Grey.highlight(
                                String.format("curl -H 'Authorization: Bearer <API_TOKEN>' -H 'Content-Type: application/json' -X POST -d '%s' %s", graphqlPostBody(query, variables), url)
                        )
        );
    }

    /**
     * Turns each newline and the whitespace after it into one space and escapes double quotes so
     * the query fits in a JSON string. "{\n  me { id }\n}" becomes "{ me { id } }". The variables
     * text is inserted raw, so it must already be JSON, and an empty string leaves the variables
     * key out.
     */
    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        String encodedQuery = query
                .replaceAll("\\n\\s*", " ")
                .replace("\"", "\\\"");

        return String.format("{  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") + "}", encodedQuery, variables);
    }

    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            return null;
        }
        // A null response passes through as null. Otherwise the map Jackson received is converted
        // into the requested type using the mapper's relaxed settings.
        return OBJECT_MAPPER.convertValue(response, type);
    }
}
