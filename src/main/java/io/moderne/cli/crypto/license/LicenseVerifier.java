/*
 * Checks license keys of the form Base64(customer text) "." Base64(signature) with Ed25519 against
 * a fixed public key, and yields the parsed customer as a Validated value. The nested Generate
 * program does the opposite: it signs a customer's text with a private key read from a file and
 * prints a key in that same format.
 */
package io.moderne.cli.crypto.license;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Base64;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.openrewrite.Validated;

public class LicenseVerifier {
    // Ed25519 public key (32 bytes)
    static byte[] publicKey = new byte[32];

    public static Validated<LicensedCustomer> verify(String key) {
        // A dot cannot occur in standard Base64, so a well-formed key splits into exactly two
        // parts.
        String[] parts = key.split("\\.");
        if (parts.length != 2) {
            return Validated.invalid("license.key", null, "Invalid license key format. Configure a license key with @|bold mod config license edit|@.");
        }
        // Base64 decoding throws IllegalArgumentException on malformed input, and fromString can
        // throw as well. Such errors propagate instead of producing an invalid result.
        byte[] rawCustomer = Base64.getDecoder().decode(parts[0]);
        LicensedCustomer customer = LicensedCustomer.fromString(new String(rawCustomer, StandardCharsets.UTF_8));

        byte[] signature = Base64.getDecoder().decode(parts[1]);

        // The predicate ignores c and checks the signature over the decoded bytes exactly as
        // received, not over a re-serialized customer.
        return Validated.test("license.key", "Invalid license key. Configure a license key with @|bold mod config license edit|@.",
                              customer, c -> verify(rawCustomer, signature));
    }

    /**
     * Returns false, and does not throw, when the signature does not match these bytes or the
     * public key does not load.
     */
    static boolean verify(byte[] rawCustomer, byte[] signature) {
        Signer verifier = new Ed25519Signer();
        try {
            // false puts the signer into verification mode. Creating the key parameters can throw
            // IllegalArgumentException, which becomes a false result.
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        } catch (IllegalArgumentException e) {
            return false;
        }
        verifier.update(rawCustomer, 0, rawCustomer.length);

        return verifier.verifySignature(signature);
    }

    /**
     * An example program on how to generate a new signed customer license.
     */
    public static class Generate {
        /**
         * args[0] is the customer name, with underscores standing for spaces. args[1] is the
         * expiry in yyyyMMdd form.
         */
        public static void main(String[] args) throws CryptoException {
            LicensedCustomer customer = new LicensedCustomer(
                    args[0].replace('_', ' '),
                    LocalDate.from(LicensedCustomer.DATE_TIME_FORMATTER.parse(args[1])));
            byte[] customerBytes = customer.toString().getBytes(StandardCharsets.UTF_8);

            Signer signer = new Ed25519Signer();
            try {
                // The private key is read as raw bytes from moderne.key in the working directory,
                // starting at offset 0.
                byte[] privateKey = Files.readAllBytes(Paths.get("moderne.key"));
                signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
                signer.update(customerBytes, 0, customerBytes.length);
                byte[] signature = signer.generateSignature();
                // The printed key has the same layout that verify(String) splits and decodes.
                System.out.println(Base64.getEncoder().encodeToString(customerBytes) + "." +
                                   Base64.getEncoder().encodeToString(signature));

                LicenseVerifier verifier = new LicenseVerifier();
                // Just here to show a sanity check on the signing/verifying process.
                verifier.verify(customerBytes, signature);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
