/*
 * Builds an editing panel in code from its arguments: a header with the cancel and save buttons
 * around a title, above a text field that fills the remaining height. The field's input type,
 * length limit, hint and starting text all come from the arguments. Saving reads the field's text
 * at tap time and passes it, with referenceTag, to the hosting activity before closing.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Panel for editing one recipe field. "Opslaan" hands the text with the referenceTag argument to
 * the EditTextHost activity, and both buttons ask it to close the panel.
 */
public class EditTextFragment extends Fragment {
    protected static String TAG = "EditTextFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        Context context = requireContext();
        // This is 10 dp in pixels, rounded to the nearest whole pixel; for example, a density of
        // 2.0 gives 20 px of padding around each button.
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // Taps on the panel must not reach the page underneath.
        layout.setClickable(true);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancelButton = new TextView(context);
        cancelButton.setText("Annuleren");
        cancelButton.setPadding(padding, padding, padding, padding);
        header.addView(cancelButton);
        TextView headerView = new TextView(context);
        headerView.setText(args.getString("headerString"));
        headerView.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title take all the space between the two buttons.
        header.addView(headerView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView saveButton = new TextView(context);
        saveButton.setText("Opslaan");
        saveButton.setPadding(padding, padding, padding, padding);
        header.addView(saveButton);
        layout.addView(header);

        final EditText editText = new EditText(context);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setHint(args.getString("placeholder"));
        // Number fields get a digits keyboard; other fields allow several lines and capitalise
        // sentences.
        if (args.getBoolean("isNumber")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        // 0 means no limit (the instructions field).
        int maxLength = args.getInt("maxLength");
        // A missing maxLength key also reads as 0, so the field then has no limit.
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        String prefill = args.getString("prefill");
        if (prefill != null) {
            editText.setText(prefill);
            // Puts the cursor after the prefilled text, so typing continues it.
            editText.setSelection(editText.length());
        }
        // Height 0 with weight 1 stretches the field over all the height below the header.
        layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditTextHost) requireActivity()).onClose();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must implement EditTextHost, or this cast throws
                // ClassCastException.
                EditTextHost host = (EditTextHost) requireActivity();
                host.saveEditText(editText.getText().toString(), args.getInt("referenceTag"));
                // Closing comes after saving, so the host already has the text when the panel
                // goes.
                host.onClose();
            }
        });

        editText.requestFocus();
        return layout;
    }
}
