/*
 * Wraps a single ETicketInfoDto in a BaseEntity response; the DTO groups the basic info, the
 * detail, the joined businesses, the images and a text review record.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class ETicketInfoDtoEntity extends BaseEntity{
    /**
     * Non-static inner class, so each instance needs an enclosing ETicketInfoDtoEntity.
     */
    public class ETicketInfoDto{
        private ETicketInfo eTicketInfo;//券基本信息
        private ETicketInfoDetail eTicketInfoDetail;//券的详情信息(对象)
        private List<ETicketJoinedBs> eTicketJoinedBsList;//参与机构列表
        private List<ETicketImage> eTicketImageList;//券图标列表
        /**
         * The review record is a plain string here, whereas MealCouponEditCouponEntity models it
         * as a structured object.
         */
        private String eTicketReviewRecord;//券审核记录
    }
    private ETicketInfoDto eTicketInfoDto;

    public ETicketInfoDto geteTicketInfoDto() {
        return eTicketInfoDto;
    }

    public void seteTicketInfoDto(ETicketInfoDto eTicketInfoDto) {
        this.eTicketInfoDto = eTicketInfoDto;
    }
}
