package io.moderne.cli.commands.config.moderne;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModerneConfigTest extends io.moderne.cli.commands.config.ConfigTestSupport {

    @Test
    void tenantEditShowDelete() {
        run(new Moderne(), "edit", "http://localhost:8765");
        assertEquals(0, exitCode);

        String shown = run(new Moderne(), "show");
        assertTrue(shown.contains("API calls to Moderne will be directed to http://localhost:8765"), shown);

        run(new Moderne(), "delete");
        assertTrue(run(new Moderne(), "show").contains("There is no currently configured Moderne tenant."));
    }
}
