package io.moderne.cli.crypto.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandName;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Validated;

/**
 * Checks a license lease, a JWT ({@code header.payload.signature}, base64url) that a tenant issues
 * and that is stored as the license key. The signature is checked with the program's Ed25519
 * public key over {@code header.payload}; the payload names the customer ({@code sub}) and the
 * lease's end ({@code exp}, seconds since the epoch).
 */
public final class LeaseVerifier {
    // Ed25519 public key (32 bytes) of the lease issuer
    static byte[] publicKey = new byte[32];

    private LeaseVerifier() {
    }

    public static Validated<CustomerLease> verify(@Nullable String lease) {
        if (lease == null) {
            return Validated.invalid("license.key", null,
                    "No license lease found. Configure a license key with @|bold " + CommandName.get() + " config license edit|@.");
        }
        // split drops trailing empty strings, so "a.b." gives two parts and is rejected here.
        String[] parts = lease.split("\\.");
        if (parts.length != 3) {
            return Validated.invalid("license.key", null, "The stored license key is not a license lease.");
        }
        // The signature covers the two encoded parts exactly as received, joined by the dot, not
        // their decoded bytes.
        byte[] signed = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            verifier.update(signed, 0, signed.length);
            if (!verifier.verifySignature(signature)) {
                return Validated.invalid("license.key", null, "Invalid license lease signature.");
            }
            // Claims are parsed only after the signature holds, so an unsigned payload never
            // reaches the JSON parser.
            JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[1]));
            // A missing sub gives null. A non-text sub, such as a number, is read as its text.
            String name = claims.path("sub").asText(null);
            // exp must be a JSON number that fits in a long, counted in seconds.
            if (name == null || !claims.path("exp").canConvertToLong()) {
                return Validated.invalid("license.key", null, "The license lease names no customer or expiry.");
            }
            CustomerLease customerLease = new CustomerLease(name, Instant.ofEpochSecond(claims.path("exp").asLong()));
            // A lease that expires exactly now counts as expired, because isAfter is strict.
            return Validated.test("license.key", "The license lease expired on " + customerLease.getLeaseExpiry() + ".",
                    customerLease, l -> l.getLeaseExpiry().isAfter(Instant.now()));
        } catch (Exception e) {
            // a malformed part or a key that can't be used: nothing verifies
            return Validated.invalid("license.key", null, "Invalid license lease.", e);
        }
    }
}
