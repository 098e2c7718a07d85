/*
 * Response model holding BaseEntity's fields plus data, whose only field is the uid string, read
 * through getData().getUid().
 */
package com.dordera.yunniunet.store.login.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of validateVerificationCode: the uid of the account the phone number registers.
 */
public class VerificationCodeRegisterEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private RegisterData data;

    public RegisterData getData() {
        return data;
    }

    public void setData(RegisterData data) {
        this.data = data;
    }

    /**
     * A non-static inner class; getData returns null when the reply carries no data.
     */
    public class RegisterData {
        private String uid;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
