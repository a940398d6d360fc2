// Stand-in for Realm Java's RealmQuery: filters and sorts one model's rows by its declared fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final Realm realm;
    final Class<E> clazz;
    final List<Predicate<E>> filters = new ArrayList<>();
    Comparator<E> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName);
        filters.add(row -> Objects.equals(get(field, row), value));
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        Field field = field(fieldName);
        filters.add(row -> get(field, row) != null && ((Date) get(field, row)).after(value));
        return this;
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        Field field = field(fieldName);
        filters.add(row -> get(field, row) != null && !((Date) get(field, row)).before(value));
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = field(fieldName);
        Comparator<Object> values = Comparator.nullsFirst((a, b) -> ((Comparable<Object>) a).compareTo(b));
        Comparator<E> rows = (a, b) -> values.compare(get(field, a), get(field, b));
        order = sortOrder == Sort.DESCENDING ? rows.reversed() : rows;
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(this);
        results.addAll(run());
        return results;
    }

    /** Delivers the rows, and again after each commit to the file, to the change listeners on the main thread. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(this);
        synchronized (realm.store) {
            realm.store.liveResults.add(results);
        }
        results.refreshLater();
        return results;
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> run() {
        List<E> rows = new ArrayList<>();
        synchronized (realm.store) {
            for (E row : realm.store.table(clazz)) {
                if (filters.stream().allMatch(filter -> filter.test(row))) {
                    rows.add(row);
                }
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    /**
     * Looks only at fields declared on the class itself, so dotted link paths that Realm Java
     * accepts, such as "owner.name", throw here.
     */
    Field field(String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
    }

    static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
