/*
 * Holds a temporary account's suid, username and the account bound to the device; only suid and
 * bindedName have getters, and username is seen only through toString.
 */
package com.welvaren.tempaccount;

/**
 * 
 * 包装临时账号数据对象
 * 
 */
public class TempUser {

  private String suid;
  private String username;
  /** 已绑定此设备ID的用户账号 */
  private String bindedName;

  public TempUser(String suid, String username, String bindedName) {
    this.suid = suid;
    this.username = username;
    this.bindedName = bindedName;
  }

  /**
   * 临时账号的suid
   */
  public String getSuid() {
    return suid;
  }

  /**
   * 已绑定此设备ID的用户账号
   */
  public String getBindedName() {
    return bindedName;
  }

  @Override
  public String toString() {
    return "TempUser [suid=" + suid + ", username=" + username + ", bindedName=" + bindedName
        + "]";
  }

}
