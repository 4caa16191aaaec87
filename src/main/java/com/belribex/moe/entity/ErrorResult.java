package com.belribex.moe.entity;

/**
 * A plain server answer: code "0" means success, msg is the text to show.
 */
public class ErrorResult {

    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
