/*
 * The binder holds the service only weakly and does not keep it alive, so callers must check
 * serviceRef.get() for null before use.
 */
package id.pritafen.lagudiananicoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. It hands the bound screen a weak reference to
 * the service instance itself, so the screen calls the service's methods directly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
