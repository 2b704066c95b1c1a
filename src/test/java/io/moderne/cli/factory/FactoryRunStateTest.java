/*
 * Round-trips a factory run's state through disk, which is what lets an interrupted run resume:
 * readFrom must rebuild the goal, completed repositories, gaps, fix count and phase that writeTo
 * stored. writeTo is also expected to print nothing when it succeeds.
 */
package io.moderne.cli.factory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FactoryRunStateTest {

    @Test
    void aResumedRunSeesTheCompletedReposGapsAndPhaseOfTheInterruptedOne(@TempDir Path factoryDir) throws Exception {
        FactoryRunState state = FactoryRunState.builder().goal("Upgrade to Java 25").build();
        state.getCompletedRepos().add("org/app");
        state.getGaps().add(new Gap("github.com", "org/app", Gap.GapType.UNFIXED_SEARCH_RESULT, "raw types left", null));
        state.setFixCount(3);
        state.setCurrentPhase(FactoryRunState.Phase.PHASE_3_REPOS);
        StringWriter out = new StringWriter();
        // writeTo takes the factory directory and puts state.json inside it; the writer collects
        // any message so the test can check that none was printed.
        state.writeTo(factoryDir, new PrintWriter(out, true));

        FactoryRunState resumed = FactoryRunState.readFrom(factoryDir.resolve("state.json"));

        assertEquals("", out.toString());
        assertEquals("Upgrade to Java 25", resumed.getGoal());
        assertEquals(List.of("org/app"), List.copyOf(resumed.getCompletedRepos()));
        assertEquals(state.getGaps(), resumed.getGaps());
        assertEquals(3, resumed.getFixCount());
        assertEquals(FactoryRunState.Phase.PHASE_3_REPOS, resumed.getCurrentPhase());
        // Stopped was never set, so a resumed run must not start out stopped.
        assertFalse(resumed.isStopped());
    }
}
