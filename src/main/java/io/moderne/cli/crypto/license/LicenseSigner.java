package io.moderne.cli.crypto.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Signs a customer into a license key of the form base64(customer).base64(signature), the form
 * {@link LicenseVerifier} checks, with an Ed25519 private key the caller supplies.
 */
public final class LicenseSigner {
    private LicenseSigner() {
    }

    /**
     * @param rawPrivateKey The raw 32 bytes of an Ed25519 private key.
     */
    public static String sign(LicensedCustomer customer, byte[] rawPrivateKey) throws CryptoException {
        // These UTF-8 bytes of toString are exactly what LicenseVerifier decodes, passes to
        // LicensedCustomer.fromString and checks.
        byte[] customerBytes = customer.toString().getBytes(StandardCharsets.UTF_8);
        Signer signer = new Ed25519Signer();
        // The key parameters read 32 bytes from offset 0. A shorter array throws.
        signer.init(true, new Ed25519PrivateKeyParameters(rawPrivateKey, 0));
        signer.update(customerBytes, 0, customerBytes.length);
        byte[] signature = signer.generateSignature();
        // Standard base64 with padding, matching the Base64.getDecoder() that LicenseVerifier
        // uses, not the URL alphabet of a lease.
        return Base64.getEncoder().encodeToString(customerBytes) + "." +
               Base64.getEncoder().encodeToString(signature);
    }
}
