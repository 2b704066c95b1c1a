package io.moderne.cli.license;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.crypto.license.LicenseVerifier;
import io.moderne.cli.crypto.license.LicensedCustomer;
import io.moderne.cli.utils.HttpUtils;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.openrewrite.Validated;

/**
 * Evaluates whether the user should be allowed to run on private source code.
 * If the user has a valid license key, they can do so against all source code.
 * Otherwise, if authenticated with a valid API token to a Moderne API endpoint other than the public instance,
 * they can run on private source code as well.
 * Otherwise, they're permitted to run on open source only.
 */
public final class LicenseGate {
    /**
     * Holds the license-key result, or, when that is invalid, the key failure combined with the
     * tenant check's outcome; it is fixed once the constructor finishes.
     */
    private final Validated<LicensedCustomer> validation;

    /**
     * Set by checkOpenSource when a repository cannot be shown to be public, so enforce throws
     * only after at least one such check has failed.
     */
    private boolean ossFailed = false;

    public LicenseGate() {
        String licenseFileData = ModerneConfig.load().getLicense().getKey();
        Validated<LicensedCustomer> validated = licenseFileData == null ?
                Validated.invalid("license.key", null, "No license key found. Configure a license key with @|bold mod config license edit|@.") :
                new LicenseVerifier().verify(licenseFileData);

        // License key check failed, check for a valid tenant instead
        if (validated.isInvalid()) {
            GlobalConfig conf = ModerneConfig.load().getGlobalConfig();
            // Runs only when the license key is missing or fails verification; a valid key never
            // triggers the network call to the tenant.
            if (conf.isConfigured(null)) {
                Tenant tenant = conf.get(null);
                String tenantUrl = HttpUtils.urlWithPath(tenant.getApiHost(), "/");
                // The public instance never grants private access, so no request is sent and its
                // token is never checked.
                if (tenantUrl.contains("app.moderne.io")) {
                    validated = validated.or(Validated.invalid("tenant.host", null,
                            "The public Moderne instance only permits running on open source code. " +
                            "Please contact Moderne to gain licensed access on private code."));
                } else {
                    // A HEAD request to the tenant root with the stored bearer token; any 2xx
                    // response counts as a licensed SaaS customer.
                    GetRequest getRequest = Unirest.head(tenantUrl).header("Authorization", "Bearer " + tenant.getApiToken());
                    try {
                        HttpResponse<?> response = getRequest.asEmpty();
                        if (response.isSuccess()) {
                            // Combining with or makes the whole result valid, and it drops the
                            // earlier license-key failure.
                            validated = validated.or(Validated.valid("mod config moderne", LicensedCustomer.SAAS_CUSTOMER));
                        } else if (response.getStatus() == 401) {
                            validated = validated.or(Validated.invalid("tenant.host", null,
                                    "Invalid API token. Update your access token with @|bold mod config moderne edit|@."));
                        } else {
                            validated = validated.or(Validated.invalid("tenant.host", null,
                                    String.format("Request to %s returned status code %d. Use @|bold mod config moderne edit|@ to update configuration.", tenant.getApiHost(), response.getStatus())));
                        }
                    } catch (Throwable ignored) {
                        validated = validated.or(Validated.invalid("tenant.host", null,
                                String.format("Unable to reach %s. Use @|bold mod config moderne edit|@ to update configuration.", tenant.getApiHost())));
                    }
                }
            } else {
                validated = validated.or(Validated.invalid("tenant.host", null,
                        "No Moderne tenant configured. Use @|bold mod config moderne edit|@ to configure."));
            }
        }

        this.validation = validated;
    }

    /**
     * Throws an exception if neither the license nor the open source check passed.
     */
    public final void enforce() {
        // Both conditions must hold: an invalid license alone is allowed as long as every checked
        // repository was public.
        if (validation.isInvalid() && ossFailed) {
            CommandException.Builder builder = CommandException.builder(
                            Icons.WARNING +
                            " To run on private source code repositories, a license is required. " +
                            "A license is granted either by a connection to a Moderne API endpoint with a valid API token " +
                            "or by configuring a license key file. " +
                            "For this run, both tenant and license key authorization checks failed.")
                    .showWhere(false);

            // Each failure message may contain @|bold ...|@ markup, which Ansi.render turns into
            // terminal styling.
            for (Validated.Invalid<?> invalid : validation.failures()) {
                builder.suggest(Ansi.ansi().render(invalid.getMessage()));
            }

            throw builder.build();
        }
    }

    /**
     * Checks if the repository is open source if the license is not valid as part of {@link #enforce()}.
     * @param repository The repository to check.
     * @return The validation result.
     */
    public final Validated<LicensedCustomer> checkOpenSource(Repository repository) {
        // A licensed customer skips the GitHub lookup entirely.
        if (validation.isValid()) {
            return validation;
        }

        // Check whether the repository is public; if it is, allow it to run
        AtomicBoolean openSource = new AtomicBoolean(false);
        try {
            // A HEAD request to the repository's github.com page only succeeds for a public
            // repository, so private and missing repositories both count as not open source.
            openSource.set(
                    Unirest
                            .head("https://github.com/" + repository.getOrganizationName() + "/" +
                                    repository.getGitProvenance().getRepositoryName())
                            .asEmpty()
                            .isSuccess()
            );
        } catch (Throwable t) {
            // DNS and TLS failures return early with a connection message rather than "not open
            // source". Other failures fall through as not open source.
            if ((t.getCause() instanceof UnknownHostException || t.getCause() instanceof javax.net.ssl.SSLException)) {
                ossFailed = true;
                return Validated.invalid("oss", null, "Unable to connect to GitHub to check open source status.");
            }
            openSource.set(false);
        }
        if (!openSource.get()) {
            ossFailed = true;
        }
        return Validated.test("oss",
                "Is not an open source repository",
                LicensedCustomer.OSS_CUSTOMER,
                t -> openSource.get()
        );
    }

    /**
     * A HEAD request to github.com; any exception gives false, not a throw.
     */
    public static boolean isGitHubReachable() {
        try {
            return Unirest.head("https://github.com")
                    .asEmpty()
                    .isSuccess();
        } catch (Throwable t) {
            return false;
        }
    }
}
