// A small replacement for the app's server, written from the app's client code (SignupTask,
// TestUserTask, SendMessagesHandler, DownloadImageTask, MessageHandler.downloadMessages,
// WebActivity, NoteShareWebViewClient). Each JSON answer is one line without a line end, sent with
// its Content-Length, so that the app's single pooled connection is free again once the line is
// read.
package noteshareserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public class Server extends NanoHTTPD {

	public static final int DEFAULT_PORT = 8765;
	private static final String JSON_TYPE = "text/plain; charset=UTF-8";
	private static final String HTML_TYPE = "text/html; charset=UTF-8";
	private static final String SESSION_COOKIE = "nssession";
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	private final Store store = new Store();

	/** Listens on the loopback only; port 0 takes a free port (see getListeningPort()). */
	public Server(int port) {
		super("127.0.0.1", port);
	}

	@Override
	protected boolean useGzipWhenAccepted(Response r) {
		return false;
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			Map<String, String> p = new HashMap<String, String>(session.getParms());
			byte[] image = null;
			if (session.getMethod() == Method.POST) {
				String type = session.getHeaders().get("content-type");
				if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
					Map<String, String> files = new HashMap<String, String>();
					session.parseBody(files);
					p.putAll(session.getParms());
					if (files.containsKey("file"))
						image = Files.readAllBytes(Paths.get(files.get("file")));
				} else {
					readForm(session, type, p);
				}
			}
			// the app asks for "//image" and for "<lang>/" + "/updateuser.html"
			String path = session.getUri().replaceAll("/+", "/").replaceFirst("^/", "");
			String user = store.sessionUser(session.getCookies().read(SESSION_COOKIE));
			boolean nav = !"false".equals(p.get("nav"));
			switch (path) {
			case "newuser":
				return json("{\"status\":" + store.addUser(decode(p.get("name")), decode(p.get("pwd")),
						p.get("email"), p.get("lang")) + "}");
			case "testlogin":
				return json("{\"status\":" + store.testLogin(decode(p.get("username")), decode(p.get("password"))) + "}");
			case "imageupload":
				return upload(p, image, false);
			case "messageupload":
				return upload(p, image, true);
			case "image":
				return image(p);
			case "messagedownload":
				return messages(p);
			case "j_spring_security_check":
				return loginCheck(p.get("j_username"), p.get("j_password"));
			}
			String page = path.substring(path.lastIndexOf('/') + 1);
			if (page.endsWith("updateuser.html"))
				return updateUser(session.getMethod() == Method.POST, user, p, nav);
			if (page.endsWith("imagestream.html"))
				return imageStream(p.get("username") != null ? p.get("username") : user, nav);
			if (page.endsWith("user.html"))
				return userPage(session.getMethod() == Method.POST, user, p, path, nav);
			if (page.endsWith("loginfailed.html"))
				return html("Login failed", "<p>Wrong user name or password.</p><p><a href=\"login.html\">Log in again</a></p>", nav);
			if (page.endsWith("login.html"))
				return html("Log in", "<form method=\"post\" action=\"/j_spring_security_check\">"
						+ "<p>User name <input name=\"j_username\"></p><p>Password <input type=\"password\" name=\"j_password\"></p>"
						+ "<p><input type=\"submit\" name=\"submit\" value=\"Log in\"></p></form>", nav);
			if (page.endsWith("welcome.html"))
				return user == null ? redirect("login.html") : html("Welcome", "<p>Logged in as " + esc(user) + ".</p>", true);
			if (page.endsWith("help.html"))
				return html("Help", HELP, nav);
			return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain; charset=UTF-8", "not found: " + path);
		} catch (IOException | ResponseException | IllegalArgumentException e) {
			return state("failed", String.valueOf(e.getMessage()));
		}
	}

	/** Multipart from SendMessagesHandler: username, password, touser, message are URL-encoded by the app. */
	private Response upload(Map<String, String> p, byte[] image, boolean toUser) {
		String name = decode(p.get("username"));
		Response refused = refuse(store.testLogin(name, decode(p.get("password"))), name);
		if (refused != null)
			return refused;
		Store.User to = null;
		if (toUser) {
			to = store.user(decode(p.get("touser")));
			if (to == null)
				return state("userunknown", "unknown user " + decode(p.get("touser")));
		}
		if (image == null && !toUser)
			return state("failed", "no image");
		if (image != null && !isPng(image))
			return state("failed", "the image is no PNG");
		String text = decode(p.get("message"));
		if (image == null && (text == null || text.isEmpty()))
			return state("failed", "empty message");
		store.addMessage(store.user(name).name, to == null ? null : to.name, text, image);
		return json("{\"state\":\"success\"}");
	}

	/** GET image?username=&password=&messageid=: a stream image for anyone, a message's image for its sender or receiver. */
	private Response image(Map<String, String> p) {
		Store.Message m;
		try {
			m = store.message(Integer.parseInt(p.get("messageid")));
		} catch (NumberFormatException e) {
			return state("failed", "no messageid");
		}
		if (m == null || m.image == null)
			return state("failed", "no image for message " + p.get("messageid"));
		if (m.touser != null) {
			String name = p.get("username");
			Response refused = refuse(store.testLogin(name, p.get("password")), name);
			if (refused != null)
				return refused;
			if (!name.equalsIgnoreCase(m.fromuser) && !name.equalsIgnoreCase(m.touser))
				return state("failed", "not your message");
		}
		return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(m.image), m.image.length);
	}

	/** For MessageHandler.downloadMessages: the user's new messages as one JSON array. */
	private Response messages(Map<String, String> p) {
		String name = decode(p.get("username"));
		Response refused = refuse(store.testLogin(name, decode(p.get("password"))), name);
		if (refused != null)
			return refused;
		StringBuilder sb = new StringBuilder("[");
		for (Store.Message m : store.takeNewMessages(name)) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append("{\"id\":").append(m.id).append(",\"fromuser\":").append(quote(m.fromuser))
					.append(",\"touser\":").append(quote(m.touser)).append(",\"text\":")
					.append(quote(m.text == null ? "" : m.text)).append(",\"hasimage\":").append(m.image != null)
					.append(",\"time\":").append(m.time).append('}');
		}
		return json(sb.append(']').toString());
	}

	/** The WebView posts the stored login here when a page sent it to login.html. */
	private Response loginCheck(String name, String pwd) {
		if (store.testLogin(name, pwd) != 2)
			return redirect("/loginfailed.html");
		Response r = redirect("/welcome.html");
		r.addHeader("Set-Cookie", SESSION_COOKIE + "=" + store.login(name) + "; Path=/; HttpOnly");
		return r;
	}

	/** Without a login the sign-up form (a POST signs up); with one the account. */
	private Response userPage(boolean post, String user, Map<String, String> p, String path, boolean nav) {
		if (user != null && !post)
			return account(user, null, nav);
		if (!post)
			return signupForm(null, nav);
		String pwd = p.get("pwd");
		if (pwd == null || !pwd.equals(p.get("pwd2")))
			return signupForm("The passwords differ.", nav);
		String lang = path.contains("/") ? path.substring(0, path.indexOf('/')) : null;
		switch (store.addUser(p.get("name"), pwd, p.get("email"), lang)) {
		case 1:
			return signupForm("This name is taken.", nav);
		case 2:
			return signupForm("Name and password are needed.", nav);
		}
		Response r = account(p.get("name"), "Signed up.", nav);
		r.addHeader("Set-Cookie", SESSION_COOKIE + "=" + store.login(p.get("name")) + "; Path=/; HttpOnly");
		return r;
	}

	private Response updateUser(boolean post, String user, Map<String, String> p, boolean nav) {
		if (user == null)
			return redirect("login.html");
		if (!post)
			return account(user, null, nav);
		String pwd = p.get("pwd");
		if (pwd != null && !pwd.equals(p.get("pwd2")))
			return account(user, "The passwords differ.", nav);
		store.updateUser(user, p.get("email"), pwd);
		return account(user, "Saved.", nav);
	}

	private Response imageStream(String name, boolean nav) {
		if (name == null || name.isEmpty())
			return redirect("login.html");
		Store.User u = store.user(name);
		if (u == null)
			return html("Image stream", "<p>No user " + esc(name) + ".</p>", nav);
		List<Store.Message> images = store.stream(name);
		StringBuilder sb = new StringBuilder("<h2>" + esc(u.name) + "</h2>");
		if (images.isEmpty())
			sb.append("<p>No images yet.</p>");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (Store.Message m : images) {
			String title = m.text == null ? "" : m.text;
			sb.append("<div><img src=\"/image?messageid=").append(m.id).append("\" alt=\"").append(esc(title))
					.append("\" style=\"max-width:100%\"><p>").append(esc(title)).append(' ')
					.append(format.format(new Date(m.time))).append("</p></div>");
		}
		return html("Image stream", sb.toString(), nav);
	}

	private Response signupForm(String note, boolean nav) {
		return html("Sign up", (note == null ? "" : "<p>" + esc(note) + "</p>")
				+ "<form method=\"post\" action=\"user.html\"><p>Name <input name=\"name\"></p>"
				+ "<p>E-mail <input name=\"email\"></p><p>Password <input type=\"password\" name=\"pwd\"></p>"
				+ "<p>Password again <input type=\"password\" name=\"pwd2\"></p><p><input type=\"submit\" value=\"Sign up\"></p></form>", nav);
	}

	private Response account(String name, String note, boolean nav) {
		Store.User u = store.user(name);
		return html("Account", (note == null ? "" : "<p>" + esc(note) + "</p>") + "<h2>" + esc(u.name) + "</h2>"
				+ "<form method=\"post\" action=\"updateuser.html\"><p>E-mail <input name=\"email\" value=\""
				+ esc(u.email == null ? "" : u.email) + "\"></p><p>New password <input type=\"password\" name=\"pwd\"></p>"
				+ "<p>New password again <input type=\"password\" name=\"pwd2\"></p><p><input type=\"submit\" value=\"Save\"></p></form>"
				+ "<p><a href=\"imagestream.html?username=" + esc(encode(u.name)) + "\">My image stream</a></p>", nav);
	}

	private static final String HELP = "<p>Draw with the pens, forms, fill and text tools; the layers dialog "
			+ "stacks drawings, and the gallery keeps what you saved. Export a drawing as PNG, SVG or PDF.</p>"
			+ "<p>Sign up in the settings to put drawings into your online image stream (menu: to stream) "
			+ "and to send them as messages to other users; the message archive shows what you sent and received.</p>";

	private static Response html(String title, String body, boolean nav) {
		return newFixedLengthResponse(Response.Status.OK, HTML_TYPE, "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
				+ (nav ? "<p><a href=\"imagestream.html\">Stream</a> | <a href=\"user.html\">Account</a> | "
						+ "<a href=\"help.html\">Help</a></p>" : "")
				+ "<h1>" + esc(title) + "</h1>" + body + "</body></html>");
	}

	private static Response redirect(String location) {
		Response r = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, HTML_TYPE, "");
		r.addHeader("Location", location);
		return r;
	}

	private static Response refuse(int login, String name) {
		if (login == 0)
			return state("userunknown", name == null ? "unknown user" : "unknown user " + name);
		return login == 1 ? state("failed", "wrong password") : null;
	}

	private static Response state(String state, String error) {
		return json("{\"state\":" + quote(state) + ",\"error\":" + quote(error) + "}");
	}

	private static Response json(String line) {
		return newFixedLengthResponse(Response.Status.OK, JSON_TYPE, line);
	}

	/** Reads a form body in the charset it names (the app's forms: ISO-8859-1), UTF-8 if none. */
	private static void readForm(IHTTPSession session, String type, Map<String, String> p) throws IOException {
		String length = session.getHeaders().get("content-length");
		byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
		new DataInputStream(session.getInputStream()).readFully(body);
		if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
			return;
		Matcher m = CHARSET.matcher(type);
		String charset = m.find() ? m.group(1).trim() : "UTF-8";
		for (String pair : new String(body, "ISO-8859-1").trim().split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
					URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), charset));
		}
	}

	/** Undoes the URL-encoding the app applies to some fields before sending them. */
	private static String decode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isPng(byte[] data) {
		if (data.length < PNG_SIGNATURE.length)
			return false;
		for (int i = 0; i < PNG_SIGNATURE.length; i++)
			if (data[i] != PNG_SIGNATURE[i])
				return false;
		return true;
	}

	private static String quote(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
