/*
 * Captures the activity, the value next, and the views and card of one pack-reveal step when it is
 * constructed. When run, it passes all of them unchanged, in constructor order, to the static
 * MainActivity.revealStep. It can therefore be handed anywhere a Runnable is accepted, and the
 * step it starts uses exactly the references stored here. All fields are final, so a new instance
 * is needed for each set of values.
 */
package com.melrizo.app;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Named Runnable for MainActivity pack-reveal tap steps. */
public final class MainActivityRevealRunnable implements Runnable {

    public final MainActivity activity;
    public final int next;
    public final FrameLayout tapZone;
    public final View firstCard;
    public final LinearLayout secondRow;
    public final Cards.Card card;
    public final TextView hint;
    public final View left;
    public final View right;
    public final LinearLayout bigRow;
    public final FrameLayout lastTapZone;
    public final MainActivity.FxBurstView lastBurst;

    public MainActivityRevealRunnable(
            MainActivity activity,
            int next,
            FrameLayout tapZone,
            View firstCard,
            LinearLayout secondRow,
            Cards.Card card,
            TextView hint,
            View left,
            View right,
            LinearLayout bigRow,
            FrameLayout lastTapZone,
            MainActivity.FxBurstView lastBurst
    ) {
        this.activity = activity;
        this.next = next;
        this.tapZone = tapZone;
        this.firstCard = firstCard;
        this.secondRow = secondRow;
        this.card = card;
        this.hint = hint;
        this.left = left;
        this.right = right;
        this.bigRow = bigRow;
        this.lastTapZone = lastTapZone;
        this.lastBurst = lastBurst;
    }

    /**
     * Does no work of its own. Every argument is the field stored at construction, in the same
     * order as the constructor parameters.
     */
    @Override
    public final void run() {
        MainActivity.revealStep(
                activity,
                next,
                tapZone,
                firstCard,
                secondRow,
                card,
                hint,
                left,
                right,
                bigRow,
                lastTapZone,
                lastBurst);
    }
}
