/*
 * Part of the backend stand-in (see Backend): log-in and the dashboard. Password and WeChat
 * log-in (OAuth calls answering the TokenBean shape), binding a phone to a WeChat account, the
 * store list of a user, a store's basic info, D-money balance and today's income, an employee's
 * name, and password reset by SMS code. Also a stand-in for WeChat's own account service
 * (/sns/oauth2/access_token and /sns/userinfo: an auth code to the user's unionid, nickname and
 * head image); the WeChat app's consent is the plain call wechatAuthorize.
 * Passwords arrive as StringUtils.encryptPassword gives them: AES/ECB/PKCS5 with the first 16
 * bytes of SHA-256(timestamp + salt) as key, Base64; decryptPassword undoes that for any area.
 * Reads "users", "stores", "accounts", MineApi's "employees" and, for today's income,
 * WalletApi.income (OrdersApi's redeemed "vouchers" and "payments"). Table added (read by no other area): "wechatAuth" {code, access_token, openid,
 * unionid, nickname, headimgurl}. A store whose state is not "1" (approved) is listed with
 * loginState "0105" (in review); a user with no account row logs in with loginState "0107".
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AuthApi {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String WECHAT = "wechatAuth";
    private static final String EMPLOYEES = "employees";

    static void register(Backend backend) {
        Db db = backend.db;

        // ---- log-in ----
        backend.onOAuth("/storeLoginByPassword", call -> {
            if (!client(call)) {
                return Backend.tokenError("invalid_client", "客户端认证失败");
            }
            String password = decryptPassword(call.param("password"), call.param("timestamp"), call.param("salt"));
            Map<String, Object> user = db.find("users", "uTel", call.param("mobile"));
            if (user == null || password == null || !password.equals(user.get("password"))) {
                return Backend.tokenError("invalid_grant", "手机号或密码错误");
            }
            return tokens(backend, String.valueOf(user.get("uid")));
        });
        backend.onOAuth("/storeLoginByWechat", call -> {
            if (!client(call)) {
                return Backend.tokenError("invalid_client", "客户端认证失败");
            }
            Map<String, Object> user = db.find("users", "unionId", call.param("unionId"));
            if (user == null) {
                return Backend.tokenError("unbound", "0143");
            }
            return tokens(backend, String.valueOf(user.get("uid")));
        });

        // ---- WeChat's account service ----
        backend.onPath("/sns/oauth2/access_token", call -> {
            Map<String, Object> auth = db.find(WECHAT, "code", call.param("code"));
            if (auth == null) {
                return wechatError("40029", "invalid code");
            }
            auth.remove("code");
            auth.put("access_token", UUID.randomUUID().toString());
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("access_token", auth.get("access_token"));
            reply.put("expires_in", 7200);
            reply.put("openid", auth.get("openid"));
            reply.put("scope", "snsapi_userinfo");
            reply.put("unionid", auth.get("unionid"));
            return reply;
        });
        backend.onPath("/sns/userinfo", call -> {
            Map<String, Object> auth = db.find(WECHAT, "access_token", call.param("access_token"));
            if (auth == null || !auth.get("openid").equals(call.param("openid"))) {
                return wechatError("40001", "invalid credential");
            }
            Map<String, Object> reply = new LinkedHashMap<>(auth);
            reply.remove("access_token");
            return reply;
        });

        // ---- binding a phone to a WeChat account ----
        backend.onPublic("/UserBindWechatService/sendMobileVerificationCodeForWechat", call -> {
            if (!isPhone(call.param("mobile"))) {
                return Backend.fail("0119", "请输入正确的手机号码");
            }
            backend.sendSmsCode(call.param("mobile"));
            return Backend.ok(null);
        });
        backend.onPublic("/UserBindWechatService/bindWechat", call -> {
            String phone = call.param("uTel");
            if (!backend.checkSmsCode(phone, call.param("verificationCode"))) {
                return Backend.fail("0117", "验证码错误");
            }
            if (call.param("unionId") == null || db.find("users", "unionId", call.param("unionId")) != null) {
                return Backend.fail("0", "该微信已绑定手机号");
            }
            Map<String, Object> user = db.find("users", "uTel", phone);
            if (user == null) {
                user = new LinkedHashMap<>();
                user.put("uTel", phone);
                user.put("password", "");
                db.insert("users", "uid", user);
            } else if (user.get("unionId") != null && !"".equals(user.get("unionId"))) {
                return Backend.fail("0", "该手机号已绑定其他微信");
            }
            user.put("unionId", call.param("unionId"));
            user.put("nickName", call.param("nickName"));
            user.put("headImageUrl", call.param("headImageUrl"));
            return Backend.ok(null);
        });

        // ---- entering a store and the dashboard ----
        backend.on("/BsStoresAccountsService/getStoreListByUid", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> account : db.where("accounts", "uid", call.param("uid"))) {
                Map<String, Object> store = db.find("stores", "bsId", account.get("bsId"));
                Map<String, Object> row = new LinkedHashMap<>(account);
                row.put("bsName", store == null ? account.get("bsName") : store.get("storeName"));
                if (store != null && !"1".equals(text(store.get("state")))) {
                    row.put("loginState", "0105");
                }
                list.add(0, row);
            }
            return Backend.ok(list);
        });
        backend.on("/BsStoresInfosService/getBsBasicInfoById", call -> {
            Map<String, Object> store = db.find("stores", "bsId", call.param("bsId"));
            return store == null ? Backend.fail("0", "店铺不存在") : Backend.ok(store);
        });
        backend.on("/BsStoresInfosService/getBsUDmoney", call -> {
            Map<String, Object> store = db.find("stores", "bsId", call.param("bsId"));
            return store == null ? Backend.fail("0", "店铺不存在") : Backend.ok(text(store.get("dmoney")));
        });
        backend.on("/ETicketService/getTotalIncome", call -> {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            long total = 0;
            for (Map<String, Object> row : WalletApi.income(db, call.param("bsId"), null)) {
                if (String.valueOf(row.get("verifyTime")).startsWith(today)) {
                    total += Long.parseLong(String.valueOf(row.get("income")));
                }
            }
            return Backend.ok(String.valueOf(total));
        });
        backend.on("/BsStoresEmployeesService/selectEmployeeById", call -> {
            Map<String, Object> employee = db.find(EMPLOYEES, "id", call.param("employeeId"));
            return employee == null ? Backend.fail("0", "员工不存在") : Backend.ok(employee);
        });

        // ---- password reset ----
        backend.onPublic("/BsStoresAccountsService/sendMobileVerificationCodeForResetPwd", call -> {
            if (db.find("users", "uTel", call.param("mobile")) == null) {
                return Backend.fail("0", "该手机号未注册");
            }
            backend.sendSmsCode(call.param("mobile"));
            return Backend.ok(null);
        });
        backend.onPublic("/BsStoresAccountsService/resetPwd", call -> {
            Map<String, Object> user = db.find("users", "uTel", call.param("mobile"));
            if (!backend.checkSmsCode(call.param("mobile"), call.param("verificationCode"))) {
                return Backend.fail("0117", "验证码错误");
            }
            String password = decryptPassword(call.param("newPwd"), call.param("timestamp"), call.param("salt"));
            if (user == null || password == null) {
                return Backend.fail("0", "重置密码失败");
            }
            user.put("password", password);
            return Backend.ok(null);
        });
    }

    /**
     * The WeChat app's act when its user agrees to log in: an auth code for that WeChat user,
     * which the app trades at WeChat's account service.
     */
    public static String wechatAuthorize(Backend backend, String unionId, String nickName, String headImageUrl) {
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("code", UUID.randomUUID().toString().replace("-", ""));
        auth.put("openid", "o" + unionId);
        auth.put("unionid", unionId);
        auth.put("nickname", nickName);
        auth.put("headimgurl", headImageUrl);
        synchronized (backend.db) {
            backend.db.insert(WECHAT, null, auth);
        }
        return (String) auth.get("code");
    }

    /** The plain password of StringUtils.encryptPassword's form, or null when it doesn't decrypt. */
    public static String decryptPassword(String encrypted, String timestamp, String salt) {
        if (encrypted == null || timestamp == null || salt == null) {
            return null;
        }
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest((timestamp + salt).getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean client(Backend.Call call) {
        return CLIENT_ID.equals(call.param("clientId")) && CLIENT_SECRET.equals(call.param("clientSecret"));
    }

    /** A token pair; a user without any store account must first apply for one (0107). */
    private static Map<String, Object> tokens(Backend backend, String uid) {
        Map<String, Object> reply = backend.issueTokens(uid);
        reply.put("loginState", backend.db.find("accounts", "uid", uid) == null ? "0107" : "1");
        return reply;
    }

    private static Map<String, Object> wechatError(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errcode", code);
        reply.put("errmsg", message);
        return reply;
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /** A JSON-like value as text: whole numbers without a decimal point. */
    private static String text(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? "0" : String.valueOf(value);
    }
}
