/*
 * Part of the backend stand-in (see Backend): the store's coupons (BsETicketService), meal
 * (package) coupons (TcETicketService, eTicketMode "1") and commodities (BsFoodService). Each kind
 * is kept per store with its review state: 1 待审核, 2 审核中/处理中, 3 未通过, 4 等待再审核, 5 上线,
 * 6 下线. A new one starts at "1", a resubmitted one goes to "4"; the review itself is the
 * backend's own act, review(...), a plain call that a test or a person makes.
 * Tables added (read by no other area): "coupons" (flat coupon rows), "tcETickets" (a meal coupon
 * as the nested parts the app sends: eTicketInfo, eTicketInfoDetail, the image, joined store,
 * package content and period lists, plus its last review record), "foods" (bsFood fields plus
 * images and the reviewer's opinion).
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CouponApi {

    private static final String[] COUPON_FIELDS = {"couponName", "faceValue", "consumeCashLimit", "limitCount", "notice"};
    private static final String[] FOOD_FIELDS = {"foodName", "label", "dayAmount", "onSale", "cash", "onSaleCash", "onSaleLimit", "comment"};

    static void register(Backend backend) {
        Db db = backend.db;

        // ---- coupons ----
        backend.on("/BsETicketService/getBsCouponList", call -> {
            List<Map<String, Object>> rows = inStates(db.where("coupons", "bsId", call.param("bsId")), call.param("state"));
            return Backend.ok(page(rows, call));
        });
        backend.on("/BsETicketService/addBsCoupon", call -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("bsId", call.param("bsId"));
            Object error = fillCoupon(row, call);
            if (error != null) {
                return error;
            }
            row.put("state", "1");
            db.insert("coupons", "id", row);
            return Backend.ok(null);
        });
        backend.on("/BsETicketService/bsCouponEdit", call -> {
            Map<String, Object> row = db.find("coupons", "id", call.param("id"));
            if (row == null) {
                return Backend.fail("0", "优惠券不存在");
            }
            if (!"3".equals(row.get("state"))) {
                return Backend.fail("0", "当前状态不能修改");
            }
            Map<String, Object> edited = new LinkedHashMap<>(row);
            Object error = fillCoupon(edited, call);
            if (error != null) {
                return error;
            }
            row.putAll(edited);
            row.put("state", "4");
            return Backend.ok(null);
        });
        backend.on("/BsETicketService/getRefuseMessage", call -> {
            Map<String, Object> row = db.find("coupons", "id", call.param("bsCouponId"));
            if (row == null || !String.valueOf(row.get("bsId")).equals(call.param("bsId"))) {
                return Backend.fail("0", "优惠券不存在");
            }
            return Backend.ok(row.get("opinion"));
        });

        // ---- meal coupons ----
        backend.on("/TcETicketService/getETicketList", call -> {
            List<Map<String, Object>> shown = new ArrayList<>();
            for (Map<String, Object> ticket : db.table("tcETickets")) {
                Map<String, Object> info = info(ticket);
                if (!String.valueOf(info.get("bsId")).equals(call.param("bsId"))
                        || !String.valueOf(info.get("eTicketMode")).equals(call.param("eTicketMode"))
                        || inStates(Arrays.asList(info), call.param("state")).isEmpty()) {
                    continue;
                }
                Map<String, Object> detail = map(ticket, "eTicketInfoDetail");
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("eTicketId", info.get("id"));
                item.put("eTicketName", info.get("eTicketName"));
                item.put("eTicketPriceAmoney", info.get("priceAmoney"));
                item.put("eTicketConsumeBegin", detail.get("consumeBegin"));
                item.put("eTicketConsumeEnd1", detail.get("consumeEnd"));
                List<Map<String, Object>> images = list(ticket, "eTicketImageList");
                item.put("eTicketImgUrl", images.isEmpty() ? "" : images.get(0).get("imgUrl"));
                item.put("eTicketState", info.get("state"));
                shown.add(0, item);
            }
            return Backend.ok(page(shown, call));
        });
        backend.on("/TcETicketService/addETicket", call -> {
            Map<String, Object> info = call.map("eTicketInfo");
            Object error = checkTicket(call);
            if (error != null) {
                return error;
            }
            String id = db.newId();
            info.put("id", id);
            info.put("state", "1");
            Map<String, Object> store = db.find("stores", "bsId", info.get("bsId"));
            info.put("bsName", store == null ? null : store.get("storeName"));
            info.put("createUid", call.uid);
            info.put("createTime", now());
            Map<String, Object> ticket = new LinkedHashMap<>();
            ticket.put("id", id);
            putParts(ticket, call, id, String.valueOf(info.get("bsId")));
            db.insert("tcETickets", "id", ticket);
            return Backend.ok(null);
        });
        backend.on("/TcETicketService/getETicket", call -> {
            Map<String, Object> ticket = db.find("tcETickets", "id", call.param("id"));
            if (ticket == null) {
                return Backend.fail("0", "套餐券不存在");
            }
            Map<String, Object> data = new LinkedHashMap<>(ticket);
            data.remove("id");
            return Backend.ok(data);
        });
        backend.on("/TcETicketService/updateETicket", call -> {
            Map<String, Object> info = call.map("eTicketInfo");
            Map<String, Object> ticket = info == null ? null : db.find("tcETickets", "id", info.get("id"));
            if (ticket == null) {
                return Backend.fail("0", "套餐券不存在");
            }
            if (!"3".equals(info(ticket).get("state"))) {
                return Backend.fail("0", "当前状态不能修改");
            }
            Object error = checkTicket(call);
            if (error != null) {
                return error;
            }
            String bsId = String.valueOf(info(ticket).get("bsId"));
            Map<String, Object> kept = info(ticket);
            kept.put("eTicketName", info.get("eTicketName"));
            kept.put("priceAmoney", info.get("priceAmoney"));
            kept.put("state", "4");
            kept.put("updateUid", call.uid);
            kept.put("updateTime", now());
            putParts(ticket, call, String.valueOf(ticket.get("id")), bsId);
            ticket.put("eTicketInfo", kept);
            return Backend.ok(null);
        });

        // ---- commodities ----
        backend.on("/BsFoodService/getBsFoodList", call -> {
            List<Map<String, Object>> rows = inStates(db.where("foods", "bsId", call.param("bsId")), call.param("state"));
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                items.add(foodItem(row));
            }
            return Backend.ok(page(items, call));
        });
        backend.on("/BsFoodService/addBsFood", call -> {
            Map<String, Object> food = call.map("bsFood");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("bsId", food == null ? null : food.get("bsId"));
            Object error = fillFood(row, call);
            if (error != null) {
                return error;
            }
            row.put("state", "1");
            db.insert("foods", "id", row);
            return Backend.ok(null);
        });
        backend.on("/BsFoodService/getBsFood", call -> {
            Map<String, Object> row = db.find("foods", "id", call.param("foodId"));
            if (row == null) {
                return Backend.fail("0", "商品不存在");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("bsFood", foodItem(row));
            data.put("foodImageList", row.get("images"));
            data.put("opinion", row.get("opinion"));
            return Backend.ok(data);
        });
        backend.on("/BsFoodService/editBsFood", call -> {
            Map<String, Object> food = call.map("bsFood");
            Map<String, Object> row = food == null ? null : db.find("foods", "id", food.get("id"));
            if (row == null) {
                return Backend.fail("0", "商品不存在");
            }
            if ("2".equals(row.get("state"))) {
                return Backend.fail("0", "商品正在处理中，不能修改");
            }
            Map<String, Object> edited = new LinkedHashMap<>(row);
            Object error = fillFood(edited, call);
            if (error != null) {
                return error;
            }
            row.putAll(edited);
            row.put("state", "1".equals(row.get("state")) ? "1" : "4");
            return Backend.ok(null);
        });
        backend.on("/BsFoodService/deleteBsFood", call -> {
            Map<String, Object> row = db.find("foods", "id", call.param("foodId"));
            if (row == null) {
                return Backend.fail("0", "商品不存在");
            }
            if ("2".equals(row.get("state"))) {
                return Backend.fail("0", "商品正在处理中，不能删除");
            }
            db.table("foods").remove(row);
            return Backend.ok(null);
        });
    }

    /**
     * The review of a coupon, meal coupon or commodity (by its id): the state it moves to ("2"
     * taken up, "3" rejected, "5" approved and online, "6" offline) and the reviewer's opinion.
     */
    public static void review(Backend backend, String id, String state, String opinion) {
        synchronized (backend.db) {
            Map<String, Object> row = backend.db.find("coupons", "id", id);
            if (row == null) {
                row = backend.db.find("foods", "id", id);
            }
            if (row != null) {
                row.put("state", state);
                row.put("opinion", opinion);
                return;
            }
            Map<String, Object> ticket = backend.db.find("tcETickets", "id", id);
            if (ticket == null) {
                throw new IllegalArgumentException("nothing to review: " + id);
            }
            info(ticket).put("state", state);
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("id", backend.db.newId());
            record.put("eTicketId", id);
            record.put("state", state);
            record.put("opinion", opinion);
            record.put("operatorName", "审核员");
            record.put("operatorTs", now());
            record.put("bsId", info(ticket).get("bsId"));
            ticket.put("eTicketReviewRecord", record);
        }
    }

    /** The rows whose state is one of "a_b_c"; "-110" (or none) stands for all. */
    private static List<Map<String, Object>> inStates(List<Map<String, Object>> rows, String states) {
        if (states == null || "-110".equals(states)) {
            return rows;
        }
        List<String> wanted = Arrays.asList(states.split("_"));
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (wanted.contains(String.valueOf(row.get("state")))) {
                kept.add(row);
            }
        }
        return kept;
    }

    private static Map<String, Object> page(List<Map<String, Object>> items, Backend.Call call) {
        String pageSize = call.param("pageSize");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pageNo", call.param("pageNo") == null ? "1" : call.param("pageNo"));
        data.put("pageSize", pageSize == null ? "10" : pageSize);
        data.put("totalRecord", String.valueOf(items.size()));
        data.put("totalPage", String.valueOf(Backend.totalPages(items.size(), pageSize)));
        data.put("dataList", Backend.page(items, call.param("pageNo"), pageSize));
        return data;
    }

    /** Copies the coupon's fields from the call; validity is kept by day, as the editor shows it. */
    private static Object fillCoupon(Map<String, Object> row, Backend.Call call) {
        for (String field : COUPON_FIELDS) {
            row.put(field, call.param(field));
        }
        row.put("operationUid", call.param("operationUid"));
        if (isEmpty(call.param("couponName"))) {
            return Backend.fail("0", "优惠券名称不能为空");
        }
        if (!isNumber(call.param("faceValue")) || !isNumber(call.param("consumeCashLimit"))) {
            return Backend.fail("0", "金额格式错误");
        }
        if (Double.parseDouble(call.param("faceValue")) >= Double.parseDouble(call.param("consumeCashLimit"))) {
            return Backend.fail("0", "面值金额必须小于单笔消费金额");
        }
        Date begin = day(call.param("validateBegin"));
        Date end = day(call.param("validateEnd"));
        if (begin == null || end == null) {
            return Backend.fail("0", "有效期格式错误");
        }
        if (end.before(begin)) {
            return Backend.fail("0", "结束时间应该大于开始时间");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        row.put("validateBegin", format.format(begin));
        row.put("validateEnd", format.format(end));
        return null;
    }

    private static Object checkTicket(Backend.Call call) {
        Map<String, Object> info = call.map("eTicketInfo");
        if (info == null || isEmpty(str(info.get("eTicketName")))) {
            return Backend.fail("0", "套餐名称不能为空");
        }
        if (call.list("eTicketImageList") == null || call.list("eTicketImageList").isEmpty()) {
            return Backend.fail("0", "请上传套餐图片");
        }
        if (call.list("eTicketPackageContentList") == null || call.list("eTicketPackageContentList").isEmpty()) {
            return Backend.fail("0", "请添加套餐内容");
        }
        return null;
    }

    /** Stores the meal coupon's parts as sent, with the ids the server gives them. */
    @SuppressWarnings("unchecked")
    private static void putParts(Map<String, Object> ticket, Backend.Call call, String id, String bsId) {
        ticket.put("eTicketInfo", call.map("eTicketInfo"));
        Map<String, Object> detail = call.map("eTicketInfoDetail");
        detail.put("consumeBegin", dateTime(str(detail.get("consumeBegin"))));
        detail.put("consumeEnd", dateTime(str(detail.get("consumeEnd"))));
        detail.put("eTicketId", id);
        detail.put("bsId", bsId);
        ticket.put("eTicketInfoDetail", detail);
        int sort = 0;
        for (Object o : call.list("eTicketImageList")) {
            Map<String, Object> image = (Map<String, Object>) o;
            image.put("eTicketId", id);
            image.put("bsId", bsId);
            image.put("imgState", "1");
            image.put("imgSort", String.valueOf(sort++));
        }
        ticket.put("eTicketImageList", call.list("eTicketImageList"));
        for (Object o : call.list("eTicketJoinedBsList")) {
            Map<String, Object> joined = (Map<String, Object>) o;
            joined.put("eTicketId", id);
            joined.put("publishBsId", bsId);
        }
        ticket.put("eTicketJoinedBsList", call.list("eTicketJoinedBsList"));
        ticket.put("eTicketPackageContentList", call.list("eTicketPackageContentList"));
        ticket.put("eTicketApplicablePeriodList", call.list("eTicketApplicablePeriodList"));
    }

    /** Copies bsFood's fields and the image list from the call. Prices are in fen. */
    @SuppressWarnings("unchecked")
    private static Object fillFood(Map<String, Object> row, Backend.Call call) {
        Map<String, Object> food = call.map("bsFood");
        if (food == null || isEmpty(str(food.get("foodName")))) {
            return Backend.fail("0", "商品名称不能为空");
        }
        if (!isNumber(str(food.get("cash")))) {
            return Backend.fail("0", "商品价格格式错误");
        }
        for (String field : FOOD_FIELDS) {
            row.put(field, str(food.get(field)));
        }
        List<Map<String, Object>> images = new ArrayList<>();
        if (call.list("foodImageList") != null) {
            for (Object o : call.list("foodImageList")) {
                Map<String, Object> image = new LinkedHashMap<>();
                image.put("image", ((Map<String, Object>) o).get("image"));
                images.add(image);
            }
        }
        if (images.isEmpty()) {
            return Backend.fail("0", "请上传商品图片");
        }
        row.put("images", images);
        return null;
    }

    /** A commodity as the list and the detail show it: the first image stands for it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> foodItem(Map<String, Object> row) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", row.get("id"));
        item.put("bsId", row.get("bsId"));
        for (String field : FOOD_FIELDS) {
            item.put(field, row.get(field));
        }
        item.put("state", row.get("state"));
        List<Map<String, Object>> images = (List<Map<String, Object>>) row.get("images");
        item.put("image", images == null || images.isEmpty() ? "" : images.get(0).get("image"));
        return item;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> info(Map<String, Object> ticket) {
        return (Map<String, Object>) ticket.get("eTicketInfo");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> ticket, String key) {
        Object value = ticket.get(key);
        return value == null ? new LinkedHashMap<>() : (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> ticket, String key) {
        Object value = ticket.get(key);
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    /** The day part of "yyyy-M-d" or "yyyy-M-d HH:mm:ss", or null when it is no date. */
    private static Date day(String text) {
        if (isEmpty(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
        format.setLenient(false);
        try {
            return format.parse(text.trim().split(" ")[0]);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "yyyy-M-d[ HH:mm:ss]" as "yyyy-MM-dd HH:mm:ss" (the time 00:00:00 when none is given). */
    private static String dateTime(String text) {
        Date date = day(text);
        if (date == null) {
            return text;
        }
        String[] parts = text.trim().split(" ");
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date) + " " + (parts.length > 1 ? parts[1] : "00:00:00");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String str(Object value) {
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean isNumber(String text) {
        return text != null && text.matches("\\d+(\\.\\d+)?");
    }
}
