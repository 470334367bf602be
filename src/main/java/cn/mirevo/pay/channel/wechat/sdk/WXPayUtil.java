/*
 * Converts between WeChat Pay v2 XML and flat string maps, and computes the request sign. mapToXml
 * and generateSignature both drop blank values and trim the rest, so the signed string covers
 * exactly the fields sent. xmlToMap reads only the root's direct child elements. isSignatureValid
 * recomputes the sign from a parsed reply and compares it with the reply's own sign field.
 */
package cn.mirevo.pay.channel.wechat.sdk;

import cn.mirevo.pay.channel.wechat.sdk.WXPayConstants.SignType;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信支付v2的xml与签名工具,空值不参与签名也不写入xml
 */
public class WXPayUtil {

    private WXPayUtil() {
    }

    public static Map<String, String> xmlToMap(String strXML) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Rejects DOCTYPE declarations and disables external entities, XInclude and entity
        // expansion, so a reply containing a DTD fails to parse instead of being expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8)));
        doc.getDocumentElement().normalize();
        Map<String, String> data = new HashMap<>();
        // Only element children of the root become entries; whitespace text between tags is
        // skipped. Nested elements collapse into their text content, and a repeated tag keeps its
        // last value: <xml><a>1</a><b><c>2</c></b></xml> gives {a=1, b=2}.
        NodeList nodeList = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                data.put(node.getNodeName(), node.getTextContent());
            }
        }
        return data;
    }

    public static String mapToXml(Map<String, String> data) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("xml");
        document.appendChild(root);
        // Blank or null values are left out, as in generateSignature. Element order follows the
        // map's iteration order.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                continue;
            }
            // A key that is not a valid XML name makes createElement throw.
            Element field = document.createElement(entry.getKey());
            field.appendChild(document.createTextNode(entry.getValue().trim()));
            root.appendChild(field);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // The output has no XML declaration; it is just <xml>...</xml>.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Sorts keys in a TreeMap, where uppercase letters come before lowercase, skips sign and blank
     * values, and joins the trimmed pairs as k=v&, then appends key=<key>. For example, {b=2, a=1,
     * sign=X} with key K gives a=1&b=2&key=K. MD5 hashes that string; HMAC-SHA256 uses the key
     * both inside the string and as the MAC secret. Both return uppercase hex.
     */
    public static String generateSignature(Map<String, String> data, String key, SignType signType) throws Exception {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            if (WXPayConstants.FIELD_SIGN.equals(entry.getKey()) || StringUtils.isBlank(entry.getValue())) {
                continue;
            }
            content.append(entry.getKey()).append('=').append(entry.getValue().trim()).append('&');
        }
        content.append("key=").append(key);
        if (SignType.MD5 == signType) {
            return DigestUtils.md5Hex(content.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Hex.encodeHexString(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase();
    }

    public static boolean isSignatureValid(Map<String, String> data, String key, SignType signType) throws Exception {
        String sign = data.get(WXPayConstants.FIELD_SIGN);
        // A missing or blank sign counts as invalid. The comparison is case-sensitive against the
        // uppercase hex that generateSignature returns.
        return StringUtils.isNotBlank(sign) && generateSignature(data, key, signType).equals(sign);
    }

    public static String generateNonceStr() {
        // A random UUID with its dashes removed: 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 当前时间戳,秒
     */
    public static long getCurrentTimestamp() {
        // Integer division drops the milliseconds, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
