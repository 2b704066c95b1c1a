package io.moderne.cli.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.index.BundleLoader;
import io.moderne.cli.index.BundleLoader.IndexBundle;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.RecipeLoader;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.recipe.RecipeSearch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.polyglot.NoopProgressBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state available to all MCP tool handlers.
 */
public class McpToolContext {

    private static final Logger log = LoggerFactory.getLogger(McpToolContext.class);

    private final Path repoRoot;
    private final RepositoryDirectory repoDir;
    private final LstManager lstManager;
    private final ObjectMapper json = new ObjectMapper();

    private final BundleLoader searchIndex = new BundleLoader();

    // Marketplace cache: keyed by the fingerprints of the global and project recipe CSVs
    private volatile CachedMarketplace cachedMarketplace;

    // Search index cache: keyed by the cache-manifest.json fingerprint
    private volatile CachedSearchIndex cachedSearchIndex;

    public McpToolContext(Path repoRoot, RepositoryDirectory repoDir, LstManager lstManager) {
        this.repoRoot = repoRoot;
        this.repoDir = repoDir;
        this.lstManager = lstManager;
    }

    public Path getRepoRoot() {
        return repoRoot;
    }

    public RepositoryDirectory getRepoDir() {
        return repoDir;
    }

    public LstManager getLstManager() {
        return lstManager;
    }

    /**
     * Get or build a recipe search index from the merged marketplace.
     * Cached and refreshed when either CSV changes on disk (by mtime and size).
     */
    public RecipeSearch getRecipeSearch() {
        return getOrRefreshMarketplaceCache().recipeSearch;
    }

    /**
     * Get or build a {@link RecipeMarketplace} from the merged CSV chain.
     * Cached and refreshed when either CSV changes on disk (by mtime and size).
     */
    public RecipeMarketplace getMarketplace() {
        return getOrRefreshMarketplaceCache().marketplace;
    }

    /**
     * This is synchronized so concurrent callers rebuild once per change, but every call still
     * reads the metadata of both CSVs. The marketplace, its search and its resolvers are rebuilt
     * together, so all three always come from the same CSVs.
     */
    private synchronized CachedMarketplace getOrRefreshMarketplaceCache() {
        MarketplaceFingerprint fp = computeMarketplaceFingerprint();
        CachedMarketplace existing = cachedMarketplace;
        if (existing == null || !existing.fingerprint.equals(fp)) {
            RecipeMarketplaceConfiguration config = new RecipeMarketplaceConfiguration();
            RecipeMarketplace marketplace = config.open(repoRoot);
            RecipeSearch search = RecipeSearch.fromMarketplace(marketplace);

            // Ensure the directory of the recipe log exists; failures are ignored.
            Path recipeLogFile = repoRoot.resolve(".moderne").resolve("mcp").resolve("lst").resolve("recipe.log");
            try {
                Files.createDirectories(recipeLogFile.getParent());
            } catch (IOException ignored) {}

            // The resolvers are built from the new marketplace and log to recipe.log, which sits
            // in the same directory that mcpLstReaderDir returns.
            List<RecipeBundleResolver> resolvers = RecipeLoader.load(
                    marketplace, MavenPomCacheUsageStatistics.global(), null, repoDir,
                    null, null, null, recipeLogFile, new NoopProgressBar());
            existing = new CachedMarketplace(fp, marketplace, search, resolvers);
            cachedMarketplace = existing;
        }
        return existing;
    }

    /**
     * Compute a fingerprint that changes whenever either CSV is modified.
     * Uses (size, mtime) from filesystem metadata only.
     */
    private MarketplaceFingerprint computeMarketplaceFingerprint() {
        // The global CSV lives in the user's .moderne directory, and the project CSV lives under
        // the repository's .moderne.
        Path dotModerneCsv = ConfigurationDirectory.dotModerne().resolve("recipes-v5.csv");
        Path projectCsv = repoRoot.resolve(".moderne").resolve("recipes.csv");
        return new MarketplaceFingerprint(fileFingerprint(dotModerneCsv), fileFingerprint(projectCsv));
    }

    /**
     * Produce a cheap filesystem-metadata signature for a file.
     * Uses size and last-modified time only — no content read.
     */
    private static long fileFingerprint(Path path) {
        try {
            // A missing or unreadable file gives 0, so creating or deleting either CSV also
            // changes the fingerprint.
            if (!Files.exists(path)) {
                return 0L;
            }
            long size = Files.size(path);
            long mtime = Files.getLastModifiedTime(path).toMillis();
            // The low 32 bits of mtime fill the high half and the low 32 bits of size fill the low
            // half. For example, mtime 3 and size 10 give (3 << 32) | 10 = 12884901898. Any higher
            // bits of either value are lost.
            return (mtime << 32) | (size & 0xFFFFFFFFL);
        } catch (IOException e) {
            return 0L;
        }
    }

    private record MarketplaceFingerprint(long globalCsv, long localCsv) {
    }

    /**
     * Get or build recipe bundle resolvers for recipe assembly.
     * Cached alongside the recipe search since both depend on the marketplace.
     */
    public List<RecipeBundleResolver> getResolvers() {
        return getOrRefreshMarketplaceCache().resolvers;
    }

    private record CachedMarketplace(
            MarketplaceFingerprint fingerprint,
            RecipeMarketplace marketplace,
            RecipeSearch recipeSearch,
            List<RecipeBundleResolver> resolvers) {
    }

    /**
     * Open a search index from LST Reader IndexBundles.
     * Delegates to {@link BundleLoader}; the result is cached on this context and
     * refreshed when the cache manifest changes.
     */
    public List<IndexBundle> openSearchIndex() {
        return getOrRefreshSearchIndex();
    }

    private synchronized List<IndexBundle> getOrRefreshSearchIndex() {
        Path lstReaderDir = mcpLstReaderDir();
        long indexMtime = fileFingerprint(lstReaderDir.resolve("cache-manifest.json"));
        CachedSearchIndex existing = cachedSearchIndex;
        // An unchanged manifest fingerprint means the loaded bundles still match the index.
        if (existing != null && existing.fingerprint == indexMtime) {
            return existing.bundles;
        }
        // Don't reload bundles while the build or an incremental update is in progress.
        LstManager.State state = lstManager.getState();
        // While a build is running, callers get the previous bundles, or an empty list if none
        // were ever loaded. The cache is left unchanged, so the first call after the build loads
        // again.
        if (state == LstManager.State.BUILDING || state == LstManager.State.PARTIALLY_READY) {
            return existing != null ? existing.bundles : List.<IndexBundle>of();
        }
        List<IndexBundle> bundles = searchIndex.loadBuildBundles(repoRoot, lstReaderDir);
        // Close old bundles before replacing
        if (existing != null) {
            for (IndexBundle b : existing.bundles) {
                b.close();
            }
        }
        // The fingerprint was taken before loading, so a manifest written during the load triggers
        // another load on the next call.
        cachedSearchIndex = new CachedSearchIndex(indexMtime, bundles);
        return bundles;
    }

    private Path mcpLstReaderDir() {
        return repoRoot.resolve(".moderne").resolve("mcp").resolve("lst");
    }

    private record CachedSearchIndex(long fingerprint, List<IndexBundle> bundles) {
    }

    /**
     * Serialize a result object to pretty-printed JSON as a CallToolResult.
     */
    public McpSchema.CallToolResult toJson(Object result) {
        return toJsonInternal(result, false);
    }

    /**
     * Serialize a result object to pretty-printed JSON as an error CallToolResult.
     */
    public McpSchema.CallToolResult toJsonError(Object result) {
        return toJsonInternal(result, true);
    }

    private McpSchema.CallToolResult toJsonInternal(Object result, boolean isError) {
        try {
            // A serialization failure becomes an error result holding the message rather than an
            // exception.
            String output = json.writerWithDefaultPrettyPrinter().writeValueAsString(result);
            return textResult(output, isError);
        } catch (JsonProcessingException e) {
            return textResult("Error serializing result: " + e.getMessage(), true);
        }
    }

    /**
     * Create a plain-text error result.
     */
    public McpSchema.CallToolResult error(String message) {
        return textResult(message, true);
    }

    static McpSchema.CallToolResult textResult(String text, boolean isError) {
        // The result holds one text content; the two trailing fields are left null.
        return new McpSchema.CallToolResult(
                List.<McpSchema.Content>of(new McpSchema.TextContent(text)),
                isError, null, null);
    }
}
