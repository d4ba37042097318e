package com.milevia.aisc.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.milevia.aisc.bean.NBLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Written by hand in the shape Room 2.3.0 generates for NBLogDao (no annotation processor runs).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NBLogDao_Impl implements NBLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NBLog> __insertionAdapterOfNBLog;

  private final EntityDeletionOrUpdateAdapter<NBLog> __deletionAdapterOfNBLog;

  public NBLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNBLog = new EntityInsertionAdapter<NBLog>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `NBLog` (`_ID`,`content`,`log_num`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NBLog value) {
        if (value._ID == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value._ID);
        }
        if (value.content == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.content);
        }
        if (value.log_num == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.log_num);
        }
      }
    };
    this.__deletionAdapterOfNBLog = new EntityDeletionOrUpdateAdapter<NBLog>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `NBLog` WHERE `_ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NBLog value) {
        if (value._ID == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value._ID);
        }
      }
    };
  }

  @Override
  public void insert(final NBLog log) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNBLog.insert(log);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final NBLog log) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfNBLog.handle(log);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<NBLog> getAllLogs() {
    final String _sql = "SELECT * FROM NBLog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "_ID");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfLogNum = CursorUtil.getColumnIndexOrThrow(_cursor, "log_num");
      final List<NBLog> _result = new ArrayList<NBLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NBLog _item;
        _item = new NBLog();
        if (_cursor.isNull(_cursorIndexOfID)) {
          _item._ID = null;
        } else {
          _item._ID = _cursor.getInt(_cursorIndexOfID);
        }
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _item.content = null;
        } else {
          _item.content = _cursor.getString(_cursorIndexOfContent);
        }
        if (_cursor.isNull(_cursorIndexOfLogNum)) {
          _item.log_num = null;
        } else {
          _item.log_num = _cursor.getString(_cursorIndexOfLogNum);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
