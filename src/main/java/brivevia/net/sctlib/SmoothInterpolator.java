/*
 * Quintic ease-out curve, 1 + (v − 1)^5, going from 0 to 1 and slowing near the end.
 */
package brivevia.net.sctlib;

import android.view.animation.Interpolator;

class SmoothInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float v) {
        float shifted = v - 1.0F;
        return shifted * shifted * shifted * shifted * shifted + 1.0F;
    }
}
