/*
 * Binds a JSON array of packages to checkbox rows and stores each row's choice in its own object
 * under IS_PACKAGE_SELECTED, so callers read the selections back through getPackagesArray. Binding
 * runs in two modes chosen by isManualSelected. While it is -1, every bind forces the row to the
 * select-all state; after the first user toggle, each row keeps its own flag. Rows whose assigned
 * is false and whose subscriptionStatus is ACTIVE show the activated icon and cannot be toggled.
 */
package com.obvavo.mso;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.obvavo.mso.viewHolder.PackagesViewHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class PackagesAdapter extends RecyclerView.Adapter<PackagesViewHolder> {

    /**
     * Replaced as a whole by setPackagesArray; the adapter writes selection flags into the objects
     * of whichever array it currently holds.
     */
    private JSONArray packagesArray = new JSONArray();
    private boolean isAllPackagesSelected = false;

    public JSONArray getPackagesArray() {
        return packagesArray;
    }


    /**
     * Affects only rows bound afterwards: every row while isManualSelected is -1, and after that
     * only rows bound for the first time. It does not notify the adapter itself.
     */
    public void setAllPackagesSelected(boolean allPackagesSelected) {
        isAllPackagesSelected = allPackagesSelected;
    }


    @NonNull
    @Override
    public PackagesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView;
        itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.packages_view_item, viewGroup, false);
        return new PackagesViewHolder(itemView);
    }

    /**
     * -1 until the user toggles any checkbox, then 1 or 0 for the state of the last toggle.
     * Binding only distinguishes -1 from any other value.
     */
    public int isManualSelected = -1;

    @Override
    public void onBindViewHolder(@NonNull PackagesViewHolder packagesViewHolder, final int i) {
        try {
            packagesViewHolder.setPackage(packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()));
            // A recycled holder still carries the listener of its previous row.
            packagesViewHolder.getPackageCheckBox().setOnCheckedChangeListener(null);
            // The listener was cleared above, so these setChecked calls write the flag without
            // changing isManualSelected.
            if (isManualSelected == -1) {
                if (isAllPackagesSelected) {
                    packagesViewHolder.getPackageCheckBox().setChecked(true);
                    packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).put("IS_PACKAGE_SELECTED", true);
                } else {
                    packagesViewHolder.getPackageCheckBox().setChecked(false);
                    packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).put("IS_PACKAGE_SELECTED", false);
                }
            }
            packagesViewHolder.getPackageCheckBox().setEnabled(true);
            // Only rows with assigned false and a subscriptionStatus are restyled here; all other
            // rows stay enabled because of the line above.
            if (packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).has("assigned")) {
                if (!packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).getBoolean("assigned")) {
                    if (packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).has("subscriptionStatus")) {
                        if (packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).getString("subscriptionStatus").equalsIgnoreCase("ACTIVE")) {
                            packagesViewHolder.getPackageCheckBox().setButtonDrawable(null);
                            packagesViewHolder.getPackageCheckBox().setEnabled(false);
                            packagesViewHolder.getPackageCheckBox().setBackgroundResource(R.drawable.ic_activated_icon);
                        } else {
                            packagesViewHolder.getPackageCheckBox().setButtonDrawable(android.R.drawable.checkbox_off_background);
                            packagesViewHolder.getPackageCheckBox().setEnabled(true);
                        }
                    }
                }
            }


            // The tag fixes which object the listener writes to, using the position at bind time.
            packagesViewHolder.getPackageCheckBox().setTag(packagesViewHolder.getAdapterPosition());
            // Any user toggle leaves select-all mode for good, because it sets isManualSelected to
            // 1 or 0.
            packagesViewHolder.getPackageCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (isChecked == true) {
                            isManualSelected = 1;
                            buttonView.setButtonDrawable(null);
                            buttonView.setBackgroundResource(R.drawable.ic_activated_icon);
                        } else {
                            isManualSelected = 0;
                            buttonView.setButtonDrawable(null);
                            buttonView.setBackgroundResource(R.drawable.ic_unchecked);
                        }
                        packagesArray.getJSONObject((int) buttonView.getTag()).put("IS_PACKAGE_SELECTED", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            if (isManualSelected != -1) {
                // A row bound for the first time has no flag yet and takes the select-all state.
                packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).put("IS_PACKAGE_SELECTED",
                        packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).optBoolean("IS_PACKAGE_SELECTED", isAllPackagesSelected));
                // The new listener is already attached, so setChecked here fires it whenever the
                // state differs. The listener writes back the same flag and icon and keeps
                // isManualSelected away from -1.
                if (packagesArray.getJSONObject(packagesViewHolder.getAdapterPosition()).getBoolean("IS_PACKAGE_SELECTED")) {
                    packagesViewHolder.getPackageCheckBox().setChecked(true);
                    packagesViewHolder.getPackageCheckBox().setButtonDrawable(null);
                    packagesViewHolder.getPackageCheckBox().setBackgroundResource(R.drawable.ic_activated_icon);
                } else {
                    packagesViewHolder.getPackageCheckBox().setChecked(false);
                    packagesViewHolder.getPackageCheckBox().setButtonDrawable(null);
                    packagesViewHolder.getPackageCheckBox().setBackgroundResource(R.drawable.ic_unchecked);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return packagesArray.length();
    }

    public void setPackagesArray(JSONArray packagesArray) {
        this.packagesArray = packagesArray;
    }
}
