package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * What a server answer becomes: {@link Request#execute(Class, com.mivaria.operate.support.AlListener)}
 * makes one with its no-argument constructor, asks {@link #isSuccess} with the HTTP code and the
 * whole JSON body (null when the body is not JSON) and, on success only, calls {@link #parse} with
 * the body's "result" object when "result" is an object, else with the whole body.
 */
public interface ResponseModel {

    boolean isSuccess(int status, JSONObject data);

    void parse(JSONObject data);
}
