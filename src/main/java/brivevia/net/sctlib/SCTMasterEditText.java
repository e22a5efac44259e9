/*
 * Base numeric input field whose constructors apply fixed hint and text colours, a medium text
 * appearance, a number-only input type and a grey tint on the underline; SCTExp builds its expiry
 * formatting on top of it.
 */
package brivevia.net.sctlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.TextInputEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

class SCTMasterEditText extends TextInputEditText {

    private static final String TAG = "SCTMasterEditText";
    private final Context context;

    public SCTMasterEditText(Context context) {
        this(context, null);
    }

    public SCTMasterEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public SCTMasterEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Text cannot be selected for copying.
        this.setTextIsSelectable(false);
        this.setHintTextColor(Color.parseColor("#727272"));
        this.setTextColor(Color.parseColor("#111111"));
        this.setTextAppearance(context, android.R.style.TextAppearance_Medium);

        this.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Tints the background drawable, so the underline shows in grey.
        getBackground().setColorFilter(Color.parseColor("#c3c9c9"), PorterDuff.Mode.SRC_ATOP);
    }

    public Context getMasterContext() {
        return this.context;
    }

    /**
     * Replaces the whole filter array with a single length filter, so any InputFilter set earlier
     * is dropped.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        this.setFilters(fArray);
    }
}
