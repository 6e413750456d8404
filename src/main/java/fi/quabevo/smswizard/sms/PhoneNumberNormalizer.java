/*
 * Trims a number and keeps a leading '+' plus its digits; "+358 (40) 12-3" becomes "+35840123",
 * and null stays null.
 */
package fi.quabevo.smswizard.sms;

public class PhoneNumberNormalizer {
	
	public static String normalizeNumber(String number)
	{
		if (number==null) {
			return null;
		}
		number=number.trim();
		int len=number.length();
		if (len>0) {
			StringBuilder buf=new StringBuilder();
			if (number.charAt(0)=='+') {
				buf.append('+');
			}
			for (int i=0;i<len;i++) {
				char ch=number.charAt(i);
				if (ch>='0' && ch<='9') {
					buf.append(ch);
				}
			}
			return buf.toString();
		}
		else {
			return "";
		}
	}
}
