/*
 * Builds a tree of organizations and their repositories, either by walking a directory on disk or
 * by reading a repos CSV from a local file, S3, Azure Blob Storage or an HTTP artifact repository.
 * A directory walk runs RepositoryTreeVisitor, which merges every .moderne/repos-lock.csv it meets
 * into one tree and adds each git repository it finds under organizations named after the
 * directories above it. Empty organizations are then pruned, a selected organization is picked,
 * and each repository spec is materialized to a directory partition under the root path. Both
 * loads record CSV etags per organization id, and a root holding a single child and no
 * repositories is replaced by that child.
 */
package io.moderne.cli;

import com.azure.storage.blob.models.BlobStorageException;

import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.http.HttpTransferManager;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.organizations.IngestSpec;
import io.moderne.organizations.Organization;
import io.moderne.organizations.OrganizationReader;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

import lombok.Getter;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;
import org.openrewrite.Tree;
import org.openrewrite.jgit.errors.NoWorkTreeException;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.polyglot.ProgressBar;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;

/**
 * Loads mutate the etags map and the hasSelection flag without synchronization, and these keep
 * their values across later loads on the same instance.
 */
public final class OrganizationLoader {
    private final ProgressBar progressBar;
    /**
     * Home-expanded, absolute and normalized; the constructor throws CommandException when this
     * path does not exist.
     */
    private final Path rootPath;
    @Getter
    private final Map<String, String> etags = new HashMap<>();
    @Getter
    private boolean hasSelection;

    public OrganizationLoader(ProgressBar progressBar, Path path) {
        this.progressBar = progressBar;
        this.rootPath  = resolveHomePath(path);
    }

    public Organization<RepositoryDirectory.Partition> loadDirectory() {
        try {
            // Resolving an already absolute path again is idempotent, but it re-checks that the
            // directory still exists when the load runs.
            Path walkStartDir = resolveHomePath(rootPath);
            if (!Files.isDirectory(walkStartDir)) {
                throw CommandException.builder("The provided path must be a directory").showCause(false).showStack(false).build();
            }

            RepositoryTreeVisitor visitor = new RepositoryTreeVisitor(walkStartDir);
            // With FOLLOW_LINKS, symlinked directories are walked too; unreadable entries and link
            // cycles reach visitFileFailed, which skips them instead of aborting the walk.
            Files.walkFileTree(walkStartDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, visitor);
            // Pruning comes before selection, so empty organizations cannot be selected or
            // returned.
            pruneEmpty(visitor.root);

            // selectedId comes from the first repos-lock.csv carrying "selected" metadata, or from
            // the start-directory marker; when no organization id matches, the whole tree is kept.
            Organization<RepositoryDirectory.Partition> maybeSingleRoot = selectOrganization(visitor.root, visitor.selectedId);

            // A fresh materializer is built for each repository. Once the spec has a directory,
            // the publish info of its latest build is copied into the spec's publication; with no
            // build or no publish info, both the remote URI and the published value are set to
            // null.
            return unwrapSingleRoot(maybeSingleRoot.rematerialize((org, repoSpec) -> {
                RepositoryDirectory.Partition partition = partitionMaterializer(maybeSingleRoot, rootPath).apply(org, repoSpec);
                //noinspection unchecked
                BuildOutput latestBuild = repoSpec.getMaterialized().latestBuild();
                BuildOutput.PublishInfo pub = latestBuild == null ? null : latestBuild.readPublishInfo();
                repoSpec.getPublication().setRemoteUri(pub == null ? null : pub.getUri());
                repoSpec.getPublication().setPublished(pub == null ? null : pub.getPublished());
                return partition;
            }));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A URI with no scheme is a relative local path: it is home-expanded, made absolute, required
     * to exist and turned into a file URI before being opened.
     */
    public Organization<RepositoryDirectory.Partition> loadCsv(URI csv) {
        if (!csv.isAbsolute()) {
            if(csv.getScheme() == null) {
                csv = resolveHomePath(Path.of(csv.toString())).toUri();
            } else {
                csv = resolveHomePath(Path.of(csv)).toUri();
            }
        }

        // For remote sources this stream reads a temp file that openCsvStream downloaded.
        try (InputStream is = openCsvStream(csv)) {
            OrganizationReader<RepositoryDirectory.Partition> reader = new OrganizationReader<>();
            OrganizationReader<RepositoryDirectory.Partition>.WithMetadata withMetadata = reader.withMetadata();
            Organization<RepositoryDirectory.Partition> org = withMetadata.fromCsv(is);

            // Only the presence of a non-null "selected" value matters here, not whether it
            // matches any organization.
            hasSelection = withMetadata.getMetadata().get("selected") != null;
            org = selectOrganization(org, withMetadata.getMetadata().get("selected"));

            // The etag is keyed by the id of the selected organization, not by the parsed root,
            // because org has already been replaced by the selection.
            if(withMetadata.getMetadata().containsKey("etag")) {
                etags.put(org.getId(), withMetadata.getMetadata().get("etag"));
            }
            return unwrapSingleRoot(org.rematerialize(partitionMaterializer(org, rootPath)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sources are tried in this order: a missing or "file" scheme, "s3", an Azure blob URL, and
     * otherwise an HTTP download using the matching artifact repository. Each remote source is
     * downloaded to a temp file first, and the temp file is deleted again when the download fails.
     */
    private static InputStream openCsvStream(URI csv) throws IOException {
        String scheme = csv.getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("file")) {
            return csv.toURL().openStream();
        }
        if (scheme.equalsIgnoreCase("s3")) {
            Path tmp = Files.createTempFile("repos-", ".csv");
            try (S3AsyncClient s3Async = LstArtifacts.s3ClientForUrl(csv);
                 S3TransferManager s3Tm = S3TransferManager.builder().s3Client(s3Async).build()) {
                S3Uri uri = s3Async.utilities().parseUri(csv);
                // Only the unique name of the temp file is used; the file is removed so that the
                // download creates it at that path.
                Files.deleteIfExists(tmp);
                // The bucket and key are required, because Optional.get throws when the URI lacks
                // them, while a "versionId" query parameter is optional and pins the object
                // version when present.
                s3Tm.downloadFile(DownloadFileRequest.builder()
                        .getObjectRequest(get -> get
                                .bucket(uri.bucket().get())
                                .key(uri.key().get())
                                .versionId(uri.firstMatchingRawQueryParameter("versionId").orElse(null)))
                        .destination(tmp)
                        .build()).completionFuture().join();
                return new DeletingFileInputStream(tmp);
            } catch (CompletionException e) {
                Files.deleteIfExists(tmp);
                // AWS SDK failures are rewrapped as IOException with the source URI in the
                // message; any other cause is rethrown unchanged.
                if (e.getCause() instanceof SdkException) {
                    throw new IOException("Unable to fetch CSV from " + csv + ": " + e.getCause().getMessage(), e.getCause());
                }
                throw e;
            } catch (IOException e) {
                Files.deleteIfExists(tmp);
                throw e;
            }
        }
        // Reached for every scheme other than file and s3, so the Azure check runs before the
        // generic HTTP fallback.
        if (LstArtifacts.isAzureBlobUrl(csv)) {
            Path tmp = Files.createTempFile("repos-", ".csv");
            try {
                BlobTransfer azureTm = BlobTransfer.builder()
                        .setBlobClient(LstArtifacts.blobClientFor(LstArtifacts.azureBlobStoreFor(csv), csv))
                        .build();
                azureTm.download(tmp);
                return new DeletingFileInputStream(tmp);
            } catch (BlobStorageException | IOException e) {
                Files.deleteIfExists(tmp);
                throw new IOException("Unable to fetch CSV from " + csv + ": " + e.getMessage(), e);
            }
        }
        // The artifact repository found for this URI configures the HTTP client, so its settings
        // apply to the download.
        ArtifactRepository ar = LstArtifacts.findRepository(null, csv);
        Path tmp = Files.createTempFile("repos-", ".csv");
        try (CloseableHttpClient httpClient = HttpUtils.artifactRepositoryHttpClient(ar)) {
            HttpTransferManager httpTm = HttpTransferManager.builder().httpClient(httpClient).build();
            httpTm.download(csv, tmp);
            return new DeletingFileInputStream(tmp);
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw new IOException("Unable to fetch CSV from " + csv + ": " + e.getMessage(), e);
        }
    }

    /**
     * Works post-order: children are pruned first, so an organization whose only children were
     * empty becomes empty itself and is removed by its parent. Example: root to a to b with no
     * repositories; b is removed while a is processed, then a is removed from root. The
     * organization passed in is never removed itself. Children are collected first and removed
     * afterwards so the set is not changed while it is being iterated.
     */
    private void pruneEmpty(Organization<RepositoryDirectory.Partition> org) {
        List<Organization<RepositoryDirectory.Partition>> pruneOrgs = new ArrayList<>(1);
        for(Organization<RepositoryDirectory.Partition> child : org.getChildren()) {
            pruneEmpty(child);
            if(child.getRepositories().isEmpty() && child.getChildren().isEmpty()) {
                pruneOrgs.add(child);
            }
        }
        org.getChildren().removeAll(pruneOrgs);
    }

    /**
     * Compares ids case-insensitively and visits every organization, so the last match in
     * forEachOrganization order wins. A null id, or an id that matches nothing, returns root.
     */
    private static <M> Organization<M> selectOrganization(Organization<M> root, @Nullable String orgPathToPrint) {
        AtomicReference<Organization<M>> ref = new AtomicReference<>(root);
        if (orgPathToPrint != null) {
            root.forEachOrganization(org -> {
                if (org.getId().equalsIgnoreCase(orgPathToPrint)) {
                    ref.set(org);
                }
            });
        }
        return ref.get();
    }

    private static Path resolveHomePath(Path p) {
        Path p2 = p;
        // Only a leading "~/" or "~\" is expanded; a bare "~" is left as it is. Example: "~/work"
        // with user.home "/home/u" becomes "/home/u/work". quoteReplacement stops "$" or "\" in
        // the home path from being read as regex replacement syntax.
        if (p.toString().startsWith("~/") || p2.toString().startsWith("~\\")) {
            p2 = Path.of(p2.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        }
        p2 = p2.toAbsolutePath().normalize();
        if (Files.notExists(p2)) {
            throw new CommandException("The file '" + p + "' does not exist.");
        }
        return p2;
    }

    /**
     * Returns a function that finds the directory of a repository spec and stores it as the spec's
     * materialization. Path maps are cached per organization object, so each organization is
     * mapped once per materializer; specs that are already materialized are returned unchanged.
     */
    private static BiFunction<Organization<RepositoryDirectory.Partition>, RepositorySpec<RepositoryDirectory.Partition>, RepositoryDirectory.@Nullable Partition> partitionMaterializer(Organization<?> root, Path rootPath) {
        IdentityHashMap<Organization<?>, Map<RepositoryId, Path>> organizationToRepositoryPathMap = new IdentityHashMap<>();
        return (org, repo) -> {
            if (repo.getMaterialized() != null) {
                return repo.getMaterialized();
            }
            //noinspection unchecked
            Map<RepositoryId, Path> repositoryPaths = organizationToRepositoryPathMap.computeIfAbsent(org, o -> RepositoryPathMapper.mapRepositoryPaths((Organization<RepositoryDirectory.Partition>) org));
            Path repoPath = repositoryPaths.get(repo.getId());
            Path fullRepoDir = rootPath;
            // When the root path already ends with the repository's relative path, the root itself
            // is taken as the repository directory, as when a single repository is loaded.
            if (!rootPath.endsWith(repoPath)) {
                List<Path> pathParts = new ArrayList<>();
                for (int i = 0; i < repoPath.getNameCount(); i++) {
                    pathParts.add(repoPath.getName(i));
                }
                boolean found = false;
                // Tries the full relative path and then ever shorter suffixes under the
                // organization's directory, and the first that exists wins. Example: repoPath
                // a/b/c with organization directory R/x tries R/x/a/b/c, then R/x/b/c, then R/x/c.
                for (int startIndex = 0; startIndex < pathParts.size(); startIndex++) {
                    Path tempPath = rootPath.resolve(OrganizationPaths.relativePath(root, org));
                    for (int i = startIndex; i < pathParts.size(); i++) {
                        tempPath = tempPath.resolve(pathParts.get(i));
                    }
                    if (Files.exists(tempPath)) {
                        found = true;
                        fullRepoDir = tempPath;
                        break;
                    }
                }
                if (!found) {
                    // The same suffixes are then tried directly under the root path.
                    for (int startIndex = 0; startIndex < pathParts.size(); startIndex++) {
                        Path tempPath = rootPath;
                        for (int i = startIndex; i < pathParts.size(); i++) {
                            tempPath = tempPath.resolve(pathParts.get(i));
                        }
                        if (Files.exists(tempPath)) {
                            found = true;
                            fullRepoDir = tempPath;
                            break;
                        }
                    }
                }
                if (!found) {
                    // When nothing exists, the expected location under the organization directory
                    // is used anyway, so the directory may be missing on disk.
                    fullRepoDir = rootPath.resolve(OrganizationPaths.relativePath(root, org)).resolve(repoPath);
                }
            }
            RepositoryDirectory repoDir = new RepositoryDirectory(fullRepoDir);
            if (repo.getMaterialized() == null) {
                // The partition name comes from the repository id, so partitioned specs share one
                // repository directory.
                repo.setMaterialized(new RepositoryDirectory.Partition(
                        repoDir,
                        repo.getId().getPartition()));
            }
            return repo.getMaterialized();
        };
    }

    /**
     * Unwraps only a root that holds no repositories directly and has exactly one child. Example:
     * a root whose single child is "acme" returns "acme".
     */
    private static Organization<RepositoryDirectory.Partition> unwrapSingleRoot(Organization<RepositoryDirectory.Partition> s) {
        if (s.isRoot() && s.getChildren().size() == 1 && s.getRepositories().isEmpty()) {
            return s.getChildren().iterator().next();
        }
        return s;
    }

    /**
     * Collects state for the whole walk: root grows as lock files and repositories are merged in,
     * visitedRoots holds each directory that has a repos-lock.csv, and selectedId is set at most
     * once.
     */
    private final class RepositoryTreeVisitor extends SimpleFileVisitor<Path> {
        private final Path startDir;
        @Nullable String selectedId;
        Organization<RepositoryDirectory.Partition> root = Organization.root();
        private OrganizationReader<RepositoryDirectory.Partition> reader = new OrganizationReader<>();
        private Set<Path> visitedRoots = new HashSet<>();

        public RepositoryTreeVisitor(Path startDir) {
            this.startDir = startDir;
        }

        /**
         * Returns SKIP_SUBTREE in every case, so directories nested in a repository are never
         * walked. Without provenance or an origin, the directory is ignored.
         */
        private FileVisitResult visitRepository(Path dir, @Nullable GitProvenance gitProvenance) {
            if (gitProvenance != null && gitProvenance.getOrigin() != null) {
                RepositoryDirectory r = new RepositoryDirectory(dir);
                RepositoryId id = new RepositoryId(
                        Objects.requireNonNull(gitProvenance.getRepositoryOrigin()),
                        Objects.requireNonNull(gitProvenance.getRepositoryPath()),
                        gitProvenance.getBranch()
                );

                // A repos-lock.csv inside the repository can rename it: if its first repository
                // differs from the discovered id (ignoring branch), entries already added for the
                // discovered id are removed from the whole tree and the CSV id, carrying the git
                // branch, is used instead.
                Path reposCsv = r.getRootDir().resolve(".moderne").resolve("repos-lock.csv");
                Organization<RepositoryDirectory.Partition> repoDefinedOrg = null;
                if (Files.exists(reposCsv)) {
                    repoDefinedOrg = reader.fromCsv(reposCsv);
                    NavigableSet<RepositorySpec<RepositoryDirectory.Partition>> repos = repoDefinedOrg.getCommonDescendent().getRepositories();
                    if (!repos.isEmpty()) {
                        RepositoryId csvId = repos.first().getId().withoutPartition().withBranch(gitProvenance.getBranch());
                        if (!csvId.withBranch(null).equals(id.withBranch(null))) {
                            // The lock file names another repository: drop entries made for the discovered one
                            RepositoryId discoveredId = id;
                            root.forEachOrganization(org -> org.getRepositories()
                                    .removeIf(repo -> repo.getId().withoutPartition().withBranch(null).equals(discoveredId.withBranch(null))));
                        }
                        id = csvId;
                    }
                }

                // Resolving the organization may first merge the repository's own lock file into
                // root.
                Organization<RepositoryDirectory.Partition> parent = resolveOrganization(id, r, repoDefinedOrg);

                Set<RepositoryId> existingIds = new HashSet<>();

                // Iterates a copy because matching specs are removed and re-added inside the loop.
                for (RepositorySpec<RepositoryDirectory.Partition> repository : new ArrayList<>(parent.getRepositories())) {
                    if (repository.getId().withoutPartition().withBranch(null).equals(id.withBranch(null))) {
                        // A spec listed without a branch is swapped for a copy that carries the
                        // branch found on disk, so a matching id is compared with its branch
                        // below.
                        if (repository.getId().getBranch() == null) {
                            // We are updating an ID to include the branch name that was discovered during the file walk
                            parent.getRepositories().remove(repository);
                            repository = repository.withId(repository.getId().withBranch(id.getBranch()));
                            parent.getRepositories().add(repository);
                        }
                        // The changeset is only updated when the branch matches too, ignoring the
                        // partition.
                        if (repository.getId().withoutPartition().equals(id)) {
                            repository.setChangeset(gitProvenance.getChange());
                        }
                        if (repository.getMaterialized() == null) {
                            repository.setMaterialized(new RepositoryDirectory.Partition(r, repository.getId().getPartition()));
                        }
                        // Records each matching spec so that those matched by a configured build
                        // partition can be consumed below; whatever remains is dropped at the end.
                        existingIds.add(repository.getId());
                    }
                }


                // Throws NullPointerException when no partitions are configured for the
                // repository. A partition with a name adds "!name" to the path, and a null name
                // stands for the whole repository. Example: path "org/app" with partitions "api"
                // and "web" yields "org/app!api" and "org/app!web".
                List<BuildPartition> buildPartitions = new ArrayList<>(Objects.requireNonNull(BuildPartition.CONFIGURED.get(r)));
                boolean multiBuild = false;
                for (BuildPartition buildPartition : buildPartitions) {
                    RepositoryId partitionedId = id.withPath(id.getPath() + (buildPartition.name() == null ? "" : '!' + buildPartition.name()));
                    multiBuild |= buildPartition.name() != null;
                    // remove returns true when the CSV already listed this id, which consumes it;
                    // otherwise a new spec is created with no ingest or publication settings and
                    // is materialized to this directory and partition.
                    if (!existingIds.remove(partitionedId)) {
                        String gitUri = resolveGitRemoteUri(gitProvenance);
                        RepositorySpec<RepositoryDirectory.Partition> repository = new RepositorySpec<>(gitProvenance.getOrigin(),
                                gitUri == null ? List.of() : List.of(gitUri),
                                partitionedId,
                                gitProvenance.getChange(),
                                new IngestSpec(null, null, null, null, null, null),
                                new Publication(null, null, null),
                                null);
                        repository.setMaterialized(new RepositoryDirectory.Partition(r, buildPartition.name()));
                        //noinspection unchecked
                        parent.getRepositories().add(repository);
                    }
                }

                // When any partition has a name, specs without a partition are removed so the
                // whole repository is not listed beside its parts.
                if (multiBuild) {
                    //Remove root of multi-build
                    //noinspection unchecked
                    parent.getRepositories().removeIf(repo -> repo.getId().getPartition() == null);
                }
                // Drop entries from the CSV whose partition is not configured.
                //noinspection unchecked
                parent.getRepositories().removeIf(repo -> existingIds.contains(repo.getId()));

                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.SKIP_SUBTREE;
        }

        /**
         * Finds or creates the organization that should hold a repository. A repository lock file
         * whose common descendant is not the root is merged into root and its matching node is
         * returned; otherwise organizations are taken from directory names between the loader root
         * and the repository.
         */
        private Organization<RepositoryDirectory.Partition> resolveOrganization(
                RepositoryId id, RepositoryDirectory r, @Nullable Organization<RepositoryDirectory.Partition> repoDefinedOrg) {

            Path rootDir = r.getRootDir();
            List<Path> paths = new ArrayList<>();

            Organization<RepositoryDirectory.Partition> commonAncestor = root;
            if (repoDefinedOrg != null) {
                Organization<RepositoryDirectory.Partition> nca = repoDefinedOrg.getCommonDescendent();
                if (!nca.isRoot()) {
                    root.merge(repoDefinedOrg);
                    AtomicReference<Organization<RepositoryDirectory.Partition>> ref = new AtomicReference<>(repoDefinedOrg);
                    root.forEachOrganization(node -> {
                        if (node.getId().equals(nca.getId())) {
                            ref.set(node);
                        }
                    });
                    if(ref.get() != null) {
                        return ref.get();
                    }
                }
            }
            // Walks upward from the repository directory to the loader's root path, aligning each
            // directory with id path segments from the end. The repository directory itself, and
            // any directory whose name matches its segment case-insensitively, is skipped; the
            // others become organizations, in order from top to bottom. Example: root /w,
            // directory /w/team/acme/app, id path "acme/app": app is skipped, acme matches, and
            // team is kept.
            String[] pathParts = id.getPath().split("[/\\\\]");
            int baseIndex = pathParts.length - 1;

            Path currentPath = rootDir;
            while (currentPath != null) {
                if (currentPath.equals(OrganizationLoader.this.rootPath)) {
                    break;
                }
                if (baseIndex == pathParts.length - 1 || (baseIndex >= 0 && currentPath.toFile().getName().equalsIgnoreCase(pathParts[baseIndex]))) {
                    // Do nothing
                } else {
                    paths.add(0, currentPath);
                }
                currentPath = currentPath.getParent();
                baseIndex--;
            }
            // Nothing is created then, and the repository is attached to root itself.
            if (currentPath == null) {
                // The repository does not lie below the root directory
                paths.clear();
            }
            for (Path path : paths) {
                String organizationId = path.toFile().getName();
                Organization<RepositoryDirectory.Partition> nextOrg = null;
                // With several children the child is looked up in commonAncestor, but with exactly
                // one child the lookup happens inside that child; if nothing is found, a new
                // organization is created under commonAncestor.
                NavigableSet<Organization<RepositoryDirectory.Partition>> possibleOrganizations = commonAncestor.getChildren();
                if (!possibleOrganizations.isEmpty()) {
                    if (possibleOrganizations.size() > 1) {
                        nextOrg = commonAncestor.findChild(organizationId);
                    } else {
                        nextOrg = possibleOrganizations.first().findChild(organizationId);
                    }
                }
                if (nextOrg == null) {
                    nextOrg = new Organization<RepositoryDirectory.Partition>(null, organizationId, false, commonAncestor, new TreeSet<>(), new TreeSet<>());
                    commonAncestor.getChildren().add(nextOrg);
                }
                commonAncestor = nextOrg;
            }
            return commonAncestor;
        }

        /**
         * Builds provenance from the uri, alternateUri, branch and changeset keys of
         * .moderne/git.properties; a missing or unreadable file returns null.
         */
        private static @Nullable GitProvenance readGitProvenance(Path dir) {
            Properties p = new Properties();
            try (InputStream is = Files.newInputStream(dir.resolve(".moderne/git.properties"))) {
                p.load(is);
                String uri = (String) p.get("uri");
                String alternateUri = (String) p.get("alternateUri");
                return new GitProvenance(Tree.randomId(), uri, (String) p.get("branch"), (String) p.get("changeset"), null, null, null)
                        .withGitRemote(GitRemoteParseService.parseRemote(uri, alternateUri));
            } catch (IOException ignored) {
            }
            return null;
        }

        /**
         * Reads provenance from the git work tree without commit history. A directory with no work
         * tree gives null, as does a runtime failure caused by a jgit IOException, which is also
         * reported to the progress bar as a warning; any other failure propagates.
         */
        private @Nullable GitProvenance findGitProvenance(Path dir) {
            try {
                //noinspection unchecked
                return GitProvenance.fromProjectDirectory(dir, RepositoryDirectory.BUILD_ENVIRONMENT, GitRemoteParseService.getParser(), GitProvenance.CommitHistory.none());
            } catch (NoWorkTreeException e) {
                return null;
            } catch (RuntimeException e) {
                if (e.getCause() instanceof IOException && e.getCause().getClass().getName().contains(".jgit.errors.")) {
                    progressBar.intermediateResult(Icons.WARNING + " Unable to read git metadata in directory " + Links.link(dir) + ": " + e.getCause().getMessage());
                    return null;
                }
                throw e;
            }
        }

        /**
         * Builds the remote URI in the scheme opposite to the origin: an origin starting with
         * "http" gives an ssh URI, anything else an https URI. With no remote, or when the URI
         * cannot be built, it returns null and new specs get an empty list.
         */
        private static @Nullable String resolveGitRemoteUri(GitProvenance gitProvenance) {
            GitRemote remote = gitProvenance.getGitRemote();
            String remoteUri = null;
            if (remote != null) {
                String origin = gitProvenance.getOrigin();
                try {
                    String scheme = Objects.requireNonNull(origin).startsWith("http") ? "ssh" : "https";
                    remoteUri = GitRemoteParseService.getParser().toUri(remote, scheme).toString();
                } catch (Exception e) {
                    // Remote could not be parsed
                }
            }
            return remoteUri;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            return FileVisitResult.SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            RepositoryTreeVisitor visitor = this;
            progressBar.setExtraMessage(dir.toString());

            if (dir.getFileName() != null && dir.getFileName().toString().equals(".moderne")) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            Path lockOrg = dir.resolve(".moderne").resolve("repos-lock.csv");
            if (Files.exists(lockOrg)) {
                visitor.visitedRoots.add(dir);
                OrganizationReader<RepositoryDirectory.Partition>.WithMetadata withMetadata = visitor.reader.withMetadata();
                Organization<RepositoryDirectory.Partition> parsed = withMetadata.fromCsv(lockOrg);

                if (visitor.selectedId == null && visitor.root.getChildren().size() < 2) {
                    String selected = withMetadata.getMetadata().get("selected");
                    if (selected != null) {
                        visitor.selectedId = selected;
                    }
                    else if (dir.equals(visitor.startDir) && !parsed.getRepositories().isEmpty() && !parsed.getChildren().isEmpty()) {
                        visitor.selectedId = "\u03b5";
                    }
                }
                if(withMetadata.getMetadata().containsKey("etag")) {
                    // Here the etag is keyed by the parsed root id.
                    etags.put(parsed.getId(), withMetadata.getMetadata().get("etag"));
                }
                AtomicBoolean foundTargetOrganization = new AtomicBoolean(false);
                // Only the first organization that matches the selection (or the first visited,
                // with no selection) is reconciled with the disk. Repository directories that
                // exist are materialized when this directory ends with their path or the marker is
                // selected; a spec that meets neither condition is removed, while one whose path
                // is matched but missing on disk is kept unmaterialized.
                parsed.forEachOrganization(n -> {
                    if(visitor.selectedId == null || n.getId().equals(visitor.selectedId)) {
                        if(!foundTargetOrganization.getAndSet(true)) {
                            for (Map.Entry<RepositoryId, Path> partitionedId : RepositoryPathMapper.mapRepositoryPaths(n).entrySet()) {
                                boolean exists = Files.isDirectory(dir.resolve(partitionedId.getValue()));
                                boolean endsWith = dir.endsWith(partitionedId.getValue());
                                boolean epsilonIsRoot = "\u03b5".equals(visitor.selectedId) && exists;
                                if (endsWith || epsilonIsRoot) {
                                    if (exists) {
                                        Path p = dir.resolve(partitionedId.getValue());
                                        n.getRepositories()
                                                .stream()
                                                //Materialize
                                                .filter(r -> r.getId().equals(partitionedId.getKey()) && r.getMaterialized() == null)
                                                .forEach(r -> r.setMaterialized(new RepositoryDirectory.Partition(
                                                        new RepositoryDirectory(p),
                                                        null)));
                                    }
                                } else {
                                    n.getRepositories().removeIf(r -> r.getId().equals(partitionedId.getKey()));
                                }
                            }
                        }
                    }
                });
                //Handle the case of a moderne org defined in a parent.
                //or the case of an org defined lower than the start dir in the same file tree
                Path startToDir = visitor.startDir.relativize(dir);
                Path defined = null;
                // Find the highest directory below the start dir that carries a repos-lock.csv.
                for (int i = 1; i <= startToDir.getNameCount(); i++) {
                    Path aboveDir = visitor.startDir.resolve(startToDir.subpath(0, i));
                    if (visitor.visitedRoots.contains(aboveDir)) {
                        defined = startToDir.subpath(0, i);
                        break;
                    }
                }
                // Then climbs while the directory above also has a repos-lock.csv, which can reach
                // above the start directory.
                while (Files.exists(visitor.startDir.resolve(defined).resolve("../.moderne/repos-lock.csv"))) {
                    defined = defined.resolve("..");
                }
                defined = defined.normalize();
                // Re-roots the parsed content under a fresh chain of organizations named by the
                // segments of defined. Example: start /w with lock files in /w/team and
                // /w/team/svc; when visiting /w/team/svc, defined is "team", so the content of
                // that lock file is placed under an organization "team".
                if (!startToDir.equals(defined)) {
                    if (defined != null && defined.getNameCount() != 0 && !defined.toString().isEmpty()) {
                        Organization<RepositoryDirectory.Partition> newRoot = Organization.root();
                        Organization<RepositoryDirectory.Partition> current = newRoot;
                        for (int i = 0; i < defined.getNameCount(); i++) {
                            String segment = defined.getName(i).toString();
                            Organization<RepositoryDirectory.Partition> child = current.findChild(segment);
                            if (child == null) {
                                child = new Organization<>(null, segment, false, current, new TreeSet<>(), new TreeSet<>());
                                current.getChildren().add(child);
                            }
                            current = child;
                        }
                        current.getChildren().addAll(parsed.getChildren());
                        current.getRepositories().addAll(parsed.getRepositories());
                        parsed = newRoot;
                    }
                }
                // Later lock files are merged on top of the tree built so far, and the result
                // replaces root.
                visitor.root = parsed.merge(visitor.root);
            }

            if (RepositoryDirectory.isGitRepository(dir)) {
                return visitRepository(dir, findGitProvenance(dir));
            }
            if (Files.exists(dir.resolve(".moderne").resolve("git.properties"))) {
                return visitRepository(dir, readGitProvenance(dir));
            }

            // Outside directories that carry a repos-lock.csv, look for an enclosing git repository
            if (visitor.visitedRoots.stream().noneMatch(visitedRoot -> dir.startsWith(visitedRoot))) {
                Path gitRoot = RepositoryDirectory.findGitRoot(dir);
                if (gitRoot != null) {
                    RepositoryDirectory r = new RepositoryDirectory(gitRoot);
                    if (!r.isGitIgnored(dir)) {
                        return visitRepository(gitRoot, findGitProvenance(gitRoot));
                    }
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }
}
