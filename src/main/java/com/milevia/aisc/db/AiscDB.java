package com.milevia.aisc.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.milevia.aisc.bean.NBLog;
import com.milevia.aisc.bean.Task;

/**
 * The app's Room database "aisc.db". No annotation processor runs in this build: AiscDB_Impl,
 * TaskDao_Impl and NBLogDao_Impl are checked in, in the shape Room 2.3.0 generates. Queries must
 * run off the main thread.
 */
@Database(entities = {Task.class, NBLog.class}, version = 1, exportSchema = false)
public abstract class AiscDB extends RoomDatabase {

    private static volatile AiscDB instance;

    public static AiscDB getInstance(Context context) {
        if (instance == null) {
            synchronized (AiscDB.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AiscDB.class, "aisc.db").build();
                }
            }
        }
        return instance;
    }

    public abstract TaskDao taskDao();

    public abstract NBLogDao nbLogDao();
}
