/*
 * Plain holder for one subscriber's code, names, pack name and service type, plus a tick flag and
 * the raw server JSON. Each field has one getter and one setter with no checks, so unset strings
 * read as null and the tick reads as false.
 */
package com.obvavo.mso.Model;

import org.json.JSONObject;

/**
 * One subscriber row of the pending, active and search lists; jsonObject keeps the whole
 * subscriber as the server sent it, for the details screen.
 */
public class SubscriberList {

    private String subscriberCode;
    private String firstName;
    private String lastName;
    private String packName;
    private String serviceType;
    /**
     * Starts false and changes only through setChecked, so a row's tick lives on this object alone
     * and is not written back into jsonObject.
     */
    private boolean isChecked;
    private JSONObject jsonObject;

    public String getSubscriberCode() {
        return subscriberCode;
    }

    public void setSubscriberCode(String subscriberCode) {
        this.subscriberCode = subscriberCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
