// Stand-in for the text-decorator library (not served here): builds spans over a TextView's text.
package com.tuyenmonkey.textdecorator;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class TextDecorator {
    private final TextView textView;
    private final SpannableString text;

    private TextDecorator(TextView textView, String content) {
        this.textView = textView;
        this.text = new SpannableString(content);
    }

    public static TextDecorator decorate(TextView textView, String content) {
        return new TextDecorator(textView, content);
    }

    public TextDecorator underline(int start, int end) {
        text.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /** Colors start..end with the color resource colorRes. */
    public TextDecorator setTextColor(int colorRes, int start, int end) {
        int color = ContextCompat.getColor(textView.getContext(), colorRes);
        text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public void build() {
        textView.setText(text);
    }
}
