// Stand-in for jayfella's easing library (not served by any reachable registry), written for ChatterGames.
// Only the Penner ease-out formulas the animation states use (t = time, b = begin, c = change, d = duration).
package com.jayfella.easing;

public final class Easings {

    public enum Function { Bounce, Expo }

    public enum Action { EaseOut }

    private Easings() {
    }

    public static float ease(Function f, Action a, float t, float b, float c, float d) {
        if (f == Function.Expo) {
            // Clamped at the end so callers waiting for position == end terminate.
            return t >= d ? b + c : c * (float) (1 - Math.pow(2, -10 * t / d)) + b;
        }
        // Bounce, deliberately unclamped: a little past d it overshoots c slightly.
        t /= d;
        if (t < 1 / 2.75f) {
            return c * (7.5625f * t * t) + b;
        } else if (t < 2 / 2.75f) {
            t -= 1.5f / 2.75f;
            return c * (7.5625f * t * t + .75f) + b;
        } else if (t < 2.5f / 2.75f) {
            t -= 2.25f / 2.75f;
            return c * (7.5625f * t * t + .9375f) + b;
        }
        t -= 2.625f / 2.75f;
        return c * (7.5625f * t * t + .984375f) + b;
    }
}
