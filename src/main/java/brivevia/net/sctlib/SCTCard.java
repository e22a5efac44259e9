/*
 * An EditText for a 16-digit card number that puts the digits in groups of four as the user types
 * and keeps a copy of the digits with the spaces removed. Its own text watcher rewrites the text
 * and moves the cursor past the added spaces. Once 16 digits are present it runs a Luhn check. A
 * passing number triggers the listener's onSuccess, which moves focus on; a failing number shakes
 * the field and shows an error. setSCTCardValidateListener must be called before a full number is
 * entered.
 */
package brivevia.net.sctlib;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

class SCTCard extends SCTMasterEditText {

    private static final int cardLength = 16;
    /**
     * Sixteen digits plus three separating spaces, so "1234 5678 9012 3456" is exactly 19
     * characters.
     */
    private static final int maxLength = cardLength+3;
    private static final String TAG = "SCTCard";
    private SCTCardValidateListener listener;
    private Context context;

    /**
     * A digits-only copy of the text, updated on every edit and read by PaymentFragment.
     */
    private String unMaskedCardNo = "";
    private SCTCardTextWatcher watcher;

    public SCTCard(Context context) {
        this(context, null);
    }

    public SCTCard(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public SCTCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setMaxLength(maxLength);
        watcher = new SCTCardTextWatcher();
        addTextChangedListener(watcher);
    }

    public void setSCTCardValidateListener(SCTCardValidateListener listener) {
        this.listener = listener;
    }

    // Luhn checksum
    private boolean luhnCheck(String ccNumber) {
        boolean flag = true;
        int sum = 0;
        boolean alternate = false;
        // From the rightmost digit, every second digit is doubled, and a doubled value above 9
        // becomes the sum of its digits (14 gives 5); for 4111111111111111 the sum is 30, which
        // passes.
        for (int i = ccNumber.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(ccNumber.substring(i, i + 1));
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        if (sum % 10 != 0)
            flag = false;

        return flag;
    }

    public String getUnMaskedCardNo() {
        return unMaskedCardNo;
    }

    private class SCTCardTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Boolean shouldAdvance = true;
            setTextColor(Color.BLACK);
            setError(null);
            // The watcher is removed while setText rewrites the text, so that change does not run
            // this method again; it is added back at the end.
            removeTextChangedListener(watcher);
            unMaskedCardNo = s.toString().replace(" ", "");
            int lengthCardNo = unMaskedCardNo.length();

            // On insertion the cursor skips any added space, so typing a fifth digit at index 4
            // turns "1234" into "1234 5" and puts the cursor at 6.
            if (before < count) {
                setText(formatCard());
                setSelection((start == 4 || start == 9 || start == 14) ? start + 2 : start + 1);
            } else {
                setText(formatCard());
                // When deleting right after a space (start 5, 10 or 15) the cursor moves back one;
                // deleting at 4, 9 or 14 only sets the colour and skips validation.
                setSelection((start == 5 || start == 10 || start == 15) ? start - 1 : start);
                shouldAdvance = !(start == 4 || start == 9 || start == 14);
            }

            if (!shouldAdvance) {
                // The text is black only for a full, Luhn-valid number; anything else is red.
                setTextColor(lengthCardNo == cardLength ? (luhnCheck(unMaskedCardNo) ? Color.BLACK : Color.RED) : Color.RED);
            } else {
                // Validation runs only at 16 digits: a passing number moves focus through the
                // listener, and a failing one shakes and shows an error.
                if (lengthCardNo == cardLength)
                    if (luhnCheck(unMaskedCardNo)) {
                        if (listener == null) {
                            // A full, valid number with no listener set throws here.
                            throw new RuntimeException(context.toString()
                                    + " must implement SCTCardValidateListener before using any of its methods");
                        } else
                            listener.onSuccess(SCTCard.this);
                    } else {
                        showErrorAnimation();
                        setError("Invalid Card Number");
                        setTextColor(Color.RED);
                    }
            }
            addTextChangedListener(watcher);
        }

        private void showErrorAnimation(){
            // Shakes the field with a 10 px sideways sweep and a ±0.1 degree rotation, each
            // lasting 100 ms, reversed and repeated 3 times for 4 passes.
            AnimationSet animationSet = new AnimationSet(true);
            TranslateAnimation translateAnimation = new TranslateAnimation(-10,10,0,0);
            translateAnimation.setInterpolator(new SmoothInterpolator());
            translateAnimation.setRepeatMode(Animation.REVERSE);
            translateAnimation.setRepeatCount(3);
            translateAnimation.setDuration(100);

            RotateAnimation rotateAnimation = new RotateAnimation(-0.1f,0.1f,0.5f,0.5f);
            rotateAnimation.setDuration(100);
            rotateAnimation.setRepeatCount(3);
            rotateAnimation.setStartOffset(10);
            rotateAnimation.setInterpolator(context,android.R.anim.bounce_interpolator);
            rotateAnimation.setRepeatMode(Animation.REVERSE);

            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(rotateAnimation);
            startAnimation(animationSet);
        }

        // Groups the digits in blocks of four separated by spaces
        private String formatCard() {
            String mask = "";
            // Each pass rebuilds the whole string and only the last pass counts, so "1234567890"
            // gives "1234 5678 90" and an empty input gives an empty string.
            for (int i = 1; i <= unMaskedCardNo.length(); i++) {
                if (i <= 4) {
                    mask = unMaskedCardNo;
                } else if (i > 4 && i <= 8) {
                    mask = unMaskedCardNo.substring(0, 4).concat(" ")
                            .concat(unMaskedCardNo.substring(4, i));
                } else if (i > 8 && i <= 12) {
                    mask = unMaskedCardNo.substring(0, 4).concat(" ")
                            .concat(unMaskedCardNo.substring(4, 8)).concat(" ")
                            .concat(unMaskedCardNo.substring(8, i));
                } else if (i > 12) {
                    mask = unMaskedCardNo.substring(0, 4).concat(" ")
                            .concat(unMaskedCardNo.substring(4, 8)).concat(" ")
                            .concat(unMaskedCardNo.substring(8, 12)).concat(" ")
                            .concat(unMaskedCardNo.substring(12, i));
                }
            }
            return mask;

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
