/*
 * Part of the backend stand-in (see Backend): store info and staff. The owner's password change,
 * the store's employees (list, add, reset password, delete), the store's contact person,
 * description and phone (kept in the shared "stores" row that getBsBasicInfoById serves), the
 * store's photos, and the receipts list (OrdersApi's "payments" of the store; settleRate, the
 * store's share in percent, is the stores row's "settleRate" when set, else absent).
 * Passwords of these calls arrive as typed (the screens send them plain).
 * Tables added: "employees" {id, storeId, employeeCode, employeeName, uid} (read by AuthApi's
 * selectEmployeeById); an employee also gets a "users" row {uid, uTel = employeeCode, password,
 * nickName} and an "accounts" row {uid, bsId, employeesId, loginState "1", bsName}, so it logs in
 * with its account and password. "storeImages" {id, storeId, storeImgUrl, storeImgSort,
 * storeImgTime, storeImgState} (read by no other area).
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MineApi {

    static final String EMPLOYEES = "employees";
    static final String IMAGES = "storeImages";

    static void register(Backend backend) {
        Db db = backend.db;

        backend.on("/BsStoresAccountsService/updatePwd", call -> {
            Map<String, Object> user = db.find("users", "uid", call.param("userId"));
            if (user == null || !call.uid.equals(call.param("userId"))) {
                return Backend.fail("0", "用户不存在");
            }
            if (!String.valueOf(user.get("password")).equals(call.param("oldPwd"))) {
                return Backend.fail("0", "当前密码错误");
            }
            if (call.param("newPwd") == null || call.param("newPwd").length() < 6) {
                return Backend.fail("0", "新密码长度不能低于6位");
            }
            user.put("password", call.param("newPwd"));
            return Backend.ok(null);
        });

        // ---- employees ----
        backend.on("/BsStoresEmployeesService/selectEmployeeByKeyShard", call -> {
            if (ownStore(db, call, call.param("storeId")) == null) {
                return Backend.fail("0", "店铺不存在");
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : db.where(EMPLOYEES, "storeId", call.param("storeId"))) {
                if (matches(row, call, "employeeCode") && matches(row, call, "employeeName")) {
                    rows.add(row);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("totalPage", Backend.totalPages(rows.size(), call.param("pageSize")));
            data.put("dataList", Backend.page(rows, call.param("pageNo"), call.param("pageSize")));
            return Backend.ok(data);
        });
        backend.on("/BsStoresEmployeesService/insertEmployee", call -> {
            Map<String, Object> store = ownStore(db, call, call.param("storeId"));
            if (store == null) {
                return Backend.fail("0", "店铺不存在");
            }
            String code = call.param("employeeCode");
            String name = call.param("employeeName");
            String password = call.param("employeePwd");
            if (name == null || name.trim().isEmpty()) {
                return Backend.fail("0", "请填写员工姓名");
            }
            if (code == null || code.length() < 7 || password == null || password.length() < 6) {
                return Backend.fail("0", "账号或密码不符合要求");
            }
            if (db.find("users", "uTel", code) != null) {
                return Backend.fail("0", "该账号已存在");
            }
            addEmployee(backend, store, code, name, password);
            return Backend.ok(null);
        });
        backend.on("/BsStoresEmployeesService/resetEmployeePwd", call -> {
            Map<String, Object> employee = db.find(EMPLOYEES, "id", call.param("id"));
            if (employee == null || ownStore(db, call, employee.get("storeId")) == null) {
                return Backend.fail("0", "员工不存在");
            }
            if (call.param("newPwd") == null || call.param("newPwd").length() < 6) {
                return Backend.fail("0", "密码必须大于等于6位");
            }
            db.find("users", "uid", employee.get("uid")).put("password", call.param("newPwd"));
            return Backend.ok(null);
        });
        backend.on("/BsStoresEmployeesService/deleteEmployee", call -> {
            Map<String, Object> employee = db.find(EMPLOYEES, "id", call.param("empId"));
            if (employee == null || ownStore(db, call, employee.get("storeId")) == null) {
                return Backend.fail("0", "员工不存在");
            }
            db.table(EMPLOYEES).remove(employee);
            db.table("users").remove(db.find("users", "uid", employee.get("uid")));
            db.table("accounts").remove(db.find("accounts", "uid", employee.get("uid")));
            return Backend.ok(null);
        });

        // ---- the store's basic info ----
        backend.on("/BsStoresInfosService/setBsTel", call -> {
            Map<String, Object> store = workStore(db, call, call.param("id"));
            if (store == null) {
                return Backend.fail("0", "店铺不存在");
            }
            // Only the fields sent change: the phone screen sends no contact name.
            if (call.param("storeTel") != null) {
                store.put("storeTel", call.param("storeTel"));
            }
            if (call.param("storeContactName") != null) {
                store.put("storeContactName", call.param("storeContactName"));
            }
            return Backend.ok(null);
        });
        backend.on("/BsStoresInfosService/updBsDetail", call -> {
            Map<String, Object> store = workStore(db, call, call.param("storeId"));
            if (store == null) {
                return Backend.fail("0", "店铺不存在");
            }
            store.put("storeDescription", call.param("storeDescription"));
            return Backend.ok(null);
        });

        // ---- the store's photos ----
        backend.on("/BsStoresInfosService/getBsImageByBsId", call -> {
            List<Map<String, Object>> rows = db.where(IMAGES, "storeId", call.param("bsId"));
            return Backend.ok(rows);
        });
        backend.on("/BsStoresInfosService/uploadImage", call -> {
            if (workStore(db, call, call.param("storeId")) == null) {
                return Backend.fail("0", "店铺不存在");
            }
            if (call.param("storeImgUrl") == null || backend.image(call.param("storeImgUrl")) == null) {
                return Backend.fail("0", "图片不存在");
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("storeId", call.param("storeId"));
            row.put("storeImgUrl", call.param("storeImgUrl"));
            row.put("storeImgSort", String.valueOf(db.where(IMAGES, "storeId", call.param("storeId")).size() + 1));
            row.put("storeImgTime", now());
            row.put("storeImgState", "1");
            db.insert(IMAGES, "id", row);
            return Backend.ok(null);
        });
        backend.on("/BsStoresInfosService/delImage", call -> {
            Map<String, Object> image = db.find(IMAGES, "id", call.param("imageId"));
            if (image == null || !String.valueOf(image.get("storeId")).equals(call.param("bsId"))
                    || workStore(db, call, call.param("bsId")) == null) {
                return Backend.fail("0", "图片不存在");
            }
            db.table(IMAGES).remove(image);
            return Backend.ok(null);
        });

        // ---- receipts (收券助手): the store's payments, newest first ----
        backend.on("/UsersActivityDmoneyService/getPayRecordListByBsId", call -> {
            Map<String, Object> store = workStore(db, call, call.param("bsId"));
            if (store == null) {
                return Backend.fail("0", "店铺不存在");
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> payment : db.where("payments", "bsId", call.param("bsId"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String key : new String[]{"payAmoney", "orderTime", "userTel", "bsName"}) {
                    row.put(key, payment.get(key));
                }
                row.put("settleRate", store.get("settleRate"));
                rows.add(row);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("totalPage", Backend.totalPages(rows.size(), call.param("pageSize")));
            data.put("dataList", Backend.page(rows, call.param("pageNo"), call.param("pageSize")));
            return Backend.ok(data);
        });
    }

    /**
     * Adds an employee to the store, with the log-in it needs: a users row (account as uTel) and
     * an accounts row naming the employee. Returns the employees row.
     */
    public static Map<String, Object> addEmployee(Backend backend, Map<String, Object> store, String code,
                                                  String name, String password) {
        Db db = backend.db;
        synchronized (db) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("uTel", code);
            user.put("password", password);
            user.put("nickName", name);
            db.insert("users", "uid", user);
            Map<String, Object> employee = new LinkedHashMap<>();
            employee.put("storeId", store.get("bsId"));
            employee.put("employeeCode", code);
            employee.put("employeeName", name);
            employee.put("uid", user.get("uid"));
            db.insert(EMPLOYEES, "id", employee);
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("uid", user.get("uid"));
            account.put("bsId", store.get("bsId"));
            account.put("employeesId", employee.get("id"));
            account.put("loginState", "1");
            account.put("bsName", store.get("storeName"));
            db.insert("accounts", null, account);
            return employee;
        }
    }

    /** The store with that id when the caller owns it, else null. */
    private static Map<String, Object> ownStore(Db db, Backend.Call call, Object bsId) {
        Map<String, Object> store = db.find("stores", "bsId", bsId);
        return store != null && call.uid.equals(String.valueOf(store.get("uid"))) ? store : null;
    }

    /** The store with that id when the caller owns it or works in it, else null. */
    private static Map<String, Object> workStore(Db db, Backend.Call call, Object bsId) {
        for (Map<String, Object> account : db.where("accounts", "uid", call.uid)) {
            if (String.valueOf(account.get("bsId")).equals(String.valueOf(bsId))) {
                return db.find("stores", "bsId", bsId);
            }
        }
        return ownStore(db, call, bsId);
    }

    /** The list's search keys: the screens send the text "null" for no search. */
    private static boolean matches(Map<String, Object> row, Backend.Call call, String key) {
        String wanted = call.param(key);
        return wanted == null || wanted.isEmpty() || "null".equals(wanted)
                || String.valueOf(row.get(key)).contains(wanted);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
