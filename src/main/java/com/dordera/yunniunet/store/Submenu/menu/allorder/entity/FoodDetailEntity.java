/*
 * Holds one reply page of food orders: data gives totalPage as a string and dataList of rows. Each
 * row pairs the buyer's phone with a FoodOrderEntity.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * A page of 商品券 orders (getFoodOrderList).
 */
public class FoodDetailEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private FoodDetail data;

    public FoodDetail getData() {
        return data;
    }

    public class FoodDetail {
        private String totalPage;
        private List<FoodDetailList> dataList;

        public String getTotalPage() {
            return totalPage;
        }

        public List<FoodDetailList> getDataList() {
            return dataList;
        }

        public class FoodDetailList {
            private String tel;
            /**
             * The order is the same FoodOrderEntity type that FoodDetailOrderEntity uses, so both
             * replies carry identical order fields.
             */
            private FoodOrderEntity foodOrderEx;

            public String getTel() {
                return tel;
            }

            public FoodOrderEntity getFoodOrderEx() {
                return foodOrderEx;
            }
        }
    }
}
