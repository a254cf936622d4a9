/*
 * Keeps a process-wide map from tag to a list of PublishSubjects so senders and receivers can
 * exchange events by tag. Each register call adds a new subject under its tag and returns it as
 * the caller's Observable. post pushes the content to every subject under the tag, and unregister
 * removes that subject and drops the tag once its list is empty. Class overloads use the class
 * name as the tag, so register(Foo.class) gets post(foo) only when foo's runtime class is exactly
 * Foo.
 */
package com.welbefen.kit.utils;

import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class RxBus {
    private final ConcurrentHashMap<Object, List<Subject>> mSubjectBus;

    private static final class SingletonHolder {
        static final RxBus RX_BUS = new RxBus();
    }


    public static RxBus get() {
        return SingletonHolder.RX_BUS;
    }


    private RxBus() {
        mSubjectBus = new ConcurrentHashMap<>();
    }


    @NonNull
    public <T> Observable<T> register(@NonNull Class<T> clz) {
        return register(clz.getName());
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <T> Observable<T> register(@NonNull Object tag) {
        List<Subject> subjectList = mSubjectBus.get(tag);
        if (null == subjectList) {
            subjectList = new ArrayList<>();
            mSubjectBus.put(tag, subjectList);
        }

        // A PublishSubject delivers only events posted after subscription; earlier posts are not
        // replayed.
        Subject<T> subject = PublishSubject.create();
        subjectList.add(subject);

        return subject;
    }


    public <T> void unregister(@NonNull Class<T> clz, @NonNull Observable observable) {
        unregister(clz.getName(), observable);
    }

    public void unregister(@NonNull Object tag, @NonNull Observable observable) {
        List<Subject> subjects = mSubjectBus.get(tag);
        if (null != subjects) {
            // Removes by equality, so it must be the exact Observable that register returned.
            subjects.remove(observable);
            if (subjects.isEmpty()) {
                mSubjectBus.remove(tag);
            }
        }
    }

    public void post(@NonNull Object content) {
        post(content.getClass().getName(), content);
    }

    @SuppressWarnings("unchecked")
    public void post(@NonNull Object tag, @NonNull Object content) {
        List<Subject> subjectList = mSubjectBus.get(tag);
        if (subjectList != null && !subjectList.isEmpty()) {
            // Loops over a copy so a subscriber that registers or unregisters inside onNext does
            // not alter the list being iterated.
            for (Subject subject : new ArrayList<>(subjectList)) {
                subject.onNext(content);
            }
        }
    }


}
