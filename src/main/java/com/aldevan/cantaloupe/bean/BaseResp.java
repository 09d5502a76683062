/*
 * Common response fields. A JSON body without code leaves it at 0, which RtaClient treats as
 * success.
 */
package com.aldevan.cantaloupe.bean;

/**
 * 服务端通用应答：code 为 0 表示成功，否则 msg 说明原因。
 */
public class BaseResp {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
