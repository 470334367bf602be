/*
 * Provides RSA key-pair generation plus SHA1withRSA signing and verification, with keys and
 * signatures passed as Base64 strings. Private keys are PKCS#8 and public keys are X.509, matching
 * the pairs that getTupleKey returns. The object-level methods sign or verify the string that
 * JsonSortUtil.sortBy produces for an object, so signer and verifier must run the same conversion
 * on equal data. Signing failures surface as exceptions, while verification failures are logged
 * and reported as false.
 */
package cn.mirevo.pay.common.utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalSignatureUtil {

    private static final Logger log = LoggerFactory.getLogger(DigitalSignatureUtil.class);
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * A 2048-bit modulus gives 256-byte signatures, which Base64 encodes as 344 characters.
     */
    private static final Integer RSA_SIZE = 2048;

    private DigitalSignatureUtil() {
    }

    public static KeyPair getKeyPair() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        keyGen.initialize(RSA_SIZE);
        return keyGen.generateKeyPair();
    }

    /**
     * Generates a new key pair, returned as (Base64 private key, Base64 public key).
     */
    public static Pair<String, String> getTupleKey() throws Exception {
        KeyPair keyPair = getKeyPair();
        String privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
        String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
        return new ImmutablePair<>(privateKey, publicKey);
    }

    /**
     * Any checked failure, such as a malformed key or a JSON conversion error, is rethrown as an
     * unchecked RuntimeException that keeps the cause, so callers need no throws clause.
     */
    public static String signFromSha1WithRSA(Object obj, String privateKey){
        try {
            return DigitalSignatureUtil.getSha1WithRSASign(JsonSortUtil.sortBy(obj), privateKey);
        } catch (Exception e) {
            throw new RuntimeException("签名异常",e);
        }
    }

    /**
     * Unlike signing, every exception here is logged and turned into false, so a bad key looks the
     * same to the caller as a forged signature.
     */
    public static boolean verifyFromSha1WithRSA(Object obj, String sign, String publicKey) {
        try {
            return DigitalSignatureUtil.verifySha1WithRSASign(JsonSortUtil.sortBy(obj), sign, publicKey);
        } catch (Exception e) {
            log.error("验签异常", e);
            return false;
        }
    }

    public static boolean verifySha1WithRSASign(String content, String sign, String publicKey) throws Exception {
        // Expects the Base64 X.509 public key, which is the second element of getTupleKey's pair.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initVerify(keyFactory.generatePublic(x509EncodedKeySpec));
        // Both sides encode the content as UTF-8, so non-ASCII text yields the same bytes on
        // signer and verifier.
        signature.update(content.getBytes("utf-8"));
        return signature.verify(Base64.decodeBase64(sign));
    }

    public static String getSha1WithRSASign(String content, String privateKey) throws Exception {
        byte[] privateKeyBytes = Base64.decodeBase64(privateKey);
        byte[] contentBytes = content.getBytes("utf-8");

        // Expects the Base64 PKCS#8 private key, which is the first element of getTupleKey's pair.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initSign(keyFactory.generatePrivate(pkcs8EncodedKeySpec));
        signature.update(contentBytes);
        byte[] signs = signature.sign();

        return Base64.encodeBase64String(signs);
    }

    /**
     * Derives the public key from a PKCS#8 private key, assuming the public exponent 65537.
     */
    public static String calPublicKeyFromPrivateKey(String privateKey) throws Exception {
        byte[] privateKeyBytes = Base64.decodeBase64(privateKey);
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey rsaPrivateKey  = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        KeyFactory kf = KeyFactory.getInstance(KEY_ALGORITHM);
        // Only the modulus is taken from the private key; the exponent on the next line is fixed.
        RSAPrivateKeySpec privateKeySpec = kf.getKeySpec(rsaPrivateKey,RSAPrivateKeySpec.class);
        // If the key pair was made with an exponent other than 65537, the returned public key will
        // not verify that key's signatures.
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(privateKeySpec.getModulus(), BigInteger.valueOf(65537));
        final PublicKey publicKey = kf.generatePublic(keySpec);
        return Base64.encodeBase64String(publicKey.getEncoded());
    }
}
