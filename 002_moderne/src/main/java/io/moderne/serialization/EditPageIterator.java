/*
 * Walks stored edit pages one edit at a time. For each .map file it reads the edit list and the
 * LSTs from the matching .lst file, wraps both in an EditPage, and yields the page's edits with
 * that page attached. A page filter gets the page's zero-based position among all pages read, and
 * an edit filter gets the edit's position within its page. hasNext looks ahead and holds the edit
 * it found until next or takeNextEdit hands it out, so repeated hasNext calls skip nothing.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;

import io.micrometer.core.instrument.Timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.commons.compress.compressors.CompressorException;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

final class EditPageIterator implements Iterator<ModerneLargeSourceSet$Edit> {

    private final Iterator<File> files;
    private final BiPredicate<Integer, EditPage> pageFilter;
    private final BiPredicate<Integer, ModerneLargeSourceSet$Edit> editFilter;

    /**
     * Position of the last page loaded, counting pages the filter rejected too; it starts at -1
     * and is pre-incremented, so the first page is 0.
     */
    int pageIndex;

    @Nullable
    private Iterator<ModerneLargeSourceSet$Edit> editIterator;
    /**
     * Number of edits on the current page already passed to the edit filter; once an edit is
     * yielded this is one past its index, so callers read editIndex - 1.
     */
    int editIndex;

    @Nullable
    private EditPage currentPage;

    @Nullable
    private ModerneLargeSourceSet$Edit nextEdit;

    private ModerneLargeSourceSet owner;

    EditPageIterator(final @Nullable ModerneLargeSourceSet owner, List<File> pages,
                     BiPredicate<Integer, EditPage> pageFilter, BiPredicate<Integer, ModerneLargeSourceSet$Edit> editFilter) {
        this.owner = owner;
        this.pageIndex = -1;
        this.files = pages == null ? Collections.emptyIterator() : pages.iterator();
        this.pageFilter = pageFilter;
        this.editFilter = editFilter;
    }

    EditPageIterator(final @Nullable ModerneLargeSourceSet owner, List<File> pages) {
        this(owner, pages, (i, item) -> true, (i, item) -> true);
    }

    @Override
    public boolean hasNext() {
        advanceToEdit();
        return nextEdit != null;
    }

    @Override
    public ModerneLargeSourceSet$Edit next() {
        return takeNextEdit();
    }

    public ModerneLargeSourceSet$Edit takeNextEdit() {
        advanceToEdit();
        if (nextEdit == null) {
            throw new IndexOutOfBoundsException("No more edits available");
        }
        ModerneLargeSourceSet$Edit toReturn = nextEdit;
        nextEdit = null;
        return toReturn;
    }

    private void advanceToEdit() {
        if (nextEdit != null) {
            return;
        }

        while (true) {
            advanceToPage();

            if (currentPage == null || editIterator == null) {
                return;
            }

            while (editIterator.hasNext()) {
                ModerneLargeSourceSet$Edit edit = editIterator.next();
                // attach the page the edit was loaded from
                edit.page = currentPage;
                if (editFilter.test(editIndex++, edit)) {
                    nextEdit = edit;
                    return;
                }
            }
        }
    }

    private void advanceToPage() {
        // Keeps the current page while it still has edits; an exhausted or absent page lets the
        // loop load the next file.
        if (currentPage != null && editIterator != null && editIterator.hasNext()) {
            return;
        }

        while (files.hasNext()) {
            File mapFile = files.next();
            // The LST file is the sibling with .map replaced by .lst, e.g. page1.map pairs with
            // page1.lst.
            File lstFile = mapFile.toPath().resolveSibling(mapFile.getName().replace(".map", ".lst")).toFile();
            try (FileInputStream lst = new FileInputStream(lstFile)) {
                Timer.Sample sample = Timer.start();
                List<ModerneLargeSourceSet$Edit> fromLines = owner.treeSerializer.getMapper().readValue(mapFile,
                        new TypeReference<List<ModerneLargeSourceSet$Edit>>() {
                        });
                List<SourceFile> toLsts = owner.treeSerializer.read(lst);
                sample.stop(ModerneLargeSourceSet.pageLoadTimer);

                currentPage = new EditPage(fromLines, toLsts);
                editIterator = currentPage.getEdits().iterator();
                editIndex = 0;

                // Both files are already read before the filter runs, so a rejected page still
                // costs a full load; rejection just lets the loop go on to the next file.
                if (pageFilter.test(++pageIndex, currentPage)) {
                    return;
                }
            } catch (IOException | CompressorException e) {
                // I/O and decompression failures are rethrown unchecked because Iterator methods
                // cannot declare them.
                throw new RuntimeException(e);
            }
        }

        currentPage = null;
        editIterator = null;
    }
}
