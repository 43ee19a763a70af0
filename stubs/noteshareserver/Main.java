// A small replacement for the app's server, written from the app's client code: starts it on the
// loopback, port from the first argument or the system property noteshareserver.port (default 8765).
package noteshareserver;

public class Main {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("noteshareserver.port", Server.DEFAULT_PORT);
		Server server = new Server(port);
		server.start();
		System.out.println("NoteShare server replacement at http://localhost:" + server.getListeningPort() + "/");
		Thread.currentThread().join();
	}
}
