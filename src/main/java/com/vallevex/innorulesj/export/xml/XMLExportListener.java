/*
 * Keeps rule XML files in step with builder changes for systems configured through file-path-
 * entries. For each such system, init records the rule file and a sibling .bak file, and
 * regenerates the rule file at once when its stored timestamp differs from the system's. For a
 * change, onPrepareChange moves the current file to the backup and writes a fresh export.
 * onChanged then drops the backup, while rollbackChange puts the old file back. The target,
 * backup, dontCare and needRestore fields carry this state from prepare to commit or rollback, so
 * one change must finish before the next is prepared.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.RuleChangeListenerEx;

import java.io.File;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class XMLExportListener extends XMLExporter implements RuleChangeListenerEx {
	private static final Logger logger = Logger.getLogger(XMLExportListener.class);

	/**
	 * Maps a system name to {rule file, backup file}; only systems the builder knows and that have
	 * a non-blank path are added.
	 */
	private final HashMap<String, File[]> files = new HashMap<String, File[]>();
	private static final String PREFIX_FILEPATH = "file-path-";
	
	
	public void init(BuilderService builder, Properties params) throws BuilderException {
		Iterator itr = params.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry entry = (Map.Entry)itr.next();
			String key = (String)entry.getKey();
			if (key.startsWith(PREFIX_FILEPATH)) {
				// file-path-SYS-ABC => SYS-ABC
				String systemName = key.substring(PREFIX_FILEPATH.length());
				BuilderService.System system = builder.getSystem(systemName);
				if (system == null) {
										continue;
				}
				String filePath = (String)entry.getValue();
				if (filePath.trim().length() == 0) {
					continue;
				}
				// We need to make 1) rule-file, and 2) backup for the rule file.				
				File[] files = {new File(filePath), new File(new StringBuilder(filePath).append(".bak").toString())};
								
				// A failing check or export here makes init throw before this system's files are
				// stored.
				validateRuleXML(system, files[0], builder);
						
				this.files.put(systemName, files);
			}
		}
	}
		
	private void validateRuleXML(BuilderService.System system, File file, BuilderService builder) throws BuilderException {
		boolean doGenerate = true;
		try {
			File directory = file.getParentFile();
			if ((directory != null) && !createDirectory(directory)) {
				throw new BuilderException(new StringBuilder(" Cannot create directoryL ").append(file.getAbsolutePath()).toString());
			}
			if (file.exists()) {
					XMLLoader loader = new XMLLoader();
					loader.setProperty("XML.URI", file.toURI().toString());
					loader.initialize();
					// A file without a TIMESTAMP property is compared as an empty string against
					// the system's timestamp.
					String tsFile = loader.loadSystemProperty("TIMESTAMP");
					if (tsFile == null) {
						tsFile = "";
					}
					if (tsFile.equals(system.getTimestamp())) {
						doGenerate = false;
					} else {
						if (logger.isEnabledFor(Level.INFO)) {
							logger.info(MessageFormat.format("Rule XML file ''{0}'' is out-of-date. Regenerating file...", file.getAbsolutePath()));
						}					
					}
			}
			if (doGenerate) {
				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(MessageFormat.format("Generating Rule XML file ''{0}''...", file.getAbsolutePath()));
				}
				Connection conn = system.getDataSource().getConnection();
				try {
					exporter.export(conn, file.getAbsolutePath(), 0);
				} finally {
					try {
						// The connection is rolled back before closing so the export leaves no
						// open work; a failure in either step is ignored.
						conn.rollback();
					} catch(Exception e) {
					}
					try {
						conn.close();
					} catch(Exception e) {
					}
				}
				if (logger.isEnabledFor(Level.INFO)) {
					logger.info("Rule XML file generation success.");
				}
			}
		} catch(Exception e) {
			throw new BuilderException(e.getMessage(), e);
		}
	}

	public void destroy(BuilderService builder) {
	}

	/**
	 * Creates missing ancestors first: for a/b/c where only a exists, b is made and then c. An
	 * existing path counts as success only if it is a directory.
	 */
	private boolean createDirectory(File directory) {
		if (directory.exists()) {
			return directory.isDirectory();
		} else {
			File parent = directory.getParentFile();
			if ((parent != null) && !parent.exists()) {
				if (!createDirectory(parent)) {
					return false;
				}
			}
			return directory.mkdir();
		}
	}
	
	private final XMLExporter exporter = new XMLExporter();
	private File target;
	private File backup;
	private boolean dontCare;
	private boolean needRestore;
	public boolean onPrepareChange(String clazz, Collection items,
			Connection conn, boolean ignoreError, Collection warnings) throws BuilderException {
		// The change class is looked up among the system names taken from init. Any other class is
		// marked dontCare, so commit and rollback then do nothing.
		File[] files = this.files.get(clazz);
		if (files == null) {
			dontCare = true;
			return true;
		} else {
			dontCare = false;
		}
		this.target = files[0];
		this.backup = files[1];
		
		File target = this.target;
		int estimated = 0;
		// Try to create directory, if not exists.
		File directory = target.getParentFile(); 
		if (directory != null) {
			if (!createDirectory(directory)) {
				warnings.add("Cannot create directory.");
				return false;
			}
		}
		if (target.exists()) {
			// Estimate XML Length..
			long estimatedLength = target.length();
			// The existing file's length serves as the export's size estimate only when it fits in
			// an int; otherwise the estimate stays 0.
			if (estimatedLength <= Integer.MAX_VALUE) {
				estimated = (int)estimatedLength;
			}
			File backup = this.backup;
			// Delete backup.bak if exists..
			if (backup.exists()) {
				// Clearing the old backup first keeps the rename from meeting an existing file,
				// which File.renameTo may refuse.
				backup.delete();
			}
			// Back up.
			if (!target.renameTo(backup)) {
				if (!ignoreError) {
					warnings.add("Can not make the backup file.");
					// The rule file is untouched, so a rollback leaves it as it is.
					dontCare = true;
					return false;
				} else {
					// With ignoreError the export goes ahead on the existing file's path, and a
					// rollback can then only delete the new file, not bring the old one back.
					needRestore = false;
				}
			} else {
				needRestore = true;
			}
		} else {
			needRestore = false;
		}
		try {
			exporter.export(conn, this.target.getAbsolutePath(), estimated);
		} catch(Exception e) {
			warnings.add(e.getMessage());
			// Restores before rethrowing, so the old file is back in place even though the caller
			// sees the failure.
			restore(warnings);
			throw new BuilderException(e.getMessage(), e);
		}
		return true;
	}
	
	private void restore(Collection warnings) {
		try {
			if (target.exists()) {
				// If the new file cannot be deleted, the backup is left where it is rather than
				// renamed over it.
				if (!target.delete()) {
					warnings.add("Failed in restoring the rule file.");
					return;
				}
			}
			if (needRestore) {
				if (!backup.renameTo(target)) {
					warnings.add("Failed in restoreing the rule file.");
				}
			}
		} finally {
			target = null;
			backup = null;			
		}
	}

	public void onChanged(String clazz, Collection items, Collection warnings) {
		if (dontCare) return;
		try {
			if (needRestore) {
				// The change is committed, so the backup of the previous file is no longer needed.
				backup.delete();
			}
		} finally {
			target = null;
			backup = null;
		}
	}

	public void rollbackChange(Collection warnings) {
		if (dontCare) return;
		restore(warnings);
	}
	
}
