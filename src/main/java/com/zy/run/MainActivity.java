/*
 * On creation, asks for every permission the manifest requests, then searches the app's own
 * declared activities for one whose meta-data sets the boolean "unityplayer.UnityActivity" to true
 * and starts it in a new task. If several activities match, the last one in manifest order is
 * used; if none match, only an error is logged.
 */
package com.zy.run;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so the launch below goes ahead without waiting
        // for the user's answers.
        Utilty.RequestAllPermission(this);
        startUnityActivity();
    }

    private void startUnityActivity() {

        try {

            //1.获取应用 AndroidManifest.xml 文件里设置的所有属性，数据封装在PackageInfo对象里面
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);

            //2.获取application节点里面的所有子节点activity
            ActivityInfo[] acts = packageInfo.activities;
            // Stays null unless a flagged activity's class loads, and that decides below between
            // launching and logging an error.
            Class typeClz =null;
            //3.遍历activity
            for (int i = 0; i < acts.length; i++) {
                ActivityInfo info = acts[i];
                //4.获取当前activity的metaData
                Bundle metaData = info.metaData;
                //5.如果metaData为null，说明当前activity没有添加任何数据，就跳过
                if (metaData == null) {
                    continue;
                }

                //6.通过metaData.containsKey判断当前activity是否带有约定的标识："unityplayer.UnityActivity"
                if (metaData.containsKey("unityplayer.UnityActivity")) {
                    //6.1读取该标识的布尔值
                    boolean isUnityActivity = metaData.getBoolean("unityplayer.UnityActivity");
                    //6.2如果等于true,说明就是我们想要的activity
                    if (isUnityActivity) {
                        //6.3 记录该activity的类型（继续遍历，以最后一个匹配的为准）
                        try {
                            // If a class fails to load, the exception is swallowed and any earlier
                            // match is kept.
                            typeClz = Class.forName(info.name);
                            Log.d("Unity", typeClz.toString());
                        } catch (ClassNotFoundException e) {
                        }

                    }

                }
            }
            if (null !=typeClz){
                Intent intent = new Intent(this,typeClz);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Log.e("Unity","Unity Type Not Found");
            }

        } catch (Exception e) {
            // A failure in the package lookup or the launch is only printed, and no activity is
            // started.
            e.printStackTrace();
        }


    }
}
