/*
 * Animates the height of one collapsible panel on the settings screen. On each ValueAnimator frame
 * it writes the current integer value as the layout height of the panel that viewId selects.
 */
package app.diary.symptom;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import com.zenrenor.mpatchandroidapp.R;

public class HeightAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SettingsFragment fragment;
    public final int viewId;

    public HeightAnimatorUpdateListener(SettingsFragment fragment, int viewId) {
        this.fragment = fragment;
        this.viewId = viewId;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast only works when the animator was built from int values, such as with
        // ValueAnimator.ofInt. A float animator would throw ClassCastException here.
        int value = (int) animation.getAnimatedValue();
        // A viewId outside the four handled ids changes no panel. Passing the params back through
        // setLayoutParams is what makes the panel lay out again at the new height.
        switch (viewId) {
            case R.id.app_info: {
                ViewGroup.LayoutParams layoutParams = fragment.appInfoExpend.getLayoutParams();
                layoutParams.height = value;
                fragment.appInfoExpend.setLayoutParams(layoutParams);
                break;
            }
            case R.id.device_info: {
                ViewGroup.LayoutParams lp = fragment.deviceInfoExpend.getLayoutParams();
                lp.height = value;
                fragment.deviceInfoExpend.setLayoutParams(lp);
                break;
            }
            case R.id.privacy_policy_info: {
                ViewGroup.LayoutParams lp = fragment.privacyPolicyInfoExpend.getLayoutParams();
                lp.height = value;
                fragment.privacyPolicyInfoExpend.setLayoutParams(lp);
                break;
            }
            case R.id.opensource_info: {
                ViewGroup.LayoutParams lp = fragment.opensourceInfoExpend.getLayoutParams();
                lp.height = value;
                fragment.opensourceInfoExpend.setLayoutParams(lp);
                break;
            }
        }
    }
}
