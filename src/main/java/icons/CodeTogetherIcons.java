package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * The plug-in's icons, for the tool window (plugin.xml) and the run configuration types.
 */
public final class CodeTogetherIcons {

	/**
	 * Loaded once, when the class is initialized; the leading "/" resolves the path from the
	 * resources root.
	 */
	public static final Icon CodeTogetherIcon = IconLoader.getIcon("/icons/codetogether.png", CodeTogetherIcons.class);

	public static final Icon TestIcon = IconLoader.getIcon("/icons/test.png", CodeTogetherIcons.class);

	private CodeTogetherIcons() {
	}
}
