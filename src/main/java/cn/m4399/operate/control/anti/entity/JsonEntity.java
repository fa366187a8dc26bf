/*
 * Lets each heartbeat entity read its own fields from the parsed reply.
 */
package cn.m4399.operate.control.anti.entity;

import org.json.JSONObject;

/**
 * An entity filled from the heartbeat's JSON.
 */
public interface JsonEntity {
    void parse(JSONObject json);
}
