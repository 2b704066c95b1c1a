/*
 * Renders two launcher scripts as text and writes them into the chosen directory, which is created
 * if needed. The shell script is marked executable where the file system supports POSIX
 * permissions. Both scripts embed absolute paths to the running Java binary and to every class
 * path entry, so they work from any working directory. Only the shell script recognises the debug
 * flag, and only as its first argument; it strips the flag before forwarding the remaining
 * arguments.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.StringJoiner;

import picocli.CommandLine;

/**
 * Writes the {@code modw} (POSIX shell) and {@code modw.cmd} (Windows) launchers into a directory. Each
 * starts this program with the Java runtime and class path it runs on now, and passes its own path as
 * {@code mod.script.path}, so help text names the command after the launcher (see
 * {@link io.moderne.cli.CommandName}). {@code modw --debug} (port 5005) or {@code modw --debug=<port>}
 * before the subcommand starts the JVM waiting for a debugger on localhost.
 */
@CommandLine.Command(
        name = "wrapper",
        header = "Writes the modw launchers into a directory.",
        description = "Writes the modw and modw.cmd launcher scripts, which start ${ROOT-COMMAND-NAME} with the " +
                "Java runtime and class path it runs on now.")
public class Wrapper implements Runnable {

    static final String MAIN_CLASS = "io.moderne.cli.commands.Mod";
    static final int DEFAULT_DEBUG_PORT = 5005;

    @CommandLine.Parameters(
            arity = "0..1",
            paramLabel = "<directory>",
            description = "The directory to write the launchers to. Default: the current directory.",
            defaultValue = ".")
    Path directory;

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @Override
    public void run() {
        Path dir = directory.toAbsolutePath().normalize();
        // java.home belongs to the runtime running now, so the launchers start the same JVM. The
        // Windows launcher is given this path with .exe appended.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // An unset class path becomes an empty string, and absoluteClassPath then yields an empty
        // class path.
        String classPath = absoluteClassPath(System.getProperty("java.class.path", ""));
        try {
            Files.createDirectories(dir);
            Path modw = dir.resolve("modw");
            Files.writeString(modw, shellLauncher(java, classPath));
            makeExecutable(modw);
            Files.writeString(dir.resolve("modw.cmd"), cmdLauncher(java + ".exe", classPath));
        } catch (IOException e) {
            throw new CommandException("Unable to write the launchers to " + dir, e);
        }
        spec.commandLine().getOut().println("Wrote modw and modw.cmd to " + dir);
        spec.commandLine().getOut().flush();
    }

    static String shellLauncher(String java, String classPath) {
        // With suspend=y, the JDWP agent halts the JVM before main until a debugger attaches, and
        // the address binds the port on localhost only.
        String debug = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=localhost:";
        // The case statement looks at $1 only. For example, --debug=8000 turns into address
        // localhost:8000 through the ${1#--debug=} prefix strip, and shift drops the flag so that
        // "$@" forwards the rest unchanged. Because exec replaces the shell, the script's exit
        // status is the JVM's.
        return "#!/bin/sh\n" +
               "# Starts mod. Written by 'mod wrapper'.\n" +
               "# 'modw --debug ...' or 'modw --debug=<port> ...' waits for a debugger before the command runs.\n" +
               "JVM_DEBUG=\n" +
               "case \"$1\" in\n" +
               "  --debug) JVM_DEBUG=\"" + debug + DEFAULT_DEBUG_PORT + "\"; shift ;;\n" +
               "  --debug=*) JVM_DEBUG=\"" + debug + "${1#--debug=}\"; shift ;;\n" +
               "esac\n" +
               "exec " + shQuote(java) + " $JVM_DEBUG \"-Dmod.script.path=$0\" -cp " + shQuote(classPath) +
               " " + MAIN_CLASS + " \"$@\"\n";
    }

    static String cmdLauncher(String java, String classPath) {
        // Lines end in CRLF for cmd.exe. %~f0 expands to the script's own full path and %*
        // forwards every argument. exit /b %ERRORLEVEL% hands the JVM's exit code back to the
        // caller.
        return "@echo off\r\n" +
               "rem Starts mod. Written by 'mod wrapper'.\r\n" +
               "\"" + java + "\" \"-Dmod.script.path=%~f0\" -cp \"" + classPath + "\" " + MAIN_CLASS + " %*\r\n" +
               "exit /b %ERRORLEVEL%\r\n";
    }

    /**
     * Relative entries are resolved against the current working directory at write time. With /w
     * as that directory, lib/a.jar becomes /w/lib/a.jar. Empty entries, such as those from an
     * empty class path or a doubled separator, are dropped.
     */
    private static String absoluteClassPath(String classPath) {
        StringJoiner joined = new StringJoiner(File.pathSeparator);
        for (String entry : classPath.split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                joined.add(Path.of(entry).toAbsolutePath().normalize().toString());
            }
        }
        return joined.toString();
    }

    private static String shQuote(String s) {
        // Single quotes stop every shell expansion. An embedded quote is closed, escaped and
        // reopened, so it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static void makeExecutable(Path file) throws IOException {
        try {
            // The current permissions are copied and only the three execute bits are added, so the
            // read and write bits stay as they were.
            Set<PosixFilePermission> permissions = EnumSet.copyOf(Files.getPosixFilePermissions(file));
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            permissions.add(PosixFilePermission.GROUP_EXECUTE);
            permissions.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file, permissions);
        } catch (UnsupportedOperationException e) {
            // Not a POSIX file system (Windows): modw.cmd needs no execute bit.
        }
    }
}
