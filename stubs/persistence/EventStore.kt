// Stand-in for the log transport's SQLite event store.
package persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

fun interface Clock {
    fun getTime(): Long
}

class EventStore(context: Context, val clock: Clock = Clock { System.currentTimeMillis() }) :
    SQLiteOpenHelper(context, "event_store.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT NOT NULL)")
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
    }

    // Empty here, so no migration ever runs, while the transport's real schema manager upgrades
    // its tables step by step.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** Runs fn in one transaction and returns its value. */
    fun <T> inTransaction(fn: (SQLiteDatabase) -> T): T {
        val db = getDatabase()
        db.beginTransaction()
        try {
            val value = fn(db)
            db.setTransactionSuccessful()
            return value
        } finally {
            db.endTransaction()
        }
    }
}
