/*
 * Shared constants: log and label fragments, endpoint paths, full billing URLs, preference keys,
 * tax percentages, UI strings and network-type codes. Classes that implement this interface, such
 * as AppUtils, can use the names without qualifying them. The three billing URLs get their value
 * from APIConst.BSS_BILLING_SERVER_URL when this interface is first initialised. Some names hold
 * only a path, and the caller has to join them to a base address.
 */
package com.obvavo.mso.Interfaces;

import com.obvavo.mso.APIConst;

public interface Const {

    String bss_c = "BSS ";
    String ltv_c = "LTV";
    String vod_c = "VOD";
    String mw_c = "M/W ";
    String colon_c = " : ";
    String POST_REQUEST = "POST";
    String GET_REQUEST = "GET";
    String response_c = " response";
    String body_c = " body";
    String headers_c = " headers";
    String IFEN_c = "_ ";


    int limit_c = 1000;
    int timeout_c = 40000;

    String subscriberList = "/fetchStagingSubscriptions";
    String cancelSubscriberList = "/cancelStagingSubscriptions";
    String subscriberList_Url_c = "subscriberList";
    String subscriberCode = "subscriberCode";
    String catchup_c = "CATCHUP";
    String TP = "TP";


    // ========================= API URLs =========================

    String login = "iptv/partnerUserAuth";
    /**
     * login is a bare path, but changePassword already starts with APIConst.ipAddr, so the two
     * can't be built into requests the same way.
     */
    String changePassword = APIConst.ipAddr + "iptv/partnerUserChangePassword";


    String LTV_PACKAGE_DEACTIVATION_API = APIConst.BSS_BILLING_SERVER_URL + "deActivateAlaCartePackage";
    String VOD_PACKAGE_DEACTIVATION_API = APIConst.BSS_BILLING_SERVER_URL + "deactivatevodService";
    String LTV_PACKAGE_ACTIVATION_API = APIConst.BSS_BILLING_SERVER_URL + "activateAlaCartePackage";
    String VOD_PACKAGE_ACTIVATION_API = APIConst.BSS_BILLING_SERVER_URL + "vodService";
    /**
     * These two, like subscriberList and SubscriberActiveList, are relative paths with a leading
     * slash, unlike the full BSS URLs above.
     */
    String VOD_FINAL_PACKAGE_ACTIVATION_API = "/package/purchased";
    String VOD_FINAL_PACKAGE_DEACTIVATION_API = "/package/disconnect";

    String ALACARETE_PACK = "ALACARETE_PACK";
    /**
     * Builds "/all/packages?packageSubscriptionType=ALACARETE_PACK&deviceType=OTHER_DEVICE". The
     * device type is a literal here, so changing DEVICE_TYPE does not change this query.
     */
    String ALL_PACKAGES_LIST_API = "/all/packages?".concat("packageSubscriptionType=")
            .concat(ALACARETE_PACK).concat("&deviceType=").concat("OTHER_DEVICE");

    String SubscriberActiveList = "/subscriptionsDetails";
    String CUSTOMER_NAME = "CUSTOMER_NAME";

    int SUBSCRIBER_CODE = 0;
    int splash_delay = 3000;

    String subObject_c = "subObject";
    String objectCbx = "objectCbx";
    String cafNumber = "cafNumber";
    String isActive_c = "isActive";
    String serviceType_c = "serviceType";

    String ACTIVATEDPACKIDS = "ACTIVATEDPACKIDS";
    String SELECTED_PACKAGES_PURCHASE = "SELECTED_PACKAGES_PURCHASE";

    String IS_SUBSCRIBER_CODE = "isSubscriberCode";

    String PENDING_KEY = "pendingCheck";
    String ACTIVITY_KEY = "activeCheck";
    String SEARCH_KEY = "searchCheck";

    String DEVICE_TYPE = "OTHER_DEVICE";


    // Purchase 

    String ACTIVE = "ACTIVE";
    String INACTIVE = "INACTIVE";

    String IS_PACKAGE_SELECTED = "IS_PACKAGE_SELECTED";

    String THIRD_PARTY = "Third Party";
    String PACKAGE_PURCHASE_TEXT = "Package Purchase";
    String PURCHASE_TEXT = "Purchase";
    /**
     * Holds the same literal as ALACARETE_PACK, so the two names compare equal.
     */
    String BSS_PACK_CODE = "ALACARETE_PACK";

    /**
     * These are percentages, not fractions, and are meant for AppUtils.getTaxForPrice, which
     * divides by 100. For example, 14.5 on a price of 200 gives 29.0.
     */
    double SERVICE_TAX_PERCENT = 14.5;
    double KISAN_TAX_PERCENT = 0.5;
    double SWB_TAX_PERCENT = 0.5;


    // text strings

    String CHANGEPASSWORD = "Change Password";
    String HOME = "Home";
    String SIGNOUT = "SignOut";
    String negative_btn_c = "Cancel";
    String positive_btn_c = "Ok";
    String USERNAME = "admin";

    // Shared preferences file name
    String ComonData_c = "ComonData";

    // Network connection types
    int TYPE_NOT_CONNECTED = 0;
    int TYPE_WIFI = 1;
    int TYPE_MOBILE = 2;
    int TYPE_ETHERNET = 3;

}
