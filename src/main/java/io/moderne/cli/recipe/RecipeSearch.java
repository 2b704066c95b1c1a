package io.moderne.cli.recipe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * Free text search over the recipes of a marketplace, ranked by relevance. The recipes are
 * indexed in memory by their simple name (split into words), display name and description.
 */
public class RecipeSearch {
    /**
     * The parser looks each term up in these fields, so each name must match a field the
     * constructor adds.
     */
    private static final String[] FIELDS = {"shortName", "displayName", "description"};
    /**
     * A match in the class name or display name counts twice as much as one in the description.
     */
    private static final Map<String, Float> BOOSTS = Map.of("shortName", 2.0f, "displayName", 2.0f, "description", 1.0f);

    private final Analyzer analyzer = new EnglishAnalyzer();
    private final List<RecipeListing> listings;
    private final ByteBuffersDirectory index = new ByteBuffersDirectory();

    /**
     * Searches the local marketplace, together with the recipes of the given repository, if any.
     */
    public RecipeSearch(@Nullable Path repoRoot) {
        this(new RecipeMarketplaceConfiguration().open(repoRoot));
    }

    private RecipeSearch(RecipeMarketplace marketplace) {
        // The stored ordinal is an index into this list, so its order must stay as it was when
        // indexed.
        this.listings = new ArrayList<>(marketplace.getAllRecipes());
        try (IndexWriter writer = new IndexWriter(index, new IndexWriterConfig(analyzer))) {
            for (int i = 0; i < listings.size(); i++) {
                RecipeListing listing = listings.get(i);
                Document doc = new Document();
                // Only the ordinal is stored, because the text fields are indexed but not stored;
                // a hit is mapped back to its listing through it.
                doc.add(new StoredField("ordinal", i));
                String name = listing.getName();
                // The text after the last dot. A name without a dot is used whole, because
                // lastIndexOf gives -1 and the substring then starts at 0.
                String shortName = name.substring(name.lastIndexOf('.') + 1);
                doc.add(new TextField("shortName", splitWords(shortName), Field.Store.NO));
                doc.add(new TextField("displayName", listing.getDisplayName(), Field.Store.NO));
                // A recipe without a description can match only by its names.
                if (listing.getDescription() != null) {
                    doc.add(new TextField("description", listing.getDescription(), Field.Store.NO));
                }
                writer.addDocument(doc);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static RecipeSearch fromMarketplace(RecipeMarketplace marketplace) {
        return new RecipeSearch(marketplace);
    }

    /**
     * @param terms Words that are each looked up in every field; a recipe matching more of them
     *              ranks higher.
     * @param limit The most recipes returned; the total hit count may be larger.
     */
    public SearchResult search(List<String> terms, int limit) {
        StringBuilder queryText = new StringBuilder();
        for (String term : terms) {
            if (!term.isBlank()) {
                // Escaping keeps characters such as quotes, colons or parentheses from being read
                // as query syntax. The terms are joined by spaces, and the parser's default OR
                // lets a recipe match any one of them.
                queryText.append(QueryParser.escape(term)).append(' ');
            }
        }
        // All-blank terms, an empty index or a non-positive limit return no hits without
        // searching, since Lucene needs a positive hit count.
        if (queryText.isEmpty() || listings.isEmpty() || limit <= 0) {
            return new SearchResult(List.of(), 0);
        }
        // The index is written only in the constructor, so a reader opened per search sees every
        // recipe.
        try (DirectoryReader reader = DirectoryReader.open(index)) {
            Query query = new MultiFieldQueryParser(FIELDS, analyzer, BOOSTS).parse(queryText.toString().trim());
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs topDocs = searcher.search(query, limit);
            List<RecipeListing> recipes = new ArrayList<>();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                int ordinal = searcher.storedFields().document(scoreDoc.doc).getField("ordinal").numericValue().intValue();
                recipes.add(listings.get(ordinal));
            }
            // The reported total is never lower than the number of recipes returned.
            return new SearchResult(recipes, Math.max(topDocs.totalHits.value, recipes.size()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            // Every term is escaped, so only terms the analyzer reduces to nothing get here.
            return new SearchResult(List.of(), 0);
        }
    }

    /**
     * "ChangeMethodName" becomes "Change Method Name", so each word of a recipe's class name can
     * be searched for.
     */
    private static String splitWords(String shortName) {
        // Only a lower-case letter or digit followed by a capital is split, so "Java17Upgrade"
        // gives "Java17 Upgrade" and "XMLParser" stays whole. Underscores become spaces, so
        // "add_header" gives "add header".
        return shortName.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ');
    }

    /**
     * @param recipes   The best matches, most relevant first.
     * @param totalHits How many recipes matched, of which at most the limit are in {@code recipes}.
     */
    public record SearchResult(List<RecipeListing> recipes, long totalHits) {
    }
}
