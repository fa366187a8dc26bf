/*
 * Supplies the server base address, taken from a system property or a built-in default, and always
 * ending with a slash.
 */
package com.welvaren.tempaccount.impl;

/**
 * Address of the temp account server. The system property "m4399.operate.server" (the one
 * cn.m4399.operate.device.ApiConfig also reads), when set, replaces the base address; it is read
 * for every request, so that runs and tests can point the module at another server.
 */
final class ServerConfig {

  static final String SERVER_PROPERTY = "m4399.operate.server";
  private static final String PRODUCT_BASE = "https://tempaccount.operate.example";

  private ServerConfig() {
  }

  /**
   * The base address, ending with "/"; paths such as "oauth2/temp_login" are appended to it.
   */
  static String baseUrl() {
    String base = System.getProperty(SERVER_PROPERTY, PRODUCT_BASE);
    // A value without a trailing slash gets one, so appending "oauth2/temp_login" to either form
    // gives the same address.
    return base.endsWith("/") ? base : base + "/";
  }
}
