/*
 * Lets a finally block close a stream that may never have been opened, without a close failure
 * replacing the outcome already decided.
 */
package com.briretix.util;

import java.io.Closeable;
import java.io.IOException;

public class IOStream {
    /** 关闭流，null 和异常都忽略 */
    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
