/*
 * Answers the three language-server call hierarchy requests (prepare, incoming calls and outgoing
 * calls) using the IDE's call hierarchy provider for the file's language. Prepare resolves the
 * element at a text position and turns it into a CallHierarchyItem. The two call requests first
 * resolve that element again from the item's URI and selection range through
 * prepareContextForCalls. They then build a hierarchy browser on the UI thread and, under a read
 * action, ask CallHierarchyResolver for the child node descriptors. Each descriptor becomes an LSP
 * call with its call-site ranges; some descriptor details are read by reflection, with fallbacks
 * when the fields or methods are absent.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.binding.handler.hierarchy.CallHierarchyResolver;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.PsiUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.CallHierarchyDirection;
import com.privavik.eclipse.lsp4j.CallHierarchyIncomingCall;
import com.privavik.eclipse.lsp4j.CallHierarchyIncomingCallsParams;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.CallHierarchyOutgoingCall;
import com.privavik.eclipse.lsp4j.CallHierarchyOutgoingCallsParams;
import com.privavik.eclipse.lsp4j.CallHierarchyPrepareParams;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.ide.hierarchy.LanguageCallHierarchy;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state beyond what the session-based superclass keeps, so each request works only from
 * its params and the current PSI.
 */
public class CallHierarchyHandler extends AbstractHandler {

    public CallHierarchyHandler(final Session session) {
	super(session);
    }

    /**
     * Completes the future with a one-item list when the element at the position resolves to
     * something with a name, and with null when no element or name is found.
     */
    public void prepareCallHierarchy(final CallHierarchyPrepareParams params,
	    final CompletableFuture<List<CallHierarchyItem>> result) {

	runBackgroundReadTask("Prepare call hierarchy...", () -> {
	    LanguageContext context = createContext(params.getTextDocument());
	    if (!context.isValid()) {
		return;
	    }

	    HierarchyProvider provider = getProvider(context);
	    if (provider == null) {
		return;
	    }

	    // Called before the position is read from params, so any adjustment it makes to params is
	    // seen by the offset conversion below.
	    EditorUtils.resolvePositionContext(params);
	    int offset = context.getOffset(params.getPosition());
	    PsiElement definition = getTargetElement(offset, context);
	    if (definition != null) {
		Optional<CallHierarchyItem> callHierarchyItem = createCallHierarchyItem(definition);
		if (callHierarchyItem.isPresent()) {
		    result.complete(Collections.singletonList(callHierarchyItem.get()));
		} else {
		    result.complete(null);
		}

	    } else {
		result.complete(null);
	    }

	}, result);
    }

    public void callHierarchyIncomingCalls(final CallHierarchyIncomingCallsParams params,
	    final CompletableFuture<List<CallHierarchyIncomingCall>> result) {

	// Unlike prepare, this uses a plain background task and takes read actions itself, because
	// creating the browser must happen on the UI thread between the two read steps.
	runBackgroundTask("Resolve incoming calls...", () -> {
	    // AtomicReferences serve as out-parameters, since the lambdas in prepareContextForCalls
	    // cannot assign these locals directly.
	    AtomicReference<PsiElement> definition = new AtomicReference<>();
	    AtomicReference<HierarchyProvider> provider = new AtomicReference<>();
	    AtomicReference<Document> document = new AtomicReference<>();
	    prepareContextForCalls(params.getItem(), definition, provider, document);

	    if (definition.get() == null || provider.get() == null) {
		return;
	    }

	    AtomicReference<HierarchyBrowser> browser = new AtomicReference<>();
	    // runInUISync blocks until the browser is created, so browser.get() is set before the read
	    // action below uses it.
	    UIUtils.runInUISync(() -> browser.set(provider.get().createHierarchyBrowser(definition.get())));

	    ReadAction.run(() -> {
		List<HierarchyNodeDescriptor> callers = getCalls(definition.get(), browser.get(), document.get(),
			CallHierarchyDirection.CallsTo);
		// getCalls gives null when the browser is not a HierarchyBrowserBaseEx, and in that case
		// this code does not complete the future.
		if (callers != null) {
		    // Descriptors whose enclosing element is missing or unnamed map to null and are
		    // dropped, so the list can be shorter than callers.
		    List<CallHierarchyIncomingCall> incomingCalls = callers.stream().map(this::createIncomingCall)
			    .filter(Objects::nonNull).collect(Collectors.toList());
		    result.complete(incomingCalls);
		}
	    });
	}, result);

    }

    public void callHierarchyOutgoingCalls(final CallHierarchyOutgoingCallsParams params,
	    final CompletableFuture<List<CallHierarchyOutgoingCall>> result) {

	runBackgroundTask("Resolve outgoing calls...", () -> {
	    AtomicReference<PsiElement> definition = new AtomicReference<>();
	    AtomicReference<HierarchyProvider> provider = new AtomicReference<>();
	    AtomicReference<Document> document = new AtomicReference<>();
	    prepareContextForCalls(params.getItem(), definition, provider, document);

	    if (definition.get() == null || provider.get() == null) {
		return;
	    }

	    AtomicReference<HierarchyBrowser> browser = new AtomicReference<>();
	    UIUtils.runInUISync(() -> browser.set(provider.get().createHierarchyBrowser(definition.get())));

	    ReadAction.run(() -> {
		// With CallsFrom, each child descriptor stands for a callee, which createOutgoingCall puts
		// in the call's "to" field.
		List<HierarchyNodeDescriptor> callers = getCalls(definition.get(), browser.get(), document.get(),
			CallHierarchyDirection.CallsFrom);
		if (callers != null) {
		    List<CallHierarchyOutgoingCall> incomingCalls = callers.stream().map(this::createOutgoingCall)
			    .filter(Objects::nonNull).collect(Collectors.toList());
		    result.complete(incomingCalls);
		}
	    });
	}, result);

    }

    /**
     * Fills the three refs. document is set once the context is valid; definition and provider
     * stay null if the context is invalid, nothing resolves at the offset, or the element is a
     * class, interface or enum.
     */
    private void prepareContextForCalls(CallHierarchyItem item, AtomicReference<PsiElement> definition,
	    AtomicReference<HierarchyProvider> provider, AtomicReference<Document> document) {
	ReadAction.run(() -> {
	    LanguageContext context = createContext(item.getUri());
	    if (!context.isValid()) {
		return;
	    }

	    document.set(context.document);

	    // Prefers the offset recovered from the item's stored selection range context; -1 means
	    // none was found, and then the selection range start is converted instead.
	    int offset = EditorUtils.resolvePositionContext(item.getUri(), item.getSelectionRangeContext());
	    if (offset == -1) {
		offset = context.getOffset(item.getSelectionRange().getStart());
	    }

	    PsiElement definitionElement = getTargetElement(offset, context);

	    if (definitionElement != null) {
		SymbolKind definitionKind = KindFactory.getSymbolKind(definitionElement);
		// Types are not call targets, so returning here leaves definition null and makes both call
		// handlers stop early.
		if (definitionKind == SymbolKind.Class || definitionKind == SymbolKind.Interface
			|| definitionKind == SymbolKind.Enum) {
		    return;
		}
		definition.set(definitionElement);
		provider.set(getProvider(context));
	    }
	});
    }

    /**
     * The "from" item is the element that encloses the call site, such as the calling method, and
     * the ranges mark the call sites inside it.
     */
    private CallHierarchyIncomingCall createIncomingCall(HierarchyNodeDescriptor caller) {

	PsiElement enclosingElement = getEnclosingElement(caller);

	if (enclosingElement != null) {
	    CallHierarchyItem item = createCallHierarchyItem(enclosingElement).orElse(null);
	    if (item != null) {
		CallHierarchyIncomingCall incomingCall = new CallHierarchyIncomingCall();
		incomingCall.setFrom(item);

		List<Range> fromRanges = getFromRanges(enclosingElement, caller);
		incomingCall.setFromRanges(fromRanges);
		return incomingCall;
	    }
	}
	return null;
    }

    /**
     * Built the same way as an incoming call, but the enclosing element becomes the "to" target of
     * the call.
     */
    private CallHierarchyOutgoingCall createOutgoingCall(HierarchyNodeDescriptor caller) {

	PsiElement psiElement = getEnclosingElement(caller);

	if (psiElement != null) {
	    CallHierarchyItem item = createCallHierarchyItem(psiElement).orElse(null);
	    if (item != null) {
		CallHierarchyOutgoingCall outgoingCall = new CallHierarchyOutgoingCall();
		outgoingCall.setTo(item);

		List<Range> fromRanges = getFromRanges(psiElement, caller);
		outgoingCall.setFromRanges(fromRanges);
		return outgoingCall;
	    }
	}
	return null;
    }

    /**
     * With exactly one usage the descriptor's own element is the call site; any other count,
     * including 0 when the field cannot be read, uses the reflected references list. For example,
     * a usage count of 3 with three references yields up to three zero-width ranges.
     */
    private List<Range> getFromRanges(PsiElement enclosingElement, HierarchyNodeDescriptor caller) {
	int usageCount = 0;
	usageCount = getUsageCount(caller, usageCount);
	List<Range> fromRanges = new ArrayList<>();
	if (usageCount != 1) {
	    getReferences(caller).forEach(ref -> createCallRange(enclosingElement, ref).ifPresent(fromRanges::add));
	} else {
	    PsiElement reference = caller.getPsiElement();
	    if (reference != null) {
		createCallRange(enclosingElement, reference).ifPresent(fromRanges::add);
	    }
	}
	return fromRanges;
    }

    /**
     * getDeclaredField sees only fields declared on the descriptor's runtime class, not inherited
     * ones; if neither name is found or the value is not an Integer, the passed-in default is
     * returned unchanged.
     */
    private int getUsageCount(HierarchyNodeDescriptor caller, int usageCount) {
	Field field = null;

	try {
	    field = caller.getClass().getDeclaredField("myUsageCount");
	} catch (NoSuchFieldException e) {
	    try {
		field = caller.getClass().getDeclaredField("usageCount");
	    } catch (NoSuchFieldException e1) {
		// ignore
	    }
	}

	if (field != null) {
	    try {
		field.setAccessible(true);
		Object usageCountObj = field.get(caller);
		if (usageCountObj instanceof Integer) {
		    usageCount = (Integer) usageCountObj;
		}
	    } catch (IllegalAccessException e) {
		// ignore
	    }
	}
	return usageCount;
    }

    /**
     * Entries in the references collection are taken as PsiElements directly, or unwrapped through
     * a public getElement method; entries that fail both are dropped. An empty list is returned
     * when no field is found or it is not a Collection.
     */
    private List<PsiElement> getReferences(HierarchyNodeDescriptor caller) {
	Field field = null;

	try {
	    field = caller.getClass().getDeclaredField("myReferences");
	} catch (NoSuchFieldException e) {
	    try {
		field = caller.getClass().getDeclaredField("references");
	    } catch (NoSuchFieldException e1) {
		// ignore
	    }
	}

	if (field != null) {
	    try {
		field.setAccessible(true);
		Object referencesObj = field.get(caller);
		if (referencesObj instanceof Collection<?>) {
		    Collection<?> references = (Collection<?>) referencesObj;
		    return references.stream().map(ref -> {
			if (ref instanceof PsiElement) {
			    return (PsiElement) ref;
			}
			try {
			    // getMethod finds only public methods, so an entry whose getElement is not public
			    // is dropped as null.
			    Object myElement = ref.getClass().getMethod("getElement").invoke(ref);
			    if (!(myElement instanceof PsiElement)) {
				return null;
			    }
			    return (PsiElement) myElement;
			} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			    return null;
			}
		    }).filter(Objects::nonNull).collect(Collectors.toList());
		}
	    } catch (IllegalAccessException e) {
		// ignore
	    }
	}
	return Collections.emptyList();
    }

    /**
     * Produces a zero-width range at the reference's text offset. For example, a reference whose
     * text starts at offset 120 gives TextRange(120, 120), a single position. An offset of -1 or a
     * missing document gives an empty result.
     */
    private Optional<Range> createCallRange(PsiElement psiElement, PsiElement reference) {
	if (reference != null) {
	    int start = reference.getTextOffset();
	    if (start != -1) {
		TextRange textRange = new TextRange(start, start);
		// Offsets are converted against the document of the reference's own file, which holds the
		// call site whether or not it is the enclosing element's file.
		VirtualFile file = reference.getContainingFile().getVirtualFile();
		Project project = reference.getProject();
		Optional<Document> document = EditorUtils.getDocument(file, project);
		if (document.isPresent()) {
		    return Optional.of(fromTextRange(textRange, document.get()));
		}
	    }
	}
	return Optional.empty();
    }

    private PsiElement getEnclosingElement(@NotNull HierarchyNodeDescriptor caller) {

	try {
	    // The lookup expects a static getEnclosingElement(PsiElement) on the descriptor class,
	    // which is why invoke passes null as the receiver; if it is missing or fails, PsiUtils
	    // finds the enclosing element instead.
	    Method method = caller.getClass().getMethod("getEnclosingElement", PsiElement.class);
	    return (PsiElement) method.invoke(null, caller.getPsiElement());
	} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
	    return PsiUtils.findEnclosingElement(caller.getPsiElement());
	}
    }

    private List<HierarchyNodeDescriptor> getCalls(PsiElement definitionElement, HierarchyBrowser browser,
	    Document document, CallHierarchyDirection direction) {
	// Returning null instead of an empty list lets the callers tell "no usable browser" apart from
	// "no calls found".
	if (definitionElement == null || !(browser instanceof HierarchyBrowserBaseEx)) {
	    return null;
	}

	return resolveCallHierarchy(definitionElement, direction, browser, document);
    }

    /**
     * Takes the first provider registered for the file's language and returns null when there is
     * none; the assert only runs when assertions are enabled.
     */
    private HierarchyProvider getProvider(LanguageContext context) {
	assert context.psiFile != null;
	Language language = context.psiFile.getLanguage();
	List<HierarchyProvider> providers = LanguageCallHierarchy.INSTANCE.allForLanguage(language);
	if (!providers.isEmpty()) {
	    return providers.get(0);
	}
	return null;
    }

    private List<HierarchyNodeDescriptor> resolveCallHierarchy(PsiElement target, CallHierarchyDirection direction,
	    HierarchyBrowser browser, Document document) {
	CallHierarchyResolver resolver = new CallHierarchyResolver(target, direction, browser, document);
	HierarchyNodeDescriptor descriptor = resolver.getBaseDescriptor();
	Object[] children = resolver.getChildElements(descriptor);
	// Each child is cast to HierarchyNodeDescriptor, so the resolver's children must all be of
	// that type.
	return Arrays.stream(children).map(child -> (HierarchyNodeDescriptor) child).collect(Collectors.toList());
    }

    /**
     * A reference at the offset is resolved to its declaration, and resolve may return null.
     * Without a reference, the leaf element's parent is used, so a declaration's own name token
     * yields the declaration.
     */
    private PsiElement getTargetElement(int offset, LanguageContext context) {
	PsiReference reference = context.findReferenceAt(offset);
	PsiElement definitionElement;
	if (reference != null) {
	    definitionElement = reference.resolve();
	} else {
	    definitionElement = context.findElementAt(offset);
	    if (definitionElement != null) {
		definitionElement = definitionElement.getParent();
	    }
	}
	return definitionElement;
    }

    /**
     * Returns an item only for a non-null element with a name. The detail is the package and the
     * enclosing type: package "a.b" with type "Foo" gives "a.b.Foo", a package with no text gives
     * "Foo", and with no enclosing type there is no detail.
     */
    private Optional<CallHierarchyItem> createCallHierarchyItem(PsiElement enclosingElement) {
	if (enclosingElement == null) {
	    return Optional.empty();
	}

	String name = PsiUtils.getName(enclosingElement);
	if (name == null) {
	    return Optional.empty();
	}

	CallHierarchyItem item = new CallHierarchyItem();
	Map<String, String> props = new HashMap<>();
	item.setAdditionalProperties(props);

	// Starts from the parent so the element itself is not returned as its own container.
	PsiElement parentElement = PsiUtils.findEnclosingElement(enclosingElement.getParent());
	if (parentElement != null) {
	    SymbolKind parentKind = KindFactory.getSymbolKind(parentElement);
	    if (parentElement instanceof PsiNamedElement
		    && (parentKind == SymbolKind.Class || parentKind == SymbolKind.Enum
			    || parentKind == SymbolKind.Interface)) {
		String parentName = PsiUtils.getName(parentElement);
		props.put("enclType", parentName);
	    }

	    PsiUtils.getPackageName(parentElement, parentKind)
		    .ifPresent(packageName -> props.put("package", packageName));

	}

	// Ensures the "package" property is always present, even when no package name could be found.
	if (!props.containsKey("package")) {
	    props.put("package", "");
	}

	String enclTypePackage = props.get("package");
	String enclTypeName = props.get("enclType");

	if (enclTypeName != null) {
	    item.setDetail(enclTypePackage != null && !enclTypePackage.isEmpty() ? enclTypePackage + '.' + enclTypeName
		    : enclTypeName);
	}
	item.setName(name);
	// Range and selection range are set only when both a location URI and the file's document are
	// available; otherwise the item has no ranges and the URI fallback below applies.
	getLocationOf(enclosingElement, true).ifPresent(location -> {
	    String uri = location.getUri();
	    if (uri != null) {
		item.setUri(uri);
		VirtualFile file = enclosingElement.getContainingFile().getVirtualFile();
		Project project = enclosingElement.getProject();
		EditorUtils.getDocument(file, project).ifPresent(document -> {
		    item.setRange(fromTextRange(enclosingElement.getTextRange(), document));
		    item.setSelectionRange(findSelectionRange(enclosingElement, document));
		    EditorUtils.injectRangeContext(uri, item);
		});
	    }
	});

	if (item.getUri() == null) {
	    item.setUri("");
	}

	// The kind comes from the element itself, not from its parent, which is used only for the
	// detail and package properties above.
	SymbolKind kind = KindFactory.getSymbolKind(enclosingElement);
	item.setKind(kind);

	return Optional.of(item);
    }

}
