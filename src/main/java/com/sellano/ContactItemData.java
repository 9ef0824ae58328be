package com.sellano;

import java.util.ArrayList;
import java.util.List;

/**
 * One phone contact: alpha is its pinyin initial on the first contact of each letter (a header
 * in the contact list), null on the others; shuoshuo is the friend's signature.
 */
public class ContactItemData {
	public long id;
	public String name;
	public String alpha;
	/**
	 * One entry per Phone row, as Validate.formatNumber left it; the same number twice stays
	 * twice.
	 */
	public List<String> phones = new ArrayList<String>();
	public String shuoshuo = "";
}
