/*
 * Declares an empty class with no fields or methods.
 */
package com.ixlevan.qqq.network;

public class FtpUtil {
}
