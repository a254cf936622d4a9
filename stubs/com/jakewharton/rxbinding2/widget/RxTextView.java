// Stand-in for RxBinding 2's com.jakewharton.rxbinding2.widget.RxTextView: the text of a TextView as an
// Observable, giving the current text on subscription and then each change; disposing removes the watcher.
package com.jakewharton.rxbinding2.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.Observable;

public final class RxTextView {

    private RxTextView() {
    }

    /**
     * RxBinding errors when subscribed off the main thread; this stub does not check.
     */
    public static Observable<CharSequence> textChanges(final TextView view) {
        return Observable.create(emitter -> {
            final TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    emitter.onNext(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            emitter.setCancellable(() -> view.removeTextChangedListener(watcher));
            view.addTextChangedListener(watcher);
            emitter.onNext(view.getText());
        });
    }
}
