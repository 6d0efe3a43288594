// Stand-in for the log transport's store functions; kind 21 loads every transport context.
package functional

import android.database.sqlite.SQLiteDatabase
import transport.TransportContext

class DispatchFunction(val kind: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? =
        db.rawQuery("SELECT backend_name, priority FROM transport_contexts", null).use { c ->
            val contexts = ArrayList<TransportContext>()
            while (c.moveToNext()) contexts.add(TransportContext(c.getString(0), c.getInt(1)))
            contexts
        }
}
