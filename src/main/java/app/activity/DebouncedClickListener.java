package app.activity;

import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * Passes clicks through a subject and forwards only the last click of a burst to onDebouncedClick.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    /**
     * Quiet period in milliseconds; the default of 500 applies when the no-argument constructor is
     * used.
     */
    public long debounceMillis = 500;

    public d.b.q.a_2<View> clickSubject = new d.b.q.a_2<>();

    public DebouncedClickListener() {
        super();
        subscribe();
    }

    public DebouncedClickListener(long debounceMillis) {
        super();
        this.debounceMillis = debounceMillis;
        subscribe();
    }

    /**
     * Reads debounceMillis now, so changing the field later has no effect on this subscription.
     */
    public final void subscribe() {
        clickSubject
                .a(debounceMillis, TimeUnit.MILLISECONDS, d.b.j.a.a_2.a())
                .a(d.b.j.a.a_2.a())
                .a(new d.b.g_2() {
                    @Override
                    public void a(d.b.k.b_2 disposable) {
                    }

                    @Override
                    public void a(Object v) {
                        onDebouncedClick((View) v);
                    }

                    @Override
                    public void a(Throwable e) {
                    }

                    @Override
                    public void a() {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Null check keeps a click safe if the subject has been cleared.
        if (clickSubject != null) {
            clickSubject.a(v);
        }
    }

    public abstract void onDebouncedClick(View v);

    /**
     * Use this method to attach this listener to many views
     */
    public static final boolean setOnClickListeners(DebouncedClickListener clickListener, View... views) {
        // Returns false for a null listener or an empty view list; null entries are skipped.
        if (clickListener == null || views == null || views.length < 1) {
            return false;
        }

        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setOnClickListener(clickListener);
            }
        }
        return true;
    }
}
