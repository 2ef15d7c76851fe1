// Small replacement for the LitePal library (org.litepal 1.x), which is not served here.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base of the models: one table per class (its simple name), one column per mapped field, plus id. */
public class DataSupport {

    /** Inserts the object, or updates its row when it was already saved or found. */
    public boolean save() {
        // Whether the object counts as saved comes from the model's own id field, so a model
        // without one is inserted again on every save; LitePal keeps that id in the base class
        // itself.
        long id = getBaseId();
        if (id > 0) {
            return update(id) > 0;
        }
        id = LitePal.getDatabase().insert(getClass().getSimpleName(), null, values());
        setBaseId(id);
        return id != -1;
    }

    public int update(long id) {
        return LitePal.getDatabase().update(getClass().getSimpleName(), values(), "id = ?", new String[]{String.valueOf(id)});
    }

    /** conditions: a where clause and its arguments; none updates every row. */
    public int updateAll(String... conditions) {
        // Every mapped field is written, default and null values included, whereas LitePal's
        // updateAll skips fields still at their defaults unless setToDefault names them.
        return LitePal.getDatabase().update(getClass().getSimpleName(), values(), clause(conditions), args(conditions));
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePal.getDatabase().delete(modelClass.getSimpleName(), clause(conditions), args(conditions));
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null);
    }

    public static int count(Class<?> modelClass) {
        return (int) DatabaseUtils.queryNumEntries(LitePal.getDatabase(), modelClass.getSimpleName());
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String order, String limit) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePal.getDatabase().query(modelClass.getSimpleName(), null,
                clause(conditions), args(conditions), null, null, order, limit)) {
            while (cursor.moveToNext()) {
                T o = modelClass.getDeclaredConstructor().newInstance();
                for (Field f : LitePal.columns(modelClass)) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (cursor.isNull(i)) continue;
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(o, cursor.getString(i));
                    else if (t == boolean.class || t == Boolean.class) f.set(o, cursor.getInt(i) != 0);
                    else if (t == int.class || t == Integer.class) f.set(o, cursor.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(o, cursor.getLong(i));
                    else if (t == double.class || t == Double.class) f.set(o, cursor.getDouble(i));
                    else f.set(o, cursor.getFloat(i));
                }
                ((DataSupport) o).setBaseId(cursor.getLong(cursor.getColumnIndex("id")));
                list.add(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** Booleans go in as 0/1, other values as text that the column type converts. */
    private ContentValues values() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : LitePal.columns(getClass())) {
                Object v = f.get(this);
                if (v instanceof Boolean) values.put(f.getName(), (Boolean) v ? 1 : 0);
                else values.put(f.getName(), v == null ? null : v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** The model's own long field `id`, if it declares one. */
    private Field idField() {
        try {
            Field f = getClass().getDeclaredField("id");
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private long getBaseId() {
        try {
            Field f = idField();
            return f == null ? 0 : f.getLong(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void setBaseId(long id) {
        try {
            Field f = idField();
            if (f != null) f.setLong(this, id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
