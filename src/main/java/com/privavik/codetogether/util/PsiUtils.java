/*
 * Derives names and package names for PSI elements and walks up the PSI tree. getName reads a name
 * directly or through a public getName found by reflection. On request it rewrites
 * anonymous-looking names as "Anonymous in X", using findEnclosingElement to find X and getName to
 * name it.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.binding.handler.KindFactory;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiQualifiedNamedElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtils {

    /**
     * Get the name of the PsiElement. Handle most cases and go via reflection if needed.
     * @return the name of the element, null if none.
     */
    public static String getName(@NotNull PsiElement element) {
        return getName(element, true);
    }

    /**
     * With handleAnonymous false the raw name, or null, is returned untouched; the one-argument
     * overload passes true.
     */
    public static String getName(@NotNull PsiElement element, boolean handleAnonymous) {
        String name = null;
        if (element instanceof PsiNamedElement) {
            name = ((PsiNamedElement) element).getName();
        } else {
            try {
                // getMethod finds only public methods; a missing method or a throwing call leaves
                // name null, and the anonymous checks still run.
                Method method = element.getClass().getMethod("getName");
                name = (String) method.invoke(element);

            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                // Ignore
            }
        }
        if (handleAnonymous) {
            if (name != null) {
                try {
                    // A name that parses as an integer, such as "1", marks an anonymous element;
                    // any other name falls through to the toString check.
                    Integer.valueOf(name);
                    return getAnonymousName(element);
                } catch (NumberFormatException e) {
                }
            }
            if ("PsiAnonymousClass".equals(element.toString())) {
                return getAnonymousName(element);
            }
        }
        return name;
    }

    public static Optional<String> getPackageName(PsiElement element, SymbolKind kind) {
        if ((kind == SymbolKind.Class || kind == SymbolKind.Interface || kind == SymbolKind.Enum) && element instanceof PsiQualifiedNamedElement) {
            PsiQualifiedNamedElement ne = (PsiQualifiedNamedElement) element;
            String fqName = ne.getQualifiedName();
            String name = ne.getName();
            if (fqName != null && name != null) {
                // Example: qualified name "com.acme.Foo" with name "Foo" gives index 9 and package
                // "com.acme"; a default-package "Foo" gives index 0 and an empty result.
                // lastIndexOf takes the last match, so "a.Outer.Inner" yields "a.Outer".
                int nameIndex = fqName.lastIndexOf(name);
                if (nameIndex > 0) {
                    String packageName = fqName.substring(0, nameIndex - 1);
                    if (packageName.length() > 0) {
                        return Optional.of(packageName);
                    }
                }
            }
        }
        return Optional.empty();
    }

    public static PsiElement findEnclosingElement(@Nullable PsiElement psiElement) {
        if (psiElement == null) {
            return null;
        }

        if (psiElement instanceof PsiFile) {
            return psiElement;
        }

        // Files stop the walk above; otherwise parents are climbed one at a time, and null comes
        // back if the chain ends before a listed kind.
        SymbolKind kind = KindFactory.getSymbolKind(psiElement);

        if (kind != SymbolKind.Method && kind != SymbolKind.Function && kind != SymbolKind.Class && kind != SymbolKind.Enum && kind != SymbolKind.Interface) {
            return findEnclosingElement(psiElement.getParent());
        }

        return psiElement;
    }

    public static PsiElement findTopEnclosingElement(@Nullable PsiElement psiElement) {
        if (psiElement == null) {
            return null;
        }

        // Returns the ancestor, possibly the element itself, whose parent is a file; if none is
        // found the climb ends in null.
        if (psiElement.getParent() instanceof PsiFile) {
            return psiElement;
        }

        return findTopEnclosingElement(psiElement.getParent());
    }

    private static String getAnonymousName(PsiElement element) {
        // If the element is itself one of the enclosing kinds it comes back unchanged, so the
        // result is null.
        PsiElement enclosingElement = findEnclosingElement(element);
        if (enclosingElement != null && !enclosingElement.equals(element)) {
            String parentName = getName(enclosingElement);
            if (parentName != null) {
                return "Anonymous in " + parentName;
            }
        }
        return null;
    }

}
