/*
 * Compact, recursive file tree node whose one-letter serialized names keep the JSON small. Child
 * files and child directories are held in separate arrays.
 */
package com.privavik.codetogether.apis.structs;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class FileStatCompact {
    @SerializedName("n")
    public String name;

    /**
     * A boxed Long, so a missing size stays distinct from a size of zero.
     */
    @SerializedName("s")
    @Nullable
    public Long size;

    @SerializedName("m")
    public long lastModified;

    @SerializedName("f")
    public FileStatCompact[] childFiles;

    @SerializedName("d")
    public FileStatCompact[] childDirectories;
}
