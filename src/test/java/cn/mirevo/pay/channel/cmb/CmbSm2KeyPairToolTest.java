/*
 * Checks that CmbSm2KeyPairTool.main prints a usable SM2 key pair. Standard output is captured
 * while main runs, and the value lines after the privateKeyHex= and publicKeyBase64X509= labels
 * are taken. CmbSignUtil must then verify a signature made with those keys and reject the same
 * signature for altered content.
 */
package cn.mirevo.pay.channel.cmb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CmbSm2KeyPairToolTest {

    @Test
    void printsKeyPairThatSignsAndVerifies() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The original stream is restored in finally, so later tests write to the real standard
        // output even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            CmbSm2KeyPairTool.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, and each key is the line directly after its label.
        List<String> lines = Arrays.asList(printed.toString("UTF-8").split("\\R"));
        String privateKeyHex = lines.get(lines.indexOf("privateKeyHex=") + 1);
        String publicKey = lines.get(lines.indexOf("publicKeyBase64X509=") + 1);

        String sign = CmbSignUtil.sm2Sign("biz_content", privateKeyHex);
        assertTrue(CmbSignUtil.sm2Verify("biz_content", sign, publicKey));
        assertFalse(CmbSignUtil.sm2Verify("biz_content2", sign, publicKey));
    }
}
