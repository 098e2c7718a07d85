/*
 * Models the response that loads a meal coupon for editing: a BaseEntity whose data field holds
 * every part of the coupon. MealCouponEditCoupon groups the applicable periods, the basic
 * ETicketInfo, the ETicketInfoDetail, a structured review record, the joined businesses, the
 * images and the package contents, which use the same entry type that MealContentAdapter displays.
 * The nested types are non-static inner classes, so each instance belongs to an enclosing one. The
 * getters return the stored lists themselves, so changes made through them change this object.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class MealCouponEditCouponEntity extends BaseEntity {

    /**
     * Null until it is set, so callers should check it before reading any of the nested parts.
     */
    private MealCouponEditCoupon data;

    public MealCouponEditCoupon getData() {
        return data;
    }

    public void setData(MealCouponEditCoupon data) {
        this.data = data;
    }

    /**
     * Non-static inner class, so creating one directly needs an outer instance, as in outer.new
     * MealCouponEditCoupon().
     */
    public class MealCouponEditCoupon{

        private List<ETicketApplicablePeriod> eTicketApplicablePeriodList;
        private ETicketInfo eTicketInfo;
        private ETicketInfoDetail eTicketInfoDetail;
        /**
         * A structured review record with state, opinion and operator, unlike the plain string
         * kept in ETicketInfoDtoEntity.
         */
        private ETicketReviewRecord eTicketReviewRecord;
        private List<ETicketJoinedBs> eTicketJoinedBsList;
        private List<ETicketImage> eTicketImageList;
        /**
         * Package contents use EticketPackageContentEntity, the type that MealContentAdapter
         * binds, not ETicketPackageContent.
         */
        private List<EticketPackageContentEntity> eTicketPackageContentList;

        public List<ETicketApplicablePeriod> geteTicketApplicablePeriodList() {
            return eTicketApplicablePeriodList;
        }

        public void seteTicketApplicablePeriodList(List<ETicketApplicablePeriod> eTicketApplicablePeriodList) {
            this.eTicketApplicablePeriodList = eTicketApplicablePeriodList;
        }

        public ETicketInfo geteTicketInfo() {
            return eTicketInfo;
        }

        public void seteTicketInfo(ETicketInfo eTicketInfo) {
            this.eTicketInfo = eTicketInfo;
        }

        public ETicketInfoDetail geteTicketInfoDetail() {
            return eTicketInfoDetail;
        }

        public void seteTicketInfoDetail(ETicketInfoDetail eTicketInfoDetail) {
            this.eTicketInfoDetail = eTicketInfoDetail;
        }

        public ETicketReviewRecord geteTicketReviewRecord() {
            return eTicketReviewRecord;
        }

        public void seteTicketReviewRecord(ETicketReviewRecord eTicketReviewRecord) {
            this.eTicketReviewRecord = eTicketReviewRecord;
        }

        public List<ETicketJoinedBs> geteTicketJoinedBsList() {
            return eTicketJoinedBsList;
        }

        public void seteTicketJoinedBsList(List<ETicketJoinedBs> eTicketJoinedBsList) {
            this.eTicketJoinedBsList = eTicketJoinedBsList;
        }

        public List<ETicketImage> geteTicketImageList() {
            return eTicketImageList;
        }

        public void seteTicketImageList(List<ETicketImage> eTicketImageList) {
            this.eTicketImageList = eTicketImageList;
        }

        /**
         * Returns the stored list itself, not a copy, so passing it to MealContentAdapter lets the
         * adapter show edits made to this object.
         */
        public List<EticketPackageContentEntity> geteTicketPackageContentList() {
            return eTicketPackageContentList;
        }

        public void seteTicketPackageContentList(List<EticketPackageContentEntity> eTicketPackageContentList) {
            this.eTicketPackageContentList = eTicketPackageContentList;
        }

        /**
         * One review step for a coupon: its state, the reviewer's opinion, the operator's id and
         * name, a timestamp string and a business id; because it is nested two levels deep,
         * creating one needs a MealCouponEditCoupon instance.
         */
        public class ETicketReviewRecord {
            private String id;
            private String eTicketId;
            private String state;
            private String opinion;
            private String operatorId;
            private String operatorName;
            /**
             * The operation time is kept as a string, and no format is enforced here.
             */
            private String operatorTs;
            private String bsId;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String geteTicketId() {
                return eTicketId;
            }

            public void seteTicketId(String eTicketId) {
                this.eTicketId = eTicketId;
            }

            public String getState() {
                return state;
            }

            public void setState(String state) {
                this.state = state;
            }

            public String getOpinion() {
                return opinion;
            }

            public void setOpinion(String opinion) {
                this.opinion = opinion;
            }

            public String getOperatorId() {
                return operatorId;
            }

            public void setOperatorId(String operatorId) {
                this.operatorId = operatorId;
            }

            public String getOperatorName() {
                return operatorName;
            }

            public void setOperatorName(String operatorName) {
                this.operatorName = operatorName;
            }

            public String getOperatorTs() {
                return operatorTs;
            }

            public void setOperatorTs(String operatorTs) {
                this.operatorTs = operatorTs;
            }

            public String getBsId() {
                return bsId;
            }

            public void setBsId(String bsId) {
                this.bsId = bsId;
            }
        }
    }
}
