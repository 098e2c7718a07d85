/*
 * Part of the backend stand-in (see Backend): the store's goods (ETicketService: getETicketTypeMap,
 * addETicket, getETicketRecords). Goods categories are the shared "categories" table.
 * Table added (read by no other area): "goods", one row per added goods item with the fields the
 * list shows (eTicketId, eTicketName, eTicketType, bsId, eTicketPriceDmoney, eTicketPriceCash in
 * fen, eTicketImgUrl = the first merchant photo, eTicketConsumeBegin/End, eTicketState) and the
 * parts the app sent (detail, images, joinedBs). A new item waits for review: state "1".
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoodsApi {

    static void register(Backend backend) {
        Db db = backend.db;
        backend.on("/ETicketService/getETicketTypeMap", call -> Backend.ok(db.table("categories")));
        backend.on("/ETicketService/getETicketRecords", call -> {
            String name = call.param("eTicketName");
            String states = call.param("states");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> goods : db.where("goods", "bsId", call.param("bsId"))) {
                boolean nameOk = name == null || "-110".equals(name) || String.valueOf(goods.get("eTicketName")).contains(name);
                boolean stateOk = states == null || "-110".equals(states)
                        || (',' + states + ',').contains(',' + String.valueOf(goods.get("eTicketState")) + ',');
                if (nameOk && stateOk) {
                    Map<String, Object> row = new LinkedHashMap<>(goods);
                    row.remove("detail");
                    row.remove("images");
                    row.remove("joinedBs");
                    rows.add(row);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("dataList", Backend.page(rows, call.param("pageNo"), call.param("pageSize")));
            data.put("pageNo", call.param("pageNo"));
            data.put("pageSize", call.param("pageSize"));
            data.put("totalRecord", String.valueOf(rows.size()));
            data.put("totalPage", String.valueOf(Backend.totalPages(rows.size(), call.param("pageSize"))));
            return Backend.ok(data);
        });
        backend.on("/ETicketService/addETicket", call -> {
            if (db.find("accounts", "uid", call.uid) == null) {
                return Backend.fail("0005", "员工信息不存在");
            }
            Map<String, Object> info = call.map("eTicketInfo");
            Map<String, Object> detail = call.map("eTicketInfoDetail");
            List<Object> images = call.list("eTicketImageList");
            List<Object> joined = call.list("eTicketJoinedBsList");
            if (info == null || detail == null || blank(info.get("eTicketName")) || blank(info.get("priceCash"))) {
                return Backend.fail("-1", "添加失败");
            }
            Object bsId = info.get("bsId");
            if (db.find("stores", "bsId", bsId) == null) {
                return Backend.fail("0300", "查询不到商家信息");
            }
            for (Object one : joined == null ? new ArrayList<>() : joined) {
                if (db.find("stores", "bsId", ((Map<?, ?>) one).get("joinedBsId")) == null) {
                    return Backend.fail("0301", "查询不到分店信息");
                }
            }
            String imgUrl = "";
            int count = 0;
            for (Object one : images == null ? new ArrayList<>() : images) {
                Object url = ((Map<?, ?>) one).get("imgUrl");
                if (!blank(url)) {
                    count++;
                    imgUrl = imgUrl.isEmpty() ? String.valueOf(url) : imgUrl;
                }
            }
            if (count > 3) {
                return Backend.fail("0402", "上传图片的数量超过3张");
            }
            for (Map<String, Object> other : db.where("goods", "bsId", bsId)) {
                if (other.get("eTicketName").equals(info.get("eTicketName"))) {
                    return Backend.fail("0400", "兑券名称已存在");
                }
            }
            Map<String, Object> goods = new LinkedHashMap<>();
            goods.put("eTicketId", db.newId());
            goods.put("eTicketName", info.get("eTicketName"));
            goods.put("eTicketType", info.get("eTicketType"));
            goods.put("bsId", String.valueOf(bsId));
            goods.put("eTicketPriceDmoney", info.get("priceDmoney"));
            goods.put("eTicketPriceCash", info.get("priceCash"));
            goods.put("eTicketImgUrl", imgUrl);
            goods.put("eTicketConsumeBegin", detail.get("consumeBegin"));
            goods.put("eTicketConsumeEnd", detail.get("consumeEnd"));
            goods.put("onlineBegin", info.get("onlineBegin"));
            goods.put("onlineEnd", info.get("onlineEnd"));
            goods.put("eTicketState", "1");
            goods.put("detail", detail);
            goods.put("images", images);
            goods.put("joinedBs", joined);
            db.insert("goods", null, goods);
            return Backend.ok(null);
        });
    }

    private static boolean blank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }
}
