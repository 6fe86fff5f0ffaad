/*
 * Holds the views of one package row in a RecyclerView: name, price and a checkbox. setPackage
 * fills the name and price from a JSON object, and the checkbox is exposed through a getter for
 * the caller to manage.
 */
package com.obvavo.mso.viewHolder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvavo.mso.R;

import org.json.JSONObject;

public class PackagesViewHolder extends RecyclerView.ViewHolder {

    private TextView packageName;
    private TextView packagePrice;

    /**
     * setPackage never touches the checkbox, so the caller must set its checked state and listener
     * for each bound row.
     */
    public CheckBox getPackageCheckBox() {
        return packageCheckBox;
    }

    private CheckBox packageCheckBox;

    JSONObject packageObject=new JSONObject();

    public PackagesViewHolder(@NonNull View itemView) {
        super(itemView);
        packageName = itemView.findViewById(R.id.textView);
        packagePrice = itemView.findViewById(R.id.textView2);
        packageCheckBox = itemView.findViewById(R.id.checkBox);
    }

    public void setPackage(JSONObject packageObject) {
        try {
            packageName.setText(packageObject.optString("pricePackDesc",""));
            // Missing keys give empty text; for example a pricePackValue of 199 shows "₹ 199",
            // while a missing one shows only the rupee sign and space.
            packagePrice.setText("\u20b9 ".concat(packageObject.optString("pricePackValue","")));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
