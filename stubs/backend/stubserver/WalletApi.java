/*
 * Part of the backend stand-in (see Backend): the wallet. A user's withdrawal accounts (bank cards
 * and Alipay accounts), SMS confirmation of the merchant's phone, a store's withdrawals, and its
 * income with the balance computed from it. The income is what the store took, as OrdersApi keeps
 * it: e-ticket income = its redeemed "vouchers" (state "0410"), A-money pay income = its
 * "payments"; one 云牛券 counts as one yuan, so income in fen = (priceAmoney + priceCash) * 100
 * for a voucher and payAmoney * 100 for a payment.
 * Tables added (read by no other area): "userBankCards" {id, uid, type ("1" bank card, "2" Alipay;
 * bankCard holds the Alipay account), userName, bankName, subsidiaryBankName, isDefault},
 * "withdrawals" {id, bsId, uid, drawName, drawCard, drawMoney (fen), type, state (1 待处理,
 * 2 已完成, 3 已取消), refuseCause, drawTime}.
 * Balance (totalMoney) = all income of the store - withdrawals not cancelled.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WalletApi {

    private static final String CARDS = "userBankCards";
    private static final String WITHDRAWALS = "withdrawals";

    static void register(Backend backend) {
        Db db = backend.db;

        // ---- bank cards and Alipay accounts ----
        backend.on("/ETicketService/getUserBankCardList", call -> {
            return Backend.ok(pageOf(accounts(db, userOf(call, "uId"), "1"), call));
        });
        backend.on("/ETicketService/getUserZhifubao", call -> Backend.ok(accounts(db, userOf(call, "uId"), "2")));
        backend.on("/ETicketService/insertUserBankCard", call -> addAccount(db, call, "1"));
        backend.on("/ETicketService/addUserZhifubao", call -> addAccount(db, call, "2"));
        backend.on("/ETicketService/updateUserBankCard", call -> {
            Map<String, Object> card = ownAccount(db, call);
            if (card == null) {
                return Backend.fail("1703", "用户银行卡号信息不存在");
            }
            if (blank(call.param("userName")) || blank(call.param("bankName")) || blank(call.param("bankCard"))) {
                return Backend.fail("0", "银行卡信息不完整");
            }
            for (String key : new String[]{"userName", "bankName", "subsidiaryBankName", "bankCard", "isDefault"}) {
                if (call.param(key) != null) {
                    card.put(key, call.param(key));
                }
            }
            return Backend.ok(null);
        });
        backend.on("/ETicketService/deleteUserBankCard", call -> {
            Map<String, Object> card = ownAccount(db, call);
            if (card == null) {
                return Backend.fail("1703", "用户银行卡号信息不存在");
            }
            db.table(CARDS).remove(card);
            return Backend.ok(null);
        });
        backend.on("/ETicketService/setUserBankCardDefault", call -> {
            Map<String, Object> card = ownAccount(db, call);
            if (card == null) {
                return Backend.fail("1703", "用户银行卡号信息不存在");
            }
            for (Map<String, Object> other : accounts(db, call.uid, String.valueOf(card.get("type")))) {
                other.put("isDefault", "0");
            }
            card.put("isDefault", "1");
            return Backend.ok(null);
        });

        // ---- SMS check of the merchant's phone ----
        backend.on("/BsStoresAccountsService/sendMobileVerificationCode", call -> {
            Map<String, Object> user = db.find("users", "uid", call.uid);
            String mobile = call.param("mobile");
            if (blank(mobile) || user == null || !mobile.equals(user.get("uTel"))) {
                return Backend.fail("0", "手机号与商户信息不符");
            }
            backend.sendSmsCode(mobile);
            return Backend.ok(null);
        });
        backend.on("/BsStoresAccountsService/validateVerificationCodeForVertifyTel", call ->
                backend.checkSmsCode(call.param("mobile"), call.param("verificationCode"))
                        ? Backend.ok(null) : Backend.fail("0", "验证码错误"));

        // ---- withdrawals ----
        backend.on("/ETicketService/getWithdrawRecord", call -> {
            String bsId = call.param("bsId");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("totalMoney", String.valueOf(balance(db, bsId)));
            data.put("drawnMoney", String.valueOf(drawn(db, bsId, "2")));
            data.put("drawingMoney", String.valueOf(drawn(db, bsId, "1")));
            data.put("page", pageOf(db.where(WITHDRAWALS, "bsId", bsId), call));
            return Backend.ok(data);
        });
        backend.on("/ETicketService/withdraw", call -> {
            long amount;
            try {
                amount = Long.parseLong(call.param("drawMoney"));
            } catch (RuntimeException e) {
                amount = 0;
            }
            if (amount <= 0) {
                return Backend.fail("0421", "提现金额不正确");
            }
            Map<String, Object> card = db.find(CARDS, "id", call.param("userBankCardId"));
            if (card == null || !String.valueOf(card.get("uid")).equals(call.param("userId"))) {
                return Backend.fail("0422", "银行卡号信息不存在");
            }
            if (db.find("users", "uid", call.param("userId")) == null) {
                return Backend.fail("0423", "用户不存在");
            }
            String bsId = call.param("bsId");
            if (amount > balance(db, bsId)) {
                return Backend.fail("0424", "剩余可提现金额不足");
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("bsId", bsId);
            row.put("uid", call.param("userId"));
            row.put("drawName", card.get("userName"));
            row.put("drawCard", card.get("bankCard"));
            row.put("drawMoney", String.valueOf(amount));
            row.put("type", card.get("type"));
            row.put("state", "1");
            row.put("refuseCause", "");
            row.put("drawTime", now());
            db.insert(WITHDRAWALS, "id", row);
            return Backend.ok(null);
        });

        // ---- income ----
        backend.on("/ETicketService/getTotalIncomeByETicket", call ->
                Backend.ok(String.valueOf(sum(income(db, call.param("bsId"), "eTicket"), "income"))));
        backend.on("/ETicketService/getTotalIncomeByAmoneyPay", call ->
                Backend.ok(String.valueOf(sum(income(db, call.param("bsId"), "amoneyPay"), "income"))));
        backend.on("/ETicketService/getBsIncomeDetailRecords", call -> Backend.ok(pageOf(income(db, call.param("bsId"), "eTicket"), call)));
        backend.on("/ETicketService/getBsIncomeDetailRecordsByAmoneyPay", call -> Backend.ok(pageOf(income(db, call.param("bsId"), "amoneyPay"), call)));
    }

    /**
     * The backend's own act of handling a withdrawal: state "2" (paid out) or "3" (cancelled, with
     * the reason shown to the store).
     */
    public static void process(Backend backend, String withdrawalId, String state, String refuseCause) {
        synchronized (backend.db) {
            Map<String, Object> row = backend.db.find(WITHDRAWALS, "id", withdrawalId);
            row.put("state", state);
            row.put("refuseCause", refuseCause == null ? "" : refuseCause);
        }
    }

    /**
     * The store takes in money (fen), kept where OrdersApi keeps it: kind "eTicket" a redeemed
     * e-ticket voucher named name, "amoneyPay" a scan payment.
     */
    public static void addIncome(Backend backend, String bsId, String kind, String name, String incomeFen) {
        String yuan = new BigDecimal(incomeFen).movePointLeft(2).toPlainString();
        if ("eTicket".equals(kind)) {
            OrdersApi.markUsed(backend, OrdersApi.addVoucher(backend, bsId, null, name, yuan, "0", "2099-12-31"));
            return;
        }
        synchronized (backend.db) {
            Map<String, Object> store = backend.db.find("stores", "bsId", bsId);
            Map<String, Object> payment = new LinkedHashMap<>();
            payment.put("bsId", bsId);
            payment.put("bsName", store == null ? "" : store.get("storeName"));
            payment.put("userTel", "");
            payment.put("payAmoney", yuan);
            payment.put("reduceAmoney", "0");
            payment.put("userCouponId", "");
            payment.put("orderTime", now());
            backend.db.insert("payments", "orderId", payment);
        }
    }

    private static Object addAccount(Db db, Backend.Call call, String type) {
        if (blank(call.param("userName")) || blank(call.param("bankCard")) || ("1".equals(type) && blank(call.param("bankName")))) {
            return Backend.fail("0", "账户信息不完整");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uid", userOf(call, "uid"));
        row.put("type", type);
        row.put("userName", call.param("userName"));
        row.put("bankCard", call.param("bankCard"));
        row.put("bankName", call.param("bankName"));
        row.put("subsidiaryBankName", call.param("subsidiaryBankName"));
        row.put("isDefault", "1".equals(call.param("isDefault")) ? "1" : "0");
        db.insert(CARDS, "id", row);
        return Backend.ok(null);
    }

    private static List<Map<String, Object>> accounts(Db db, String uid, String type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : db.where(CARDS, "uid", uid)) {
            if (type.equals(row.get("type"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The caller's own account named by the id parameter, or null. */
    private static Map<String, Object> ownAccount(Db db, Backend.Call call) {
        Map<String, Object> card = db.find(CARDS, "id", call.param("id"));
        return card != null && String.valueOf(card.get("uid")).equals(call.uid) ? card : null;
    }

    private static String userOf(Backend.Call call, String key) {
        return blank(call.param(key)) ? call.uid : call.param(key);
    }

    /** The store's income records of the kind ("eTicket" or "amoneyPay", null for both), newest first. */
    static List<Map<String, Object>> income(Db db, String bsId, String kind) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> store = db.find("stores", "bsId", bsId);
        if (!"amoneyPay".equals(kind)) {
            for (Map<String, Object> voucher : db.where("vouchers", "bsId", bsId)) {
                if ("0410".equals(voucher.get("state"))) {
                    Map<String, Object> row = record(voucher.get("orderCode"), voucher.get("verifyTime"), voucher.get("tel"),
                            store == null ? "" : store.get("storeName"), voucher.get("priceAmoney"),
                            fen(voucher.get("priceAmoney")) + fen(voucher.get("priceCash")));
                    row.put("eTicketName", voucher.get("eTicketName"));
                    row.put("priceDMoney", voucher.get("priceDmoney"));
                    row.put("priceCash", voucher.get("priceCash"));
                    row.put("verifyOperatorName", voucher.get("verifyOperatorId"));
                    rows.add(row);
                }
            }
        }
        if (!"eTicket".equals(kind)) {
            for (Map<String, Object> payment : db.where("payments", "bsId", bsId)) {
                rows.add(record(payment.get("orderId"), payment.get("orderTime"), payment.get("userTel"),
                        payment.get("bsName"), payment.get("reduceAmoney"), fen(payment.get("payAmoney"))));
            }
        }
        return rows;
    }

    private static Map<String, Object> record(Object orderCode, Object verifyTime, Object uTel, Object verifyBsName,
                                              Object priceAMoney, long incomeFen) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("orderCode", orderCode);
        row.put("verifyTime", verifyTime);
        row.put("uTel", uTel);
        row.put("verifyBsName", verifyBsName);
        row.put("priceAMoney", priceAMoney);
        row.put("income", String.valueOf(incomeFen));
        return row;
    }

    /** 云牛券 (one yuan each) as whole fen; absent counts as 0. */
    private static long fen(Object amoney) {
        return amoney == null || String.valueOf(amoney).isEmpty() ? 0
                : new BigDecimal(String.valueOf(amoney)).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** One page of the rows in the paged shape the lists read. */
    private static Map<String, Object> pageOf(List<Map<String, Object>> rows, Backend.Call call) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageNo", call.param("pageNo"));
        page.put("pageSize", call.param("pageSize"));
        page.put("totalRecord", String.valueOf(rows.size()));
        page.put("totalPage", String.valueOf(Backend.totalPages(rows.size(), call.param("pageSize"))));
        page.put("dataList", Backend.page(rows, call.param("pageNo"), call.param("pageSize")));
        return page;
    }

    private static long balance(Db db, String bsId) {
        return sum(income(db, bsId, null), "income") - drawn(db, bsId, "1") - drawn(db, bsId, "2");
    }

    private static long drawn(Db db, String bsId, String state) {
        long total = 0;
        for (Map<String, Object> row : db.where(WITHDRAWALS, "bsId", bsId)) {
            if (state.equals(row.get("state"))) {
                total += Long.parseLong(String.valueOf(row.get("drawMoney")));
            }
        }
        return total;
    }

    static long sum(List<Map<String, Object>> rows, String key) {
        long total = 0;
        for (Map<String, Object> row : rows) {
            total += Long.parseLong(String.valueOf(row.get(key)));
        }
        return total;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
