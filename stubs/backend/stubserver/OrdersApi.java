/*
 * Part of the backend stand-in (see Backend): orders, redemption and scanning. Tables it adds:
 * - "vouchers": e-ticket vouchers users bought {voucherNo, bsId, uid, tel, eTicketId, eTicketName,
 *   priceAmoney, priceDmoney, priceCash, consumeBegin, consumeEnd, state ("0404" unused, "0405"
 *   unavailable, "0410" used), orderId, orderCode, verifyTime, verifyOperatorId}. Redeemed ones
 *   (state "0410") are the store's e-ticket income.
 * - "foodOrders": 商品券 orders {orderId, bsId, uid, tel, voucherNo, orderAmoney, orderTime, state
 *   ("0" 未收券, "1" 已收券, "2" 已退单, "3" 已过期), items [{foodName, foodNum, foodAmoney}]}.
 * - "payments": money a store took directly from users, read by wallet income and customers too:
 *   {orderId, bsId, bsName, uid, userTel, payAmoney (云牛券 paid), reduceAmoney (coupon deduction,
 *   "0" without coupon), userCouponId, orderTime "yyyy-MM-dd HH:mm:ss"}.
 * - "userCoupons": coupons users hold {userCouponId, bsId, uid, reduceAmoney, state ("0" unused,
 *   "1" used)}; "payCodes": users' pay codes {uid, rand}.
 * - users rows get "amoney": the user's 云牛券 balance.
 */
package stubserver;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OrdersApi {

    static void register(Backend backend) {
        Db db = backend.db;

        backend.on("/ETicketService/getETicketMessage", call -> {
            Map<String, Object> voucher = db.find("vouchers", "voucherNo", call.param("voucherNo"));
            if (voucher == null) {
                return Backend.fail("0", "串号不存在");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("eTicketId", voucher.get("eTicketId"));
            data.put("eTicketName", voucher.get("eTicketName"));
            data.put("tel", voucher.get("tel"));
            data.put("eTicketVoucherId", voucher.get("voucherNo"));
            data.put("consumeBegin", voucher.get("consumeBegin"));
            data.put("consumeEnd", voucher.get("consumeEnd"));
            data.put("state", voucherState(voucher, call.param("bsId")));
            return Backend.ok(data);
        });

        backend.on("/ETicketService/updETicketVoucher", call -> {
            Map<String, Object> voucher = db.find("vouchers", "voucherNo", call.param("voucherNo"));
            if (voucher == null || !"0404".equals(voucherState(voucher, call.param("bsId")))) {
                return Backend.fail("-1", "当前操作失败");
            }
            voucher.put("state", "0410");
            voucher.put("verifyTime", now());
            voucher.put("verifyOperatorId", call.param("verifyOperatorId") == null ? "" : call.param("verifyOperatorId"));
            return Backend.ok(null);
        });

        backend.on("/ETicketService/getBsOrders", call -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> v : byTel(db.where("vouchers", "bsId", call.param("bsId")), "tel", call.param("uTel"))) {
                if (!"0410".equals(v.get("state"))) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("orderId", v.get("orderId"));
                row.put("orderCode", v.get("orderCode"));
                row.put("orderTime", v.get("verifyTime"));
                row.put("uTel", v.get("tel"));
                row.put("status", "1");
                row.put("orderCash", v.get("priceCash"));
                row.put("orderAmoney", v.get("priceAmoney"));
                row.put("orderDmoney", v.get("priceDmoney"));
                row.put("eTicketId", v.get("eTicketId"));
                row.put("eTicketName", v.get("eTicketName"));
                row.put("priceCash", v.get("priceCash"));
                row.put("priceAmoney", v.get("priceAmoney"));
                row.put("priceDmoney", v.get("priceDmoney"));
                row.put("eTicketNum", "1");
                rows.add(row);
            }
            rows.sort((a, b) -> String.valueOf(b.get("orderTime")).compareTo(String.valueOf(a.get("orderTime"))));
            return Backend.ok(page(rows, call));
        });

        backend.on("/BsFoodService/getFoodOrderList", call -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> order : byTel(db.where("foodOrders", "bsId", call.param("bsId")), "tel", call.param("tel"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("tel", order.get("tel"));
                row.put("foodOrderEx", foodOrderEx(db, order));
                rows.add(row);
            }
            return Backend.ok(page(rows, call));
        });

        backend.on("/BsFoodService/getFoodOrder", call -> {
            Map<String, Object> order = db.find("foodOrders", "orderId", call.param("orderId"));
            return order == null ? Backend.fail("0", "订单不存在") : Backend.ok(foodOrderDetail(db, order));
        });

        backend.on("/BsFoodService/getFoodOrderByVoucherNo", call -> {
            Map<String, Object> order = db.find("foodOrders", "voucherNo", call.param("voucherNo"));
            if (order == null || !String.valueOf(order.get("bsId")).equals(call.param("bsId"))) {
                return Backend.fail("0", "券码不存在或不属于本店");
            }
            return Backend.ok(foodOrderDetail(db, order));
        });

        backend.on("/BsFoodService/verifyFoodVoucherNo", call -> {
            Map<String, Object> order = db.find("foodOrders", "voucherNo", call.param("voucherNo"));
            if (order == null || !String.valueOf(order.get("bsId")).equals(call.param("bsId"))) {
                return Backend.fail("0", "券码不存在或不属于本店");
            }
            if (!"0".equals(order.get("state"))) {
                return Backend.fail("0", "该券不可结算");
            }
            order.put("state", "1");
            order.put("verifyTime", now());
            order.put("verifyOperatorId", call.param("verifyOperatorId") == null ? "" : call.param("verifyOperatorId"));
            return Backend.ok(null);
        });

        backend.on("/UsersActivityDmoneyService/validateUserQR", call -> {
            for (Map<String, Object> code : db.where("payCodes", "uid", call.param("uid"))) {
                if (code.get("rand").equals(call.param("rand"))) {
                    return Backend.ok(null);
                }
            }
            return Backend.fail("0", "付款码已失效");
        });

        backend.on("/UsersActivityDmoneyService/recieveByAmoney", call -> {
            Map<String, Object> user = db.find("users", "uid", call.param("uid"));
            if (user == null) {
                return Backend.fail("0", "用户不存在");
            }
            return receive(db, call.param("bsId"), user, call.param("amoney"), BigDecimal.ZERO, "");
        });

        backend.on("/BsETicketService/recieveByAmoney", call -> {
            Map<String, Object> coupon = db.find("userCoupons", "userCouponId", call.param("userCouponId"));
            if (coupon == null || !String.valueOf(coupon.get("bsId")).equals(call.param("bsId"))) {
                return Backend.fail("0", "优惠券不存在或不能在本店使用");
            }
            if (!"0".equals(coupon.get("state"))) {
                return Backend.fail("0", "优惠券已使用");
            }
            Map<String, Object> user = db.find("users", "uid", coupon.get("uid"));
            Map<String, Object> answer = receive(db, call.param("bsId"), user, call.param("amoney"),
                    new BigDecimal(String.valueOf(coupon.get("reduceAmoney"))), String.valueOf(coupon.get("userCouponId")));
            if ("1".equals(answer.get("status"))) {
                coupon.put("state", "1");
            }
            return answer;
        });

        backend.on("/UsersActivityDmoneyService/getBsAmoneyPayOrders", call -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> p : byTel(db.where("payments", "bsId", call.param("bsId")), "userTel", call.param("uTel"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String key : new String[]{"bsName", "reduceAmoney", "payAmoney", "userTel", "orderTime"}) {
                    row.put(key, p.get(key));
                }
                rows.add(row);
            }
            return Backend.ok(page(rows, call));
        });
    }

    /** The voucher's state as seen by the store bsId: another store's voucher is unavailable there. */
    private static String voucherState(Map<String, Object> voucher, String bsId) {
        String state = String.valueOf(voucher.get("state"));
        if ("0410".equals(state)) {
            return state;
        }
        if (!String.valueOf(voucher.get("bsId")).equals(bsId)) {
            return "0405";
        }
        if ("0404".equals(state) && String.valueOf(voucher.get("consumeEnd")).compareTo(now().substring(0, 10)) < 0) {
            return "0406";
        }
        return state;
    }

    /** Takes payAmoney = amoney - reduce (not below 0) of the user's 云牛券 for the store and records it. */
    private static Map<String, Object> receive(Db db, String bsId, Map<String, Object> user, String amoney,
                                               BigDecimal reduce, String userCouponId) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amoney.trim());
        } catch (RuntimeException e) {
            return Backend.fail("0", "金额不正确");
        }
        if (amount.signum() <= 0) {
            return Backend.fail("0", "金额不正确");
        }
        BigDecimal pay = amount.subtract(reduce).max(BigDecimal.ZERO);
        BigDecimal balance = new BigDecimal(String.valueOf(user.getOrDefault("amoney", "0")));
        if (balance.compareTo(pay) < 0) {
            return Backend.fail("0", "云牛券余额不足");
        }
        user.put("amoney", plain(balance.subtract(pay)));
        db.table("payCodes").removeIf(code -> code.get("uid").equals(user.get("uid")));
        Map<String, Object> store = db.find("stores", "bsId", bsId);
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("bsId", bsId);
        payment.put("bsName", store == null ? "" : store.get("storeName"));
        payment.put("uid", user.get("uid"));
        payment.put("userTel", user.get("uTel"));
        payment.put("payAmoney", plain(pay));
        payment.put("reduceAmoney", plain(reduce));
        payment.put("userCouponId", userCouponId);
        payment.put("orderTime", now());
        db.insert("payments", "orderId", payment);
        return Backend.ok(null);
    }

    private static Map<String, Object> foodOrderEx(Db db, Map<String, Object> order) {
        Map<String, Object> store = db.find("stores", "bsId", order.get("bsId"));
        Map<String, Object> ex = new LinkedHashMap<>();
        for (String key : new String[]{"orderId", "orderAmoney", "orderTime", "voucherNo", "state"}) {
            ex.put(key, order.get(key));
        }
        ex.put("bsName", store == null ? "" : store.get("storeName"));
        return ex;
    }

    private static Map<String, Object> foodOrderDetail(Db db, Map<String, Object> order) {
        Map<String, Object> store = db.find("stores", "bsId", order.get("bsId"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bsImage", store == null ? "" : store.get("storeImgUrl"));
        data.put("foodOrderEx", foodOrderEx(db, order));
        data.put("foodOrderDetailList", order.get("items"));
        return data;
    }

    /** Rows whose phone (under key) contains the searched one; "-110", empty or null search all. */
    private static List<Map<String, Object>> byTel(List<Map<String, Object>> rows, String key, String tel) {
        if (tel == null || tel.isEmpty() || "-110".equals(tel)) {
            return rows;
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (String.valueOf(row.get(key)).contains(tel)) {
                found.add(row);
            }
        }
        return found;
    }

    private static Map<String, Object> page(List<Map<String, Object>> rows, Backend.Call call) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pageNo", call.param("pageNo"));
        data.put("pageSize", call.param("pageSize"));
        data.put("totalRecord", String.valueOf(rows.size()));
        data.put("totalPage", String.valueOf(Backend.totalPages(rows.size(), call.param("pageSize"))));
        data.put("dataList", Backend.page(rows, call.param("pageNo"), call.param("pageSize")));
        return data;
    }

    private static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- the backend's own acts, for tests: users buy vouchers and orders, hold coupons and pay codes ----

    /** A user (customer) with the phone and a 云牛券 balance; returns the uid. */
    public static String addCustomer(Backend backend, String tel, String amoney) {
        synchronized (backend.db) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("uTel", tel);
            user.put("amoney", amoney);
            return String.valueOf(backend.db.insert("users", "uid", user).get("uid"));
        }
    }

    /** The text of the pay code the user's app shows: "uid=..&amoney=<balance>&rand=..". */
    public static String payCode(Backend backend, String uid) {
        synchronized (backend.db) {
            Map<String, Object> code = new LinkedHashMap<>();
            code.put("uid", uid);
            code.put("rand", UUID.randomUUID().toString().substring(0, 8));
            backend.db.insert("payCodes", null, code);
            Map<String, Object> user = backend.db.find("users", "uid", uid);
            return "uid=" + uid + "&amoney=" + user.getOrDefault("amoney", "0") + "&rand=" + code.get("rand");
        }
    }

    /** A coupon of the store the user holds, worth reduceAmoney off a bill; returns userCouponId. */
    public static String addUserCoupon(Backend backend, String bsId, String uid, String reduceAmoney) {
        synchronized (backend.db) {
            Map<String, Object> coupon = new LinkedHashMap<>();
            coupon.put("bsId", bsId);
            coupon.put("uid", uid);
            coupon.put("reduceAmoney", reduceAmoney);
            coupon.put("state", "0");
            return String.valueOf(backend.db.insert("userCoupons", "userCouponId", coupon).get("userCouponId"));
        }
    }

    /** An e-ticket voucher of the store bought by the user, usable until consumeEnd (yyyy-MM-dd); returns its number. */
    public static String addVoucher(Backend backend, String bsId, String uid, String eTicketName, String priceAmoney,
                                    String priceDmoney, String consumeEnd) {
        synchronized (backend.db) {
            Db db = backend.db;
            String id = db.newId();
            Map<String, Object> user = db.find("users", "uid", uid);
            Map<String, Object> voucher = new LinkedHashMap<>();
            voucher.put("voucherNo", "6" + String.format("%011d", Long.parseLong(id)));
            voucher.put("bsId", bsId);
            voucher.put("uid", uid);
            voucher.put("tel", user == null ? "" : user.get("uTel"));
            voucher.put("eTicketId", id);
            voucher.put("eTicketName", eTicketName);
            voucher.put("priceAmoney", priceAmoney);
            voucher.put("priceDmoney", priceDmoney);
            voucher.put("priceCash", "0");
            voucher.put("consumeBegin", now().substring(0, 10));
            voucher.put("consumeEnd", consumeEnd);
            voucher.put("state", "0404");
            voucher.put("orderId", id);
            voucher.put("orderCode", "E" + id);
            db.insert("vouchers", null, voucher);
            return (String) voucher.get("voucherNo");
        }
    }

    /** The voucher was redeemed earlier (at another till, say). */
    public static void markUsed(Backend backend, String voucherNo) {
        synchronized (backend.db) {
            Map<String, Object> voucher = backend.db.find("vouchers", "voucherNo", voucherNo);
            voucher.put("state", "0410");
            voucher.put("verifyTime", now());
            voucher.put("verifyOperatorId", "");
        }
    }

    /** A 商品券 order of the store bought by the user: foodNum of foodName at foodAmoney each; returns its voucher number. */
    public static String addFoodOrder(Backend backend, String bsId, String uid, String foodName, String foodNum,
                                      String foodAmoney) {
        synchronized (backend.db) {
            Db db = backend.db;
            String id = db.newId();
            Map<String, Object> user = db.find("users", "uid", uid);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("foodName", foodName);
            item.put("foodNum", foodNum);
            item.put("foodAmoney", foodAmoney);
            List<Object> items = new ArrayList<>();
            items.add(item);
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("orderId", id);
            order.put("bsId", bsId);
            order.put("uid", uid);
            order.put("tel", user == null ? "" : user.get("uTel"));
            order.put("voucherNo", "0000" + String.format("%08d", Long.parseLong(id)));
            order.put("orderAmoney", plain(new BigDecimal(foodAmoney).multiply(new BigDecimal(foodNum))));
            order.put("orderTime", now());
            order.put("state", "0");
            order.put("items", items);
            db.insert("foodOrders", null, order);
            return (String) order.get("voucherNo");
        }
    }
}
