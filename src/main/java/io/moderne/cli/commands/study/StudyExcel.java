/*
 * Converts each organization's merged CSV, written earlier in the walk by StudyCsv, into an .xlsx
 * file beside it in the organization's run directory. Organizations that already have the
 * workbook, or that have no CSV, are skipped.
 */
package io.moderne.cli.commands.study;

import io.moderne.cli.commands.CsvToExcel;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class StudyExcel extends OrganizationWalkingCommand.OrganizationWalkingAction {

    private final Study study;

    public StudyExcel(Study command) {
        super(command, "Converting to Excel for each organization", command::countOrganizations);
        this.study = command;
    }

    @Override
    public final TaskResult visitOrganizationStart(OrganizationWalker task) {
        // File names come from study.dataTableFileName, so they match the names StudyCsv used for
        // the same table and group.
        Path orgPath = study.path.resolve(task.getRunPath(study.recipeRunId));
        return runStep(task, executor -> {
            Path output = orgPath.resolve(study.dataTableFileName(".csv"));
            Path excel = orgPath.resolve(study.dataTableFileName(".xlsx"));
            // The workbook check comes first, so an existing .xlsx is reused even when its CSV is
            // gone.
            if (Files.exists(excel)) {
                return executor.recordSkipped(
                        Hyperlinks.linkOrText(new Hyperlinks.Link("Data table", excel) + " already exists", "Data table already exists at " + Links.link(excel, study.path)));
            }
            if (Files.notExists(output)) {
                return executor.recordSkipped("No data table output for this organization");
            }

            try {
                // dataTableName has already been set to the chosen table's full name by
                // Study.prepare(), and an empty list is passed as the last argument.
                CsvToExcel csvToExcel = new CsvToExcel(output.toAbsolutePath().normalize(), study.path.toAbsolutePath().normalize(),
                        excel, study.dataTableName, List.of());
                csvToExcel.convert(executor);
                return executor.recordSuccess(
                        Hyperlinks.linkOrText(new Hyperlinks.Link("Data table", excel) + " produced", "Data table produced at " + Links.link(excel, study.path))
                );
            } catch (Throwable t) {
                return executor.recordFailed(t);
            }
        });
    }

}
