/*
 * Holds a single food order reply. data gives the store image path, the order as a FoodOrderEntity
 * and the list of goods lines in it. Each goods line carries name, quantity and amount as strings.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * One 商品券 order with the store's image and its goods (getFoodOrder, getFoodOrderByVoucherNo).
 */
public class FoodDetailOrderEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private FoodDetailOrder data;

    public FoodDetailOrder getData() {
        return data;
    }

    /**
     * FoodDetailOrder and FoodOrderDetailList are inner classes, so each instance is tied to an
     * enclosing instance.
     */
    public class FoodDetailOrder {
        private String bsImage;
        private FoodOrderEntity foodOrderEx;
        /**
         * One entry per goods line in the order; its size is the number of distinct goods, not the
         * total quantity.
         */
        private List<FoodOrderDetailList> foodOrderDetailList;

        public String getBsImage() {
            return bsImage;
        }

        public FoodOrderEntity getFoodOrderEx() {
            return foodOrderEx;
        }

        public List<FoodOrderDetailList> getFoodOrderDetailList() {
            return foodOrderDetailList;
        }

        public class FoodOrderDetailList {
            private String foodName;
            /**
             * foodNum and foodAmoney arrive as strings and must be parsed before any arithmetic.
             */
            private String foodNum;
            private String foodAmoney;

            public String getFoodName() {
                return foodName;
            }

            public String getFoodNum() {
                return foodNum;
            }

            public String getFoodAmoney() {
                return foodAmoney;
            }
        }
    }
}
