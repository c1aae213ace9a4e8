/*
 * Wraps android.util.Log with a single static threshold and a null guard. Each level method
 * returns silently if its tag, class or message is null, and otherwise logs only when logLevel is
 * at or below that level's Log constant. Overloads take either an explicit tag or a Class whose
 * simple name becomes the tag. file appends a timestamped entry to log.txt in external storage and
 * reports failure through a toast instead of throwing.
 */
package com.valnevik.yifa.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * 描述:统一管理日志记录方式
 */
public class LogUtil {


    /**
     * Android orders the levels as VERBOSE 2, DEBUG 3, INFO 4, WARN 5 and ERROR 6. With the
     * default WARN, only the w and e methods print, since d requires logLevel <= 3. The field is
     * public and mutable, so assigning Log.VERBOSE at runtime enables every level.
     */
    public static   int  logLevel = Log.WARN;

    /**
     *以默认tag输出VERBOSE日志
     */
    public static void v(String content){
        // The one-argument form always uses the fixed tag "log".
        v("log", content);
    }

    public static void v(String tag, String content){
        if (tag == null || content == null){
            return;
        }
        if (logLevel <= Log.VERBOSE){
            Log.v(tag, content);
        }
    }

    //以纯文本形式输出Debug消息。
    public static void d(String tag, String content){
        if (tag == null || content == null){
            return;
        }
        if (logLevel <= Log.DEBUG){
            Log.d(tag, content);
        }
    }

    //以纯文本形式输出Info消息。
    public static void i(String tag, String content){
        if (tag == null || content == null){
            return;
        }
        if (logLevel <= Log.INFO){
            Log.i(tag, content);
        }
    }

    //以纯文本形式输出Warn消息。
    public static void w(String tag, String content){
        if (tag == null || content == null){
            return;
        }
        if (logLevel <= Log.WARN){
            Log.w(tag, content);
        }
    }

    //以纯文本形式输出Error信息。
    public static void e(String tag, String content){
        if (tag == null || content == null){
            return;
        }
        if (logLevel <= Log.ERROR){
            Log.e(tag, content);
        }
    }

    //以纯文本形式输出异常信息
    public static void e(String tag, String content, Throwable tr){
        // Only tag and content are checked here; tr is passed to Log.e as given.
        if (tag == null || content == null){
            return;
        }
        if (logLevel <= Log.ERROR){
            Log.e(tag, content, tr);
        }
    }

    //以级别Log.VERBOSE显示
    public static void v(Class cls, String msg){
        // The tag is the class's simple name, e.g. LogUtil rather than
        // com.valnevik.yifa.util.LogUtil.
        if (cls == null || msg == null){ return; }
        if (logLevel <= Log.VERBOSE){
            Log.v(cls.getSimpleName(), msg);
        }
    }

    //以级别Log.DEBUG显示
    public static void d(Class cls, String msg){
        if (cls == null || msg == null){ return; }
        if (logLevel <= Log.DEBUG){
            Log.d(cls.getSimpleName(), msg);
        }
    }

    //以级别Log.INFO显示
    public static void i(Class cls, String msg){
        if (cls == null || msg == null){ return; }
        if (logLevel <= Log.INFO){
            Log.i(cls.getSimpleName(), msg);
        }
    }

    //以级别Log.WARN显示
    public static void w(Class cls, String msg){
        if (cls == null || msg == null){ return; }
        if (logLevel <= Log.WARN){
            Log.w(cls.getSimpleName(), msg);
        }
    }

    //以级别Log.ERROR显示
    public static void e(Class cls, String msg){
        if (cls == null || msg == null){ return; }
        if (logLevel <= Log.ERROR){
            Log.e(cls.getSimpleName(), msg);
        }
    }

    //以纯文本形式输出异常信息
    public static void e(Class cls, String msg, Throwable tr){
        if (cls == null || msg == null){
            return;
        }
        if (logLevel <= Log.ERROR){
            Log.e(cls.getSimpleName(), msg, tr);
        }
    }


    /**
     * Each call opens, appends to and closes the file, so no stream is held between calls.
     */
    public static void file(String s){

        boolean result;//文件是否创建成功

        // The path is built by joining the external storage directory with File.separator and
        // "log.txt", so every call writes to the same single file.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "log.txt");
        try {
            // createNewFile returns false when the file could not be created as new, and that
            // false leads to the toast branch below instead of a write.
            if (!file.exists()){
                result =  file.createNewFile();
            }else{
                result =  true;
            }


            if (result){
                // The second argument opens the file in append mode, so entries build up across
                // calls instead of replacing each other.
                FileWriter fw = new FileWriter(file,true);
                try {
                    fw.write("\n");
                    // Each entry starts with a dashed separator around the current time formatted
                    // by DateUtil, followed by the message on its own line.
                    fw.write("-------------------------"+ DateUtil.getFormatTime(System.currentTimeMillis())+"-------------------------");

                    fw.write("\n");
                    fw.write(s);
                    fw.flush();
                } finally {
                    // Closing in finally releases the file even when a write throws. That
                    // exception then reaches the outer catch.
                    fw.close();
                }
            }else{
                ToastUtil.showToastShort("无法创建文件");
            }



        }catch (Exception e){
            // Every exception from creating, opening or writing the file ends here as a toast.
            // Nothing is rethrown, so callers never learn that logging failed.
            ToastUtil.showToastShort("无法写入日志");
        }
    }

}
