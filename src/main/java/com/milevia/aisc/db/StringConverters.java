package com.milevia.aisc.db;

import androidx.room.TypeConverter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

/**
 * Stores a path list as one JSON array text, so any path (commas included) comes back unchanged.
 * A null list is stored as NULL and read back as null; an empty list is "[]".
 */
public class StringConverters {

    @TypeConverter
    public String listToString(ArrayList<String> list) {
        return list == null ? null : JSON.toJSONString(list);
    }

    @TypeConverter
    public ArrayList<String> strToList(String str) {
        return str == null ? null : new ArrayList<>(JSON.parseArray(str, String.class));
    }
}
