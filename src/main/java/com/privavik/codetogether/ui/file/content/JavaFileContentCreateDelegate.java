/*
 * Generates the starting text of a new .java file: a package declaration, an empty public class
 * named after the file, and a leading warning comment when no package can be found. createContents
 * first looks for a .java file in the file's folder or a folder above it and takes that file's
 * package, adding the folder names climbed in between. If that gives no package, it reads known
 * source-root folder names from the path. It then fills a MessageFormat pattern built with the
 * file's own line separator.
 */
package com.privavik.codetogether.ui.file.content;

import com.privavik.codetogether.services.IFileContentCreateDelegate;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class JavaFileContentCreateDelegate implements IFileContentCreateDelegate {

	private static final String FILE_EXTENSION = "java";
	/**
	 * MessageFormat pattern lines, where {0} is the package and {1} the class; the quoted '{' and
	 * '}' come out as literal braces.
	 */
	private static final String[] PATTERN_LINES = { "package {0};", "", "public class {1} '{'", "", "'}'" };
	private static final String PACKAGE_PREFIX = "package ";

	private static final String PACKAGE_UNKNOWN = "foo.bar";
	/**
	 * This line becomes part of the MessageFormat pattern, so the doubled apostrophe is printed as
	 * a single one.
	 */
	private static final String PACKAGE_UNKNOWN_COMMENT = "// Package not detected, please report project structure on CodeTogether''s GitHub Issues";
	private static final String PACKAGE_SEPARATOR = ".";

	@Override
	public boolean canHandle(String fileExtension) {
		if (FILE_EXTENSION.equals(fileExtension)) {
			return true;
		}
		return false;
	}

	@Override
	public String createContents(VirtualFile file) {
		String packageName = getPackageName(file);
		boolean isPackageDetected = true;
		// A null package means neither lookup matched, so the placeholder package is used and the
		// pattern gets the warning comment line.
		if (packageName == null) {
			isPackageDetected = false;
			packageName = PACKAGE_UNKNOWN;
		}
		String className = getClassName(file);
		String pattern = getContentPattern(isPackageDetected, file);
		// For package com.acme and class Foo with \n separators, the result is "package
		// com.acme;", a blank line, "public class Foo {", a blank line and "}", each ending in a
		// separator.
		return MessageFormat.format(pattern, packageName, className);
	}

	private String getClassName(VirtualFile file) {
		String fileName = file.getName();
		int dotIdx = fileName.indexOf('.');
		// Everything before the first dot is the class name, so Foo.java gives Foo.
		return fileName.substring(0, dotIdx);
	}

	private String getPackageName(VirtualFile file) {
		// The sibling lookup is tried first; the path heuristics run only when it yields null.
		String packageName = getPackageNameFromSibling(file);
		if (packageName == null) {
			packageName = getPackageNameFromPath(file);
		}
		return packageName;
	}

	private String getLineDelimiter(VirtualFile file) {
		String lineDelimiter = file.getDetectedLineSeparator();
		if (lineDelimiter == null) {
			// Files with no detected separator use the platform's separator.
			lineDelimiter = System.getProperty("line.separator");
		}
		return lineDelimiter;
	}

	private String getPackageNameFromSibling(VirtualFile file) {
		VirtualFile parent = file.getParent();
		VirtualFile firstJavaFileMatch = null;
		String packageName = null;
		List<String> segments = new ArrayList<String>();
		// Walks up from the new file's folder until a folder holding a .java file is found or the
		// root is passed; each folder left without a match is recorded in segments, deepest first.
		while (true) {
			for (VirtualFile f : parent.getChildren()) {
				// Only existing regular files with the java extension count, and the first one in
				// child order wins.
				if (f.exists() && !f.isDirectory() && FILE_EXTENSION.equals(f.getExtension())) {
					firstJavaFileMatch = f;
					break;
				}
			}

			Path parentPath = Paths.get(parent.getPath());
			String lastSegment = parentPath.getFileName().toString();

			// continue up the tree
			parent = parent.getParent();
			// The folder holding the match is not added to segments, because its package comes
			// from the file itself.
			if (parent == null || firstJavaFileMatch != null) {
				break;
			}
			segments.add(lastSegment);
		}
		if (firstJavaFileMatch != null) {
			InputStream contents = null;
			Scanner scanner = null;
			try {
				contents = firstJavaFileMatch.getInputStream();
				scanner = new Scanner(new InputStreamReader(contents, firstJavaFileMatch.getCharset()));
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine().trim();
					if (line.startsWith(PACKAGE_PREFIX)) {
						// Drops the prefix and the last character, so "package com.acme;" gives
						// com.acme.
						packageName = line.substring(PACKAGE_PREFIX.length(), line.length() - 1).trim();
						break;
					}
				}
			} catch (Exception e) {
			} finally {
				if (scanner != null) {
					scanner.close();
				}
				if (contents != null) {
					try {
						contents.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			// Example: a new file in com/acme/util with sibling com/acme/Foo.java declaring
			// com.acme gives segments [util] and the result com.acme.util; reversing puts the
			// folders in top-down order when several were climbed.
			Collections.reverse(segments);
			for (String segment : segments) {
				packageName += PACKAGE_SEPARATOR + segment;
			}
		}
		return packageName;
	}

	private String getPackageNameFromPath(VirtualFile file) {
		// Scans the parent path from the root. A main or test folder followed by java and at least
		// one more folder wins at once; otherwise the last src folder with something after it, or
		// the last com or org folder, sets where the package starts.
		Path parentPath = Paths.get(file.getParent().getPath());
		Path mvnPkgPath = null;
		Path pkgPath = null;
		int segmentsCount = parentPath.getNameCount();
		for (int i = 0; i < segmentsCount; i++) {
			String segment = parentPath.getName(i).toString();
			if (("main".equals(segment) || "test".equals(segment)) && (i + 1) < segmentsCount) {
				String nextSegment = parentPath.getName(i + 1).toString();
				if ("java".equals(nextSegment) && (i + 2) < segmentsCount) {
					// Example: .../src/main/java/com/acme gives com/acme, hence com.acme.
					mvnPkgPath = parentPath.subpath(i + 2, segmentsCount);
					break;
				}
			} else if ("src".equals(segment) && (i + 1) < segmentsCount) {
				pkgPath = parentPath.subpath(i + 1, segmentsCount);
			} else if ("com".equals(segment) || "org".equals(segment)) {
				// Later matches replace earlier ones: for /x/org/src/util, org first gives
				// org/src/util, then src gives util.
				pkgPath = parentPath.subpath(i, segmentsCount);
			}
		}
		if (mvnPkgPath != null) {
			return convertToPackage(mvnPkgPath);
		}
		if (pkgPath != null) {
			return convertToPackage(pkgPath);
		}
		return null;
	}

	private String getContentPattern(boolean isPackageDetected, VirtualFile file) {
		String lineDelimiter = getLineDelimiter(file);
		StringBuilder sb = new StringBuilder();
		if (!isPackageDetected) {
			sb.append(PACKAGE_UNKNOWN_COMMENT + lineDelimiter);
		}
		for (String line : PATTERN_LINES) {
			sb.append(line + lineDelimiter);
		}
		return sb.toString();
	}

	private String convertToPackage(Path path) {
		Iterator<Path> i = path.iterator();
		List<String> segments = new ArrayList<String>();
		while (i.hasNext()) {
			segments.add(i.next().toString());
		}
		// Joins the path's name elements with dots, so com/acme becomes com.acme.
		return String.join(PACKAGE_SEPARATOR, segments);
	}

}
