package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.binding.handler.hierarchy.TypeHierarchyResolver;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.LSPContextUtils;
import com.privavik.codetogether.util.PsiUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.privavik.eclipse.lsp4j.TypeHierarchyDirection;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.privavik.eclipse.lsp4j.TypeHierarchyParams;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.ide.hierarchy.LanguageTypeHierarchy;
import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiQualifiedNamedElement;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers type hierarchy requests with the IDE's own hierarchy: the browser of the file language's
 * type hierarchy provider builds the tree (through TypeHierarchyResolver), and its nodes become
 * TypeHierarchyItems, resolved to the number of levels the request asks for.
 */
public class TypeHierarchyHandler extends AbstractHandler {

    /**
     * Upper bound on the levels resolved in one request, whatever the request asks, so a deep or
     * cyclic tree cannot keep the task busy.
     */
    private static final int MAX_LEVELS = 16;

    /**
     * Nodes visited at most while looking for the requested type in the class view, whose tree
     * starts at the topmost supertype.
     */
    private static final int MAX_PATH_SEARCH = 1000;

    public TypeHierarchyHandler(Session session) {
        super(session);
    }

    /**
     * Completes with the item of the type at the position, its supertypes in parents and its
     * subtypes in children as the direction asks (children when none is given). A list is set only
     * for the levels that were resolved, so null means "not resolved" and empty means "none". No
     * type or no provider for the language completes with null.
     */
    public void typeHierarchy(TypeHierarchyParams params, CompletableFuture<TypeHierarchyItem> result) {
        runBackgroundTask("Resolve type hierarchy...", () -> {
            AtomicReference<PsiElement> target = new AtomicReference<>();
            AtomicReference<HierarchyProvider> provider = new AtomicReference<>();
            AtomicReference<Document> document = new AtomicReference<>();

            // Re-anchors the position on the host's document first; without a context the position
            // is taken as sent.
            int resolvedOffset = EditorUtils.resolvePositionContext(params);
            // The context, provider and target are read inside one read action. When the context
            // is invalid, the language has no provider or no element is found, target stays unset
            // and the check below ends the task.
            ReadAction.run(() -> {
                LanguageContext context = createContext(params.getTextDocument());
                if (!context.isValid()) {
                    return;
                }
                HierarchyProvider languageProvider = getProvider(context);
                if (languageProvider == null) {
                    return;
                }
                // A negative resolved offset means no host context applied, so the position is
                // converted through this file's own document.
                int offset = resolvedOffset >= 0 ? resolvedOffset : context.getOffset(params.getPosition());
                PsiElement type = findTypeAt(offset, context);
                if (type != null) {
                    // The three references are set together, so after the target check below,
                    // provider and document are known to be set too.
                    target.set(type);
                    provider.set(languageProvider);
                    document.set(context.document);
                }
            });

            if (target.get() == null) {
                return;
            }

            // Browsers are UI components, so the browser is made on the UI thread and waited for
            // before the read action is taken.
            AtomicReference<HierarchyBrowser> browser = new AtomicReference<>();
            // The provider may return no browser, in which case there is nothing to build from.
            UIUtils.runInUISync(() -> browser.set(provider.get().createHierarchyBrowser(target.get())));
            if (browser.get() == null) {
                return;
            }

            TypeHierarchyDirection direction = params.getDirection() != null ? params.getDirection() : TypeHierarchyDirection.Children;
            // Clamps the requested levels to 0..MAX_LEVELS: a negative resolve gives 0 (the item
            // alone), and a resolve of 100 gives 16.
            int levels = Math.min(Math.max(params.getResolve(), 0), MAX_LEVELS);
            // The browser is disposed in finally, so it is released even when building the tree
            // throws. A null item leaves the result uncompleted here.
            try {
                ReadAction.run(() -> {
                    TypeHierarchyResolver resolver = new TypeHierarchyResolver(target.get(), direction, browser.get(), document.get());
                    TypeHierarchyItem item = buildHierarchy(resolver, target.get(), levels);
                    if (item != null) {
                        result.complete(item);
                    }
                });
            } finally {
                disposeBrowser(browser.get());
            }
        }, result);
    }

    /**
     * The item of the resolver's base type with its levels. In the supertypes and subtypes views the
     * tree starts at the type itself; in the class view (both directions) it starts at the topmost
     * supertype and runs down to the type, below which its subtypes follow.
     */
    private TypeHierarchyItem buildHierarchy(TypeHierarchyResolver resolver, PsiElement target, int levels) {
        HierarchyNodeDescriptor root = resolver.getBaseDescriptor();
        if (root == null) {
            return null;
        }

        TypeHierarchyDirection direction = resolver.getDirection();
        // Only the class view needs a path search; the other views are rooted at the type, so
        // their root is the base.
        List<HierarchyNodeDescriptor> path = direction == TypeHierarchyDirection.Both
                ? findPathTo(resolver, root, target)
                : Collections.singletonList(root);
        // The path is never empty: it is either the root alone or a found chain that starts at the
        // root, so its last entry is the base.
        HierarchyNodeDescriptor base = path.get(path.size() - 1);

        // A descriptor without an element falls back to the requested one.
        PsiElement baseElement = base.getPsiElement() != null ? base.getPsiElement() : target;
        TypeHierarchyItem item = createItem(baseElement);
        if (item == null) {
            return null;
        }
        // With no levels, parents and children stay null, meaning not resolved.
        if (levels == 0) {
            return item;
        }

        Set<PsiElement> visited = new HashSet<>();
        // The base is marked first, so a type that leads back to it is left out.
        visited.add(baseElement);
        switch (direction) {
            case Parents:
                item.setParents(resolveLevels(resolver, base, levels, true, visited));
                break;
            case Children:
                item.setChildren(resolveLevels(resolver, base, levels, false, visited));
                break;
            case Both:
                // In the class view, subtypes come from the tree below the base and supertypes
                // from the path above it, each to the same number of levels.
                item.setChildren(resolveLevels(resolver, base, levels, false, visited));
                resolveAncestors(item, path, levels);
                break;
        }
        return item;
    }

    /**
     * The items of the descriptor's children in the tree, each resolved further while levels remain.
     * The children are supertypes in the supertypes view and subtypes otherwise; a type already on
     * the way down from the base is skipped, so a cycle ends.
     */
    private List<TypeHierarchyItem> resolveLevels(TypeHierarchyResolver resolver, HierarchyNodeDescriptor descriptor,
            int levels, boolean parents, Set<PsiElement> visited) {
        List<TypeHierarchyItem> items = new ArrayList<>();
        for (Object child : resolver.getChildElements(descriptor)) {
            if (!(child instanceof HierarchyNodeDescriptor)) {
                continue;
            }
            HierarchyNodeDescriptor childDescriptor = (HierarchyNodeDescriptor) child;
            PsiElement element = childDescriptor.getPsiElement();
            // Nodes without an element and types already on the current chain are skipped.
            if (element == null || visited.contains(element)) {
                continue;
            }
            TypeHierarchyItem item = createItem(element);
            if (item == null) {
                continue;
            }
            // At the last level the item gets no list, which reads as not resolved rather than
            // none.
            if (levels > 1) {
                // The element is on the set only while its subtree is resolved, so the set holds
                // the current chain alone. A type reached through two different branches appears
                // under both.
                visited.add(element);
                List<TypeHierarchyItem> next = resolveLevels(resolver, childDescriptor, levels - 1, parents, visited);
                visited.remove(element);
                if (parents) {
                    item.setParents(next);
                } else {
                    item.setChildren(next);
                }
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Chains the supertypes above the base in the class view: the node above the base becomes its
     * only parent, the node above that the parent's parent, and so on for the given levels. The
     * topmost node gets an empty list when the levels reach past it.
     */
    private void resolveAncestors(TypeHierarchyItem item, List<HierarchyNodeDescriptor> path, int levels) {
        TypeHierarchyItem current = item;
        int resolved = 0;
        // For a path [A, B, T] with base T, levels 1 gives T the parents [B] and leaves B's
        // parents null. Levels 3 chains T, B, A and gives A an empty list, since only two levels
        // existed.
        for (int i = path.size() - 2; i >= 0 && resolved < levels; i--, resolved++) {
            PsiElement element = path.get(i).getPsiElement();
            TypeHierarchyItem parent = element != null ? createItem(element) : null;
            // A node without an element or a name ends the chain, leaving the current item's
            // parents null.
            if (parent == null) {
                return;
            }
            List<TypeHierarchyItem> parents = new ArrayList<>();
            parents.add(parent);
            current.setParents(parents);
            current = parent;
        }
        // Reached only when the path ran out before the levels did; a root-alone path gives the
        // base an empty parent list.
        if (resolved < levels) {
            current.setParents(new ArrayList<>());
        }
    }

    /**
     * The descriptors from the root down to the one of the target, searched depth first within a
     * bounded number of nodes. When the target is not found (the provider may have based the tree on
     * another element), the root alone stands for it.
     */
    private List<HierarchyNodeDescriptor> findPathTo(TypeHierarchyResolver resolver, HierarchyNodeDescriptor root, PsiElement target) {
        LinkedList<HierarchyNodeDescriptor> path = new LinkedList<>();
        // An array, so every recursive call draws on one shared count of nodes.
        int[] budget = { MAX_PATH_SEARCH };
        if (searchPath(resolver, root, target, path, new HashSet<>(), budget)) {
            return path;
        }
        return Collections.singletonList(root);
    }

    private boolean searchPath(TypeHierarchyResolver resolver, HierarchyNodeDescriptor descriptor, PsiElement target,
            LinkedList<HierarchyNodeDescriptor> path, Set<PsiElement> visited, int[] budget) {
        // Each node entered costs one unit, whether or not it matches, so at most MAX_PATH_SEARCH
        // nodes are examined.
        if (budget[0]-- <= 0) {
            return false;
        }
        PsiElement element = descriptor.getPsiElement();
        // A type seen before ends this branch; descriptors without an element are not tracked.
        if (element != null && !visited.add(element)) {
            return false;
        }
        // The path holds the chain from the root to this node. The node is removed again on
        // backtracking, so on success the path runs exactly from the root to the target.
        path.addLast(descriptor);
        // A descriptor without an element never equals the target.
        if (target.equals(element)) {
            return true;
        }
        for (Object child : resolver.getChildElements(descriptor)) {
            if (child instanceof HierarchyNodeDescriptor
                    && searchPath(resolver, (HierarchyNodeDescriptor) child, target, path, visited, budget)) {
                return true;
            }
        }
        path.removeLast();
        return false;
    }

    /**
     * The item of one type: its name, kind, location and, when known, its package in the "package"
     * property (the participant shows it beside the name) and its qualified name as detail. A type
     * outside the session keeps its file's own URL; one without any file gets an empty URI and empty
     * ranges, so it can be shown but not opened. Returns null for an element without a name.
     */
    private TypeHierarchyItem createItem(PsiElement element) {
        String name = PsiUtils.getName(element);
        if (name == null) {
            return null;
        }

        TypeHierarchyItem item = new TypeHierarchyItem();
        item.setName(name);
        SymbolKind kind = KindFactory.getSymbolKind(element);
        item.setKind(kind);

        Map<String, String> props = new HashMap<>();
        // The properties map is set even when empty, so a missing package shows as an absent key
        // rather than a null map.
        PsiUtils.getPackageName(element, kind).ifPresent(packageName -> props.put("package", packageName));
        item.setAdditionalProperties(props);
        if (element instanceof PsiQualifiedNamedElement) {
            String qualifiedName = ((PsiQualifiedNamedElement) element).getQualifiedName();
            // The detail is set only when it adds something over the simple name.
            if (qualifiedName != null && !qualifiedName.equals(name)) {
                item.setDetail(qualifiedName);
            }
        }

        Optional<Location> location = getLocationOf(element, true);
        LanguageContext context = createContext(element);
        if (location.isPresent() && context.isValid()) {
            item.setUri(location.get().getUri());
            TextRange textRange = element.getTextRange();
            // The range covers the whole element and the selection range only the location's
            // range; without a text range both use the location.
            item.setRange(textRange != null ? fromTextRange(textRange, context.document) : location.get().getRange());
            item.setSelectionRange(location.get().getRange());
            LSPContextUtils.injectRangeContext(item, context.document);
        } else {
            item.setUri("");
            item.setRange(new Range(new Position(0, 0), new Position(0, 0)));
            item.setSelectionRange(new Range(new Position(0, 0), new Position(0, 0)));
        }
        return item;
    }

    /**
     * The type the offset is in: a reference resolves to what it names, otherwise the element there
     * is taken, and from either the innermost enclosing class, interface, enum or struct is used.
     * When there is none, the element itself is returned and the provider's browser decides.
     */
    private PsiElement findTypeAt(int offset, LanguageContext context) {
        PsiElement element = null;
        PsiReference reference = context.findReferenceAt(offset);
        if (reference != null) {
            // resolve() can give null, in which case the element at the offset is used instead.
            element = reference.resolve();
        }
        if (element == null) {
            element = context.findTargetElementAt(offset).orElse(null);
        }
        // The walk stops before the file, so an element outside any type is returned as it is.
        for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
            if (isType(KindFactory.getSymbolKind(e))) {
                return e;
            }
        }
        return element;
    }

    private static boolean isType(SymbolKind kind) {
        return kind == SymbolKind.Class || kind == SymbolKind.Interface || kind == SymbolKind.Enum || kind == SymbolKind.Struct;
    }

    /**
     * The first type hierarchy provider registered for the file's language, or null when there is
     * none.
     */
    private HierarchyProvider getProvider(LanguageContext context) {
        Language language = context.psiFile.getLanguage();
        List<HierarchyProvider> providers = LanguageTypeHierarchy.INSTANCE.allForLanguage(language);
        // Only the first registered provider is used, even when several exist.
        return providers.isEmpty() ? null : providers.get(0);
    }

    /** The browser was only needed to build the tree; it is released on the UI thread. */
    private void disposeBrowser(HierarchyBrowser browser) {
        if (browser instanceof Disposable) {
            // Disposed asynchronously, so the background task does not wait on the UI thread.
            UIUtils.runInUIAsync(() -> Disposer.dispose((Disposable) browser));
        }
    }
}
