/*
 * Application subclass whose onCreate passes its context to ADRTLogCatReader, then runs the
 * standard application startup.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.app.Application;
import android.content.SharedPreferences;

public class Apply extends Application{
    private SharedPreferences sp;
   
    //重载onCreate()函数
    @Override
    public void onCreate(){
        ADRTLogCatReader.onContext(this,"com.aide.red");
        super.onCreate();
       
    }
    
}
