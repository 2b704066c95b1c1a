package io.moderne.organizations;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OrganizationReaderTest {

    @Test
    void reposCsvBecomesNestedOrganizationsWithTheirRepositories() {
        Organization<Void> root = new OrganizationReader<Void>().fromCsv("""
                cloneUrl,branch,org1,org2
                https://github.com/acme/api.git,main,Backend,ALL
                https://github.com/acme/web.git,,Frontend,ALL
                https://github.com/acme/lib.git,,,ALL
                """);

        // the right-most org column is the top; with one top-level organization it is returned
        assertEquals("ALL", root.getName());
        assertEquals(1, root.getRepositories().size());
        assertEquals("acme/lib", root.getRepositories().first().getId().getPath());

        Organization<Void> backend = root.getChild("Backend");
        assertEquals("ALL/Backend", backend.getId());
        RepositorySpec<Void> api = backend.getRepositories().first();
        assertEquals("github.com", api.getId().getOrigin());
        assertEquals("acme/api", api.getId().getPath());
        assertEquals("main", api.getId().getBranch());
        assertNull(root.getChild("Frontend").getRepositories().first().getId().getBranch());
    }

    @Test
    void rowWithoutCloneUrlIsReportedWithItsLine() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () ->
                new OrganizationReader<Void>().fromCsv("""
                        cloneUrl,org1
                        https://github.com/acme/api.git,Backend
                        ,Backend
                        """));
        assertEquals("Line 3 is missing a value for 'cloneUrl'", e.getMessage());
    }
}
