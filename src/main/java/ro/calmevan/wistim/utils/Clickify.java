/*
 * Attaches a click callback to the first occurrence of a substring in a TextView's current text.
 * The text is wrapped in a Spannable when needed, and a ClickSpan that forwards to a no-argument
 * listener is set over the match. The view also gets a LinkMovementMethod so taps on spans are
 * delivered.
 */
package ro.calmevan.wistim.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**  Makes part of a TextView's text clickable. */
public class Clickify {

    /** Clickable span. */
    public static class ClickSpan extends ClickableSpan {

        public interface OnClickListener {
            void onClick();
        }

        private OnClickListener mListener;

        public ClickSpan(OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            // A null listener leaves the span inert instead of throwing.
            if (mListener != null)
                mListener.onClick();
        }
    }

    public static void on(TextView textView, String subString, ClickSpan.OnClickListener onClickListener) {
        CharSequence text = textView.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(onClickListener);

        // Only the first match is used; for example, "Terms" in "See Terms and Terms" gives start
        // 4 and end 9.
        int start = string.indexOf(subString);
        int end = start + subString.length();
        // When the substring is missing, nothing changes, not even the movement method.
        if (start == -1)
            return;

        // Text that is already Spannable is edited in place; otherwise a spannable copy gets the
        // span and is set back on the view.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(s);
        }

        // Without a LinkMovementMethod, a ClickableSpan never receives touch events.
        MovementMethod m = textView.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
