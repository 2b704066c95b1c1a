/*
 * Provides a Changeset whose results are read from paged edit files on demand instead of being
 * held in memory. With neither an errors-only nor a path filter, sizes come from precomputed
 * counts and pages are located by those counts; otherwise the constructor scans every edit once
 * and keeps the page and edit positions of the matches. getPage returns error entries ahead of
 * ordinary edits, and each result is rebuilt by pairing edits with source files walked through the
 * LST iterator. A first page can be cached at construction, and the invisible-edit count is
 * computed on first request.
 */
package io.moderne.serialization;

import io.moderne.serialization.lst.LstIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

import org.openrewrite.Changeset;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * A Changeset implementation that loads results on demand from disk.
 */
public final class PagedChangeset implements Changeset {
	private ModerneLargeSourceSet sourceSet;
    private final int totalSize;
    private final int errorCount;
    private final @Nullable List<PageMatch> errorMatches;
    private final @Nullable List<PageMatch> editMatches;
    private @Nullable final List<Result> cachedPage;
    /**
     * Null until invisibleSize first runs.
     */
    private @Nullable Integer invisibleCount;

    public PagedChangeset(ModerneLargeSourceSet sourceSet, PageFilter filter) {
        this.sourceSet = sourceSet;
        List<PageMatch> editMatches = null;
        List<PageMatch> errorMatches = null;
        int editCount;
        // Either filter forces a full scan; leaving editMatches and errorMatches null marks the
        // unfiltered case for fillPage.
        if (!Boolean.TRUE.equals(filter.getErrorsOnly()) && filter.getPathFilter() == null) {
            editCount = sourceSet.editCounts.getEditCount();
            this.errorCount = sourceSet.editCounts.getErrorCount();
        } else {
            editMatches = new ArrayList<>();
            errorMatches = new ArrayList<>();
            collectMatches(errorMatches, sourceSet.errorEditFiles, filter, true);
            collectMatches(editMatches, sourceSet.editFiles, filter, false);
            this.errorCount = errorMatches.size();
            editCount = editMatches.size();
        }

        this.editMatches = editMatches;
        this.errorMatches = errorMatches;

        // Errors take positions 0 to errorCount-1 and ordinary edits follow them.
        this.totalSize = errorCount + editCount;

        // Runs only after every field that getPage reads has been set; cachedPage itself is still
        // null at this point, so this call reads from disk.
        cachedPage = sourceSet.cachedPageSize > 0 ? getPage(0, sourceSet.cachedPageSize) : null;
    }

    private void collectMatches(List<PageMatch> editMatches, @Nullable List<File> editPages,
                                 PageFilter filter, boolean errorFiles) {
        // Uses the accept-all iterator over the full file list, so pageIndex and editIndex match
        // the positions fillPage later sees when it iterates the same list.
        EditPageIterator editIter = new EditPageIterator(sourceSet, editPages);

        if (!editIter.hasNext()) {
            return;
        }

        while (editIter.hasNext()) {
            ModerneLargeSourceSet.Edit edit = editIter.takeEdit();
            // A path filter is compared lower-cased against the lower-cased path; errorsOnly keeps
            // only error-file entries, with or without a path filter.
            if ((filter.getPathFilter() == null ||
                    Objects.requireNonNull(edit.getIdentifyingPath()).toLowerCase().contains(filter.getPathFilter().toLowerCase())) &&
                    (!Boolean.TRUE.equals(filter.getErrorsOnly()) || errorFiles)) {
                // editIndex was already incremented past the accepted edit, hence the -1: the
                // third edit of a page leaves editIndex at 3 and is stored as 2.
                editMatches.add(new PageMatch(editIter.pageIndex, editIter.editIndex - 1));
            }
        }
    }

    @Override
    public int size() {
        return totalSize;
    }

    /**
     * Computed once and then reused; on the first call every error and edit file is read in full,
     * whatever filter built this changeset.
     */
    public int invisibleSize() {
        if (invisibleCount == null) {
            invisibleCount = 0;
            try {
                countInvisible(sourceSet.errorEditFiles);
                countInvisible(sourceSet.editFiles);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return invisibleCount;
    }

    private void countInvisible(@Nullable List<File> edits) throws IOException {
        if (edits == null) {
            return;
        }

        for (File editFile : edits) {
            List<ModerneLargeSourceSet.Edit> pageEdits = (List<ModerneLargeSourceSet.Edit>) (List) sourceSet.serializer.getMapper()
                    .readValue(editFile, new EditListType(this));
            for (ModerneLargeSourceSet.Edit edit : pageEdits) {
                if (edit.isInvisible()) {
                    if (invisibleCount == null) {
                        invisibleCount = 0;
                    }
                    invisibleCount++;
                }
            }
        }
    }

    @Override
    public List<Result> getPage(int offset, int count) {
        // The cache is used only when it is strictly longer than offset+count, so a request that
        // reaches exactly its end is read from disk.
        if (cachedPage != null && cachedPage.size() > offset + count) {
            return cachedPage.subList(offset, Math.min(cachedPage.size(), offset + count));
        }

        // Pull errors first, then collect the remaining page results from pages
        List<Result> results = new ArrayList<>(count);
        fillPage(results, sourceSet.errorEditFiles, errorMatches, offset, count);
        // count stays the total page size, and fillPage stops once results reaches it, so this
        // call only adds what the error pass left. With errorCount 5, offset 3 and count 4, errors
        // 3 and 4 are added, then edits 0 and 1.
        fillPage(results, sourceSet.editFiles, editMatches, Math.max(0, offset - errorCount), count);

        return results;
    }

    @SuppressWarnings("ConstantConditions")
    private void fillPage(List<Result> results, @Nullable List<File> editPages, @Nullable List<PageMatch> pageFilter,
                          int offset, int count) {
        if (editPages == null || count == 0) {
            return;
        }

        EditPageIterator editIter;
        if (pageFilter == null) {
            // With page counts 4 and 6 and offset 7, page 0 ends at 4, so the loop stops at page 1
            // with pageEditStart 4; an offset past the last page leaves pageIndex at
            // editPages.size() and an empty sub-list.
            int pageIndex = 0;
            int pageEditStart = 0;
            // Determine which page contains offset
            for (File page : editPages) {
                int pageEdits = sourceSet.editCounts.countEdits(page);
                if (offset < pageEditStart + pageEdits) {
                    break;
                }
                pageIndex++;
                pageEditStart += pageEdits;
            }

            // Iterate in order and skip the edits before offset on the first page
            final AtomicInteger editSkip = new AtomicInteger(offset - pageEditStart);
            List<File> subPages = editPages.subList(pageIndex, editPages.size());
            editIter = new EditPageIterator(sourceSet, subPages, (p, state) -> true, (ei, e) -> editSkip.decrementAndGet() < 0);
        } else {
            if (pageFilter.isEmpty()) {
                return;
            }

            // index walks the match list starting at offset; once it passes the end, both filters
            // reject everything.
            AtomicInteger index = new AtomicInteger(offset);
            // The page filter accepts the page holding the current match; the edit filter accepts the
            // matching edit and moves on to the next match.
            BiPredicate<Integer, PageState> pageIter = (pageIndex, state) -> pageFilter.size() > index.get() && (int) pageIndex == pageFilter.get(index.get()).getPageIndex();

            BiPredicate<Integer, ModerneLargeSourceSet.Edit> editPredicate = (editIndex, edit) -> {
                if (pageFilter.size() > index.get() && (int) editIndex == pageFilter.get(index.get()).getEditIndex()) {
                    index.incrementAndGet();
                    return true;
                }
                return false;
            };

            // The full file list is passed so that page indices agree with those stored by
            // collectMatches.
            editIter = new EditPageIterator(sourceSet, editPages, pageIter, editPredicate);
        }

        if (!editIter.hasNext()) {
            return;
        }

        ModerneLargeSourceSet.Edit edit = editIter.takeEdit();

        // Created files have no before state, so they become results straight from their after
        // value without a source-file lookup.
        while (edit instanceof CreateEdit && results.size() < count) {
            results.add(new Result(null, Objects.requireNonNull(edit.getAfter())));
            if (!editIter.hasNext()) {
                return;
            }
            edit = editIter.takeEdit();
        }

        if (results.size() == count) {
            return;
        }

        // Source files are scanned from the start on each call, and edits must come in the same
        // order, because the current edit changes only after a source file at its LST index and
        // group with an equal path is found.
        LstIterator sourceSetIterator = sourceSet.sourceFiles.iterator(false);

        SourceFile src;
        while (sourceSetIterator.hasNext() && (src = sourceSetIterator.nextSourceFile()) != null) {
            int index = sourceSetIterator.getIndex();
            String group = sourceSetIterator.getGroup();

            if (edit.getLstIndex() == index && edit.getLstGroup().equals(group)) {
                if (src.getSourcePath().toString().equals(edit.getBeforePath())) {
                    // A Delete yields a result with no after file and keeps the recipes that
                    // caused the deletion.
                    results.add(edit instanceof ModerneLargeSourceSet.Edit.Delete ?
                            new Result(src, null, (((ModerneLargeSourceSet.Edit.Delete) edit).getRecipesThatMadeChanges())) :
                            new Result(src, Objects.requireNonNull(edit.getAfter()))
                    );

                    if (results.size() >= count) {
                        return;
                    }

                    edit = editIter.hasNext() ? editIter.takeEdit() : null;
                    if (edit == null) {
                        return;
                    }

                    // When the next edit sits at a different LST index or group, advanceIndex or
                    // advanceGroup is called before the next source file is read.
                    if (edit.getLstIndex() != index) {
                        sourceSetIterator.advanceIndex();
                    }
                    if (!edit.getLstGroup().equals(group)) {
                        sourceSetIterator.advanceGroup();
                    }
                }
            } else if (edit.getLstIndex() != index && edit.getLstGroup().equals(group)) {
                if (src.getSourcePath().toString().equals(edit.getBeforePath())) {
                    // A file whose group and path match the current edit but whose index does not
                    // is counted in lstIndexMismatches and is not added to the results.
                    ModerneLargeSourceSet.lstIndexMismatches.increment();
                }
            }
        }
    }
}
