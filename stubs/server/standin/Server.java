// The server stand-in (the product's servers are not available here): starts its parts at the
// address of the sellano.server setting, for the start example and the tests in this process, or
// on its own through main.
package standin;

import java.io.IOException;

public class Server {
	private static Server sServer;
	public final VoipServer voip;
	public final WebServer web;
	public final MediaServer media;

	private Server(String host) throws IOException {
		voip = new VoipServer(host);
		web = new WebServer(host, voip);
		media = new MediaServer(host, voip);
	}

	/** The running stand-in, started on first use. */
	public static synchronized Server get() throws IOException {
		if (sServer == null)
			sServer = new Server(System.getProperty("sellano.server", "127.0.0.1"));
		return sServer;
	}

	public static void main(String[] args) throws Exception {
		get();
		System.out.println("server stand-in running at " + System.getProperty("sellano.server", "127.0.0.1"));
		Thread.currentThread().join();
	}
}
