/*
 * Lazily created singleton of UI and parsing helpers for the app: toasts, alert dialogs, a
 * snackbar with a custom view, fonts, screen metrics, unit conversion, and time and number
 * formatting. It implements Const so that service-type names and network codes can be used
 * directly. Three methods read package lists from differently shaped JSON, flatten them into
 * PackageModel objects and reduce them to one service-type label. The connectivity check chains a
 * static type lookup into a code mapper and then into a boolean that also shows a toast.
 */
package com.obvavo.mso.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavo.mso.APIConst;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.onClick;
import com.obvavo.mso.Model.PackageModel;
import com.obvavo.mso.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils implements Const {

    /**
     * Created on the first getInstance call. The public default constructor still lets callers
     * create separate instances.
     */
    private static AppUtils instance = null;


    /**
     * TextUtils.isEmpty treats null and "" as empty, so only null and "" give false; " " counts as
     * not empty.
     */
    public boolean isnotempty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Singleton Instance of the Class
     */
    public static synchronized AppUtils getInstance() {
        // The method is synchronized, so two threads that call it first can't each create an
        // instance.
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    /**
     * ShowToast
     */
    public void showToast(Context context, String Message) {

        // A null or empty message shows nothing.
        if (isnotempty(Message))
            Toast.makeText(context, Message, Toast.LENGTH_LONG).show();
    }

    public double getTaxForPrice(int price, double percent) {
       // The int is promoted to double before dividing, so no integer truncation happens: 200 *
       // 14.5 / 100 = 29.0.
       return price*percent/100;
    }

    /**
     * Expects {"pricePackagesList":[{"packageList":[{packageName, serviceType, packageCode},
     * ...]}, ...]} and flattens every non-empty package object into one list. Null or empty input
     * gives "".
     */
    public String getServiceType(JSONObject jsonObject) {

        String vod_type = "";
        String ltv_type = "";
        String catchup_type = "";

        boolean isVod = false;
        boolean isCatchup = false;

        String serviceType = "";

        ArrayList<PackageModel> arrayList = new ArrayList<>();

        try {

            if (jsonObject != null)
                if (jsonObject.length() > 0) {
                    JSONArray jsonArray = jsonObject.optJSONArray("pricePackagesList");
                    // If pricePackagesList or an inner packageList is missing, optJSONArray
                    // returns null and length() throws. The catch below then stops parsing but
                    // keeps the packages already added.
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jobj = jsonArray.optJSONObject(k);
                        JSONArray packageList = jobj.optJSONArray("packageList");
                        if (packageList.length() > 0) {
                            for (int i = 0; i < packageList.length(); i++) {
                                JSONObject packageObject = packageList.getJSONObject(i);
                                if (packageObject.length() > 0) {
                                    PackageModel packageModel = new PackageModel();
                                    packageModel.setPackageName(packageObject.optString("packageName", ""));
                                    packageModel.setServiceType(packageObject.optString("serviceType", ""));
                                    packageModel.setPackageCode(packageObject.optString("packageCode", ""));
                                    arrayList.add(packageModel);
                                }
                            }
                        }
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Walks packages in order. VOD and CATCHUP also overwrite ltv_type, so without both flags
        // set the result is the last VOD, LTV or CATCHUP seen. [LTV, VOD] gives "VOD", [VOD, LTV]
        // gives "LTV", [VOD, CATCHUP] gives "VOD & CATCHUP", and [TP] gives "". Other types are
        // ignored.
        if (arrayList.size() > 0) {

            for (int i = 0; i < arrayList.size(); i++) {
                switch (arrayList.get(i).getServiceType()) {
                    case vod_c:
                        isVod = true;
                        vod_type = arrayList.get(i).getServiceType();

                        ltv_type = arrayList.get(i).getServiceType();

                        break;
                    case ltv_c:
                        ltv_type = arrayList.get(i).getServiceType();
                        break;
                    case catchup_c:
                        isCatchup = true;
                        ltv_type = arrayList.get(i).getServiceType();

                        catchup_type = arrayList.get(i).getServiceType();
                        break;
                }
            }

            if (isCatchup && isVod) {
                serviceType = vod_type.concat(" & ").concat(catchup_type);
            } else {
                serviceType = ltv_type;
            }

        }

        return serviceType;

    }

    /**
     * Same classification as getServiceType, but the package objects sit directly in a top-level
     * "packages" array.
     */
    public String getServiceTypePurchase(JSONObject jsonObject) {

        String vod_type = "";
        String ltv_type = "";
        String catchup_type = "";

        boolean isVod = false;
        boolean isCatchup = false;

        String serviceType = "";

        ArrayList<PackageModel> arrayList = new ArrayList<>();

        try {

            if (jsonObject != null)
                if (jsonObject.length() > 0) {
                    JSONArray jsonArray = jsonObject.optJSONArray("packages");
                    // The outer loop runs the inner loop once per element, so n packages are added
                    // n times each. The classification depends only on which types appear and
                    // which matching type comes last, so the result is the same as for one pass.
                    for (int k = 0; k < jsonArray.length(); k++) {

                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject packageObject = jsonArray.getJSONObject(i);
                                    if (packageObject.length() > 0) {
                                        PackageModel packageModel = new PackageModel();
                                        packageModel.setPackageName(packageObject.optString("packageName", ""));
                                        packageModel.setServiceType(packageObject.optString("serviceType", ""));
                                        packageModel.setPackageCode(packageObject.optString("packageCode", ""));
                                        arrayList.add(packageModel);
                                    }
                                }
                            }
                        }
                    }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (arrayList.size() > 0) {

            for (int i = 0; i < arrayList.size(); i++) {
                switch (arrayList.get(i).getServiceType()) {
                    case vod_c:
                        isVod = true;
                        vod_type = arrayList.get(i).getServiceType();

                        ltv_type = arrayList.get(i).getServiceType();

                        break;
                    case ltv_c:
                        ltv_type = arrayList.get(i).getServiceType();
                        break;
                    case catchup_c:
                        isCatchup = true;
                        ltv_type = arrayList.get(i).getServiceType();

                        catchup_type = arrayList.get(i).getServiceType();
                        break;
                }
            }

            if (isCatchup && isVod) {
                serviceType = vod_type.concat(" & ").concat(catchup_type);
            } else {
                serviceType = ltv_type;
            }

        }

        return serviceType;

    }
    /**
     * Same classification for a single price-pack object that holds "packageList" directly. This
     * is the shape of one element of pricePackagesList.
     */
    public String getPricePackServiceType(JSONObject jsonObject) {

        String vod_type = "";
        String ltv_type = "";
        String catchup_type = "";

        boolean isVod = false;
        boolean isCatchup = false;

        String serviceType = "";

        ArrayList<PackageModel> arrayList = new ArrayList<>();

        try {

            if (jsonObject != null)
                if (jsonObject.length() > 0) {
                    JSONArray jsonArray = jsonObject.optJSONArray("packageList");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject packageObject = jsonArray.getJSONObject(i);
                                if (packageObject.length() > 0) {
                                    PackageModel packageModel = new PackageModel();
                                    packageModel.setPackageName(packageObject.optString("packageName", ""));
                                    packageModel.setServiceType(packageObject.optString("serviceType", ""));
                                    packageModel.setPackageCode(packageObject.optString("packageCode", ""));
                                    arrayList.add(packageModel);
                                }
                            }
                        }
                    }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (arrayList.size() > 0) {

            for (int i = 0; i < arrayList.size(); i++) {
                switch (arrayList.get(i).getServiceType()) {
                    case vod_c:
                        isVod = true;
                        vod_type = arrayList.get(i).getServiceType();

                        ltv_type = arrayList.get(i).getServiceType();

                        break;
                    case ltv_c:
                        ltv_type = arrayList.get(i).getServiceType();
                        break;
                    case catchup_c:
                        isCatchup = true;
                        ltv_type = arrayList.get(i).getServiceType();

                        catchup_type = arrayList.get(i).getServiceType();
                        break;
                }
            }

            if (isCatchup && isVod) {
                serviceType = vod_type.concat(" & ").concat(catchup_type);
            } else {
                serviceType = ltv_type;
            }

        }

        return serviceType;

    }
    /**
     * EnableLogs
     */

    public void EnableLogs(String TAG, String Message) {

        // Logs at error level, and only when APIConst.IsLogsEnabled is set and both tag and
        // message are non-empty.
        if (APIConst.IsLogsEnabled)
            if (isnotempty(TAG) && isnotempty(Message))
                Log.e(TAG, "" + Message);
    }

    /**
     * ShowAlertDialog
     */

    public void showAlertDialog(final Context context, String title, final String status) {
        // Colours the whole title and message with R.color.textColor. The dialog is not
        // cancelable, so only "Ok" closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Use the Builder class for convenient dialog construction
        ForegroundColorSpan color = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColor));
        SpannableStringBuilder str = new SpannableStringBuilder(title);
        str.setSpan((color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan message_color = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColor));
        SpannableStringBuilder str_message = new SpannableStringBuilder(status);
        str_message.setSpan((message_color), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setTitle(str)
                .setCancelable(false)
                .setMessage(str_message)

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.cancel();


                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();


        // getButton returns the button only after show() has built the dialog, so this has to stay
        // after dialog.show().
        Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        yesBtn.setTextColor(ContextCompat.getColor(context, R.color.textColor));

    }


    // ========================================= Check the Internet Connectivity =================================================================


    private static int getConnectivityStatus(Context context) {
        // Maps the active network's type to the Const codes. No active network, or any type other
        // than Wi-Fi, mobile or Ethernet, gives TYPE_NOT_CONNECTED.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (cm != null) {
            activeNetworkInfo = cm.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return TYPE_ETHERNET;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    private int getConnectivityStatusString(Context context) {
        // Despite the name, this returns an int. It maps the four codes to the same numbers (1, 2,
        // 3, 0). -1 would remain only for a code outside those four, and getConnectivityStatus
        // returns none.
        int status = -1;
        int conn = getConnectivityStatus(context);
        if (conn == TYPE_WIFI) {
            status = 1;
        } else if (conn == TYPE_MOBILE) {
            status = 2;
        } else if (conn == TYPE_ETHERNET) {
            status = 3;
        } else if (conn == TYPE_NOT_CONNECTED) {
            status = 0;
        }
        return status;
    }

    public boolean isInternetAvialable(Context context) {
        // True for any Wi-Fi, mobile or Ethernet network, whether or not it actually reaches the
        // internet. When not connected, it returns false and also shows the no_Internet toast.
        boolean isavail = true;
        if (getConnectivityStatusString(context) == 0) {
            isavail = false;
            showToast(context, context.getResources().getString(R.string.no_Internet));
        }
        return isavail;
    }

    /*====================================API Conform Dailog====================================*/

    public void showApiAlertDialog(final Context context, String title, int PackApiId, onClick onClick) {
        // "Ok" is placed on the negative button and calls onClick.click(PackApiId). "Cancel" is
        // the positive button and only cancels. The dialog is not cancelable, so one of the two
        // must be pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Use the Builder class for convenient dialog construction
        ForegroundColorSpan color = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColor));
        SpannableStringBuilder str = new SpannableStringBuilder(title);
        str.setSpan((color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setTitle(str)
                .setCancelable(false)

                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClick.click(PackApiId);
                    }
                });

        builder.setTitle(str)
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });



        AlertDialog dialog = builder.create();
        dialog.show();


        // Both buttons are tinted after show(), because that is when they exist.
        Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        yesBtn.setTextColor(ContextCompat.getColor(context, R.color.textColor));
        Button noBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        noBtn.setTextColor(ContextCompat.getColor(context, R.color.textColor));

    }


    // ============================ Get Screen Width =====================================

    public int getWidth(Context mContext) {
        // Pixel size of the current display metrics, which can differ after a rotation.
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    // ============================ Get Screen Height =====================================


    public int getHeight(Context mContext) {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

//============================ Set Font Century gothic Bold =====================================

    public void setFontCenturyGothicBold(Context mContext, View view) {

        // Loads the typeface from assets on every call, and the asset path must match the file
        // name exactly. Button extends TextView, so the Button branch reapplies the same bold
        // typeface.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/gothicbold.TTF");
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface, Typeface.BOLD);
        }
        if (view instanceof Button) {
            ((Button) view).setTypeface(typeface, Typeface.BOLD);
        }

    }

    public void setRegularFont(Context mContext, View view) {

        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/gothic_regular.ttf");

        // EditText also extends TextView, so the first branch already covers it.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
        if (view instanceof EditText) {
            ((EditText) view).setTypeface(typeface);
        }
    }

    public float getPXtOSP(Context context, float pixelIntervalSet) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts pixels to sp: 30 px at scaledDensity 2.0 gives 15.
        return (pixelIntervalSet / metrics.scaledDensity);
    }


    public float getPixelsInt(Context context, float pixelIntervalSet) {
        int returnValue = (int) pixelIntervalSet;
        try {
            // Scales by DENSITY_HIGH (240) over the device dpi and truncates to int. 100 gives 50
            // at 480 dpi and 150 at 160 dpi. This logs every call, whatever APIConst.IsLogsEnabled
            // says, and on an exception it returns the input unchanged.
            returnValue = (int) ((pixelIntervalSet * DisplayMetrics.DENSITY_HIGH) / context.getResources().getDisplayMetrics().densityDpi);
            Log.e("getPixelsInt==>", "" + pixelIntervalSet + " --> " + returnValue);
        } catch (Exception e) {
            e.printStackTrace();
            return pixelIntervalSet;
        }
        return returnValue;
    }

    /**
     * The context must be an Activity, because of the cast. The snackbar gets empty text, and the
     * inflated layout is put at index 0 of its own layout. The returned snackbar is not shown yet.
     */
    public Snackbar showSnackBar(Context context, CoordinatorLayout coordinator, int duration, int layout) {

        Snackbar snackbar = Snackbar.make(coordinator,
                "",
                duration);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        View customView = inflater.inflate(layout, null);

        snackbar.getView().setBackgroundColor(Color.WHITE);
        // This drawable replaces the white background colour set on the line above.
        snackbar.getView().setBackground(context.getResources().getDrawable(R.drawable.round_edges));

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackbarLayout.getLayoutParams();
        // Margins and height are in pixels, not dp, so they look different in size across
        // densities.
        params.setMargins(15, 0, 15, 15);

        params.height = 100;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        snackbarLayout.setLayoutParams(params);
        snackbarLayout.addView(customView, 0);

        return snackbar;

    }

    public String getTimeInFormat(long timestamp){
        String time = "";

        try {
            // The long is treated as milliseconds since the epoch and formatted in the device's
            // default time zone. If formatting throws, "" is returned.
            time = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(timestamp);

        }catch (Exception e){
            e.printStackTrace();
        }

        return  time;
    }

    public String getDecimalFormat(float value) {

        // Always shows two decimal places, such as 29.0f giving "29.00". The separator follows the
        // default locale.
        return new DecimalFormat("0.00").format(value);
    }
}
