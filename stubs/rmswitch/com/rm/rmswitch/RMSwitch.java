// Stand-in for the RMSwitch library (not served here): a framework Switch that tells its observers on every change.
package com.rm.rmswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public class RMSwitch extends Switch {
    public interface RMSwitchObserver {
        void onCheckStateChange(RMSwitch switchView, boolean isChecked);
    }

    private final List<RMSwitchObserver> observers = new ArrayList<>();

    public RMSwitch(Context context) {
        this(context, null);
    }

    public RMSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A tap toggles (CompoundButton.performClick) and setChecked both land here on a change.
        super.setOnCheckedChangeListener((button, checked) -> {
            for (RMSwitchObserver observer : observers) {
                observer.onCheckStateChange(this, checked);
            }
        });
    }

    public void addSwitchObserver(RMSwitchObserver observer) {
        observers.add(observer);
    }
}
