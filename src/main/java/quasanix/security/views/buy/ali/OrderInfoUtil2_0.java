/*
 * Builds and signs the parameters of an Alipay app-pay order. buildOrderParamMap assembles the
 * fixed fields with a fresh trade number. buildOrderParam and getSign both serialise that map
 * through join, sorted by key. The first gives URL-encoded values for sending; the second gives
 * the unencoded string whose bytes are signed.
 */
package quasanix.security.views.buy.ali;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 支付宝订单参数的构造和签名 (RSA2: SHA256withRSA, RSA: SHA1withRSA; 私钥为 PKCS#8, Base64)
 */
public class OrderInfoUtil2_0 {

    public static Map<String, String> buildOrderParamMap(String appId, boolean rsa2, String orderName, String orderDesc) {
        JSONObject biz = new JSONObject();
        try {
            // A random UUID without its dashes gives a 32-hex-character trade number, new on every
            // call.
            biz.put("out_trade_no", UUID.randomUUID().toString().replace("-", ""));
            biz.put("subject", orderName);
            biz.put("body", orderDesc);
            biz.put("product_code", "QUICK_MSECURITY_PAY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("biz_content", biz.toString());
        map.put("charset", "utf-8");
        map.put("method", "alipay.trade.app.pay");
        map.put("sign_type", rsa2 ? "RSA2" : "RSA");
        // Fixed to the China locale so the digits and format stay the same whatever the device
        // locale; the time still uses the device's default time zone.
        map.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        map.put("version", "1.0");
        return map;
    }

    /**
     * 按 key 排序的 key=value&..., value 经过 URL 编码
     */
    public static String buildOrderParam(Map<String, String> map) {
        return join(map, true);
    }

    /**
     * 对按 key 排序、未编码的 key=value&... 签名, 返回 "sign=" + URL 编码的签名
     */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        String sign = "";
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(key);
            // Signs the unencoded string: for {b="x y", a="1"} that is "a=1&b=x y", while
            // buildOrderParam gives "a=1&b=x+y".
            signature.update(join(map, false).getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 signature on one line; it is URL-encoded because Base64 can
            // contain '+', '/' and '='.
            sign = encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            // 私钥无效: 订单不带签名, 支付会被拒绝
            e.printStackTrace();
        }
        return "sign=" + sign;
    }

    private static String join(Map<String, String> map, boolean encode) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Sorting the keys makes the output independent of HashMap order, so the signed string and
        // the sent string list the fields the same way.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String v = map.get(k);
            sb.append(k).append('=').append(encode ? encode(v) : v);
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new RuntimeException(e);
        }
    }
}
