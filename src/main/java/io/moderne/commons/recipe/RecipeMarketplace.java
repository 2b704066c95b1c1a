/*
 * Maintains a local Lucene index of installed recipes and loads runnable recipes from it.
 * Installing jars or YAML files writes one document per recipe, recording where it came from. YAML
 * recipes also store their source text, and jar recipes also store their classpath. Searches,
 * listings and counts read that index back. Loading a recipe looks up its document and then either
 * rebuilds a YAML recipe from the stored text or scans the recorded classpath. The scanning goes
 * through class loaders and environments cached per resolved coordinate, and options are applied
 * at the end through Jackson.
 */
package io.moderne.commons.recipe;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.cli.recipe.CliRecipeClassLoader;
import io.moderne.cli.recipe.ActiveRecipe;
import io.moderne.cli.recipe.InstallableRecipeJar;
import org.openrewrite.marketplace.RecipeClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Bits;
import org.jetbrains.annotations.NotNull;
import org.openrewrite.Recipe;
import org.openrewrite.config.CategoryTree;
import org.openrewrite.config.CategoryTree.Root;
import org.openrewrite.config.Environment;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

import static io.moderne.cli.ui.Links.link;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.fusesource.jansi.Ansi.ansi;

public class RecipeMarketplace {
    /**
     * Directory of the Lucene index that every reader here opens; the install methods write to
     * whatever index path they are given instead.
     */
    public static final Path RECIPE_INDEX_FILE = GlobalConfiguration.getInstance()
            .dotModerne()
            .resolve("recipe.index.v4");

    /**
     * Shared by the query parser and all index writers, so English stemming of query words matches
     * the stemming applied to indexed text.
     */
    public static final Analyzer ANALYZER = new EnglishAnalyzer();

    /**
     * Caches keyed by coordinate: once a coordinate has a class loader or environment, later calls
     * reuse it and ignore the artifact list passed in.
     */
    private final Map<ResolvedGroupArtifactVersion, RecipeClassLoader> recipeClassLoaders = new HashMap<>();
    private final Map<ResolvedGroupArtifactVersion, Environment> environments = new HashMap<>();

    public void assertInstalled() {
        // Only checks that the index path exists; an existing but empty index passes.
        if (!Files.exists(RECIPE_INDEX_FILE)) {
            throw new CommandException("No recipes are installed. Please run `mod config recipes` to configure the recipe catalog.");
        }
    }

    /**
     * Each query term is matched against the short name, display name and tags, so "spring boot"
     * can hit any of those three fields; a syntax error is reported as a command failure.
     */
    public List<RecipeDescriptor> findRecipes(String queryString, int limit) {
        try {
            return findRecipes(
                    new MultiFieldQueryParser(new String[]{"shortName", "displayName", "tags"}, ANALYZER)
                            .parse(queryString),
                    limit
            );
        } catch (IOException | ParseException e) {
            throw new CommandException("Failed to perform recipe search query", e);
        }
    }

    private List<RecipeDescriptor> findRecipes(Query query, int limit) throws IOException {
        // The reader is opened and closed per search, so every query sees the index as it is on
        // disk at that moment.
        try (IndexReader indexReader = open()) {
            IndexSearcher searcher = new IndexSearcher(indexReader);
            TopDocs topDocs = searcher.search(query, limit);

            List<RecipeDescriptor> recipes = new ArrayList<>();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);
                // Rebuilds a partial descriptor from stored fields only; options, data tables and
                // similar lists are left empty, and the source URI is fixed to "lucene".
                RecipeDescriptor recipeDescriptor = new RecipeDescriptor(
                        doc.getField("id").stringValue(),
                        doc.getField("displayName").stringValue(),
                        doc.getField("displayName").stringValue(),
                        doc.get("description"),
                        Arrays.stream(doc.getField("tags").stringValue().split(" ")).collect(toSet()),
                        null,
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        URI.create("lucene")
                );
                recipes.add(recipeDescriptor);
            }
            return recipes;
        }
    }

    public Environment environment(ResolvedGroupArtifactVersion gav, List<Path> artifacts, RecipeClassLoader classLoader) {
        // Built once per coordinate; if building throws, computeIfAbsent stores nothing, so a
        // later call retries.
        return environments.computeIfAbsent(gav, newGav -> {
            try {
                // Turns the coordinate into a path fragment, e.g. group "org.example.rw" and
                // artifact "rw-spring" become "org/example/rw/rw-spring/" on Unix.
                String artifactPath = newGav.getGroupId().replace(".", File.separator) +
                        File.separator +
                        newGav.getArtifactId() +
                        File.separator;

                // The first artifact whose absolute path contains that fragment is scanned as the
                // recipe jar, and every other artifact is passed as its dependency classpath.
                return Environment.builder()
                        .scanJar(
                                artifacts.stream()
                                        .filter(a -> a.toAbsolutePath().toString().contains(artifactPath))
                                        .findFirst()
                                        .orElseThrow(() -> new IllegalStateException("Failed to find recipe artifact in " + artifacts)),
                                artifacts.stream()
                                        .filter(a -> !a.toAbsolutePath().toString().contains(artifactPath))
                                        .collect(toList()),
                                classLoader
                        )
                        .build();
            } catch(Throwable t) {
                throw new IllegalArgumentException("Failed to load recipe environment", t);
            }
        });
    }

    public RecipeClassLoader recipeClassLoader(ResolvedGroupArtifactVersion gav, List<Path> artifacts) {
        // The lambda ignores its key, so the artifacts of the first call for a coordinate decide
        // the loader's classpath.
        return recipeClassLoaders.computeIfAbsent(gav, unused -> new CliRecipeClassLoader(artifacts));
    }

    public void installYaml(Path yaml, Collection<RecipeDescriptor> recipes, Path recipeIndex) {
        try {
            // Removes earlier documents for this same YAML file first, so reinstalling it replaces
            // rather than duplicates its recipes; the group "" and canonical path here match what
            // is written below.
            uninstall("", yaml.toFile().getCanonicalFile().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            for (RecipeDescriptor recipe : recipes) {
                Document document = recipeDocument(recipe);
                // Every recipe document from the file carries the whole file text, which the YAML
                // loading path later parses to rebuild the recipe.
                document.add(new TextField("yaml", new String(Files.readAllBytes(yaml), UTF_8), Field.Store.YES));

                // An empty group marks YAML entries and lets uninstall and the sorted listings
                // treat them uniformly.
                document.add(new StringField("recipeGroup", "", Field.Store.YES));
                String artifactId = yaml.toFile().getCanonicalFile().toString();
                document.add(new StringField("recipeArtifact", artifactId, Field.Store.YES));

                writer.addDocument(document);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void install(InstallableRecipeJar recipes,
                        String jobId,
                        Path recipeIndex) {

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        ResolvedGroupArtifactVersion gav = recipes.getRecipeGav();

        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            // Joins the jar's class loader URLs into one newline-separated string with the "file:"
            // prefix dropped. For example, "file:/opt/a.jar" is stored as "/opt/a.jar". Readers
            // later split this string on "\n".
            String dependencies = Arrays.stream(recipes.getClassLoader().getURLs())
                    .map(URL::toString)
                    .map(s -> s.replaceAll("^file:", ""))
                    .collect(Collectors.joining("\n"));

            for (Recipe recipe : recipes.getRecipes()) {
                try {
                    Document document = recipeDocument(recipe.getDescriptor());
                    document.add(new TextField("jobId", jobId, Field.Store.YES));
                    document.add(new TextField("requestedVersion", recipes.getRequestedVersion(), Field.Store.YES));
                    document.add(new TextField("dependencies", dependencies, Field.Store.YES));
                    // The group field is omitted for a blank group; mapRecipeArtifact then reads
                    // it back as "".
                    if (!StringUtils.isBlank(recipes.getRecipeGav().getGroupId())) {
                        document.add(new StringField("recipeGroup", gav.getGroupId(), Field.Store.YES));
                    }
                    // A missing repository is stored as "" and read back as null by
                    // mapRecipeArtifact.
                    document.add(new StringField("repository", gav.getRepository() == null ? "" : gav.getRepository(), Field.Store.YES));
                    document.add(new StringField("recipeArtifact", gav.getArtifactId(), Field.Store.YES));

                    // Version fields are written only when non-empty; readers turn a missing
                    // version into "" and leave a missing dated snapshot version null.
                    if (StringUtils.isNotEmpty(gav.getVersion())) {
                        document.add(new StringField("recipeVersion", gav.getVersion(), Field.Store.YES));
                    }
                    if (StringUtils.isNotEmpty(gav.getDatedSnapshotVersion())) {
                        document.add(new StringField("recipeDatedSnapshotVersion", gav.getDatedSnapshotVersion(), Field.Store.YES));
                    }

                    writer.addDocument(document);
                } catch (IOException e) {
                    // IO failures are rethrown unchanged so the outer handler turns them into
                    // UncheckedIOException. Any other failure is wrapped with the name of the
                    // recipe that could not be indexed.
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalArgumentException("Unable to add recipe " + recipe.getName() + " to search index", t);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @NotNull
    private static Document recipeDocument(RecipeDescriptor descriptor) {
        Document document = new Document();
        document.add(new StringField("id", descriptor.getName(), Field.Store.YES));
        // Stores the name reversed so that a prefix query on it works as a suffix match on the
        // real name.
        String reverseName = new StringBuilder(descriptor.getName()).reverse().toString();
        document.add(new StringField("reverseId", reverseName, Field.Store.YES));
        String[] parts = descriptor.getName().split("\\.");
        // Last dot-separated segment, e.g. "org.example.SayHello" gives "SayHello"; a name without
        // dots is kept whole.
        document.add(new TextField("shortName", parts[parts.length - 1], Field.Store.YES));
        document.add(new TextField("displayName", descriptor.getDisplayName(), Field.Store.YES));
        if (descriptor.getDescription() != null) {
            document.add(new TextField("description", descriptor.getDescription(), Field.Store.YES));
        }
        // Tags are joined with spaces here and split on spaces again when search results are
        // rebuilt.
        document.add(new TextField("tags", String.join(" ", descriptor.getTags()), Field.Store.YES));
        return document;
    }

    public List<RecipeDescriptor> qualifyRecipeId(String recipeId) {
        try {
            // Reversing the partial id turns a suffix search into a prefix query. For example,
            // "SayHello" becomes "olleHyaS", which prefixes the reversed form of
            // "org.example.SayHello". It would also match "org.example.NotSayHello", so callers
            // may get several candidates.
            String reverseName = new StringBuilder(recipeId).reverse().toString();
            return findRecipes(new PrefixQuery(new Term("reverseId", reverseName)), Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed trying to qualify recipe " + recipeId, e);
        }
    }

    private DirectoryReader open() throws IOException {
        if (Files.exists(RECIPE_INDEX_FILE)) {
            // Shared by the search and load paths; a missing index becomes a command error with a
            // hint instead of a Lucene exception.
            return DirectoryReader.open(new NIOFSDirectory(RECIPE_INDEX_FILE));
        } else {
            throw new CommandException(
                    "Recipe index does not exist.",
                    ansi().render("Run @|bold mod config recipes sync moderne|@ to establish the index").toString());
        }
    }

    public static Path installDir(String installId) {
        GlobalConfiguration conf = GlobalConfiguration.getInstance();
        Path installDir = conf.dotModerne().resolve("recipes").resolve(installId);
        // mkdirs returns false when nothing was created, so this requires that the install
        // directory does not exist yet.
        if (!installDir.toFile().mkdirs()) {
            throw new CommandException("Unable to create recipe installation output directory " + link(installDir, conf.dotModerne()));
        }
        return installDir;
    }

    public void uninstall(String groupId, String artifactId) {
        // Path.resolve returns its argument unchanged when that argument is absolute, so this
        // names the index directory whenever the index path is absolute.
        Path recipeIndexFile = GlobalConfiguration.getInstance().dotModerne().resolve(RECIPE_INDEX_FILE);

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndexFile), indexWriterConfig)) {
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            // Both terms must match exactly, because the group and artifact are stored as
            // untokenized fields. For a jar artifact this removes all of its versions at once.
            queryBuilder.add(new TermQuery(new Term("recipeGroup", groupId)), BooleanClause.Occur.MUST);
            queryBuilder.add(new TermQuery(new Term("recipeArtifact", artifactId)), BooleanClause.Occur.MUST);
            writer.deleteDocuments(queryBuilder.build());
        } catch (IOException e) {
            throw new CommandException("Failed to uninstall an existing recipe artifact.",
                    e,
                    "The recipe marketplace may be corrupt. Delete " +
                            link(recipeIndexFile) +
                            " and reinstall."
            );
        }
    }

    /**
     * Appends every document from a separately built index into the main index without removing
     * older copies; any needed uninstall must happen first.
     */
    public void save(Path recipePreIndexFile) {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        try (FSDirectory recipePreIndexDir = FSDirectory.open(recipePreIndexFile);
             IndexWriter writer = new IndexWriter(new NIOFSDirectory(RECIPE_INDEX_FILE), indexWriterConfig)
        ) {
            writer.addIndexes(recipePreIndexDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void clear() {
        try {
            if (!Files.isDirectory(RECIPE_INDEX_FILE)) {
                // A plain file, or a path that does not exist, is removed with deleteIfExists.
                Files.deleteIfExists(RECIPE_INDEX_FILE);
            } else {
                // Reverse ordering puts each child path before its parent, so files are deleted
                // before their directories; a failed delete is ignored.
                try (Stream<Path> paths = Files.walk(RECIPE_INDEX_FILE)) {
                    //noinspection ResultOfMethodCallIgnored
                    paths.sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Counts one per indexed recipe, grouped by coordinate, for example a jar holding 12 recipes
     * maps to 12.
     */
    public Map<ResolvedGroupArtifactVersion, Integer> countByArtifact() {
        if (!Files.exists(RECIPE_INDEX_FILE)) {
            return emptyMap();
        }

        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(RECIPE_INDEX_FILE))) {
            // Sorted by group, artifact, then version; YAML entries have group "" and version "",
            // so they sort first and never hit a null comparison. Documents with no stored group
            // are mapped to group "" by mapRecipeArtifact.
            Map<ResolvedGroupArtifactVersion, Integer> status = new TreeMap<>(
                    Comparator.comparing(ResolvedGroupArtifactVersion::getGroupId)
                            .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                            .thenComparing(ResolvedGroupArtifactVersion::getVersion)
            );
            // Walks only the live document ids, skipping deleted documents.
            for (int i : liveDocIds(reader)) {
                ResolvedGroupArtifactVersion artifact = mapRecipeArtifact(reader.document(i));
                // The first hit for an artifact stores 1, and each later hit adds one.
                status.compute(artifact, (g, n) -> n == null ? 1 : n + 1);
            }
            return status;
        } catch (IndexNotFoundException e) {
            return emptyMap();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Groups lightweight descriptors by coordinate; tags and the other lists are not restored, and
     * the source URI is "recipe-artifact".
     */
    public Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> listByArtifact() {
        if (!Files.exists(RECIPE_INDEX_FILE)) {
            return emptyMap();
        }
        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(RECIPE_INDEX_FILE))) {
            Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> descriptors = new TreeMap<>(
                    Comparator.comparing(ResolvedGroupArtifactVersion::getGroupId)
                            .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                            .thenComparing(ResolvedGroupArtifactVersion::getVersion)
            );
            for (int i : liveDocIds(reader)) {
                Document doc = reader.document(i);
                ResolvedGroupArtifactVersion artifact = mapRecipeArtifact(doc);
                RecipeDescriptor recipe = new RecipeDescriptor(
                        doc.get("id"),
                        doc.get("displayName"),
                        doc.get("displayName"),
                        doc.get("description"),
                        emptySet(),
                        null,
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        URI.create("recipe-artifact")
                );
                descriptors.computeIfAbsent(artifact, g -> new ArrayList<>()).add(recipe);
            }
            return descriptors;
        } catch (IndexNotFoundException e) {
            return emptyMap();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * YAML entries are skipped. An artifact appears once for each of its indexed recipes, so a jar
     * with three recipes yields three equal deployments.
     */
    public List<RecipeDeployment> listDeployments() {
        if (!Files.exists(RECIPE_INDEX_FILE)) {
            return emptyList();
        }

        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(RECIPE_INDEX_FILE))) {
            // numDocs counts only live documents, so it is just a capacity hint matching the loop
            // below.
            List<RecipeDeployment> deployments = new ArrayList<>(reader.numDocs());
            for (int i : liveDocIds(reader)) {
                Document doc = reader.document(i);
                if (doc.get("yaml") == null) {
                    deployments.add(new RecipeDeployment(
                            doc.get("jobId"),
                            doc.get("requestedVersion"),
                            mapRecipeArtifact(doc)
                    ));
                }
            }
            return deployments;
        } catch (IndexNotFoundException e) {
            return emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Normalizes stored fields into a coordinate that the TreeMap comparators can sort. A missing
     * group or version becomes "" and a blank repository becomes null. The dated snapshot version
     * may stay null, since it is not compared. Every document is expected to carry recipeArtifact.
     */
    private static ResolvedGroupArtifactVersion mapRecipeArtifact(Document doc) {
        return new ResolvedGroupArtifactVersion(
                StringUtils.isBlank(doc.get("repository")) ? null : doc.get("repository"),
                doc.get("recipeGroup") == null ? "" : doc.get("recipeGroup").trim(),
                doc.get("recipeArtifact").trim(),
                doc.get("recipeVersion") == null ? "" : doc.get("recipeVersion"),
                doc.get("recipeDatedSnapshotVersion")
        );
    }

    /**
     * Converts each segment's local ids to index-wide ids by adding the segment's docBase. For
     * example, local doc 3 in a segment with docBase 100 becomes 103. A null liveDocs bitset means
     * the segment has no deletions.
     */
    private static List<Integer> liveDocIds(IndexReader reader) {
        List<Integer> ids = new ArrayList<>();
        for (LeafReaderContext leaf : reader.leaves()) {
            Bits liveDocs = leaf.reader().getLiveDocs();
            for (int i = 0; i < leaf.reader().maxDoc(); i++) {
                if (liveDocs == null || liveDocs.get(i)) {
                    ids.add(leaf.docBase + i);
                }
            }
        }
        return ids;
    }

    /**
     * @param recipeId Fully qualified recipe name
     * @return The recipe
     */
    public Recipe load(String recipeId, Map<String, Object> options) {
        try (IndexReader indexReader = open()) {
            // Exact match on the untokenized id, so the fully qualified name is required; at most
            // one hit is read.
            Query query = new TermQuery(new Term("id", recipeId));
            IndexSearcher searcher = new IndexSearcher(indexReader);
            TopDocs topDocs = searcher.search(query, 1);
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);

                // The presence of stored YAML text decides how the recipe is rebuilt; options are
                // applied only on the jar path.
                if (doc.getField("yaml") == null) {
                    return loadJarPackagedRecipe(recipeId, options, doc);
                } else {
                    return loadIndependentYamlRecipe(recipeId, doc);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed trying to load recipe " + recipeId, e);
        }
        // Reached only when the search returned no hit.
        throw new IllegalArgumentException("Recipe not found " + recipeId);
    }

    private Recipe loadIndependentYamlRecipe(String recipeId, Document doc) {
        // The stored text may hold several YAML documents, and each is checked until one declares
        // the requested recipe.
        ByteArrayInputStream yaml = new ByteArrayInputStream(doc.getField("yaml").stringValue().getBytes(UTF_8));

        Yaml y = new Yaml(
                new Constructor(new LoaderOptions()),
                new Representer(new DumperOptions()),
                new DumperOptions(),
                new CustomYamlResolver());
        for (Object resource : y.loadAll(yaml)) {
            Recipe recipe = maybeLoadIndependentYamlRecipeDocument(recipeId, resource);
            if (recipe != null) {
                return recipe;
            }
        }
        throw new IllegalStateException("Failed to load recipe " + recipeId);
    }

    private @Nullable Recipe maybeLoadIndependentYamlRecipeDocument(String recipeId, Object resource) {
        //noinspection unchecked
        Map<String, Object> resourceMap = (Map<String, Object>) resource;
        // Only a recipe-type document whose name equals the requested id is used; anything else
        // returns null so the caller tries the next document.
        if ("specs.openrewrite.org/v1beta/recipe".equals(resourceMap.get("type")) &&
                recipeId.equals(resourceMap.get("name"))) {
            List<Recipe> recipeList = new ArrayList<>();
            //noinspection unchecked
            List<Object> recipeListIn = (List<Object>) resourceMap.get("recipeList");
            if (recipeListIn != null) {
                for (Object o : recipeListIn) {
                    // A plain string entry is loaded by id with no options. A single-key map entry
                    // uses its key as the id and its value as the options. For example, "-
                    // org.example.Foo: {depth: 2}" loads org.example.Foo with {depth=2}. Both
                    // forms go back through load, so nested entries may resolve to jar or YAML
                    // recipes.
                    if (o instanceof String) {
                        recipeList.add(load((String) o, emptyMap()));
                    } else if (o instanceof Map) {
                        // noinspection unchecked
                        Map.Entry<String, Map<String, Object>> m = (Map.Entry<String, Map<String, Object>>) ((Map<?, ?>) o).entrySet().iterator().next();
                        recipeList.add(load(m.getKey(), m.getValue()));
                    } else {
                        throw new IllegalStateException(String.format(
                                "Unexpected recipe list type %s for recipe %s",
                                o.getClass().getSimpleName(), resourceMap.get("name")
                        ));
                    }
                }
            }
            return new YamlRecipe(
                    recipeId,
                    (String) resourceMap.get("displayName"),
                    (String) resourceMap.get("description"),
                    recipeList
            );
        }
        return null;
    }

    /**
     * Gathers one classpath per jar coordinate from the index, then builds a cached class loader
     * and environment for each. Their recipes are then added to the tree under group and artifact.
     */
    public Root<GroupArtifact> categoryTree() {
        Map<ResolvedGroupArtifactVersion, List<Path>> artifacts = new HashMap<>();
        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(RECIPE_INDEX_FILE))) {
            for (int i : liveDocIds(reader)) {
                Document doc = reader.document(i);
                if (doc.get("yaml") == null) {
                    ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);

                    // Splits the stored classpath. On Windows the leading slash left from a file
                    // URL is dropped, so "/C:/r/a.jar" becomes "C:/r/a.jar" before it is turned
                    // into a Path.
                    List<Path> dependencies = Arrays.stream(doc.getField("dependencies").stringValue().split("\n"))
                            .map(path -> OperatingSystem.isWindows() && path.charAt(0) == '/' ? path.substring(1) : path)
                            .map(Paths::get)
                            .collect(Collectors.toList());

                    // Documents from the same jar share a coordinate, so later ones overwrite the
                    // same entry with the same classpath.
                    artifacts.put(gav, dependencies);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        Root<GroupArtifact> categoryTree = CategoryTree.build();
        for (Map.Entry<ResolvedGroupArtifactVersion, List<Path>> artifact : artifacts.entrySet()) {
            ResolvedGroupArtifactVersion gav = artifact.getKey();
            RecipeClassLoader classLoader = recipeClassLoader(gav, artifact.getValue());
            Environment environment = environment(gav, artifact.getValue(), classLoader);
            categoryTree.putAll(new GroupArtifact(gav.getGroupId(), gav.getArtifactId()), environment);
        }
        return categoryTree;
    }

    private Recipe loadJarPackagedRecipe(String recipeId, Map<String, Object> options, Document doc) {
        List<Path> artifacts = Arrays.stream(doc.getField("dependencies").stringValue().split("\n"))
                .map(path -> OperatingSystem.isWindows() && path.charAt(0) == '/' ? path.substring(1) : path)
                .map(Paths::get)
                .collect(Collectors.toList());

        ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);

        // Reuses the class loader and environment cached for this coordinate, so later loads from
        // the same jar skip rescanning.
        RecipeClassLoader classLoader = recipeClassLoader(gav, artifacts);
        Environment environment = environment(gav, artifacts, classLoader);
        @Nullable Recipe recipe = environment.listRecipes().stream()
                .filter(r -> r.getName().equals(recipeId))
                .findFirst()
                .orElse(null);

        if (recipe == null) {
            throw new CommandException("Recipe not found " + recipeId);
        }

        return applyOptions(recipe, options);
    }

    /**
     * When the active recipe has no classpath, it is looked up in the index. Otherwise the first
     * classpath entry is scanned as the recipe jar, with the whole classpath as dependencies, and
     * nothing is cached.
     */
    public Recipe loadActiveRecipe(Map<String, Object> options) {
        ActiveRecipe activeRecipe = GlobalConfiguration.getInstance().loadActiveRecipe();
        if (activeRecipe.getClasspath() == null) {
            return load(activeRecipe.getRecipeId(), options);
        }
        RecipeClassLoader classLoader = new CliRecipeClassLoader(activeRecipe.getClasspath());
        Environment environment = Environment.builder()
                .scanJar(
                        activeRecipe.getClasspath().get(0),
                        activeRecipe.getClasspath(),
                        classLoader
                )
                .build();
        Recipe recipe = environment.activateRecipes(activeRecipe.getRecipeId());
        return applyOptions(recipe, options);
    }

    @SuppressWarnings("unchecked")
    public static <R extends Recipe> R applyOptions(R recipe, @Nullable Map<String, Object> options) {
        // The "@c" entry carries the recipe name, and the caller's options are added on top. An
        // option named "@c" would replace it.
        Map<String, Object> m = new HashMap<>();
        m.put("@c", recipe.getName());
        if (options != null) {
            m.putAll(options);
        }
        // Properties are matched to constructor parameters by name regardless of case, e.g.
        // "MaxDepth" sets maxDepth, and unknown keys are ignored instead of failing.
        ObjectMapper objectMapper = JsonMapper.builder().constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                .build()
                .registerModule(new ParameterNamesModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            // Options are written into a clone, so the recipe instance held by a cached
            // environment keeps its own values.
            return m.isEmpty() ? recipe : (R) objectMapper.updateValue(recipe.clone(), m);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
