// Stand-in for Realm Java's RealmResults: the rows a query found, with change listeners.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    final RealmQuery<E> query;
    final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    /**
     * A null listener is stored here; Realm Java throws IllegalArgumentException for it.
     */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public boolean deleteAllFromRealm() {
        query.realm.checkWrite();
        synchronized (query.realm.store) {
            query.realm.store.table(query.clazz).removeAll(this);
        }
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }

    void refreshLater() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<E> rows = query.run();
            clear();
            addAll(rows);
            for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
                listener.onChange(this, null);
            }
        });
    }
}
