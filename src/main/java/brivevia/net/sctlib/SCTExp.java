/*
 * Turns a numeric field into an expiry-date input that reformats each edit into "M/", "MM/" or
 * "MM/YY" as the user types. On each change a private TextWatcher removes itself and strips the
 * slash. It then splits the digits into month and year, rebuilds the text with applyChange, places
 * the cursor and adds itself back. Detaching first keeps its own setText from re-entering
 * onTextChanged. After every edit check compares the date with today, stores the result in valid
 * and notifies the listener when it passes. The length limit switches between 4 and 5 characters
 * as the month gains or loses its second digit.
 */
package brivevia.net.sctlib;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Calendar;

/**
 * Input field for a card expiry date in MM/YY form.
 */
class SCTExp extends SCTMasterEditText {

    private static final String TAG = "SCTExp";
    /**
     * Length limit while the month is a single digit, enough for "1/25".
     */
    private final static int dateLimit = 4;
    /**
     * Length limit once the month has two digits, enough for "12/25".
     */
    private final static int maxLength = 5;
    private final Context context;
    private SCTCardValidateListener listener;
    private SCTExpTextWatcher watcher;
    /**
     * Recomputed after every edit by check.
     */
    private Boolean valid = false;

    public SCTExp(Context context) {
        this(context, null);
    }

    public SCTExp(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public SCTExp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        setMaxLength(maxLength);

        watcher = new SCTExpTextWatcher();
        addTextChangedListener(watcher);
    }

    public Boolean getValid() {
        return valid;
    }

    public void setSCTCardValidateListener(SCTCardValidateListener listener) {
        this.listener = listener;
    }

    /**
     * Examples: ("1", "") gives "1/", ("12", "25") gives "12/25", and an empty month gives ""
     * whatever the year.
     */
    private String applyChange(String month, String year) {
        String date = "";
        if (!TextUtils.isEmpty(month)) {
            date = month;
            if (year != null && !year.isEmpty()) {
                date = date.concat("/").concat(year);
            } else {
                date = date.concat("/");
            }
        }

        return date;
    }

    private Boolean check(String month, String year) {
        Boolean status = false;

        if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(year)) {
            Calendar calendar = Calendar.getInstance();

            int curYear = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, so in March curMonth is 2.
            int curMonth = calendar.get(Calendar.MONTH);

            // A two-digit year such as "27" is read as 2027.
            int tYear = Integer.valueOf(year) + 2000;
            int tMonth = Integer.valueOf(month);

            if (tYear < curYear) {
                status = false;
            } else if (curYear == tYear) {
                // In the current year the entered month must exceed the zero-based current month,
                // so in March (curMonth 2) month 3 passes and month 2 fails.
                if (tMonth > curMonth) {
                    status = true;
                } else {
                    status = false;
                }

            } else {
                // A later year accepts any month from 1 to 12.
                if (tMonth >= 13 || tMonth < 1) {
                    status = false;
                } else {
                    status = true;
                }
            }
        }

        return status;
    }

    public String getDateYear() {
        return this.getText().toString();
    }

    private class SCTExpTextWatcher implements TextWatcher {
        String year = "";
        String month = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Detached while the text is rewritten, since setText would otherwise call this method
            // again.
            SCTExp.this.removeTextChangedListener(watcher);
            Log.i(TAG, "onTextChanged: s: " + s);

            int fsIndex = s.toString().indexOf("/");
            int cursorPosition = start;

            String od = s.toString();
            String data = od.replace("/", "");

            // More characters inserted than removed means typing; otherwise it is a deletion or
            // same-length replacement.
            if (before < count) {
                manageYearAndMonth(data, fsIndex, start);

                Log.i(TAG, "onTextChanged: month: " + month);
                Log.i(TAG, "onTextChanged: year: " + year);

                String date = applyChange(month, year);
                SCTExp.this.setText(date);

                if (!TextUtils.isEmpty(date)) {
                    // Trace: "1/" with "2" typed at index 1 gives s "12/", start 1, fsIndex 2,
                    // month "12", so the cursor goes to 3, past the slash.
                    boolean slashAfterEdit = fsIndex > start;
                    boolean monthAboveOne = convert(month) > 1;
                    boolean leadingZero = data.startsWith("0");

                    if ((monthAboveOne || leadingZero) & slashAfterEdit) {
                        cursorPosition = start + 2;
                    } else {
                        cursorPosition = start + 1;
                    }

                    SCTExp.this.setSelection(cursorPosition);
                    // Widens to five characters only once the month has two digits.
                    SCTExp.this.setMaxLength((month.length() == 2) ? maxLength : dateLimit);
                }
            } else {
                manageYearAndMonth(data, fsIndex, start);

                boolean startsWith12 = data.startsWith("12");
                boolean startsWith11 = data.startsWith("11");
                boolean startsWith10 = data.startsWith("10");
                boolean startsWith0 = data.startsWith("0");
                boolean noYear = year.isEmpty();

                boolean twoDigitMonth = startsWith12 | startsWith11 | startsWith10 | startsWith0;

                // A deletion left a month that may take two digits and no year, so only the month
                // is kept.
                if (twoDigitMonth & noYear) {
                    //Month should contain month only
                    try {
                        int pos = month.length();

                        month = month.substring(0, pos);
                        year = "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        month = "";
                        year = "";
                    }

                    // A lone "0" month is cleared, leaving the field empty.
                    if (month.equalsIgnoreCase("0")) {
                        month = "";
                    }

                    String date;
                    // For "01" the cursor stays at the edit point; otherwise it steps back one,
                    // clamped at zero.
                    if (month.equalsIgnoreCase("01")) {
                        date = applyChange(month, year);
                        SCTExp.this.setText(date);
                        SCTExp.this.setSelection(start);
                    } else {
                        date = applyChange(month, year);
                        SCTExp.this.setText(date);
                        SCTExp.this.setSelection(Math.max(start - 1, 0));
                    }
                } else {
                    String date = applyChange(month, year);
                    SCTExp.this.setText(date);
                    SCTExp.this.setSelection(cursorPosition);
                }
            }

            // The assignment inside the condition stores the check result in valid before testing
            // it.
            if (valid = check(month, year)) {
                listener.onSuccess(SCTExp.this);
            }

            SCTExp.this.addTextChangedListener(watcher);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * A single digit is the month. Data starting with 0, 10, 11 or 12 splits at two digits.
         * Otherwise the first digit is the month and the rest is the year, so typing "1" then "3"
         * gives "1/3".
         */
        private void manageYearAndMonth(String data, int fsIndex, int start) {

            if (data.length() == 1) {
                month = data;
                year = "";
            } else if (!data.startsWith("12") && !data.startsWith("11") && !data.startsWith("10") && !data.startsWith("0")) {
                // Deleting the last digit clears both parts.
                if (data.length() == 0) {
                    month = "";
                    year = "";
                } else {
                    month = data.substring(0, 1);
                    year = data.substring(month.length(), data.length());
                }
            } else {
                // Splits at two digits when the slash lay after the edit point with no year yet,
                // or when more than two digits exist; otherwise the current month length is kept.
                if ((fsIndex > start && TextUtils.isEmpty(year)) || data.length() > 2) {
                    month = data.substring(0, 2);
                    year = data.substring(2, data.length());
                } else {
                    year = data.substring(month.length(), data.length());
                }
            }
        }

        /**
         * Returns 0 for an empty or non-numeric month, so monthAboveOne stays false in that case.
         */
        private int convert(String month) {
            int num = 0;

            try {
                num = Integer.valueOf(month);
            } catch (Exception e) {

            }

            return num;
        }
    }
}
