/*
 * The backend stand-in's in-memory data: named tables of rows (maps of JSON-like values), started
 * from the seed file. Shared tables: "users" {uid, uTel, password, unionId, nickName, headImageUrl},
 * "stores" {bsId, uid (owner), storeName, storeTel, state, dmoney (the 云票 balance) ...}, "accounts" {uid, bsId,
 * employeesId ("" for the owner), loginState}. Each *Api class documents the tables it adds.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Db {

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private long nextId = 20000;

    void load(Path seed) {
        try {
            Map<String, List<Map<String, Object>>> data = new Gson().fromJson(
                    new String(Files.readAllBytes(seed), StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, List<LinkedHashMap<String, Object>>>>() { }.getType());
            tables.putAll(data);
        } catch (IOException e) {
            throw new IllegalStateException("seed file missing: " + seed.toAbsolutePath(), e);
        }
    }

    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** Adds the row to the table, giving it an id under idKey when it has none, and returns it. */
    public synchronized Map<String, Object> insert(String name, String idKey, Map<String, Object> row) {
        if (idKey != null && row.get(idKey) == null) {
            row.put(idKey, newId());
        }
        table(name).add(row);
        return row;
    }

    /** The first row whose key equals the value, or null. */
    public synchronized Map<String, Object> find(String name, String key, Object value) {
        for (Map<String, Object> row : table(name)) {
            if (value != null && Objects.equals(String.valueOf(row.get(key)), String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** Every row whose key equals the value, newest first. */
    public synchronized List<Map<String, Object>> where(String name, String key, Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(name)) {
            if (value != null && Objects.equals(String.valueOf(row.get(key)), String.valueOf(value))) {
                rows.add(0, row);
            }
        }
        return rows;
    }

    /** The store the user works in: an owner's first store (bsId = uid) or the employing store. */
    public synchronized Map<String, Object> storeOf(String uid) {
        Map<String, Object> account = find("accounts", "uid", uid);
        return account == null ? null : find("stores", "bsId", account.get("bsId"));
    }
}
