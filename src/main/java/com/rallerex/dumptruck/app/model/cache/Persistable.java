/*
 * Loads an object lazily from a serialized file and writes it back. A save first moves the current
 * file to a ".bak" copy, then deletes that copy if the write succeeds, or deletes the partial file
 * if it fails. A load first restores any leftover backup over the main file. When nothing can be
 * read, get() falls back to the supplied default object.
 */
package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.util.Helper;

import java.io.File;

public class Persistable<T> {
	/////////////////////////////////////////////////////
	//           Members
	////////////////////////////////////////////////////
	private T object;
	private T newObject;
	private String filePath;
	
	/////////////////////////////////////////////////////
	//          Constructor
	////////////////////////////////////////////////////
	public Persistable(T newObject, String filePath) {
		this.newObject = newObject;
		this.filePath = filePath;
	}
	
	/////////////////////////////////////////////////////
	//          Methods
	////////////////////////////////////////////////////
	public T get() {
		if(object == null){
			object = deserialize();		
		} 
		
		if(object == null) {
			object = newObject;
		}
		
		return object;
	}
	
	public void save() {
		File currentFile = new File(filePath);
		File backupFile = null;
		if(currentFile.exists()) {
			backupFile = new File(Helper.getParentPath(filePath), currentFile.getName()+".bak");
			backupFile.delete();
			currentFile.renameTo(backupFile);
		}
		// This writes the object loaded or defaulted by get(), which stays null until get() has
		// been called.
		if(Helper.serializeToFile(object, filePath)) {
			if(backupFile != null) {
				backupFile.delete();
			}
		} else { // write failed
			File f = new File(filePath);
			f.delete();
		}
	}
	
	@SuppressWarnings("unchecked")
	private T deserialize() {
		File file = new File(filePath);
		File backupFile = new File(Helper.getParentPath(filePath), file.getName()+".bak");
		if(backupFile.exists()) {
			// A leftover backup means the last save did not finish, so the backup replaces
			// whatever partial file is there.
			file.delete();
			backupFile.renameTo(file);
		}
		return (T)Helper.deserializeFromFile(filePath);
	}
}
