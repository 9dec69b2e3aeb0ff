package nl.brivilio.receptenmaker;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Dialog with one text field. The caller sets title and buttons; the positive button hands the
 * entered text to callback.
 */
public class TextInputDialogBuilder extends AlertDialog.Builder {

    public StringCallback callback;

    public TextInputDialogBuilder(Context context) {
        super(context);
    }

    /**
     * The two input types are combined, e.g. TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD
     * for a hidden field.
     */
    public void createInputDialog(String value, String hint, int inputType, int inputType2) {
        final EditText input = new EditText(getContext());
        input.setInputType(inputType | inputType2);
        input.setHint(hint);
        if (value != null) {
            input.setText(value);
            input.setSelection(value.length());
        }

        int margin = Math.round(20 * getContext().getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(getContext());
        container.setPadding(margin, margin / 2, margin, 0);
        container.addView(input);
        setView(container);

        final AlertDialog dialog = create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        input.requestFocus();

        // Replaces the button's own handler, so the text is read before the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.accept(input.getText().toString());
            }
        });
    }

    public void showInput(String initial) {
        createInputDialog(initial, "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }
}
