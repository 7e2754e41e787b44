/*
 * Reads a stream fully into a byte array through commons-io. The caller still owns the stream and
 * must close it.
 */
package com.syrizo.common.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 文件与流
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 读完整个流（不关闭它）
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }
}
