/*
 * Checks whether the platform already holds an LST built from the repository's current commit and,
 * if so, downloads those LST jars so the local build can be skipped. fetchMatching runs first and
 * appends its reasoning to the build log. It compares the local HEAD commit, or the recorded
 * change for metadata-only repositories, with the changeset of the latest build returned by a
 * GraphQL query, and turns each listed artifact into a download URI. Only on a match does it
 * return an instance holding those URIs, the ingested timestamp and the SSL flag. downloadAsts
 * then fetches every URI into a target directory and records the timestamp there.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.serialization.OriginHelper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.jetbrains.annotations.Nullable;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.lib.Ref;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.maven.MavenSettings;

// Downloads LSTs from Moderne for a repository, where there are matching LSTs in Moderne.
// If there are multiple LST artifacts, each will be downloaded into the target directory and be namespaced by index
public final class AstDownloader {
	private final Repository repository;
	private final String ingestedTimestamp;
	/**
	 * One URI per LST artifact of the matched build, in the order the query listed them; the index
	 * here becomes the file-name prefix when there is more than one.
	 */
	private final List<URI> downloadUrls;
	/**
	 * Computed by fetchMatching from the repository's artifact credentials; false when the
	 * repository has no configuration or no credentials.
	 */
	private final boolean skipSSL;
	/**
	 * Matches coordinate-style locations such as group:artifact:jar:ast:version, which
	 * fetchMatching rewrites into a repository-relative jar path.
	 */
	private final static Pattern AST_JAR_PATTERN = Pattern.compile("(.*):(.*):jar:ast:(.*)");

	private AstDownloader(Repository repository, String ingestedTimestamp, ArrayList<URI> downloadUrls, boolean skipSSL) {
		this.repository = repository;
		this.ingestedTimestamp = ingestedTimestamp;
		this.downloadUrls = downloadUrls;
		this.skipSSL = skipSSL;
	}

	@SneakyThrows
	public List<Path> downloadAsts(Path target) {
		// When the repository is configured, its credentials' skip-SSL setting decides SSL
		// checking and the stored flag is ignored; configured without credentials means SSL checks
		// stay on.
		GlobalConfig gc = ModerneConfig.getInstance().getGlobalConfig();
		HttpSender client;
		ArtifactConfig.Credentials credentials = null;
		if(gc.isConfigured(repository)) {
			ArtifactConfig ac = gc.get(repository);
			credentials = ac.getCredentials();
			client = new UnirestHttpSender(credentials != null && credentials.isSkipSsl());
		} else {
			client = new UnirestHttpSender(skipSSL);
		}

		List<Path> downloaded = new ArrayList<>();
		for (int i = 0; i < this.downloadUrls.size(); i++) {
			URI url = this.downloadUrls.get(i);

			String path = url.getPath();
			// Keeps only the last path segment; with URLs ending in /x/foo-ast.jar and
			// /y/foo-ast.jar the files become 0-foo-ast.jar and 1-foo-ast.jar, while a single URL
			// keeps plain foo-ast.jar.
			Path targetPath = target.resolve((this.downloadUrls.size() == 1 ? "" : i + "-") + path.substring(path.lastIndexOf('/') + 1));

			HttpSender.Request.Builder req = client.get(url.toString());
			// The authorization header is attached only to URLs that begin with the credentials'
			// base URL, so other hosts never receive it.
			if (credentials != null && url.toString().startsWith(credentials.getUrl().toString())) {
				MavenSettings.HttpHeader header = credentials.getHttpHeaders().getAuthorization();
				if (header != null) {
					req.withHeader(header.getName(), header.getValue());
				}
			}

			// A non-success status ends the whole loop with an IOException, rethrown unchecked
			// through SneakyThrows; files already copied stay in place and download.properties is
			// not written.
			try (HttpSender.Response response = req.send()) {
				if (response.isSuccessful()) {
					Files.copy(response.getBody(), targetPath);
					downloaded.add(targetPath);
				} else {
					throw new IOException(String.format("Received a HTTP %d while attempting to download %s from Moderne", response.getCode(), url));
				}
			}
		}

		// Written only after every artifact downloaded, recording which platform ingestion the
		// cached LSTs came from.
		try (Writer w = Files.newBufferedWriter(target.resolve("download.properties"))) {
			Properties props = new Properties();
			props.put("ingested", this.ingestedTimestamp);
			props.store(w, null);
		} catch (IOException e) {
			throw new CommandException("Failed to write properties of the downloaded cached LSTs coming from Moderne", e);
		}
		return downloaded;
	}

	@Nullable
	@SneakyThrows
	public static AstDownloader fetchMatching(Repository repository, Tenant configuredTenant, Path buildLogFile) {
		// Opened in append mode so these messages follow whatever the build log already holds.
		try (FileWriter w = new FileWriter(buildLogFile.toFile(), true)) {
			try(PrintWriter print = new PrintWriter(w)) {
				print.println("\nChecking for matching LST in Moderne");
				if (repository.isNoLst()) {
					print.println("  No LSTs are present in the platform for this repository.");
					return null;
				}

				// Stays null if the repository cannot be opened with Git, since that IOException
				// is swallowed; the changeset comparison below then fails and nothing is
				// downloaded.
				String changesetToFetch = null;
				if (repository.isMetadataOnly()) {
					changesetToFetch = repository.getGitProvenance().getChange();
				} else {
					try (Git git = Git.open(repository.getRootDir().toFile())) {
						Ref headRef = git.getRepository().getRefDatabase().findRef("HEAD");
						if (headRef == null) {
							print.println("  Changeset for HEAD ref not found, skipping download check");
							return null;
						}
						changesetToFetch = headRef.getObjectId().name();
						print.println("  Changeset for HEAD ref is " + changesetToFetch);
					} catch (IOException ignore) {
					}
				}

				String query = "query($repositoryInput: RepositoryInput!) {\n" +
						"  latestBuild(repositoryInput: $repositoryInput) {\n" +
						"    changeset\n" +
						"    ingested\n" +
						"    asts {\n" +
						"      url\n" +
						"      location\n" +
						"    }\n" +
						"  }\n" +
						"}";
				GitProvenance gitProvenance = repository.getGitProvenance();
				ModerneConfig config = ModerneConfig.getInstance();
				// A configured origin override for this repository takes precedence over the
				// origin recorded in Git provenance; either one is normalised by
				// OriginHelper.stripOrigin.
				String originOverride = (String) config.getOriginOverrides().get(repository);
				String repositoryInput = String.format("{\"repositoryInput\":{\"origin\":\"%s\", \"path\":\"%s\", \"branch\":\"%s\"}}",
						OriginHelper.stripOrigin(originOverride != null ? originOverride : gitProvenance.getOrigin()), repository.getRepositoryPath(), gitProvenance.getBranch());

				GraphqlRequest req = new GraphqlRequest(query, repositoryInput, configuredTenant);

				@SuppressWarnings("unchecked")
				Map<String, Object> latestBuild = (Map<String, Object>) req.response();
				// A null response means the platform has no latest build for this origin, path and
				// branch.
				if (latestBuild == null) {
					print.println("  The repository is not in Moderne");
					return null;
				}

				String modChangeset = (String) latestBuild.get("changeset");
				if (modChangeset.equals(changesetToFetch)) {
					print.print("  The current LST in Moderne has a matching changeset");
				} else {
					print.println("  The current LST in Moderne does not match. It has changeset " + modChangeset);
					return null;
				}

				List<Map<String, Object>> assts = (List<Map<String, Object>>) latestBuild.get("asts");
				ArrayList<URI> downloadUrls = new ArrayList<>();
				for (Map<String, Object> ast : assts) {
					String rawUrl = (String) ast.get("url");
					// Swaps one fixed host prefix for another in the returned base URL; URLs
					// without that prefix pass through unchanged.
					String url = rawUrl.replace("http://artifacts.internal.example", "https://artifacts.example");
					String location = (String) ast.get("location");

					// For org.foo:bar:jar:ast:1.0 the groups are org.foo, bar and 1.0, giving
					// org.foo/bar/1.0/bar-1.0-ast.jar; locations that do not match are used as
					// given.
					Matcher m = AST_JAR_PATTERN.matcher(location);
					if (m.matches()) {
						String groupId = m.group(1);
						String artifactId = m.group(2);
						String version = m.group(3);
						location = String.format("%s/%s/%s/%s-%s-ast.jar", groupId, artifactId, version, artifactId, version);
					}

					String downloadUrl = HttpUtils.urlWithPath(url, location);
					print.println("  Downloading " + downloadUrl);
					downloadUrls.add(URI.create(downloadUrl));
				}
				GlobalConfig gc = ModerneConfig.getInstance().getGlobalConfig();

				// The skip-SSL flag is true only when the repository is configured, has
				// credentials and those credentials ask to skip SSL.
				return new AstDownloader(repository,
						(String) latestBuild.get("ingested"),
						downloadUrls,
						gc.isConfigured(repository) && gc.get(repository).getCredentials() != null && Objects.requireNonNull(gc.get(repository).getCredentials()).isSkipSsl());
			}
		} catch (IOException ignore) {
		}

		return null;
	}
}
