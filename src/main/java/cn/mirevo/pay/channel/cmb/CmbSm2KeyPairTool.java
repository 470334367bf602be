/*
 * Command-line helper that generates a fresh SM2 key pair on sm2p256v1, prints it in three text
 * forms and proves it works with a sign-then-verify round trip. main registers Bouncy Castle
 * first, because key generation, signing and verification all ask for the "BC" provider by name.
 * The printed private key hex is the input sm2Sign takes, and the X.509 Base64 public key is the
 * input sm2Verify takes; CmbSignUtil accepts the same two formats. Unlike CmbSignUtil, errors here
 * propagate, and a failed round trip ends main with a RuntimeException.
 */
package cn.mirevo.pay.channel.cmb;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;

public class CmbSm2KeyPairTool {

    /**
     * Same SM2 ID as CmbSignUtil, so signatures made here verify there and the other way round.
     */
    private static final String USER_ID = "1234567812345678";

    public static void main(String[] args) throws Exception {
        ensureBcProvider();

        KeyPair keyPair = generateSm2KeyPair();
        BCECPrivateKey privateKey = (BCECPrivateKey) keyPair.getPrivate();
        BCECPublicKey publicKey = (BCECPublicKey) keyPair.getPublic();

        // Printing getD() in hex drops leading zeros, so the scalar is padded back to 64 hex
        // digits (32 bytes) and uppercased; parsing with radix 16 accepts either case.
        String privateKeyHex = leftPad64(privateKey.getD().toString(16)).toUpperCase();
        // getEncoded() yields the DER X.509 SubjectPublicKeyInfo, which is the form sm2Verify
        // decodes.
        String publicKeyBase64X509 = Base64.getEncoder().encodeToString(publicKey.getEncoded());
        // Uncompressed point: a 0x04 byte followed by the 32-byte X and Y coordinates, which
        // prints as 130 hex characters.
        String publicKeyRawHex = bytesToHex(publicKey.getQ().getEncoded(false)).toUpperCase();

        System.out.println("privateKeyHex=");
        System.out.println(privateKeyHex);
        System.out.println();
        System.out.println("publicKeyBase64X509=");
        System.out.println(publicKeyBase64X509);
        System.out.println();
        System.out.println("publicKeyRawHex=");
        System.out.println(publicKeyRawHex);
        System.out.println();

        // The millisecond suffix makes the test content differ on each run.
        String content = "cmb-sm2-test-" + System.currentTimeMillis();
        String signBase64 = sm2Sign(content, privateKeyHex);
        boolean verifyResult = sm2Verify(content, signBase64, publicKeyBase64X509);
        System.out.println("content=" + content);
        System.out.println("signBase64=" + signBase64);
        System.out.println("verifyResult=" + verifyResult);

        if (!verifyResult) {
            throw new RuntimeException("SM2签名验签失败");
        }
    }

    private static void ensureBcProvider() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * The named curve sm2p256v1 selects the SM2 domain parameters; the pair comes back as BC key
     * objects, which main casts so it can read d and Q.
     */
    private static KeyPair generateSm2KeyPair() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
        keyPairGenerator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Same steps as CmbSignUtil.sm2Sign, except that checked exceptions reach the caller instead
     * of being wrapped.
     */
    public static String sm2Sign(String content, String privateKeyHex) throws Exception {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECParameterSpec ecSpec = new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN());
        BCECPrivateKey privateKey = new BCECPrivateKey(
                "EC",
                new ECPrivateKeySpec(new BigInteger(privateKeyHex, 16), ecSpec),
                BouncyCastleProvider.CONFIGURATION
        );

        Signature signer = Signature.getInstance("SM3withSM2", "BC");
        signer.setParameter(new SM2ParameterSpec(USER_ID.getBytes("UTF-8")));
        signer.initSign(privateKey);
        signer.update(content.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * Same steps as CmbSignUtil.sm2Verify, except that decode and key errors throw instead of
     * returning false.
     */
    public static boolean sm2Verify(String content, String signBase64, String publicKeyBase64X509) throws Exception {
        byte[] pubBytes = Base64.getDecoder().decode(publicKeyBase64X509);
        PublicKey publicKey = KeyFactory.getInstance("EC", "BC")
                .generatePublic(new X509EncodedKeySpec(pubBytes));
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        verifier.setParameter(new SM2ParameterSpec(USER_ID.getBytes("UTF-8")));
        verifier.initVerify(publicKey);
        verifier.update(content.getBytes("UTF-8"));
        return verifier.verify(Base64.getDecoder().decode(signBase64));
    }

    /**
     * Prefixes '0' until the string is 64 characters long; input of 64 or more characters comes
     * back unchanged. Example: a 62-digit hex string gains two leading zeros.
     */
    private static String leftPad64(String hex) {
        if (hex.length() >= 64) {
            return hex;
        }
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < 64 - hex.length(); i++) {
            sb.append('0');
        }
        sb.append(hex);
        return sb.toString();
    }

    /**
     * Writes each byte as two lowercase hex digits; Formatter treats a negative byte as unsigned,
     * so (byte) -1 becomes "ff" rather than a sign-extended value.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
