/*
 * Immutable holder that pairs a source file with the group it came from and the index of the LST
 * it was read from within that group. A consumer can use it to tell which LST a file belongs to
 * and to skip by that position. Equality and hashing cover all three values, and a null group or
 * source file is allowed.
 */
package io.moderne.serialization.sourcefile;

import org.openrewrite.SourceFile;

final class SourceFileGroup {
    private final String group;
    /**
     * Position of the LST within its group; together with the group it identifies one LST.
     */
    private final int lstIndex;
    private final SourceFile sourceFile;

    public SourceFileGroup(final String group, final int lstIndex, final SourceFile sourceFile) {
        this.group = group;
        this.lstIndex = lstIndex;
        this.sourceFile = sourceFile;
    }

    public final String getGroup() {
        return group;
    }

    public final int getLstIndex() {
        return lstIndex;
    }

    public final SourceFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public final boolean equals(final Object o) {
        // The index is compared first because it is the cheapest check; group and source file then
        // compare through equals, and two nulls count as equal.
        if (o == this) return true;
        if (!(o instanceof SourceFileGroup)) return false;
        final SourceFileGroup other = (SourceFileGroup) o;
        if (this.lstIndex != other.lstIndex) return false;
        final Object this$group = this.group;
        final Object other$group = other.group;
        if (this$group == null ? other$group != null : !this$group.equals(other$group)) return false;
        final Object this$sourceFile = this.sourceFile;
        final Object other$sourceFile = other.sourceFile;
        if (this$sourceFile == null ? other$sourceFile != null : !this$sourceFile.equals(other$sourceFile)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in as result * 59 plus its hash, with 43 standing in for a null
        // field; for lstIndex 2 the first step gives 1 * 59 + 2 = 61.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.lstIndex;
        final Object $group = this.group;
        result = result * PRIME + ($group == null ? 43 : $group.hashCode());
        final Object $sourceFile = this.sourceFile;
        result = result * PRIME + ($sourceFile == null ? 43 : $sourceFile.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "SourceFileBuffer.SourceFileGroup(group=" + this.group + ", lstIndex=" + this.lstIndex + ", sourceFile=" + this.sourceFile + ")";
    }
}
