/*
 * Wraps a food-item details response: the nested BsFoodDetails combines the item's FoodInfo
 * record, its list of FoodImage entries and a remark string. All accessors store and return the
 * values as given, with no checks.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class BsFoodDetailsEntity extends BaseEntity {

    private BsFoodDetails data;

    public BsFoodDetails getData() {
        return data;
    }

    public void setData(BsFoodDetails data) {
        this.data = data;
    }

    /**
     * This is a non-static inner class, so creating an instance needs an enclosing
     * BsFoodDetailsEntity object.
     */
    public class BsFoodDetails{

        private BsFoodListEntity.FoodData.FoodInfo bsFood;

        private List<FoodImage> foodImageList;
        /**
         * 添加备注
         */
        private String opinion;

        public BsFoodListEntity.FoodData.FoodInfo getBsFood() {
            return bsFood;
        }

        public void setBsFood(BsFoodListEntity.FoodData.FoodInfo bsFood) {
            this.bsFood = bsFood;
        }

        public List<FoodImage> getFoodImageList() {
            return foodImageList;
        }

        public void setFoodImageList(List<FoodImage> foodImageList) {
            this.foodImageList = foodImageList;
        }

        public String getOpinion() {
            return opinion;
        }

        public void setOpinion(String opinion) {
            this.opinion = opinion;
        }
    }


}
