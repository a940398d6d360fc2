// Stand-in for Realm Java: each Realm file keeps its rows as JSON in the app's files folder.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();
    static final Map<File, Store> stores = new HashMap<>();
    static File filesDir;
    final Store store;
    boolean inTransaction;

    Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (stores) {
            Store store = stores.get(configuration.file);
            if (store == null) {
                stores.put(configuration.file, store = new Store(configuration.file));
            }
            return new Realm(store);
        }
    }

    public void beginTransaction() {
        // No write lock or nesting check here; Realm waits for other threads' writes and throws if
        // this instance is already in a transaction.
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        store.save();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite();
        // Realm's managed copy rejects field changes outside a transaction; this returned object
        // is the stored row itself and takes any change unchecked.
        E copy = (E) gson.fromJson(gson.toJsonTree(object), object.getClass());
        synchronized (store) {
            store.table((Class<E>) object.getClass()).add(copy);
        }
        return copy;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Does nothing here; Realm counts open instances and frees the file when the last one closes.
     */
    @Override
    public void close() {
    }

    void checkWrite() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** The rows of one Realm file, shared by every Realm instance opened on it. */
    static final class Store {
        final File file;
        final JsonObject json;
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final List<RealmResults<?>> liveResults = new ArrayList<>();

        Store(File file) {
            this.file = file;
            JsonObject loaded = new JsonObject();
            if (file.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    loaded = gson.fromJson(reader, JsonObject.class);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            json = loaded;
        }

        @SuppressWarnings("unchecked")
        synchronized <E> List<E> table(Class<E> clazz) {
            List<Object> rows = tables.get(clazz);
            if (rows == null) {
                tables.put(clazz, rows = new ArrayList<>());
                if (json.has(clazz.getName())) {
                    for (JsonElement row : json.getAsJsonArray(clazz.getName())) {
                        rows.add(gson.fromJson(row, clazz));
                    }
                }
            }
            return (List<E>) rows;
        }

        synchronized void save() {
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                json.add(table.getKey().getName(), gson.toJsonTree(table.getValue()));
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                gson.toJson(json, writer);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (RealmResults<?> results : liveResults) {
                results.refreshLater();
            }
        }
    }
}
