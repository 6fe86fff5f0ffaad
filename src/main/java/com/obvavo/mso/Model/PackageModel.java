/*
 * Plain data holder for one package, with a getter and setter per field and no checks on what is
 * stored. The AppUtils service-type helpers create these objects, fill only the name, service type
 * and code from JSON, and then read the service type back to classify a list. Every other field
 * stays null, false or 0 until a caller sets it. The class implements Serializable, and it holds a
 * JSONObject field that callers can set.
 */
package com.obvavo.mso.Model;

import java.io.Serializable;

import org.json.JSONObject;

public class PackageModel implements Serializable {

    /**
     * AppUtils fills packageCode, packageName and serviceType with optString(..., ""), so objects
     * built there hold "" rather than null for a missing key.
     */
    private String packageCode;
    private String packageName;
    private String serviceType;
    /**
     * The price is kept as text, so any arithmetic, such as the int price that getTaxForPrice
     * takes, needs a parse first.
     */
    private String pricePackValue;
    private String pricePackageId;
    private String pricePackageCode;
    private String pricePackageName;
    private String startDate;
    private String subscriptionStatus;
    /**
     * Defaults to false; the getter is isChecked() and the setter is setChecked(boolean).
     */
    private boolean isChecked;
    /**
     * Defaults to 0 until set.
     */
    private long timeStamp;
    private JSONObject jsonObject;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public void setPackageCode(String packageCode) {
        this.packageCode = packageCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getPricePackValue() {
        return pricePackValue;
    }

    public void setPricePackValue(String pricePackValue) {
        this.pricePackValue = pricePackValue;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getPricePackageId() {
        return pricePackageId;
    }

    public void setPricePackageId(String pricePackageId) {
        this.pricePackageId = pricePackageId;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getPricePackageCode() {
        return pricePackageCode;
    }

    public void setPricePackageCode(String pricePackageCode) {
        this.pricePackageCode = pricePackageCode;
    }

    public String getPricePackageName() {
        return pricePackageName;
    }

    public void setPricePackageName(String pricePackageName) {
        this.pricePackageName = pricePackageName;
    }
}
