// Stand-in for the ProviGen 1.x API, written for this project because no registry serves that version.
package com.tjeannin.provigen;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;
import com.tjeannin.provigen.annotation.Contract;
import com.tjeannin.provigen.annotation.Id;
import com.tjeannin.provigen.annotation.Unique;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One SQLite table per contract, served at content://authority/table[/id]; version = sum of @Contract versions. */
public class ProviGenProvider extends ContentProvider {

    private final List<Table> tables = new ArrayList<>();
    private final String databaseName;
    private final int version;
    private SQLiteOpenHelper helper;

    public ProviGenProvider(Class[] contractClasses, String databaseName) throws InvalidContractException {
        this.databaseName = databaseName;
        int sum = 0;
        for (Class<?> c : contractClasses) {
            Contract contract = c.getAnnotation(Contract.class);
            if (contract == null) {
                throw new InvalidContractException(c.getName() + " has no @Contract annotation.");
            }
            sum += contract.version();
            tables.add(new Table(c));
        }
        version = sum;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), databaseName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                onCreateDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onUpgradeDatabase(db, oldVersion, newVersion);
            }
        };
        return true;
    }

    /** Creates the table of every contract, if missing. */
    public void onCreateDatabase(SQLiteDatabase db) {
        for (Table t : tables) {
            db.execSQL(t.createSql());
        }
    }

    /** Creates missing tables and adds missing columns (without UNIQUE, which ALTER TABLE cannot add). */
    public void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Table t : tables) {
            List<String> existing = new ArrayList<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + t.name + ")", null);
            try {
                while (c.moveToNext()) {
                    existing.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase(Locale.ROOT));
                }
            } finally {
                c.close();
            }
            if (existing.isEmpty()) {
                db.execSQL(t.createSql());
                continue;
            }
            for (Map.Entry<String, String> col : t.types.entrySet()) {
                if (!existing.contains(col.getKey().toLowerCase(Locale.ROOT))) {
                    db.execSQL("ALTER TABLE " + t.name + " ADD COLUMN " + col.getKey() + " "
                            + col.getValue().replaceFirst(" UNIQUE.*", ""));
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        Table t = table(uri);
        return (t.rowId(uri) == null ? ContentResolver.CURSOR_DIR_BASE_TYPE : ContentResolver.CURSOR_ITEM_BASE_TYPE)
                + "/vnd." + t.uri.getAuthority() + "." + t.name;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Table t = table(uri);
        String id = t.rowId(uri);
        Cursor c = helper.getReadableDatabase().query(t.name, projection, where(t, id, selection),
                args(id, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Table t = table(uri);
        long rowId = helper.getWritableDatabase().insert(t.name, t.id, values);
        if (rowId == -1) {
            return null;
        }
        changed(uri, 1);
        return ContentUris.withAppendedId(t.uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Table t = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(t.name, t.id, v) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return changed(uri, count);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Table t = table(uri);
        String id = t.rowId(uri);
        return changed(uri, helper.getWritableDatabase().update(t.name, values, where(t, id, selection),
                args(id, selectionArgs)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Table t = table(uri);
        String id = t.rowId(uri);
        return changed(uri, helper.getWritableDatabase().delete(t.name, where(t, id, selection),
                args(id, selectionArgs)));
    }

    private int changed(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private Table table(Uri uri) {
        List<String> s = uri.getPathSegments();
        for (Table t : tables) {
            List<String> p = t.uri.getPathSegments();
            if (TextUtils.equals(t.uri.getAuthority(), uri.getAuthority())
                    && (s.size() == p.size() || s.size() == p.size() + 1) && s.subList(0, p.size()).equals(p)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(Table t, String id, String selection) {
        if (id == null) {
            return selection;
        }
        return t.id + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(String id, String[] selectionArgs) {
        if (id == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] a = new String[n + 1];
        a[0] = id;
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, a, 1, n);
        }
        return a;
    }

    /** A contract: its Uri, table name, id column and @Column fields (name to SQL type). */
    private static final class Table {
        final Map<String, String> types = new LinkedHashMap<>();
        String id = ProviGenBaseContract._ID;
        Uri uri;
        String name;

        Table(Class<?> c) throws InvalidContractException {
            try {
                for (Field f : c.getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (uri == null && f.isAnnotationPresent(ContentUri.class)) {
                        uri = (Uri) f.get(null);
                    }
                    Column col = f.getAnnotation(Column.class);
                    if (col == null) {
                        continue;
                    }
                    String column = (String) f.get(null);
                    if (f.isAnnotationPresent(Id.class)) {
                        id = column;
                    } else if (!types.containsKey(column)) {
                        Unique u = f.getAnnotation(Unique.class);
                        types.put(column, col.value() + (u == null ? "" : " UNIQUE ON CONFLICT " + u.value()));
                    }
                }
            } catch (IllegalAccessException | ClassCastException e) {
                throw new InvalidContractException(c.getName() + ": " + e);
            }
            if (uri == null || TextUtils.isEmpty(uri.getLastPathSegment())) {
                throw new InvalidContractException(c.getName() + " has no @ContentUri field with a path.");
            }
            name = uri.getLastPathSegment();
        }

        String rowId(Uri u) {
            return u.getPathSegments().size() > uri.getPathSegments().size() ? u.getLastPathSegment() : null;
        }

        String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (").append(id).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, String> col : types.entrySet()) {
                sql.append(", ").append(col.getKey()).append(' ').append(col.getValue());
            }
            return sql.append(')').toString();
        }
    }
}
