/*
 * Keeps one lazily built Room database for the whole process; init and getDatabase both build it
 * only on first call, and the pillsDao getter needs one of them to have run first.
 */
package altarix.ladypillreminder.room

import android.content.Context
import androidx.room.Room

object Database {
    private lateinit var db: AppDatabase
    private const val dbName = "PillsDB"

    fun init(context: Context) {
        if(::db.isInitialized) return

        // allowMainThreadQueries lets the synchronous DAO calls run on the UI thread without Room
        // throwing.
        db = Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            dbName
        ).allowMainThreadQueries().build()
    }

    fun getDatabase(context: Context): AppDatabase {
        if(::db.isInitialized) return db

        db = Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            dbName
        ).allowMainThreadQueries().build()

        return db
    }

    /**
     * Reads the lateinit db directly, so touching this before init or getDatabase throws
     * UninitializedPropertyAccessException.
     */
    val pillsDao: PillDao
        get() = db.pillsDao()
}
