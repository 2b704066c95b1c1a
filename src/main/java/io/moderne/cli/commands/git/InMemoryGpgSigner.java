/*
 * Signs JGit commits with an OpenPGP key that is loaded once and then held in memory, using Bouncy
 * Castle. The static factory reads a key file, picks the first signing-capable secret key found
 * across its key rings, and keeps that key together with the optional passphrase. Each sign call
 * decrypts the private key again, builds a binary-document signature over the serialized commit,
 * ASCII-armors it and attaches it to the commit builder. Key lookup always reports success,
 * because the key was already loaded at construction.
 */
package io.moderne.cli.commands.git;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.errors.CanceledException;
import org.openrewrite.jgit.lib.CommitBuilder;
import org.openrewrite.jgit.lib.GpgSignature;
import org.openrewrite.jgit.lib.GpgSigner;
import org.openrewrite.jgit.lib.PersonIdent;
import org.openrewrite.jgit.transport.CredentialsProvider;

/**
 * A GPG signer that signs with an in-memory key, using the Bouncy Castle library.
 */
public class InMemoryGpgSigner extends GpgSigner {
    /**
     * First signing-capable key from the file; its private part is extracted on every sign call
     * rather than cached.
     */
    private final PGPSecretKey secretKey;
    /**
     * When null, sign decrypts the key with an empty passphrase instead.
     */
    private final char @Nullable [] passphrase;

    private InMemoryGpgSigner(PGPSecretKey secretKey, char @Nullable [] passphrase) {
        this.secretKey = secretKey;
        this.passphrase = passphrase;
    }

    @SneakyThrows
    public static InMemoryGpgSigner fromArmoredKeyFile(Path keyFile, char @Nullable [] passphrase) {
        // The BC provider is registered at most once per JVM; sign names this provider explicitly,
        // so the registration must happen before any signing.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        byte[] keyBytes = Files.readAllBytes(keyFile);
        // getDecoderStream strips ASCII armor when it is present and passes binary key data
        // through unchanged, so both file formats are accepted.
        try (InputStream decoderStream = PGPUtil.getDecoderStream(new ByteArrayInputStream(keyBytes))) {
            PGPSecretKeyRingCollection collection = new PGPSecretKeyRingCollection(decoderStream,
                    new JcaKeyFingerprintCalculator()
            );
            PGPSecretKey secretKey = null;
            // The labelled break leaves both loops at the first match, so the order of rings and
            // keys in the file decides which key is used.
            outer:
            for (PGPSecretKeyRing ring : collection) {
                for (PGPSecretKey key : ring) {
                    if (key.isSigningKey()) {
                        secretKey = key;
                        break outer;
                    }
                }
            }
            if (secretKey == null) {
                throw new PGPException("No signing-capable secret key found in " + keyFile);
            }
            return new InMemoryGpgSigner(secretKey, passphrase);
        }
    }

    @Override
    public void sign(CommitBuilder commitBuilder,
                     @Nullable String gpgSigningKey,
                     PersonIdent committer,
                     CredentialsProvider credentialsProvider) throws CanceledException {
        // Any explicitly configured signing key is ignored; the loaded key is always used.
        try {
            // Load private key
            PGPPrivateKey privateKey = secretKey.extractPrivateKey(
                    new JcePBESecretKeyDecryptorBuilder()
                            .setProvider(BouncyCastleProvider.PROVIDER_NAME)
                            .build(passphrase != null ? passphrase : new char[0])
            );

            // Get the public key
            PGPPublicKey publicKey = secretKey.getPublicKey();

            // Use SHA256 for hash (algorithm ID 8)
            PGPSignatureGenerator sigGen = new PGPSignatureGenerator(
                    new JcaPGPContentSignerBuilder(publicKey.getAlgorithm(), 8)
                            .setProvider(BouncyCastleProvider.PROVIDER_NAME));

            // BINARY_DOCUMENT hashes the bytes exactly as given, without rewriting line endings,
            // so the signature covers the exact commit bytes.
            sigGen.init(PGPSignature.BINARY_DOCUMENT, privateKey);

            // Set signature subpackets
            PGPSignatureSubpacketGenerator subpacketGen = new PGPSignatureSubpacketGenerator();
            // Puts the issuer fingerprint in the signature so a verifier can look up the public
            // key; false marks the subpacket as non-critical.
            subpacketGen.setIssuerFingerprint(false, publicKey);
            Iterator<String> userIDs = publicKey.getUserIDs();
            // Only the first user ID is added; a key with no user IDs gets no signer-user-ID
            // subpacket.
            if (userIDs.hasNext()) {
                subpacketGen.addSignerUserID(false, userIDs.next());
            }
            // Hashed subpackets are covered by the signature itself, so they cannot be altered
            // without invalidating it.
            sigGen.setHashedSubpackets(subpacketGen.generate());

            // Sign the commit data
            byte[] commitData = commitBuilder.build();
            // The commit is serialized before setGpgSignature is called, so the signed bytes do
            // not contain the signature being produced.
            sigGen.update(commitData);

            // Generate signature
            PGPSignature signature = sigGen.generate();

            // Convert to ASCII armored format
            ByteArrayOutputStream sigOut = new ByteArrayOutputStream();
            // Closing the armored stream writes the armor trailer, so sigOut is read only after
            // this block ends.
            try (ArmoredOutputStream armorOut = new ArmoredOutputStream(sigOut)) {
                signature.encode(new BCPGOutputStream(armorOut));
            }

            commitBuilder.setGpgSignature(new GpgSignature(sigOut.toByteArray()));
        } catch (PGPException | IOException e) {
            // PGP and I/O errors become CanceledException, the only checked exception sign
            // declares; only the message text is carried over.
            throw new CanceledException("GPG signing failed: " + e.getMessage());
        }
    }

    /**
     * Returns true for any key id and committer, because the single key was resolved when the
     * signer was built.
     */
    @Override
    public boolean canLocateSigningKey(@Nullable String gpgSigningKey,
                                       PersonIdent committer,
                                       CredentialsProvider credentialsProvider) {
        return true;
    }
}
