/*
 * Stand-in for the trigrep library: runs a query over open shards.
 */
package io.moderne.trigrep.v3.shard.search;

import io.moderne.trigrep.query.And;
import io.moderne.trigrep.query.CountLimit;
import io.moderne.trigrep.query.Filter;
import io.moderne.trigrep.query.Not;
import io.moderne.trigrep.query.Or;
import io.moderne.trigrep.query.Query;
import io.moderne.trigrep.query.SelectFile;
import io.moderne.trigrep.query.Term;
import io.moderne.trigrep.search.ContextLine;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.LineMatch;
import io.moderne.trigrep.search.SearchOptions;
import io.moderne.trigrep.search.SearchResult;
import io.moderne.trigrep.v3.shard.Trigrams;
import io.moderne.trigrep.v3.shard.read.IndexData;
import org.jspecify.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Searches shards in order. For each shard the trigram postings narrow the documents to
 * candidates, then the query is evaluated on each candidate's name, metadata and content.
 * Documents marked superseded are skipped. The search stops once
 * {@link SearchOptions#getMaxMatches()} files have matched. A {@link CountLimit} is not
 * applied here (its limit is the caller's to use); a {@link SelectFile} drops line matches.
 */
public final class Searcher {
    private final List<IndexData> shards;
    private final SearchOptions options;

    private Searcher(List<IndexData> shards, SearchOptions options) {
        this.shards = shards;
        this.options = options;
    }

    public static Searcher forShards(List<IndexData> shards, SearchOptions options) {
        return new Searcher(List.copyOf(shards), options);
    }

    public SearchResult search(Query query) {
        long start = System.nanoTime();
        boolean filesOnly = false;
        Query core = query;
        while (true) {
            if (core instanceof CountLimit countLimit) {
                core = countLimit.getInner();
            } else if (core instanceof SelectFile selectFile) {
                filesOnly = true;
                core = selectFile.getInner();
            } else {
                break;
            }
        }

        List<FileMatch> files = new ArrayList<>();
        int searched = 0;
        int limit = options.getMaxMatches();
        shards:
        for (IndexData shard : shards) {
            searched++;
            BitSet candidates = candidates(shard, core);
            for (int doc = candidates.nextSetBit(0); doc >= 0; doc = candidates.nextSetBit(doc + 1)) {
                Doc d = new Doc(shard, doc);
                if (shard.isSuperseded(d.name)) {
                    continue;
                }
                Hits hits = new Hits();
                if (!eval(core, d, hits)) {
                    continue;
                }
                files.add(toFileMatch(d, hits, filesOnly));
                if (files.size() >= limit) {
                    break shards;
                }
            }
        }
        return SearchResult.of(files, searched, (System.nanoTime() - start) / 1_000_000L);
    }

    // ---- candidate selection ----

    private static BitSet all(IndexData shard) {
        BitSet set = new BitSet(shard.numFiles());
        set.set(0, shard.numFiles());
        return set;
    }

    private static BitSet candidates(IndexData shard, Query q) {
        if (q instanceof And and) {
            BitSet result = all(shard);
            for (Query child : and.children()) {
                result.and(candidates(shard, child));
            }
            return result;
        }
        if (q instanceof Or or) {
            BitSet result = new BitSet(shard.numFiles());
            for (Query child : or.children()) {
                result.or(candidates(shard, child));
            }
            return result;
        }
        if (q instanceof Term term) {
            return switch (term.target()) {
                case CONTENT -> contentCandidates(shard, term);
                case FILE_NAME -> nameCandidates(shard, term);
                case CONTENT_OR_FILE_NAME -> {
                    BitSet result = contentCandidates(shard, term);
                    result.or(nameCandidates(shard, term));
                    yield result;
                }
                case SYMBOL -> {
                    BitSet result = new BitSet(shard.numFiles());
                    for (int doc = 0; doc < shard.numFiles(); doc++) {
                        if (shard.symbolSections(doc).length > 0) {
                            result.set(doc);
                        }
                    }
                    yield result;
                }
            };
        }
        if (q instanceof CountLimit countLimit) {
            return candidates(shard, countLimit.getInner());
        }
        if (q instanceof SelectFile selectFile) {
            return candidates(shard, selectFile.getInner());
        }
        // Negations and metadata filters are checked per document.
        return all(shard);
    }

    private static BitSet nameCandidates(IndexData shard, Term term) {
        BitSet result = new BitSet(shard.numFiles());
        for (int doc = 0; doc < shard.numFiles(); doc++) {
            if (term.pattern().matcher(shard.getFileName(doc)).find()) {
                result.set(doc);
            }
        }
        return result;
    }

    private static BitSet contentCandidates(IndexData shard, Term term) {
        BitSet result = null;
        for (String literal : term.requiredLiterals()) {
            for (int key : Trigrams.required(literal, term.caseSensitive())) {
                BitSet docs = new BitSet(shard.numFiles());
                for (int doc : shard.postings(key)) {
                    docs.set(doc);
                }
                if (result == null) {
                    result = docs;
                } else {
                    result.and(docs);
                }
                if (result.isEmpty()) {
                    return result;
                }
            }
        }
        return result == null ? all(shard) : result;
    }

    // ---- evaluation ----

    /** A document under evaluation; content is read and decoded at most once. */
    private static final class Doc {
        final IndexData shard;
        final int id;
        final String name;
        private byte @Nullable [] bytes;
        private @Nullable String content;

        Doc(IndexData shard, int id) {
            this.shard = shard;
            this.id = id;
            this.name = shard.getFileName(id);
        }

        byte[] bytes() {
            if (bytes == null) {
                bytes = shard.readFileContent(id);
            }
            return bytes;
        }

        String content() {
            if (content == null) {
                content = new String(bytes(), StandardCharsets.UTF_8);
            }
            return content;
        }
    }

    /** Matched character ranges in the content and in the file name. */
    private static final class Hits {
        final List<int[]> content = new ArrayList<>();
        final List<int[]> name = new ArrayList<>();

        void addAll(Hits other) {
            content.addAll(other.content);
            name.addAll(other.name);
        }
    }

    private static boolean eval(Query q, Doc d, Hits out) {
        if (q instanceof And and) {
            Hits local = new Hits();
            for (Query child : and.children()) {
                if (!eval(child, d, local)) {
                    return false;
                }
            }
            out.addAll(local);
            return true;
        }
        if (q instanceof Or or) {
            boolean any = false;
            for (Query child : or.children()) {
                Hits local = new Hits();
                if (eval(child, d, local)) {
                    any = true;
                    out.addAll(local);
                }
            }
            return any;
        }
        if (q instanceof Not not) {
            return !eval(not.inner(), d, new Hits());
        }
        if (q instanceof Term term) {
            return evalTerm(term, d, out);
        }
        if (q instanceof Filter filter) {
            return switch (filter.kind()) {
                case LANGUAGE -> {
                    String language = d.shard.language(d.id);
                    yield language != null && filter.pattern().matcher(language).matches();
                }
                case REPOSITORY -> filter.pattern().matcher(d.shard.repository().getName()).find();
                case BRANCH -> d.shard.branches(d.id).stream().anyMatch(b -> filter.pattern().matcher(b).find());
            };
        }
        if (q instanceof CountLimit countLimit) {
            return eval(countLimit.getInner(), d, out);
        }
        if (q instanceof SelectFile selectFile) {
            return eval(selectFile.getInner(), d, out);
        }
        throw new IllegalArgumentException("Unknown query node " + q);
    }

    private static boolean evalTerm(Term term, Doc d, Hits out) {
        switch (term.target()) {
            case FILE_NAME:
                return term.pattern().matcher(d.name).find();
            case CONTENT:
                return find(term, d.content(), out.content);
            case CONTENT_OR_FILE_NAME: {
                boolean inContent = find(term, d.content(), out.content);
                boolean inName = find(term, d.name, out.name);
                return inContent || inName;
            }
            case SYMBOL: {
                int[] sections = d.shard.symbolSections(d.id);
                byte[] bytes = d.bytes();
                boolean any = false;
                for (int i = 0; i + 1 < sections.length; i += 2) {
                    int s = Math.max(0, Math.min(sections[i], bytes.length));
                    int e = Math.max(s, Math.min(sections[i + 1], bytes.length));
                    String symbol = new String(bytes, s, e - s, StandardCharsets.UTF_8);
                    if (term.pattern().matcher(symbol).find()) {
                        int charStart = new String(bytes, 0, s, StandardCharsets.UTF_8).length();
                        out.content.add(new int[]{charStart, charStart + symbol.length()});
                        any = true;
                    }
                }
                return any;
            }
            default:
                throw new IllegalStateException();
        }
    }

    private static boolean find(Term term, String text, List<int[]> hits) {
        Matcher m = term.pattern().matcher(text);
        boolean any = false;
        while (m.find()) {
            if (m.end() > m.start()) {
                hits.add(new int[]{m.start(), m.end()});
                any = true;
            }
        }
        return any;
    }

    // ---- results ----

    private FileMatch toFileMatch(Doc d, Hits hits, boolean filesOnly) {
        String language = d.shard.language(d.id);
        if (filesOnly) {
            return new FileMatch(d.name, language, List.of());
        }
        if (!hits.content.isEmpty()) {
            return new FileMatch(d.name, language, lineMatches(d.content(), hits.content));
        }
        if (!hits.name.isEmpty()) {
            // The file name matched but the content didn't: report the name as line 1.
            return new FileMatch(d.name, language, List.of(new LineMatch(1, d.name,
                    fragments(hits.name), List.of(), List.of())));
        }
        return new FileMatch(d.name, language, List.of());
    }

    private List<LineMatch> lineMatches(String content, List<int[]> hits) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) == '\n' && i + 1 < content.length()) {
                starts.add(i + 1);
            }
        }
        int lineCount = starts.size();

        // line index -> ranges on that line, relative to the line start
        Map<Integer, List<int[]>> byLine = new TreeMap<>();
        for (int[] hit : hits) {
            int line = lineOf(starts, hit[0]);
            int s = hit[0];
            byLine.computeIfAbsent(line, k -> new ArrayList<>());
            while (line < lineCount) {
                int lineStart = starts.get(line);
                int lineEnd = lineEnd(content, lineStart);
                int e = Math.min(hit[1], lineEnd);
                if (e > s) {
                    byLine.computeIfAbsent(line, k -> new ArrayList<>()).add(new int[]{s - lineStart, e - lineStart});
                }
                if (hit[1] <= lineEnd + 1) {
                    break;
                }
                line++;
                s = lineEnd + 1;
            }
        }

        int context = Math.max(0, options.getContextLines());
        List<LineMatch> result = new ArrayList<>(byLine.size());
        for (Map.Entry<Integer, List<int[]>> e : byLine.entrySet()) {
            int line = e.getKey();
            List<ContextLine> before = new ArrayList<>();
            for (int l = Math.max(0, line - context); l < line; l++) {
                before.add(new ContextLine(l + 1, lineText(content, starts, l)));
            }
            List<ContextLine> after = new ArrayList<>();
            for (int l = line + 1; l <= Math.min(lineCount - 1, line + context); l++) {
                after.add(new ContextLine(l + 1, lineText(content, starts, l)));
            }
            result.add(new LineMatch(line + 1, lineText(content, starts, line), fragments(e.getValue()),
                    List.copyOf(before), List.copyOf(after)));
        }
        return result;
    }

    private static List<LineMatch.Fragment> fragments(List<int[]> ranges) {
        List<int[]> sorted = new ArrayList<>(ranges);
        sorted.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        List<LineMatch.Fragment> fragments = new ArrayList<>(sorted.size());
        int[] previous = null;
        for (int[] r : sorted) {
            if (previous != null && previous[0] == r[0] && previous[1] == r[1]) {
                continue;
            }
            fragments.add(new LineMatch.Fragment(r[0], r[1] - r[0]));
            previous = r;
        }
        return List.copyOf(fragments);
    }

    private static int lineOf(List<Integer> starts, int offset) {
        int lo = 0;
        int hi = starts.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (starts.get(mid) <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private static int lineEnd(String content, int lineStart) {
        int newline = content.indexOf('\n', lineStart);
        return newline < 0 ? content.length() : newline;
    }

    private static String lineText(String content, List<Integer> starts, int line) {
        int s = starts.get(line);
        int e = lineEnd(content, s);
        if (e > s && content.charAt(e - 1) == '\r') {
            e--;
        }
        return content.substring(s, e);
    }
}
