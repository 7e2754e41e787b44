/*
 * Hashes a file's bytes with SHA-1, reading them as a stream rather than loading the whole file
 * first.
 */
package com.syrizo.scrm.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 文件内容的 SHA-1，用作文件去重的键
 */
public final class SHA1Utils {

    private SHA1Utils() {
    }

    /** 文件内容的 SHA-1，40 位小写十六进制 */
    public static String getSha1(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha1Hex(in);
        } catch (IOException e) {
            // I/O failures surface as an unchecked IllegalStateException naming the file, so
            // callers need no throws clause.
            throw new IllegalStateException("read file error: " + file, e);
        }
    }
}
