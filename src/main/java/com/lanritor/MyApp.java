package com.lanritor;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

/**
 * The application class. Its statics are shared by the reader code: the CH34x driver, the card id
 * that the USB reader last read, and the state of the USB permission.
 */
public class MyApp extends Application {
    public static CH34xUARTDriver driver;
    /** Upper-case hex of the last card id read; "" when none is waiting. */
    public static volatile String testdata = "";
    public static String devicepermissions = "";
}
