/*
 * Decrypts an OpenPGP message through one shared instance: it reads the encrypted data list,
 * skipping one leading packet such as a marker, and picks the first public-key packet whose key id
 * is in the given secret key ring. It unlocks that key with the pass phrase, unwraps one
 * compression layer and a one-pass signature list, and copies the literal data to out. The
 * integrity check runs only after that copy, and PGP, I/O and cast errors are rethrown as
 * SDKException.
 */
package kd.sdk.ebg.trd.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import kd.sdk.ebg.trd.exception.SDKException;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.util.io.Streams;

/**
 * Stand-in for the SDK's OpenPGP helper: decrypts a public-key encrypted OpenPGP message (armoured
 * or binary, optionally compressed and signed) with the customer's secret key ring, using
 * BouncyCastle.
 */
public final class SDKPgpHelper {

    private static final SDKPgpHelper INSTANCE = new SDKPgpHelper();

    private SDKPgpHelper() {
    }

    public static SDKPgpHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Decrypts {@code in} into {@code out}.
     *
     * @param in       the encrypted message
     * @param out      receives the literal data of the message
     * @param keyIn    the secret key ring (armoured or binary)
     * @param password pass phrase of the secret key
     */
    public void decryptStream(InputStream in, OutputStream out, InputStream keyIn, char[] password) throws SDKException {
        try {
            BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
            Object first = factory.nextObject();
            // A marker packet may precede the encrypted data list.
            PGPEncryptedDataList encList = first instanceof PGPEncryptedDataList
                    ? (PGPEncryptedDataList) first : (PGPEncryptedDataList) factory.nextObject();
            if (encList == null) {
                throw new SDKException("PGP: no encrypted data in the message");
            }
            PGPSecretKeyRingCollection secretKeys = new BcPGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn));

            PGPPrivateKey privateKey = null;
            PGPPublicKeyEncryptedData encrypted = null;
            Iterator<PGPEncryptedData> it = encList.getEncryptedDataObjects();
            while (privateKey == null && it.hasNext()) {
                PGPEncryptedData data = it.next();
                if (data instanceof PGPPublicKeyEncryptedData) {
                    PGPPublicKeyEncryptedData candidate = (PGPPublicKeyEncryptedData) data;
                    PGPSecretKey secretKey = secretKeys.getSecretKey(candidate.getKeyID());
                    if (secretKey != null) {
                        privateKey = secretKey.extractPrivateKey(
                                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password));
                        encrypted = candidate;
                    }
                }
            }
            if (privateKey == null) {
                throw new SDKException("PGP: no secret key for the message in the key ring");
            }

            InputStream clear = encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey));
            BcPGPObjectFactory plainFactory = new BcPGPObjectFactory(clear);
            Object message = plainFactory.nextObject();
            if (message instanceof PGPCompressedData) {
                plainFactory = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream());
                message = plainFactory.nextObject();
            }
            if (message instanceof PGPOnePassSignatureList) {
                message = plainFactory.nextObject();
            }
            if (!(message instanceof PGPLiteralData)) {
                throw new SDKException("PGP: the message holds no literal data");
            }
            Streams.pipeAll(((PGPLiteralData) message).getInputStream(), out);
            out.flush();
            if (encrypted.isIntegrityProtected() && !encrypted.verify()) {
                throw new SDKException("PGP: message integrity check failed");
            }
        } catch (PGPException | IOException | ClassCastException e) {
            throw new SDKException("PGP decryption failed: " + e.getMessage(), e);
        }
    }
}
