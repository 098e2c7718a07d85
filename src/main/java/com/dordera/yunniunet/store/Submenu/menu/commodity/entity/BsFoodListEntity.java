/*
 * Holds one reply page of a store's food items: data gives totalRecord, totalPage and FoodInfo
 * rows. Each row carries id, name, label, review state, image path, prices and limits, all as
 * strings.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * One page of the store's food items (getBsFoodList). Prices are in fen.
 */
public class BsFoodListEntity extends BaseEntity {

    private FoodData data;

    public FoodData getData() {
        return data;
    }

    /**
     * FoodData and FoodInfo are static nested classes, so they need no enclosing instance.
     */
    public static class FoodData {
        private String totalRecord;
        private String totalPage;
        private List<FoodInfo> dataList;

        public String getTotalRecord() {
            return totalRecord;
        }

        public String getTotalPage() {
            return totalPage;
        }

        public List<FoodInfo> getDataList() {
            return dataList;
        }

        /**
         * State: 1 待审核, 2 处理中, 3 未通过, 4 等待再审核, 5 上线. onSale "1" when the offer price applies.
         */
        public static class FoodInfo {
            private String id;
            private String foodName;
            private String label;
            /**
             * state is text; an item is online when it equals "5".
             */
            private String state;
            private String image;
            /**
             * cash is the regular price in fen; "2500" is 25.00 yuan.
             */
            private String cash;
            private String onSale;
            /**
             * onSaleCash counts only when onSale is "1". With cash "2500", onSale "1" and
             * onSaleCash "1980", the offer price is 19.80 yuan instead of 25.00.
             */
            private String onSaleCash;
            /**
             * onSaleLimit and dayAmount are strings as sent; nothing here parses them.
             */
            private String onSaleLimit;
            private String dayAmount;
            private String comment;

            public String getId() {
                return id;
            }

            public String getFoodName() {
                return foodName;
            }

            public String getLabel() {
                return label;
            }

            public String getState() {
                return state;
            }

            public String getImage() {
                return image;
            }

            public String getCash() {
                return cash;
            }

            public String getOnSale() {
                return onSale;
            }

            public String getOnSaleCash() {
                return onSaleCash;
            }

            public String getOnSaleLimit() {
                return onSaleLimit;
            }

            public String getDayAmount() {
                return dayAmount;
            }

            public String getComment() {
                return comment;
            }
        }
    }
}
