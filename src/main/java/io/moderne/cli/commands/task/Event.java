/*
 * An immutable pair of an event kind and an optional message. The shared constants cover kinds
 * that carry no message, so those instances are reused rather than rebuilt.
 */
package io.moderne.cli.commands.task;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
class Event {
    public static Event indent = new Event(EventType.Indent, null);
    public static Event unindent = new Event(EventType.Unindent, null);
    public static Event halfIndent = new Event(EventType.HalfIndent, null);
    public static Event halfUnindent = new Event(EventType.HalfUnindent, null);
    public static Event blankLine = new Event(EventType.BlankLine, null);

    EventType eventType;
    @Nullable
    String message;
}
