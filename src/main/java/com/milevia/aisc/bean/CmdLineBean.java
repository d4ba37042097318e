package com.milevia.aisc.bean;

/**
 * 命令行视图中的一行
 */
public class CmdLineBean {

    private String msg;

    private int color;

    private int type;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
