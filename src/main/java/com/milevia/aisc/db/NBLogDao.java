package com.milevia.aisc.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.milevia.aisc.bean.NBLog;

import java.util.List;

/**
 * 未上传成功的地磁调试日志，实现为NBLogDao_Impl
 */
@Dao
public interface NBLogDao {

    @Insert
    void insert(NBLog log);

    @Delete
    void delete(NBLog log);

    @Query("SELECT * FROM NBLog")
    List<NBLog> getAllLogs();
}
