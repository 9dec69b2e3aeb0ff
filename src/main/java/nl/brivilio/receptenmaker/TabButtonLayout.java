/*
 * Compound tab button made of a title and a subtitle text inflated from a layout. The constructor
 * reads the texts, the subtitle size and the subtitle boldness from XML attributes, and only then
 * inflates, so the first updateViews call already has them. setActive switches between the active
 * and inactive colour lists by reapplying every property through updateViews.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabButtonLayout extends LinearLayout {
   private String titleText;
   private String subtitleText;
   private boolean subtitleBold;
   /**
    * Subtitle text size in sp, read from XML with a default of 25.
    */
   private int subtitleSize;
   /**
    * Starts false, so a new button shows the inactive colours until setActive(true) is called.
    */
   private boolean active;

   /**
    * The two-argument constructor is the one used when the view is inflated from XML.
    */
   public TabButtonLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.readAttributes(attrs);
      this.initView(context);
   }

   private void readAttributes(AttributeSet attrs) {
      TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs,
          R.styleable.TabButtonLayout);
      // The subtitle size defaults to 25 and bold to false.
      this.titleText = typedArray.getString(R.styleable.TabButtonLayout_titleText);
      this.subtitleText = typedArray.getString(R.styleable.TabButtonLayout_subtitleText);
      this.subtitleSize = typedArray.getInt(R.styleable.TabButtonLayout_subtitleSize, 25);
      this.subtitleBold = typedArray.getBoolean(R.styleable.TabButtonLayout_subtitleBold, false);
      // The TypedArray is released only after all four values have been read from it.
      typedArray.recycle();
   }

   private void initView(Context context) {
      // Attaches tab_button's children to this layout, so the findViewById calls below find the
      // title and subtitle views.
      inflate(this.getContext(), R.layout.tab_button, this);
      RecipeHelper.applyFontToViews(this.getContext(), false, findViewById(R.id.TabButtonTitle));
      this.updateViews();
   }

   /**
    * Sets every property rather than adding anything, so calling it again after a change just
    * refreshes the views.
    */
   protected void updateViews() {
      TextView titleView = findViewById(R.id.TabButtonTitle);
      titleView.setText(this.titleText);
      TextView textView = findViewById(R.id.TabButtonText);
      textView.setText(this.subtitleText);
      // In sp, so the subtitle scales with the user's font size setting.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.subtitleSize);
      RecipeHelper.applyIconFont(this.getContext(), textView, this.subtitleBold);
      if (this.active) {
         textView.setTextColor(this.getResources().getColorStateList(R.color.tab_button_text_active));
         titleView.setTextColor(this.getResources().getColorStateList(R.color.tab_button_title_active));
      } else {
         textView.setTextColor(this.getResources().getColorStateList(R.color.tab_button_text_inactive));
         titleView.setTextColor(this.getResources().getColorStateList(R.color.tab_button_title_inactive));
      }

   }

   protected void setActive(boolean active) {
      this.active = active;
      this.updateViews();
   }
}
