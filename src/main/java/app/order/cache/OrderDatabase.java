/*
 * Stores payment order records in a private SQLite file, one row per order keyed by the order id,
 * and answers which of the current user's orders are still pending. The constructor builds the SQL
 * strings, makes sure the file exists, then either creates the table or purges expired rows; that
 * outcome fixes the ready flag that every public operation checks through isUsable. Each operation
 * opens its own connection through openForRead or openForWrite, runs one statement (writes inside
 * a transaction) and closes the connection again. A shared fair read/write lock guards only the
 * opening of a connection.
 */
package app.order.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.core.pay.RechargeConfig;
import app.core.pay.SdkContext;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OrderDatabase {
    // Order lifetime in milliseconds.
    private final int expiryMillis;
    private final String createTableSql;
    private final String insertSql;
    private final String querySql;

    private final File dbFile;
    private final boolean ready;

    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    public OrderDatabase(String dbName) {
        expiryMillis = RechargeConfig.getInstance().getOrderLifetime() * 60 * 60 * 1000;
        // Column order here is the order the twelve positional placeholders of insertSql bind to,
        // because the insert names no columns, so the values from toBindArgs must follow it;
        // porder is the primary key.
        createTableSql =
                "CREATE TABLE " + PayConstants.TABLE_NAME + " (" +
                        "uid" + " VARCHAR(32), " +
                        "uname" + " VARCHAR(64), " +
                        "gname" + " VARCHAR, " +
                        "gunion" + " VARCHAR(16), " +
                        "server" + " VARCHAR(8), " +
                        "ctype" + " VARCHAR(8), " +
                        "mark" + " VARCHAR(32), " +
                        "pmoney" + " VARCHAR(8), " +
                        "subject" + " VARCHAR, " +
                        "ptime" + " VARCHAR(64), " +
                        "porder" + " VARCHAR(32) PRIMARY KEY, " +
                        "state" + " INTEGER)";
        // OR IGNORE turns adding an order whose porder is already stored into a silent no-op that
        // keeps the first row.
        insertSql = "INSERT OR IGNORE INTO " + PayConstants.TABLE_NAME +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        querySql = "SELECT * FROM " + PayConstants.TABLE_NAME;

        // A missing file aborts construction with an exception, while a table failure below only
        // leaves ready false so later operations quietly do nothing.
        dbFile = createDbFile(dbName);

        if (dbFile == null) {
            throw new SQLException("Create order database failed!");
        }

        boolean ready = false;

        try {
            ready = initTable();
        } catch (SQLException e) {
            Logger.logVerbose("Init database error: " + e.getMessage());
        }

        this.ready = ready;
    }

    /**
     * Init database's table and clean expired order records.
     *
     * @return True if table is ok, otherwise false.
     * @throws SQLException
     */
    private boolean initTable() throws SQLException {
        boolean ready = false;

        Cursor c;

        SQLiteDatabase writable;
        // Table work happens only when a writable, open, non-read-only connection is obtained;
        // otherwise the method returns false.
        if ((writable = openForWrite()) != null && writable.isOpen() && !writable.isReadOnly()) {
            // sqlite_master is checked for the table name: an existing table has its expired rows
            // purged, a missing one is created.
            if ((c = writable.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '"
                    + PayConstants.TABLE_NAME + "'", null)) != null) {
                // Rows whose ptime is below the current time minus expiryMillis are deleted, with
                // the cutoff bound as a string argument.
                if (c.getCount() > 0) {
                    // clean expired orders.
                    int deletion = writable.delete(
                            PayConstants.TABLE_NAME,
                            "ptime<?",
                            new String[]{String.valueOf(System.currentTimeMillis() - expiryMillis)});

                    Logger.logVerbose("Remove" + deletion + " expired order");
                } else {
                    writable.execSQL(createTableSql);
                }
                c.close();
            } else {
                writable.execSQL(createTableSql);
            }

            // The connection is closed here, so each later operation must open its own.
            writable.close();
            ready = true;
        }

        Logger.logVerbose("sampleSDK.db is ready?: " + ready);

        return ready;
    }

    /**
     * Get condition sql sentence to identify orders by current user.
     *
     * @return Condition sql sentence, with one parameter for the user id.
     */
    private final String currentUserCondition() {
        // The trailing space lets queryUnfinished append "AND (...)" directly after the single uid
        // parameter.
        return "uid=? ";
    }

    /**
     * Execute sql query sentence and get the result.
     *
     * @param condition Query condition.
     * @param params    Params for condition.
     * @return Queried order records.
     */
    private OrderRecord[] queryOrders(String condition, String[] params) {
        Logger.logVerbose(condition);
        Cursor c;

        // Stays null when the connection is unusable or the cursor is null, so callers must tell
        // null apart from an empty array.
        OrderRecord[] result = null;
        SQLiteDatabase readable;

        if (isUsable(readable = openForRead())) {
            // Rows come back newest first by ptime, and the array keeps that order.
            if ((c = readable.rawQuery(
                    querySql + " " + condition + " " +
                            "ORDER BY ptime DESC",
                    params)) != null) {
                // The array is sized from the cursor count and filled in step with moveToNext, one
                // record per row.
                result = new OrderRecord[c.getCount()];

                int i = 0;
                OrderRecord one;
                while (c.moveToNext()) {
                    // Columns are looked up by name, so this mapping does not depend on the column
                    // order of the table.
                    one = new OrderRecord(
                            c.getString(c.getColumnIndex("uid")),
                            c.getString(c.getColumnIndex("uname")),
                            c.getString(c.getColumnIndex("gname")),
                            c.getString(c.getColumnIndex("gunion")),
                            c.getString(c.getColumnIndex("server")),
                            c.getString(c.getColumnIndex("ctype")),
                            c.getString(c.getColumnIndex("mark")),
                            c.getString(c.getColumnIndex("pmoney")),
                            c.getString(c.getColumnIndex("subject")),
                            c.getString(c.getColumnIndex("ptime")),
                            c.getString(c.getColumnIndex("porder")),
                            c.getInt(c.getColumnIndex("state")));

                    result[i++] = one;
                }
                c.close();
            }
            readable.close();
        }

        return result;
    }

    /**
     * Database is ready and opened.
     *
     * @param db SQLiteDatabase object.
     * @return True if database ready, otherwise false.
     */
    private boolean isUsable(SQLiteDatabase db) {
        // Needs both the ready flag fixed in the constructor and a connection that actually
        // opened.
        return ready && db != null && db.isOpen();
    }

    /**
     * Create database file.
     *
     * @param name Database file name.
     * @return {@link File} object if file is created successfully, otherwise null.
     */
    private File createDbFile(String name) {
        File dbFile;
        File parent = SdkContext.getAppContext().getDir("databases", Context.MODE_PRIVATE);
        // When the directory neither exists nor can be made, null is returned and the constructor
        // throws.
        if (!parent.exists() && !parent.mkdirs()) {
            return null;
        }

        dbFile = new File(parent.getAbsoluteFile() + File.separator + name);
        if (!dbFile.exists()) {
            boolean created;
            try {
                created = dbFile.createNewFile();
            } catch (IOException e) {
                Logger.logVerbose(e.getMessage());
                return null;
            }
            // An existing file is reused as is; a failed creation yields null, just as an
            // IOException does.
            dbFile = created ? dbFile : null;
        }

        return dbFile;
    }

    /**
     * Get readable {@link SQLiteDatabase}
     *
     * @return SQLiteDatabase object.
     */
    private SQLiteDatabase openForRead() {
        // The lock is held only while the file is opened and is released before the caller uses
        // the connection; a SQLException is logged and yields null, which isUsable rejects.
        readLock.lock();
        SQLiteDatabase readOnlyDb = null;
        try {
            readOnlyDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.logError("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }

        return readOnlyDb;
    }

    /**
     * Get writable {@link SQLiteDatabase}
     *
     * @return SQLiteDatabase object.
     */
    private SQLiteDatabase openForWrite() {
        writeLock.lock();
        SQLiteDatabase writableDb = null;
        try {
            // Opens the same file in the same way as openForRead; the two differ only in the lock
            // taken.
            writableDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.logError("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }

        return writableDb;
    }

    /**
     * Add a new order to database.
     *
     * @param order {@link OrderRecord} object.
     */
    public void addOrder(OrderRecord order) {
        // A null or empty order id is rejected because porder is the primary key of every row.
        if (TextUtils.isEmpty(order.getOrderId())) {
            Logger.logError("No porder, ignore insert operation");
            return;
        }

        SQLiteDatabase writable;
        if (isUsable(writable = openForWrite())) {
            // On SQLException the transaction ends without being marked successful, so nothing
            // from this call is kept.
            writable.beginTransaction();
            try {
                writable.execSQL(insertSql, order.toBindArgs());
                Logger.logDebug("Add a new order in record: " + order);
                writable.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writable.endTransaction();
            }
            writable.close();
        }
    }

    /**
     * Delete an order from DB.
     *
     * @param id Order number.
     */
    public void deleteOrder(String id) {
        SQLiteDatabase writable;
        // Deleting an id that matches no row changes nothing and raises no error.
        if (isUsable(writable = openForWrite())) {
            writable.beginTransaction();
            try {
                Logger.logVerbose("Delete an order: " + id);
                writable.delete(PayConstants.TABLE_NAME,
                        "porder=?",
                        new String[]{id});
                writable.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writable.endTransaction();
            }
            writable.close();
        }
    }

    /**
     * Query unfinished order of current user.
     *
     * @return Array of {@link OrderRecord}.
     */
    public OrderRecord[] queryUnfinished() {
        // The uid comes from the PayOrder singleton, and only rows in state 2 or 3 count as
        // unfinished.
        return queryOrders("WHERE " + currentUserCondition() + "AND (state=3 OR state=2)",
                new String[]{String.valueOf(PayOrder.getInstance().getUid())});
    }

    /**
     * Update order state.
     *
     * @param orderId   Order number.
     * @param orderStat New state.
     */
    public void updateState(String orderId, int orderStat) {
        SQLiteDatabase writable;
        // Only the state column is written; an orderId that matches no row changes nothing.
        if (isUsable(writable = openForWrite())) {
            ContentValues row = new ContentValues();
            row.put("state", orderStat);

            writable.beginTransaction();
            try {
                writable.update(PayConstants.TABLE_NAME, row,
                        "porder=?",
                        new String[]{orderId});
                Logger.logVerbose("Update order: " + orderId + ", " + orderStat);
                writable.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writable.endTransaction();
            }
            writable.close();
        }
    }
}
