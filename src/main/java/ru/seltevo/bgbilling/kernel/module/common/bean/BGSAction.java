/*
 * Key pairing a module identifier string with an action number; equals and hashCode both use both
 * fields.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

public class BGSAction {
	public String mid;
	public int actionID;
	
	public int hashCode() {
		int result = mid.hashCode();
		int code_int = new Integer( actionID ).hashCode();
		// Integer.hashCode is the int itself, so a mid hash of 10 and actionID 3 give (10+3)*3+10
		// = 49.
		return (result+code_int)*code_int+result;
	}
	
	public boolean equals( Object o ) {
		BGSAction other = (BGSAction)o;
		if( mid.equals( other.mid ) && actionID == other.actionID )  {
			return true;
		} else {
			return false;
		}
	}
}
