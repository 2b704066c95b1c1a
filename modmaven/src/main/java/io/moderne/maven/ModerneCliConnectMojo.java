/*
 * Maven goal that reports "Maven is connected." over a progress bar whose port comes from
 * MODERNE_CLI_PORT, with -1 selecting a no-op bar.
 */
package io.moderne.maven;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.InstantiationStrategy;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarSender;

@Mojo(
        name = "moderneCli",
        threadSafe = true,
        instantiationStrategy = InstantiationStrategy.SINGLETON,
        defaultPhase = LifecyclePhase.PRE_CLEAN
)
public class ModerneCliConnectMojo extends AbstractMojo {
    public void execute() {
        // The variable must hold an integer, because Integer.parseInt throws on null or
        // non-numeric text before any bar is opened.
        int cliPort = Integer.parseInt(System.getenv("MODERNE_CLI_PORT"));
        // Try-with-resources closes the bar right after the single message is set.
        try (ProgressBar progressBar = cliPort == -1 ? new NoopProgressBar() : new RemoteProgressBarSender(cliPort)) {
            progressBar.setExtraMessage("Maven is connected.");
        }
    }
}
