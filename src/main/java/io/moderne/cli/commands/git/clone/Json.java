/*
 * Clones the repositories listed in a JSON file. The command checks that the file exists, reads it
 * as a list of string maps and lowercases each key, so key case does not matter. Each entry must
 * have cloneurl and branch. Optional build settings are passed through as given and are null when
 * absent. The resulting requests, together with the --save flag, go to
 * CloneRepositoryRequest.cloneAll.
 */
package io.moderne.cli.commands.git.clone;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import picocli.CommandLine;

@CommandLine.Command(name = "json",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Clones the repositories listed in a JSON file.",
        description = "The JSON file should consist of an array of repositories with the required keys @|bold cloneUrl| and @|bold branch|@ and any number of optional keys. The optional keys are @|bold changeset, java, jvmOpts, mavenArgs, gradleArgs, bazelRule|@.")
public class Json extends CloneCommand {

    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @CommandLine.Parameters(index = "1", description = "The path to a JSON file containing repositories to clone.")
    private Path json;

    /**
     * Passed to cloneAll as its save argument so per-repository settings from the file can be
     * written to a .modernecfg.
     */
    @CommandLine.Option(names = "--save", description = "Any per repository configuration should be placed in a @|bold .modernecfg|@ which can be committed to source control.",  defaultValue = "false")
    boolean save;

    @Override
    public void run() {
        printAction("Reading JSON file");

        // Checked first so a wrong path gets a clear message instead of a Jackson IOException.
        if (!Files.exists(json)) {
            throw new CommandException("JSON file " + json + " does not exist");
        }

        List<CloneRepositoryRequest> repositories = readRepositories(json);
        spec.commandLine().getOut().printf("JSON file contains %d repositories%n", repositories.size());

        CloneRepositoryRequest.cloneAll(repositories, this, cloneOptions, save, metadataOnly);
    }

    private static List<CloneRepositoryRequest> readRepositories(Path json) {
        ObjectMapper mapper = new ObjectMapper();
        // a single repository object is accepted as a one-element array
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

        try {
            List<CloneRepositoryRequest> requests = new ArrayList<>();

            // Keys are lowercased into a new map, so cloneUrl, CloneURL and cloneurl all match. If
            // two keys differ only in case, one of them overwrites the other.
            List<Map<String, String>> repos = mapper.readValue(
                    json.toFile(), new TypeReference<List<Map<String, String>>>() {
                    }).stream()
                    .map(values -> {
                        Map<String, String> lowercase = new HashMap<>();
                        values.forEach((k, v) -> lowercase.put(k.toLowerCase(), v));
                        return lowercase;
                    })
                    .collect(Collectors.toList());

            for(Map<String, String> values : repos) {
                // The whole file is rejected at the first entry that lacks either key, before any
                // repository is cloned.
                if(!values.containsKey("cloneurl") || !values.containsKey("branch")) {
                    throw new CommandException("Each repository must contain a 'cloneurl' and 'branch'");
                }

                // No second URL is known for a JSON entry, so that argument is null. Optional keys
                // missing from the entry arrive as null from Map.get.
                requests.add(new CloneRepositoryRequest(
                        values.get("cloneurl"),
                        null,
                        values.get("branch"),
                        values.get("changeset"),
                        values.get("java"),
                        values.get("jvmopts"),
                        values.get("mavenargs"),
                        values.get("gradleargs"),
                        values.get("bazelrule")
                ));
            }
            return requests;

        } catch (IOException e) {
            // Both unreadable files and JSON that does not fit a list of string maps end up here
            // as a single command error.
            throw new CommandException("Unable to read from JSON", e);
        }
    }
}
