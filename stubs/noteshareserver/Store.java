// A small replacement for the app's server, written from the app's client code: the users, the
// uploaded messages and images and the web sessions it keeps, in memory.
package noteshareserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Store {

	static class User {
		String name;
		String pwd;
		String email;
		String lang;
	}

	/** touser null: an image of its sender's stream. */
	static class Message {
		int id;
		String fromuser;
		String touser;
		String text;
		byte[] image;
		long time;
		boolean delivered;
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private int nextId = 1;

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	/** 0 created, 1 name taken, 2 name or password missing. */
	synchronized int addUser(String name, String pwd, String email, String lang) {
		if (name == null || name.trim().isEmpty() || pwd == null || pwd.isEmpty())
			return 2;
		if (users.containsKey(key(name)))
			return 1;
		User u = new User();
		u.name = name;
		u.pwd = pwd;
		u.email = email;
		u.lang = lang;
		users.put(key(name), u);
		return 0;
	}

	synchronized User user(String name) {
		return name == null ? null : users.get(key(name));
	}

	/** 0 no such user, 1 wrong password, 2 ok. */
	synchronized int testLogin(String name, String pwd) {
		User u = user(name);
		if (u == null)
			return 0;
		return u.pwd.equals(pwd) ? 2 : 1;
	}

	synchronized void updateUser(String name, String email, String pwd) {
		User u = user(name);
		u.email = email;
		if (pwd != null && !pwd.isEmpty())
			u.pwd = pwd;
	}

	synchronized Message addMessage(String fromuser, String touser, String text, byte[] image) {
		Message m = new Message();
		m.id = nextId++;
		m.fromuser = fromuser;
		m.touser = touser;
		m.text = text;
		m.image = image;
		m.time = System.currentTimeMillis();
		messages.add(m);
		return m;
	}

	synchronized Message message(int id) {
		for (Message m : messages)
			if (m.id == id)
				return m;
		return null;
	}

	/** The messages to this user not fetched before; each is handed out once. */
	synchronized List<Message> takeNewMessages(String name) {
		List<Message> result = new ArrayList<Message>();
		for (Message m : messages) {
			if (!m.delivered && m.touser != null && m.touser.equalsIgnoreCase(name)) {
				m.delivered = true;
				result.add(m);
			}
		}
		return result;
	}

	/** The user's stream images, newest first. */
	synchronized List<Message> stream(String name) {
		List<Message> result = new ArrayList<Message>();
		for (Message m : messages)
			if (m.touser == null && m.fromuser.equalsIgnoreCase(name))
				result.add(0, m);
		return result;
	}

	synchronized String login(String name) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, user(name).name);
		return token;
	}

	synchronized String sessionUser(String token) {
		return token == null ? null : sessions.get(token);
	}
}
