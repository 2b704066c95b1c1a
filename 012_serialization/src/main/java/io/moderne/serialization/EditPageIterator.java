/*
 * Iterates edits stored on disk page by page, reading each edit file together with its sibling LST
 * file only after the previous page is used up. A page filter sees each loaded page with a running
 * page index, and an edit filter sees each edit with its index within the page; edits are returned
 * only from pages the page filter accepted and only if the edit filter also accepts them. hasNext
 * and next both go through prepareNextEdit, which buffers one accepted edit in nextEdit, so
 * repeated hasNext calls do not skip edits. pageIndex and editIndex stay readable after takeEdit,
 * so callers can record where an edit was found.
 */
package io.moderne.serialization;

import io.micrometer.core.instrument.Timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.commons.compress.compressors.CompressorException;
import org.openrewrite.internal.lang.Nullable;

final class EditPageIterator implements Iterator<ModerneLargeSourceSet.Edit> {
    private final Iterator<File> pendingFiles;
    private final BiPredicate<Integer, PageState> pageFilter;
    private final BiPredicate<Integer, ModerneLargeSourceSet.Edit> editFilter;
    private @Nullable PageState currentPage;
    private @Nullable Iterator<ModerneLargeSourceSet.Edit> editIterator;
    private ModerneLargeSourceSet.@Nullable Edit nextEdit;

    /**
     * Starts at -1 so the first page loaded gets index 0, and it counts every page read, including
     * pages the page filter rejects; editIndex is reset to 0 for each page and, once an edit is
     * accepted, sits one past that edit's position.
     */
    int pageIndex = -1;
    int editIndex;

	private ModerneLargeSourceSet sourceSet;

	EditPageIterator(@Nullable ModerneLargeSourceSet sourceSet, List<File> pages,
			BiPredicate<Integer, PageState> pageFilter, BiPredicate<Integer, ModerneLargeSourceSet.Edit> editFilter) {
		this.sourceSet = sourceSet;
        // A null page list gives an iterator with no edits.
        pendingFiles = pages == null ? Collections.emptyIterator() : pages.iterator();
        this.pageFilter = pageFilter;
        this.editFilter = editFilter;
    }

    EditPageIterator(@Nullable ModerneLargeSourceSet sourceSet, List<File> pages) {
        // Accepts every page and every edit.
        this(sourceSet, pages, (p, i) -> true, (p, i) -> true);
    }

    @Override
    public boolean hasNext() {
        prepareNextEdit();
        return nextEdit != null;
    }

    /**
     * next() delegates here, and when the pages are exhausted it throws IndexOutOfBoundsException
     * rather than NoSuchElementException; clearing nextEdit is what lets the following call move
     * on to a new edit.
     */
    public ModerneLargeSourceSet.Edit takeEdit() {
        prepareNextEdit();
        if (nextEdit == null) {
            throw new IndexOutOfBoundsException("No more edits available");
        }

        ModerneLargeSourceSet.Edit result = nextEdit;
        nextEdit = null;
        return result;
    }

    /**
     * Returns at once while an edit is already buffered, which keeps repeated hasNext calls from
     * consuming edits.
     */
    private void prepareNextEdit() {
        if (nextEdit != null) {
            return;
        }

        // When the current page has run out, the next page accepted by the page filter is read.
        // If that page yields nothing through the edit filter, the following pages are tried.
        while (true) {
            loadNextPage();
            if (currentPage == null || editIterator == null) {
                return;
            }

            while (editIterator.hasNext()) {
                ModerneLargeSourceSet.Edit edit = editIterator.next();
                // Each edit is tied to the page it came from before the filter sees it, so
                // rejected edits are tagged as well.
                edit.page = currentPage;
                // The index is post-incremented, so the filter is given 0, 1, 2 and so on in page
                // order.
                if (editFilter.test(editIndex++, edit)) {
                    nextEdit = edit;
                    return;
                }
            }
        }
    }

    private void loadNextPage() {
        // Keeps the current page while its iterator still has edits; a new page is read only once
        // it is exhausted.
        if (currentPage != null && editIterator != null && editIterator.hasNext()) {
            return;
        }

        while (pendingFiles.hasNext()) {
            File edits = pendingFiles.next();
            // The LST file is the sibling whose name has .map replaced by .lst, so page-3.map is
            // paired with page-3.lst.
            File sourceIndex = edits.toPath().resolveSibling(edits.getName().replace(".map", ".lst")).toFile();
            try (FileInputStream lstIn = new FileInputStream(sourceIndex)) {
                Timer.Sample pageSample = Timer.start();
                List editPage = (List) sourceSet.serializer.getMapper().readValue(edits, new PageListType(this));
                List lstPage = sourceSet.serializer.read(lstIn);
                pageSample.stop(ModerneLargeSourceSet.pageReadTimer);

                currentPage = new PageState(editPage, lstPage);
                editIterator = currentPage.getEdits().iterator();
                editIndex = 0;

                // The index is incremented before the test, so it advances even for rejected
                // pages; a rejected page is dropped and the loop reads the next file.
                if (pageFilter.test(++pageIndex, currentPage)) {
                    return;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Clearing both fields tells prepareNextEdit that no pages remain.
        currentPage = null;
        editIterator = null;
    }

    @Override
    public ModerneLargeSourceSet.Edit next() {
        return takeEdit();
    }
}
