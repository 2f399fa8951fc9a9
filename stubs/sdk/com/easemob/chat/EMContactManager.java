// Stand-in of the easemob chat SDK: contact requests, kept in memory.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.Hashtable;
import java.util.Map;

public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();
	private final Map<String, String> requests = new Hashtable<String, String>();

	public static EMContactManager getInstance() {
		return instance;
	}

	/** Records a friend request to username with its reason. */
	public void addContact(String username, String reason) throws EaseMobException {
		if (username == null || username.isEmpty())
			throw new EaseMobException("username is empty");
		requests.put(username, reason);
	}
}
