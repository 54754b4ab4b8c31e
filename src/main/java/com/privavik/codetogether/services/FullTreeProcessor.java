/*
 * Builds a tree of every module in the session (names, modification stamps and file sizes),
 * serializes it to JSON, encrypts it, uploads it as a payload and returns a small encrypted
 * descriptor pointing at that payload. processModule starts at each module's roots, the
 * three-argument process recurses into directories, and the one-argument process records plain
 * files. findChildren decides which children are kept. Each directory level copies its parent's
 * filter list before adding its own .gitignore filter, so ignore rules reach a folder's
 * descendants but never its siblings.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.FileStatCompact;
import com.privavik.codetogether.apis.structs.FileStatTree;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.session.ModuleMapping;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.util.GlobToRegex;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Contains logic to create the full project tree of the session
 */
public class FullTreeProcessor {
	/**
	 * Directories are expanded only while their depth is below this. Module roots start at depth
	 * 2, so a directory at depth 25 is listed but its subdirectories are dropped.
	 */
	public static final int MAX_DEPTH = 25;
	public static final int MAX_CHILDREN_AT_LEAF = 1000;
	private Session session;
	/**
	 * Bit set of FileStatTree filter markers, ORed in whenever content is left out. It is never
	 * reset, so it accumulates over the life of this instance.
	 */
	private int flags = 0;
	
	public FullTreeProcessor(String sessionId) {
		SessionManager.getInstance().getFor(sessionId).ifPresent(session -> {
			this.session = session;
		});
	}
	
	/**
	 * Builds one root per module, each with its own fresh filter list. The full tree is encrypted
	 * and uploaded through the payload service. The caller receives a second encrypted JSON that
	 * carries only the payload id and the length of the encrypted tree string.
	 */
	public String toBase64EncryptedResult() {
		FileStatTree result = new FileStatTree();
		List<FileStatCompact> roots = new ArrayList<>();
		ModuleMapping[] modules = session.modules.getModuleMappings();
		for (ModuleMapping module : modules) {
			List<IResourceFilter> filters = new ArrayList<>();
			
			// These two directory names are dropped at any depth, whatever their siblings are.
			filters.add(new DirectoryFilter("node_modules"));
			filters.add(new DirectoryFilter(".git"));
			
			//java
			filters.add(new TriggerFileDirectoryIgnoreFilter("pom.xml", "target"));
			filters.add(new TriggerFileDirectoryIgnoreFilter(".classpath", "bin"));
			
			//php
			filters.add(new TriggerFileDirectoryIgnoreFilter("composer.json", "vendor"));
			
			roots.add(processModule(module, filters));
		}
		result.roots = roots.toArray(new FileStatCompact[modules.length]);
		result.filterFlags = flags;
		
		String fullTree = session.clientService.getConnection().encrypt(JsonUtil.toJson(result), true);
		
		FileStatTree resultWithProgress = new FileStatTree();
		resultWithProgress.payloadId = session.payloadService.upload(fullTree);
		resultWithProgress.payloadSize = fullTree.length();
		
		return session.clientService.getConnection().encrypt(JsonUtil.toJson(resultWithProgress), false);
	}

	/**
	 * With a single root, the root's own children become the module's children, filtered by that
	 * root's .gitignore. With several roots, each root becomes a child directory, and process
	 * reads its .gitignore.
	 */
	private FileStatCompact processModule(ModuleMapping module, List<IResourceFilter> filtersIn) {
		List<IResourceFilter> filters = new ArrayList<FullTreeProcessor.IResourceFilter>(filtersIn.size() + 1);	
		filters.addAll(filtersIn);

		List<VirtualFile> dirs = new ArrayList<>();
		List<VirtualFile> files = new ArrayList<>();	
		List<VirtualFile> rootFiles = module.getRootFiles();
		if (module.isSingleRoot()) {
			VirtualFile root = module.getRootFiles().get(0);
	        prepareGitIgnore(root, filters);
	        findChildren(module.getRootFiles().get(0), dirs, files, filters);	        
		} else {
			dirs.addAll(module.getRootFiles());
		}
		
		FileStatCompact stat = new FileStatCompact();
		
		try {
			URI moduleUri = new URI(module.getModuleUri());
			String modulePath = moduleUri.getSchemeSpecificPart();
			int index = modulePath.lastIndexOf('/');
			stat.name = modulePath.substring(index + 1);
		} catch (URISyntaxException e) {			
			String moduleUri = module.getModuleUri();
			int index = moduleUri.lastIndexOf('/');
			stat.name = moduleUri.substring(index + 1);
		} 
		
		stat.lastModified = module.isSingleRoot() ? rootFiles.get(0).getModificationStamp() : 0;		
        if (files.size() > 0) {
        	stat.childFiles = new FileStatCompact[files.size()];
    		for (int i = 0; i < files.size(); i++) {
    			stat.childFiles[i] = process(files.get(i));
    		}
        } 
        if (dirs.size() > 0) {
        	stat.childDirectories = new FileStatCompact[dirs.size()];
    		for (int i = 0; i < dirs.size(); i++) {    			    			
    			VirtualFile rootFile = dirs.get(i);
    			// Roots enter at depth 2, so their descendants are listed down to depth 25.
    			stat.childDirectories[i] = process(dirs.get(i), 2, filters);    		
    			// A display name from the module mapping replaces the directory's own name when
    			// one exists.
    			String rootName = module.getRootName(rootFile);
    			if (rootName != null) {
    				stat.childDirectories[i].name = rootName;
    			}
    		}
        } else {
            flags |= FileStatTree.FILTERED_TOO_DEEP;
        }
        return stat;
	}

	/**
	 * The filter list is copied before this directory's .gitignore is added. That filter then
	 * covers this directory and everything beneath it without reaching back into the caller's
	 * list.
	 */
	private FileStatCompact process(VirtualFile parent, int depth, List<IResourceFilter> filtersIn) {		
		List<IResourceFilter> filters = new ArrayList<FullTreeProcessor.IResourceFilter>(filtersIn.size() + 1);	
		filters.addAll(filtersIn);
		
        prepareGitIgnore(parent, filters);
        
		List<VirtualFile> dirs = new ArrayList<>();
		List<VirtualFile> files = new ArrayList<>();		
		findChildren(parent, dirs, files, filters);
		
		FileStatCompact stat = new FileStatCompact();
		stat.name = parent.getName();
		
		stat.lastModified = parent.getModificationStamp();
		
		
        if (files.size() > 0) {
        	stat.childFiles = new FileStatCompact[files.size()];
    		for (int i = 0; i < files.size(); i++) {
    			stat.childFiles[i] = process(files.get(i));
    		}
        } 
        
        if (dirs.size() > 0) {
    		// Example: called with depth 24, subdirectories are processed at 25. At 25 they are
    		// left out, childDirectories stays null and FILTERED_TOO_DEEP is raised.
    		if (depth < MAX_DEPTH) {
            	stat.childDirectories = new FileStatCompact[dirs.size()];
        		for (int i = 0; i < dirs.size(); i++) {
        			stat.childDirectories[i] = process(dirs.get(i), depth + 1, filters);
        		}
    		} else {
    			// depth limit reached
    			flags |= FileStatTree.FILTERED_TOO_DEEP;
    		}
        }
        return stat;
	}	

	private FileStatCompact process(VirtualFile file) {
		FileStatCompact stat = new FileStatCompact();
		stat.name = file.getName();
		stat.lastModified = file.getModificationStamp();		
		stat.size = file.getLength();
		return stat;
	}
	
	/**
	 * Keeps the order getChildren returns. A child is skipped if the session's module settings
	 * exclude it or if any filter rejects it. Only plain files are capped: once 1000 are kept,
	 * further files are dropped and the too-many-children flag is set.
	 */
	private void findChildren(VirtualFile parent, List<VirtualFile> dirs, List<VirtualFile> files, List<IResourceFilter> filters) {
		Arrays.stream(parent.getChildren()).forEach(child -> {
			if (this.session.modules.isExcluded(child)) {
				return;
			}
			
			for (IResourceFilter next : filters) {
				if (!next.accepts(child)) {
					return;
				}
			}
			
			if (child.isDirectory()) {
				dirs.add(child);
			} else {				
				if (files.size() < MAX_CHILDREN_AT_LEAF) {
					files.add(child);
				} else {
					// child limit reached
					flags |= FileStatTree.FILTERED_TOO_MANY_CHILDREN;					
				}
			}
		});
	}
	
	
	/**
	 * Appends a GitIgnoreFilter anchored at parent only if the .gitignore yields at least one
	 * ignore pattern. It returns whether a filter was added.
	 */
	private boolean prepareGitIgnore(VirtualFile parent, List<IResourceFilter> filters) {
        VirtualFile gitignore = parent.findChild(".gitignore"); //$NON-NLS-1$
        if (gitignore != null && gitignore.exists() && !gitignore.isDirectory()) {
            List<Pattern> patterns = new ArrayList<Pattern>();
            List<Pattern> reinclude = new ArrayList<Pattern>();
            // Paths are matched relative to this prefix, e.g. /p/src/gen with base /p/ is matched
            // as src/gen.
            String base = parent.getPath() + "/";

            try (BufferedReader in = new BufferedReader(new InputStreamReader(gitignore.getInputStream()))) {
                String line;
                while (null != (line = in.readLine())) {
                    // Blank lines and # comments are skipped. A line starting with ! adds a
                    // re-include pattern with the ! removed.
                    line = line.trim();
                    if (line.length() != 0) {
                        if (line.startsWith("#")) { //$NON-NLS-1$
                            continue;
                        }
                        // A bad pattern is logged and skipped so the rest of the file still
                        // applies.
                        try {
                            if(line.startsWith("!")) { //$NON-NLS-1$
                                reinclude.add(GlobToRegex.toRegexPattern(line.substring(1), true));
                            } else {
                                patterns.add(GlobToRegex.toRegexPattern(line, true));
                            }
                        } catch (Exception e) {
                            CodeTogetherCore.log(gitignore + " contains invalid pattern " + line, e);
                        }                      
                    }
                }
            } catch (Exception e) {
            	CodeTogetherCore.log("Could not process " + gitignore, e);               
            }
            // Re-include patterns alone add nothing, because they only act on paths an ignore
            // pattern has matched.
            if (patterns.size() > 0) {
            	filters.add(new GitIgnoreFilter(base, patterns, reinclude));
            	return true;
            }
        }

        return false;
    }
	
	private interface IResourceFilter {
		public boolean accepts(VirtualFile resource);
	}
	
	private static class DirectoryFilter implements IResourceFilter {
		private final String name;
		
		public DirectoryFilter(String name) {
			this.name = name;
		}
		
		@Override
		public boolean accepts(VirtualFile resource) {
			if (!resource.isDirectory()) {
				return true;
			}
			
			return !name.equals(resource.getName());
		}
		
	}
	
    private class TriggerFileDirectoryIgnoreFilter implements IResourceFilter {
    	private String triggerFile;
    	private String excludeDirectory;
    	
		public TriggerFileDirectoryIgnoreFilter(String triggerFile, String excludeDirectory) {
			this.triggerFile = triggerFile;
			this.excludeDirectory = excludeDirectory;
		}
		
		@Override
		public boolean accepts(VirtualFile resource) {
			if (!resource.isDirectory()) {
				long length = resource.getLength();
				// 1048576 bytes is one MiB. A 20,000,000-byte file gives about 19.07 and is
				// rejected, while exactly 16,777,216 bytes gives 16.0 and passes.
				double mbs = length / 1048576.0;
				if (mbs > 16) {
					return false;
				} else {
					return true;
				}
			}
			
			if (!resource.getName().equals(this.excludeDirectory)) {
				return true;
			}
			
			VirtualFile parent = resource.getParent();
			// Without an existing parent the trigger cannot be checked, so the directory is kept.
			if (parent == null || !parent.exists()) {
				return true;
			}
			VirtualFile match = parent.findChild(this.triggerFile);
			if (match != null && match.exists()) {
				return false;
			}
			return true;
		}
		
	}
    
    private static class GitIgnoreFilter implements IResourceFilter {
    	private final Pattern[] patterns;
    	private final Pattern[] reinclude;
    	private final String base;
    	

        public GitIgnoreFilter(String base, List<Pattern> patterns, List<Pattern> reinclude) {
    		this.base = base;
			this.patterns = patterns.toArray(new Pattern[patterns.size()]);
			this.reinclude = reinclude.toArray(new Pattern[reinclude.size()]);

		}
    	
		@Override
		public boolean accepts(VirtualFile resource) {
			String candidate = resource.getPath();
			// Paths outside the .gitignore's folder always pass.
			if (candidate.startsWith(this.base)) {
				candidate = candidate.substring(this.base.length());
				// The first ignore pattern that matches the whole relative path decides: the
				// resource is kept only if some re-include pattern also matches it.
				for (Pattern next : this.patterns) {
					if (next.matcher(candidate).matches()) {
						for (Pattern recheck : this.reinclude) {
							if (recheck.matcher(candidate).matches()) {
								return true;
							}
						}						
						return false;
					}
				}
			}
			return true;
		}
    	
    }
}
