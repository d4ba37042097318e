package com.milevia.aisc.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.milevia.aisc.bean.Task;

import java.util.List;

/**
 * 运维任务表task的读写，实现为TaskDao_Impl
 */
@Dao
public interface TaskDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addTask(Task task);

    @Delete
    void deleteTask(Task task);

    @Update
    void updateTask(Task task);

    @Query("SELECT * FROM task WHERE TASK_ID = :taskId")
    Task findByTaskId(String taskId);

    @Query("SELECT * FROM task")
    List<Task> getAllTasks();

    /**
     * 状态1为待上传
     */
    @Query("SELECT * FROM task WHERE TASK_STATE = :state")
    List<Task> getTasksByState(int state);
}
