// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.util.LocalTimeCounter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.jetbrains.annotations.NotNull;

/**
 * A file that lives only in memory, with a given name, type and text; it has no parent. Writing
 * replaces its text; deleting makes it invalid; renaming changes its name.
 */
public class LightVirtualFile extends VirtualFile {
  private String name;
  private final FileType fileType;
  private volatile CharSequence content;
  private volatile long modificationStamp = LocalTimeCounter.currentTime();
  private volatile long timeStamp = System.currentTimeMillis();
  private volatile boolean valid = true;

  public LightVirtualFile(@NotNull String name, FileType fileType, @NotNull CharSequence text) {
    this.name = name;
    this.fileType = fileType;
    this.content = text;
  }

  public @NotNull CharSequence getContent() {
    return content;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public FileType getFileType() {
    return fileType != null ? fileType : super.getFileType();
  }

  @Override
  public VirtualFileSystem getFileSystem() {
    return LightFileSystem.INSTANCE;
  }

  @Override
  public String getPath() {
    return "/" + name;
  }

  @Override
  public boolean isWritable() {
    return true;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public VirtualFile[] getChildren() {
    return new VirtualFile[0];
  }

  @Override
  public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) {
    return new ByteArrayOutputStream() {
      @Override
      public void close() {
        content = new String(toByteArray(), getCharset());
        modificationStamp = newModificationStamp >= 0 ? newModificationStamp : LocalTimeCounter.currentTime();
        timeStamp = newTimeStamp >= 0 ? newTimeStamp : System.currentTimeMillis();
      }
    };
  }

  @Override
  public byte[] contentsToByteArray() {
    return content.toString().getBytes(getCharset());
  }

  @Override
  public long getTimeStamp() {
    return timeStamp;
  }

  @Override
  public long getModificationStamp() {
    return modificationStamp;
  }

  @Override
  public long getLength() {
    return contentsToByteArray().length;
  }

  @Override
  public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
    if (postRunnable != null) {
      postRunnable.run();
    }
  }

  @Override
  public InputStream getInputStream() {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  @Override
  public String toString() {
    return "LightVirtualFile: " + getPath();
  }

  /** File system of light files ("mock:"): it finds no file by path, and only deletes and renames. */
  private static final class LightFileSystem extends VirtualFileSystem {
    static final LightFileSystem INSTANCE = new LightFileSystem();

    @Override
    public String getProtocol() {
      return "mock";
    }

    @Override
    public VirtualFile findFileByPath(String path) {
      return null;
    }

    @Override
    public void refresh(boolean asynchronous) {
    }

    @Override
    public VirtualFile refreshAndFindFileByPath(String path) {
      return null;
    }

    @Override
    public void addVirtualFileListener(VirtualFileListener listener) {
    }

    @Override
    public void removeVirtualFileListener(VirtualFileListener listener) {
    }

    @Override
    public void deleteFile(Object requestor, VirtualFile file) {
      if (file instanceof LightVirtualFile) {
        ((LightVirtualFile) file).valid = false;
      }
    }

    @Override
    public void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException {
      throw new IOException("A light file has no parent: " + file.getName());
    }

    @Override
    public void renameFile(Object requestor, VirtualFile file, String newName) {
      if (file instanceof LightVirtualFile) {
        ((LightVirtualFile) file).name = newName;
      }
    }

    @Override
    public VirtualFile createChildFile(Object requestor, VirtualFile parent, String file) throws IOException {
      throw new IOException("A light file has no children: " + parent.getName());
    }

    @Override
    public VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String dir) throws IOException {
      throw new IOException("A light file has no children: " + parent.getName());
    }

    @Override
    public VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName) throws IOException {
      throw new IOException("A light file cannot be copied: " + file.getName());
    }

    @Override
    public boolean isReadOnly() {
      return false;
    }
  }
}
