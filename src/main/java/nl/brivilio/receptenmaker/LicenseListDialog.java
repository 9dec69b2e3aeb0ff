/*
 * Shows a dialog listing license titles; tapping a title opens that license through a new
 * LicenseDialog. showLicenseList adds a title row and an indented divider to listWrapper for each
 * list element, then shows the dialog. It keeps the dialog in a field so that onClick can dismiss
 * it from the close button.
 */
package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LicenseListDialog implements View.OnClickListener {
    private Activity activity;
    private View view;
    private Dialog dialog;

    public LicenseListDialog(Activity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    protected void showLicenseList(ArrayList list) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.license_list_view, null);
        this.view = view;
        view.findViewById(R.id.closeButton).setOnClickListener(this);
        LinearLayout itemWrapper = (LinearLayout) view.findViewById(R.id.listWrapper);
        for (Object obj : list) {
            final HashMap item = (HashMap) obj;
            // Add the title as a button
            String title = (String) item.get("title");
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(Color.parseColor("#333333"));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            titleView.setSingleLine(false);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap creates a fresh LicenseDialog that opens over this list, which
                    // stays open underneath.
                    LicenseDialog licenseDialog = new LicenseDialog(activity);
                    licenseDialog.showLicense(item);
                }

            });
            titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            titleView.setMinHeight(RecipeHelper.pxFromDp(activity, 40));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Title rows get 13dp side margins and 5dp above and below, with a minimum height of
            // 40dp.
            lp.leftMargin = RecipeHelper.pxFromDp(itemWrapper.getContext(), 13);
            lp.rightMargin = RecipeHelper.pxFromDp(itemWrapper.getContext(), 13);
            lp.topMargin = RecipeHelper.pxFromDp(itemWrapper.getContext(), 5);
            lp.bottomMargin = RecipeHelper.pxFromDp(itemWrapper.getContext(), 5);
            itemWrapper.addView(titleView, lp);
            // Add a divider
            View divider = new View(activity);
            divider.setBackgroundColor(Color.parseColor("#CCCCCC"));
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RecipeHelper.pxFromDp(activity, 1));
            // The divider is indented on the left only, so it lines up with the title text and
            // runs to the right edge.
            lp.leftMargin = RecipeHelper.pxFromDp(itemWrapper.getContext(), 13);
            itemWrapper.addView(divider, lp);
        }

        Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView. The list closes either by a
        // touch outside it or by the close button.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.show();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeButton) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
