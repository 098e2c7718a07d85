/*
 * Response model holding BaseEntity's fields plus data, a ReviewOpinion whose single opinion
 * string is read through getData().getOpinion().
 */
package com.dordera.yunniunet.store.login.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of getBsApplicationReviewOpinion: the reviewer's opinion on a store application.
 */
public class ReviewOpinionEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private ReviewOpinion data;

    public ReviewOpinion getData() {
        return data;
    }

    public void setData(ReviewOpinion data) {
        this.data = data;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing entity; data is null when
     * the reply lacks it.
     */
    public class ReviewOpinion {
        private String opinion;

        public String getOpinion() {
            return opinion;
        }

        public void setOpinion(String opinion) {
            this.opinion = opinion;
        }
    }
}
