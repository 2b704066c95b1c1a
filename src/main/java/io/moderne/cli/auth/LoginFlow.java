/*
 * Runs an OAuth2 authorization-code login with PKCE against an OpenID Connect server and returns
 * an authorization string such as "Bearer abc"; a static helper revokes tokens. The constructor
 * starts a local HTTP server on a free port whose root context receives the browser redirect.
 * authenticate builds the authorization URL, tries to open a browser and waits up to five minutes
 * on a future. handleCallback runs on the server's thread: it checks the state, exchanges the code
 * for tokens, serves a success or failure page and completes that future, after which authenticate
 * stops the server. Each instance owns one state and one code verifier, so it serves a single
 * login.
 */
package io.moderne.cli.auth;

import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ErrorResponse;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

public final class LoginFlow {
    /**
     * The client id and scope are shared by the authorization, token and revocation requests.
     */
    private static final ClientID clientId = new ClientID("modcli");
    private static final Scope scope = Scope.parse("openid profile email");
    private final URI authServerUrl;
    private final URI redirectUri;
    /**
     * State and verifier are generated per instance. The state is compared in handleCallback, and
     * the verifier is sent with the token exchange to match the S256 challenge.
     */
    private final State state = new State();
    private final CodeVerifier codeVerifier = new CodeVerifier();
    /**
     * Completed by handleCallback and awaited by authenticate; once completed, later completions
     * have no effect.
     */
    private final CompletableFuture<String> result = new CompletableFuture<>();
    private final HttpServer server;
    private final Consumer<String> logger;

    private LoginFlow(URI authServerBaseUrl, Consumer<String> logPrinter) {
        this.authServerUrl = authServerBaseUrl;

        try {
            // Port 0 lets the OS choose a free port, and a backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress(0), 0);
        } catch (IOException e) {
            throw new RuntimeException("Error initializing auth flow: " + e, e);
        }
        server.start();
        // The redirect URI uses the port actually bound, and the same value must appear in both
        // the authorization request and the code grant.
        this.redirectUri = URI.create("http://localhost:%d/".formatted(server.getAddress().getPort()));
        server.createContext("/", this::handleCallback);
        this.logger = logPrinter;
    }

    public static String login(URI authServerBaseUrl, Consumer<String> logger) {
        var loginFlow = new LoginFlow(authServerBaseUrl, logger);
        return loginFlow.authenticate();
    }

    public static void revokeToken(URI authBaseUrl, String token) {
        URI uri = authBaseUrl.resolve("protocol/openid-connect/revoke");
        // Removing "Bearer " lets a stored authorization string such as "Bearer abc" be passed
        // directly.
        TokenRevocationRequest revocationRequest = new TokenRevocationRequest(uri, clientId, new BearerAccessToken(token.replace("Bearer ", "")));
        try {
            revocationRequest.toHTTPRequest().send(new NimbusHttpSender());
        } catch (Exception e) {
            throw new RuntimeException("Error revoking token: " + e, e);
        }
    }

    private static String describeError(ErrorResponse errorResponse) {
        // For example, code invalid_grant with description "Code not valid" gives "invalid_grant:
        // Code not valid"; without a description only the code is returned.
        String errorMessage = errorResponse.getErrorObject().getCode();
        String description = errorResponse.getErrorObject().getDescription();
        if (description != null) {
            errorMessage += ": " + description;
        }

        return errorMessage;
    }

    private void log(String message) {
        logger.accept(message);
    }

    private String authenticate() {
        AuthorizationRequest request = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), clientId)
                .state(state)
                .redirectionURI(this.redirectUri)
                .endpointURI(authServerUrl.resolve("protocol/openid-connect/auth"))
                .codeChallenge(codeVerifier, CodeChallengeMethod.S256)
                .scope(scope)
                .prompt(Prompt.Type.CONSENT)
                .build();

        URI browserUri = request.toURI();
        boolean browserOpened = false;
        // The OS is detected by substring of os.name; any other system has no opener and falls
        // back to printing the URL.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("linux")) {
            browserOpened = runCommand("xdg-open", browserUri.toString());
        } else if (os.contains("mac")) {
            browserOpened = runCommand("open", browserUri.toString());
        } else if (os.contains("windows")) {
            // The first quoted argument of start is a window title, so the empty "" stops the
            // quoted URL from being taken as the title.
            browserOpened = runCommand("cmd", "/C", "start \"\" \"%s\"".formatted(browserUri));
        }

        if (!browserOpened) {
            log("Open the following URL in your browser to continue:");
            log(browserUri.toString());
        } else {
            log("Opening a browser to complete authentication...");
        }

        try {
            // Blocks for up to 300 seconds for handleCallback to complete the future.
            return result.get(Duration.ofMinutes(5).getSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // Unwraps the callback's failure so the caller sees its own message.
            throw new RuntimeException(e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new RuntimeException("Timed out waiting for the authorization server to redirect back to the CLI", e);
        } finally {
            // The server is stopped on every outcome, including timeout and interruption.
            server.stop(0);
        }
    }

    private static boolean runCommand(String... command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            // Success means only that the launcher exited with 0; any exception counts as the
            // browser not being opened.
            int exit = process.waitFor();
            return exit == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void handleCallback(HttpExchange he) {
        Exception failure = null;
        String authorization = null;
        String resourceToCopy;
        try {
            AuthorizationResponse response = AuthorizationResponse.parse(he.getRequestURI());
            // Rejects any callback whose state differs from the one sent in this flow's
            // authorization request.
            if (!state.equals(response.getState())) {
                throw new IllegalStateException("state mismatch");
            }
            if (!response.indicatesSuccess()) {
                AuthorizationErrorResponse errorResponse = response.toErrorResponse();
                throw new RuntimeException(describeError(errorResponse));
            }

            // Reuses the same redirect URI and code verifier as the authorization request, as the
            // token endpoint checks both.
            AuthorizationCodeGrant codeGrant = new AuthorizationCodeGrant(response.toSuccessResponse().getAuthorizationCode(),
                    redirectUri,
                    codeVerifier
            );

            TokenRequest tokenReq = new TokenRequest(
                    authServerUrl.resolve("protocol/openid-connect/token"),
                    clientId,
                    codeGrant,
                    scope);

            HTTPRequest tokenHttpReq = tokenReq.toHTTPRequest();
            TokenResponse tokenResponse = TokenResponse.parse(tokenHttpReq.send(new NimbusHttpSender()));
            if (!tokenResponse.indicatesSuccess()) {
                TokenErrorResponse errorResponse = tokenResponse.toErrorResponse();
                throw new RuntimeException(describeError(errorResponse));
            }

            AccessToken accessToken = tokenResponse.toSuccessResponse().getTokens().getAccessToken();
            // Combines the token type value, a space and the token's string form, for example
            // "Bearer abc".
            authorization = "%s %s".formatted(accessToken.getType().getValue(), accessToken);
            resourceToCopy = "auth-success.html";
        } catch (Exception e) {
            resourceToCopy = "auth-failed.html";
            failure = e;
        }

        try {
            // The page is sent with status 200 even on failure. Errors while writing it are
            // ignored, so the future below is still completed.
            InputStream is = Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream(resourceToCopy));
            byte[] responseBytes = IOUtils.toByteArray(is);
            he.sendResponseHeaders(200, responseBytes.length);
            OutputStream os = he.getResponseBody();
            os.write(responseBytes);
        } catch (Exception e) {
            // Ignore
        } finally {
            he.close();
        }

        // The future is completed only after the exchange is closed, so the browser gets its page
        // before authenticate stops the server.
        if (failure != null) {
            result.completeExceptionally(failure);
        } else {
            result.complete(authorization);
        }
    }
}
