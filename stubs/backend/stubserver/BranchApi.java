/*
 * Part of the backend stand-in (see Backend): an owner's branch stores (BsStoreBranchService).
 * A branch is a row of the shared "stores" table, like any store application: its own bsId (and
 * id, the same value), parentId = the owner store's bsId, the phone the branch account will use
 * (uTel), the application fields the app sends, "opinion" and the review state: 3 待审核 (new),
 * 4 待审核 (resubmitted), 5 已受理, 6 未通过 (with the reviewer's opinion), 8 上线, 9 下线,
 * 0 锁定. RegisterApi's getBsStoresInfo and getBsApplicationReviewOpinion serve branches too.
 * The review is the backend's own act, review(...), a plain call a test or a person makes.
 * A branch's income (fen) is what its store took, WalletApi.income: the same records
 * IncomeDetailActivity lists.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BranchApi {

    /** The application fields insertBranch and updateBranch take over from bsApplicationInfoRecord. */
    private static final List<String> FIELDS = Arrays.asList("uTel", "storeName", "storeCategoryId",
            "storeLatitude", "storeLongitude", "storeAddress", "storeProvince", "storeCity", "storeDistrict",
            "licenseImgUrl", "storeImgUrl", "storeGiveScale");

    static void register(Backend backend) {
        Db db = backend.db;
        backend.on("/BsStoreBranchService/getBranchList", call -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> branch : db.where("stores", "parentId", call.param("bsId"))) {
                rows.add(listed(branch));
            }
            return Backend.ok(page(rows, call));
        });
        backend.on("/BsStoreBranchService/getBranchIncomeList", call -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> branch : db.where("stores", "parentId", call.param("bsId"))) {
                Map<String, Object> row = listed(branch);
                row.put("totalIncome", String.valueOf(WalletApi.sum(WalletApi.income(db, String.valueOf(branch.get("bsId")), null), "income")));
                rows.add(row);
            }
            return Backend.ok(page(rows, call));
        });
        backend.on("/BsStoreBranchService/insertBranch", call -> {
            Map<String, Object> record = call.map("bsApplicationInfoRecord");
            Map<String, Object> parent = record == null ? null : db.find("stores", "bsId", record.get("parentId"));
            if (parent == null || !ownedBy(db, parent, call.uid)) {
                return Backend.fail("0300", "查询不到商家信息");
            }
            Object error = check(db, record, null);
            if (error != null) {
                return error;
            }
            Map<String, Object> branch = new LinkedHashMap<>();
            branch.put("bsId", db.newId());
            branch.put("id", branch.get("bsId"));
            branch.put("parentId", parent.get("bsId"));
            branch.put("inviteTelorcard", "");
            copy(record, branch);
            branch.put("state", "3");
            branch.put("opinion", "");
            db.insert("stores", null, branch);
            return Backend.ok(null);
        });
        backend.on("/BsStoreBranchService/updateBranch", call -> {
            Map<String, Object> record = call.map("bsApplicationInfoRecord");
            Map<String, Object> branch = record == null ? null : db.find("stores", "id", record.get("id"));
            if (branch == null || branch.get("parentId") == null
                    || !ownedBy(db, db.find("stores", "bsId", branch.get("parentId")), call.uid)) {
                return Backend.fail("0301", "查询不到分店信息");
            }
            if (!Arrays.asList("3", "4", "6").contains(String.valueOf(branch.get("state")))) {
                return Backend.fail("-1", "审核已受理，资料不可修改");
            }
            Object error = check(db, record, branch);
            if (error != null) {
                return error;
            }
            copy(record, branch);
            branch.put("state", "4");
            branch.put("opinion", "");
            return Backend.ok(null);
        });
    }

    /** The backend's review of a branch: its new state, and the opinion told to the owner on "6". */
    public static void review(Backend backend, String bsId, String state, String opinion) {
        synchronized (backend.db) {
            Map<String, Object> branch = backend.db.find("stores", "bsId", bsId);
            if (branch == null || branch.get("parentId") == null) {
                throw new IllegalArgumentException("no such branch: " + bsId);
            }
            branch.put("state", state);
            branch.put("opinion", opinion == null ? "" : opinion);
        }
    }

    private static boolean ownedBy(Db db, Map<String, Object> store, String uid) {
        Map<String, Object> own = db.storeOf(uid);
        return store != null && own != null && own.get("bsId").equals(store.get("bsId"));
    }

    /** A missing field or a phone that another account or branch already uses, else null. */
    private static Object check(Db db, Map<String, Object> record, Map<String, Object> self) {
        for (String field : Arrays.asList("uTel", "storeName", "storeCategoryId", "storeAddress", "licenseImgUrl", "storeImgUrl")) {
            Object value = record.get(field);
            if (value == null || String.valueOf(value).trim().isEmpty()) {
                return Backend.fail("-1", "资料不完整：" + field);
            }
        }
        Object tel = record.get("uTel");
        Map<String, Object> other = db.find("stores", "uTel", tel);
        if (db.find("users", "uTel", tel) != null || (other != null && other != self)) {
            return Backend.fail("-1", "该手机号已被使用");
        }
        return null;
    }

    private static void copy(Map<String, Object> record, Map<String, Object> branch) {
        for (String field : FIELDS) {
            Object value = record.get(field);
            branch.put(field, value == null ? "" : String.valueOf(value));
        }
    }

    private static Map<String, Object> listed(Map<String, Object> branch) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : Arrays.asList("bsId", "state", "storeName", "storeAddress", "storeImgUrl")) {
            row.put(key, branch.get(key));
        }
        return row;
    }

    private static Map<String, Object> page(List<Map<String, Object>> rows, Backend.Call call) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dataList", Backend.page(rows, call.param("pageNo"), call.param("pageSize")));
        data.put("pageNo", call.param("pageNo"));
        data.put("pageSize", call.param("pageSize"));
        data.put("totalRecord", String.valueOf(rows.size()));
        data.put("totalPage", String.valueOf(Backend.totalPages(rows.size(), call.param("pageSize"))));
        return data;
    }
}
