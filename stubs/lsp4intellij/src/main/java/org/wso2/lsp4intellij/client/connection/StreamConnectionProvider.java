// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.client.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The two streams a language server is reached through. */
public interface StreamConnectionProvider {

    void start() throws IOException;

    InputStream getInputStream();

    OutputStream getOutputStream();

    void stop();
}
