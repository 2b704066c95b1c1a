package io.moderne.cli.commands.task;

/**
 * Events that drive progress output layout.
 */
enum EventType {
    Indent,
    Unindent,
    HalfIndent, /* Half an indent */
    HalfUnindent, /* Half an unindent */
    BlankLine,
    IntermediateResult, /* Intermediate result of a task */
}
