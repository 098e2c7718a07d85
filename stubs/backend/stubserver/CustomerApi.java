/*
 * Part of the backend stand-in (see Backend): the store's customers, derived from what the store
 * did: the users it gave 云票 to (DmoneyApi's "dmoneyTransfers"), the users who joined through its
 * QR code, and the payments it took (OrdersApi's "payments": count and sum of payAmoney).
 * Table it adds: "qrJoins" {bsId, uid, userTel, inviteTime}, filled by the plain call
 * joinByQrCode (a user scanning the store's QR code in the user app and signing up).
 * getShareUserPayRecordsByBsId answers "0211" when nobody joined through the store's code yet and
 * "0212" when the bsId names no store.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomerApi {

    static final String JOINS = "qrJoins";

    static void register(Backend backend) {
        Db db = backend.db;

        backend.on("/BsStoresDmoneyService/getTotalCustomersNum", call -> {
            String bsId = call.param("bsId");
            Set<String> users = new LinkedHashSet<>();
            for (String table : new String[]{DmoneyApi.TRANSFERS, JOINS, "payments"}) {
                for (Map<String, Object> row : db.where(table, "bsId", bsId)) {
                    users.add(String.valueOf(row.get("uid")));
                }
            }
            return Backend.ok(String.valueOf(users.size()));
        });

        backend.on("/BsStoresDmoneyService/getTodayTransferToUserRecordsNum", call -> {
            String today = DmoneyApi.now().substring(0, 10);
            int count = 0;
            for (Map<String, Object> transfer : db.where(DmoneyApi.TRANSFERS, "bsId", call.param("bsId"))) {
                if (String.valueOf(transfer.get("transferTime")).startsWith(today)) {
                    count++;
                }
            }
            return Backend.ok(String.valueOf(count));
        });

        backend.on("/UsersActivityDmoneyService/getImportUserPayRecordsByBsId", call -> {
            String bsId = call.param("bsId");
            Map<String, Map<String, Object>> byUser = new LinkedHashMap<>();
            for (Map<String, Object> transfer : db.where(DmoneyApi.TRANSFERS, "bsId", bsId)) {
                Map<String, Object> row = byUser.get(String.valueOf(transfer.get("uid")));
                if (row == null) {
                    row = customer(db, bsId, transfer.get("uid"), transfer.get("userTel"));
                    row.put("transferToUserDmoneyTotal", "0");
                    row.put("transferToUsersFrequency", "0");
                    byUser.put(String.valueOf(transfer.get("uid")), row);
                }
                row.put("transferToUserDmoneyTotal", String.valueOf(Long.parseLong((String) row.get("transferToUserDmoneyTotal"))
                        + Long.parseLong(DmoneyApi.text(transfer.get("transferDmoney")))));
                row.put("transferToUsersFrequency", String.valueOf(Integer.parseInt((String) row.get("transferToUsersFrequency")) + 1));
            }
            return Backend.ok(DmoneyApi.page(new ArrayList<>(byUser.values()), call));
        });

        backend.on("/UsersActivityDmoneyService/getShareUserPayRecordsByBsId", call -> {
            String bsId = call.param("bsId");
            if (db.find("stores", "bsId", bsId) == null) {
                return Backend.fail("0212", "店铺不存在");
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> join : db.where(JOINS, "bsId", bsId)) {
                Map<String, Object> row = customer(db, bsId, join.get("uid"), join.get("userTel"));
                row.put("inviteTime", join.get("inviteTime"));
                rows.add(row);
            }
            if (rows.isEmpty()) {
                return Backend.fail("0211", "还没有扫码激活的客户");
            }
            return Backend.ok(DmoneyApi.page(rows, call));
        });

        backend.on("/UsersActivityDmoneyService/getUserPayInfoByTel", call -> {
            String bsId = call.param("bsId");
            String tel = call.param("userTel");
            Map<String, Object> user = db.find("users", "uTel", tel);
            Map<String, Object> data = customer(db, bsId, user == null ? null : user.get("uid"), tel);
            Map<String, Object> join = user == null ? null : first(db.where(JOINS, "uid", user.get("uid")), bsId);
            data.put("inviteTime", join == null ? "" : join.get("inviteTime"));
            List<Map<String, Object>> records = new ArrayList<>();
            for (Map<String, Object> payment : payments(db, bsId, user)) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("orderTime", payment.get("orderTime"));
                record.put("payAmoney", payment.get("payAmoney"));
                records.add(record);
            }
            if (!records.isEmpty()) {
                data.put("payRecords", records);
            }
            return Backend.ok(data);
        });
    }

    /**
     * A user scanning the store's QR code and joining through it (the user app's act): the user
     * with this phone is signed up when new, and becomes the store's QR-code customer. Returns the uid.
     */
    public static String joinByQrCode(Backend backend, String bsId, String tel) {
        synchronized (backend.db) {
            Db db = backend.db;
            Map<String, Object> user = db.find("users", "uTel", tel);
            if (user == null) {
                user = new LinkedHashMap<>();
                user.put("uTel", tel);
                user.put("password", "");
                db.insert("users", "uid", user);
            }
            if (first(db.where(JOINS, "uid", user.get("uid")), bsId) == null) {
                Map<String, Object> join = new LinkedHashMap<>();
                join.put("bsId", bsId);
                join.put("uid", user.get("uid"));
                join.put("userTel", tel);
                join.put("inviteTime", DmoneyApi.now());
                db.insert(JOINS, null, join);
            }
            return String.valueOf(user.get("uid"));
        }
    }

    /** A customer row: phone, and how often and how much the user paid at the store. */
    private static Map<String, Object> customer(Db db, String bsId, Object uid, Object tel) {
        Map<String, Object> user = uid == null ? null : db.find("users", "uid", uid);
        BigDecimal sum = BigDecimal.ZERO;
        List<Map<String, Object>> payments = payments(db, bsId, user);
        for (Map<String, Object> payment : payments) {
            sum = sum.add(new BigDecimal(String.valueOf(payment.get("payAmoney"))));
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uTel", tel);
        row.put("userTel", tel);
        row.put("count", String.valueOf(payments.size()));
        row.put("sumAmoney", sum.signum() == 0 ? "0" : sum.stripTrailingZeros().toPlainString());
        return row;
    }

    /** The user's payments at the store, newest first. */
    private static List<Map<String, Object>> payments(Db db, String bsId, Map<String, Object> user) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (user != null) {
            for (Map<String, Object> payment : db.where("payments", "uid", user.get("uid"))) {
                if (String.valueOf(payment.get("bsId")).equals(bsId)) {
                    rows.add(payment);
                }
            }
        }
        return rows;
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows, String bsId) {
        for (Map<String, Object> row : rows) {
            if (String.valueOf(row.get("bsId")).equals(bsId)) {
                return row;
            }
        }
        return null;
    }
}
