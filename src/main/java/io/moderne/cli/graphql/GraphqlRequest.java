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

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * One GraphQL POST against the tenant's API host. Each call to response() and the methods built on
 * it sends a new HTTP request.
 */
public class GraphqlRequest {
    /**
     * Unknown properties are ignored and property names match case-insensitively, so response
     * objects can carry fields the target types do not declare.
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
    private final @Nullable String authEmail;

    private String endpoint = "/graphql";

    private Map<String, Object> queryParams = Collections.emptyMap();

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
     * A null response yields an empty list rather than null.
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = responseValues();
        if (responseValues == null) {
            return Collections.emptyList();
        }
        return responseValues.stream().map(map).collect(Collectors.toList());
    }

    public <R> @Nullable List<Map<String, R>> responseValues() {
        return response();
    }

    /**
     * A leading slash is added when missing, so "graphql" and "/graphql" resolve to the same path.
     * Returns this for chaining.
     */
    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    /**
     * The value of the first field under "data", as {@link #response()} gives it.
     */
    public <R> @Nullable R firstResponse() {
        return response();
    }

    public <R> @Nullable R response() {
        // Runs before the request is built so the SSL setting applies to this call.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
        RequestBodyEntity request = Unirest.post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .body(graphqlPostBody(query, variables));

        // The Authorization header is only sent when the tenant has one configured; the auth-email
        // header is added independently.
        if (tenant.getAuthorization() != null) {
            request.header("Authorization", tenant.getAuthorization());
        }

        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        HttpResponse<GraphqlResponse<Map<String, Object>>> response =
                request.asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
                });


        @Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        // All GraphQL error messages are joined as " - msg" lines; a null body gives an empty
        // string.
        String errors = Optional.ofNullable(responseBody)
                .map(GraphqlResponse::getErrors)
                .orElse(Collections.emptyList())
                .stream()
                .map(GraphqlResponse.Error::getMessage)
                .map(msg -> String.format(" - %s", msg))
                .collect(Collectors.joining("\n"));
        // An HTTP 401 or an "Invalid token" GraphQL error is reported as a bad token, even when
        // the body is null or the status is otherwise successful.
        if (response.getStatus() == 401 || errors.contains("Invalid token")) {
            throw CommandException.builder("Invalid Moderne API token")
                    .suggest(Ansi.ansi().render("Check your API token with @|bold mod config moderne|@"))
                    .build();
        } else if (responseBody == null && response.isSuccess()) {
            // A successful response with no parseable body returns null instead of throwing.
            return null;
        } else if (!errors.isEmpty()) {
            throw fatalException(
                    String.format(
                            "Received GraphQL errors while calling %s.\n" +
                            "%s",
                            url,
                            errors));
        } else if (!response.isSuccess()) {
            throw fatalException(String.format(
                    "Received an HTTP %d response while calling %s.%s",
                    response.getStatus(), url,
                    response.getParsingError().map(err -> "\n" + err.getOriginalBody()).orElse("")
            ));
        }

        Map<String, Object> data = responseBody.getData();
        // Only the first value of the data map is returned, so a query is expected to select a
        // single top-level field. Empty or missing data gives null.
        if (data != null && data.values().iterator().hasNext()) {
            return (R) data.values().iterator().next();
        }

        return null;
    }

    /**
     * The message suggests two ways to reproduce the request: an API Explorer link with the query
     * and variables Base64-encoded, and a curl command with a placeholder in place of the
     * configured Authorization token.
     */
    public CommandException fatalException(String message) {
        String url = getCurlUrl();
        return new CommandException(
                message,
                "Run in the API Explorer:\n" +
                ModerneColors.Grey.highlight(HttpUtils.urlWithPath(tenant.getHost(), "/graphql") + "?query=" +
                               new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                               "&variables=" +
                               new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                               "&url=" + url)
                ,
                "Reproduce the GraphQL request with curl:\n" +
                ModerneColors.Grey.highlight(String.format(
                        "curl %s -H 'Content-Type: application/json' -X POST -d '%s' %s",
                        tenant.getAuthorization() == null ? "" : "-H 'Authorization: Bearer <INSERT_TOKEN>'",
                        graphqlPostBody(query, variables),
                        url
                ))
        );
    }

    /**
     * Query parameters are appended as raw key=value pairs without URL encoding.
     */
    private String getCurlUrl() {
        String path = endpoint;
        if (!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path = path + joiner.toString();
        }
        return HttpUtils.urlWithPath(tenant.getApiHost(), path);
    }

    /**
     * When includeAuth is false, a placeholder token replaces the real one so the command can be
     * shared.
     */
    public String toCurlString(boolean includeAuth) {
        return String.format(
                "curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
                tenant.getAuthorization() == null ? "" : " -H 'Authorization: " + (includeAuth ? tenant.getAuthorization() : "Bearer <INSERT_TOKEN>") + "'",
                authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
                graphqlPostBody(query, variables),
                getCurlUrl()
        );
    }

    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        // Newlines plus the indentation after them collapse to single spaces, and double quotes
        // are escaped so the query fits inside a JSON string. The variables text is inserted
        // as-is, so it must already be valid JSON, and an empty string omits the variables field
        // entirely.
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");
        return String.format("{  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") + "}", encodedQuery, variables);
    }

    /**
     * Perform the GraphQL request and convert the response to the specified type.
     *
     * @param type Class describing the expected response
     * @return Response converted to the specified type.
     */
    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            // This returns null despite the non-null return type, whenever response() returns
            // null.
            return null;
        }
        // The results in the GraphQL responses are returned as Objects by GraphQL
        // and we need to use our mapper to convert the result into the target type
        return OBJECT_MAPPER.convertValue(response, type);
    }

    /**
     * Perform the GraphQL request and convert each object in the response to the specified type.
     *
     * @param type Class describing the expected response
     * @param <T> Type the Response objects should be converted to
     * @return A new list with the Response objects converted to the specified type
     */
    public <T> List<T> responseAsList(Class<T> type) {
        Object response = response();
        if (response == null) {
            return null;
        }
        // The results in the GraphQL responses are returned as Objects by GraphQL
        // and we need to use our mapper to convert the result into the target type
        List<T> results = new ArrayList<>();

        // A non-null response that is not a collection, such as a single object, is rejected
        // instead of being wrapped.
        if (!(response instanceof Collection)) {
            throw new CommandException("Response is not a collection, but is a " + response.getClass().getSimpleName());
        }

        for (Object o : (Collection) response) {
            results.add(OBJECT_MAPPER.convertValue(o, type));
        }

        return results;
    }
}
