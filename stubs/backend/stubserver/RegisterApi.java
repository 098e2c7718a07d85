/*
 * Part of the backend stand-in (see Backend): signing up a new merchant and the review of its
 * store application.
 * - A sign-up by phone (SMS code) makes or finds the "users" row of that phone and answers its uid.
 *   A user row may carry "inviteTel", the phone of the user who invited it (see invite()).
 * - registerBsStores adds the applicant's store to "stores" (bsId = uid, the owner's first store)
 *   with the application's fields, state "3" (submitted) and "opinion" "", and an "accounts" row
 *   {uid, bsId, employeesId "", loginState "0105" (awaiting review), bsName}.
 * - Store states: "3" submitted, "4" changed and submitted again, "5" accepted by the reviewer (no
 *   more changes), "6" rejected (with the reviewer's "opinion"), "1" approved (the account's
 *   loginState becomes "1"). The review is the backend's own act: review(...), a plain call.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterApi {

    private static final String[] APPLICATION_FIELDS = {"uTel", "storeName", "storeCategoryId", "inviteTelorcard",
            "storeLatitude", "storeLongitude", "storeAddress", "storeProvince", "storeCity", "storeDistrict",
            "licenseImgUrl", "storeImgUrl", "storeGiveScale", "storeContactName", "storeTel"};

    static void register(Backend backend) {
        Db db = backend.db;
        backend.onPublic("/BsStoresAccountsService/sendVerificationCodeForBsAppli", call -> {
            String mobile = call.param("mobile");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                return Backend.fail("-1", "请输入正确的手机号码");
            }
            if (hasStore(db, mobile)) {
                return Backend.fail("0119", "该手机号已开通门店，请直接登录");
            }
            backend.sendSmsCode(mobile);
            return Backend.ok(null);
        });
        backend.onPublic("/BsStoresAccountsService/validateVerificationCode", call -> {
            String mobile = call.param("mobile");
            if (!backend.checkSmsCode(mobile, call.param("verificationCode"))) {
                return Backend.fail("-1", "验证码错误");
            }
            if (hasStore(db, mobile)) {
                return Backend.fail("0119", "该手机号已开通门店，请直接登录");
            }
            Map<String, Object> user = userOf(db, mobile);
            Map<String, Object> inviter = db.find("users", "uid", call.param("inviteId"));
            if (inviter != null && user.get("inviteTel") == null) {
                user.put("inviteTel", inviter.get("uTel"));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("uid", user.get("uid"));
            return Backend.ok(data);
        });
        backend.onPublic("/BsStoresAccountsService/getUserInviteTel", call -> {
            Map<String, Object> user = db.find("users", "uid", call.param("uid"));
            if (user == null) {
                return Backend.fail("-1", "用户不存在");
            }
            Object inviteTel = user.get("inviteTel");
            return Backend.ok(inviteTel == null ? "" : inviteTel);
        });
        backend.onPublic("/BsStoresInfosService/getBsStoreCategories", call -> Backend.ok(db.table("categories")));
        backend.onPublic("/BsStoresAccountsService/registerBsStores", call -> {
            Map<String, Object> record = call.map("bsApplicationInfoRecord");
            String uid = record == null ? null : string(record.get("uid"));
            Map<String, Object> user = db.find("users", "uid", uid);
            if (user == null) {
                return Backend.fail("-1", "用户不存在");
            }
            if (db.find("stores", "bsId", uid) != null) {
                return Backend.fail("-1", "您已提交过开店申请，请登录查看审核进度");
            }
            for (String required : new String[] {"storeName", "storeCategoryId", "storeAddress", "licenseImgUrl", "storeImgUrl"}) {
                if (string(record.get(required)).isEmpty()) {
                    return Backend.fail("-1", "门店信息不完整");
                }
            }
            Map<String, Object> store = new LinkedHashMap<>();
            store.put("bsId", uid);
            store.put("uid", uid);
            copyFields(record, store);
            store.put("uTel", user.get("uTel"));
            store.put("state", "3");
            store.put("opinion", "");
            store.put("dmoney", "0");
            db.insert("stores", null, store);
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("uid", uid);
            account.put("bsId", uid);
            account.put("employeesId", "");
            account.put("loginState", "0105");
            account.put("bsName", store.get("storeName"));
            db.insert("accounts", null, account);
            return Backend.ok(null);
        });
        backend.on("/BsStoresAccountsService/getBsStoresInfo", call -> {
            Map<String, Object> store = db.find("stores", "bsId", call.param("bsId"));
            if (store == null) {
                return Backend.fail("-1", "门店不存在");
            }
            Map<String, Object> data = new LinkedHashMap<>(store);
            data.put("id", store.get("bsId"));
            if (data.get("uTel") == null) {
                Map<String, Object> owner = db.find("users", "uid", store.get("uid"));
                data.put("uTel", owner == null ? "" : owner.get("uTel"));
            }
            return Backend.ok(data);
        });
        backend.on("/BsStoresAccountsService/getBsApplicationReviewOpinion", call -> {
            Map<String, Object> store = db.find("stores", "bsId", call.param("bsId"));
            if (store == null) {
                return Backend.fail("-1", "门店不存在");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("opinion", store.get("opinion") == null ? "" : store.get("opinion"));
            return Backend.ok(data);
        });
        backend.on("/BsStoresAccountsService/updBsStoresInfo", call -> {
            Map<String, Object> store = db.find("stores", "bsId", call.param("id"));
            if (store == null) {
                return Backend.fail("-1", "门店不存在");
            }
            String state = string(store.get("state"));
            if (!state.equals("3") && !state.equals("4") && !state.equals("6")) {
                return Backend.fail("-1", "审核已受理，商家信息不可修改");
            }
            copyFields(call.params, store);
            store.put("state", "4");
            store.put("opinion", "");
            Map<String, Object> account = db.find("accounts", "bsId", store.get("bsId"));
            if (account != null) {
                account.put("bsName", store.get("storeName"));
            }
            return Backend.ok(null);
        });
    }

    /**
     * The reviewer's decision on the store application of bsId: state "5" accepted, "6" rejected
     * (with the opinion), "1" approved (the owner can then enter the store).
     */
    public static void review(Backend backend, String bsId, String state, String opinion) {
        synchronized (backend.db) {
            Map<String, Object> store = backend.db.find("stores", "bsId", bsId);
            store.put("state", state);
            store.put("opinion", opinion == null ? "" : opinion);
            Map<String, Object> account = backend.db.find("accounts", "bsId", bsId);
            if (account != null) {
                account.put("loginState", state.equals("1") ? "1" : "0105");
            }
        }
    }

    /** A user (inviterTel) invites the owner of phone: the invited phone's user row remembers the inviter. */
    public static void invite(Backend backend, String inviterTel, String phone) {
        synchronized (backend.db) {
            userOf(backend.db, phone).put("inviteTel", inviterTel);
        }
    }

    private static Map<String, Object> userOf(Db db, String phone) {
        Map<String, Object> user = db.find("users", "uTel", phone);
        if (user == null) {
            user = new LinkedHashMap<>();
            user.put("uTel", phone);
            db.insert("users", "uid", user);
        }
        return user;
    }

    private static boolean hasStore(Db db, String phone) {
        Map<String, Object> user = db.find("users", "uTel", phone);
        return user != null && db.find("accounts", "uid", user.get("uid")) != null;
    }

    private static void copyFields(Map<String, Object> from, Map<String, Object> to) {
        for (String field : APPLICATION_FIELDS) {
            if (from.containsKey(field)) {
                to.put(field, string(from.get(field)));
            }
        }
    }

    private static String string(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
