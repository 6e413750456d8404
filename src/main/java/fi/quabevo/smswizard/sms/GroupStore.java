/*
 * Keeps the list of contact groups, one per plain file in a fixed folder on external storage, and
 * creates new group files there. The constructor and reload read the folder, creating it and
 * seeding an example group when it is missing, while createGroup adds one file and one list item.
 * Each change tells the optional listener and sorts the list by case-insensitive name first. Group
 * files are created under the same per-name lock that PhoneNumberGroup takes for its reads and
 * writes.
 */
package fi.quabevo.smswizard.sms;

import android.os.Environment;

import fi.quabevo.smswizard.AppLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupStore extends FlaggedItem implements FilenameFilter {

	public class GroupStorageException extends Exception {		
	}
	public class GroupExistsException extends Exception {		
	}
	
	
	public static interface StoreListener {
		void onStoreChanged();
	}
	
	private PhoneNumberGroup.GroupNameComparator groupComparator = new PhoneNumberGroup.GroupNameComparator();
	private List<PhoneNumberGroup> groups;
	private StoreListener listener;
	
	public GroupStore() {
		groups = scanGroups();
		sortGroups();
	}
	
	/**
	 * Missing root is created, seeded with an example group. A failure, a root that is a file, or
	 * a root that cannot be listed raises GroupStorageException.
	 */
	private List<PhoneNumberGroup> loadGroups(List<PhoneNumberGroup> groups) throws GroupStorageException {
		
		// The list passed in is cleared and refilled in place, so a failure below leaves it empty
		// and callers of getGroups keep seeing the same list object.
		groups.clear();
		File rootFile = new File(getRootDirectory());
		if (!rootFile.exists() && !ensureDirectory(rootFile)) {
			throw new GroupStorageException();
		}
		if (!rootFile.isDirectory()) {
			throw new GroupStorageException();
		}
		
		String names[] = rootFile.list(this);
		if (names == null) {
			throw new GroupStorageException();
		}
		for (int i=0;i<names.length;i++) {
			groups.add(new PhoneNumberGroup(names[i]));
		}
		notifyChanged();
		return groups;
	}
	
	private void addGroup(PhoneNumberGroup group)
	{
		groups.add(group);
		notifyChanged();
	}
	
	private boolean ensureDirectory(File rootFile) {
		// The example group is written through createEntry, which creates its file; this runs only
		// when the folder did not exist, and the return value reports mkdirs alone.
		boolean result=rootFile.mkdirs();
		
		// add an example group
		PhoneNumberGroup g = new PhoneNumberGroup("Example group");
		g.createEntry("+555401234567","John Doe");
		g.createEntry("5559876543","Jane Doe");
		g.createEntry("+555401111111","Jonathan Smith");
		
		return result;
	}
	
	
	public static String getRootDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "quabevo" + File.separator + "contactlist";
	}
	
	private void notifyChanged() {
		if (listener!=null) {
			sortGroups();
			listener.onStoreChanged();
		}
		
	}
	
	private void sortGroups() {
		if (groups!=null && groupComparator!=null) {
			Collections.sort(groups, groupComparator);
		}
	}
	
	public PhoneNumberGroup createGroup(String name) throws GroupExistsException, GroupStorageException {
		
		// A name holding a path separator would not map to one file directly in the root folder,
		// so it is refused.
		if (name.contains(File.separator)) {
			throw new GroupStorageException();
		}
		
		File groupFile = new File(getRootDirectory() + File.separator + name );
		boolean result=false;
		try {
			synchronized(PhoneNumberGroup.lockFor(name)) {
				// createNewFile returns false when the file is already there, which becomes
				// GroupExistsException; an I/O error becomes GroupStorageException.
				result = groupFile.createNewFile();
			}
		}
		catch (IOException ioe) {
			throw new GroupStorageException();
		}
		if (!result) {
			throw new GroupExistsException();
		}
		PhoneNumberGroup pnl = new PhoneNumberGroup(groupFile);
		addGroup(pnl);
		return pnl;
	}

	public void setListener(StoreListener listener) {
		this.listener=listener;
	}

	public List<PhoneNumberGroup> getGroups() {
		return groups;
	}

	@Override
	public boolean accept(File dir, String name) {
		String path = dir.getAbsolutePath();
		File child = new File(path+File.separator+name);
		return child.isFile();
	}

	public void reload() {
		try {
			groups = loadGroups(groups);
		} catch (GroupStorageException e) {
			AppLog.log("Unable to load PNGL");
			e.printStackTrace();
		}
		sortGroups();
	}
	
	public List<PhoneNumberGroup> scanGroups()
	{
		List<PhoneNumberGroup> groups = new ArrayList<PhoneNumberGroup>();
		try {
			groups = loadGroups(groups);
		} catch (GroupStorageException e) {
			AppLog.log("Unable to load PNGL");
			e.printStackTrace();
		}
		return groups;	
	}
}
