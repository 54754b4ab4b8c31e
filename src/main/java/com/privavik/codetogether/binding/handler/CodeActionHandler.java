/*
 * Serves code-action requests from the IDE's own quick-fix highlights, and later applies the fix
 * the client chose. codeAction runs in an editor for the document and walks the highlighters that
 * overlap one offset. It keeps the intention actions that pass the name filters and availability
 * checks, and returns them as "quickfix" CodeActions sorted by title. Each action carries a
 * command whose arguments are the uri, start, end, action name and an optional JSON position
 * context. executeCommand reads those arguments back by the same indices, re-anchors the offsets,
 * finds highlighter actions whose text equals the name and invokes them, so both methods must keep
 * the argument order in step.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IEditingService;
import com.privavik.codetogether.binding.handler.quickfix.ImportClassProcessor;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.services.EditingService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.LSPContextUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.CodeAction;
import com.privavik.eclipse.lsp4j.CodeActionParams;
import com.privavik.eclipse.lsp4j.Command;
import com.privavik.eclipse.lsp4j.Diagnostic;
import com.privavik.eclipse.lsp4j.DiagnosticSeverity;
import com.privavik.eclipse.lsp4j.ExecuteCommandParams;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.WorkspaceEdit;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfo.IntentionActionDescriptor;
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CodeActionHandler extends AbstractHandler {

	/**
	 * A display name is dropped when its lowercased form starts with any of these prefixes, so
	 * every entry must itself be lowercase to ever match.
	 */
	private static final List<String> FILTERED_OUT_ACTIONS = Arrays.asList("create class", "create enum",
			"create interface", "implement methods", "add constructor parameter", "initialize in constructor",
			"create type parameter", "add maven dependency", "find jar on web", "rename reference", "safe delete",
			"try to generify", "find cause");

	/**
	 * Suffix filter checked with endsWith on the lowercased name, so a fix titled "Add library X
	 * to classpath" is never offered.
	 */
	private static final List<String> FILTERED_OUT_ACTIONS_ENDING = Arrays.asList("to classpath");

	public CodeActionHandler(Session session) {
		super(session);
	}

	public void codeAction(CodeActionParams params, CompletableFuture<List<Either<Command, CodeAction>>> result) {
		session.clientService.getService(IEditingService.class).thenAccept((service) -> {
			try {
		    	service.runInEditor(params.getTextDocument().getUri(), false, false, (handle) -> {
		    		LanguageContext context = createContext(params.getTextDocument());
		    		
		    		List<CodeAction> actions = new ArrayList<>();
		    		
		    		try {
			    		if( context.isValid()) {
				    		MarkupModelEx model = (MarkupModelEx)DocumentMarkupModel.forDocument(context.document, session.project, true);
				    		// A resolvable position context wins over the request range; -1 means
				    		// it could not be resolved, and the range start is used instead.
				    		int resolvedOffset = resolveOffset(params.getTextDocument().getUri(), params.getPositionContext());
				    		int start = resolvedOffset != -1 ? resolvedOffset : context.getOffset(params.getRange().getStart());
				    		// Start and end are equal, so only highlighters touching this single
				    		// offset are visited.
				    		int end = start;
				    		// May be null when building or serializing the context fails; the
				    		// command then carries only four arguments, and executeCommand skips
				    		// re-anchoring.
				    		String contextTxt = preparePositionContext(context.document, start); 
				    		model.processRangeHighlightersOverlappingWith(start, end, (marker)->{
				    			Object tooltip = marker.getErrorStripeTooltip();
				    			if( tooltip instanceof HighlightInfo ) {
				    				HighlightInfo info = (HighlightInfo)tooltip;
				    				
				    				List<Pair<IntentionActionDescriptor, TextRange>> quickFixActionRanges = info.quickFixActionRanges;
				    				// Returning true keeps the walk going over the remaining
				    				// highlighters.
				    				if( quickFixActionRanges == null )
				    					return true;

				    				List<IntentionActionDescriptor> fixes = quickFixActionRanges.stream().map((entry)->entry.first).filter((entry)->entry!=null).collect(Collectors.toList());
				    				
									ShowIntentionsPass.IntentionsInfo intentionsInfo = new ShowIntentionsPass.IntentionsInfo();
									// Sorts the fixes into error, inspection and intention lists,
									// which filterActions then prunes for this file.
									ShowIntentionsPass.fillIntentionsInfoForHighlightInfo(info, intentionsInfo, fixes);
									intentionsInfo.filterActions(context.psiFile);
									Editor editor = handle.editor.getEditor();
									
				    				// The three lists are merged into one pass; their order has no
				    				// effect on the result because the actions are sorted by title
				    				// at the end.
				    				List<IntentionActionDescriptor> errorFixesToShow = Stream.of(
				    						intentionsInfo.errorFixesToShow, 
				    						intentionsInfo.inspectionFixesToShow,
				    						intentionsInfo.intentionsToShow).flatMap(x->x.stream()).collect(Collectors.toList());
				    				nextDescriptor:
				    				for (IntentionActionDescriptor descriptor: errorFixesToShow) {
				    					try {
					    					IntentionAction intentionAction = descriptor.getAction();
					    					if (intentionAction == null)
					    						continue;
					    					
					    					String displayName = intentionAction.getText();
					    					if (displayName == null)
					    						continue;
					    					
					    					// An empty text is read a second time after
					    					// isAvailable, so an action that only fills in its
					    					// text during that check still gets a name.
					    					if (displayName.isEmpty() && intentionAction.isAvailable(session.project, editor, context.psiFile)) {
					    						displayName = intentionAction.getText();
					    					}

					    					if (displayName == null || displayName.isEmpty())
					    						continue;
					    					
					    					for (String nextFilter : FILTERED_OUT_ACTIONS) {
					    						if (displayName.toLowerCase().startsWith(nextFilter))
					    							continue nextDescriptor;
					    					}
					    					
					    					for (String nextFilter : FILTERED_OUT_ACTIONS_ENDING) {
					    						if (displayName.toLowerCase().endsWith(nextFilter))
					    							continue nextDescriptor;
					    					}

					    					// extra check
					    					if (!ShowIntentionActionsHandler.availableFor(context.psiFile, handle.editor.getEditor(), intentionAction))
					    						continue;
					    					
											List<String> actionNames = null;
											// Import-class actions can be split into one name per
											// candidate, and each name becomes its own CodeAction;
											// any other action yields exactly one.
											if (ImportClassProcessor.isApplicable(intentionAction, context.psiFile)) {
												actionNames = ImportClassProcessor.decompose(intentionAction);
											} else {
												actionNames = Collections.singletonList(displayName);
											}

											actionNames.forEach( (name) -> {
						    					CodeAction action = new CodeAction();
						    					// The positional arguments here are what
						    					// executeCommand reads back by index 0 to 4, so
						    					// their order must match it.
						    					List<Object> args = new ArrayList<>();
						    					args.add(params.getTextDocument().getUri());
						    					args.add(start);
						    					args.add(end);
						    					args.add(name);
						    					if( contextTxt != null ) {
						    						args.add(contextTxt);
						    					}
						    					
						    					// A fresh random id per command keeps actions that
						    					// share a title apart.
						    					String id = UUID.randomUUID().toString();					    					
						    					Command command = new Command(id, "generic.applyCodeAction", args);
						    					// The edit is left empty, so the client applies
						    					// nothing itself; the change happens only when the
						    					// command comes back to executeCommand.
						    					action.setEdit(new WorkspaceEdit());
						    					action.setCommand(command);
						    					action.setKind("quickfix");
						    					action.setTitle(name);
						    					
						    					// Converted once per name; if conversion fails, the
						    					// action is still offered without diagnostics.
						    					Optional<Diagnostic> opt = convertToDiagnostic(info, context.document);
						    					if( opt.isPresent()) {
						    						action.setDiagnostics(Collections.singletonList(opt.get()));
						    					}				
						    					
						    					actions.add(action);
						    				});
				    					} catch (Exception ex) {
				    						// don't add this fix
				    					}
				    				}
				    			}
			    				return true;
				    		});
			    		}
			    		
			    		// Titles are compared case-sensitively, so "Import x" sorts before "add x"
			    		// because uppercase letters precede lowercase ones.
			    		Collections.sort(actions, new Comparator<CodeAction>() {
			    			  @Override
			    			  public int compare(CodeAction a1, CodeAction a2) {
			    				  if( a1 == null || a2 == null )
			    					  return 0;
			    				  return a1.getTitle().compareTo(a2.getTitle());
			    			  }
			    		});
		    		} catch( IndexOutOfBoundsException iobexc ) {
		    			// ignored
		    		} catch (Exception exc) {
		    			CodeTogetherCore.log(exc);
		    		}
			    		
			    	// Runs after either catch, so the client gets whatever was collected before a
			    	// failure, or an empty list if the context was invalid.
			    	result.complete(actions.stream().map(Either::<Command, CodeAction>forRight).collect(Collectors.toList()));
		    	});
			} catch (FileNotFoundException e) {
				// abort operation, file is gone
			}
		});	
				
	}

	/**
	 * Serializes the position context at the offset to JSON; any failure gives null instead of an
	 * exception.
	 */
	private String preparePositionContext(Document document, int offset) {
		try {
			return JsonUtil.toJson(LSPContextUtils.createPositionContext(document, offset));
		} catch( Exception exc ) {
			return null;
		}
	}

	private Optional<Diagnostic> convertToDiagnostic(HighlightInfo info, Document doc) {
		try {
			Diagnostic diagnostic = new Diagnostic();
	
			HighlightSeverity severity = info.getSeverity();
			int startOffset = info.startOffset;
			int startLine = doc.getLineNumber(startOffset);
			int startColumn = startOffset - doc.getLineStartOffset(startLine);
	
			int endOffset = info.endOffset;
			int endLine = doc.getLineNumber(endOffset);
			int endColumn = endOffset - doc.getLineStartOffset(endLine);
	
			Position start = new Position(startLine, startColumn);
			Position end = new Position(endLine, endColumn);
			diagnostic.setRange(new Range(start, end));
	
			diagnostic.setSource("intellij");
			diagnostic.setMessage(info.getDescription());
			diagnostic.setSeverity(mapSeverity(severity));
			return Optional.of(diagnostic);
		} catch( Exception exc ) {
			return Optional.empty();
		}
	}

	/**
	 * Only ERROR and WARNING are mapped directly; every other severity, such as WEAK_WARNING,
	 * becomes Information.
	 */
	private DiagnosticSeverity mapSeverity(HighlightSeverity severity) {
		DiagnosticSeverity value = DiagnosticSeverity.Information;
		if( HighlightSeverity.ERROR.equals(severity) ) {
			value = DiagnosticSeverity.Error;
		} else if( HighlightSeverity.WARNING.equals(severity) ) {
			value = DiagnosticSeverity.Warning;
		}
		return value;
	}
	
	public void executeCommand(ExecuteCommandParams params, CompletableFuture<Object> result) {
		runBackgroundReadTask("Calculating Quick Fixes", ()->{
			String uri = params.getArguments().get(0).toString();
			// The value is parsed through Double because a JSON number can come back as "12.0",
			// which Double.valueOf turns into 12 where an integer parse would fail.
			int start = Double.valueOf(params.getArguments().get(1).toString()).intValue();
			int end = Double.valueOf(params.getArguments().get(2).toString()).intValue();
			if( params.getArguments().size() >= 5 ) {
				try {
					String contextTxt = (String)params.getArguments().get(4);
					PositionContext context = JsonUtil.fromJson(contextTxt, PositionContext.class);
					// Start and end are moved together, so the range keeps its width if the document shifted.
					int offset = EditorUtils.resolvePositionContext(uri, context);
					if( offset >= 0 ) {
						// End is shifted before start is overwritten, since it needs the old
						// start. For example, start 10, end 14 and a resolved offset 20 give end
						// 24 and start 20.
						end = offset + (end - start);
						start = offset;
					}
				} catch( Exception exc ) {
					// log the error, but continue
					CodeTogetherCore.log(exc);
				}
			}
			LanguageContext context = createContext(uri);
			// The name must match the chosen action's text exactly, including case.
			String textToMatch = params.getArguments().get(3).toString();
			if( context.isValid()) {
				MarkupModelEx model = (MarkupModelEx)DocumentMarkupModel.forDocument(context.document, session.project, true);
				model.processRangeHighlightersOverlappingWith(start, end, (marker)->{
					Object tooltip = marker.getErrorStripeTooltip();
					if( tooltip instanceof HighlightInfo ) {
						HighlightInfo info = (HighlightInfo)tooltip;
						
	    				List<Pair<IntentionActionDescriptor, TextRange>> quickFixActionRanges = info.quickFixActionRanges;
	    				if( quickFixActionRanges != null && !quickFixActionRanges.isEmpty() ) {
	    					for( Pair<IntentionActionDescriptor, TextRange> actionPair : quickFixActionRanges ) {
	    						IntentionActionDescriptor descriptor = actionPair.first;
	    						IntentionAction action = descriptor.getAction();
	    						if( action == null ) {
	    							continue;
	    						}
	    						
	    						String displayName = descriptor.getAction().getText();
	    						// prepare can set up an import action for the candidate named by
	    						// textToMatch; when it succeeds, the name counts as matched even
	    						// though the action's own text differs.
	    						if( ImportClassProcessor.prepare(action, textToMatch, context.psiFile)) { 
	    							displayName = textToMatch;
	    						}
	    						
	    						// The loop does not stop at the first match, so every action with
	    						// this title, across all overlapping highlighters, is invoked.
	    						if( textToMatch.equals(displayName)) {
	    					    	session.clientService.getService(IEditingService.class).thenAccept((service) -> {
	    								try {
	    									service.runInEditor(uri, true, false, (handle)->{
		    									UIUtils.runInUIAsync(()-> {
		    										// The active editor and its selection are captured
		    										// first, because applying the fix can switch the
		    										// focused editor.
		    										Optional<TextEditor> activeEditor = EditorUtils.getActiveEditor(session.project);
		    										Range selection = null;
		    										if( activeEditor.isPresent()) {
		    											selection = EditorUtils.getCurrentSelection(activeEditor.get());
		    										}
		    										
		    										service.runWithoutChangingControl(()->{
														// A "Fix return type" action that does not start in
														// a write action is invoked as is. Every other
														// action runs inside a write command, which the IDE
														// requires before document or PSI changes.
														if ("Fix return type".equals(descriptor.getAction().getFamilyName()) &&
																!descriptor.getAction().startInWriteAction()) {
															// invoked directly, outside of a write command
															descriptor.getAction().invoke(
																	session.project,
																	handle.editor.getEditor(),
																	context.psiFile);
														} else {
															WriteCommandAction.runWriteCommandAction(session.project, () -> {
																descriptor.getAction().invoke(
																		session.project,
																		handle.editor.getEditor(),
																		context.psiFile);
															});
														}
		    										});	
		    										
		    										// restore the previously active editor and its selection
		    										if( !activeEditor.isPresent() )
		    											return;
		    										
		    										// The previous editor is reactivated, with its
		    										// selection restored, only when a different editor
		    										// is now active; if none is active, nothing is
		    										// changed.
		    										Optional<TextEditor> nowActive = EditorUtils.getActiveEditor(session.project);
		    										if( nowActive.isPresent() && !nowActive.get().equals(activeEditor.get())) {
		    											// editor changed after applying a quick fix
		    											service.internalActivate(activeEditor.get(), session.project);
		    											if( selection != null ) {
		    												EditorUtils.select(activeEditor.get(), selection);
		    											}
		    										}
		    									});
			    							});
										} catch (Exception e) {
											// Failures while opening or running in the editor are
											// logged, and other matching actions still get their
											// turn.
											CodeTogetherCore.log(e);
										}
									});
	    						}
	    					}
	    				}
					}					
    				// True keeps the walk going so that other overlapping highlighters are also
    				// searched for matches.
    				return true;
				});
			}
		}, result);
	}
}
