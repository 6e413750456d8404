/*
 * Splits one text line into a number and a name: the leading run of characters from a fixed set
 * (digits, '+', '*', '#', brackets, '-', '/', space and quotes) forms the number, the rest the
 * name.
 */
package fi.quabevo.smswizard.sms;

import fi.quabevo.smswizard.AppLog;

public class PhoneNumberLineParser {

	public static enum ParseResult {
		FAILED,
		PARSED
	}
	
	private ParseResult result=ParseResult.FAILED;
	private String number;
    private String name;

	public PhoneNumberLineParser(String line)
	{
		int idPos=-1;
	    if (line!=null) {
	        
	        AppLog.log("PNREADER Line to be parsed: " + line);

	        try {
	            int pos=0;
	            // idPos ends just past that run; a line not starting with such a character keeps
	            // idPos at -1 and fails, as do null and empty lines.
	            while(pos<line.length() &&
	                    "*#1234567890+()-/ \"'".contains(line.subSequence(pos,pos+1))) {
	                idPos=pos+1;
	                pos=idPos;
	            }
	            if (idPos>-1) {
	                number=line.substring(0,idPos);
	                AppLog.log("PNREADER mNumber:" + number);
	                name=line.substring(idPos, line.length());
	                AppLog.log("PNREADER mName:" + name);

	                // One separator after the number is dropped: for "040 123,Ann" the number is
	                // "040 123", the name ",Ann" becomes "Ann", and removing spaces turns the
	                // number into "040123".
	                if (name.length()>0 && ",;:\t".contains(name.subSequence(0,1))) {
	                    name=line.substring(idPos+1, line.length());
	                }
	                name = name.replace("\"", "");
	                number = number.replace("\"", "");
                    number = number.replace(" ", "");
                    AppLog.log("PNREADER mNumber:" + number);
                    AppLog.log("PNREADER mName:" + name);
	                        
	                result=ParseResult.PARSED;
	            }
	            else {
	                result=ParseResult.FAILED;
	            }
	        }
	        catch(Exception e) {
	            result=ParseResult.FAILED;
	        }
	    }
	}

	public ParseResult getResult() {
		return result;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
