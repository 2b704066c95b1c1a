/*
 * Presents the stored edits of a ModerneLargeSourceSet as a paged list of Results, with error
 * edits first and the other edits after them. With a path or errors-only filter, the constructor
 * reads every edit once and records the page and edit position of each match. Without such a
 * filter, the sizes come from the owner's stored edit counts. getPage fills a page from the error
 * files and then from the other files, finding edits through an EditPageIterator and pairing them
 * with LSTs by scanning the owner's LST store forward.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrewrite.Changeset;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * A changeset whose results are read page by page from the stored edit files
 * of a {@link ModerneLargeSourceSet}, pairing each edit with the LST it applies to.
 */
public final class LargeSourceChangeset implements Changeset {
    private ModerneLargeSourceSet owner;

    /**
     * The number of results taken from the error edit files.
     */
    private final int primaryCount;

    /**
     * The number of results taken from the error edit files and the other edit files.
     */
    private final int totalCount;

    /**
     * Computed on the first invisibleSize call and kept afterwards.
     */
    @Nullable
    private Integer invisibleCount;

    /**
     * The positions of the edits in the error edit files that match the filter, or null when unfiltered.
     */
    @Nullable
    private final List<EditPosition> primaryMatches;

    /**
     * The positions of the edits in the other edit files that match the filter, or null when unfiltered.
     */
    @Nullable
    private final List<EditPosition> secondaryMatches;

    /**
     * The first initialPageSize results, read once at construction; null when that size is zero or
     * less.
     */
    @Nullable
    private final List<Result> cachedPage;

    public LargeSourceChangeset(final ModerneLargeSourceSet owner, EditFilter filter) {
        this.owner = owner;
        // Only these two settings cause matching; when neither is set, no edit is read here.
        boolean match = Boolean.TRUE.equals(filter.getOnlyErrors()) || filter.getPath() != null;
        if (match) {
            primaryMatches = new ArrayList<>();
            secondaryMatches = new ArrayList<>();
            collectMatches(primaryMatches, owner.errorEditFiles, filter, true);
            collectMatches(secondaryMatches, owner.editFiles, filter, false);
            primaryCount = primaryMatches.size();
            totalCount = primaryCount + secondaryMatches.size();
        } else {
            primaryMatches = null;
            secondaryMatches = null;
            primaryCount = owner.editCounts.errorCount();
            totalCount = primaryCount + owner.editCounts.editCount();
        }

        // cachedPage is still null while getPage runs here, so this first page is read from the
        // files.
        cachedPage = owner.initialPageSize > 0 ?
                getPage(0, owner.initialPageSize) :
                null;
    }

    /**
     * Reads every edit of the given files in order and appends the position of each one that
     * passes the filter.
     */
    private void collectMatches(List<EditPosition> editFilterMatches, @Nullable List<File> storedEdits, EditFilter filter, boolean isError) {
        EditPageIterator edits = new EditPageIterator(owner, storedEdits);
        if (!edits.hasNext()) {
            return;
        }

        while (edits.hasNext()) {
            ModerneLargeSourceSet$Edit edit = edits.takeNextEdit();
            // Case-insensitive substring match, e.g. a filter of Src/Main matches
            // src/main/java/A.java; an edit with no identifying path fails with a
            // NullPointerException.
            if (filter.getPath() != null) {
                // The path filter is lower-cased and compared against the lower-cased path.
                if (!Objects.requireNonNull(edit.getIdentifyingPath()).toLowerCase().contains(filter.getPath().toLowerCase())) {
                    continue;
                }
            }
            // With onlyErrors set, non-error edits never match, so secondaryMatches stays empty
            // and totalCount equals primaryCount.
            if (Boolean.TRUE.equals(filter.getOnlyErrors()) && !isError) {
                // we only want error edits
                continue;
            }
            // editIndex was post-incremented when this edit passed the iterator's filter, so
            // editIndex - 1 is its index within page pageIndex; fillPage uses the same numbering
            // because both iterate the full file list.
            editFilterMatches.add(new EditPosition(edits.pageIndex, edits.editIndex - 1));
        }
    }

    @Override
    public int size() {
        return totalCount;
    }

    public int invisibleSize() {
        if (invisibleCount == null) {
            invisibleCount = 0;
            try {
                countInvisible(owner.errorEditFiles);
                countInvisible(owner.editFiles);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return invisibleCount;
    }

    private void countInvisible(@Nullable List<File> storedEdits) throws IOException {
        if (storedEdits == null) {
            return;
        }

        for (File file : storedEdits) {
            // Each file is parsed as a plain edit list, and no LST file is opened.
            for (ModerneLargeSourceSet$Edit edit : owner.treeSerializer.getMapper().readValue(file,
                    new TypeReference<List<ModerneLargeSourceSet$Edit>>() {
                    })) {
                if (edit.isInvisible()) {
                    invisibleCount = invisibleCount == null ? 1 : invisibleCount + 1;
                }
            }
        }
    }

    @Override
    public List<Result> getPage(int offset, int pageSize) {
        // The cache serves a request only when it holds more entries than offset + pageSize, e.g.
        // 50 cached entries serve offset 0 with size 20 but not offset 30 with size 20, which is
        // read from the files again.
        if (cachedPage != null && cachedPage.size() > offset + pageSize) {
            return cachedPage.subList(offset, Math.min(cachedPage.size(), offset + pageSize));
        }

        List<Result> page = new ArrayList<>(pageSize);
        // Both calls append to the same list and stop once it holds pageSize results, so the
        // second call only tops up what the first left.
        fillPage(page, owner.errorEditFiles, primaryMatches, offset, pageSize);
        // Secondary positions follow the primary ones: with primaryCount 5 and offset 8, the first
        // call finds nothing at position 8 and this call starts at its position 3; with offset 2
        // it starts at 0.
        fillPage(page, owner.editFiles, secondaryMatches, Math.max(0, offset - primaryCount), pageSize);

        return page;
    }

    private void fillPage(List<Result> page, @Nullable List<File> editFiles, @Nullable List<EditPosition> pageFilter, int start, int pageSize) {
        // A missing file list or a page size of zero adds nothing.
        if (editFiles == null || pageSize == 0) {
            return;
        }

        EditPageIterator edits;
        if (pageFilter == null) {
            // seek to the nth edit
            int remainingEdits = 0;
            int skipPages = 0;
            // Seeks by the files' stored counts to the first file holding position start, e.g.
            // counts 4 and 6 with start 7 skip the first file and leave 3 edits to skip in the
            // second.
            for (File f : editFiles) {
                int es = owner.editCounts.countEdits(f);
                if (start < remainingEdits + es) {
                    break;
                }
                remainingEdits += es;
                skipPages++;
            }
            final AtomicInteger remainingEditsToSkip = new AtomicInteger(start - remainingEdits);

            edits = new EditPageIterator(owner, editFiles.subList(skipPages, editFiles.size()),
                    (i, p) -> true,
                    (i, e) -> {
                        // Rejects the first remainingEditsToSkip edits, and once the counter is
                        // negative every later edit passes, e.g. a skip of 3 rejects at 2, 1 and 0
                        // and accepts from -1 on.
                        if (remainingEditsToSkip.decrementAndGet() < 0) {
                            return true;
                        }
                        return false;
                    }
            );
        } else {
            // An empty match list means this part contributes no results.
            if (pageFilter.isEmpty()) {
                return;
            }
            // Index into the match list of the next wanted position, beginning at start.
            final AtomicInteger pageFilterIndex = new AtomicInteger(start);
            edits = new EditPageIterator(owner, editFiles,
                    (i, p) -> {
                        // A page is used only if it is the page of the next wanted position, so
                        // pages with no wanted edit are skipped whole.
                        if (pageFilter.size() > pageFilterIndex.get() && i == pageFilter.get(pageFilterIndex.get()).pageIndex()) {
                            return true;
                        } else {
                            return false;
                        }
                    },
                    (i, e) -> {
                        // Accepts the edit whose index within its page equals that of the next
                        // wanted position, then moves on to the position after it.
                        if (pageFilter.size() > pageFilterIndex.get() && i == pageFilter.get(pageFilterIndex.get()).editIndex()) {
                            pageFilterIndex.incrementAndGet();
                            return true;
                        } else {
                            return false;
                        }
                    });
        }

        if (!edits.hasNext()) {
            return;
        }

        ModerneLargeSourceSet$Edit edit = edits.takeNextEdit();

        // edits of files that have no before state come first and need no LST
        while (edit instanceof AddedFileEdit && page.size() < pageSize) {
            // Added files have no before state, so their Result has a null before.
            page.add(new Result(null, Objects.requireNonNull(edit.getAfter())));
            if (!edits.hasNext()) {
                return;
            }
            edit = edits.takeNextEdit();
        }

        // The page was filled by added files alone, so no LST needs to be read.
        if (page.size() == pageSize) {
            return;
        }

        // Opens the LST store from its start; edits are paired with LSTs in store order, and the
        // scan only moves forward.
        io.moderne.serialization.internal.LstIterator lsts = owner.lstStore.iterator(false);
        while (lsts.hasNext()) {
            SourceFile lst = lsts.nextSourceFile();
            if (lst == null) {
                break;
            }

            int lstIdx = lsts.currentLstIndex();
            String lstGroup = lsts.currentLstGroup();

            // An edit applies to an LST when its index and group equal the iterator's current ones
            // and its before path equals the LST's source path.
            if (edit.getLstIndex() == lstIdx && edit.getLstGroup().equals(lstGroup)) {
                if (lst.getSourcePath().toString().equals(edit.getBeforePath())) {
                    // A delete gives a Result with no after state that carries the recipes that
                    // made the change.
                    if (edit instanceof ModerneLargeSourceSet$Edit$Delete) {
                        page.add(new Result(
                                lst,
                                null,
                                ((ModerneLargeSourceSet$Edit$Delete) edit).getRecipesThatMadeChanges()
                        ));
                    } else {
                        page.add(new Result(lst, Objects.requireNonNull(edit.getAfter())));
                    }

                    if (page.size() >= pageSize) {
                        return;
                    }
                    // The next edit is tested against the LSTs that follow, not against the
                    // current one.
                    edit = edits.hasNext() ? edits.takeNextEdit() : null;
                    if (edit == null) {
                        // done scanning through the edits
                        return;
                    }

                    if (edit.getLstIndex() != lstIdx) {
                        lsts.skipLst();
                    }
                    if (!edit.getLstGroup().equals(lstGroup)) {
                        lsts.skipGroup();
                    }
                }
            } else if (edit.getLstIndex() != lstIdx && edit.getLstGroup().equals(lstGroup)) {
                // Same group and before path but a different index: such a pairing only increments
                // lstIndexMismatches and adds no Result.
                if (lst.getSourcePath().toString().equals(edit.getBeforePath())) {
                    ModerneLargeSourceSet.lstIndexMismatches.increment();
                }
            }
        }
    }
}
