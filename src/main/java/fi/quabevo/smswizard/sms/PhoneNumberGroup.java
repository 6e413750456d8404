/*
 * One contact group backed by a text file in the GroupStore root folder, one "number,name" line
 * per entry. load reads the file through PhoneNumberLineParser into an in-memory list; createEntry
 * appends one line, while removeEntry and replaceEntry rewrite the whole file from the list. Every
 * file access holds a lock object shared per file name, which GroupStore.createGroup also takes.
 * Changes tell the optional listener and sort entries by case-insensitive name first; load sorts
 * even without a listener.
 */
package fi.quabevo.smswizard.sms;

import fi.quabevo.smswizard.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneNumberGroup extends FlaggedItem {
	
	public static interface GroupListener {
		void onChanged();
	}

	public static class GroupNameComparator implements Comparator {

		public int compareByName(PhoneNumberGroup g1, PhoneNumberGroup g2) {
			
			return g1.getName().compareToIgnoreCase(g2.getName());
		}

		public int compare(Object o1, Object o2)
		{
			return compareByName((PhoneNumberGroup)o1, (PhoneNumberGroup)o2);
		}
	}
	
	
	private static Map<String,Object> lockMap = new HashMap<String, Object>();
	private static Object lockMapLock = new Object();
	
	private File file;
	private String name;
	private PhoneNumberEntry.NameComparator comparator = new PhoneNumberEntry.NameComparator();
	private List<PhoneNumberEntry> entries = new ArrayList<PhoneNumberEntry>();
	private GroupListener listener;
	
	private PhoneNumberGroup() {
	}	
	
	public PhoneNumberGroup(File file) {
		this();
		this.file=file;
		this.name=file.getName();
	}
	
	public PhoneNumberGroup(String name) {
		this();
		this.name=name;
		this.file=new File(GroupStore.getRootDirectory() + File.separator + name);
	}
	
	private List<PhoneNumberEntry> readEntries(List<PhoneNumberEntry> entries)
	{
		entries.clear();
		try {
			BufferedReader br;
			String line;
			synchronized(lockFor(file.getName())) {
				br = new BufferedReader(new FileReader(file));
				try {
					while ((line = br.readLine()) != null) {
	
						// Each line is parsed on its own, and lines the parser rejects are skipped
						// without stopping the rest.
						PhoneNumberLineParser plp = new PhoneNumberLineParser(line);
	
						if (plp.getResult() == PhoneNumberLineParser.ParseResult.PARSED) {
							PhoneNumberEntry entry = new PhoneNumberEntry(plp.getNumber(), plp.getName());
							this.entries.add(entry);
						} else {
							AppLog.log("PhoneNumberGroup: Skipping line");
						}
					}
				} finally {
					br.close();
				}
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file leaves the list empty, since it was cleared above.
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			// A partly read list is dropped, so no later rewrite saves it over the file.
			this.entries.clear();
			ioe.printStackTrace();
		}
		// The listener is told even when reading failed, and then sees an empty group.
		notifyChanged();
		return entries;
	}
	
	/**
	 * Creation and lookup are guarded by lockMapLock, so two threads never get different lock
	 * objects for the same name.
	 */
	public static Object lockFor(String fileName)
	{
		synchronized(lockMapLock) {
			// Entries are never removed, so one lock object stays for each file name ever used,
			// even after its group file is deleted.
			if (lockMap.get(fileName)==null) {
				lockMap.put(fileName, new Object());
			}
			return lockMap.get(fileName);
		}
	}
	
	private void appendEntry(PhoneNumberEntry e) {
		
		try {
			BufferedWriter bw;
			synchronized(lockFor(file.getName())) {
				FileWriter fw;
				// Both writers create a missing file, and the appending one adds after existing
				// lines. An entry with number "040 123" and name "Ann" is written as "040
				// 123,Ann".
				if (file.exists()) {
					fw = new FileWriter(file,true);		
				} else {
					fw = new FileWriter(file,false);
				}
				bw = new BufferedWriter(fw);
				try {
					bw.write(e.getNumber()+","+e.getName()+"\n");
				} finally {
					bw.close();
				}
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	private void notifyChanged() {
		if (listener!=null) {
			sortEntries();
			listener.onChanged();
		}
	}
	
	private void sortEntries() {
		if (entries!=null && comparator!=null) {
			Collections.sort(entries,comparator);
		}
	}
	
	private void saveEntries() {
		try {
			BufferedWriter bw;
			synchronized(lockFor(file.getName())) {
				// FileWriter without append truncates, so the file ends up with exactly the lines
				// of the current list.
				FileWriter fw = new FileWriter(file);
				bw = new BufferedWriter(fw);
				try {
					for (PhoneNumberEntry e : entries) {
						bw.write(e.getNumber()+","+e.getName()+"\n");
					}
				} finally {
					bw.close();
				}
			}
		} 
		catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public int size() {
		return entries.size();
	}
	
	public PhoneNumberEntry findByNumber(String number)
	{
		// Both sides are normalized, so "+358 40-123" finds an entry stored as "+35840123"; the
		// first match in list order wins, and a null query matches nothing.
		number=PhoneNumberNormalizer.normalizeNumber(number);
		for (PhoneNumberEntry e: entries) {
			String n2=e.getNumber();
			if (n2!=null) {
				n2=PhoneNumberNormalizer.normalizeNumber(n2);
				if (n2.equals(number)) {
					return e;
				}
			}
		}
		return null;
	}

	public void addEntry(PhoneNumberEntry e) {
		createEntry(e.getNumber(), e.getName());
	}

	
	public void replaceEntry(PhoneNumberEntry old, String newName, String newNumber) {
		// Removal uses equals, which PhoneNumberEntry and FlaggedItem do not override, so old must
		// be the very object held in the list. The file is then rewritten without it and the new
		// entry is appended at the end, on disk and in memory.
		if (entries.remove(old))
		{
			saveEntries();
			createEntry(newNumber, newName);
		}
	}

	public void createEntry(String number, String name) {
		PhoneNumberEntry e = new PhoneNumberEntry(number, name);			
		// This only appends, so an entry whose number is already present is stored a second time.
		appendEntry(e);
		entries.add(e);
		notifyChanged();
	}

	public void setListener(GroupListener listener) {
		this.listener=listener;
	}

	public List<PhoneNumberEntry> getEntries() {
		return entries;
	}
	
	public void removeEntry(PhoneNumberEntry entry){
		entries.remove(entry);
		saveEntries();
	
		notifyChanged();
	}

	public String getName() {
		return name;
	}
	
	public void deleteFile() {
		// Only the file is deleted; the entries in memory and the GroupStore list are left as they
		// are.
		synchronized(lockFor(file.getName())) {
			if (file.delete()) {
				AppLog.log("Deleted group " + name);
			}
		}
		
	}
	
	public void load()
	{
		entries=readEntries(entries);
		sortEntries();
	}
}
