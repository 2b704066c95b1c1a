/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): the parse
 * tree of a template (text, actions, if/with/range, template calls and their pipelines).
 */
package io.github.verils.gotemplate;

import java.util.List;

final class Nodes {
    private Nodes() {
    }

    interface Node {
    }

    record ListNode(List<Node> nodes) implements Node {
    }

    record TextNode(String text) implements Node {
    }

    record ActionNode(int line, String source, Pipe pipe) implements Node {
    }

    enum Control {IF, WITH, RANGE}

    record ControlNode(Control kind, int line, String source, Pipe pipe, ListNode body,
                       ListNode elseBody) implements Node {
    }

    record TemplateNode(int line, String source, String name, Pipe pipe) implements Node {
    }

    record BreakNode() implements Node {
    }

    record ContinueNode() implements Node {
    }

    /**
     * {@code $a, $b := cmd | cmd}; {@code assign} when the variables are set with '=' rather than declared.
     */
    record Pipe(List<String> vars, boolean assign, List<Command> commands) {
    }

    record Command(List<Arg> args) {
    }

    interface Arg {
    }

    /**
     * {@code .A.B}; an empty path is dot itself.
     */
    record FieldArg(List<String> path) implements Arg {
    }

    record VariableArg(String name, List<String> path) implements Arg {
    }

    record FunctionArg(String name) implements Arg {
    }

    record LiteralArg(Object value) implements Arg {
    }

    record PipeArg(Pipe pipe, List<String> path) implements Arg {
    }

    static boolean isEmpty(ListNode list) {
        for (Node n : list.nodes()) {
            if (!(n instanceof TextNode t) || !t.text().isBlank()) {
                return false;
            }
        }
        return true;
    }
}
