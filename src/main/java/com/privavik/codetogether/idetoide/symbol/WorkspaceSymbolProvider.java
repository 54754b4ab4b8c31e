package com.privavik.codetogether.idetoide.symbol;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.wso2.lsp4intellij.IntellijLanguageClient;
import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;
import org.wso2.lsp4intellij.contributors.psi.LazyPsiElement;
import org.wso2.lsp4intellij.utils.GUIUtils;

/**
 * Asks the session's language server for the workspace symbols matching a pattern and turns those
 * of the wanted kinds into navigation items: every kind for the symbol popup, types only for the
 * class popup.
 */
public class WorkspaceSymbolProvider {

    /** Type of the go-to-symbol contributor: symbols of every kind. */
    public static final int SYMBOLS = 0;
    /** Type of the go-to-class contributor: classes, interfaces, enums and structs. */
    public static final int CLASSES = 1;

    /** How long one search waits for the server before giving up with no items. */
    private static final long TIMEOUT_MS = 5000;

    private final int type;

    public WorkspaceSymbolProvider(int type) {
        this.type = type;
    }

    /**
     * The items for the pattern. Nothing when there is no pattern, no session language server for
     * the project, or no answer in time.
     */
    public Stream<NavigationItem> getSymbols(String pattern, Project project) {
        if (pattern == null || project == null) {
            return Stream.empty();
        }
        LanguageServerWrapper wrapper = IntellijLanguageClient.getServerWrapperFor(project);
        if (wrapper == null) {
            return Stream.empty();
        }

        CompletableFuture<List<? extends SymbolInformation>> request = wrapper.getRequestManager().symbol(new WorkspaceSymbolParams(pattern));
        if (request == null) {
            return Stream.empty();
        }
        List<? extends SymbolInformation> symbols;
        try {
            symbols = request.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            request.cancel(true);
            return Stream.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Stream.empty();
        } catch (ExecutionException e) {
            CodeTogetherCore.log(e);
            return Stream.empty();
        }
        if (symbols == null) {
            return Stream.empty();
        }
        return symbols.stream()
                .filter(Objects::nonNull)
                .filter(symbol -> symbol.getName() != null && accepts(symbol.getKind()))
                .map(symbol -> createItem(symbol, project))
                .filter(Objects::nonNull);
    }

    private boolean accepts(SymbolKind kind) {
        if (type == CLASSES) {
            return kind == SymbolKind.Class || kind == SymbolKind.Interface || kind == SymbolKind.Enum
                    || kind == SymbolKind.Struct;
        }
        return true;
    }

    private NavigationItem createItem(SymbolInformation symbol, Project project) {
        Location location = symbol.getLocation();
        if (location == null || location.getUri() == null) {
            return null;
        }
        return new SymbolElement(symbol, project);
    }

    /**
     * A symbol found in a session file: it opens its file at the symbol (re-anchored with the range
     * context the host sent) and shows its container, or else its file name, beside its name. Two
     * items of the same symbol are equal, so repeated searches do not list it twice.
     */
    private static final class SymbolElement extends LazyPsiElement {
        private final SymbolKind kind;
        private final String containerName;
        private final String uri;
        private final Range range;

        SymbolElement(SymbolInformation symbol, Project project) {
            super(symbol.getName(), symbol.getLocation().getUri(), symbol.getLocation().getRange(),
                    symbol.getLocation().getRangeContext(), project);
            this.kind = symbol.getKind();
            this.containerName = symbol.getContainerName();
            this.uri = symbol.getLocation().getUri();
            this.range = symbol.getLocation().getRange();
        }

        @Override
        public ItemPresentation getPresentation() {
            return new ItemPresentation() {
                @Override
                public String getPresentableText() {
                    return getName();
                }

                @Override
                public String getLocationString() {
                    if (containerName != null && !containerName.isEmpty()) {
                        return containerName;
                    }
                    int slash = uri.lastIndexOf('/');
                    return slash >= 0 ? uri.substring(slash + 1) : uri;
                }

                @Override
                public Icon getIcon(boolean unused) {
                    return kind != null ? GUIUtils.DEFAULT_ICON_PROVIDER.getSymbolIcon(kind) : null;
                }
            };
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SymbolElement)) {
                return false;
            }
            SymbolElement other = (SymbolElement) obj;
            return Objects.equals(getName(), other.getName()) && kind == other.kind && uri.equals(other.uri)
                    && Objects.equals(range, other.range);
        }

        @Override
        public int hashCode() {
            return Objects.hash(getName(), kind, uri, range);
        }

        @Override
        public String toString() {
            return "SymbolElement(" + getName() + ")";
        }
    }
}
