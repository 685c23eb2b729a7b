/*
 * Turns a burst of clicks into a single call. onClick pushes each clicked view into a subject. A
 * subscription made in the constructor waits until no click has arrived for debounceMillis, then
 * passes the last view to onDebouncedClick on the Android main thread. The subscription is made
 * once per instance, so the delay in force is the one set when the constructor ran. A static
 * helper attaches one instance to several views.
 */
package app.activity;

import android.view.View;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public abstract class DebouncedClickListener implements View.OnClickListener {

    /**
     * Quiet period in milliseconds. subscribe reads it when the constructor runs, so assigning it
     * later does not change the delay.
     */
    public long debounceMillis = 500;

    public PublishSubject<View> clickSubject = PublishSubject.create();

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
     * Example with the default 500 ms: clicks at 0, 200 and 400 ms give one call at about 900 ms,
     * carrying the view clicked at 400 ms. Each call to this method adds another subscription, and
     * each subscription calls onDebouncedClick.
     */
    public final void subscribe() {
        clickSubject
                .debounce(debounceMillis, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object v) {
                        onDebouncedClick((View) v);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Only feeds the subject; the real handling happens later in onDebouncedClick on the main
     * thread.
     */
    @Override
    public void onClick(View v) {
        if (clickSubject != null) {
            clickSubject.onNext(v);
        }
    }

    public abstract void onDebouncedClick(View v);

    /**
     * Use this method to attach this listener to many views
     */
    public static final boolean setOnClickListeners(DebouncedClickListener clickListener, View... views) {
        // Returns false and attaches nothing when the listener or the array is null or the array
        // is empty. Null entries inside the array are skipped, and the result is still true.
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
