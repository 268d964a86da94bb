/*
 * Each transformer subscribes on the io scheduler and delivers results on the Android main thread.
 * Apply it with compose on a Single, Maybe or Completable.
 */
package br.com.renrabex.taxifonecliente.util;

import io.reactivex.CompletableTransformer;
import io.reactivex.MaybeTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Trabalho em io, resultado na thread principal.
 */
public class AppSchedulers {

    /**
     * A new transformer per call; T only carries the element type through unchanged.
     */
    public static <T> SingleTransformer<T, T> singleIO() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> MaybeTransformer<T, T> maybeIO() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static CompletableTransformer completableIO() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
