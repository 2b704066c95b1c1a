package io.moderne.cli.graphql;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Body of a GraphQL answer: the "data" object and the "errors" list, either of which may be absent.
 */
@Value
public class GraphqlResponse<T> {
    @Nullable
    T data;

    @Nullable
    List<Error> errors;

    /**
     * Only the message text of each GraphQL error is held here.
     */
    @Value
    public static class Error {
        String message;
    }
}
