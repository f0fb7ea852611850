// Stand-in for the RadioRealButton library (not served here): a row of RadioRealButtons, one selected.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Its RadioRealButton children are numbered from 0 in order; a tap on one selects it and tells
 * the listener. No button is selected (position -1) until then.
 */
public class RadioRealButtonGroup extends LinearLayout {
    public interface OnClickedButtonListener {
        void onClickedButton(RadioRealButton button, int position);
    }

    private OnClickedButtonListener onClickedButtonListener;
    private int position = -1;

    public RadioRealButtonGroup(Context context) {
        super(context);
    }

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof RadioRealButton) {
            child.setOnClickListener(v -> {
                int clicked = buttonPosition(v);
                setPosition(clicked);
                if (onClickedButtonListener != null) {
                    onClickedButtonListener.onClickedButton((RadioRealButton) v, clicked);
                }
            });
        }
    }

    private int buttonPosition(View button) {
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == button) return n;
            if (child instanceof RadioRealButton) n++;
        }
        return -1;
    }

    public int getPosition() {
        return position;
    }

    /** Selects the button at position and unselects the others. */
    public void setPosition(int position) {
        this.position = position;
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioRealButton) child.setSelected(n++ == position);
        }
    }

    public OnClickedButtonListener getOnClickedButtonListener() {
        return onClickedButtonListener;
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        this.onClickedButtonListener = listener;
    }
}
