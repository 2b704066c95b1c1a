/*
 * Tests that LicenseVerifier refuses license keys whose signature part is wrong or absent.
 */
package io.moderne.cli.crypto.license;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseVerifierTest {

    @Test
    void keyWhoseSignatureDoesNotMatchIsRefused() {
        byte[] customer = new LicensedCustomer("Acme", LocalDate.of(2099, 1, 1)).toString()
                .getBytes(StandardCharsets.UTF_8);
        // The key is a base64 payload, a dot, then a base64 signature; the payload is a
        // well-formed customer with a far-off expiry, so only the signature can cause refusal.
        String key = Base64.getEncoder().encodeToString(customer) + "." +
                     Base64.getEncoder().encodeToString(new byte[64]);

        assertFalse(new LicenseVerifier().verify(key).isValid());
    }

    @Test
    void keyWithoutSignaturePartIsRefused() {
        // A single base64 token with no dot, so there is no signature part to check.
        assertTrue(new LicenseVerifier().verify("bm9zaWduYXR1cmU=").isInvalid());
    }
}
