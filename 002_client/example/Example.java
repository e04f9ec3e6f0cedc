/*
 * Runs the client against a memcached server named on the command line and prints each result:
 * set, add, get, keyExists and delete on two keys, then a key stored with an expiry, checked
 * before and after it lapses.
 */
import com.sun.memcached.client.MemCachedClient;

/** Stores, reads and deletes a few keys with 002's client. Arguments: host port */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		MemCachedClient client = new MemCachedClient();
		client.getSocket(args[0], Integer.parseInt(args[1]));
		System.out.println("set example:greeting -> " + client.set("example:greeting", "hello".getBytes()));
		// get gives back the stored bytes, which are turned into text here.
		System.out.println("get example:greeting -> " + new String(client.get("example:greeting")));
		System.out.println("add example:other -> " + client.add("example:other", "world".getBytes()));
		System.out.println("keyExists example:other -> " + client.keyExists("example:other"));
		System.out.println("delete example:greeting -> " + client.delete("example:greeting"));
		System.out.println("delete example:other -> " + client.delete("example:other"));
		System.out.println("keyExists example:greeting -> " + client.keyExists("example:greeting"));
		System.out.println("set example:brief with expiry 2 s -> " + client.set("example:brief", "soon gone".getBytes(), 2));
		System.out.println("keyExists example:brief -> " + client.keyExists("example:brief"));
		// Three seconds is one past the 2-second expiry, so the last check should print false.
		Thread.sleep(3000);
		System.out.println("keyExists example:brief after 3 s -> " + client.keyExists("example:brief"));
	}
}
