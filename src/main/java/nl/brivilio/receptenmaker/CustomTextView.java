/*
 * TextView that sets the Lato Light typeface and subpixel text when created. It then colours the
 * first character or the first word in the accent colour, and underlines either the whole text or
 * its first word, according to boolean flags. Three flags come from XML attributes. colorFirstChar
 * and underlineFirstWord are not read from XML, so callers set them and then call applyFormatting
 * again after changing the text, as the sectioned adapter does.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {
    protected boolean underlineAll;
    protected boolean styledFlag;
    protected boolean colorFirstWord;
    /**
     * This flag and colorFirstChar are not read from attributes; callers set them before calling
     * applyFormatting.
     */
    protected boolean underlineFirstWord;
    protected boolean colorFirstChar;

    /**
     * A view built in code has every flag false, so applyFormatting here only sets the typeface.
     */
    public CustomTextView(Context context) {
        super(context);
        this.enableSubpixelText();
        this.applyFormatting();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before formatting so the flags apply to the text set in XML.
        this.readAttributes(attrs);
        this.enableSubpixelText();
        this.applyFormatting();
    }

    private void enableSubpixelText() {
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextViewStyle);
        this.underlineAll = attributes.getBoolean(R.styleable.CustomTextViewStyle_underlineAll, false);
        this.styledFlag = attributes.getBoolean(R.styleable.CustomTextViewStyle_styledFlag, false);
        this.colorFirstWord = attributes.getBoolean(R.styleable.CustomTextViewStyle_colorFirstWord, false);
        attributes.recycle();
    }

    /**
     * Works on the current text, so it must run again after each setText; colouring rebuilds from
     * the plain string, so repeated calls do not stack colours.
     */
    protected void applyFormatting() {
        // Skipped in the layout editor preview; a failure to load the font is ignored and the
        // default typeface stays.
        if (!this.isInEditMode()) {
            try {
                this.setTypeface(RecipeHelper.getLatoLightFont(this.getContext()));
            } catch (Exception e) {
            }
        }

        String text;
        // First-character colouring takes precedence over first-word colouring; empty text is left
        // as it is.
        if (this.colorFirstChar) {
            if (this.getText().length() > 0) {
                text = this.getText().toString();
                // For "Soep" this yields an accent-coloured "S" followed by "oep" in black.
                String exactNewText = "<font color=" + RecipeHelper.getAccentColorHex() + ">" + text.substring(0, 1) + "</font>";
                if (text.length() > 1) {
                    exactNewText = exactNewText + "<font color=#000000>" + text.substring(1) + "</font>";
                }

                this.setText(Html.fromHtml(exactNewText));
            }
        } else if (this.colorFirstWord && this.getText().length() > 0) {
            text = this.getText().toString();
            // For "Pasta met saus", spaceIndex is 5, so "Pasta" gets the accent colour and " met
            // saus" is black; text without a space is coloured entirely.
            int spaceIndex = text.indexOf(" ");
            if (spaceIndex == -1) {
                text = "<font color=" + RecipeHelper.getAccentColorHex() + ">" + text + "</font>";
            } else {
                // A leading space gives index 0, which is raised to 1, so the coloured part is the
                // first character (here the space) and is never empty.
                if (spaceIndex < 1) {
                    spaceIndex = 1;
                }

                String exactNewText = "<font color=" + RecipeHelper.getAccentColorHex() + ">" + text.substring(0, spaceIndex) + "</font>";
                if (text.length() > spaceIndex) {
                    exactNewText = exactNewText + "<font color=#000000>" + text.substring(spaceIndex) + "</font>";
                }
                text = exactNewText;
            }

            this.setText(Html.fromHtml(text));
        }

        // Underlining runs on the already coloured text, whose spans the SpannableString keeps, so
        // both styles show.
        if (this.underlineAll) {
            SpannableString content = new SpannableString(this.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            this.setText(content);
        } else if (this.underlineFirstWord && this.getText().length() > 0) {
            // If the text has no space, nothing is underlined.
            int firstSpacePosition = this.getText().toString().indexOf(" ");
            if (firstSpacePosition != -1) {
                SpannableString content = new SpannableString(this.getText());
                content.setSpan(new UnderlineSpan(), 0, firstSpacePosition, 0);
                this.setText(content);
            }
        }

    }
}
