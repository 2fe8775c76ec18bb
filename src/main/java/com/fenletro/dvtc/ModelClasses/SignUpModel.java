/*
 * Carries one user's sign-up record to and from the Realtime Database. A write reads each get
 * method into a node keyed by property name. A read creates the object through the no-argument
 * constructor, then calls each set method whose key is present.
 */
package com.fenletro.dvtc.ModelClasses;

/**
 * Plain holder for one user's record under users/&lt;uid&gt;. Every value, including the referral
 * points, is kept as a String, and nothing here parses or checks it.
 */
public class SignUpModel {

    /**
     * Stored keys come from the accessor names, not these fields, so renaming a getter or setter
     * changes the key even if the field keeps its name.
     */
    String name, mobileNo, email, password, user_id, parameter, firebaseIdentifier, referralCode, referralPoints;

    /**
     * DataSnapshot.getValue creates the model through this constructor and throws
     * IllegalArgumentException without it.
     */
    public SignUpModel() {}

    /**
     * Arguments follow the field order: firebaseIdentifier is the installation id of the device
     * that signed up.
     */
    public SignUpModel(String name, String mobileNo, String email, String password, String user_id, String parameter, String firebaseIdentifier, String referralCode, String referralPoints) {
        this.name = name;
        this.mobileNo = mobileNo;
        this.email = email;
        this.password = password;
        this.user_id = user_id;
        this.parameter = parameter;
        this.firebaseIdentifier = firebaseIdentifier;
        this.referralCode = referralCode;
        this.referralPoints = referralPoints;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * getUser_id and setUser_id map to the key "user_id". A getter returning null leaves its key
     * out of the stored node.
     */
    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getFirebaseIdentifier() {
        return firebaseIdentifier;
    }

    public void setFirebaseIdentifier(String firebaseIdentifier) {
        this.firebaseIdentifier = firebaseIdentifier;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getReferralPoints() {
        return referralPoints;
    }

    /**
     * A numeric referralPoints leaf makes the read throw ClassCastException, since the snapshot
     * casts it to String.
     */
    public void setReferralPoints(String referralPoints) {
        this.referralPoints = referralPoints;
    }
}
