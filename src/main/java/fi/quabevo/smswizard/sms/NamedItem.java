/*
 * Holds a name and a flag, ordered by case-sensitive name; an item whose own name is null compares
 * equal to any other.
 */
package fi.quabevo.smswizard.sms;

public class NamedItem 
	extends FlaggedItem
	implements Comparable
{
	
	
	String name;
	
	public NamedItem(String name)
	{
		this.name=name;
	}
	
	public int compareWith(NamedItem n)
	{
		if (name!=null) {
			return name.compareTo(n.name);
		}
		else {
			return 0;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name=name;
	}

	@Override
	public int compareTo(Object other) {
		return compareWith((NamedItem)other);
	}

	
}
