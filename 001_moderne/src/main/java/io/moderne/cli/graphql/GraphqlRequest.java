/*
 * Sends one GraphQL query and its variables as a JSON POST to a tenant's API host, then unwraps
 * the result. response() builds the body with graphqlPostBody and adds the bearer token, plus an
 * auth-email header when one is given. It turns HTTP failures and GraphQL errors into
 * CommandExceptions built by fatalException, which add an API Explorer link and a curl line. On
 * success it returns the first value of the data map, and responseValues and responseAs cast or
 * convert that value. setEndpoint may be called before response() to change the path and query
 * string, which both the request and the error links use.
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

/**
 * A class for building Moderne API requests.
 */
public class GraphqlRequest {
    /**
     * Shared mapper for responseAs. It binds through constructor parameter names, matches property
     * names regardless of case, handles java.time types and ignores JSON fields that the target
     * type lacks.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
        .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
        .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
        .build()
        .registerModules(new JavaTimeModule(), new ParameterNamesModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final @Language("graphql") String query;
    private final String variables;
    private final Tenant tenant;
    private final @Nullable String authEmail;
    /**
     * Stays /graphql with no query parameters until setEndpoint replaces both.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = Collections.emptyMap();

    /**
     * Without an auth email, response() sends no x-moderne-authemail header.
     */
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
     * Expects the unwrapped value to be a list of maps, and passes each element to map in order.
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        return this.<U>responseValues().stream()
                .map(map)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public <R> List<Map<String, R>> responseValues() {
        return response();
    }

    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        // A leading slash is added when it is missing, so "api/x" becomes "/api/x" before
        // urlWithPath joins it to the host.
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <R> R response() {
        // The tenant's skip-SSL flag is applied before the request is sent.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
        RequestBodyEntity request = Unirest.post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + tenant.getApiToken())
                .body(graphqlPostBody(query, variables));
        // The header is sent only when an auth email was passed to the constructor.
        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request
                .asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
                        }
                );

        if (!response.isSuccess()) {
            // A 401 gets its own message that points to mod config moderne. Any other non-success
            // status becomes a fatal exception that names the status and the URL.
            if (response.getStatus() == 401) {
                throw new CommandException("Invalid API Token", Ansi.ansi().a("Check your API Token with ").bold().a("mod config moderne").boldOff().toString());
            }
            throw fatalException(String.format("Received a HTTP %d response while calling %s.", response.getStatus(), url));
        }
        @Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        // A missing body gives null rather than an error.
        if(responseBody == null) {
            return null;
        } else if (responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody.getErrors().stream()
                    .map(GraphqlResponse.Error::getMessage)
                    .map(msg -> String.format(" - %s", msg))
                    .collect(Collectors.joining("\n"));
            throw fatalException(String.format("Received GraphQL errors on response while calling %s.\n%s", url, errors));
        }
        Map<String, Object> data = responseBody.getData();
        if(data == null) {
            return null;
        }
        // Only the first value of the data map is returned, so a query with one top-level field
        // yields that field's value. An empty data map makes next() throw NoSuchElementException.
        return (R) data.values().iterator().next();
    }

    public CommandException fatalException(String message) {
        String path = endpoint;
        // Query parameters are appended as ?k=v&k=v without URL encoding. For example, {page=2}
        // turns /graphql into /graphql?page=2.
        if(!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path += joiner.toString();
        }
        // Unlike response(), these links are built on the tenant's host rather than its API host.
        String url = HttpUtils.urlWithPath(tenant.getHost(), path);
        // The query and variables are wrapped in quotes, escaped and then Base64-encoded for the
        // explorer link. The curl line shows a placeholder instead of the API token.
        return new CommandException(message,
                "Run in the API Explorer:\n" + ModerneColors.Grey.highlight(HttpUtils.urlWithPath(tenant.getHost(), "/graphql") + "?query=" + new String(Base64.getEncoder().encode(('"' + query.replace("\"", "\\\"").replace("\n", "\\n") + '"').getBytes()))
                + "&variables=" + new String(Base64.getEncoder().encode(('"' + variables.replace("\"", "\\\"") + '"').getBytes())) + "&url=" + url),
                "Reproduce the GraphQL request with curl:\n" + ModerneColors.Grey.highlight(String.format(
                        "curl -H 'Authorization: Bearer <API_TOKEN>' -H 'Content-Type: application/json' -X POST -d '%s' %s",
                        graphqlPostBody(query, variables), url)));
    }

    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        // Each newline and the whitespace after it collapse to one space, and double quotes are
        // escaped, so "{\n  me }" becomes "{ me }" inside one JSON string. The variables are
        // inserted as raw JSON, and their key is left out when the string is empty.
        String encodedQuery = query.replaceAll("\\n\\s*", " ")
                .replace("\"", "\\\"");
        return String.format("{  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") + "}",
                encodedQuery, variables);
    }

    public <T> T responseAs(Class<T> type) {
        Object response = response();
        // A null response gives null without calling the mapper. Otherwise convertValue maps the
        // nested maps and lists onto the requested type.
        if (response == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(response, type);
    }
}
