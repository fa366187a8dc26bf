/*
 * Holds an account's real name, birthday, qq and phone. Each is copied once from JSON in the
 * constructor, with an empty-string fallback when the key is missing, and there are no setters.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * 4399账号的个人信息.
 */
public class PersonalInfo {
    private String realname;
    private String birthday;
    private String qq;
    private String phone;

    public PersonalInfo(JSONObject param) {
        realname = param.optString("personal_realname", "");
        birthday = param.optString("personal_birthday", "");
        qq = param.optString("personal_qq", "");
        phone = param.optString("personal_phone", "");
    }

    public String getRealname() {
        return realname;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPhone() {
        return phone;
    }

    public String getQq() {
        return qq;
    }
}
