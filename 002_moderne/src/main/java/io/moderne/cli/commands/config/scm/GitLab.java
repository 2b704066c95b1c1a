/*
 * Defines the gitlab configuration command and its base-url subcommands, which edit, show or
 * delete one GitLab base URL setting in the default configuration. Each leaf command prints an
 * action line and then calls a helper inherited from GlobalConfigCommand. All three pass the same
 * gitLabBaseUrl entry, so they act on one shared setting.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "gitlab",
        header = "Configures GitLab.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                GitLab.BaseUrl.class
        })
public class GitLab extends StandardCommand {

    @CommandLine.Command(name = "base-url",
            header = "Configure the base URL.",
            description = "The base URL affects how repository paths and URLs to SCM are constructed.",
            subcommands = {
                    BaseUrl.Delete.class,
                    BaseUrl.Edit.class,
                    BaseUrl.Show.class
            })
    public static class BaseUrl extends StandardCommand {

        @CommandLine.Command(name = "edit",
                header = "Configure the base URL.",
                description = "")
        public static class Edit extends GlobalConfigCommand {

            /**
             * This is the first positional argument, and picocli fills it before run is called, so
             * edit needs a value on the command line.
             */
            @CommandLine.Parameters(index = "0",
                    description = "The base URL to use when determining paths.")
            String baseUrl;

            @Override
            public void run() {
                printAction("Configuring the base URL");
                setValue(defaultConfig.gitLabBaseUrl(), baseUrl);
            }
        }

        @CommandLine.Command(name = "show",
                header = "Displays the configured base URL.")
        public static class Show extends GlobalConfigCommand {
            @Override
            public void run() {
                printAction("Retrieving the configured base URL");
                // The formatter joins the parts of the stored value with single spaces, and the
                // fallback text is shown when nothing is configured.
                showValue(defaultConfig.gitLabBaseUrl(), "No base URL is configured.", v -> String.join(" ", v));
            }
        }

        @CommandLine.Command(name = "delete",
                header = "Removes base URL customization.")
        public static class Delete extends GlobalConfigCommand {

            @Override
            public void run() {
                printAction("Removing the custom base URL.");
                clearValue(defaultConfig.gitLabBaseUrl());
            }
        }
    }
}
