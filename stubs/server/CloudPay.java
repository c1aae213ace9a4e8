/*
 * Stand-in for the cloud scan-to-pay gateway the app calls (its "scanpay/unified" address), written
 * for this project from the app's callers; not the real gateway.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身云支付网关：收 JSON（busicd 为 PAUT 下单取码、PURC 扫客户付款码、INQY 查询、CANC 撤销、REFD 退款），
 * 答 respcd/errorDetail/qrcode。这里是收款服务，客户从不付款：下单与查询答未付款，退款因原交易未付款而拒绝。
 */
final class CloudPay {

    /** 网关的路径（app 的 Constants.CloudPay.CLOUD_URL 指向本机这个路径）。 */
    static final String PATH = "/scanpay/unified";

    /** 只供测试设置：为 true 时客户付款成功。 */
    static volatile boolean approveForTest = false;

    /** 已付款的商户订单号。 */
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    static JSONObject answer(Map<String, String> req) {
        JSONObject a = new JSONObject(true);
        for (String k : new String[]{"version", "charset", "signType", "txndir", "busicd", "inscd", "chcd", "mchntid",
                "terminalid", "orderNum", "origOrderNum", "txamt"}) {
            a.put(k, req.get(k));
        }
        a.put("txndir", "A");
        String busicd = String.valueOf(req.get("busicd"));
        String order = req.get("orderNum");
        String orig = req.get("origOrderNum");
        switch (busicd) {
            case "PAUT":
                a.put("qrcode", "https://qr.example/scanpay/" + order);
                a.put("respcd", "09");
                a.put("errorDetail", "等待客户付款");
                break;
            case "PURC":
                if (approveForTest) {
                    PAID.add(order);
                    a.put("respcd", "00");
                } else {
                    a.put("respcd", "51");
                    a.put("errorDetail", "客户未付款");
                }
                break;
            case "INQY":
                boolean paid = orig != null && (PAID.contains(orig) || approveForTest);
                a.put("respcd", paid ? "00" : "09");
                a.put("errorDetail", paid ? null : "订单未付款");
                break;
            case "CANC":
                a.put("respcd", "00");
                break;
            case "REFD":
                if (orig != null && PAID.remove(orig)) {
                    a.put("respcd", "00");
                } else {
                    a.put("respcd", "25");
                    a.put("errorDetail", "原交易未付款，不能退款");
                }
                break;
            default:
                a.put("respcd", "12");
                a.put("errorDetail", "不支持的交易类型");
                break;
        }
        return a;
    }

    private CloudPay() {
    }
}
