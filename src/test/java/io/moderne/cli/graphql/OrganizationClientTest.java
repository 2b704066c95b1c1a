package io.moderne.cli.graphql;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.stub.tenant.TenantStandIn;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OrganizationClientTest {
    @TempDir
    Path dir;

    TenantStandIn tenantServer;
    URI host;

    @BeforeEach
    void startTenant() throws Exception {
        // Points configuration at the temp directory so the tests never touch the user's real
        // configuration.
        ConfigurationDirectory.setRootDir(dir.resolve("config"));
        Path reposCsv = dir.resolve("repos.csv");
        // The org columns run innermost first: api sits in Backend and web in Frontend, both under
        // the root, and tools sits directly in the root, so the root counts three repositories and
        // each child counts one.
        Files.writeString(reposCsv, """
                cloneUrl,branch,org1,org2
                https://github.com/acme/api,main,Backend,Acme
                https://github.com/acme/web,main,Frontend,Acme
                https://github.com/acme/tools,main,Acme,
                """);
        tenantServer = new TenantStandIn(reposCsv, "good-token", dir.resolve("store"));
        host = URI.create("http://localhost:" + tenantServer.start(0));
    }

    @AfterEach
    void stopTenant() {
        tenantServer.stop();
    }

    @Test
    void readsOrganizationTreeFromTenant() {
        Tenant.CONFIGURED.set(new Tenant(host, host, "good-token", false));

        NavigableSet<Organization> organizations = new OrganizationClient().all();

        assertEquals(1, organizations.size());
        Organization acme = organizations.first();
        assertEquals("Acme", acme.getId());
        assertEquals(3, acme.getRepositoryCount());
        // Children form a sorted set, and the root's count of three includes its children's
        // repositories.
        assertEquals(List.of("Acme/Backend", "Acme/Frontend"), acme.getChildren().stream().map(Organization::getId).toList());
        assertEquals(1, acme.getChildren().first().getRepositoryCount());
    }

    @Test
    void unchangedOrganizationIsNotFetchedAgain() {
        Tenant.CONFIGURED.set(new Tenant(host, host, "good-token", false));
        Map<String, String> metadata = new HashMap<>();

        // The call fills the metadata map from the response, including the etag used below.
        io.moderne.organizations.Organization<Void> backend = new OrganizationClient().selectOrganization(null, "Acme/Backend", null, metadata);

        assertEquals("Acme/Backend", backend.getId());
        assertEquals(1, backend.getRepositories().size());
        // Sending back the etag from the first fetch yields the shared NOT_MODIFIED_ORG marker
        // rather than a new organization, which is why identity is compared.
        assertSame(OrganizationClient.NOT_MODIFIED_ORG,
                new OrganizationClient().selectOrganization(null, "Acme/Backend", metadata.get("etag"), new HashMap<>()));
    }

    @Test
    void wrongTokenIsReportedAsInvalidToken() {
        Tenant.CONFIGURED.set(new Tenant(host, host, "wrong-token", false));

        CommandException e = assertThrows(CommandException.class, () -> new OrganizationClient().all());

        assertEquals("Invalid Moderne API token", e.getMessage());
    }

    @Test
    void graphqlErrorHintLeavesOutApiToken() {
        Tenant.CONFIGURED.set(new Tenant(host, host, "good-token", false));

        CommandException e = assertThrows(CommandException.class,
                () -> new GraphqlRequest("{ noSuchField }", "", Tenant.CONFIGURED.get()).response());

        // Fix suggestions are shown to the user, so the configured token must not appear in them.
        assertFalse(e.getFixSuggestions().toString().contains("good-token"), e.getFixSuggestions().toString());
    }
}
