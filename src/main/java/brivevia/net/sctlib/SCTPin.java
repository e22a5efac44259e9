/*
 * Masked PIN field that is capped at four characters. As soon as the text reaches four characters,
 * it calls the registered SCTCardValidateListener's onSuccess with itself, and getPinNo then
 * returns the entered text. setSCTCardValidateListener must be called before input can reach four
 * characters, because onTextChanged calls the listener directly.
 */
package brivevia.net.sctlib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

class SCTPin extends SCTMasterEditText implements TextWatcher {
    private static final String TAG = "SCTPin";
    private final int maxLength = 4;

    private SCTCardValidateListener listener;

    public void setSCTCardValidateListener(SCTCardValidateListener listener) {
        this.listener = listener;
    }

    public SCTPin(Context context) {
        this(context, null);
    }

    public SCTPin(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public SCTPin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Limits input to four characters, the same length that onTextChanged waits for.
        setMaxLength(maxLength);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Fires on each change that leaves exactly four characters, so deleting one digit and
        // retyping it calls onSuccess again.
        if (text.length() == maxLength) {
            listener.onSuccess(this);
        }
    }

    public String getPinNo() {
        return getText().toString();
    }
}
