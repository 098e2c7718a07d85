/*
 * Part of the backend stand-in (see Backend): the store's D-money (云票). The balance is the
 * "dmoney" of the store's row in "stores" (a whole number of 云票, the same field AuthApi's
 * getBsUDmoney serves); giving takes from it, a paid recharge adds to it.
 * - isUser / registerUser: whether a phone is a user ("0141" yes, "0113" no) and signing one up for
 *   the store ("0131").
 * - transfersToUser / getGiveDMoneyRecords: gifts to users and their list.
 * - prepaidDmoney / getBsRechargeRecords: a recharge order (unpaid) with the parameters of its WeChat
 *   or Alipay payment, and the list. Payment is billing: nothing here pays; only the plain call
 *   weChatPaid (WeChat Pay telling the backend the order was paid, made by a test playing WeChat)
 *   marks the recharge paid and credits the store.
 * Tables it adds: "dmoneyTransfers" {id, bsId, uid, userTel, transferDmoney, transferTime,
 * employeeId}, read by CustomerApi; "dmoneyRecharges" {id, bsId, rechargeDmoney, rechargeMoney
 * (yuan, 5 云票 a yuan), rechargeTradeNo, prepayId, rechargeTime, rechargeSuccessTime, rechargeType,
 * rechargeState ("0" unpaid, "1" paid), operatorId}. Users rows get "dmoney" (the user's 云票) and,
 * when the store signed them up, "registeredBy" (its bsId).
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class DmoneyApi {

    static final String TRANSFERS = "dmoneyTransfers";
    static final String RECHARGES = "dmoneyRecharges";
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_PARTNER_ID = "1900000000";
    private static final String WECHAT_PAY_KEY = "stand-in-pay-key";

    static void register(Backend backend) {
        Db db = backend.db;

        backend.on("/BsStoresAccountsService/isUser", call -> db.find("users", "uTel", call.param("number")) == null
                ? Backend.fail("0113", "该手机号还不是用户") : Backend.fail("0141", "该手机号已是用户"));

        backend.on("/BsStoresDmoneyService/registerUser", call -> {
            String tel = call.param("tel");
            if (tel == null || !tel.matches("1\\d{10}")) {
                return Backend.fail("0", "请输入正确的手机号");
            }
            if (db.find("stores", "bsId", call.param("bsId")) == null) {
                return Backend.fail("0", "店铺不存在");
            }
            if (db.find("users", "uTel", tel) != null) {
                return Backend.fail("0", "该手机号已是用户");
            }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("uTel", tel);
            user.put("password", "");
            user.put("dmoney", "0");
            user.put("registeredBy", call.param("bsId"));
            db.insert("users", "uid", user);
            return Backend.fail("0131", "注册成功");
        });

        backend.on("/BsStoresDmoneyService/transfersToUser", call -> {
            Map<String, Object> store = db.find("stores", "bsId", call.param("bsId"));
            Map<String, Object> user = db.find("users", "uTel", call.param("number"));
            long count = whole(call.param("transferDmoney"));
            if (store == null) {
                return Backend.fail("0", "店铺不存在");
            }
            if (user == null) {
                return Backend.fail("0113", "该手机号还不是用户");
            }
            if (count <= 0) {
                return Backend.fail("0", "送出云票数不正确");
            }
            long balance = whole(text(store.get("dmoney")));
            if (balance < count) {
                return Backend.fail("0", "云票余额不足");
            }
            store.put("dmoney", String.valueOf(balance - count));
            user.put("dmoney", String.valueOf(Math.max(0, whole(text(user.get("dmoney")))) + count));
            Map<String, Object> transfer = new LinkedHashMap<>();
            transfer.put("bsId", call.param("bsId"));
            transfer.put("uid", user.get("uid"));
            transfer.put("userTel", user.get("uTel"));
            transfer.put("transferDmoney", String.valueOf(count));
            transfer.put("transferTime", now());
            transfer.put("employeeId", call.param("employeeId"));
            db.insert(TRANSFERS, "id", transfer);
            return Backend.ok(null);
        });

        backend.on("/BsStoresDmoneyService/getGiveDMoneyRecords", call -> {
            if (db.find("stores", "bsId", call.param("bsId")) == null) {
                return Backend.fail("0", "店铺不存在");
            }
            String tel = call.param("tel");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> transfer : db.where(TRANSFERS, "bsId", call.param("bsId"))) {
                if (tel == null || tel.isEmpty() || "-110".equals(tel) || String.valueOf(transfer.get("userTel")).contains(tel)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("userTel", transfer.get("userTel"));
                    row.put("transferTime", transfer.get("transferTime"));
                    row.put("transferDmoney", transfer.get("transferDmoney"));
                    rows.add(row);
                }
            }
            return Backend.ok(page(rows, call));
        });

        backend.on("/BsStoresDmoneyService/prepaidDmoney", call -> {
            String payType = call.param("payType");
            long dmoney = whole(call.param("uDmoney"));
            if (db.find("stores", "bsId", call.param("bsId")) == null) {
                return Backend.fail("0", "店铺不存在");
            }
            if (dmoney <= 0) {
                return Backend.fail("0", "充值云票数不正确");
            }
            if (!"weChat_app".equals(payType) && !"aliPay".equals(payType)) {
                return Backend.fail("0", "不支持的支付方式");
            }
            String money = new BigDecimal(dmoney).divide(new BigDecimal(5), 2, RoundingMode.HALF_UP).toPlainString();
            Map<String, Object> recharge = new LinkedHashMap<>();
            recharge.put("bsId", call.param("bsId"));
            recharge.put("rechargeDmoney", String.valueOf(dmoney));
            recharge.put("rechargeMoney", money);
            recharge.put("rechargeTradeNo", "R" + db.newId() + System.currentTimeMillis());
            recharge.put("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
            recharge.put("rechargeTime", now());
            recharge.put("rechargeSuccessTime", "");
            recharge.put("rechargeType", payType);
            recharge.put("rechargeState", "0");
            recharge.put("operatorId", call.param("employees"));
            db.insert(RECHARGES, "id", recharge);
            Map<String, Object> data = new LinkedHashMap<>();
            if ("aliPay".equals(payType)) {
                data.put("orderString", "out_trade_no=" + recharge.get("rechargeTradeNo") + "&total_amount=" + money + "&subject=云票充值");
            } else {
                Map<String, String> pay = new TreeMap<>();
                pay.put("appid", WECHAT_APP_ID);
                pay.put("partnerid", WECHAT_PARTNER_ID);
                pay.put("prepayid", (String) recharge.get("prepayId"));
                pay.put("package", "Sign=WXPay");
                pay.put("noncestr", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
                pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                data.put("appId", pay.get("appid"));
                data.put("partnerId", pay.get("partnerid"));
                data.put("prepayId", pay.get("prepayid"));
                data.put("packageValue", pay.get("package"));
                data.put("nonceStr", pay.get("noncestr"));
                data.put("timeStamp", pay.get("timestamp"));
                data.put("paySign", sign(pay));
            }
            return Backend.ok(data);
        });

        backend.on("/BsStoresDmoneyService/getBsRechargeRecords", call -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> recharge : db.where(RECHARGES, "bsId", call.param("bsId"))) {
                Map<String, Object> row = new LinkedHashMap<>(recharge);
                row.remove("prepayId");
                rows.add(row);
            }
            return Backend.ok(page(rows, call));
        });
    }

    /**
     * WeChat Pay telling the backend that the order with this prepay id was paid (a test playing
     * the WeChat app makes this call): the recharge becomes paid and its 云票 are added to the
     * store's balance, once. Returns whether it was an unpaid recharge.
     */
    public static boolean weChatPaid(Backend backend, String prepayId) {
        synchronized (backend.db) {
            Map<String, Object> recharge = backend.db.find(RECHARGES, "prepayId", prepayId);
            if (recharge == null || !"0".equals(recharge.get("rechargeState"))) {
                return false;
            }
            Map<String, Object> store = backend.db.find("stores", "bsId", recharge.get("bsId"));
            store.put("dmoney", String.valueOf(whole(text(store.get("dmoney"))) + whole(text(recharge.get("rechargeDmoney")))));
            recharge.put("rechargeState", "1");
            recharge.put("rechargeSuccessTime", now());
            return true;
        }
    }

    /** WeChat Pay's signature of the pay parameters: MD5 of key=value&... (sorted) &key=<pay key>, upper case. */
    private static String sign(Map<String, String> sorted) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("key=").append(WECHAT_PAY_KEY);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    static Map<String, Object> page(List<Map<String, Object>> rows, Backend.Call call) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pageNo", call.param("pageNo"));
        data.put("pageSize", call.param("pageSize"));
        data.put("totalRecord", String.valueOf(rows.size()));
        data.put("totalPage", String.valueOf(Backend.totalPages(rows.size(), call.param("pageSize"))));
        data.put("dataList", Backend.page(rows, call.param("pageNo"), call.param("pageSize")));
        return data;
    }

    /** A whole number of 云票, or -1 when the text is not one. */
    static long whole(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A JSON-like value as text: whole numbers without a decimal point. */
    static String text(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? "0" : String.valueOf(value);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
