// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// One file, one language, one PsiFile. A physical provider reads its file's document (FileDocumentManager);
// a light provider (for PsiFile copies) owns a document of its own and is found again through that document.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleRootFileViewProvider implements FileViewProvider {
	private static final Map<Document, SingleRootFileViewProvider> LIGHT_PROVIDERS = Collections.synchronizedMap(new WeakHashMap<>());

	private final PsiManager manager;
	private final VirtualFile file;
	private final Document lightDocument;
	private final String name;
	private final Language language;
	private volatile PsiFile psi;

	/** Physical provider of a file of the project. */
	public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file) {
		this.manager = manager;
		this.file = file;
		this.lightDocument = null;
		this.name = file.getName();
		this.language = languageOf(file);
	}

	/** Light (non-physical, no events) provider over its own document. */
	public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull String name, @NotNull Language language,
			@NotNull Document document) {
		this.manager = manager;
		this.file = null;
		this.lightDocument = document;
		this.name = name;
		this.language = language;
		// A copy has no virtual file here and is found again only through this document; the
		// platform backs such copies with a LightVirtualFile instead.
		LIGHT_PROVIDERS.put(document, this);
	}

	/** The PsiFile of a light provider whose document this is, or null. */
	static @Nullable PsiFile findLightPsi(@NotNull Document document) {
		SingleRootFileViewProvider provider = LIGHT_PROVIDERS.get(document);
		return provider != null ? provider.getPsi(provider.language) : null;
	}

	/** The language named by the file type (a type with a getLanguage() method), else Language.ANY. */
	public static @NotNull Language languageOf(@NotNull VirtualFile file) {
		try {
			FileType type = file.getFileType();
			if (type != null) {
				Method m = type.getClass().getMethod("getLanguage");
				Object language = m.invoke(type);
				if (language instanceof Language) {
					return (Language) language;
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// no language for this type
		}
		return Language.ANY;
	}

	public @NotNull String getName() {
		return name;
	}

	@Override
	public @NotNull PsiManager getManager() {
		return manager;
	}

	@Override
	public @Nullable Document getDocument() {
		return lightDocument != null ? lightDocument : FileDocumentManager.getInstance().getDocument(file);
	}

	@Override
	public @Nullable VirtualFile getVirtualFile() {
		return file;
	}

	@Override
	public @NotNull Language getBaseLanguage() {
		return language;
	}

	@Override
	public @Nullable PsiFile getPsi(@NotNull Language target) {
		if (!target.equals(language)) {
			return null;
		}
		PsiFile result = psi;
		if (result == null) {
			synchronized (this) {
				if (psi == null) {
					ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
					psi = definition != null ? definition.createFile(this) : new PsiFileImpl(this);
				}
				result = psi;
			}
		}
		return result;
	}

	@Override
	public boolean isEventSystemEnabled() {
		return lightDocument == null;
	}

	@Override
	public boolean isPhysical() {
		return lightDocument == null;
	}

	/** The document's text, or the file's bytes when no document can be had. */
	@Override
	public @NotNull CharSequence getContents() {
		Document document = getDocument();
		if (document != null) {
			return document.getCharsSequence();
		}
		if (file != null) {
			try {
				return new String(file.contentsToByteArray(), file.getCharset() != null ? file.getCharset() : StandardCharsets.UTF_8);
			} catch (IOException e) {
				// unreadable: no text
			}
		}
		return "";
	}
}
