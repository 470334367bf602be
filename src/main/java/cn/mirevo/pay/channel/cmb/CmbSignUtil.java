/*
 * Signing helpers for the channel: they turn parameter maps into canonical key=value text, make a
 * lowercase MD5 header signature, and sign and verify with SM3withSM2 on the sm2p256v1 curve
 * through the Bouncy Castle provider. The scan-pay client canonicalizes its request map with
 * buildSignContent, signs it with sm2Sign, and passes that signature into buildApiSign. Responses
 * are checked by canonicalizing their fields and calling sm2Verify. The only shared state is the
 * JVM-wide provider registration made when the class loads, plus one fixed SM2 user ID that both
 * signing and verifying use.
 */
package cn.mirevo.pay.channel.cmb;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;

public class CmbSignUtil {

    /**
     * SM2 distinguishing ID that sm2Sign and sm2Verify both mix into the SM3 digest; the other
     * side must use the same ID or every verification fails.
     */
    private static final String USER_ID = "1234567812345678";

    static {
        // Registers Bouncy Castle once per JVM when it is absent, because each getInstance call
        // here names the "BC" provider and would otherwise fail with NoSuchProviderException.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private CmbSignUtil() {
    }

    /**
     * Drops blank keys, sorts the rest in String order and joins key=value pairs with '&', writing
     * null values as empty and applying no URL-encoding or trimming. Example: {b=2, a=null, " "=x}
     * gives "a=&b=2".
     */
    public static String buildSignContent(Map<String, String> params) {
        List<String> keys = params.keySet().stream()
                .filter(StringUtils::isNotBlank)
                .sorted()
                .collect(Collectors.toList());
        return keys.stream()
                .map(k -> k + "=" + StringUtils.defaultString(params.get(k)))
                .collect(Collectors.joining("&"));
    }

    /**
     * The map sorts its keys, so the hashed text is always
     * appid=..&secret=..&sign=..&timestamp=.., and any null argument is written as an empty value.
     */
    public static String buildApiSign(String appId, String appSecret, String sign, String timestamp) {
        return md5Lower(buildSignContent(new TreeMap<String, String>() {{
            put("appid", appId);
            put("secret", appSecret);
            put("sign", sign);
            put("timestamp", timestamp);
        }}));
    }

    /**
     * A null content is hashed as the empty string; the result is 32 lowercase hex characters.
     */
    public static String md5Lower(String content) {
        return DigestUtils.md5Hex(StringUtils.defaultString(content)).toLowerCase();
    }

    /**
     * Rebuilds the private key from its hex scalar d on the sm2p256v1 domain parameters, signs the
     * UTF-8 bytes of content and returns the signature in Base64. Any failure, such as key text
     * that is not hex, is rethrown as a RuntimeException with the cause attached.
     */
    public static String sm2Sign(String content, String privateKeyHex) {
        try {
            X9ECParameters x9ECParameters = GMNamedCurves.getByName("sm2p256v1");
            ECParameterSpec ecParameterSpec = new ECParameterSpec(
                    x9ECParameters.getCurve(),
                    x9ECParameters.getG(),
                    x9ECParameters.getN()
            );
            BCECPrivateKey privateKey = new BCECPrivateKey(
                    "EC",
                    new ECPrivateKeySpec(new BigInteger(privateKeyHex, 16), ecParameterSpec),
                    BouncyCastleProvider.CONFIGURATION
            );

            Signature signer = Signature.getInstance("SM3withSM2", "BC");
            signer.setParameter(new SM2ParameterSpec(USER_ID.getBytes("UTF-8")));
            signer.initSign(privateKey);
            signer.update(content.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new RuntimeException("SM2 sign error", e);
        }
    }

    /**
     * Expects the public key as Base64 of an X.509 SubjectPublicKeyInfo and the signature as
     * Base64. Any exception, from bad Base64 to a key that cannot be parsed, returns false, so
     * malformed input and a signature mismatch look the same to the caller.
     */
    public static boolean sm2Verify(String content, String signBase64, String publicKeyBase64) {
        try {
            byte[] pub = Base64.getDecoder().decode(publicKeyBase64);
            PublicKey publicKey = KeyFactory.getInstance("EC", "BC")
                    .generatePublic(new X509EncodedKeySpec(pub));

            Signature verifier = Signature.getInstance("SM3withSM2", "BC");
            verifier.setParameter(new SM2ParameterSpec(USER_ID.getBytes("UTF-8")));
            verifier.initVerify(publicKey);
            verifier.update(content.getBytes("UTF-8"));
            return verifier.verify(Base64.getDecoder().decode(signBase64));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first argument that is neither null nor whitespace-only, or null when there is
     * none.
     */
    public static String firstNonBlank(String... values) {
        return Arrays.stream(values).filter(StringUtils::isNotBlank).findFirst().orElse(null);
    }
}
