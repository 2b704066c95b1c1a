/*
 * Decides whether a command may run against a repository by combining three sources: a license key
 * verified once at construction, a lease key fetched from the configured tenant over GraphQL and
 * stored back into the same license.key property, and an HTTP HEAD probe that treats a reachable
 * clone URL as open source. getLicenseFor flags a repository that is not shown to be open source,
 * and requireLicense throws later only for such a flag, so it must run after the repository
 * checks. Lease failures are kept in lastFailure and attached as the cause of the thrown error.
 */
package io.moderne.cli;

import io.moderne.cli.config.Property;
import io.moderne.cli.config.RequiredProperty;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.crypto.license.CustomerLease;
import io.moderne.cli.crypto.license.LeaseVerifier;
import io.moderne.cli.crypto.license.LicenseVerifier;
import io.moderne.cli.crypto.license.LicensedCustomer;
import io.moderne.cli.telemetry.TelemetryUploader;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.organizations.RepositorySpec;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Validated;
import org.openrewrite.ipc.http.HttpSender;

/**
 * Centralized, lazy license verification, and retrieval of an on-demand {@link LeaseVerifier}
 * lease when not licensed out-of-band.
 */
public final class LicenseGate {

    public static final Property<String> licenseKey = new StringProperty("license.key");

    private final HttpSender httpSender;

    @Getter
    private final Validated<LicensedCustomer> license;

    @Getter
    @Nullable
    private Throwable lastFailure;

    private boolean privateRepository = false;

    private LicenseGate(HttpSender httpSender) {
        String key = licenseKey.get();
        // A missing key gives an invalid result with a setup hint instead of throwing, so later
        // checks fall through to fetching a lease.
        Validated<LicensedCustomer> verified = key == null
                ? Validated.invalid("license.key", null,
                "No license key found. Configure a license key with @|bold " + CommandName.get() + " config license edit|@.")
                : LicenseVerifier.verify(key);

        this.license = verified;
        this.httpSender = httpSender;
    }

    public LicenseGate() {
        this(HttpUtils.defaultHttpSender());
    }

    public boolean isLicensed() {
        // The license field is fixed at construction, so a lease stored since then is seen only by
        // verifying the property again.
        return license.isValid() || verifyStoredLicense().isValid();
    }

    /**
     * Throws if a private repository was encountered and neither a license key nor a license lease is available.
     */
    public void requireLicense() {
        // Does nothing unless getLicenseFor flagged a repository whose probe did not succeed.
        if (privateRepository) {
            if (license.isValid()) {
                return;
            }
            // May send a request to the tenant and store a new key.
            Validated<CustomerLease> lease = fetchLicenseLease();
            if (lease.isValid()) {
                return;
            }
            CommandException.Builder builder = CommandException.builder(
                            "To run on private source code repositories, a license is required. A license is granted either by a connection to an Acme DX or SaaS API endpoint or by configuring a license key file.")
                    .showStack(false);
            // The last lease failure becomes the shown cause, and every failure message from both
            // the key and the lease is rendered as a suggestion.
            if (lastFailure != null) {
                builder.cause(lastFailure).showCause(true);
            }
            for (Validated.Invalid failure : license.failures()) {
                builder.suggest(Ansi.ansi().render(failure.getMessage()));
            }
            for (Validated.Invalid failure : lease.failures()) {
                builder.suggest(Ansi.ansi().render(failure.getMessage()));
            }
            throw builder.build();
        }
    }

    public Validated<LicensedCustomer> getLicenseFor(RepositorySpec<?> repositorySpec) {
        if (license.isValid()) {
            return license;
        }
        // no license key installed, attempt a lease fetch
        Validated<CustomerLease> lease = fetchLicenseLease();
        if (lease.isValid()) {
            return Validated.valid("license.key", Objects.requireNonNull(lease.getValue()).toLicensedCustomer());
        }

        // The probe needs an http or https URL; if the main clone URI is not one, the first
        // alternate that is replaces it, e.g. an ssh URI with an https alternate probes the https
        // one. With none, cloneUri stays null and the repository counts as private.
        String cloneUri = repositorySpec.getCloneUri();
        if (!cloneUri.startsWith("http")) {
            cloneUri = null;
            for (String alternateCloneUri : repositorySpec.getAlternateCloneUris()) {
                if (alternateCloneUri.startsWith("http")) {
                    cloneUri = alternateCloneUri;
                    break;
                }
            }
        }
        // A holder object is used because the lambda passed to Validated.test below can only
        // capture an effectively final variable.
        AtomicBoolean ossValid = new AtomicBoolean(false);
        if (cloneUri != null) {
            // Any throwable returns an invalid result at once, before the private flag can be set.
            try (HttpSender.Response response = httpSender.head(cloneUri).send()) {
                ossValid.set(response.isSuccessful());
            } catch (Throwable t) {
                return Validated.invalid("oss", null, "Unable to connect to GitHub to check open source status.", t);
            }
        }

        if (!ossValid.get()) {
            // a license will be required by requireLicense()
            privateRepository = true;
        }

        // Valid with the shared open-source customer only when the probe succeeded; otherwise
        // invalid with this message.
        return Validated.test("oss", "this repository is not an open source repository.", LicensedCustomer.OSS_CUSTOMER,
                ossVerified -> ossValid.get()
        );
    }

    /**
     * The form the run command calls; see {@link #getLicenseFor(RepositorySpec)}.
     */
    public Validated<LicensedCustomer> validate(RepositorySpec<?> repositorySpec) {
        return getLicenseFor(repositorySpec);
    }

    /**
     * The failure of the last lease request, if any.
     */
    public @Nullable Throwable getRefreshFailure() {
        return lastFailure;
    }

    /**
     * The lease result is discarded; the call matters for storing a new key and recording
     * lastFailure.
     */
    public void refreshLicense() {
        if (license.isInvalid()) {
            fetchLicenseLease();
        }
    }

    private Validated<CustomerLease> fetchLicenseLease() {
        // A valid lease already stored in the property avoids any network request.
        Validated<CustomerLease> lease = verifyStoredLicense();
        if (lease.isValid()) {
            return lease;
        }

        RequiredProperty<Tenant> tenantProp = Tenant.CONFIGURED;
        if (!tenantProp.isPresent()) {
            return lease.or(
                    Validated.invalid("tenant.host", null,
                            "No Acme tenant configured. Use @|bold " + CommandName.get() + " config moderne edit|@ to configure."));
        }
        Tenant tenant = tenantProp.get();
        // The public instance issues no leases for private code, so no request is sent to it.
        if (tenant.getApiHost().getHost().contains("app.acme.example")) {
            return Validated.invalid("tenant.host", null, "The public Acme instance only permits running on open source code. Please contact Acme to gain licensed access on private code.");
        }

        String query = """
                query license {
                  license {
                    key
                  }
                }""";
        try {
            Map<String, ?> response = null;
            // A CommandException is recorded; for an authorized tenant whose checkIsDx is true it
            // ends with a setup hint, otherwise response stays null and the empty-response branch
            // applies.
            try {
                response = new GraphqlRequest(query, "", tenant).firstResponse();
            } catch (CommandException e) {
                lastFailure = e;
                if (tenant.getAuthorization() != null && tenant.checkIsDx()) {
                    return Validated.invalid("tenant.authorization", null,
                            "Since DX v3.30.0, license keys no longer need to be installed directly" +
                                    " via the CLI. Use @|bold " + CommandName.get() + " config moderne edit $DX_URL|@ to configure.");
                }
            }
            if (response != null && response.get("key") != null) {
                String jwt = response.get("key").toString(); // 3 parts
                // A JWT has exactly three dot-separated parts; any other shape is taken to mean
                // the instance does not issue leases.
                if (jwt.split("\\.").length != 3) {
                    lease = withFailure(lease, "License lease generation is not supported by the Acme instance. Configure a license key with @|bold "
                            + CommandName.get() + " config license edit|@.");
                } else {
                    // The key is persisted first and then verified from storage, so later
                    // verifyStoredLicense calls see the same value.
                    licenseKey.set(jwt);
                    lease = verifyStoredLicense();

                    // the lease was stored, flush telemetry
                    TelemetryUploader.flushInBackground(tenant);
                }
            } else {
                lease = Validated.invalid("license.key", null,
                        "Lease request returned an empty response.");
            }
        } catch (Throwable t) {
            // Any other failure, including one from storing or verifying the key, is recorded; an
            // invalid lease gets a message chosen by whether the error text mentions an invalid
            // API token.
            lastFailure = t;
            if (lease.isInvalid()) {
                if (t.getMessage() != null && t.getMessage().contains("Invalid Moderne API token")) {
                    lease = withFailure(lease, "A license lease could not be refreshed because the request access token was missing or invalid. Use @|bold "
                            + CommandName.get() + " config moderne edit|@ to configure.");
                } else {
                    lease = withFailure(lease, "A license lease could not be refreshed because the Acme instance is unreachable. Re-run the command once connectivity is restored.");
                }
            }
        }
        return lease;
    }

    public static Validated<CustomerLease> verifyStoredLicense() {
        return LeaseVerifier.verify(licenseKey.get());
    }

    private static Validated<CustomerLease> withFailure(Validated<CustomerLease> lease, String message) {
        // Joins the lease with a check whose predicate rejects every value, so message is added
        // alongside the lease's own failures.
        return lease.and(Validated.testNone("license.key", message, lease, valid -> false));
    }
}
